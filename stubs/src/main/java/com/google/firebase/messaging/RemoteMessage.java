// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging): a message read
// from the extras of the intent that delivers it to FirebaseMessagingService, with the keys the
// real messages carry ("gcm.notification.title" / "gcm.notification.body" for the notification
// part, every other plain key for the data).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        String title = null;
        String body = null;
        boolean hasNotification = false;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (key.startsWith("gcm.notification.")) {
                hasNotification = true;
                if (key.equals("gcm.notification.title")) title = String.valueOf(value);
                if (key.equals("gcm.notification.body")) body = String.valueOf(value);
            } else if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("collapse_key") && !key.equals("message_type")) {
                data.put(key, (String) value);
            }
        }
        notification = hasNotification ? new Notification(title, body) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        @Override
        public String toString() {
            return "Notification{title=" + title + ", body=" + body + "}";
        }
    }
}
