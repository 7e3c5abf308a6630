package com.selnerix;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Static debug logger plus the debug mode the user unlocks from About. The flag is persisted in
 * the default preferences and cached here, so it can be read without a Context.
 */
public final class Debug {

    private static final String TAG = "DEX_Debug";
    private static final String ENABLED_FROM_ABOUT_KEY = "debug_is_enabled_from_about";

    private static boolean isEnabledFromAbout = false;

    public static void initialize(Context context) {
        isEnabledFromAbout = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ENABLED_FROM_ABOUT_KEY, false);
    }

    public static boolean isEnabledFromAbout() {
        return isEnabledFromAbout;
    }

    public static void setIsEnabledFromAbout(Context context, boolean enabled) {
        isEnabledFromAbout = enabled;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(ENABLED_FROM_ABOUT_KEY, enabled).commit();
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /**
     * Logs a message at error level with the current stack, as if it were an exception.
     */
    public static void dAsEx(String message) {
        Log.e(TAG, String.valueOf(message), new Exception(message));
    }

    public static void ex(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void ex(String message, Throwable e) {
        Log.e(TAG, String.valueOf(message), e);
    }
}
