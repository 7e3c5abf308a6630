package com.raltarex;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.raltarex.cuvinteledexonline.DbWordOfTheDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnNetworkChangedReceiverTest {

    @Test
    public void aConnectionFetchesTodaysWordWhenNoneIsStored() throws Exception {
        stubserver.StubServer.start();
        Application app = AppHost.prepare();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.settle(30);
        assertTrue(new DbWordOfTheDay(app).hasWot_());
    }
}
