/*
 * Hands Dex_Main, while it runs, each kind of intent that carries a word and checks that it lands
 * on page 6 with that word in the search box. The second test pins the microphone shortcut from
 * the preferences page and replays its intent to open voice search on the same page.
 */
package com.raltarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.raltarex.preferences.PreferenceFragment;
import com.raltarex.voicerecognition.VoiceRecognizerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DexMainIntentsTest {

    @Test
    public void eachSearchIntentSearchesItsWord() {
        try (ActivityController<Dex_Main> c = AppHost.start(null)) {
            Dex_Main main = c.get();
            // Pairs by index with words below; the link gives its word percent-encoded in the path
            // and expects it back decoded.
            Intent[] intents = {
                    new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "apă"),
                    new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "masă"),
                    new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra(SearchManager.QUERY, "soare"),
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://dexonline.ro/definitie/%C8%99coal%C4%83")),
                    new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "stea"),
                    new Intent().putExtra(DexWidgetProvider.WIDGET_WORD_ACTION, "ochi"),
            };
            String[] words = {"apă", "masă", "soare", "școală", "stea", "ochi"};
            ViewPager pager = main.findViewById(R.id.container);
            for (int i = 0; i < intents.length; i++) {
                // Moving to page 0 first means landing on page 6 proves this intent moved the
                // pager.
                pager.setCurrentItem(0);
                // newIntent delivers the intent to the running activity instead of starting
                // another one.
                c.newIntent(intents[i]);
                AppHost.settle(5);
                // The word is the assertion message, so a failure names the intent that broke.
                assertEquals(words[i], 6, pager.getCurrentItem());
                assertEquals(words[i], ((EditText) main.findViewById(R.id.etSearchWord)).getText().toString());
            }
        }
    }

    @Test
    public void microphoneShortcutOpensVoiceSearch() {
        try (ActivityController<Dex_Main> c = AppHost.start(null)) {
            Dex_Main main = c.get();
            PreferenceFragment page = com.raltarex.preferences.PreferenceFragmentTest.openPreferences(main);
            // Tapping the install preference must pin exactly one shortcut, whose intent is then
            // replayed.
            page.findPreference(page.getString(R.string.microphone_install_shortcut_button_key)).performClick();
            List<ShortcutInfo> pinned = main.getSystemService(ShortcutManager.class).getPinnedShortcuts();
            assertEquals(1, pinned.size());
            c.newIntent(pinned.get(0).getIntent());
            AppHost.settle(5);
            assertEquals(6, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
            // Besides switching to page 6, the shortcut must leave a voice recognizer dialog as
            // the latest dialog.
            assertTrue(ShadowDialog.getLatestDialog() instanceof VoiceRecognizerDialog);
        }
    }
}
