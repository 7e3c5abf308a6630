package com.selnerix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences, the same store the preference screens
 * use. An int key is a string resource id whose text is the key. Values are read tolerantly: a
 * number or boolean kept as text (as list preferences keep them) is parsed. Writes are committed
 * at once, because some callers restart the process right after writing.
 */
public class PreferencesHelper {

    private final Context context;
    private final SharedPreferences preferences;

    public PreferencesHelper(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Resources getResources() {
        return context.getResources();
    }

    private String key(int resId) {
        return context.getString(resId);
    }

    private Object value(String key) {
        return preferences.getAll().get(key);
    }

    public boolean contains(int resId) {
        return preferences.contains(key(resId));
    }

    /**
     * A missing key gives "", never null.
     */
    public String get(String key) {
        return get(key, "");
    }

    public String get(int resId) {
        return get(key(resId));
    }

    public String get(String key, String defaultValue) {
        Object value = value(key);
        return value == null ? defaultValue : value.toString();
    }

    public String get(int resId, String defaultValue) {
        return get(key(resId), defaultValue);
    }

    public Boolean getBooleanOrNull(String key) {
        Object value = value(key);
        if (value == null)
            return null;
        return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString().trim());
    }

    /**
     * A missing key gives false.
     */
    public boolean getBoolean(String key) {
        Boolean value = getBooleanOrNull(key);
        return value != null && value;
    }

    public boolean getBoolean(int resId) {
        return getBoolean(key(resId));
    }

    public int getInt(String key, int defaultValue) {
        return (int) getLong(key, defaultValue);
    }

    public int getInt(int resId, int defaultValue) {
        return getInt(key(resId), defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        Object value = value(key);
        if (value instanceof Number)
            return ((Number) value).longValue();
        try {
            return value == null ? defaultValue : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setPreference(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void setPreference(int resId, String value) {
        setPreference(key(resId), value);
    }

    public void setPreferenceBool(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public void setPreferenceBool(int resId, boolean value) {
        setPreferenceBool(key(resId), value);
    }

    public void setPreferenceInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void setPreferenceInt(int resId, int value) {
        setPreferenceInt(key(resId), value);
    }

    public void setPreferenceLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }
}
