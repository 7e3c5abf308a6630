package com.raltarex.blog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Random;

/**
 * Schedules the daily broadcast to Blog_AlarmReceiver, which checks for a new blog article.
 */
public class Blog_AlarmScheduler {
    static final int REQUEST_CODE_START = 4001;
    public static final int HOUR_OF_DAY_to_show_user_notification = 17;

    /**
     * Upper bound in milliseconds of the random delay added to the alarm: 3,420,000 ms = 57
     * minutes.
     */
    private static final int _1hour = 3420000;

    /**
     * The first trigger is at the next 17:01:01 plus the random delay, then roughly daily. The same
     * request code replaces the earlier alarm, so calling this again adds none.
     */
    public static void scheduleService(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.MILLISECOND, 1);
        calendar.set(Calendar.SECOND, 1);
        calendar.set(Calendar.MINUTE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, HOUR_OF_DAY_to_show_user_notification);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        Intent intent = new Intent(context, Blog_AlarmReceiver.class);
        intent.putExtra(Blog_AlarmService.REQUEST_CODE, REQUEST_CODE_START);

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, REQUEST_CODE_START, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis() + new Random().nextInt(_1hour), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
