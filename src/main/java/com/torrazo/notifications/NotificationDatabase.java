/*
 * Holds the intent extra key that marks an app launch as coming from a chat notification.
 */
package com.torrazo.notifications;

public class NotificationDatabase {
    public static final String SERVICE_NOTIFICATION_CHAT = "NOTIFICATION_FROM_CHAT";
}
