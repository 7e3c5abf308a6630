/*
 * Tests the daily most-searched alarm. MostSearched_AlarmScheduler must arm a repeating daily
 * alarm that fires between 10:01:01 and three hours later. Firing its PendingIntent must download
 * a new top-words file and keep the former contents as the previous file.
 */
package com.raltarex.mostsearched;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.raltarex.AppHost;
import com.selnerix.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MostSearched_AlarmServiceTest {

    @Test
    public void theDailyAlarmFetchesTheFileAndKeepsThePreviousOne() throws Exception {
        stubserver.StubServer.start();
        Application app = AppHost.prepare();
        MostSearched_AlarmScheduler.scheduleService(app);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().get(0);
        // Today at 10:01:01 local time; for example, a trigger at 11:30 gives an offset of about
        // 1.5 hours, which passes, while a trigger before 10:01:01 gives a negative offset and
        // fails.
        Calendar ten = Calendar.getInstance();
        ten.set(Calendar.HOUR_OF_DAY, 10);
        ten.set(Calendar.MINUTE, 1);
        ten.set(Calendar.SECOND, 1);
        long after = alarm.getTriggerAtMs() - ten.getTimeInMillis();
        assertTrue(after >= 0 && after < 3 * 3600 * 1000);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        String previous = "<searches><day><e><w>ieri</w><c>1</c></e></day><week></week><month></month></searches>";
        FileUtil.writeString(app, MostSearched.FILE_NAME_TOP_WORDS, previous);
        // Sending the operation runs the receiver, which must replace the current file with
        // downloaded contents that hold a day entry and move the earlier text into
        // FILE_NAME_TOP_WORDS_OLD unchanged.
        alarm.operation.send();
        AppHost.settle(30);
        assertTrue(FileUtil.readFromFile(app, MostSearched.FILE_NAME_TOP_WORDS).contains("<day><e><w>"));
        assertEquals(previous, FileUtil.readFromFile(app, MostSearched.FILE_NAME_TOP_WORDS_OLD));
    }
}
