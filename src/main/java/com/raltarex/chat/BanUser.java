/*
 * Sends a ban request for one chat message's author on a background thread, then reports the
 * outcome on the main thread. The three flags choose an auto-ban of the current user, deleting the
 * single message, or purging. An auto-ban that succeeds also records the ban locally and restarts
 * the app three seconds later.
 */
package com.raltarex.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.raltarex.app.AppRestart;
import com.raltarex.library.chat.R;
import com.raltarex.permissions.Permissions;
import com.torrazo.Global;
import com.torrazo.models.common.MethodResult;
import com.torrazo.models.message.MessageDto;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class BanUser {

    public static void ban(final Context context, final Global global, final MessageDto dto, final String password, final boolean isAutoBan, final boolean deleteSingle, final boolean purge) {

        // The current user's profile id is sent with the request. An auto-ban stores it as the
        // banned id.
        final String editPanelDebugId = global.profileDto.id;


        // A new single-thread executor per call keeps the database call off the calling thread.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {


            MethodResult res= global.chatServerDatabase.banUser(
                    context,
                    true,
                    dto,
                    editPanelDebugId,
                    password,
                    isAutoBan,
                    deleteSingle,
                    purge
            );

            // A null exception means success. Only then does an auto-ban record the ban in
            // preferences and clear the permission cache, so later permission checks read the new
            // state.
            if (res.exception == null) {
                if (isAutoBan) {
                    Permissions.setBannedPreference(context, editPanelDebugId);
                    Permissions.resetStaticCache();
                }
            }

            // The exception is cast to String for the toast, so the result's exception must be a
            // String or null.
            String err = (String)res.exception;

            // Toasts and the restart must run on the main looper, so the outcome is posted there.
            new Handler(Looper.getMainLooper()).post( () -> {

                if (err != null) {
                    Toast.makeText(context, err, Toast.LENGTH_LONG).show();
                } else {

                    if (isAutoBan) {
                        Toast.makeText(
                                context,
                                context.getString(R.string.chat_auto_ban_message),
                                Toast.LENGTH_LONG
                                ).show()
                        ;
                        // This runs on the main thread, so the handler binds to the main looper.
                        // The 3000 ms delay leaves time to read the auto-ban toast before the
                        // restart.
                        new Handler().postDelayed(
                                () -> {

                                    AppRestart.restart(context, "BanUser isAutoBan == true");
                                },
                                3000
                        );
                    } else {
                        Toast.makeText(
                            context,
                            "Banned " + dto.getNickname(),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }

            });
        });
        // Shutdown stops new tasks but lets the one queued task finish, after which the thread
        // exits.
        executor.shutdown();
    }
}
