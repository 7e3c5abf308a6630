package com.torrazo.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.permissions.Permissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AuthCommonTest {

    @Test
    public void signInMakesTheProfileAndOpensTheWall() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("STUBSERVER OWN " + stubserver.StubServer.start());
        ActivityController<Dex_Main> c = AppHost.signIn(AppHost.start(null), "ana@example.com");
        assertNotNull(c.get().global().profileDto);
        assertFalse(Permissions.shouldShowPlaceholder(c.get()));
    }
}
