/*
 * Runs the chat watch, started either by the alarm receiver or as a started service. When the
 * debug preference is on, it replaces any earlier Firestore snapshot listener on the chat query
 * with a new one that posts a notification summarising each batch of changes. State is static and
 * shared by both paths: the single listener registration and two parallel lists of recent
 * notification texts, which onDestroy clears. Every status step goes through notifyUserDebug2,
 * which keeps the newest text first and either refreshes a fixed foreground notification or posts
 * an alerting chat notification.
 */
package com.raltarex.chat.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.selnerix.Out;
import com.selnerix.PreferencesHelper;
import com.selnerix.ServiceUtils;
import com.raltarex.NotificationId;
import com.raltarex.ServiceBase;
import com.raltarex.chat.FirebaseQueryChat;
import com.raltarex.formatter.Common;
import com.raltarex.library.chat.R;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Calendar;

public class Chat_AlarmService extends ServiceBase {

    /**
     * Intent extra key carrying the alarm request code; it is read as -1 when absent.
     */
    static final String REQUEST_CODE = "REQUEST_CODE";
    public static final String SERVICE_CALL_PREF_KEY = "com.raltarex.chat.SERVICE_CALL_PREF_KEY";
    /**
     * Static so that a later main call, from either path, can remove the listener registered by an
     * earlier one.
     */
    private static ListenerRegistration snapshotListener = null;
    public static final String SERVICE_NOTIFICATION_CHAT = "NOTIFICATION_FROM_CHAT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean success = main(this,this, intent);
        // Sticky only when a listener was registered without an exception.
        return success ? Service.START_STICKY : Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (snapshotListener != null) {
            snapshotListener.remove();
            snapshotListener = null;
        }

        // Clearing both lists makes the next notification start a fresh history.
        messagesBigText = null;
        messagesSubText = null;


        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Number of entries, the current one included, that are joined into each notification's text.
     */
    private static int MAX_MESSAGES_HISTORY = 5;
    private static ArrayList<String> messagesBigText = null;
    private static ArrayList<String> messagesSubText = null;
    public static boolean main(Service service, Context context, Intent intent) {
        // -1 stands for a start without an intent, as when the system restarts a sticky service
        // with a null intent.
        int requestCode = -1;
        if (intent != null) {
            requestCode = intent.getIntExtra(REQUEST_CODE, -1);
        }
        PreferencesHelper prefs = new PreferencesHelper(context);
        boolean isDebug = prefs.getBoolean(R.string.community_show_notification_debug);
        // This status notification is posted before the preference check, so it appears even when
        // the run stops there.
        notifyUserDebug2(service, context, true, "community_show_notification_debug:" + isDebug, "Start service");
        if (!isDebug) {
            ServiceUtils.recordLastServiceCall(context, SERVICE_CALL_PREF_KEY, requestCode, false, "main, community_show_notification_debug is false");
            return false;
        }

        String message = null;

        try {
            // Removing the previous registration first leaves only one active listener, however
            // often the alarm fires.
            if (snapshotListener != null) {
                snapshotListener.remove();
            }

            Query query = FirebaseQueryChat.buildQuery(context, 0);
            snapshotListener = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                    // On an error the batch is not counted, and only a silent error status is
                    // shown.
                    if (e != null) {
                        Out.ex(e);
                        notifyUserDebug2(service, context, true,  "onEvent exception= REQUEST_CODE " + e.toString(), "Error listener");
                        return;
                    }

                    notifyUserDebug2(service, context, true,  "event raised " + snapshots, "In listener");

                    // These placeholders are overwritten by any change in the batch, and a batch
                    // with no change posts no chat notification, so they are not displayed.
                    String column_content = "<COLUMN_CONTENT>";
                    String column_nickname = "<COLUMN_NICKNAME>";
                    int countAdded = 0;
                    int countModified = 0;
                    int countRemoved = 0;
                    for (DocumentChange documentChange : snapshots.getDocumentChanges()) {
                        switch (documentChange.getType()) {
                            case ADDED:
                                countAdded++;
                                break;
                            case MODIFIED:
                                countModified++;
                                break;
                            case REMOVED:
                                countRemoved++;
                                break;
                        }
                        //could have more than 1 per call
                        QueryDocumentSnapshot document = documentChange.getDocument();
                        // Each pass overwrites the texts, so the notification shows the last
                        // changed document of the batch; a missing field yields an empty string.
                        column_content = getStringFromColumn(document, "content", false);
                        column_nickname = getStringFromColumn(document, "nickname", false);
                    }
                    // An empty batch, such as the first snapshot of an empty query, posts no
                    // alerting notification.
                    if ( countAdded > 0 || countModified > 0 || countRemoved > 0 ) {
                        // Caps the title at 30 characters: a 45-character message shows its first
                        // 30, while a 12-character one stays whole.
                        String chatTextShort = column_content.substring(0, Math.min(30, column_content.length()));
                        notifyUserDebug2(service, context, false, column_nickname + "\n\ndocs added: " + countAdded + " modified: " + countModified + " removed: " + countRemoved, chatTextShort.trim());
                    }
                }
            });
        }
        catch(Exception ex) {
            ex.printStackTrace();
            notifyUserDebug2(service, context, true,  "main exception= REQUEST_CODE " + ex.toString(), "Error try/catch");
            message = ex.toString();
        }
        // message is null on success, or holds the exception text that is stored with the call
        // record.
        ServiceUtils.recordLastServiceCall(context, SERVICE_CALL_PREF_KEY, requestCode, false, message);
        return message == null;
    }

    /**
     * With nullableStringOrEmpty false, a missing or null field becomes an empty string, and
     * otherwise null; any other value uses its toString.
     */
    private static String getStringFromColumn(QueryDocumentSnapshot document, String columnName, boolean nullableStringOrEmpty) {
        Object time_o = document.get(columnName);
        if (time_o == null) {
            return (nullableStringOrEmpty) ? null : "";
        }
        return time_o.toString();
    }

    /**
     * silent selects a foreground status notification on a low-key channel, and otherwise an
     * alerting one under NotificationId.CHAT; both carry the newest text followed by earlier
     * entries.
     */
    private static void notifyUserDebug2(Service service, Context context, boolean silent, String messageBigText, String subText) {

        Calendar calendar = Calendar.getInstance();
        int i = calendar.get(Calendar.HOUR_OF_DAY);
        int j = calendar.get(Calendar.MINUTE);
        int k = calendar.get(Calendar.MILLISECOND);
        // The stamp is hour, minute and millisecond without padding, so 14 h, minute 5 and 37 ms
        // give "14:5:37".
        messageBigText = messageBigText + " " + i + ":" + j + ":" + k;

        if ( messagesBigText == null || messagesSubText == null) {
            messagesBigText = new ArrayList<String>();
            messagesSubText = new ArrayList<String>();
        }
        // Newest first: index 0 is this message, so the loop below starts at 1.
        messagesBigText.add(0, messageBigText);
        messagesSubText.add(0, subText);

        // Appends up to four earlier entries, each with its subtext in parentheses; with two
        // entries stored, only index 1 is added, and entries past index 4 are never read.
        for(i=1; i<MAX_MESSAGES_HISTORY; i++) {
            if ( i >= messagesBigText.size()) {
                break;
            }
            messageBigText = messageBigText + "\n" + messagesBigText.get(i) + " (" + messagesSubText.get(i) +")";
        }

        NotificationCompat.Builder builder;
        // Ongoing with secret visibility and no badge, so the status notification cannot be swiped
        // away and is hidden on the lock screen.
        if (silent) {
            String channelId = ServiceUtils.createNotificationChannelSilentNoBadge(context);
            builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    .setOngoing(true)//prevents user from clearing notification
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(messageBigText))
                    .setSubText(subText);
        } else {
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                    com.raltarex.library.R.mipmap.ic_launcher_round_xxx);
            // Scaled to the system large-icon size; a failed decode leaves the icon null, which is
            // passed to the builder as is.
            if ( icon != null) {
                int height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                int width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                icon = Bitmap.createScaledBitmap(icon, width, height, false);
            }

            String channelId = ServiceUtils.createNotificationChannel(context);
            builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setLargeIcon(icon)
                    .setAutoCancel(true)
                    .setColor(Common.getFormatter(context).getPreferences().getThemeAccentColor())
                    .setContentTitle(subText)
                    .setContentText(messageBigText)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(messageBigText));
        }

        // A fixed id, so each new chat notification replaces the previous one instead of stacking.
        int notifyId = NotificationId.CHAT;

        // Create an Intent for the activity you want to start
        Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage("com.raltarex");
        resultIntent.putExtra(SERVICE_NOTIFICATION_CHAT, true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack

        try {
            // If no class by this name loads, the exception is printed and the stack holds only
            // the launch intent.
            stackBuilder.addParentStack(Class.forName("com.raltarex"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Gets a PendingIntent containing the entire back stack
        int requestCode = 0;
        // FLAG_UPDATE_CURRENT refreshes the existing PendingIntent for request code 0, and
        // FLAG_IMMUTABLE is required on recent Android versions.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(requestCode, pendingFlags);

        builder.setContentIntent(resultPendingIntent);

        if (silent) {
            // A fixed id, so each silent update replaces the same foreground notification. The
            // receiver path has no service to keep in the foreground, so nothing is shown then.
            if (service != null)
                service.startForeground(432134841, builder.build());
        } else {
            // Get an instance of the Notification manager

            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Build the notification and issues it with notification manager.
            mNotifyMgr.notify(notifyId, builder.build());
        }
    }

}
