/*
 * Schedules the word-of-the-day alarms, keys them by the REQUEST_CODE extra of their saved intents
 * and fires them by hand. It checks that alarm 1004 triggers at 10:01:01 and that alarm 1001
 * repeats daily. With notifications turned off, firing both posts nothing. With them turned on,
 * firing 1004 posts notification 222, whose title is the word-of-the-day title and whose text
 * starts with the stored word in capitals. Tapping that notification opens the activity with the
 * pager on page 9.
 */
package com.raltarex.cuvinteledexonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.R;
import com.selnerix.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WordOfThe_AlarmServiceTest {

    @Test
    public void onlyTheTenOClockAlarmNotifiesWhenAllowedAndTheTapOpensThePage() throws Exception {
        stubserver.StubServer.start();
        Dex_Main main = AppHost.start(null).get();
        // Settling after start-up lets the start-up work finish, so the alarms read below are the
        // ones set by scheduleService.
        AppHost.settle(20);
        WordOfThe_AlarmScheduler.scheduleService(main);
        Map<Integer, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms with the same code overwrite one another in the map, and an intent without
            // the extra is stored under 0.
            alarms.put(shadowOf(a.operation).getSavedIntent().getIntExtra(WordOfThe_AlarmService.REQUEST_CODE, 0), a);
        }
        Calendar ten = Calendar.getInstance();
        ten.setTimeInMillis(alarms.get(1004).getTriggerAtMs());
        // The time is compared as seconds since midnight in the default time zone: 10 * 3600 + 60
        // + 1 is 10:01:01.
        assertEquals(10 * 3600 + 60 + 1, ten.get(Calendar.HOUR_OF_DAY) * 3600 + ten.get(Calendar.MINUTE) * 60 + ten.get(Calendar.SECOND));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(1001).getIntervalMs());

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        PreferencesHelper pref = new PreferencesHelper(main);
        alarms.get(1001).operation.send();
        // The preference is turned off before the app settles, so neither queued send may post a
        // notification.
        pref.setPreferenceBool(R.string.pref_wotd_show_notification_key, false);
        alarms.get(1004).operation.send();
        AppHost.settle(20);
        assertEquals(0, notifications.getActiveNotifications().length);

        pref.setPreferenceBool(R.string.pref_wotd_show_notification_key, true);
        alarms.get(1004).operation.send();
        AppHost.settle(20);
        Notification n = shadowOf(notifications).getNotification(222);
        assertEquals(main.getString(R.string.wotd_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        DbWordOfTheDay db = new DbWordOfTheDay(main);
        String word = db.getMostRecentWordOfTheDay().word;
        db.close();
        // The notification text must start with the most recent stored word in capitals.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(word.toUpperCase()));

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The tap intent starts the activity, and after settling the pager must show page 9.
        ViewPager pager = AppHost.start(tap).get().findViewById(R.id.container);
        AppHost.settle(3);
        assertEquals(9, pager.getCurrentItem());
    }
}
