/*
 * Base fragment that builds preference, update-check and localization helpers, applies the stored
 * language on start and paints its view background to match the theme on resume. The helpers are
 * created in onCreate and checked again in onResume, so they exist before onStart's setLocale
 * reads Pref. Unlike the activity, it finds the language key by reflecting on the app's R$string
 * class at run time. Access to the shared Global goes through the hosting activity, which must
 * implement IGlobal.
 */
package com.raltarex.app;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.selnerix.Debug;
import com.selnerix.LocalizationHelper;
import com.selnerix.Out;
import com.selnerix.PreferencesHelper;
import com.selnerix.UpdateCheckerHelper;
import com.raltarex.formatter.Common;
import com.raltarex.theme.Themes;
import com.torrazo.Global;

import java.util.Locale;

public class FragmentBase extends Fragment
{
    protected PreferencesHelper Pref;
    protected UpdateCheckerHelper UpdateChecker;
    protected LocalizationHelper Localization;
    protected String pref_language;

    /**
     * Cached from the hosting activity on each iGlobal() or global() call.
     */
    private IGlobal iGlobal;
    private Global global;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    private void setLocale()
    {
        Localization.setLocaleRO();

        try
        {
            // The key is resolved by name at run time; a missing field or class becomes
            // IllegalStateException, which this catch turns into a logged early return.
            pref_language = Pref.get(getResourceString("language_key"));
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

            String language="";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                language = getResources().getConfiguration().getLocales().get(0).getDisplayName();
            } else{
                language = getResources().getConfiguration().locale.getDisplayName();
            }

            String country = Locale.getDefault().getCountry();
            String countryName = Locale.getDefault().getDisplayCountry();
        }
    }

    private int getResourceId(String pVariableName, String pVariableNameContains)
    {
        try
        {
            // Uses the activity's package, so for package com.x and suffix .R$string it reads the
            // static int field com.x.R$string.<name>.
            String nameSpace = getActivity().getComponentName().getPackageName();
            return Class.forName(nameSpace + pVariableNameContains).getField(pVariableName).getInt(null);
        }
        catch (IllegalArgumentException | SecurityException
                | IllegalAccessException | NoSuchFieldException | ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private String getResourceString(String pVariableName)
    {
        return getResources().getString(getResourceId(pVariableName, ".R$string"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initializeInstanceVariables();
    }

    protected IGlobal iGlobal()
    {
        // Throws ClassCastException if the hosting activity does not implement IGlobal.
        iGlobal = (IGlobal)getActivity();
        global = iGlobal.global();
        return iGlobal;
    }

    protected Global global()
    {
        iGlobal = (IGlobal)getActivity();
        global = iGlobal.global();
        return global;
    }

    public void initializeInstanceVariables()
    {
        // Each helper is built only when null, so the repeated call from onResume keeps the ones
        // made in onCreate.
        if (Pref == null)
            Pref = new PreferencesHelper(getActivity());

        if (UpdateChecker == null)
            UpdateChecker = new UpdateCheckerHelper(getActivity(), Pref);

        if (Localization == null)
            Localization = new LocalizationHelper(getActivity());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        initializeInstanceVariables();

        setBackgroundColorOnFragmentResume();
    }

    /**
     * Sets the fragment view background color according to the current theme.
     */
    private void setBackgroundColorOnFragmentResume()
    {
        try
        {
            Themes theme = Common.getFormatter(getActivity()).getPreferences().getTheme();

            if (theme == null)
            {
                Debug.d("setBackgroundColorOnFragmentResume: No theme set yet");
                return;
            }

            int backColor;

            // light and light_contrast give white, dark a dark grey 0xFF303030, and dark_contrast
            // black; any other value is logged and leaves the background unchanged.
            switch (theme)
            {
                case light:
                case light_contrast:
                    backColor = 0xFFFFFFFF;
                    break;
                case dark:
                    backColor = 0xFF303030;
                    break;
                case dark_contrast:
                    backColor = 0xFF000000;
                    break;

                default:
                    String msg = "setBackgroundColorOnFragmentResume Unexpected theme: " + theme;
                    Exception ex = new Exception(msg);
                    Debug.ex(msg, ex);
                    return;
            }

            // getView() is null before the view exists; the resulting exception is caught and
            // logged below.
            getView().setBackgroundColor(backColor);
        }
        catch (Exception ex)
        {
            Debug.ex("setBackgroundColorOnFragmentResume: Could not set background", ex);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reapplies the stored language each time the fragment starts.
        setLocale();
    }
}
