/*
 * Exercises the blog page inside Dex_Main against the StubServer: a signed-in user opens it from
 * the navigation drawer, follows links, shares, goes back and leaves, and the tests check loaded
 * addresses, Referer headers and reading-time scores. Robolectric's WebView neither fetches nor
 * navigates, so link fetches each page itself with Jsoup using the headers the WebView was given,
 * and taps on links are played by calling the WebViewClient directly. open drives the drawer, page
 * finds the Blog fragment shown in the pager and click presses a button, each settling afterwards.
 */
package com.raltarex.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.raltarex.AppHost;
import com.raltarex.DefinitionHolder;
import com.raltarex.DefinitionId;
import com.raltarex.Dex_Main;
import com.raltarex.R;
import com.selnerix.PreferencesHelper;
import com.torrazo.screens.Leaderboard;
import com.torrazo.stop_anxiety.StopAnxietySheet;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BlogPageTest {

    /**
     * The article the tests open, and the one the next start must reopen.
     */
    private static final String ARTICLE = "https://blog.example/ce-este-anxietatea/";

    @Test
    public void theBlogLoadsItsPagesRemembersTheLastOneSharesAndScoresReadingTime() throws Exception {
        stubserver.StubServer.start();
        ActivityController<Dex_Main> c = AppHost.signIn(AppHost.start(null), "ana@example.com");
        Dex_Main main = c.get();
        open(main, R.id.nav_blog);
        WebView web = main.findViewById(R.id.wvBlog);
        assertEquals("https://blog.example/", shadowOf(web).getLastLoadedUrl());
        // Each load sends its own Referer header, checked next to the address.
        assertEquals("http://dex.blog/home_s", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        // The home page, fetched with the same headers, must link to this article.
        assertEquals("https://blog.example/obiceiuri-care-scad-stresul/", link(web, "Cinci obiceiuri"));

        // The first-visit tip, turned off for good.
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) tip.findViewById(R.id.cbxDoNotShowAgain)).setChecked(true);
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(1);
        // With the box checked, the positive button stores true under blog_preference_show_key.
        assertTrue(new PreferencesHelper(main).getBoolean(R.string.blog_preference_show_key));

        click(main, R.id.btnBlogArticles);
        assertEquals("https://blog.example/articole/", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://dex.blog/articole", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        // the list of articles, as the web view gets it; a tap on an article's link
        String link = link(web, "Ce este anxietatea");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client is called as the engine would call it: shouldOverrideUrlLoading first, then
        // onPageFinished.
        client.shouldOverrideUrlLoading(web, link);
        client.onPageFinished(web, link);
        AppHost.settle(1);
        // The client loaded the article itself.
        assertEquals(ARTICLE, shadowOf(web).getLastLoadedUrl());
        assertEquals("https://blog.example/", link(web, "Blog"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnStopAnxietyDownload).getVisibility());

        click(main, R.id.btnBlogShare);
        // The share goes through a chooser, whose wrapped intent sits under EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ARTICLE, share.getStringExtra(Intent.EXTRA_TEXT));
        // One share adds 1 to scoreShareBlog.
        assertEquals(1, main.global().scoreDatabase.getLocalBalance("scoreShareBlog"));
        // What the web view's own history holds by now.
        shadowOf(web).pushEntryToHistory("https://blog.example/articole/");
        shadowOf(web).pushEntryToHistory(ARTICLE);
        click(main, R.id.btnBlogBack);
        assertEquals("https://blog.example/articole/", web.getUrl());
        click(main, R.id.btnBlogLeaderboard);
        assertEquals("pri_article", shadowOf(main).getNextStartedActivity().getStringExtra(Leaderboard.INTENT_TAG_SCREEN));

        // Eleven minutes of reading: the blog score passes 10 and the stop-anxiety sheet opens, once.
        page(main).timerDateStart = new Date(System.currentTimeMillis() - 11 * 60_000 - 1_000);
        open(main, R.id.nav_cautare);
        // Leaving the blog adds the 11 minutes to scoreBlog.
        assertEquals(11, main.global().scoreDatabase.getLocalBalance("scoreBlog"));
        Intent sheet = shadowOf(main).getNextStartedActivity();
        assertEquals(StopAnxietySheet.class.getName(), sheet.getComponent().getClassName());
        // Dismisses the sheet with its negative button.
        Robolectric.buildActivity(StopAnxietySheet.class, sheet).setup().get().findViewById(R.id.btnStopAnxietySheetNegative).performClick();
        open(main, R.id.nav_blog);
        page(main).timerDateStart = new Date(System.currentTimeMillis() - 2 * 60_000 - 1_000);
        open(main, R.id.nav_cautare);
        // Two more minutes give 11 + 2 = 13; the score had already passed 10, so no sheet may
        // start now.
        assertEquals(13, main.global().scoreDatabase.getLocalBalance("scoreBlog"));
        // Drains every recorded start and checks that none is the stop-anxiety sheet.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(StopAnxietySheet.class.getName(), started.getComponent().getClassName());
        }

        // The next start opens the article that was read last.
        c.pause().stop().destroy();
        main = AppHost.start(null).get();
        open(main, R.id.nav_blog);
        assertEquals(ARTICLE, shadowOf((WebView) main.findViewById(R.id.wvBlog)).getLastLoadedUrl());
    }

    @Test
    public void aBlogLinkAmongTheSearchResultsOpensItsArticleOnTheBlogPage() throws Exception {
        stubserver.StubServer.start();
        Dex_Main main = AppHost.signIn(AppHost.start(null), "ana@example.com").get();
        TextView search = main.findViewById(R.id.etSearchWord);
        search.setText("anxietate");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        AppHost.settle(20);
        ListView results = main.findViewById(R.id.lvMain);
        int row = 0;
        // Walks the adapter up to the website definition row; without such a row getItem runs past
        // the end.
        while (((DefinitionHolder) results.getAdapter().getItem(row)).id != DefinitionId.WEBSITE_DEFINITION_ID) {
            row++;
        }
        // The click needs the row's child view, so the row must be visible.
        results.performItemClick(results.getChildAt(row - results.getFirstVisiblePosition()), row, row);
        AppHost.settle(5);
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view_left)).getMenu().findItem(R.id.nav_blog).isChecked());
        WebView web = main.findViewById(R.id.wvBlog);
        assertEquals(ARTICLE, shadowOf(web).getLastLoadedUrl());
        // A link from the results sends a Referer that names the article.
        assertEquals("http://dex.blog.main/ce-este-anxietatea", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void aLinkOutsideTheBlogIsClaimedSoTheWebViewStaysOnTheBlog() throws Exception {
        stubserver.StubServer.start();
        Dex_Main main = AppHost.signIn(AppHost.start(null), "ana@example.com").get();
        open(main, R.id.nav_blog);
        WebView web = main.findViewById(R.id.wvBlog);
        // shouldOverrideUrlLoading returns true for an outside address, so the WebView does not
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.org/"));
        assertEquals("https://blog.example/", shadowOf(web).getLastLoadedUrl());
    }

    /** The address of the link with this text on the page that the web view loaded, fetched as the web view does. */
    private static String link(WebView web, String text) throws Exception {
        // The text goes unescaped into :contains(), absUrl resolves a relative href against the
        // page address, and selectFirst gives null when no link matches.
        return Jsoup.connect(shadowOf(web).getLastLoadedUrl()).headers(shadowOf(web).getLastAdditionalHttpHeaders()).get()
                .selectFirst("a:contains(" + text + ")").absUrl("href");
    }

    static void open(Dex_Main main, int navItem) {
        // Calls the activity's drawer handler directly with the menu item, as a tap on it would.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view_left)).getMenu().findItem(navItem));
        AppHost.settle(5);
    }

    static Blog page(Dex_Main main) {
        ViewPager pager = main.findViewById(R.id.container);
        // Finds the Blog fragment only while it is the pager's current page, using the tag from
        // Dex_Main.getFragmentTag.
        return (Blog) main.getSupportFragmentManager().findFragmentByTag(Dex_Main.getFragmentTag(pager.getCurrentItem()));
    }

    private static void click(Dex_Main main, int id) {
        main.findViewById(id).performClick();
        AppHost.settle(5);
    }
}
