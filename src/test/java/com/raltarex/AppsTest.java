/*
 * Signs in through AppHost with the stub server running, opens the Apps page from the drawer, and
 * checks that each app picture starts a view intent for that app's store page.
 */
package com.raltarex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    @Test
    public void eachAppPictureOpensItsStorePage() throws Exception {
        // The server is started before AppHost.signIn, which runs the whole sign-in and returns a
        // freshly started Dex_Main.
        stubserver.StubServer.start();
        Dex_Main main = AppHost.signIn(AppHost.start(null), "ana@example.com").get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view_left)).getMenu().findItem(R.id.nav_apps));
        AppHost.settle(5);
        main.findViewById(R.id.ivAppStopAnxietate).performClick();
        // Started intents are read in order, so each click's intent is taken right after that
        // click.
        assertEquals("https://play.google.com/store/apps/details?id=stop_anxietate.ro", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.ivAppBlooDoChallenge).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.fourgirlsforchange.bloodochallenge", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
