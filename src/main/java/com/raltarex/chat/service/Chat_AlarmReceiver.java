/*
 * Forwards each alarm broadcast to the chat service's static entry point with no Service, so that
 * run posts no foreground status notification.
 */
package com.raltarex.chat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Chat_AlarmReceiver extends BroadcastReceiver {

    private static final String DEBUG_TAG = "Chat_AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Chat_AlarmService.main(null, context, intent);
    }
}
