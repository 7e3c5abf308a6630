/*
 * Asks the ban server on a background thread whether the current user is banned, then updates
 * local state through Permissions. The user is keyed by Firebase UID when signed in and by the app
 * id otherwise, and only signed-in users get a second lookup by email. On a match it appends the
 * id to the banned preference, clears the cached placeholder flag, and reports name, email and
 * pretty-printed user stats to an activation endpoint. Context and the fragment callback are held
 * weakly and checked first, so a torn-down screen makes the task exit quietly.
 */
package com.raltarex.permissions;

import android.content.Context;
import android.os.AsyncTask;

import com.selnerix.JsonUtil;
import com.selnerix.NetUtils;
import com.selnerix.Out;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.userstats.UserStats;
import com.raltarex.utils.AppId;
import com.torrazo.Global;
import com.torrazo.models.Json;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

class DownloadBannedSetFlagTask extends AsyncTask<DownloadBannedDTO, Void, Void> {

    private final WeakReference<Context> contextRef;
    private final WeakReference<ICommunicationWithFragments> iCommunicationWithFragmentsRef;

    public DownloadBannedSetFlagTask(Context context, ICommunicationWithFragments iCommunicationWithFragments) {
        contextRef = new WeakReference<>(context);
        iCommunicationWithFragmentsRef = new WeakReference<>(iCommunicationWithFragments);
    }

    @Override
    protected Void doInBackground(DownloadBannedDTO... downloadBannedDTOs) {

        Context context = contextRef.get();
        if (context == null) return null;

        ICommunicationWithFragments iCommunicationWithFragments = iCommunicationWithFragmentsRef.get();
        if (iCommunicationWithFragments == null) return null;

        Global global = iCommunicationWithFragments.global();
        if (global == null) return null;

        try {
            // When offline the task returns before any lookup, so a missing network never sets or
            // clears the ban.
            if (!NetUtils.isConnected(context)) return null;

            DownloadBannedDTO dto = downloadBannedDTOs[0];

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            String pref = new AppId().getAppId(context);
            if (user != null) pref = user.getUid();

            String content = NetUtils.downloadTextFromUrlNoExceptionOnFileNotFound("https://services.example/Users_Banned/" + pref + ".php");

            // An anonymous user whose lookup misses keeps content null, and the ban branch below
            // is then skipped.
            if (content == null && user != null) {
                content = NetUtils.downloadTextFromUrlNoExceptionOnFileNotFound("https://services.example/Users_Banned/" + user.getEmail() + ".php");

                if (content == null) {
                    // The stored ban is wiped only when both the UID and email lookups miss and
                    // the caller asked for a reset.
                    if(dto.resetFlagIntention){
                        Permissions.setBannedPreferenceToEmpty(context);
                        Permissions.resetStaticCache();
                    }
                    return null;
                }
            }

            // A file counts as a ban only if it contains the marker text; any other body, such as
            // an empty page, changes nothing.
            if (content != null && content.contains(Permissions.PermissionsBannedFileContent)) {
                // pref still holds the UID or app id here, even when the match came from the email
                // file.
                Permissions.setBannedPreference(context, pref);
                Permissions.resetStaticCache();

                String name;
                if(user != null)
                    name = user.getDisplayName();
                else name = "android id: " + pref;
                // A placeholder keeps the value non-null so encoding and the query string below
                // always get a string.
                if (name == null) name = "name";

                try {
                    name = URLEncoder.encode(name, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                String email;
                if(user != null)
                    email = user.getEmail();
                else email = "android id: " + pref;

                try {
                    email = URLEncoder.encode(email, "utf-8");
                } catch (Exception e) {
                    Out.ex(e);
                }

                // The stats need the Global obtained from the fragment callback, which is why that
                // callback must still be alive.
                String ss = JsonUtil.prettyPrintJson(Json.toJson(UserStats.getUserStats(context, global)));

                try {
                    ss = URLEncoder.encode(ss, "utf-8");
                } catch (Exception e) {
                    Out.ex(e);
                }
                content = NetUtils.downloadTextFromUrlNoExceptionOnFileNotFound("https://services.example/user_ban_try_activate.php?i=" + pref + "&n=" + name + "&e=" + email + "&pa=" + ss);
                Out.d("DownloadBannedSetFlagTask user_ban_try_activate content: " + content);
            }

        } catch (Exception e) {
            // Network or parsing errors are logged and the task ends without any further change.
            Out.ex(e);
        }
        return null;
    }
}
