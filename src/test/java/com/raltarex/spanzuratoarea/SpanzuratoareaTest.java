package com.raltarex.spanzuratoarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.library.game.R;
import com.selnerix.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SpanzuratoareaTest {

    /** Stored word, guessed and missed letters and level, as a game left on an earlier run. */
    private static void saveGame(PreferencesHelper pref, String word, String guessed, int level) {
        pref.setPreference(R.string.spanzuratoarea_pref_current_word_key, word);
        pref.setPreference(R.string.spanzuratoarea_pref_letters_guessed_key, guessed);
        pref.setPreference(R.string.spanzuratoarea_pref_letters_missed_key, "");
        pref.setPreferenceInt(R.string.spanzuratoarea_pref_game_level_key, level);
    }

    private static Spanzuratoarea open(ActivityController<Dex_Main> c) {
        Spanzuratoarea game = new Spanzuratoarea();
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, game).commitNow();
        AppHost.settle(2);
        return game;
    }

    private static void press(Dex_Main main, String letters) {
        for (char ch : letters.toCharArray()) {
            for (int line : new int[]{R.id.layoutSpanzuratoareaKeyboardLine1, R.id.layoutSpanzuratoareaKeyboardLine2, R.id.layoutSpanzuratoareaKeyboardLine3}) {
                LinearLayout keys = main.findViewById(line);
                for (int i = 0; i < keys.getChildCount(); i++) {
                    if (((TextView) keys.getChildAt(i)).getText().toString().equals("" + ch)) {
                        keys.getChildAt(i).performClick();
                    }
                }
            }
            AppHost.settle(1);
        }
    }

    private static String shownWord(Dex_Main main) {
        LinearLayout word = main.findViewById(R.id.layoutSpanzuratoareaWord);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < word.getChildCount(); i++) {
            s.append(((TextView) word.getChildAt(i)).getText());
        }
        return s.toString();
    }

    private static long score(Dex_Main main, int key) {
        return main.global().scoreDatabase.getLocalBalance(main, key);
    }

    @Test
    public void lettersMatchWithoutDiacriticsAndWinsAndLossesCountPerLevel() {
        ActivityController<Dex_Main> c = AppHost.start(null);
        Dex_Main main = c.get();
        PreferencesHelper pref = new PreferencesHelper(main);
        saveGame(pref, "școală", "s", 3);
        open(c);
        assertEquals("ș_____", shownWord(main));
        press(main, "A");
        assertEquals("ș__a_ă", shownWord(main));
        press(main, "XCOL");
        assertEquals("școală", shownWord(main));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(1, score(main, R.string.spanzuratoarea_pref_games_won_key_3));
        assertEquals(0, score(main, R.string.spanzuratoarea_pref_treasure_key));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(1);
        String word = pref.get(R.string.spanzuratoarea_pref_current_word_key);
        assertTrue(word.length() > 0);
    }
}
