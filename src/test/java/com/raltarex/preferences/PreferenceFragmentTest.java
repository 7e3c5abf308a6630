/*
 * Robolectric tests of the preferences page, reached through the drawer and driven by choose(),
 * which applies a value the way the list dialog does. Changes that need a restart are checked
 * twice. First, the restart activity must be started and its reason appended to pref_app_restart.
 * Then a second AppHost.start must come up with the changed theme, language, drawer, game menu,
 * fullscreen flag or indicator. Other tests cover the dictionary location setting, which switches
 * auto-download on, and the process-text switch, which enables or disables an activity alias.
 */
package com.raltarex.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.TwoStatePreference;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.R;
import com.raltarex.theme.ThemeUtil;
import com.selnerix.PreferencesHelper;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferenceFragmentTest {

    /**
     * Selects the preferences item in the left drawer, lets it settle, and finds the fragment by
     * the tag Dex_Main gives the pager's current page.
     */
    public static PreferenceFragment openPreferences(Dex_Main main) {
        NavigationView nav = main.findViewById(R.id.nav_view_left);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_preferences));
        AppHost.settle(5);
        ViewPager pager = main.findViewById(R.id.container);
        return (PreferenceFragment) main.getSupportFragmentManager().findFragmentByTag(Dex_Main.getFragmentTag(pager.getCurrentItem()));
    }

    /** Picks a value as the list dialog does and lets the restart delay pass; returns the restart intent. */
    public static Intent choose(PreferenceFragment page, int key, Object value) {
        // The change listener runs first, and the value is stored only when it returns true, so a
        // listener that rejects the change leaves the preference as it was.
        androidx.preference.Preference p = page.findPreference(page.getString(key));
        if (p.callChangeListener(value)) {
            // The cast follows the preference class: a String for list preferences, a Set of
            // strings for multi-select ones, and a Boolean for any other, which must be a
            // two-state preference.
            if (p instanceof ListPreference) ((ListPreference) p).setValue((String) value);
            else if (p instanceof MultiSelectListPreference) ((MultiSelectListPreference) p).setValues((Set<String>) value);
            else ((TwoStatePreference) p).setChecked((Boolean) value);
        }
        // settle(20) lets the restart delay pass; the result is the next activity the application
        // started, or null when the change started none.
        AppHost.settle(20);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void themeChangeRestartsIntoTheNewTheme() {
        Application app = AppHost.prepare();
        try (ActivityController<Dex_Main> c = AppHost.start(null)) {
            PreferenceFragment page = openPreferences(c.get());
            // A fresh install starts on the light high-contrast theme, and its summary shows the
            // localized entry label.
            assertEquals("light_contrast", ((ListPreference) page.findPreference(page.getString(R.string.pref_theme_key))).getValue());
            assertEquals("Luminoasă, contrast mare", page.findPreference(page.getString(R.string.pref_theme_key)).getSummary());
            Intent restart = choose(page, R.string.pref_theme_key, "dark");
            // Choosing dark must start the process-restart activity and record pref_theme_key as
            // the reason for the restart.
            assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", restart.getComponent().getClassName());
            assertTrue(new PreferencesHelper(app).get(R.string.pref_app_restart).endsWith("onSharedPrefChanged: pref_theme_key"));
        }
        try (ActivityController<Dex_Main> c = AppHost.start(null)) {
            // On the next start the theme check finds the stored dark theme in effect and reports
            // it in a dialog instead of restarting.
            ThemeUtil.restartIfThemeMismatch(c.get());
            String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
            assertTrue(message, message.contains("Theme: dark") && message.contains("no color differences"));
        }
    }

    @Test
    public void languageDrawerAndGameChangesRestartIntoTheChangedScreen() {
        Application app = AppHost.prepare();
        try (ActivityController<Dex_Main> c = AppHost.start(null)) {
            PreferenceFragment page = openPreferences(c.get());
            choose(page, R.string.language_key, "English");
            choose(page, R.string.pref_vertical_menu_left_key, false);
            choose(page, R.string.pref_spanzuratoarea_hide_key, true);
            choose(page, R.string.show_fullscreen_key2, true);
            choose(page, R.string.pref_show_page_indicator_key2, false);
            choose(page, R.string.pref_keep_screen_awake_key, true);
            // Keeping the screen awake is applied to the current window at once, without a
            // restart.
            assertTrue((c.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            String reasons = new PreferencesHelper(app).get(R.string.pref_app_restart);
            // The reasons are joined with newlines in the order of the choices; the regex ends at
            // the fullscreen key, so the page-indicator and keep-awake changes must not add
            // reasons.
            assertTrue(reasons, reasons.matches("(?s).*language_key\n.*pref_vertical_menu_left_key\n.*pref_spanzuratoarea_hide_key\n.*show_fullscreen_key2"));

            // An empty dictionary filter is stored as the singleton set checked below, not as an
            // empty set.
            choose(page, R.string.pref_dictionaries_filter_key, Collections.emptySet());
            assertEquals(Collections.singleton("__toate__"), PreferencesHelper2.getStringSet(app, R.string.pref_dictionaries_filter_key));
        }
        try (ActivityController<Dex_Main> c = AppHost.start(null)) {
            Dex_Main main = c.get();
            assertEquals("Tap here to search a word.", main.getString(R.string.widget_startup_text));
            // With the vertical left menu switched off the left navigation view is not in the
            // layout at all, and the right one hides the game item.
            assertNull(main.findViewById(R.id.nav_view_left));
            NavigationView right = main.findViewById(R.id.nav_view_right);
            assertFalse(right.getMenu().findItem(R.id.nav_spanzuratoarea).isVisible());
            assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
            assertEquals(View.GONE, main.findViewById(R.id.indicator).getVisibility());
        }
    }

    @Test
    public void aLocationHoldingTheDictionaryChecksAutoDownloadWithoutDownloadingAndTheSwitchStillWorks() throws Exception {
        Application app = AppHost.prepare();
        File dict = new File(Environment.getExternalStorageDirectory(), "dex.dict");
        dict.getParentFile().mkdirs();
        // The dictionary file copied from the stub server's data is put at external storage, so
        // the location set below points at an existing dictionary.
        Files.copy(new File("stubs/server/data/dex.dict").toPath(), dict.toPath());
        PreferencesHelper pref = new PreferencesHelper(app);
        try (ActivityController<Dex_Main> c = AppHost.start(null)) {
            PreferenceFragment page = openPreferences(c.get());
            TwoStatePreference auto = page.findPreference(page.getString(R.string.dict_auto_download_key));
            assertFalse(auto.isChecked());
            Dialog before = ShadowDialog.getLatestDialog();
            // The path holds a "./" segment but names the same file; setting it must check
            // auto-download and open no dialog, so the latest dialog stays the same one.
            pref.setPreference(R.string.dict_location_key, dict.getParent() + "/./dex.dict");
            AppHost.settle(5);
            assertTrue(auto.isChecked());
            assertSame(before, ShadowDialog.getLatestDialog());
            // picked again while checked: switching the download off afterwards asks about the file
            pref.setPreference(R.string.dict_location_key, dict.getParent() + "/././dex.dict");
            AppHost.settle(5);
            choose(page, R.string.dict_auto_download_key, false);
            assertNotSame(before, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void processTextSwitchTogglesTheAliasAtTheNextStart() {
        Application app = AppHost.prepare();
        ComponentName alias = new ComponentName(app, "com.raltarex.DexAlias");
        try (ActivityController<Dex_Main> c = AppHost.start(null)) {
            // On a fresh start the alias is enabled and is the first activity that handles text
            // selections.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(alias));
            Intent selection = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
            assertEquals(alias.getClassName(), app.getPackageManager().queryIntentActivities(selection, 0).get(0).activityInfo.name);
            PreferenceFragment page = openPreferences(c.get());
            choose(page, R.string.pref_PROCESS_TEXT_key, false);

            // the notification switches make their page arm its alarms again
            PreferencesHelper pref = new PreferencesHelper(app);
            // The flag is set first, so the assertion below shows that turning the notification
            // off clears it and lets the alarms be armed again.
            pref.setPreferenceBool(R.string.pref_wot_services_started_once, true);
            choose(page, R.string.pref_wotd_show_notification_key, false);
            assertFalse(pref.getBoolean(R.string.pref_wot_services_started_once));
        }
        try (ActivityController<Dex_Main> c = AppHost.start(null)) {
            // The alias switch takes effect on the next start: the alias is disabled and nothing
            // handles the selection intent.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(alias));
            assertTrue(app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), 0).isEmpty());
        }
    }
}
