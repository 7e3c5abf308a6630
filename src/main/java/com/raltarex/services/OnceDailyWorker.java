/*
 * Runs daily maintenance as a WorkManager job. It calls the word and blog alarm services directly,
 * tagging each call with the daily-worker request code. It then checks the banned state, prunes
 * old chat, history and search entries, and refreshes profile data. The steps run in a fixed order
 * inside one try block. Any exception skips the remaining steps and reports failure to
 * WorkManager.
 */
package com.raltarex.services;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.selnerix.ServiceUtils;
import com.raltarex.blog.Blog_AlarmService;
import com.raltarex.chat.database.DbChatCleaner;
import com.raltarex.cuvinteledexonline.WordOfThe_AlarmService;
import com.raltarex.database.DbHistoryCleaner;
import com.raltarex.database.DbSearchCleaner;
import com.raltarex.permissions.Permissions;
import com.torrazo.Global;

public class OnceDailyWorker extends Worker {
    public static final String TAG = "OnceDailyWorker_TAG";

    public OnceDailyWorker(@NonNull Context context,@NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        try {
            Context context = getApplicationContext();

            // A new Intent is built for each service call, so each one carries only its own
            // REQUEST_CODE extra.
            Intent in;
            in = new Intent();
            in.putExtra("REQUEST_CODE", ServiceUtils.REQUEST_CODE_DAILY_WORKER_CALLER);
            WordOfThe_AlarmService.main(null, context, in);

            in = new Intent();
            in.putExtra("REQUEST_CODE", ServiceUtils.REQUEST_CODE_DAILY_WORKER_CALLER);
            Blog_AlarmService.main(null, context,in);

            Permissions.checkBannedWithDownloadIfNeed( context);

            // One Global instance is shared by the history cleaner and both profile database calls
            // below.
            Global g = Global.getNewInstance(context, false,"FirebaseMessagingServiceCustom");

            DbChatCleaner.removeOldEntriesFromDatabase(context);
            DbHistoryCleaner.removeOldEntriesFromDatabase(context, g);
            DbSearchCleaner.removeOldEntriesFromDatabase(context);
            g.profileDatabase.getCreatedDateIfPossible(context);
            g.profileDatabase.updateProfileIfNeeded(context, g);

            return Result.success();
        }
        catch (Exception e){
            e.printStackTrace();
            // Reports failure rather than retry, so WorkManager does not rerun this attempt.
            return Result.failure();
        }
    }
}
