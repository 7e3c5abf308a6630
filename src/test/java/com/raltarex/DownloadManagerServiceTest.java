/*
 * Checks DownloadManagerService as started from the settings page: turning on automatic download
 * must start the service, which the test then builds and runs by hand, since Robolectric only
 * records started services. A good download stores the file and its location, and an offline
 * search then finds text from it; a failed one turns the option back off, leaves no dex.dict and
 * reports the error in the notification. withFreeSpace gives the storage room before each test,
 * and notificationText reads the service's notification.
 */
package com.raltarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ListView;

import androidx.preference.TwoStatePreference;

import com.raltarex.preferences.PreferenceFragment;
import com.raltarex.preferences.PreferenceFragmentTest;
import com.selnerix.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerServiceTest {

    private static String notificationText(Application app) {
        // Reads the text of notification 966234841; String.valueOf turns a missing text into the
        // string null.
        return String.valueOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(966234841)
                .extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
    }

    /** The phone's free space on the storage the service writes to. */
    private static Application withFreeSpace(long blocks) {
        Application app = AppHost.prepare();
        // Registers the same count as total, free and available blocks; the long is cast to int.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) blocks, (int) blocks, (int) blocks);
        return app;
    }

    @Test
    public void preferenceDownloadsTheDictionaryAndSearchesOfflineWithIt() throws Exception {
        stubserver.StubServer.start();
        Application app = withFreeSpace(100000);
        try (ActivityController<Dex_Main> c = AppHost.start(null)) {
            Dex_Main main = c.get();
            PreferenceFragment page = PreferenceFragmentTest.openPreferences(main);
            PreferenceFragmentTest.choose(page, R.string.dict_auto_download_key, true);
            // getNextStartedService returns the intent the preference's start request recorded.
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(DownloadManagerService.class.getName(), start.getComponent().getClassName());
            // startCommand(0, 1) delivers the intent with no flags and start id 1.
            Robolectric.buildService(DownloadManagerService.class, start).create().startCommand(0, 1);
            AppHost.settle(30);

            String location = new PreferencesHelper(app).get(R.string.dict_location_key);
            // The size must equal the file the server hands out, so a partial download fails here.
            assertEquals(new File("stubs/server/data/dex.dict").length(), new File(location).length());
            assertEquals(app.getString(R.string.offline_db_successful_download_notification), notificationText(app));

            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            // newIntent with a word under WIDGET_WORD_ACTION makes the running Dex_Main search
            // casă, now without a network.
            c.newIntent(new Intent().putExtra(DexWidgetProvider.WIDGET_WORD_ACTION, "casă"));
            AppHost.settle(20);
            ListView list = main.findViewById(R.id.lvMain);
            boolean found = false;
            // Any row whose text holds the phrase counts, so the order of the results does not
            // matter.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                found |= ((DefinitionHolder) list.getAdapter().getItem(i)).definition.contains("Clădire destinată");
            }
            assertTrue(found);
        }
    }

    @Test
    public void aFailedDownloadTurnsTheOptionOffAndShowsTheError() throws Exception {
        stubserver.StubServer.start();
        Application app = withFreeSpace(100000);
        PreferencesHelper pref = new PreferencesHelper(app);
        PreferenceFragment page = PreferenceFragmentTest.openPreferences(AppHost.start(null).get());
        PreferenceFragmentTest.choose(page, R.string.dict_auto_download_key, true);
        // The extra is replaced with an address the server lacks, so the download fails.
        Intent start = shadowOf(app).getNextStartedService().putExtra(DownloadManagerService.DOWNLOAD_URL, "https://dexservices.example/none.dict");
        ServiceController<DownloadManagerService> service = Robolectric.buildService(DownloadManagerService.class, start).create().startCommand(0, 1);
        AppHost.settle(20);
        assertFalse(pref.getBoolean(R.string.dict_auto_download_key));
        // The switch on the open settings page must be unchecked too, not only the stored value.
        assertFalse(((TwoStatePreference) page.findPreference(page.getString(R.string.dict_auto_download_key))).isChecked());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "dex.dict").exists());
        // a stop request shows the last download's error again
        service.withIntent(new Intent(app, DownloadManagerService.class).putExtra(DownloadManagerService.REQUEST_STOP, true)).startCommand(0, 2);
        assertTrue(notificationText(app), notificationText(app).contains("FileNotFoundException"));
    }
}
