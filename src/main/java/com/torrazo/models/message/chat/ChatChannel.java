/*
 * Reads and stores the selected chat channel in preferences, falling back to "en" when nothing or
 * an empty string is stored.
 */
package com.torrazo.models.message.chat;

import com.torrazo.Global;

public class ChatChannel {
    private static final String _defaultChannel = "en";

    static String get(Global global) {
        String channel = global.preferencesHelper.get("preferences_community_channel");
        if (channel == null || channel.length() == 0) {
            return _defaultChannel;
        }
        return channel;
    }

    static void set(Global global, String channel) {
        global.preferencesHelper.setPreference("preferences_community_channel", channel);
    }
}
