package com.selnerix.versiondependentvariables;

import android.content.Context;

import com.selnerix.ApplicationVersion;
import com.selnerix.PreferencesHelper;

/**
 * Values kept per installed version: the number of starts and the "don't show again" choices.
 * The version code is part of every key, so they start afresh with each new version.
 */
public final class VersionDependentVariablesSerialization {

    private static final String NUMBER_OF_APP_STARTS_KEY = "version_number_of_app_starts_";

    private static String versionKey(Context context, String key) {
        return key + ApplicationVersion.getVersionCode(context);
    }

    public static int getNumberOfAppStarts(Context context) {
        return new PreferencesHelper(context).getInt(versionKey(context, NUMBER_OF_APP_STARTS_KEY), 0);
    }

    public static void increaseNumberOfAppStarts(Context context) {
        new PreferencesHelper(context).setPreferenceInt(versionKey(context, NUMBER_OF_APP_STARTS_KEY), getNumberOfAppStarts(context) + 1);
    }

    public static boolean getDoNotShow(Context context, int resIdKey) {
        return new PreferencesHelper(context).getBoolean(versionKey(context, context.getString(resIdKey)));
    }

    public static void setDoNotShow(Context context, int resIdKey, boolean doNotShow) {
        new PreferencesHelper(context).setPreferenceBool(versionKey(context, context.getString(resIdKey)), doNotShow);
    }
}
