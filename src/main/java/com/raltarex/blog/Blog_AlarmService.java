package com.raltarex.blog;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.selnerix.FileUtil;
import com.selnerix.LocalizationHelper;
import com.selnerix.PreferencesHelper;
import com.selnerix.ServiceUtils;
import com.selnerix.UserAgentString;
import com.briravel.SendError;
import com.raltarex.NotificationId;
import com.raltarex.R;
import com.raltarex.ServiceBase;
import com.raltarex.formatter.Common;

/**
 * Runs on the blog alarm and from the daily worker. Both refresh the newest article's details;
 * only the alarm compares them with the article the user last heard of and shows the blog
 * notification for a new one.
 */
public class Blog_AlarmService extends ServiceBase {
    public static final String SERVICE_CALL_PREF_KEY = "com.raltarex.blog.SERVICE_CALL_PREF_KEY";
    public static final String SERVICE_NOTIFICATION_BLOG = "NOTIFICATION_FROM_BLOG";
    public static final String REQUEST_CODE = "REQUEST_CODE";

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A restarted service can get a null intent. No work is done then.
        if (intent == null) {
            stopSelf(startId);
            return;
        }

        Blog_AlarmService.main(this, this, intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * service may be null, so this can run outside a Service; stopSelf is called only when one is
     * given. requestCode is -1 when the extra is missing.
     */
    public static void main(final Service service, final Context mContext, Intent intent) {
        int requestCode = -1;
        if (intent != null)
            requestCode = intent.getIntExtra(REQUEST_CODE, -1);

        final int finalRequestCode = requestCode;
        SilentDownloads.DownloadBlog(mContext, () -> {
            notification(mContext, finalRequestCode);
            if (service != null)
                service.stopSelf();
        });
    }

    /**
     * Blog.ARTICLE_DETAILS_OLD holds the article that the last alarm saw. The first alarm only
     * stores it, so a new install is not told about an old article.
     */
    static void notification(Context mContext, int requestCode) {
        boolean isNotificationViaAlarm = (requestCode == Blog_AlarmScheduler.REQUEST_CODE_START);
        try {
            String articleDetails = FileUtil.readFromFile(mContext, Blog.ARTICLE_DETAILS);
            if (!isNotificationViaAlarm) {
                ServiceUtils.recordLastServiceCall(mContext, SERVICE_CALL_PREF_KEY, requestCode, isNotificationViaAlarm, articleDetails);
                return;
            }
            if (articleDetails == null || articleDetails.length() == 0) {
                ServiceUtils.recordLastServiceCall(mContext, SERVICE_CALL_PREF_KEY, requestCode, isNotificationViaAlarm, "no article details");
                return;
            }
            String articleDetailsOld = FileUtil.readFromFile(mContext, Blog.ARTICLE_DETAILS_OLD);
            FileUtil.writeString(mContext, Blog.ARTICLE_DETAILS_OLD, articleDetails);
            if (articleDetailsOld == null || articleDetailsOld.length() == 0 || articleDetailsOld.equals(articleDetails)) {
                ServiceUtils.recordLastServiceCall(mContext, SERVICE_CALL_PREF_KEY, requestCode, isNotificationViaAlarm, "no new article");
                return;
            }

            PreferencesHelper preferencesHelper = new PreferencesHelper(mContext);
            // When the user has turned notifications off, the reason is recorded and nothing is
            // shown.
            if (!preferencesHelper.getBoolean(R.string.pref_blog_show_notification_key)) {
                ServiceUtils.recordLastServiceCall(mContext, SERVICE_CALL_PREF_KEY, requestCode, isNotificationViaAlarm, "pref_blog_show_notification_key is false");
                return;
            }
            // Runs before the title is read from the string resources.
            setLocale(mContext, preferencesHelper, new LocalizationHelper(mContext));
            Common.setFormatter(Common.readPreferencesIntoFormatter(mContext, preferencesHelper, true));

            // Link on the first line, title on the second.
            String[] lines = articleDetails.split("\n", 2);
            String articleTitle = lines.length > 1 ? lines[1] : lines[0];

            String channelId = ServiceUtils.createNotificationChannel(mContext);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, channelId)
                    .setContentTitle(mContext.getResources().getString(R.string.blog_title))
                    .setContentText(articleTitle)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(articleTitle))
                    .setColor(Common.getFormatter(mContext).getPreferences().getThemeAccentColor())
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.icon_notification);

            Intent notificationIntent = mContext.getPackageManager()
                    .getLaunchIntentForPackage("com.raltarex");
            // Marks the launch as coming from this notification: Dex_Main opens the Blog page.
            notificationIntent.putExtra(SERVICE_NOTIFICATION_BLOG, true);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
            try {
                stackBuilder.addParentStack(Class.forName("com.raltarex.Dex_Main"));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            stackBuilder.addNextIntent(notificationIntent);
            // Its own request code, so this PendingIntent never takes over the extras of the
            // word-of-the-day one.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            NotificationId.BLOG,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(NotificationId.BLOG, mBuilder.build());
            ServiceUtils.recordLastServiceCall(mContext, SERVICE_CALL_PREF_KEY, requestCode, isNotificationViaAlarm, "Scheduled notification for: " + articleTitle);
        } catch (Exception e) {
            e.printStackTrace();
            SendError.send(mContext, "Blog_AlarmService.notification\n<br>\n " + SendError.getStackTrace(e), UserAgentString.getUserAgent(mContext, "Android_DEX"));
            ServiceUtils.recordLastServiceCall(mContext, SERVICE_CALL_PREF_KEY, requestCode, isNotificationViaAlarm, e.toString());
        }
    }
}
