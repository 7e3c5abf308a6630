/*
 * Schedules or cancels the repeating alarm that drives the chat check, based on the stored check
 * interval in milliseconds: zero cancels the alarm, and any other value sets a wakeup alarm to the
 * receiver that repeats at that interval.
 */
package com.raltarex.chat.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.selnerix.PreferencesHelper;
import com.raltarex.library.chat.R;

import java.util.Calendar;

public class Chat_AlarmScheduler {

    public static final int REQUEST_CODE_START = 6000;

    public static void scheduleService(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //Do we have a service interval to schedule
        PreferencesHelper prefs = new PreferencesHelper(context);
        // A missing preference reads as 0 and so cancels the alarm.
        long serviceInterval =  prefs.getLong(context.getString(R.string.community_check_interval), 0);

        if ( serviceInterval == 0 ) {
            //cancel by creating a matching pending intent
            Intent alarmIntent = new Intent(context, Chat_AlarmReceiver.class);
            // Extras take no part in PendingIntent matching, so this intent without the
            // request-code extra still matches the scheduled one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_START, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
            alarmMgr.cancel(pendingIntent);
        } else {
            //start time is minute 1, second 1, millisecond 1 of the current hour
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Only minute, second and millisecond are set, so at 14:40 the first trigger is
            // 14:01:01.001; that time is already past, and AlarmManager fires such an alarm right
            // away.
            calendar.set(Calendar.MILLISECOND, 1);
            calendar.set(Calendar.SECOND, 1);
            calendar.set(Calendar.MINUTE, 1);

            Intent alarmIntent = new Intent(context, Chat_AlarmReceiver.class);
            alarmIntent.putExtra(Chat_AlarmService.REQUEST_CODE, REQUEST_CODE_START);
            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // FLAG_UPDATE_CURRENT replaces the extras of an existing alarm intent under the same
            // request code.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_START, alarmIntent, pendingFlags);

            //schedule alarm, repeating
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), serviceInterval, pendingIntent);
        }
    }
}
