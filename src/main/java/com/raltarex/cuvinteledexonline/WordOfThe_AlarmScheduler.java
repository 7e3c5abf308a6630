/*
 * Registers two daily wake-up alarms that broadcast to WordOfThe_AlarmReceiver: an inexact one
 * near 7:01 tagged REQUEST_CODE_FIRST, and one at HOUR_OF_DAY_to_show_user_notification:01 tagged
 * REQUEST_CODE_NOTIFICATION. Both alarms share one Calendar. Minute, second and millisecond are
 * fixed first, and each alarm then sets its own hour. Each request code serves as both the
 * PendingIntent request code and the REQUEST_CODE extra, so calling scheduleService again replaces
 * the same two alarms instead of adding more.
 */
package com.raltarex.cuvinteledexonline;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Random;

public class WordOfThe_AlarmScheduler {
    static final int REQUEST_CODE_FIRST = 1001;
    public static final int REQUEST_CODE_NOTIFICATION = 1004;

    /**
     * 3420000 ms is 57 minutes. It is the exclusive upper bound of the random delay added to the 7
     * o'clock alarm.
     */
    private static final int _1hour = 3420000;
    public static final int HOUR_OF_DAY_to_show_user_notification = 10;

    public static void scheduleService(Context mContext) {
        AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Every alarm built from this calendar fires at hh:01:01.001.
        calendar.set(Calendar.MILLISECOND, 1);
        calendar.set(Calendar.SECOND, 1);
        calendar.set(Calendar.MINUTE, 1);



        // Unlike the notification alarm below, this start time is not moved to tomorrow when 7:01
        // today has already passed.
        setAlarm(mContext, alarmMgr, calendar, 7, REQUEST_CODE_FIRST); // every 7AM


        Intent intent = new Intent(mContext, WordOfThe_AlarmReceiver.class);
        intent.putExtra(WordOfThe_AlarmService.REQUEST_CODE, REQUEST_CODE_NOTIFICATION);

        // This overwrites the hour setAlarm left at 7. The other fields stay at :01:01.001.
        calendar.set(Calendar.HOUR_OF_DAY, HOUR_OF_DAY_to_show_user_notification);
        // The first trigger must lie in the future. For example, a call at 15:30 gives today
        // 10:01:01.001, which has passed, so the alarm starts tomorrow at 10:01:01.001. A call at
        // 09:00 keeps today.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(mContext, REQUEST_CODE_NOTIFICATION, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The alarm repeats exactly every day from that start, unlike the inexact 7 o'clock alarm.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

    }

    /**
     * Mutates the caller's calendar by setting its hour, so the caller must reset the hour before
     * reusing it.
     */
    private static void setAlarm(Context mContext, AlarmManager alarmMgr, Calendar calendar, int hour_of_day, int request_code) {
        calendar.set(Calendar.HOUR_OF_DAY, hour_of_day);

        Intent intent = new Intent(mContext, WordOfThe_AlarmReceiver.class);
        intent.putExtra(WordOfThe_AlarmService.REQUEST_CODE, request_code);

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(mContext, request_code, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Random r = new Random();
        // The random offset lies in [0, 3420000) ms. With hour 7, the first trigger falls between
        // 7:01:01.001 and just before 7:58:01.001, and later repeats are left inexact by
        // AlarmManager.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis() + r.nextInt(_1hour), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
