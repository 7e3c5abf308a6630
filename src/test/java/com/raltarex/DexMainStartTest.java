/*
 * Checks what a launcher start shows: fifteen pages with the search page, page 6, current, and a
 * drawer item switching to another page. Also checks that a notification permission result with
 * empty arrays is not reported to the user as granted.
 */
package com.raltarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DexMainStartTest {

    @Test
    public void startsOnTheSearchPageAndADrawerItemOpensAnotherPage() {
        try (ActivityController<Dex_Main> c = AppHost.start(null)) {
            Dex_Main main = c.get();
            ViewPager pager = main.findViewById(R.id.container);
            assertEquals(15, pager.getAdapter().getCount());
            assertEquals(6, pager.getCurrentItem());
            assertNotNull(main.findViewById(R.id.etSearchWord));

            NavigationView nav = main.findViewById(R.id.nav_view_left);
            assertTrue(main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_history)));
            // The selection returns true at once; the page switch is checked only after the main
            // looper has run its queued work.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(5, pager.getCurrentItem());
        }
    }

    @Test
    public void aNotificationPromptClosedWithoutAnswerIsNotReportedAsGranted() {
        try (ActivityController<Dex_Main> c = AppHost.start(null)) {
            Dex_Main main = c.get();
            // The system gives empty result arrays when its prompt is closed without an answer.
            main.onRequestPermissionsResult(Dex_Main.MY_PERMISSIONS_REQUEST_NOTIFICATIONS_GO_TO_SETTINGS, new String[0], new int[0]);
            // getTextOfLatestToast gives null when no toast was shown, which also passes; only the
            // granted text fails.
            assertNotEquals(main.getString(R.string.permissions_granted), ShadowToast.getTextOfLatestToast());
        }
    }
}
