package com.raltarex.spanzuratoarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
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
        pref.setPreference(R.string.spanzuratoarea_pref_current_word_key, word);
        pref.setPreference(R.string.spanzuratoarea_pref_letters_guessed_key, guessed);
        pref.setPreference(R.string.spanzuratoarea_pref_letters_missed_key, "");
        pref.setPreferenceInt(R.string.spanzuratoarea_pref_game_level_key, level);
    }

    /** The rule tests put the game page straight on Dex_Main; the first test reaches it as a signed-in user. */
    private static Spanzuratoarea open(Dex_Main main) {
        Spanzuratoarea game = new Spanzuratoarea();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, game).commitNow();
        AppHost.settle(2);
        return game;
    }

    private static void press(Dex_Main main, String letters) {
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
        stubserver.StubServer.start();
        Dex_Main main = AppHost.signIn(AppHost.start(null), "hangman" + System.nanoTime() + "@example.com").get();
        NavigationView nav = main.findViewById(com.raltarex.R.id.nav_view_left);
        main.onNavigationItemSelected(nav.getMenu().findItem(com.raltarex.R.id.nav_spanzuratoarea));
        AppHost.settle(5);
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
        stubserver.StubServer.start();
        Dex_Main main = AppHost.start(null).get();
        PreferencesHelper pref = new PreferencesHelper(main);
        saveGame(pref, "casă", "ca", 0);
        open(main);
        assertEquals(24, visibleKeys(main));
        main.findViewById(R.id.ivSpanzuratoareaBomb).performClick();
        AppHost.settle(5);
        assertEquals(20, visibleKeys(main));
        assertEquals("", pref.get(R.string.spanzuratoarea_pref_letters_missed_key));
        main.findViewById(R.id.ivSpanzuratoareaHint).performClick();
        AppHost.settle(5);
        assertEquals("casă", shownWord(main));
        main.findViewById(R.id.ivSpanzuratoareaDefinition).performClick();
        AppHost.settle(30);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("Clădire"));
    }

    @Test
    public void lettersMatchWithoutDiacriticsAndWinsAndLossesCountPerLevel() {
        Dex_Main main = AppHost.start(null).get();
        PreferencesHelper pref = new PreferencesHelper(main);
        saveGame(pref, "școală", "s", 3);
        open(main);
        assertEquals("ș_____", shownWord(main));
        press(main, "A");
        assertEquals("ș__a_ă", shownWord(main));
        press(main, "XCOL");
        assertEquals("școală", shownWord(main));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(1, score(main, R.string.spanzuratoarea_pref_games_won_key_3));
        assertEquals(0, score(main, R.string.spanzuratoarea_pref_treasure_key_3));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(1);
        String word = plain(pref.get(R.string.spanzuratoarea_pref_current_word_key));
        StringBuilder misses = new StringBuilder();
        for (char ch : "QWXYZJKHFG".toCharArray()) {
            if (misses.length() < 6 && word.indexOf(Character.toLowerCase(ch)) < 0) misses.append(ch);
        }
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
    public void soundsFollowThePreference() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Dex_Main main = AppHost.start(null).get();
        PreferencesHelper pref = new PreferencesHelper(main);
        saveGame(pref, "casă", "ca", 0);
        pref.setPreferenceBool(R.string.pref_spanzuratoarea_sounds_key, false);
        Spanzuratoarea silent = open(main);
        press(main, "S");
        assertEquals(0, players.size());
        main.getSupportFragmentManager().beginTransaction().remove(silent).commitNow();
        saveGame(pref, "casă", "ca", 0);
        pref.setPreferenceBool(R.string.pref_spanzuratoarea_sounds_key, true);
        open(main);
        press(main, "S");
        assertTrue(players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void preferencesResetTheGamesAndHideTheHangmanPageAndDrawerItem() {
        ActivityController<Dex_Main> c = AppHost.start(null);
        Dex_Main main = c.get();
        PreferencesHelper pref = new PreferencesHelper(main);
        saveGame(pref, "casă", "ca", 0);
        NavigationView nav = main.findViewById(com.raltarex.R.id.nav_view_left);
        main.onNavigationItemSelected(nav.getMenu().findItem(com.raltarex.R.id.nav_preferences));
        AppHost.settle(5);
        ViewPager pager = main.findViewById(com.raltarex.R.id.container);
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentByTag(Dex_Main.getFragmentTag(pager.getCurrentItem()));
        page.findPreference(main.getString(R.string.pref_spanzuratoarea_reset_key)).performClick();
        assertEquals("", pref.get(R.string.spanzuratoarea_pref_current_word_key));
        pref.setPreference(R.string.moara_pref_stick_results_key2, "1|-1|0|0|0|");
        page.findPreference(main.getString(R.string.pref_moara_reset_key)).performClick();
        assertEquals("", pref.get(R.string.moara_pref_stick_results_key2));
        ((TwoStatePreference) page.findPreference(main.getString(R.string.pref_spanzuratoarea_hide_key))).setChecked(true);
        AppHost.settle(20);
        assertNotNull(shadowOf(main.getApplication()).getNextStartedActivity());
        c.pause().stop().destroy();
        main = AppHost.start(null).get();
        assertEquals(14, ((ViewPager) main.findViewById(com.raltarex.R.id.container)).getAdapter().getCount());
        nav = main.findViewById(com.raltarex.R.id.nav_view_left);
        assertTrue(!nav.getMenu().findItem(com.raltarex.R.id.nav_spanzuratoarea).isVisible());
    }
}
