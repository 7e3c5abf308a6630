package com.selnerix;

import android.util.Log;

/**
 * Static logger writing to the Android log under TAG, which screens set to their own name.
 */
public final class Out {

    public static String TAG = "DEX";

    /**
     * Text gathered for a log sent to the developer. Screens reset it on start.
     */
    public static String logToSend = "";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void ex(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
