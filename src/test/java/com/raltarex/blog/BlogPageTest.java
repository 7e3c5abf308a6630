package com.raltarex.blog;

import com.raltarex.AppHost;
import com.raltarex.Dex_Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlogPageTest {

    @Test
    public void explore() throws Exception {
        Dex_Main main = AppHost.start(null).get();
        System.out.println("EXPLORE net " + com.selnerix.NetUtils.hasInternet(main) + " " + com.selnerix.NetUtils.isConnected(main));
        System.out.println("EXPLORE rc '" + com.torrazo.models.RemoteConfiguration.instance.getString("showFeedbackAfterSearches") + "'");
        main.global().scoreDatabase.increaseLocal(main, "scoreSearches", 60);
        System.out.println("EXPLORE score " + main.global().scoreDatabase.getLocalBalance("scoreSearches"));
        System.out.println("EXPLORE banned " + com.raltarex.permissions.Permissions.isBannedPreference(main));
    }
}
