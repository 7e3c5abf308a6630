/*
 * Restarts the app process and keeps a newline-separated log of restart reasons in preferences.
 * restart() first appends the reason, then looks up the main activity by name and relaunches the
 * process into it through ProcessPhoenix.
 */
package com.raltarex.app;

import android.content.Context;
import android.content.Intent;

import com.selnerix.DateUtil;
import com.selnerix.Out;
import com.selnerix.PreferencesHelper;
import com.raltarex.library.R;
import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.Date;

public class AppRestart
{
    /**
     * Stores the reason, logs it as an exception and restarts the process into com.raltarex.Dex_Main.
     * If that class can't be loaded, the reason is still stored but no restart happens.
     */
    public static void restart(Context context, String restartMessage)
    {
        AppRestart.addRestartReasonToPreferences(context, restartMessage);

        Class mainActivity;
        try
        {
            mainActivity = Class.forName("com.raltarex.Dex_Main");
        }
        catch (ClassNotFoundException e)
        {
            Out.ex(e);
            return;
        }

        // Logged through Out.ex and never thrown, so the restart reason shows in the exception
        // logs.
        Exception exception = new RuntimeException("AppUtils.restart restarting, reason: " + restartMessage);
        Out.ex(exception);

        ProcessPhoenix.triggerRebirth(context, new Intent(context, mainActivity));
    }

    public static void addRestartReasonToPreferences(Context context, String restartMessage)
    {
        try
        {
            PreferencesHelper Pref = new PreferencesHelper(context);

            String restartReasons = Pref.get(R.string.pref_app_restart);
            if (restartReasons == null)
                restartReasons = "";

            String date = DateUtil.formatForSql(new Date());

            String newReason = "";

            // Entries are joined by newlines: with "A" stored, adding "B" yields "A\n<date> B",
            // and the first entry gets no leading newline.
            if (restartReasons.length() != 0)
                newReason += "\n";

            newReason += date + " " + restartMessage;

            restartReasons += newReason;

            Pref.setPreference(R.string.pref_app_restart, restartReasons);
        }
        catch (Exception ex)
        {
            // Any preference failure is only logged, so restart() still goes on to relaunch.
            Out.ex(ex);
        }
    }
}
