package com.selnerix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class ServiceUtils {

    /**
     * Request code the daily worker passes to the services it starts, apart from every alarm's.
     */
    public static final int REQUEST_CODE_DAILY_WORKER_CALLER = 7001;

    private static final String CHANNEL_ID = "dex_notifications";
    private static final String CHANNEL_ID_SILENT = "dex_notifications_silent";
    private static final String CHANNEL_ID_SILENT_NO_BADGE = "dex_notifications_silent_no_badge";

    /**
     * Stores when a service was called, with the request code, the flag and the message, as one
     * line of text under prefKey.
     */
    public static void recordLastServiceCall(Context context, String prefKey, int requestCode, boolean flag, String message) {
        String record = DateUtil.getNowForSql() + " code: " + requestCode + " flag: " + flag + (message == null ? "" : " " + message);
        new PreferencesHelper(context).setPreference(prefKey, record);
    }

    /**
     * The channel for notifications that sound. Returns its id.
     */
    public static String createNotificationChannel(Context context) {
        return createChannel(context, CHANNEL_ID, "Notificări", NotificationManager.IMPORTANCE_DEFAULT, true);
    }

    /**
     * A channel whose notifications make no sound, with or without a badge on the launcher icon.
     * Returns its id.
     */
    public static String createNotificationChannelSilent(Context context, boolean showBadge) {
        if (!showBadge)
            return createNotificationChannelSilentNoBadge(context);
        return createChannel(context, CHANNEL_ID_SILENT, "Notificări silențioase", NotificationManager.IMPORTANCE_LOW, true);
    }

    public static String createNotificationChannelSilentNoBadge(Context context) {
        return createChannel(context, CHANNEL_ID_SILENT_NO_BADGE, "Notificări fără insignă", NotificationManager.IMPORTANCE_LOW, false);
    }

    /**
     * Channels exist from Android 8; before that the id is only returned. Creating a channel that
     * exists again leaves it as it is.
     */
    private static String createChannel(Context context, String id, String name, int importance, boolean showBadge) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setShowBadge(showBadge);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
        return id;
    }
}
