/*
 * Robolectric tests of the most-searched page, each signing a user in against StubServer and
 * reading MostSearchedHolder rows from the page's ListView adapter. One test follows the whole
 * flow: first load, the alarm that opening the page schedules, searches made on the search page, a
 * manual refresh and a tap that jumps to the search page. The other tests write the current and
 * previous XML files with FileUtil before the page opens, so the trends come from those contents.
 * They then check the rank comparison, a refresh that fails while the server is stopped, and the
 * no-network message with its retry button.
 */
package com.raltarex.mostsearched;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.library.mostsearched.R;
import com.selnerix.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MostSearchedTest {

    /**
     * Scans the adapter rows in order and returns the first holder whose word equals the given
     * one, or null when none does; callers read trend or count straight off the result, so a
     * missing word ends the test with a NullPointerException rather than an assertion message.
     */
    private static MostSearchedHolder find(ListAdapter adapter, String word) {
        for (int i = 0; i < adapter.getCount(); i++) {
            MostSearchedHolder h = (MostSearchedHolder) adapter.getItem(i);
            if (h.word.equals(word)) return h;
        }
        return null;
    }

    /** Signs a user in through the stand-in: the page is behind the sign-in placeholder. */
    private static Dex_Main signIn() throws Exception {
        // The server is started before the activity, so the sign-in and the page's downloads find
        // it running.
        stubserver.StubServer.start();
        // signIn returns the activity controller, and get() hands back the Dex_Main it drives.
        return AppHost.signIn(AppHost.start(null), "top@example.com").get();
    }

    /** Opens a page from the drawer and returns its view. */
    @Test
    public void pageShowsThePeriodsRefreshesWithTheAppsSearchesAndATapSearchesTheWord() throws Exception {
        Dex_Main main = signIn();
        ListView list = AppHost.openPage(main, com.raltarex.R.id.nav_mostsearched).findViewById(R.id.lvMostSearched);
        // Row 0 is the header of the today period and carries the localized label in its word
        // field; row 1 is the first counted word, which this first load must show with a positive
        // count and the New trend.
        MostSearchedHolder today = (MostSearchedHolder) list.getAdapter().getItem(0);
        assertEquals(main.getString(R.string.mostsearched_today), today.word);
        MostSearchedHolder top = (MostSearchedHolder) list.getAdapter().getItem(1);
        assertTrue(top.count > 0);
        assertEquals(Trending.Trend.New, top.trend);
        assertTrue(find(list.getAdapter(), main.getString(R.string.mostsearched_week)) != null);
        assertTrue(find(list.getAdapter(), main.getString(R.string.mostsearched_month)) != null);
        // Opening the page must have armed an alarm whose PendingIntent targets
        // MostSearched_AlarmReceiver; the match is on the saved intent's component class name.
        assertTrue(shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .anyMatch(a -> MostSearched_AlarmReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));

        // searches on the search page reach the server (a word the dictionary lacks, so that no cached
        // answer keeps its second search from the server)
        String word = "sondajzq";
        TextView box = AppHost.openPage(main, com.raltarex.R.id.nav_cautare).findViewById(com.raltarex.R.id.etSearchWord);
        // The unknown word is searched, then another word, then the unknown word again, each
        // confirmed by an Enter press and release and given time to reach the server before the
        // next one.
        for (String searched : new String[]{word, "casă", word}) {
            box.setText(searched);
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            AppHost.settle(20);
        }
        View page = AppHost.openPage(main, com.raltarex.R.id.nav_mostsearched);
        list = page.findViewById(R.id.lvMostSearched);
        // After the refresh the page compares the new list with the one from the first load: the
        // searched word is new to it, and the word that topped the first load now has an earlier
        // rank and is no longer New.
        page.findViewById(R.id.btnMostSearchedRefresh).performClick();
        AppHost.settle(30);
        assertEquals(Trending.Trend.New, find(list.getAdapter(), word).trend);
        assertNotEquals(Trending.Trend.New, find(list.getAdapter(), top.word).trend);

        String tapped = ((MostSearchedHolder) list.getAdapter().getItem(1)).word;
        // Tapping row 1 must switch the ViewPager to page 6 and put the tapped word into the
        // search box.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppHost.settle(10);
        assertEquals(6, ((ViewPager) main.findViewById(com.raltarex.R.id.container)).getCurrentItem());
        assertEquals(tapped, ((TextView) main.findViewById(com.raltarex.R.id.etSearchWord)).getText().toString());
    }

    @Test
    public void trendComparesTheRankWithThePreviousFile() throws Exception {
        Dex_Main main = signIn();
        // New day list ranks a, b, c, d as 1 to 4; the previous list ranks b, a, c as 1 to 3.
        FileUtil.writeString(main, MostSearched.FILE_NAME_TOP_WORDS, "<searches><day><e><w>a</w><c>9</c></e><e><w>b</w><c>8</c></e>"
                + "<e><w>c</w><c>7</c></e><e><w>d</w><c>6</c></e></day><week></week><month></month></searches>");
        FileUtil.writeString(main, MostSearched.FILE_NAME_TOP_WORDS_OLD, "<searches><day><e><w>b</w><c>5</c></e><e><w>a</w><c>4</c></e>"
                + "<e><w>c</w><c>3</c></e></day><week></week><month></month></searches>");
        ListAdapter adapter = ((ListView) AppHost.openPage(main, com.raltarex.R.id.nav_mostsearched).findViewById(R.id.lvMostSearched)).getAdapter();
        // Traced ranks: a moves from 2 to 1 (Up), b from 1 to 2 (Down), c stays 3 (Same), and d is
        // absent from the old list (New), keeping its count of 6 from its c element.
        assertEquals(Trending.Trend.Up, find(adapter, "a").trend);
        assertEquals(Trending.Trend.Down, find(adapter, "b").trend);
        assertEquals(Trending.Trend.Same, find(adapter, "c").trend);
        assertEquals(Trending.Trend.New, find(adapter, "d").trend);
        assertEquals(6, find(adapter, "d").count);
    }

    @Test
    public void aFailedRefreshKeepsTheTrendsAndThePreviousFile() throws Exception {
        Dex_Main main = signIn();
        String old = "<searches><day><e><w>b</w><c>5</c></e><e><w>a</w><c>4</c></e></day><week></week><month></month></searches>";
        FileUtil.writeString(main, MostSearched.FILE_NAME_TOP_WORDS, "<searches><day><e><w>a</w><c>9</c></e><e><w>b</w><c>8</c></e>"
                + "</day><week></week><month></month></searches>");
        FileUtil.writeString(main, MostSearched.FILE_NAME_TOP_WORDS_OLD, old);
        View page = AppHost.openPage(main, com.raltarex.R.id.nav_mostsearched);
        // With the server stopped the refresh download fails; the finally block restarts it even
        // when the click throws, so later code in the same run still reaches it.
        stubserver.StubServer.stop();
        try {
            page.findViewById(R.id.btnMostSearchedRefresh).performClick();
            AppHost.settle(30);
        } finally {
            stubserver.StubServer.start();
        }
        ListAdapter adapter = ((ListView) page.findViewById(R.id.lvMostSearched)).getAdapter();
        // The trends still come from the files written above (a was second in the old list and is
        // first now), the error text is shown, and the previous file is left exactly as written.
        assertEquals(Trending.Trend.Up, find(adapter, "a").trend);
        assertEquals(View.VISIBLE, page.findViewById(R.id.tvMostSearchedDownloadError).getVisibility());
        assertEquals(old, FileUtil.readFromFile(main, MostSearched.FILE_NAME_TOP_WORDS_OLD));
    }

    @Test
    public void withoutNetworkThePageSaysSoAndRetryLoadsTheWords() throws Exception {
        Dex_Main main = signIn();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The original network info is kept so it can be restored for the retry below.
        shadowOf(cm).setActiveNetworkInfo(null);
        ListView list = AppHost.openPage(main, com.raltarex.R.id.nav_mostsearched).findViewById(R.id.lvMostSearched);
        TextView error = main.findViewById(R.id.tvMostSearchedDownloadError);
        // With no active network the page shows the no-internet text and leaves the list empty.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(main.getString(R.string.no_internet_retry), error.getText().toString());
        assertEquals(0, list.getAdapter().getCount());

        shadowOf(cm).setActiveNetworkInfo(network);
        main.findViewById(R.id.btnMostSearchedRetry).performClick();
        AppHost.settle(30);
        assertEquals(View.GONE, error.getVisibility());
        // Once the network is back, the retry button loads the words and hides the error text;
        // more than three rows must come back.
        assertTrue(list.getAdapter().getCount() > 3);
    }
}
