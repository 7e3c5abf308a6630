/*
 * Static entry point for an FCM message; its empty body performs no action.
 */
package com.raltarex.notification;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

public class NotificationDatabase {

    public static void showNotificationFromFCM(Context context, RemoteMessage remoteMessage) {
    }

}
