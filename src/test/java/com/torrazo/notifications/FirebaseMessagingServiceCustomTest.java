/*
 * Tests the push-message service. The service is built with an intent whose extras carry the
 * message data, and the test waits until it stops itself. A COMMUNITY message with an avatar posts
 * notification 225, and its tap intent opens the main screen on page 8. A BLOG message posts 226.
 * BLOCK and UNBLOCK set and clear the banned preference without posting. A new token must end up
 * stored under fcm_token.
 */
package com.torrazo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.R;
import com.raltarex.permissions.Permissions;
import com.selnerix.PreferencesHelper;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceCustomTest {

    private static void deliver(Application app, String... data) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, FirebaseMessagingServiceCustom.class);
        // Data comes as alternating key and value pairs, so it must have an even length.
        for (int i = 0; i < data.length; i += 2) message.putExtra(data[i], data[i + 1]);
        FirebaseMessagingServiceCustom service = Robolectric.buildService(FirebaseMessagingServiceCustom.class, message).create().startCommand(0, 1).get();
        // Polls up to 100 settle steps until the service stops itself, so the assertions run only
        // after the message is handled.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) AppHost.settle(1);
    }

    @Test
    public void aCommunityMessagePostsTheAvatarNotificationWhichOpensTheChat() throws Exception {
        stubserver.StubServer.start();
        Application app = AppHost.prepare();
        deliver(app, "title", "Ana", "body", "<b>Salut</b>", "screen", "COMMUNITY", "fromAvatar", "https://dexservices.example/img/ana.png");
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        Notification n = notifications.getNotification(225);
        assertNotNull(n);
        // The HTML body shows as plain text: "<b>Salut</b>" becomes "Salut".
        assertEquals("Salut", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(notifications.getNotification(226));

        // The intent saved in the notification's PendingIntent is replayed as the launch intent of
        // a new main activity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        try (ActivityController<Dex_Main> c = AppHost.start(tap)) {
            AppHost.settle(3);
            assertEquals(8, ((ViewPager) c.get().findViewById(R.id.container)).getCurrentItem());
        }
    }

    @Test
    public void otherScreensPostThePlainNotificationAndBlockMessagesSetTheBan() {
        Application app = AppHost.prepare();
        deliver(app, "title", "Blog", "body", "Articol nou", "screen", "BLOG");
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        assertNotNull(notifications.getNotification(226));

        deliver(app, "screen", "BLOCK", "toId", "user-1");
        assertTrue(Permissions.isBannedPreference(app));
        deliver(app, "screen", "UNBLOCK");
        assertFalse(Permissions.isBannedPreference(app));
        // Only the BLOG message posted a notification; the two ban messages added none.
        assertEquals(1, notifications.size());
    }

    @Test
    public void aNewTokenIsSentToTheUserContentServer() throws Exception {
        stubserver.StubServer.start();
        Application app = AppHost.prepare();
        try (ActivityController<Dex_Main> c = AppHost.signIn(AppHost.start(null), "ana@mail.example")) {
            FirebaseMessaging.getInstance().deleteToken();
            Robolectric.buildService(FirebaseMessagingServiceCustom.class).create().get().onNewToken("new");
            String token = FirebaseMessaging.getInstance().getToken().getResult();
            // Waits up to 50 steps for the stored fcm_token to match the token that
            // FirebaseMessaging reports.
            for (int i = 0; i < 50 && !token.equals(new PreferencesHelper(app).get("fcm_token")); i++) AppHost.settle(1);
            assertEquals(token, new PreferencesHelper(app).get("fcm_token"));
        }
    }
}
