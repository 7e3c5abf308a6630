/*
 * Tests when InformationScreens opens its prompt activities. The first test counts app starts
 * through VersionDependentVariablesSerialization and launches Dex_Main again and again, to see
 * which start opens WhatIsNew and that a later start on the same day opens nothing. The second
 * test calls the showDialogIfPossible_ methods directly on a bare activity. Between calls it
 * changes the start count, the per-version "do not show" flags, the once-a-day stamp and the
 * banned preference, then clicks through the ConnectToFacebook screen. Preferences carry over
 * between calls within a test, so the order of the steps matters.
 */
package com.raltarex.informationscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.R;
import com.raltarex.permissions.Permissions;
import com.selnerix.PreferencesHelper;
import com.selnerix.versiondependentvariables.VersionDependentVariablesSerialization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InformationScreensTest {

    @Test
    public void theTenthStartOfAVersionOpensWhatIsNewAndTheNextStartThatDayNothing() {
        Application app = AppHost.prepare();
        // Marks the install as not the first one, so the start count decides instead of a
        // first-run path.
        new PreferencesHelper(app).setPreference(R.string.first_time_install_key, "NO");
        // Eight counted starts here; the next launch is the ninth and opens nothing, and the one
        // after it is the tenth.
        for (int i = 0; i < 8; i++) {
            VersionDependentVariablesSerialization.increaseNumberOfAppStarts(app);
        }
        assertNull(startAndReturnStartedScreen());
        assertEquals(WhatIsNew.class.getName(), startAndReturnStartedScreen().getComponent().getClassName());
        // Another start on the same day: a prompt was already shown today, so nothing opens.
        assertNull(startAndReturnStartedScreen());
    }

    @Test
    public void eachPromptNeedsItsStartCountAndIsSkippedWhenOptedOutOrBanned() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferencesHelper pref = new PreferencesHelper(activity);
        // WhatIsNew is opted out for this version, so it cannot be the prompt chosen.
        VersionDependentVariablesSerialization.setDoNotShow(activity, R.string.what_is_new_preference_show_for_version_key, true);
        // 139 starts is enough for the rate prompt but not for ConnectToFacebook, which here waits
        // for the 140th start.
        for (int i = 0; i < 139; i++) {
            VersionDependentVariablesSerialization.increaseNumberOfAppStarts(activity);
        }
        assertFalse(InformationScreens.showDialogIfPossible_WhatIsNew(activity));
        assertFalse(InformationScreens.showDialogIfPossible_ConnectToFacebook(activity));
        // RateMe is started.
        assertTrue(InformationScreens.showDialogIfPossible_RateApp(activity));
        assertEquals(RateMe.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A day later, with rate-me opted out, the 140th start gets the Facebook prompt; a ban stops all.
        pref.setPreference("did_we_show_something_today_key", "20000101");
        VersionDependentVariablesSerialization.setDoNotShow(activity, R.string.rate_me_preference_show_for_version_key, true);
        Permissions.setBannedPreference(activity, "robot");
        // The rate prompt is now opted out, so it returns false.
        assertFalse(InformationScreens.showDialogIfPossible_RateApp(activity));
        VersionDependentVariablesSerialization.increaseNumberOfAppStarts(activity);
        // Even at 140 starts, the ban set above blocks the prompt.
        assertFalse(InformationScreens.showDialogIfPossible_ConnectToFacebook(activity));
        // Clearing the banned value lets the same call succeed.
        pref.setPreference("PermissionsBannedNew", "");
        assertTrue(InformationScreens.showDialogIfPossible_ConnectToFacebook(activity));
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectToFacebook.class.getName(), prompt.getComponent().getClassName());

        // Its "don't show again" holds for this version; "connect now" opens the page.
        ConnectToFacebook facebook = Robolectric.buildActivity(ConnectToFacebook.class, prompt).setup().get();
        ((CheckBox) facebook.findViewById(R.id.cbxConnectToFacebookDoNotShowAgain)).setChecked(true);
        facebook.findViewById(R.id.tvConnectToFacebookConnectNow).performClick();
        assertEquals(facebook.getString(R.string.url_facebook), shadowOf(facebook).getNextStartedActivity().getDataString());
        assertTrue(VersionDependentVariablesSerialization.getDoNotShow(activity, R.string.connect_to_facebook_preference_show_for_version_key));
    }

    /** Starts the app and returns the prompt it opened over the search page, if any. */
    private static Intent startAndReturnStartedScreen() {
        // Each call creates a fresh Dex_Main, so each one counts as a new start.
        ActivityController<Dex_Main> c = AppHost.start(null);
        Intent started;
        do {
            // Skips started intents that have no component or that lie outside the
            // informationscreens package; the loop ends at the first prompt, or at null when none
            // was started.
            started = shadowOf(c.get()).getNextStartedActivity();
        } while (started != null && (started.getComponent() == null
                || !started.getComponent().getClassName().startsWith(InformationScreens.class.getPackage().getName())));
        // Destroying the activity ends this start before the next call begins another.
        c.pause().stop().destroy();
        return started;
    }
}
