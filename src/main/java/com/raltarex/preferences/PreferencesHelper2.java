package com.raltarex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/* ---------------------------------------------------------------
    WHAT DOES IT DO?
            This are helpful functions for the SharedPrefenrences TYPE : MultiSelectListPreference
   --------------------------------------------------------------- */

public final class PreferencesHelper2 {

    /**
     * commit makes the value written when this returns, at the cost of blocking the calling
     * thread.
     */
    public static void setStringSet(Context context, int resId, Set<String> value) {
        final String key = context.getString(resId);

        // write commit rather than apply.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putStringSet(key, value);
        editor.commit();
    }

    // Returns a copy, so callers can modify it safely.
    public static Set<String> getStringSet(Context context, int resId) {
        final String key = context.getString(resId);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key yields an empty set, which can also be modified.
        return new HashSet<>(preferences.getStringSet(key, Collections.<String>emptySet()));
    }

}
