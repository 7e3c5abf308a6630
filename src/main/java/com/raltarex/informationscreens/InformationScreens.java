/*
 * Decides whether to launch one of three information screens (what is new, rate the app, connect
 * to Facebook) and launches it. Each showDialogIfPossible_ method runs the same checks in order:
 * the banned preference, a once-per-day limit shared by all three, that screen's do-not-show flag,
 * then a minimum number of app starts (10, 70 or 140). A launch records today's date under one
 * shared key, so after any screen appears, all three return false for the rest of that day.
 */
package com.raltarex.informationscreens;

import android.content.Context;
import android.content.Intent;

import com.selnerix.DateUtil;
import com.selnerix.PreferencesHelper;
import com.selnerix.versiondependentvariables.VersionDependentVariablesSerialization;
import com.raltarex.R;
import com.raltarex.cuvinteledexonline.DbWordOfTheDay;
import com.raltarex.cuvinteledexonline.DbWordOfTheMonth;
import com.raltarex.cuvinteledexonline.SilentDownloads;
import com.raltarex.formatter.Common;
import com.raltarex.permissions.Permissions;

public class InformationScreens {

    /**
     * One key shared by all three screens; it holds the date string of the last launch, not a
     * boolean.
     */
    private static final String DID_WE_SHOW_SOMETHING_TODAY_KEY = "did_we_show_something_today_key";

    private static void setWeShowedSomethingToday(Context ctx) {
        PreferencesHelper Pref = new PreferencesHelper(ctx);
        String today_str = DateUtil.ConvertTodayToString();
        Pref.setPreference(DID_WE_SHOW_SOMETHING_TODAY_KEY, today_str);
    }

    private static boolean canWeShowSomethingToday(Context ctx) {
        PreferencesHelper Pref = new PreferencesHelper(ctx);
        String last_shown = Pref.<String>get(DID_WE_SHOW_SOMETHING_TODAY_KEY, "");

        // No stored date, as on first run, means nothing has been shown yet, so a screen may
        // appear.
        if (last_shown == null || last_shown.length() == 0) {
            return true;
        }

        last_shown = last_shown.trim();
        // Only a stored date equal to today blocks; any earlier date allows a screen again.
        if (DateUtil.isToday(DateUtil.ConvertStringToDate(last_shown))) {
            return false;
        }

        return true;
    }

    public static boolean showDialogIfPossible_WhatIsNew(Context ctx) {
        if (Permissions.isBannedPreference(ctx)) {
            return false;
        }

        if (canWeShowSomethingToday(ctx) == false) {
            return false;
        }

        if (VersionDependentVariablesSerialization.getDoNotShow(ctx, R.string.what_is_new_preference_show_for_version_key)) {
            return false;
        }

        // Thresholds rise across the screens: with 75 starts this check and the rate prompt's both
        // pass, while the Facebook prompt, needing 140, does not.
        if (VersionDependentVariablesSerialization.getNumberOfAppStarts(ctx) < 10) {
            return false;
        }

        boolean general_should_download = Common.getFormatter(ctx).getPreferences().getWotdShouldDownloadImages();
        boolean growth_should_download = Common.getFormatter(ctx).getPreferences().getWotmShouldDownloadImages();

        // Before the screen starts, background downloads are requested for the word-of-the-day and
        // word-of-the-month stores, each told by its own preference whether to fetch images.
        SilentDownloads.DownloadIfNeededNewWordOfThe_(ctx, 1,
                new DbWordOfTheDay(ctx), general_should_download, "https://dexservices.example/WotD/");

        SilentDownloads.DownloadIfNeededNewWordOfThe_(ctx, 0,
                new DbWordOfTheMonth(ctx), growth_should_download, "https://dexservices.example/WotM/");

        // startActivity only queues the launch, and the day is recorded right after, so the daily
        // limit holds even if the user closes the screen at once.
        ctx.startActivity(new Intent(ctx, WhatIsNew.class));

        setWeShowedSomethingToday(ctx);

        return true;
    }

    public static boolean showDialogIfPossible_RateApp(Context ctx) {
        if (Permissions.isBannedPreference(ctx)) {
            return false;
        }

        if (canWeShowSomethingToday(ctx) == false) {
            return false;
        }

        if (VersionDependentVariablesSerialization.getDoNotShow(ctx, R.string.rate_me_preference_show_for_version_key)) {
            return false;
        }

        if (VersionDependentVariablesSerialization.getNumberOfAppStarts(ctx) < 70) {
            return false;
        }

        ctx.startActivity(new Intent(ctx, RateMe.class));

        setWeShowedSomethingToday(ctx);

        return true;
    }

    public static boolean showDialogIfPossible_ConnectToFacebook(Context ctx) {
        if (Permissions.isBannedPreference(ctx)) {
            return false;
        }

        if (canWeShowSomethingToday(ctx) == false) {
            return false;
        }

        if (VersionDependentVariablesSerialization.getDoNotShow(ctx, R.string.connect_to_facebook_preference_show_for_version_key)) {
            return false;
        }

        if (VersionDependentVariablesSerialization.getNumberOfAppStarts(ctx) < 140) {
            return false;
        }

        ctx.startActivity(new Intent(ctx, ConnectToFacebook.class));

        setWeShowedSomethingToday(ctx);

        return true;
    }
}
