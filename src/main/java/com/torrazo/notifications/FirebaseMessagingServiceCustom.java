/*
 * Shows FCM data messages as system notifications and applies ban changes that arrive the same
 * way. onMessageReceived routes on the payload's "screen" value. "BLOCK" and "UNBLOCK" update the
 * banned preference and clear the Permissions cache without posting anything. "COMMUNITY"
 * downloads the sender's avatar, circle-crops it and stores it in the cache folder; any other
 * value goes straight to sendNotification. The avatar reaches sendNotification only through disk,
 * because writeImageToDisk and readImageFromDisk turn the same URL into the same file path via
 * getFilePathFromUrl. onNewToken hands token changes to NotificationDatabaseFCM for upload.
 */
package com.torrazo.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.Spanned;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.selnerix.Debug;
import com.selnerix.FileUtil;
import com.selnerix.NetUtils;
import com.selnerix.Out;
import com.selnerix.PreferencesHelper;
import com.selnerix.ServiceUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.raltarex.NotificationId;
import com.raltarex.formatter.Common;
import com.raltarex.library.R;
import com.raltarex.permissions.Permissions;
import com.torrazo.Global;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

public class FirebaseMessagingServiceCustom extends FirebaseMessagingService {

    /**
     * Tap action for every notification posted here. It opens the launch intent of the "com.raltarex"
     * package with the chat extra set to true. Request code 0 with FLAG_UPDATE_CURRENT means every
     * notification shares and updates one PendingIntent.
     */
    public static PendingIntent getDexGoToChatIntent(@NonNull Context context) {
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage("com.raltarex");

        notificationIntent.putExtra(NotificationDatabase.SERVICE_NOTIFICATION_CHAT, true);

        TaskStackBuilder tstBuilder = TaskStackBuilder.create(context);
        try {
            // If the class can't be found, the error is logged and the stack is built from the
            // launch intent alone.
            tstBuilder.addParentStack(Class.forName("com.raltarex"));
        } catch (ClassNotFoundException e) {
            Out.ex(e);
        }
        tstBuilder.addNextIntent(notificationIntent);
        return tstBuilder
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void writeImageToDisk(Context context, String filename, byte[] imageBytes) {
        // Callers pass the avatar URL rather than a bare name; only its last segment names the
        // file.
        String path = getFilePathFromUrl(context, filename);
        if (path == null) {
            return;
        }

        FileUtil.writeBytes(path, imageBytes);
    }

    /**
     * @return Null if no path can be built, otherwise the bytes read from disk
     */
    public static byte[] readImageFromDisk(Context context, String filename) {
        String path = getFilePathFromUrl(context, filename);
        if (path == null) {
            return null;
        }

        byte[] data = FileUtil.readBytes(path);

        return data;
    }

    /**
     * Returns null if url is null otherwise a path in the cache folder. Creates the folder if it doesnt already exist
     */
    public static String getFilePathFromUrl(Context context, String url) {

        if (url == null) {
            return null;
        }

        // Keeps the text after the last slash, so "a/b/pic.png" becomes "pic.png". With no slash,
        // lastIndexOf gives -1 and the whole string is kept. Different URLs that end in the same
        // name share one file and overwrite each other.
        String filename = url.substring(url.lastIndexOf('/') + 1);

        File cacheDir = new File(context.getCacheDir(), "fcm_image");

        // The result of mkdir is ignored; a failure shows up later as a failed write or an empty
        // read.
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        File img = new File(cacheDir, filename);
        return img.getAbsolutePath();
    }


    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        //called when a message is received the app is in the foreground or if the App is in the background, and the FCM message contains both a notification and a data payload
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            Out.d(notification.toString());
        }

        // A message with only a notification part ends here after logging, so this method posts
        // nothing for it.
        Map<String, String> payload = remoteMessage.getData();
        if (payload.size() == 0) {
            return;
        }
        String title = payload.get("title");
        String body = payload.get("body");

        String screen = payload.get("screen");
        if ("BLOCK".equals(screen)) {
            // Stores the "toId" value as the banned preference; resetting the static cache makes
            // Permissions read the new value.
            Permissions.setBannedPreference(this, payload.get("toId"));
            Permissions.resetStaticCache();
            return;
        } else if ("UNBLOCK".equals(screen)) {
            Permissions.setBannedPreferenceToEmpty(this);
            Permissions.resetStaticCache();
            return;
        } else if (!"COMMUNITY".equals(screen)) {
            sendNotification(title, body);
            return;
        }

        //only "COMMUNITY" continues down here

        try {
            String fromAvatarUrl = payload.get("fromAvatar");

            if (fromAvatarUrl == null) {
                sendNotification(title, body);
                return;
            }

            // A null or empty download falls back to the plain notification with the launcher
            // icon.
            byte[] avatarData = NetUtils.downloadImage(fromAvatarUrl);
            if (avatarData == null || avatarData.length <= 0) {
                sendNotification(title, body);
                return;
            }

            // Turns the downloaded bytes into a 250x250 circle-cropped bitmap, blocking until
            // Glide finishes.
            Bitmap bitmap = Glide.with(this)
                    .asBitmap()
                    .load(avatarData)
                    .apply(new RequestOptions().circleCrop())
                    .submit(250, 250)
                    .get();//Only works in a Thread (SYNC)

            final Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            final int quality = 100;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG keeps the transparent corners left by the circle crop, and the quality value has
            // no effect for PNG.
            bitmap.compress(format, quality, stream);
            byte[] data = stream.toByteArray();

            bitmap.recycle();
            bitmap = null;

            // Written under the URL's last segment, so the sendNotification call below, given the
            // same URL, reads these bytes back.
            writeImageToDisk(this, fromAvatarUrl, data);


            sendNotification(title, body, fromAvatarUrl, NotificationId.FCM_COMMUNITY);

        } catch (final Exception ex) {
            // Any failure in download, decoding or writing still posts the text-only notification
            // before the error is logged.
            sendNotification(title, body);
            Debug.ex(ex);
        }
    }

    //if id is same, the old notification is replaced
    private void sendNotification(String title, String body) {
        // Every non-community message shares FCM_UNKNOWN, so each one replaces the one before;
        // community messages use FCM_COMMUNITY and replace each other.
        sendNotification(title, body, null, NotificationId.FCM_UNKNOWN);
    }

    private void sendNotification(String title, String body, String imageUrl, int id) {
        Bitmap bitmap = null;

        if (imageUrl != null) {
            try {
                // Reads the file written in onMessageReceived; a missing or undecodable file
                // leaves bitmap null and falls through to the launcher icon.
                byte[] imageData = readImageFromDisk(this, imageUrl);
                if (imageData != null) {
                    bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                }
            } catch (final Exception ex) {
                Debug.ex(ex);
            }
        }

        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher_round_xxx);
            if (bitmap != null) {
                // The round launcher icon is scaled, without filtering, to the system's large-icon
                // width and height.
                int height = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

                int width = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);

                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            }
        }

        // The accent colour below is read through the shared formatter, which only activities
        // set: a message may start the process without any, so it is set here as
        // OnNetworkChangedReceiver does.
        Common.setFormatter(Common.readPreferencesIntoFormatter(this, new PreferencesHelper(this), true));

        String channelId = ServiceUtils.createNotificationChannel(this);

        // The body may carry HTML; only its plain text reaches the notification, both in the
        // collapsed line and in the expanded BigTextStyle.
        Spanned bodyHtml = Html.fromHtml(body);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.icon_notification)
                .setLargeIcon(bitmap)
                .setAutoCancel(true)
                .setColor(Common.getFormatter(this).getPreferences().getThemeAccentColor())
                .setContentTitle(title)
                .setContentText(bodyHtml.toString())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bodyHtml.toString()))
                .setContentIntent(getDexGoToChatIntent(this));

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting with an id that is already shown updates that notification instead of adding
        // another.
        notificationManager.notify(id, builder.build());
    }

    @Override
    public void onNewToken(@NonNull String s) {
        // A fresh Global is built for this service context, and setupFCM fetches the current token
        // from Firebase again instead of using s.
        Global.getNewInstance(this, false, "FirebaseMessagingServiceCustom")
                .notificationDatabaseFCM.setupFCM(this);
    }
}
