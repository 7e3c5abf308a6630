/*
 * Abstract base for preference screens that creates shared helpers in onCreate, re-applies the app
 * locale in onStart and on configuration changes, and listens to shared-preference changes only
 * while resumed. Subclasses supply the preference tree in onCreatePreferences and may override
 * onSharedPreferenceChanged, which does nothing here. The locale follows a stored language value:
 * "English" selects the EN locale and any other value selects RO. Pref and Localization are
 * created in onCreate, which the fragment lifecycle runs before onStart, so setLocale can use
 * them.
 */
package com.raltarex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.selnerix.LocalizationHelper;
import com.selnerix.Out;
import com.selnerix.PreferencesHelper;
import com.selnerix.ResourcesHelper;
import com.selnerix.UpdateCheckerHelper;
import com.raltarex.library.R;

import java.util.Locale;

public abstract class PreferenceFragmentCompatBase extends PreferenceFragmentCompat  implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    protected PreferencesHelper Pref;
    protected ResourcesHelper Res;
    protected LocalizationHelper Localization;
    protected UpdateCheckerHelper UpdateChecker;
    protected ConnectivityManager connectivityManager;

    protected String pref_language;
    @Override
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setLocale();

    }

    /**
     * Reads a resource id by reflection on the app package's generated R class, e.g. suffix
     * ".R$string" with name "app_name" reads the field R.string.app_name; any lookup failure is
     * rethrown as IllegalStateException.
     */
    private int getResourceId(String pVariableName, String suffix)    {
        try  {
            return Class.forName(getActivity().getComponentName().getPackageName() + suffix).getField(pVariableName).getInt(null);
        } catch (IllegalArgumentException | SecurityException | IllegalAccessException | NoSuchFieldException
                | ClassNotFoundException ex)  {
            throw new IllegalStateException(ex);
        }
    }

    private String getResourceString(String pVariableName)    {
        return getResources().getString(getResourceId(pVariableName, ".R$string"));
    }

    private void setLocale() {
        // If reading the language key fails, the locale is left unchanged instead of crashing the
        // screen.
        try {
            pref_language = Pref.get(R.string.language_key);
        }
        catch(Exception e) {
            Out.d("WARNING: No localization?");
            return;
        }

        // The comparison is exact and case-sensitive, so "english" or any other value selects RO.
        if(pref_language.equals("English"))
            {
                Localization.setLocaleEN();
            }
            else
            {
                Localization.setLocaleRO();
            }

        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locale = getResources().getConfiguration().getLocales().get(0);
        else
            locale = getResources().getConfiguration().locale;
        String language = locale.getDisplayName();
    }

    protected boolean isConnected() {
        // Returns false until onCreate has obtained the ConnectivityManager.
        if(connectivityManager == null) return false;
        NetworkInfo networkInfo;
        networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means there is no connection at all.
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        return isConnected;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ConnectivityManager tells you about the state of your connection to the Internet.
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        Pref = new PreferencesHelper(getActivity());
        // UpdateCheckerHelper shares the same PreferencesHelper instance, so Pref must be created
        // first.
        UpdateChecker = new UpdateCheckerHelper(getActivity(), Pref);

        Localization = new LocalizationHelper(getActivity());
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Unregistering here and registering in onResume keeps change callbacks to the foreground
        // period; the pair must stay matched so the listener is not left registered.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        Out.d("in onResume() PREF");
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onStart() {

        super.onStart();
        setLocale();

    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
    }
}
