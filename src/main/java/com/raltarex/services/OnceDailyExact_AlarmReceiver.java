/*
 * Handles a daily wake-up broadcast by recording the call, with the request code carried in the
 * intent, through ServiceUtils under SERVICE_CALL_PREF_KEY. It then re-arms the same alarm for the
 * next 08:01:01 local time and asks three other schedulers to schedule their own services. Because
 * onReceive ends in scheduleExact, each firing sets up the next one. The PendingIntent is built
 * with one fixed request code, so each re-arm replaces the earlier alarm instead of adding
 * another.
 */
package com.raltarex.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.selnerix.ServiceUtils;
import com.raltarex.blog.Blog_AlarmScheduler;
import com.raltarex.cuvinteledexonline.WordOfThe_AlarmScheduler;
import com.raltarex.mostsearched.MostSearched_AlarmScheduler;

import java.util.Calendar;

public class OnceDailyExact_AlarmReceiver extends BroadcastReceiver {
    /**
     * Used both as the PendingIntent request code and as the REQUEST_CODE extra, so a broadcast
     * fired by this alarm reports 5001 to onReceive.
     */
    final static int REQUEST_CODE_START = 5001;

    public static final String SERVICE_CALL_PREF_KEY = "com.raltarex.services.SERVICE_CALL_PREF_KEY";

    @Override
    public void onReceive(Context context, Intent intent) {
        int requestCode = -1;
        String extra = null;
        boolean crashException = false;

        if (intent != null) {
            // Stays -1 when the intent is null or carries no REQUEST_CODE extra.
            requestCode = intent.getIntExtra("REQUEST_CODE", -1);
        }

        // Nothing here sets crashException or extra, so they are always recorded as false and
        // null.
        ServiceUtils.recordLastServiceCall(context, SERVICE_CALL_PREF_KEY, requestCode, crashException, extra);

        scheduleExact(context);
    }


    public static void scheduleSelf(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar now = Calendar.getInstance();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        // Moves the calendar to 08:01:01.001 today; e.g. at 09:30 it is already past, so the check
        // below pushes it to 08:01:01.001 tomorrow, while at 07:00 it stays today.
        cal.set(Calendar.MILLISECOND, 1);
        cal.set(Calendar.SECOND, 1);
        cal.set(Calendar.MINUTE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 8);

        //Add one day (e.g. 24 hours) if the specified AM/PM time
        //we set in the Calendar as is before the current AM/PM time.
        if (cal.before(now)) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        Intent in = new Intent(context, OnceDailyExact_AlarmReceiver.class);
        in.putExtra("REQUEST_CODE", REQUEST_CODE_START);
        PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_CODE_START, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        int currentapiVersion = Build.VERSION.SDK_INT;
        // Below API 23 the alarm is registered again with setExact for the same PendingIntent,
        // replacing the inexact one; from API 23 on it stays inexact, so the system may deliver it
        // later than the set time.
        if (currentapiVersion < Build.VERSION_CODES.M) {
            am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        } else {
            if (currentapiVersion >= Build.VERSION_CODES.M) {
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
            }
        }
    }

    public static void scheduleExact(Context context) {
        // Arms this receiver's own alarm before the others, so the daily chain continues even if a
        // later scheduler call throws.
        OnceDailyExact_AlarmReceiver.scheduleSelf(context);

        MostSearched_AlarmScheduler.scheduleService(context);
        WordOfThe_AlarmScheduler.scheduleService(context);
        Blog_AlarmScheduler.scheduleService(context);
    }


}
