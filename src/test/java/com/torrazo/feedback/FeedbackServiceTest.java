/*
 * Tests the rating prompts and the feedback form. Search counts are raised through the score
 * database, and the prompt check runs either through a real search or directly. The test then
 * reads which activity starts and which per-threshold shown keys get set. Clearing
 * FeedbackService.today is what lets a second prompt appear in the same run. The RatingSheet
 * answers lead to the Feedback screen or to a toast, and the Feedback form refuses short text and
 * caps its input.
 */
package com.torrazo.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.R;
import com.selnerix.PreferencesHelper;
import com.torrazo.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackServiceTest {

    @Test
    public void theTenthSearchedWordOpensTheRatingSheetWhoseAnswersLeadToTheReviewOrToFeedback() {
        // today is static, so it is cleared first; otherwise a prompt from an earlier test could
        // count as today's.
        FeedbackService.today = null;
        Dex_Main main = AppHost.start(null).get();
        // Nine stored searches plus the one made below make ten, the first threshold.
        main.global().scoreDatabase.increaseLocal(main, "scoreSearches", 9);
        TextView search = main.findViewById(R.id.etSearchWord);
        search.setText("casă");
        // The Enter key's down and up events together submit the search, as a keyboard would.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        AppHost.settle(5);
        Intent sheet = nextPrompt(main);
        assertEquals(RatingSheet.class.getName(), sheet.getComponent().getClassName());

        // Each answer is tried on a fresh sheet built from the same intent, since the first sheet
        // finishes after its answer.
        RatingSheet ratingSheet = Robolectric.buildActivity(RatingSheet.class, sheet).setup().get();
        ratingSheet.findViewById(R.id.btnRatingSheetNotHappy).performClick();
        assertEquals(Feedback.class.getName(), shadowOf(ratingSheet).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ratingSheet.isFinishing());

        ratingSheet = Robolectric.buildActivity(RatingSheet.class, sheet).setup().get();
        ratingSheet.findViewById(R.id.btnRatingSheetHappy).performClick();
        AppHost.settle(10);
        assertEquals(ratingSheet.getString(R.string.rating_sheet_after_chosen_happy), ShadowToast.getTextOfLatestToast());
        assertTrue(ratingSheet.isFinishing());
    }

    @Test
    public void aPassedThresholdIsOnlyMarkedEachThresholdShowsOnceAndAtMostOnceADay() {
        Dex_Main main = AppHost.start(null).get();
        Global global = main.global();
        PreferencesHelper pref = new PreferencesHelper(main);
        FeedbackService.today = null;
        // 60 searches pass the thresholds 10 and 50 at once. Only one sheet starts, but both keys
        // are marked shown, while 200 stays unmarked.
        global.scoreDatabase.increaseLocal(main, "scoreSearches", 60);
        FeedbackService.showRatingSheetIfPossible(main, global);
        assertEquals(RatingSheet.class.getName(), nextPrompt(main).getComponent().getClassName());
        assertTrue(pref.getBoolean(shownKey(main, 10)));
        assertTrue(pref.getBoolean(shownKey(main, 50)));
        assertFalse(pref.getBoolean(shownKey(main, 200)));

        // At 260 searches the 200 threshold is passed, but today still holds the last prompt, so
        // nothing starts. Clearing today lets the sheet show. After one more clear nothing shows,
        // because every passed threshold is already marked.
        global.scoreDatabase.increaseLocal(main, "scoreSearches", 200);
        FeedbackService.showRatingSheetIfPossible(main, global);
        assertNull(nextPrompt(main));
        FeedbackService.today = null;
        FeedbackService.showRatingSheetIfPossible(main, global);
        assertEquals(RatingSheet.class.getName(), nextPrompt(main).getComponent().getClassName());
        FeedbackService.today = null;
        FeedbackService.showRatingSheetIfPossible(main, global);
        assertNull(nextPrompt(main));
    }

    @Test
    public void feedbackNeedsTwelveCharactersAndStopsAtFiveHundred() throws Exception {
        stubserver.StubServer.start();
        Feedback feedback = Robolectric.buildActivity(Feedback.class).setup().get();
        EditText input = feedback.findViewById(R.id.etFeedbackInput);
        // "prea scurt" is ten characters and reaches twelve only with its two trailing spaces; it
        // is refused, so the spaces do not count.
        input.setText("prea scurt  ");
        feedback.findViewById(R.id.btnFeedbackSend).performClick();
        AppHost.settle(10);
        assertEquals(feedback.getString(R.string.feedback_empty_dialog_content), input.getError().toString());
        assertFalse(feedback.isFinishing());

        // 600 characters are cut to 500, and the counter reads "500/500".
        input.setText("x".repeat(600));
        assertEquals(500, input.getText().length());
        assertEquals("500/500", ((TextView) feedback.findViewById(R.id.tvFeedbackChars)).getText().toString());
        input.setText("Lipsesc unele cuvinte vechi.");
        feedback.findViewById(R.id.btnFeedbackSend).performClick();
        AppHost.settle(30);
        assertEquals(feedback.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    private static String shownKey(Dex_Main main, int searches) {
        // The preference key is a format string filled with the threshold, e.g. 10 for the first
        // prompt.
        return String.format(main.getString(R.string.pref_feedback_hasShownFeedbackAfterSearches_key), searches);
    }

    private static Intent nextPrompt(Dex_Main main) {
        Intent started;
        // Skips started activities outside FeedbackService's package and returns null once none
        // are left.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (started != null && (started.getComponent() == null
                || !started.getComponent().getClassName().startsWith(FeedbackService.class.getPackage().getName())));
        return started;
    }
}
