/*
 * Tests the blog videos page through the main activity against a stub server. The first test signs
 * in, opens the page, taps a video and checks the view intent, the viewed counter and the check
 * mark. It then backdates the newest video's insert date so that a restart shows a quote instead,
 * and finally signs out and back in to see the mark come back from the server. The second test
 * writes marks straight into the viewed-videos store and checks which of them the catalogue-based
 * listing counts. The helpers open the page, read the counter and collect the group titles
 * currently laid out.
 */
package com.raltarex.blogvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.R;
import com.selnerix.DateSerialization;
import com.selnerix.FileUtil;
import com.selnerix.PreferencesHelper;
import com.torrazo.Global;
import com.torrazo.screens.Leaderboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BlogVideosTest {

    @Test
    public void aTappedVideoOpensItsLinkAndStaysWatchedAcrossSignInsTheNewestGivesWayToAQuoteAfterAWeek() throws Exception {
        stubserver.StubServer.start();
        ActivityController<Dex_Main> c = AppHost.signIn(AppHost.start(null), "ana@example.com");
        Dex_Main main = open(c.get());
        // The counter is two text views joined together, so "0/5" means that none of the five
        // videos is marked.
        assertEquals("0/5", viewed(main));
        assertTrue(shown(main).contains("Cel mai nou videoclip"));
        main.findViewById(R.id.btnBlogVideosLeaderboard).performClick();
        AppHost.settle(5);
        // The leaderboard button starts an activity whose screen extra selects the video
        // leaderboard.
        assertEquals("pri_video", shadowOf(main).getNextStartedActivity().getStringExtra(Leaderboard.INTENT_TAG_SCREEN));

        ExpandableListView list = main.findViewById(R.id.lvBlogVideosListExp);
        // Only laid-out children are searched. Expanding group 1 adds its video rows, and the row
        // whose title starts with the quoted word is kept. If none matches, video stays null and
        // the click throws.
        list.expandGroup(1);
        AppHost.settle(2);
        View video = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tvBlogVideosVideoTitle);
            if (title != null && title.getText().toString().startsWith("„Niciun”")) {
                video = list.getChildAt(i);
            }
        }
        video.performClick();
        Intent watch = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("https://blog.example/video/niciun", watch.getDataString());
        // The mark is saved after the tap, so the counter and the check mark are read only after
        // settling.
        AppHost.settle(35);
        assertEquals("1/5", viewed(main));
        assertEquals(View.VISIBLE, video.findViewById(R.id.ivBlogVideosCheck).getVisibility());

        // A week and a day after the newest video came, a quote takes its place.
        new PreferencesHelper(main).setPreference(R.string.blog_videos_newest_video_date_inserted,
                DateSerialization.serializeDateTime(new Date(System.currentTimeMillis() - 8 * 24 * 3600_000L)));
        // Eight days back is past the one-week limit, and the activity is restarted so that the
        // page is rebuilt from the changed preference.
        c.pause().stop().destroy();
        c = AppHost.start(null);
        main = open(c.get());
        assertFalse(shown(main).contains("Cel mai nou videoclip"));
        // The first laid-out group title must equal the text of one of the quotes in the bundled
        // assets JSON. The |= keeps the flag true once any quote matches.
        String firstRow = shown(main).split("\n")[0];
        boolean aQuote = false;
        for (Quote q : JsonManipulation.getQuotes(FileUtil.readFromAssets(main, "remote_config_quotes.json"))) {
            aQuote |= q.text.equals(firstRow);
        }
        assertTrue(aQuote);
        // The mark survives the restart because it is kept in the store, not in the activity.
        assertEquals("1/5", viewed(main));

        // Signed out on the About page, which drops the marks here; signed in again, the mark comes back from the server.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view_left)).getMenu().findItem(R.id.nav_about));
        AppHost.settle(5);
        main.findViewById(R.id.tvSignOut).performClick();
        AppHost.settle(10);
        // Signing out empties the local store of marks, so the count drops to zero.
        assertEquals(0, main.global().blogVideosDatabase.getCountOfVideosViewed());
        c.pause().stop().destroy();
        // Signing in again from a fresh activity must bring the single mark back from the server.
        main = open(AppHost.signIn(AppHost.start(null), "ana@example.com").get());
        assertEquals("1/5", viewed(main));
    }

    @Test
    public void marksOfGroupsNoLongerInTheCatalogueAreNotCountedAndAVideoIsMarkedOnce() {
        Dex_Main main = AppHost.start(null).get();
        Global global = main.global();
        // The stores' folders are fixed when their classes load, so an earlier test's marks are dropped here.
        global.blogVideosDatabase.onLogout();
        // Logging out and then initializing again leaves the store empty, with its folders set up
        // for this activity.
        global.blogVideosDatabase.initialize(main);
        ArrayList<Group> groups = JsonManipulation.getGroups(JsonManipulation.getGroupsAsString(main));
        Map<String, Object> retired = new HashMap<>();
        retired.put("groupId", "retired");
        retired.put("videoIndex", 0L);
        // A mark for a group id that is absent from the catalogue is still accepted by the store,
        // but the listing below must leave it out.
        assertTrue(global.blogVideosDatabase.setVideoViewed(main, true, retired));
        Group cuvinte = groups.get(2);
        assertTrue(global.blogVideosDatabase.setVideoViewed(main, cuvinte, cuvinte.videos.get(1)));
        // Marking the same video a second time returns false, so each video is stored once.
        assertFalse(global.blogVideosDatabase.setVideoViewed(main, cuvinte, cuvinte.videos.get(1)));
        // Only catalogue group 2 with video 1 survives in the listing, printed as ['cuvinte' 1].
        assertEquals("['cuvinte' 1]", JsonManipulation.getListOfViewedVideos(main, global, groups).toString());
    }

    private static Dex_Main open(Dex_Main main) {
        // Selects the blog videos item in the left drawer and settles so that the page is laid out
        // before the caller reads it.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view_left)).getMenu().findItem(R.id.nav_blog_videos));
        AppHost.settle(5);
        return main;
    }

    private static String viewed(Dex_Main main) {
        // The empty string between the two texts turns the concatenation of the two CharSequences
        // into a String.
        return ((TextView) main.findViewById(R.id.tvBlogVideosViewed1)).getText() + "" + ((TextView) main.findViewById(R.id.tvBlogVideosViewed2)).getText();
    }

    /**
     * Collects the titles of the group rows currently laid out, one per line. Child rows have no
     * group title view and are skipped.
     */
    private static String shown(Dex_Main main) {
        StringBuilder text = new StringBuilder();
        ExpandableListView list = main.findViewById(R.id.lvBlogVideosListExp);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tvBlogVideosGroupTitle);
            if (title != null) {
                text.append(title.getText()).append('\n');
            }
        }
        return text.toString();
    }
}
