/*
 * Builds and runs the app's settings screen. It loads the preference XML, wires the shortcut and
 * reset buttons, and keeps list summaries, the dictionary filter order and the enabled state of
 * the show-rest option in step with the stored values. Change callbacks go to
 * onSharedPreferenceChanged, which refreshes summaries and then reacts to each key: it resets
 * service flags, refreshes widgets, toggles keep-screen-on, handles the storage permission,
 * manages the offline database download, or schedules a restart. Two one-shot flags let the
 * fragment write the location and auto-download keys itself without acting on the change events
 * those writes raise. Host actions go through an ICommunicationWithFragments, taken from the
 * constructor or else from the activity when first needed.
 */
package com.raltarex.preferences;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.selnerix.FileUtil;
import com.selnerix.LocalizationHelper;
import com.selnerix.NetUtils;
import com.selnerix.Out;
import com.selnerix.PreferencesHelper;
import com.selnerix.ServiceTools;
import com.selnerix.UserException;
import com.raltarex.DownloadManagerService;
import com.raltarex.SQL;
import com.raltarex.UEB;
import com.raltarex.app.AppRestart;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.dictionarysources.DictionarySourcesHolder;
import com.raltarex.dictionarysources.DictionarySourcesReader;
import com.raltarex.formatter.Common;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;
import com.torrazo.Global;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PreferenceFragment extends PreferenceFragmentCompatBase implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * One-shot guard for dict_location_key. While it is false, the next change event for that key
     * only sets it back to true and skips the database check. startOfflineDatabaseDownloadGoAhead
     * lowers it around its own write of the download path.
     */
    boolean shouldCheckFordict_location_key = true;
    /**
     * One-shot guard for dict_auto_download_key. When false, the next change event for that key
     * only restores it to true, so the fragment's own checkbox writes neither start nor stop a
     * download. It is set through setPreferenceBooldict_auto_download_key.
     */
    public boolean shouldCheckFordict_auto_download_key = true;
    /**
     * When true, the next change callback returns at once for any key and clears the flag.
     */
    private boolean doNotRunOnSharedPreferenceChangedOnce = false;
    /**
     * Host callbacks such as shortcuts, game resets, widget refresh, permissions and remote
     * config. It stays null after the no-argument constructor, which is the one the framework uses
     * when it recreates the fragment. For that reason most callers first try to take it from the
     * activity.
     */
    private ICommunicationWithFragments iCommunicationWithFragments;

    public PreferenceFragment() {
        super();
    }

    /**
     * Lets the host hand over its callbacks directly, so handlers need not resolve them from the
     * activity.
     */
    public PreferenceFragment(ICommunicationWithFragments iCommunicationWithFragments) {
        super();
        this.iCommunicationWithFragments = iCommunicationWithFragments;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The helpers and the connectivity manager are created here, not at construction, because
        // the activity is only reliably attached once the view exists.
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        Pref = new PreferencesHelper(getActivity());
        Localization = new LocalizationHelper(getActivity());

        // Loads the display settings from the stored preferences and installs them as the shared
        // formatter. The title typeface below is read from that formatter.
        Common.setFormatter(Common.readPreferencesIntoFormatter(getActivity(), Pref, true));

        // update preferences title
        TextView preferences_title = getActivity().findViewById(R.id.tvPreferencesTitle);
        preferences_title.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

        // microphone shortcut install button click
        Preference microphone_install_shortcut_button = findPreference(getString(R.string.microphone_install_shortcut_button_key));
        microphone_install_shortcut_button.setOnPreferenceClickListener(preference -> {
            // Takes the host callbacks from the activity if none were given. The lookup runs at
            // click time so that it still works after the fragment was recreated through the
            // no-argument constructor.
            if ((this.iCommunicationWithFragments == null) && (getActivity() instanceof ICommunicationWithFragments)) {
                this.iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();
            }
            if (this.iCommunicationWithFragments == null) {
                Toast.makeText(getActivity(), "iCommunicationWithFragments is null in onViewCreated/microphone_install_shortcut_button_key", Toast.LENGTH_LONG).show();
            } else {
                this.iCommunicationWithFragments.setMicrophoneHomeScreenShortcut(getContext());
            }

            return true;
        });

        // The reset buttons follow the same pattern as the shortcut button: resolve the host, call
        // its reset, and confirm with a toast. If no host can be found, a diagnostic toast is
        // shown and nothing is reset.
        Preference pref_spanzuratoarea_reset_button = findPreference(getString(R.string.pref_spanzuratoarea_reset_key));

        pref_spanzuratoarea_reset_button.setOnPreferenceClickListener(preference -> {
            if ((this.iCommunicationWithFragments == null) && (getActivity() instanceof ICommunicationWithFragments)) {
                this.iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();
            }
            if (this.iCommunicationWithFragments == null) {
                Toast.makeText(getActivity(), "iCommunicationWithFragments is null in onViewCreated/pref_spanzuratoarea_reset_key", Toast.LENGTH_LONG).show();
            } else {
                this.iCommunicationWithFragments.resetSpanzuratoarea();
                Toast.makeText(getActivity(), R.string.pref_spanzuratoarea_reset_message, Toast.LENGTH_LONG).show();
            }

            return true;
        });

        Preference pref_moara_reset_button = findPreference(getString(R.string.pref_moara_reset_key));

        pref_moara_reset_button.setOnPreferenceClickListener(preference -> {
            if ((this.iCommunicationWithFragments == null) && (getActivity() instanceof ICommunicationWithFragments)) {
                this.iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();
            }
            if (this.iCommunicationWithFragments == null) {
                Toast.makeText(getActivity(), "iCommunicationWithFragments is null in onViewCreated/pref_spanzuratoarea_reset_key", Toast.LENGTH_LONG).show();
            } else {
                this.iCommunicationWithFragments.resetMoara();
                Toast.makeText(getActivity(), R.string.pref_moara_reset_message, Toast.LENGTH_LONG).show();
            }

            return true;
        });

        // The filter entries must be filled before setSummaries runs, because setSummaries also
        // works on the filter preference.
        fillDictionariesList();

        // set the summaries of the preferences in the user interface
        setSummaries();

        // This runs last, after summaries are set, so the location category is only pruned once
        // every lookup by key has been done.
        removeDictionarySdcardPathAndPermission();
    }

    /**
     * On API 30 and above it removes the external location and read-permission entries from the
     * location category. Each removal is skipped when that entry is already absent.
     */
    private void removeDictionarySdcardPathAndPermission() {
        // from api 30 files cannot be loaded anymore from external sdcard
        // remove the option to avoid giving the wrong impression
        if (Build.VERSION.SDK_INT >= 30) {
            PreferenceCategory location_cat = (PreferenceCategory) findPreference("location_cat");

            Preference dict_location = getPreference(R.string.dict_location_key);
            if (dict_location != null) {
                location_cat.removePreference(dict_location);
            }

            Preference myPref = getPreference(R.string.read_external_permission_key);
            if (myPref != null) {
                location_cat.removePreference(myPref);
            }
        }
    }

    /**
     * Fills the filter's entries with an 'All' item followed by one item per dictionary
     * abbreviation. Any currently selected dictionaries are moved to just after 'All'. Example:
     * sources [A,B,C,D] with {D,B} selected. Reverse-sorted, the selection is processed as D then
     * B, giving [D,A,B,C] and then [B,D,A,C]. The final entries are All,B,D,A,C, so the selected
     * items appear in ascending order.
     */
    private void fillDictionariesList() {
        MultiSelectListPreference dictionaries_filter_pref = (MultiSelectListPreference) getPreference(R.string.pref_dictionaries_filter_key);
        ArrayList<DictionarySourcesHolder> dictionarySources = new DictionarySourcesReader().readDictionarySourcesCsv(getActivity());

        // Both arrays are one longer than the source list because index 0 is kept for 'All'.
        String[] charSequenceArray = new String[dictionarySources.size() + 1];
        String[] stringArray = new String[dictionarySources.size() + 1];

        // add 'all' as the first option
        charSequenceArray[0] = getActivity().getString(R.string.pref_dictionaries_filter_default_value_all);
        // Only slot 0 differs between the arrays: the value is the stored 'all' token, and the
        // entry is the label shown to the user.
        stringArray[0] = getActivity().getString(R.string.pref_dictionaries_filter_summary_all);

        Set<String> scopeOfChoices = PreferencesHelper2.getStringSet(getActivity(), R.string.pref_dictionaries_filter_key);
        ArrayList<String> scopeOfChoicesList = new ArrayList<>(scopeOfChoices);
        Collections.sort(scopeOfChoicesList);
        // The list is sorted, then reversed. Each later match is placed in front of the earlier
        // ones, so processing in descending order leaves the selection in ascending order at the
        // top.
        Collections.reverse(scopeOfChoicesList);

        boolean containsDefault = scopeOfChoicesList.contains(getActivity().getString(R.string.pref_dictionaries_filter_default_value_all));
        // No reordering happens when nothing is selected or when 'All' is selected. A selected
        // abbreviation that is not found among the sources is skipped.
        if (!scopeOfChoices.isEmpty() && !containsDefault) {
            // move the selected dictionaries to the top of the list (right after the 'All' option)
            for (String scopeOfChoice : scopeOfChoicesList) {
                // search the chosen option among the list of dictionaries
                for (int startIndex = 0; startIndex < dictionarySources.size(); startIndex++) {
                    DictionarySourcesHolder tempDictionarySourcesHolder = dictionarySources.get(startIndex);
                    if (tempDictionarySourcesHolder.abbreviation.equals(scopeOfChoice)) {
                        // The match is copied before the shift because the shift overwrites its
                        // slot with the previous item.
                        DictionarySourcesHolder recentCopy = tempDictionarySourcesHolder.copy();

                        // move all the items one position later to 'overwrite' the item that will go to the first position
                        // go backwards one by one so that items do not overwrite themselves when copying
                        for (int shiftIndex = startIndex; shiftIndex > 0; shiftIndex--) {
                            // The items at 0..startIndex-1 move up by one, from the back, so every
                            // item is read before its slot is overwritten.
                            dictionarySources.set(shiftIndex, dictionarySources.get(shiftIndex - 1));
                        }

                        // finally, at the beginning, add the item
                        dictionarySources.set(0, recentCopy);

                        // stop looping through the dictionarySources
                        break;
                    }
                }
            }
        }

        // positions are shifted by one because index 0 holds the 'All' option
        for (int i = 0; i < dictionarySources.size(); i++) {
            // Each abbreviation serves as both the stored value and the visible label.
            charSequenceArray[i + 1] = dictionarySources.get(i).abbreviation;  // entryValue
            stringArray[i + 1] = dictionarySources.get(i).abbreviation;        // entry
        }

        dictionaries_filter_pref.setEntries(stringArray);
        dictionaries_filter_pref.setEntryValues(charSequenceArray);
    }

    /**
     * Updates the displayed summary of every list preference from its current value, and then the
     * enabled state of the show-rest option. It runs at view creation, after every preference
     * change and after a download starts.
     */
    protected void setSummaries() {
        getPreferenceScreen();

        setSummaryString(R.string.font_family_key);

        setSummaryString(R.string.font_size_hints_key);
        setSummaryString(R.string.font_size_key);
        setSummaryString(R.string.language_key);
        setSummaryString(R.string.diacritics_key);
        setSummaryString(R.string.microphone_position_key);
        setSummaryString(R.string.pref_theme_key);
        setSummaryString(R.string.pref_widget_theme_key);
        setSummaryString(R.string.pref_widget_font_size_key);
        setSummaryString(R.string.pref_widget_wotd_theme_key);
        setSummaryString(R.string.pref_widget_wotd_font_size_key);
        setSummaryString(R.string.translation_language1_key);
        setSummaryString(R.string.translation_language2_key);
        setSummaryString(R.string.translation_language3_key);
        setSummaryStringForMultiSelectList(R.string.pref_dictionaries_filter_key);

        // The show-rest option depends on the filter selection, so it is refreshed together with
        // the summaries.
        disableOrEnableDictionariesFilterShowRest();
    }

    /**
     * Changes only the checkbox widget state. The stored value is written separately by the
     * callers.
     */
    private void setCheckBoxPreferenceValue(int key, boolean value) {
        CheckBoxPreference pref = (CheckBoxPreference) getPreference(key);
        pref.setChecked(value);
    }

    /**
     * Shows the label of the currently selected entry. getEntry is null when the stored value
     * matches no entry value, and the summary then becomes empty.
     */
    private void setSummaryString(int key) {
        ListPreference pref = (ListPreference) getPreference(key);
        pref.setSummary(pref.getEntry());
    }

    /**
     * Summary for the dictionary filter. If 'all' is selected it shows the 'all' label; otherwise
     * it lists the sorted selection. Example: {D,B} shows "B, D", and an empty set shows an empty
     * string.
     */
    private void setSummaryStringForMultiSelectList(int key) {
        Set<String> dictionaries_filter_pref_set = PreferencesHelper2.getStringSet(getActivity(), key);
        ArrayList<String> scopeOfChoicesList = new ArrayList<>(dictionaries_filter_pref_set);
        Collections.sort(scopeOfChoicesList);

        String summary;
        boolean containsDefault = scopeOfChoicesList.contains(getActivity().getString(R.string.pref_dictionaries_filter_default_value_all));
        if (containsDefault) {
            summary = getActivity().getString(R.string.pref_dictionaries_filter_summary_all);
        } else {
            summary = TextUtils.join(", ", scopeOfChoicesList);
        }

        MultiSelectListPreference pref = (MultiSelectListPreference) getPreference(key);
        pref.setSummary(summary);
    }

    /**
     * Finds a preference by the text of the given string resource. findPreference also searches
     * nested categories, and it returns null if no preference has that key.
     */
    Preference getPreference(int key) {
        PreferenceScreen ps = getPreferenceScreen();
        return ps.findPreference(getResources().getText(key));
    }

    @Override
    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        // Icon space is cleared before the base class receives the screen. A null screen is passed
        // through unchanged.
        if (preferenceScreen != null) {
            setAllPreferencesToAvoidHavingExtraSpace(preferenceScreen);
        }
        super.setPreferenceScreen(preferenceScreen);
    }

    /**
     * When having subcategories, Android reserves a space for the icon.
     * Call this method to set an 'icon's_reserved_space' preference to false, for all preferences in a PreferenceScreen.
     * This will avoid having a bigger space for all preferences which don't even have icons, so there will
     * be no discrepancy between a checkbox preference and another.
     *
     * @param preferenceScreen getPreferenceScreen()
     */
    private void setAllPreferencesToAvoidHavingExtraSpace(PreferenceScreen preferenceScreen) {
        // Walks two levels: the top-level preferences and the direct children of any top-level
        // group. Preferences nested deeper keep their default icon space.
        int preferenceCount = preferenceScreen.getPreferenceCount();
        for (int i = 0; i < preferenceCount; i++) {
            Preference preference = preferenceScreen.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
                int preferenceCount1 = preferenceGroup.getPreferenceCount();
                for (int i1 = 0; i1 < preferenceCount1; i1++) {
                    Preference preference1 = preferenceGroup.getPreference(i1);
                    preference1.setIconSpaceReserved(false);
                }
            }
            // The group itself, not only its children, also gets its icon space removed.
            preference.setIconSpaceReserved(false);
        }
    }

    @Override
    public void setDivider(Drawable divider) {
        // The given drawable is ignored, so no divider is ever drawn between preferences, whatever
        // the caller or the theme supplies.
        super.setDivider(null);
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // The list rows come from MyPreferenceGroupAdapter instead of the default adapter.
        MyPreferenceGroupAdapter preferenceGroupAdapter = new MyPreferenceGroupAdapter(getActivity(), preferenceScreen);
        return preferenceGroupAdapter;
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
        // Consumes a pending one-shot skip. This callback then does nothing at all, not even a
        // summary refresh.
        if (doNotRunOnSharedPreferenceChangedOnce) {
            doNotRunOnSharedPreferenceChangedOnce = false;
            return;
        }

        // Summaries are refreshed for every key, so a label reflects the new value before any
        // per-key handling runs.
        setSummaries();

        // A new database location is validated by running a query against it. If the query
        // succeeds, the auto-download checkbox is switched on.
        if (key.equals(getResources().getString(R.string.dict_location_key))) {
            // This write came from startOfflineDatabaseDownloadGoAhead. The guard is only
            // re-armed, and the freshly downloaded path is not tested.
            if (this.shouldCheckFordict_location_key == false) {
                this.shouldCheckFordict_location_key = true;
            } else {
                if ((this.iCommunicationWithFragments == null) && (getActivity() instanceof ICommunicationWithFragments)) {
                    this.iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();
                }
                // Without a host there is no Global for the error dialog, so the check is skipped
                // and the setting is left as chosen.
                Global global = iCommunicationWithFragments == null ? null : iCommunicationWithFragments.global();
                if (global != null && existsValidOfflineDatabaseAtLocation(global, true)) {
                    // A valid database was found at the chosen location. The auto-download
                    // checkbox is set on, and the change event this causes (only when it was off)
                    // is consumed, so no download starts.
                    setPreferenceBooldict_auto_download_key(Pref.getBoolean(R.string.dict_auto_download_key), true);
                }
            }
        }

        // Clearing the started-once flag makes the notification service's start logic run again
        // under the new setting.
        if (key.equals(getResources().getString(R.string.pref_wotd_show_notification_key))) {
            // when turning this on/off, reset the WOTD service for it to run 'startService' depending on user settings
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(getResources().getString(R.string.pref_wot_services_started_once), false);
            // commit writes synchronously, so the cleared flag is already stored when this
            // callback returns.
            editor.commit();
        }

        if (key.equals(getResources().getString(R.string.pref_blog_show_notification_key))) {
            // when turning this on/off, reset the blog service for it to run 'startService' depending on user settings
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(getResources().getString(R.string.pref_blog_services_started_once), false);
            editor.commit();
        }

        // Any change to the appearance of the first widget makes the host redraw that widget.
        // Unlike other branches, this one does not look for the host on the activity.
        if (key.equals(getResources().getString(R.string.pref_widget_theme_key))
                || key.equals(getResources().getString(R.string.pref_widget_footer_key))
                || key.equals(getResources().getString(R.string.pref_widget_font_size_key))
                || key.equals(getResources().getString(R.string.pref_widget_rounded_corners_key))
        ) {
            if (this.iCommunicationWithFragments == null) {
                Toast.makeText(getActivity(), "iCommunicationWithFragments is null in onSharedPreferenceChanged", Toast.LENGTH_LONG).show();
            } else {
                this.iCommunicationWithFragments.widgetProviderCallUpdateOnWidget(getContext());
            }
        }

        if (key.equals(getResources().getString(R.string.pref_widget_wotd_theme_key))
                || key.equals(getResources().getString(R.string.pref_widget_wotd_footer_key))
                || key.equals(getResources().getString(R.string.pref_widget_wotd_font_size_key))
                || key.equals(getResources().getString(R.string.pref_widget_wotd_rounded_corners_key))
        ) {
            if (this.iCommunicationWithFragments == null) {
                Toast.makeText(getActivity(), "iCommunicationWithFragments is null in onSharedPreferenceChanged", Toast.LENGTH_LONG).show();
            } else {
                this.iCommunicationWithFragments.widgetProviderWotDCallUpdateOnWidget(getContext());
            }
        }

        // Applies the keep-awake choice at once to the current activity window, without waiting
        // for a restart.
        if (key.equals(getResources().getString(R.string.pref_keep_screen_awake_key))) {
            if (Pref.getBoolean(R.string.pref_keep_screen_awake_key)) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        // Turning the checkbox on starts a download and turning it off offers to delete the file.
        // A pending guard from the fragment's own write skips both.
        if (key.equals(getResources().getString(R.string.dict_auto_download_key))) {
            if (this.shouldCheckFordict_auto_download_key == false) {
                this.shouldCheckFordict_auto_download_key = true;
            } else {
                // The stored value is read again here rather than taken from the event, because
                // the callback only carries the key.
                if (Pref.getBoolean(R.string.dict_auto_download_key)) {
                    startOfflineDatabaseDownload();
                } else {
                    stopOfflineDatabaseDownload();
                }
            }
        }

        // Turning the option on requests read/write storage permission, unless both are already
        // granted. Turning it off opens the system app-details screen, where the user can revoke
        // the permission.
        if (key.equals(getResources().getString(R.string.read_external_permission_key))) {
            boolean read_external_permission = Pref.getBoolean(R.string.read_external_permission_key);
            if ((this.iCommunicationWithFragments == null) && (getActivity() instanceof ICommunicationWithFragments)) {
                this.iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();
            }
            if (this.iCommunicationWithFragments == null) {
                Toast.makeText(getActivity(), "iCommunicationWithFragments is null for read_external_permission_key", Toast.LENGTH_LONG).show();
            } else if (read_external_permission) {
                // Both the read and the write permission must be granted for the request to be
                // skipped.
                if (hasExternalPermission(getActivity())) {
                    Toast.makeText(getActivity(), R.string.pref_read_external_permission_already_has, Toast.LENGTH_LONG).show();
                } else {
                    this.iCommunicationWithFragments.permissionsRequestReadWriteExternal(getActivity(), true);
                }
            } else {
                // The details screen is opened for the package name written in the code.
                Toast.makeText(getActivity(), R.string.pref_read_external_permission_remove, Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", "com.raltarex", null);
                intent.setData(uri);
                startActivity(intent);
            }
        }

        if (key.equals(getResources().getString(R.string.pref_dictionaries_filter_key))) {
            String all = getActivity().getString(R.string.pref_dictionaries_filter_default_value_all);

            // an empty selection falls back to 'All'
            Set<String> scopeOfChoices = PreferencesHelper2.getStringSet(getActivity(), R.string.pref_dictionaries_filter_key);
            // An empty selection is replaced by a set holding only the 'all' token, so the filter
            // is never left with nothing chosen.
            if (scopeOfChoices.isEmpty()) {
                HashSet<String> set = new HashSet<>();
                set.add(all);
                PreferencesHelper2.setStringSet(getActivity(), R.string.pref_dictionaries_filter_key, set);
            }

            // refresh the order of items
            fillDictionariesList();
        }

        // Keys whose change needs an app restart to take effect.
        int keys[] = {
                R.string.language_key,
                R.string.pref_theme_key,
                R.string.show_fullscreen_key2,
                R.string.pref_vertical_menu_left_key,
                R.string.pref_vertical_menu_right_key,
                R.string.pref_spanzuratoarea_hide_key,
        };

        for (int idKey : keys) {
            if (key.equals(getResources().getString(idKey))) {
                Toast.makeText(getActivity(), getResources().getString(R.string.application_will_restart), Toast.LENGTH_SHORT).show();
                final String finalKey = key;
                // Handler() binds to the looper of the thread running this callback. The 1500 ms
                // delay keeps the toast on screen before the restart.
                Handler handler = new Handler();
                handler.postDelayed(() -> AppRestart.restart(getActivity(), "onSharedPrefChanged: " + finalKey), 1500);
            }
        }
    }

    /**
     * The show-rest option is enabled only when specific dictionaries are chosen. Example: {B,D}
     * enables it, while {} or any set containing the 'all' token disables it.
     */
    private void disableOrEnableDictionariesFilterShowRest() {
        Set<String> scopeOfChoices = PreferencesHelper2.getStringSet(getActivity(), R.string.pref_dictionaries_filter_key);
        ArrayList<String> scopeOfChoicesList = new ArrayList<>(scopeOfChoices);
        String all = getActivity().getString(R.string.pref_dictionaries_filter_default_value_all);
        boolean disabled = (scopeOfChoicesList.size() == 0 || scopeOfChoicesList.contains(all));

        Preference dictionaries_filter_show_rest_pref = getPreferenceScreen().findPreference(getString(R.string.pref_dictionaries_filter_show_rest_key));
        dictionaries_filter_show_rest_pref.setEnabled(!disabled);
    }

    /**
     * The permission checks use the fragment's activity, not the context argument.
     */
    private boolean hasExternalPermission(Context context) {
        boolean read_granted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean write_granted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        return read_granted && write_granted;
    }

    @Override
    public void onResume() {
        // Below API 30 it syncs both the stored value and the checkbox with the permissions
        // actually granted. Either may have changed in system settings while the fragment was
        // paused.
        if (Build.VERSION.SDK_INT < 30) {
            boolean read_external_permission = hasExternalPermission(getActivity());
            Pref.setPreferenceBool(R.string.read_external_permission_key, read_external_permission);
            setCheckBoxPreferenceValue(R.string.read_external_permission_key, read_external_permission);
        }

        super.onResume();
    }

    /**
     * Treats the location as valid if a definitions query for a fixed sample word runs without
     * throwing. Any failure returns false, with a user-facing dialog when showAlert is set and
     * only a log entry otherwise.
     */
    private boolean existsValidOfflineDatabaseAtLocation(Global global, boolean showAlert) {
        String offline_db_file = Pref.get(R.string.dict_location_key);
        SQL sql = new SQL(getActivity());
        // The query runs against the stored path instead of the default database location.
        sql.databaseFilePath = offline_db_file;
        try {
            // Only the absence of an exception matters. The cursor's rows are never read, and it
            // is closed at once.
            Cursor cursor = sql.getCursorForDefinitions("ghetto");
            if (cursor != null) {
                cursor.close();
            }
        } catch (UserException ex) {
            // UserException already carries user-facing text. SQL and other errors are first
            // wrapped by UEB before they are shown.
            if (showAlert) {
                UEB.showUserException(getActivity(), global, ex);
                return false;
            } else {
                Out.ex(ex);
                return false;
            }
        } catch (SQLException ex) {
            if (showAlert) {
                UserException userException = UEB.ex_unexpected_sql(ex, getActivity());
                UEB.showUserException(getActivity(), global, userException);
                return false;
            } else {
                Out.ex(ex);
                return false;
            }
        } catch (Exception ex) {
            if (showAlert) {
                UserException userException = UEB.ex_unexpected(ex, getActivity());
                UEB.showUserException(getActivity(), global, userException);
                return false;
            } else {
                Out.ex(ex);
                return false;
            }
        } finally {
            // The database is shut down on every path, including the early returns inside the
            // catch blocks.
            sql.shutDown();
        }

        // Reached only when the query completed without an exception.
        return true;
    }

    /**
     * Builds the fixed download target path: the external storage root, or the data directory as a
     * fallback, followed by dex.dict. Example: a root of /storage/emulated/0 gives
     * /storage/emulated/0/dex.dict.
     */
    private String getOfflineDatabaseFilePathForDownloadDestination() {
        File root;
        // getExternalStorageState returns a state string. Only a null result selects the data
        // directory, and other states still use the external root.
        if (Environment.getExternalStorageState() == null) {
            root = Environment.getDataDirectory();
        } else {
            root = Environment.getExternalStorageDirectory();
        }
        String absolutePath = root.getAbsolutePath() + "/dex.dict";
        File file = new File(absolutePath);

        return file.getAbsolutePath();
    }

    /**
     * Runs when the user turns auto-download on. Without a connection it shows an alert and
     * reverts the checkbox. Otherwise it asks for notification permission and then either confirms
     * overwriting an existing file or starts the download.
     */
    private void startOfflineDatabaseDownload() {
        if (!NetUtils.isConnected(getActivity())) {
            // alert no internet access
            AlertDialog alertDialog = ThemeUtil.createAlertDialog(getActivity());
            alertDialog.setTitle(R.string.offline_db_download_no_internet_title);
            String message = getResources().getString(R.string.offline_db_download_no_internet_message);
            alertDialog.setMessage(message);

            alertDialog.setCancelable(true); // tap outside alert to cancel

            alertDialog.setIcon(R.mipmap.ic_launcher_round);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getResources().getString(R.string.global_dialog_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });

            alertDialog.show();
            // The user has just switched the option on, so this write to false raises a change
            // event. The lowered guard consumes it, so no delete dialog follows.
            setPreferenceBooldict_auto_download_key(false, false);
            return;
        }

        // The host is resolved here so that startOfflineDatabaseDownloadGoAhead, which does not
        // look for it itself, also finds it.
        if ((this.iCommunicationWithFragments == null) && (getActivity() instanceof ICommunicationWithFragments)) {
            this.iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();
        }
        if (iCommunicationWithFragments != null) {
            // The notification permission is requested before the foreground download service
            // starts.
            iCommunicationWithFragments.permissionsRequestNotifications(getActivity(), true);
        }

        // An existing file at the target means a download would replace it, so the user is asked
        // first.
        File destinationFile = new File(getOfflineDatabaseFilePathForDownloadDestination());
        if (destinationFile.exists()) {
            startOfflineDatabaseDownloadAlertFileExists();
        } else {
            startOfflineDatabaseDownloadGoAhead();
        }
    }

    /**
     * Confirms that the existing file at the download target may be replaced. The message takes
     * the pretty file size as {0} and the path as {1}.
     */
    private void startOfflineDatabaseDownloadAlertFileExists() {
        final String destination_path = getOfflineDatabaseFilePathForDownloadDestination();
        final File destination_file = new File(destination_path);

        // The size is read once, when the dialog is built, for the message text.
        FileUtil.FileSizePretty fileSizePretty = FileUtil.formatFileSizePretty(destination_file.length());

        String fa_file_ask_overwrite = getResources().getString(R.string.offline_db_overwrite_file_question);
        String message_file_exists = MessageFormat.format(fa_file_ask_overwrite, fileSizePretty, destination_path);

        AlertDialog alertDialog = ThemeUtil.createAlertDialog(getActivity());
        alertDialog.setTitle(R.string.offline_db_overwrite_file_title);
        alertDialog.setMessage(message_file_exists);

        alertDialog.setCancelable(true); // tap outside alert to cancel

        alertDialog.setIcon(R.mipmap.ic_launcher_round);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.global_accessibility_overwrite),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The old file is removed before the service starts writing to the same
                        // path.
                        destination_file.delete();
                        startOfflineDatabaseDownloadGoAhead();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getResources().getString(R.string.global_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining reverts the checkbox to off and consumes the event of that
                        // write, so stopOfflineDatabaseDownload does not open its delete dialog.
                        setPreferenceBooldict_auto_download_key(false, false);
                    }
                });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Tapping outside the dialog reverts the checkbox in the same way as declining.
                setPreferenceBooldict_auto_download_key(false, false);
            }
        });

        alertDialog.show();

    }

    /**
     * Starts the download service with the remotely configured URL and the target path. It then
     * stores that path as the database location and confirms with a toast. It needs the host,
     * since the URL comes from its remote config.
     */
    private void startOfflineDatabaseDownloadGoAhead() {
        if (iCommunicationWithFragments == null) {
            Toast.makeText(getActivity(), "iCommunicationWithFragments is null in startOfflineDatabaseDownloadGoAhead. Terminate app and restart.", Toast.LENGTH_LONG).show();
            return;
        }
        // The download URL is read from remote configuration and is not stored in the app.
        String dex_offline_file_link = iCommunicationWithFragments.remoteConfigGetString("DEX_OFFLINE_DATABASE_LINK");

        File destinationFile = new File(getOfflineDatabaseFilePathForDownloadDestination());

        Intent launchServiceIntent = new Intent(getActivity(), DownloadManagerService.class);
        launchServiceIntent.putExtra("DOWNLOAD_URL", dex_offline_file_link);
        launchServiceIntent.putExtra("DOWNLOAD_FILE_PATH", destinationFile.getAbsolutePath());

        // startForegroundService is used so that the service may run on API 26 and above while the
        // app is in the background.
        ContextCompat.startForegroundService(getActivity(), launchServiceIntent);
        // only start the 'service', don't attempt listening for broadcasts from it

        // store the download destination without triggering the location check
        this.shouldCheckFordict_location_key = false;
        // The guard is lowered so that a change event raised by this write does not trigger the
        // database validity check on a file that has not been downloaded yet.
        Pref.setPreference(R.string.dict_location_key, destinationFile.getAbsolutePath());
        // The guard is restored straight after the write, so a later location change chosen by the
        // user is validated again.
        this.shouldCheckFordict_location_key = true;
        // Summaries are refreshed because the location value was changed by code and not by the
        // user.
        setSummaries();

        Toast.makeText(getActivity(), R.string.offline_db_is_downloading_in_background, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends a stop request to the download service with the REQUEST_STOP extra. It does so only
     * when the service is already running, so no service is started just to be stopped.
     */
    private void stopService() {
        if (ServiceTools.isServiceRunning(getActivity(), DownloadManagerService.class.getName())) {
            Intent launchServiceIntent = new Intent(getActivity(), DownloadManagerService.class);
            launchServiceIntent.putExtra("REQUEST_STOP", true);

            ContextCompat.startForegroundService(getActivity(), launchServiceIntent);
        }
    }

    /**
     * Runs when the user turns auto-download off. With no stored path, or no file at the path, it
     * resets the option and stops the service. Otherwise it asks whether to delete the file, and
     * cancelling switches the option back on.
     */
    private void stopOfflineDatabaseDownload() {
        String destination_path = Pref.get(R.string.dict_location_key);
        // An empty path means nothing was downloaded to delete, so only the service is stopped.
        if (destination_path == null || destination_path.length() == 0) {
            // The option is already off here, so this write changes nothing and raises no new
            // change event.
            Pref.setPreferenceBool(R.string.dict_auto_download_key, false);

            stopService();

            return;
        }
        final File destination_file = new File(destination_path);
        // The file may have been removed outside the app, so both the stored value and the
        // checkbox are turned off.
        if (!destination_file.exists()) {
            Pref.setPreferenceBool(R.string.dict_auto_download_key, false);
            setCheckBoxPreferenceValue(R.string.dict_auto_download_key, false);

            stopService();

            return;
        }

        FileUtil.FileSizePretty fileSizePretty = FileUtil.formatFileSizePretty(destination_file.length());

        String fa_file_ask_overwrite = getResources().getString(R.string.offline_db_delete_file_question);
        String message_file_exists = MessageFormat.format(fa_file_ask_overwrite, fileSizePretty, destination_path);

        final AlertDialog alertDialog = ThemeUtil.createAlertDialog(getActivity());
        alertDialog.setTitle(R.string.offline_db_delete_file_title);
        alertDialog.setMessage(message_file_exists);
        alertDialog.setCancelable(true); // tap outside alert to cancel
        alertDialog.setIcon(R.mipmap.ic_launcher_round);

        // Deleting stops any download in progress first, so the service is not writing to the file
        // it loses. The location setting keeps the old path.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.global_accessibility_delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        stopService();
                        destination_file.delete();
                        Toast.makeText(getActivity(), R.string.offline_db_delete_file_done, Toast.LENGTH_LONG).show();
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getResources().getString(R.string.global_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // cancel, unlike dismiss, runs the OnCancelListener, so 'No' and tapping
                        // outside both restore the option.
                        alertDialog.cancel();
                    }
                });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Keeping the file turns the option back on. The lowered guard consumes the change
                // event of this write, so no new download starts.
                setPreferenceBooldict_auto_download_key(false, true);
            }
        });

        alertDialog.show();
    }

    /**
     * Writes the stored auto-download value and the checkbox together, after first setting the
     * guard. Passing false as the guard makes the next change event for the key be ignored. That
     * event comes only if the value actually changes.
     */
    private void setPreferenceBooldict_auto_download_key(boolean shouldCheckFordict_auto_download_key, boolean auto_download_value) {
        this.shouldCheckFordict_auto_download_key = shouldCheckFordict_auto_download_key;
        Pref.setPreferenceBool(R.string.dict_auto_download_key, auto_download_value);
        setCheckBoxPreferenceValue(R.string.dict_auto_download_key, auto_download_value);
    }
}
