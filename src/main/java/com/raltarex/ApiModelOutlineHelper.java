/*
 * Static helpers that each call one framework API newer than the minimum SDK, tagged with the API
 * level it needs so callers can keep the call behind a version check; two methods have empty
 * bodies.
 */
package com.raltarex;

import android.app.NotificationChannel;
import android.os.Build;
import android.os.LocaleList;

import androidx.annotation.RequiresApi;

import java.util.Locale;

// Wrappers around framework APIs newer than the minimum SDK
public final class ApiModelOutlineHelper {

    @androidx.annotation.RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @RequiresApi(Build.VERSION_CODES.N)
    public static LocaleList createLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }

    public static void doNothing() {
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public static boolean shouldShowRationale(Dex_Main main, String permission) {
        // Delegates to the activity; on M and later this is true when the user has refused the
        // permission before without asking not to be asked again.
        return main.shouldShowRequestPermissionRationale( permission);
    }

    public static void doNothingAgain() {

    }
}
