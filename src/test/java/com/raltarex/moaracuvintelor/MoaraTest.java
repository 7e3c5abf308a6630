/*
 * Plays the word-mill game page inside Dex_Main against StubServer. open signs in a fresh user,
 * sets the level preference, stops the server if asked, opens the page from the drawer and waits
 * for the download. answer clicks a right or wrong choice chosen by AnswerHolder.isCorrect, and
 * score reads the local balance held by the score database. The tests cover scoring and moving on,
 * a five-answer round with its treasure, and a failed download followed by a retry. Each click is
 * followed by AppHost.settle so queued work and UI updates finish before the checks.
 */
package com.raltarex.moaracuvintelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.library.game.R;
import com.selnerix.PreferencesHelper;
import com.torrazo.screens.Leaderboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MoaraTest {

    /** Clicks the right or a wrong choice, then the list again to move on when asked. */
    private static void answer(Dex_Main main, boolean right, boolean moveOn) {
        ListView list = main.findViewById(R.id.lvMoara);
        // Clicks the first item whose isCorrect equals right; if no item matches, nothing is
        // clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if (((AnswerHolder) list.getItemAtPosition(i)).isCorrect == right) {
                list.performItemClick(list.getChildAt(i), i, i);
                AppHost.settle(2);
                break;
            }
        }
        if (moveOn) {
            // A click on the first row after answering moves on to the next question.
            list.performItemClick(list.getChildAt(0), 0, 0);
            AppHost.settle(2);
        }
    }

    /** Lets the page's download (behind other tasks on the app's shared background queue) end, in questions or the error. */
    private static void awaitDownload(Dex_Main main, boolean questions) {
        // At most 5 + 600 settle steps, ending early once the list has items (questions true) or
        // the error text is visible.
        AppHost.settle(5);
        for (int i = 0; i < 600 && (questions ? ((ListView) main.findViewById(R.id.lvMoara)).getCount() == 0
                : main.findViewById(R.id.tvMoaraDownloadError).getVisibility() != View.VISIBLE); i++) {
            AppHost.settle(1);
        }
    }

    /** Signs a new user in through the stand-in and opens the page from the drawer, with the server up or down. */
    private static Dex_Main open(int level, boolean serverUp) throws Exception {
        stubserver.StubServer.start();
        // A unique address built from nanoTime gives each test a new user, so scores start at
        // zero.
        Dex_Main main = AppHost.signIn(AppHost.start(null), "mill" + System.nanoTime() + "@example.com").get();
        // The level is set before the page opens, and it decides which question set is downloaded.
        new PreferencesHelper(main).setPreferenceInt(R.string.moara_pref_game_level_key, level);
        if (!serverUp) {
            AppHost.settle(20); // the sign-in's syncs end first
            stubserver.StubServer.stop();
        }
        NavigationView nav = main.findViewById(com.raltarex.R.id.nav_view_left);
        main.onNavigationItemSelected(nav.getMenu().findItem(com.raltarex.R.id.nav_moara));
        awaitDownload(main, serverUp);
        return main;
    }

    private static long score(Dex_Main main, int key) {
        // Reads the locally held balance for one score key.
        return main.global().scoreDatabase.getLocalBalance(main, key);
    }

    @Test
    public void answersThroughTheAppScoreMoveOnAndSeeTheDefinition() throws Exception {
        Dex_Main main = open(0, true);
        TextView word = main.findViewById(R.id.tvMoaraWord);
        String first = word.getText().toString();
        // Each question offers four choices.
        assertEquals(4, ((ListView) main.findViewById(R.id.lvMoara)).getCount());
        answer(main, true, true);
        assertEquals(1, score(main, R.string.moara_pref_games_won_key_0));
        // After a right answer and a move on, a new word is shown.
        assertNotEquals(first, word.getText().toString());
        // A wrong answer without moving on, so the page stays on the answered question with its
        // choices labelled.
        answer(main, false, false);
        assertEquals(1, score(main, R.string.moara_pref_games_lost_key_0));
        ListView list = main.findViewById(R.id.lvMoara);
        String choice = ((TextView) list.getChildAt(0).findViewById(R.id.tvMoaraListAnswer)).getText().toString();
        // Once the question is answered, each choice ends with " - " and its word.
        assertTrue(choice, choice.endsWith(" - " + ((AnswerHolder) list.getItemAtPosition(0)).word));

        main.findViewById(R.id.tvMoaraTreasure).performClick();
        // The treasure link opens Leaderboard for the "moara" screen.
        assertEquals("moara", shadowOf(main).getNextStartedActivity().getStringExtra(Leaderboard.INTENT_TAG_SCREEN));

        String shown = word.getText().toString();
        main.findViewById(R.id.ivMoaraSeeDefinition).performClick();
        AppHost.settle(10);
        // The definition button switches the pager to item 6 with the shown word in the search
        // box.
        assertEquals(6, ((ViewPager) main.findViewById(com.raltarex.R.id.container)).getCurrentItem());
        assertEquals(shown, ((TextView) main.findViewById(com.raltarex.R.id.etSearchWord)).getText().toString());
    }

    @Test
    public void fiveRightAnswersOnALevelWinTheRoundAndItsTreasure() throws Exception {
        Dex_Main main = open(2, true);
        PreferencesHelper pref = new PreferencesHelper(main);
        // The stored question id begins with the level, "2-".
        assertTrue(pref.get(R.string.moara_pref_current_millDataId_key).startsWith("2-"));
        for (int i = 0; i < 4; i++) {
            answer(main, true, true);
        }
        // The fifth right answer is not followed by a move on, so the end-of-round dialog stays
        // up.
        answer(main, true, false);
        AppHost.settle(20);
        assertEquals(5, score(main, R.string.moara_pref_games_won_key_2));
        // The treasure is counted both for the level and overall.
        assertEquals(1, score(main, R.string.moara_pref_treasure_key_2));
        assertEquals(1, score(main, R.string.moara_pref_treasure_key));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(2);
        // After the dialog is dismissed, the stored stick results go back to five zeros.
        assertEquals("0|0|0|0|0|", pref.get(R.string.moara_pref_stick_results_key2));
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndRetryBringsTheQuestions() throws Exception {
        Dex_Main main = open(0, false);
        // With the server stopped, the download ends in the error text.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvMoaraDownloadError).getVisibility());
        stubserver.StubServer.start();
        // Retry downloads again now that the server is running.
        main.findViewById(R.id.btnMoaraRetry).performClick();
        awaitDownload(main, true);
        assertEquals(View.GONE, main.findViewById(R.id.tvMoaraDownloadError).getVisibility());
        assertEquals(4, ((ListView) main.findViewById(R.id.lvMoara)).getCount());
    }
}
