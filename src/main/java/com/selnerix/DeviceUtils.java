/*
 * Reads the current screen's configuration and display metrics to answer simple yes/no questions.
 * Nothing is cached, so a rotation or configuration change shows up on the next call.
 */
package com.selnerix;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class DeviceUtils {

    /**
     * A large or extra large screen.
     */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size class bits of screenLayout and drops the other flags packed
        // into the same int.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size classes rise from small to xlarge, so one comparison covers large and extra large.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Density above xhdpi, up to xxhdpi (480 dpi).
     */
    public static boolean isXXhdpi(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // A 400 dpi screen passes, but exactly 320 dpi does not.
        return dpi > DisplayMetrics.DENSITY_XHIGH && dpi <= DisplayMetrics.DENSITY_XXHIGH;
    }

    /**
     * Density above xxhdpi: 560 dpi and xxxhdpi.
     */
    public static boolean isXXXor560hdpi(Context context) {
        // Exactly 480 dpi is false here and true in isXXhdpi, so the two ranges never overlap.
        return context.getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH;
    }
}
