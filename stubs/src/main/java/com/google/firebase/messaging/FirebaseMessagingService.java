// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging): a
// message reaches the service as a start intent with action "com.google.firebase.MESSAGING_EVENT"
// whose extras are the message (see RemoteMessage); like the real one it hands each message to
// onMessageReceived on a background thread, one at a time, and stops when idle.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_MESSAGING_EVENT.equals(intent.getAction()) || intent.getExtras() == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        RemoteMessage message = new RemoteMessage(intent.getExtras());
        executor.execute(() -> {
            onMessageReceived(message);
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Called for every message; the base class does nothing with it.
     */
    public void onMessageReceived(@NonNull RemoteMessage message) {
    }

    /**
     * The real SDK calls this when it makes a new token. This stand-in never does: the app asks
     * FirebaseMessaging.getToken itself whenever it sets up messaging.
     */
    public void onNewToken(@NonNull String token) {
    }
}
