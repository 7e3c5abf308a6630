/*
 * Shows the app's settings screen and keeps each list preference's summary line in step with its
 * stored value. Summaries are filled once after the preference XML is loaded and again on every
 * shared-preference change. When the dictionary location changes, the new path is tried with one
 * test query. Any failure is shown to the user as a dialog, and the new value stays stored.
 */
package com.raltarex;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.selnerix.ActivityPreferenceBase;
import com.selnerix.Out;
import com.selnerix.UserException;

public final class Preferences extends ActivityPreferenceBase implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Summaries are refreshed on every change, whatever the key, so the edited list shows its
		// new value at once.
		fillDynamicPref();
		if (key.equals(getResources().getString(R.string.dict_location_key))) {
			String dictLocationPath = Pref.get(R.string.dict_location_key);
			Out.d("Dictionary location changed - testing path: " + dictLocationPath);
			// A separate SQL instance is pointed at the new path so the test does not touch any
			// other open database.
			SQL sql = new SQL(this);
			sql.databaseFilePath = dictLocationPath;
			try {
				// A lookup for "a" is only a probe: it fails if the file is missing or is not a
				// readable dictionary, and the rows it returns are ignored.
				Cursor c = sql.getCursorForDefinitions("a");
				if (c != null) {
					c.close();
				}
			}
			catch (UserException e) {
				UEB.showUserException(e, this);
				// The early return still runs the finally block, so the probe's SQL instance is
				// shut down on every path.
				return;
			}
			catch (SQLException e) {
				UserException uex = UEB.ex_unexpected_sql(e, this);
				UEB.showUserException(uex, this);
				return;
			}
			catch (Exception e) {
				UserException uex = UEB.ex_unexpected(e, this);
				UEB.showUserException(uex, this);
				return;
			}
			finally {
				sql.shutDown();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before fillDynamicPref, because getPreference looks keys up on the screen
		// this call builds.
		addPreferencesFromResource(R.xml.preferences);
		fillDynamicPref();
	}
	
	@SuppressWarnings("deprecation")
	protected void setSummaries() {
		{
			// The three font lists show the raw stored string, or an empty summary when nothing is
			// saved yet.
			SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
			Preference customPref = (Preference) getPreference(R.string.font_family_key);
			// The cast needs the XML to declare this key as a ListPreference. A missing key gives
			// null and fails at setSummary.
			ListPreference lp = (ListPreference) customPref;
			String value = sharedPreferences.getString(getResources().getString(R.string.font_family_key), "");
			lp.setSummary(value);
		}
		{
			SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
			Preference customPref = (Preference) getPreference(R.string.font_size_hints_key);
			ListPreference lp = (ListPreference) customPref;
			String value = sharedPreferences.getString(getResources().getString(R.string.font_size_hints_key), "");
			lp.setSummary(value);
		}
		{
			SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
			Preference customPref = (Preference) getPreference(R.string.font_size_key);
			ListPreference lp = (ListPreference) customPref;
			String value = sharedPreferences.getString(getResources().getString(R.string.font_size_key), "");
			lp.setSummary(value);
		}
		{
			Preference customPref = getPreference(R.string.get_definition_source_key);
			ListPreference lp = (ListPreference) customPref;
			// getEntry returns the readable label for the stored value, not the value itself, and
			// null when the value matches no entry.
			CharSequence selection = lp.getEntry();
			lp.setSummary(selection);
		}
		{
			Preference customPref = getPreference(R.string.update_interval_key);
			ListPreference lp = (ListPreference) customPref;
			CharSequence selection = lp.getEntry();
			lp.setSummary(selection);
		}
		
		{
			Preference customPref = getPreference(R.string.language_key);
			ListPreference lp = (ListPreference) customPref;
			CharSequence selection = lp.getEntry();
			lp.setSummary(selection);
		}

		{
			Preference customPref = getPreference(R.string.show_source_key);
			ListPreference lp = (ListPreference) customPref;
			CharSequence selection = lp.getEntry();
			lp.setSummary(selection);
		}
		
		{
			Preference customPref = getPreference(R.string.show_suggestions_key);
			ListPreference lp = (ListPreference) customPref;
			CharSequence selection = lp.getEntry();
			lp.setSummary(selection);
		}
		
		{
			Preference customPref = getPreference(R.string.diacritics_key);
			ListPreference lp = (ListPreference) customPref;
			CharSequence selection = lp.getEntry();
			lp.setSummary(selection);
		}
		
		{
			Preference customPref = getPreference(R.string.show_inverted_colors_key);
			ListPreference lp = (ListPreference) customPref;
			CharSequence selection = lp.getEntry();
			lp.setSummary(selection);
		}
		
		{
			Preference customPref = getPreference(R.string.keep_history_key);
			ListPreference lp = (ListPreference) customPref;
			CharSequence selection = lp.getEntry();
			lp.setSummary(selection);
		}
	}

	
	void fillDynamicPref() {
		setSummaries();
	}
	
	Preference getPreference(int id) {
		// The key is the text of the string resource, so the XML key attribute must match that
		// resource exactly.
		return getPreferenceScreen().findPreference(getResources().getText(id));
	}
}
