/*
 * Tests the daily background work. Starting the activity must enqueue OnceDailyWorker as unique
 * work. Running that worker by hand must succeed and record its call with code 7001 under the
 * service-call key. The exact daily alarm, with request code 5001, must record its own call when
 * it fires and arm the word-of-the-day, most-searched, blog and daily alarms again.
 */
package com.raltarex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.selnerix.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class OnceDailyTest {

    @Test
    public void theStartEnqueuesTheWorkerWhichRefreshesAndRecordsItsCall() throws Exception {
        stubserver.StubServer.start();
        Application app = AppHost.prepare();
        try (ActivityController<Dex_Main> c = AppHost.start(null)) {
            // Unique work is looked up by the worker's TAG, and exactly one entry must exist after
            // the start.
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(OnceDailyWorker.TAG).get();
            assertEquals(1, work.size());
            // Parameters are built by hand, with empty input data, no tags, run attempt 0 and a
            // single-thread executor, and the remaining arguments null; doWork is then called
            // directly on the test thread.
            WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                    new WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(), null, null, null, null);
            ListenableWorker.Result result = new OnceDailyWorker(app, params).doWork();
            assertEquals(ListenableWorker.Result.success(), result);
            PreferencesHelper pref = new PreferencesHelper(app);
            assertTrue(pref.get("com.raltarex.cuvinteledexonline.SERVICE_CALL_PREF_KEY").contains("code: 7001"));
        }
    }

    @Test
    public void theDailyAlarmRecordsItsCallAndRearmsTheAlarms() throws Exception {
        Application app = AppHost.prepare();
        try (ActivityController<Dex_Main> c = AppHost.start(null)) {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) c.get().getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm daily = null;
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                // The daily alarm is picked out by its request code; if none has 5001, daily stays
                // null and the next line throws.
                if (shadowOf(a.operation).getRequestCode() == 5001) daily = a;
            }
            assertEquals(OnceDailyExact_AlarmReceiver.class.getName(), shadowOf(daily.operation).getSavedIntent().getComponent().getClassName());
            // Firing the PendingIntent runs OnceDailyExact_AlarmReceiver, which must write a call
            // record with its request code.
            daily.operation.send();
            AppHost.settle(1);
            assertTrue(new PreferencesHelper(app).get(OnceDailyExact_AlarmReceiver.SERVICE_CALL_PREF_KEY).contains("code: 5001"));
            Set<Integer> codes = new HashSet<>();
            // Request codes are gathered into a set after the receiver ran, so duplicates from
            // re-arming collapse.
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) codes.add(shadowOf(a.operation).getRequestCode());
            // word of the day (1001, 1004 with its notification), most searched (2001), blog (4001), itself (5001)
            assertTrue(codes.toString(), codes.containsAll(Arrays.asList(1001, 1004, 2001, 4001, 5001)));
        }
    }
}
