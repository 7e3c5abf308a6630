/*
 * Base activity that applies the stored language, the fullscreen flag and the theme's navigation
 * bar colour, and hands out one Global shared by all its instances. attachBaseContext wraps the
 * base context in the preferred locale before onCreate builds the preference, update and
 * localization helpers. onStart reapplies the locale through LocalizationHelper and refreshes the
 * index models, and onResume recolours the navigation bar. The Global sits in a static field:
 * global() creates it on first use and reinitialize() swaps in a fresh one.
 */
package com.raltarex.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.selnerix.Debug;
import com.selnerix.LocalizationHelper;
import com.selnerix.Out;
import com.selnerix.PreferencesHelper;
import com.selnerix.ResourcesHelper;
import com.selnerix.UpdateCheckerHelper;
import com.briravel.ContextWrapperBase;
import com.raltarex.formatter.Common;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.theme.Themes;
import com.torrazo.Global;

import java.util.Locale;

public class AppCompatActivityBase extends AppCompatActivity implements IGlobal
{
    /**
     * Static, so every instance of every subclass shares one Global until reinitialize() replaces
     * it.
     */
    private static Global _global;
    protected PreferencesHelper Pref;
    protected UpdateCheckerHelper UpdateChecker;
    protected LocalizationHelper Localization;
    protected String pref_language;
    protected ResourcesHelper Res;
    private final Object lockGlobal = new Object();

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so Pref may not exist yet and is built here from
        // the base context.
        if (Pref == null)
            Pref = new PreferencesHelper(base);
        Locale locale = getLocaleFromPref();
        Locale.setDefault(locale);
        super.attachBaseContext(ContextWrapperBase.changeLanguage(base, locale));
    }

    private Locale getLocaleFromPref()
    {
        try
        {
            // If reading fails, pref_language keeps its earlier value, which may be null and then
            // falls back to Romanian below.
            pref_language = Pref.get(R.string.language_key);
        }
        catch (Exception ex)
        {
            Out.d("WARNING: No localization?");
        }

        // Null, the "<null default>" marker or blank text all mean no choice was made, and
        // Romanian is used. The stored value is the list entry text, so only "English" gives English.
        if (pref_language == null || pref_language.equals("<null default>") || pref_language.trim().equals(""))
            pref_language = "ro";

        return new Locale(pref_language.equals("English") ? "en" : "ro");
    }

    private void setLocale()
    {
        // Romanian is set first so that a failed read or a blank stored value leaves it in place.
        Localization.setLocaleRO();

        try
        {
            pref_language = Pref.get(R.string.language_key);
        }
        catch (Exception ex)
        {
            Out.d("WARNING: No localization?");
            return;
        }

        if (pref_language != null && !pref_language.equals("<null default>") && !pref_language.trim().equals(""))
        {
            if (pref_language.equals("English"))
                Localization.setLocaleEN();
            else
                Localization.setLocaleRO();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Debug.initialize(this);
        Pref = new PreferencesHelper(this);
        // UpdateChecker takes Pref, so Pref must be created before it.
        UpdateChecker = new UpdateCheckerHelper(this, Pref);
        Localization = new LocalizationHelper(this);

        if (Pref.getBoolean(R.string.show_fullscreen_key2))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setLocale();

        // Creates the shared Global now if no earlier activity did.
        global();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Themes theme = Common.getFormatter(this).getPreferences().getTheme();
        ThemeUtil.setNavBarColor(this, theme);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        setLocale();

        // Runs on each start, after the locale is reapplied, and may create the Global first.
        global().indexFile.updateModelsOnStartupOrLogin(this, true);
    }

    @Override
    public Global global() {
        synchronized (lockGlobal) {
            if (_global == null) {
                _global = Global.getNewInstance(this, true, toString());
            }

            return _global;
        }
    }

    @Override
    public Global reinitialize(Activity activity, boolean rebuildIndex, String callingContext) {
        synchronized (lockGlobal) {
            // Replaces the Global unconditionally; later global() calls from any instance return
            // this new one.
            _global = Global.getNewInstance(activity, rebuildIndex, callingContext);
            return _global;
        }
    }
}
