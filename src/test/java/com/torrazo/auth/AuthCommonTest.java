/*
 * Checks sign-in and sign-out against the stub server. A fresh e-mail signs in, which fills the
 * profile and lifts the placeholder wall. Signing out from the About screen clears the Firebase
 * user and the profile, both in memory and in local preferences, and brings the wall back. A
 * banned e-mail also signs in, but its wall stays up.
 */
package com.torrazo.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.R;
import com.raltarex.permissions.Permissions;
import com.torrazo.models.profile.ProfileDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthCommonTest {

    @Test
    public void signInMakesTheProfileOpensTheWallAndSignOutFromAboutClearsIt() throws Exception {
        stubserver.StubServer.start();
        // The nanoTime suffix gives each run a new e-mail, so no profile from an earlier run is
        // reused.
        Dex_Main main = AppHost.signIn(AppHost.start(null), "ana" + System.nanoTime() + "@example.com").get();
        assertFalse(Permissions.shouldShowPlaceholder(main));
        assertNotNull(main.global().profileDto.id);

        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view_left)).getMenu().findItem(R.id.nav_about));
        AppHost.settle(5);
        main.findViewById(R.id.tvSignOut).performClick();
        AppHost.settle(5);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(main.global().profileDto);
        assertNull(ProfileDatabase.loadFromLocalPreferences(main, false));
        assertTrue(Permissions.shouldShowPlaceholder(main));
    }

    @Test
    public void aBannedAccountStaysBehindTheWall() throws Exception {
        stubserver.StubServer.start();
        // stubs/server/data/banned.txt holds this e-mail
        Dex_Main main = AppHost.signIn(AppHost.start(null), "banned-user@mail.example").get();
        // The ban flag is waited for first, so the checks below see a user who is signed in but
        // still shown the placeholder.
        AppHost.settleUntil(() -> Permissions.isBannedPreference(main));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(Permissions.shouldShowPlaceholder(main));
    }
}
