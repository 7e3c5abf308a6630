/*
 * Does no work itself: onReceive synchronously calls WordOfThe_AlarmService.main with a null first
 * argument plus the broadcast's context and intent.
 */
package com.raltarex.cuvinteledexonline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards the alarm broadcast to the alarm service
 */
public class WordOfThe_AlarmReceiver extends BroadcastReceiver {
    private static final String DEBUG_TAG = "WordOfThe_AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        WordOfThe_AlarmService.main(null, context, intent);
    }

}
