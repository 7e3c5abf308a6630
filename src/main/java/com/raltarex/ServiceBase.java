/*
 * Abstract Service base with static helpers shared by subclasses. setLocale reads the preferred
 * language from preferences under a key whose text is itself a string resource found by name, then
 * switches to the English or Romanian locale through LocalizationHelper. Resource ids are found by
 * reflection on the app's generated R class, so a name with no matching field fails at run time
 * and not at compile time.
 */
package com.raltarex;

import android.app.Service;
import android.content.Context;

import com.selnerix.LocalizationHelper;
import com.selnerix.Out;
import com.selnerix.PreferencesHelper;

import java.util.Locale;

public abstract class ServiceBase extends Service {


    public static void setLocale(Context context, PreferencesHelper ph, LocalizationHelper lh) {
	    String pref_language = null;
	    try {
		    pref_language = ph.get(ServiceBase.getResourceString(context, "language_key"));
	    }
	    catch (Exception e) {Out.d("WARNING: No localization?");return;}
        // A missing or blank preference, or the "<null default>" placeholder, keeps the current
        // locale.
        if(pref_language == null || pref_language.equals("<null default>") || pref_language.trim().equals("")) return;
        if (pref_language.equals("English")) {
            lh.setLocaleEN();
        } else if (pref_language.equals("Română")) {
            lh.setLocaleRO();
        } else {
            Out.d("pref_language = " + pref_language + " not setting locale to anything");
        }
        String displayName = context.getResources().getConfiguration().locale.getDisplayName();
	    String country = Locale.getDefault().getCountry();
        String displayCountry = Locale.getDefault().getDisplayCountry();
    }



    /**
     * Example: a package p with suffix ".R$string" loads class p.R$string and reads the static int
     * field pVariableName. Any reflection failure becomes an IllegalStateException.
     */
    protected static int getResourceId(Context c, String pVariableName, String pResourcename) {
        try {
            return Class.forName(c.getPackageName() + pResourcename).getField(pVariableName)
                    .getInt(null);
        } catch (IllegalArgumentException | SecurityException | IllegalAccessException | NoSuchFieldException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
    protected static String getResourceString(Context c, String pVariableName) {
        return c.getResources().getString(getResourceId(c, pVariableName, ".R$string" ));
    }

}
