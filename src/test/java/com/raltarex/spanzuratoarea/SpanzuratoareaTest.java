/*
 * Robolectric tests of the hangman game page. Each test leaves a game in preferences: word,
 * guessed letters, empty missed letters and a level. It then opens the page from the drawer and
 * plays by clicking on-screen keys. Results are read back from the revealed letter cells, the
 * preferences, the score database, dialogs and toasts. The tests cover a win that leads to a word
 * search, the bomb, hint and definition helps, matching without diacritics, wins and losses per
 * level, a lost game left open, sound toggling, and the resets on the preferences page.
 */
package com.raltarex.spanzuratoarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.library.game.R;
import com.selnerix.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpanzuratoareaTest {

    /** Stored word, guessed and missed letters and level, as a game left on an earlier run. */
    private static void saveGame(PreferencesHelper pref, String word, String guessed, int level) {
        // The missed letters are always cleared, so a saved game starts with no misses unless a
        // test sets them afterwards.
        pref.setPreference(R.string.spanzuratoarea_pref_current_word_key, word);
        pref.setPreference(R.string.spanzuratoarea_pref_letters_guessed_key, guessed);
        pref.setPreference(R.string.spanzuratoarea_pref_letters_missed_key, "");
        pref.setPreferenceInt(R.string.spanzuratoarea_pref_game_level_key, level);
    }

    /** Signs a new user in through the stand-in, leaves this game saved and opens the game page from the drawer. */
    public static ActivityController<Dex_Main> open(String word, String guessed, int level) throws Exception {
        stubserver.StubServer.start();
        // The nanoTime in the address makes each call sign in a different user, so scores from one
        // test do not carry into another.
        ActivityController<Dex_Main> c = AppHost.signIn(AppHost.start(null), "hangman" + System.nanoTime() + "@example.com");
        saveGame(new PreferencesHelper(c.get()), word, guessed, level);
        drawer(c.get(), com.raltarex.R.id.nav_spanzuratoarea);
        return c;
    }

    private static void drawer(Dex_Main main, int item) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(com.raltarex.R.id.nav_view_left)).getMenu().findItem(item));
        AppHost.settle(5);
    }

    /**
     * Each character is clicked on every visible key whose text equals it, across all three
     * keyboard rows; keys hidden by earlier guesses or by the bomb are skipped, and the page
     * settles after each letter.
     */
    public static void press(Dex_Main main, String letters) {
        for (char ch : letters.toCharArray()) {
            for (int line : new int[]{R.id.layoutSpanzuratoareaKeyboardLine1, R.id.layoutSpanzuratoareaKeyboardLine2, R.id.layoutSpanzuratoareaKeyboardLine3}) {
                LinearLayout keys = main.findViewById(line);
                for (int i = 0; i < keys.getChildCount(); i++) {
                    TextView key = (TextView) keys.getChildAt(i);
                    if (key.getVisibility() == View.VISIBLE && key.getText().toString().equals("" + ch)) {
                        keys.getChildAt(i).performClick();
                    }
                }
            }
            AppHost.settle(1);
        }
    }

    /**
     * Joins the text of every letter cell, so an unrevealed letter reads as whatever its cell
     * shows, an underscore in the assertions below.
     */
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

    private static String plain(String word) {
        // NFD splits each letter with a diacritic into a base letter and a combining mark, and the
        // regex drops the marks; for example, "școală" becomes "scoala".
        return Normalizer.normalize(word, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    private static int visibleKeys(Dex_Main main) {
        int n = 0;
        for (int line : new int[]{R.id.layoutSpanzuratoareaKeyboardLine1, R.id.layoutSpanzuratoareaKeyboardLine2, R.id.layoutSpanzuratoareaKeyboardLine3}) {
            LinearLayout keys = main.findViewById(line);
            for (int i = 0; i < keys.getChildCount(); i++) {
                if (keys.getChildAt(i).getVisibility() == View.VISIBLE) n++;
            }
        }
        return n;
    }

    @Test
    public void aWinThroughTheAppCountsAndItsDialogSearchesTheWord() throws Exception {
        Dex_Main main = open("", "", 0).get();
        // An empty word opens the page with no game; the level dialog then starts one, and item 1
        // selects the level whose word must come from the medium table.
        main.findViewById(R.id.btnSpanzuratoareaLevel).performClick();
        AppHost.settle(5);
        ListView levels = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        levels.performItemClick(levels.getChildAt(1), 1, 1);
        AppHost.settle(1);
        String word = new PreferencesHelper(main).get(R.string.spanzuratoarea_pref_current_word_key);
        try (Cursor medium = SQLiteDatabase.openDatabase(main.getDatabasePath("spanzuratoare_lexeme.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY)
                .rawQuery("select _id from medium where lexem = ?", new String[]{word})) {
            assertEquals(1, medium.getCount());
        }
        // Pressing the plain uppercase letters of the word wins the game at level 1, counting one
        // win and one treasure there.
        press(main, plain(word).toUpperCase());
        assertEquals(1, score(main, R.string.spanzuratoarea_pref_games_won_key_1));
        assertEquals(1, score(main, R.string.spanzuratoarea_pref_treasure_key_1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle(10);
        ViewPager pager = main.findViewById(com.raltarex.R.id.container);
        assertEquals(6, pager.getCurrentItem());
        assertEquals(word, ((TextView) main.findViewById(com.raltarex.R.id.etSearchWord)).getText().toString());
    }

    @Test
    public void bombHintAndDefinitionHelp() throws Exception {
        Dex_Main main = open("casă", "ca", 0).get();
        PreferencesHelper pref = new PreferencesHelper(main);
        // With "c" and "a" already guessed for "casă", 24 keys remain; the bomb hides four wrong
        // letters without counting them as misses.
        assertEquals(24, visibleKeys(main));
        main.findViewById(R.id.ivSpanzuratoareaBomb).performClick();
        AppHost.settle(5);
        assertEquals(20, visibleKeys(main));
        assertEquals("", pref.get(R.string.spanzuratoarea_pref_letters_missed_key));
        main.findViewById(R.id.ivSpanzuratoareaHint).performClick();
        AppHost.settle(5);
        // The hint reveals the rest of the word, and the definition help downloads text that the
        // toast must contain.
        assertEquals("casă", shownWord(main));
        main.findViewById(R.id.ivSpanzuratoareaDefinition).performClick();
        AppHost.settle(30);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("Clădire"));
    }

    @Test
    public void lettersMatchWithoutDiacriticsAndWinsAndLossesCountPerLevel() throws Exception {
        Dex_Main main = open("școală", "s", 3).get();
        PreferencesHelper pref = new PreferencesHelper(main);
        // The guessed "s" also shows "ș", and pressing A reveals both "a" and "ă", since letters
        // are matched on their plain form.
        assertEquals("ș_____", shownWord(main));
        press(main, "A");
        assertEquals("ș__a_ă", shownWord(main));
        // X is a miss and C, O, L complete the word, a level-3 win that gives no treasure at that
        // level.
        press(main, "XCOL");
        assertEquals("școală", shownWord(main));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(1, score(main, R.string.spanzuratoarea_pref_games_won_key_3));
        assertEquals(0, score(main, R.string.spanzuratoarea_pref_treasure_key_3));
        // The positive button starts a new word; the misses are letters from a fixed list that
        // this new plain word lacks, at most six.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(1);
        String word = plain(pref.get(R.string.spanzuratoarea_pref_current_word_key));
        StringBuilder misses = new StringBuilder();
        for (char ch : "QWXYZJKHFG".toCharArray()) {
            if (misses.length() < 6 && word.indexOf(Character.toLowerCase(ch)) < 0) misses.append(ch);
        }
        // Five misses leave the loss count at zero; the sixth ends the game, counting it at level
        // 3 and in the total but not at level 0.
        press(main, misses.substring(0, 5));
        assertEquals(0, score(main, R.string.spanzuratoarea_pref_games_lost_key_3));
        press(main, misses.substring(5));
        assertEquals(1, score(main, R.string.spanzuratoarea_pref_games_lost_key_3));
        assertEquals(1, score(main, R.string.spanzuratoarea_pref_games_lost_key));
        assertEquals(0, score(main, R.string.spanzuratoarea_pref_games_lost_key_0));
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.tvSpanzuratoareaGameOverText);
        assertEquals("Ați pierdut!", text.getText().toString());
    }

    @Test
    public void aLostGameLeftOpenGivesANewWordWhenThePageIsShownAgain() throws Exception {
        stubserver.StubServer.start();
        Dex_Main main = AppHost.signIn(AppHost.start(null), "hangman" + System.nanoTime() + "@example.com").get();
        PreferencesHelper pref = new PreferencesHelper(main);
        saveGame(pref, "casă", "c", 0);
        // Six missed letters make the saved game a lost one; showing the page again must start a
        // new word, which clears the missed letters.
        pref.setPreference(R.string.spanzuratoarea_pref_letters_missed_key, "qwxyzj");
        drawer(main, com.raltarex.R.id.nav_spanzuratoarea);
        assertEquals("", pref.get(R.string.spanzuratoarea_pref_letters_missed_key));
    }

    @Test
    public void soundsFollowThePreference() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a 60-second duration, and each created player's shadow is
        // collected, so the test can count players and read their state.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Dex_Main main = open("casă", "c", 0).get();
        // S is in "casă", and a guess must start the most recently created player.
        press(main, "S");
        assertTrue(players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        int played = players.size();
        // the page reads the preference when it is shown again
        new PreferencesHelper(main).setPreferenceBool(R.string.pref_spanzuratoarea_sounds_key, false);
        // Moving to another page and back makes the game page read the switched-off sound
        // preference again.
        drawer(main, com.raltarex.R.id.nav_about);
        drawer(main, com.raltarex.R.id.nav_spanzuratoarea);
        press(main, "A");
        // A completes the word, which plays no sound: no player is created beyond the count taken
        // before.
        assertEquals("casă", shownWord(main));
        assertEquals(played, players.size());
    }

    @Test
    public void preferencesResetTheGames() {
        // No sign-in is needed here; only the saved preferences are reset.
        Dex_Main main = AppHost.start(null).get();
        PreferencesHelper pref = new PreferencesHelper(main);
        saveGame(pref, "casă", "ca", 0);
        drawer(main, com.raltarex.R.id.nav_preferences);
        ViewPager pager = main.findViewById(com.raltarex.R.id.container);
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentByTag(Dex_Main.getFragmentTag(pager.getCurrentItem()));
        // The game reset clears the saved word; the mill reset likewise clears the stored stick
        // results.
        page.findPreference(main.getString(R.string.pref_spanzuratoarea_reset_key)).performClick();
        assertEquals("", pref.get(R.string.spanzuratoarea_pref_current_word_key));
        pref.setPreference(R.string.moara_pref_stick_results_key2, "1|-1|0|0|0|");
        page.findPreference(main.getString(R.string.pref_moara_reset_key)).performClick();
        assertEquals("", pref.get(R.string.moara_pref_stick_results_key2));
    }
}
