/*
 * Drives the daily blog alarm end to end against a stub server. It schedules the alarm, picks the
 * pending intent aimed at Blog_AlarmReceiver, checks that it triggers at 17:00, and then fires it
 * three times through fire. The first firing only stores the newest article in
 * Blog.ARTICLE_DETAILS. Once an older article has been written into ARTICLE_DETAILS_OLD, the
 * second firing posts the NotificationId.BLOG notification. The third firing posts nothing,
 * because that article has already been reported.
 */
package com.raltarex.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.material.navigation.NavigationView;
import com.raltarex.AppHost;
import com.raltarex.NotificationId;
import com.raltarex.R;
import com.selnerix.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class Blog_AlarmServiceTest {

    @Test
    public void theDailyBlogAlarmTellsOfANewArticleOnceAndTheNotificationOpensTheBlogPage() throws Exception {
        stubserver.StubServer.start();
        Application app = AppHost.prepare();
        // The activity is started and torn down once before scheduling, so the app's start-up has
        // already run when the alarm is set.
        AppHost.start(null).pause().stop().destroy();
        Blog_AlarmScheduler.scheduleService(app);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // The last matching alarm wins. If no scheduled alarm targets the receiver, alarm stays
        // null and reading its trigger time throws.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (a.operation != null && Blog_AlarmReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                alarm = a;
            }
        }
        Calendar at = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so the hour is checked as local time.
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(17, at.get(Calendar.HOUR_OF_DAY));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // The first alarm only learns the newest article.
        fire(alarm);
        String newest = "https://blog.example/obiceiuri-care-scad-stresul/\nCinci obiceiuri care scad stresul";
        assertEquals(newest, FileUtil.readFromFile(app, Blog.ARTICLE_DETAILS));
        assertEquals(0, shadowOf(notifications).size());

        // The one before it was the newest when the last alarm fired.
        FileUtil.writeString(app, Blog.ARTICLE_DETAILS_OLD, "https://blog.example/cum-ne-intelegem-emotiile/\nCum ne înțelegem emoțiile");
        fire(alarm);
        Notification shown = shadowOf(notifications).getNotification(NotificationId.BLOG);
        assertEquals("Cinci obiceiuri care scad stresul", shadowOf(shown).getContentText().toString());
        // Clearing the shown notifications means the zero count after the third firing shows that
        // no new one was posted.
        notifications.cancelAll();
        fire(alarm);
        assertEquals(0, shadowOf(notifications).size());

        // The pending intent can hold a stack of intents. The last one is the activity that comes
        // to the front, and it is the one that carries the blog flag.
        Intent[] tap = shadowOf(shown.contentIntent).getSavedIntents();
        Intent open = tap[tap.length - 1];
        assertTrue(open.getBooleanExtra(Blog_AlarmService.SERVICE_NOTIFICATION_BLOG, false));
        // Starting the activity with that intent and settling must leave the blog item checked in
        // the left drawer.
        NavigationView nav = AppHost.start(open).get().findViewById(R.id.nav_view_left);
        AppHost.settle(3);
        assertTrue(nav.getMenu().findItem(R.id.nav_blog).isChecked());
    }

    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sends the captured pending intent directly, as the alarm manager would, then settles so
        // the receiver's work finishes before the caller asserts.
        alarm.operation.send();
        AppHost.settle(30);
    }
}
