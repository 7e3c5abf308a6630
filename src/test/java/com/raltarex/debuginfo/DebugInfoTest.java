/*
 * Drives the path from the About screen's app icon to the DebugInfo activity. With the debug
 * unlock set beforehand, the test opens About from the drawer, fires the daily alarm receiver with
 * a request code, clicks the icon and checks the intent that was started. It then builds DebugInfo
 * from that intent and reads its key/value list. Reset empties the recorded alarm entry, and
 * unticking the debug box turns the unlock off.
 */
package com.raltarex.debuginfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Pair;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.R;
import com.raltarex.services.OnceDailyExact_AlarmReceiver;
import com.selnerix.Debug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DebugInfoTest {

    /**
     * Scans the adapter for the pair whose first equals name and returns its second, or null when
     * no row has that name; the cast assumes every item is a Pair of strings.
     */
    private static String row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Pair<String, String> p = (Pair<String, String>) list.getAdapter().getItem(i);
            if (name.equals(p.first)) return p.second;
        }
        return null;
    }

    @Test
    public void theUnlockedIconOpensTheRecordsAndResetClearsThem() {
        // unlocked on an earlier run (AboutTest takes the unlock itself)
        Debug.setIsEnabledFromAbout(AppHost.prepare(), true);
        // try-with-resources closes the activity controller once the checks end.
        try (ActivityController<Dex_Main> c = AppHost.start(null)) {
            Dex_Main main = c.get();
            NavigationView nav = main.findViewById(R.id.nav_view_left);
            main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_about));
            AppHost.settle(5);
            // The receiver records this request code, which later shows in the "Service ONCE" row.
            new OnceDailyExact_AlarmReceiver().onReceive(main, new Intent().putExtra("REQUEST_CODE", 5001));
            main.findViewById(R.id.ivAboutAppIcon).performClick();
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals(DebugInfo.class.getName(), open.getComponent().getClassName());
            // Built from the captured intent, so DebugInfo gets the same extras the icon click
            // sent.
            DebugInfo info = Robolectric.buildActivity(DebugInfo.class, open).setup().get();
            ListView list = info.findViewById(R.id.lvDebugInfo);
            assertTrue(row(list, "Service ONCE").contains("code: 5001"));
            assertEquals("https://dexservices.example/dex.dict", row(list, "DEX_OFFLINE_DATABASE_LINK"));

            info.findViewById(R.id.tvDebugInfoResetData).performClick();
            // After reset the row is still present, but its value is empty.
            assertEquals("", row(list, "Service ONCE"));
            info.findViewById(R.id.cbDebugInfoDebug).performClick();
            assertFalse(Debug.isEnabledFromAbout());
        }
    }
}
