/*
 * Runs when an alarm broadcast starts the service: it reads the current word of the day from
 * DbWordOfTheDay, reloads the formatter from preferences, and asks SilentDownloads to fetch new
 * word-of-the-day and word-of-the-month data. Only a run carrying REQUEST_CODE_NOTIFICATION then
 * posts the word-of-the-day notification. Any other request code just records the call. Outcomes
 * are written through ServiceUtils.recordLastServiceCall under SERVICE_CALL_PREF_KEY. main is
 * static and accepts a null Service so the same work can run without a service instance; when a
 * service is given, it is stopped at the end.
 */
package com.raltarex.cuvinteledexonline;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.text.SpannableString;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.selnerix.LocalizationHelper;
import com.selnerix.PreferencesHelper;
import com.selnerix.ServiceUtils;
import com.selnerix.UiUtil;
import com.selnerix.UserAgentString;
import com.briravel.SendError;
import com.raltarex.NotificationId;
import com.raltarex.ServiceBase;
import com.raltarex.formatter.Common;
import com.raltarex.formatter.Formatter;
import com.raltarex.library.cuvinteledexonline.R;

import java.util.Calendar;

public class WordOfThe_AlarmService extends ServiceBase {
    public static final String SERVICE_CALL_PREF_KEY = "com.raltarex.cuvinteledexonline.SERVICE_CALL_PREF_KEY";
    /**
     * Boolean extra set to true on the launch intent that a tap on the notification opens.
     */
    public static final String SERVICE_NOTIFICATION_WOTD = "NOTIFICATION_FROM_WOTD";
    /**
     * Intent extra key holding the alarm's request code; WordOfThe_AlarmScheduler writes it.
     */
    public static final String REQUEST_CODE = "REQUEST_CODE";
    /**
     * Result of reading the single word-of-the-day row. word, definition and imageName are filled
     * only when result is Success.
     */
    private static class Dto {

        String definition;
        String word;
        String imageName;
        Result result;

    }

    /**
     * NoEntry means the cursor was null or empty. Exception means opening or querying the database
     * threw.
     */
    private enum Result {
        Success,
        NoEntry,
        Exception
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A redelivered null intent only stops this start id and does no work.
        if (intent == null) {
            stopSelf(startId);
            return;
        }

        WordOfThe_AlarmService.main(this, this, intent);
    }

    /**
     * requestCode stays -1 when the intent is null or lacks the extra, so such a run counts as not
     * coming from the notification alarm.
     */
    public static void main(Service service, Context mContext, Intent intent) {
        int requestCode = -1;
        if (intent != null)
            requestCode = intent.getIntExtra(REQUEST_CODE, -1);

        PreferencesHelper preferencesHelper = new PreferencesHelper(mContext);

        String wotdNotificationMessage = null;

        // The row is read before the downloads. Its text only feeds the message that gets
        // recorded, and notification() reads the row again afterwards.
        Dto dto = getWordOfTheDayFromLocalDatabase(mContext, requestCode);
        if (dto.result == Result.Success) {
            // String concatenation turns a null image name into the text "null" here; this message
            // only ends up in recordLastServiceCall.
            wotdNotificationMessage = dto.word + " " + dto.imageName;

        }


        try {
            // The formatter must be replaced before getFormatter is asked for the image-download
            // preferences on the next lines.
            Common.setFormatter(Common.readPreferencesIntoFormatter(mContext, preferencesHelper,true));
            boolean wotdShouldDownloadImages = Common.getFormatter(mContext).getPreferences().getWotdShouldDownloadImages();
            boolean wotmShouldDownloadImages = Common.getFormatter(mContext).getPreferences().getWotmShouldDownloadImages();
            SilentDownloads.DownloadIfNeededNewWordOfThe_(mContext, 1, new DbWordOfTheDay(mContext), wotdShouldDownloadImages, "https://dexservices.example/WotD/");
            SilentDownloads.DownloadIfNeededNewWordOfThe_(mContext, 0, new DbWordOfTheMonth(mContext), wotmShouldDownloadImages, "https://dexservices.example/WotM/");

        } catch (Exception e) {
            String errMsg = "Common.formatter";
            errMsg += "\n<br>\n " + SendError.getStackTrace(e);
            SendError.send(mContext, errMsg, UserAgentString.getUserAgent(mContext, "Android_DEX"));
            e.printStackTrace();
            boolean isNotificationViaAlarm = (requestCode == WordOfThe_AlarmScheduler.REQUEST_CODE_NOTIFICATION);
            String error = e.toString();
            String result = wotdNotificationMessage + " " + error;
            ServiceUtils.recordLastServiceCall(mContext, SERVICE_CALL_PREF_KEY, requestCode, isNotificationViaAlarm, result);
            if (service != null)
                service.stopSelf();
            return;
        }
        // The locale is applied after the refresh and before notification() loads its title and
        // text from resources.
        setLocale(mContext, preferencesHelper, new LocalizationHelper(mContext));

        boolean isNotificationViaAlarm = (requestCode == WordOfThe_AlarmScheduler.REQUEST_CODE_NOTIFICATION);
        // A REQUEST_CODE_FIRST or -1 run only records its message; notification() records its own
        // outcome.
        if (isNotificationViaAlarm) {
            notification(mContext, requestCode);
        } else {
            ServiceUtils.recordLastServiceCall(mContext, SERVICE_CALL_PREF_KEY, requestCode, isNotificationViaAlarm, wotdNotificationMessage);
        }

        if (service != null)
            service.stopSelf();
    }

    /**
     * Posts the word-of-the-day notification when the show-notification preference is on and the
     * local row can be read. The row and formatter are loaded again here, so this method also
     * works when called on its own and, from main, reflects any row the downloads just wrote.
     */
    public static void notification(Context mContext, int requestCode) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(mContext);
        final boolean show_notification = preferencesHelper.getBoolean(R.string.pref_wotd_show_notification_key);
        if (!show_notification) {
            boolean isNotificationViaAlarm = (requestCode == WordOfThe_AlarmScheduler.REQUEST_CODE_NOTIFICATION);
            ServiceUtils.recordLastServiceCall(mContext, SERVICE_CALL_PREF_KEY, requestCode, isNotificationViaAlarm, "pref_wotd_show_notification_key is false");
            return;
        }

        Dto dto = getWordOfTheDayFromLocalDatabase(mContext, requestCode);
        // NoEntry returns without recording anything. Exception was already recorded inside
        // getWordOfTheDayFromLocalDatabase.
        if (dto.result != Result.Success)
            return;

        Common.setFormatter(Common.readPreferencesIntoFormatter(mContext, preferencesHelper,true));
        Formatter formatter = Common.getFormatter(mContext);

        // The same formatted spannable serves as the collapsed text and the expanded BigTextStyle
        // text.
        SpannableString formattedDefinitionForScreen = formatter.format(dto.definition, null, null, Formatter.FORMAT_TO.SCREEN);
        String stringWithDia = formatter.replaceCedilla(dto.word);

        Bitmap bmpImage = null;
        // The image comes only from local storage. If it is found, it is stretched to the platform
        // large-icon width and height without keeping the aspect ratio, then given 10 dp rounded
        // corners.
        if (dto.imageName != null && !dto.imageName.equals("")) {
            String imageName = dto.imageName;
            bmpImage = WordOfThe_Base_Fragment.getImageFromLocalIfPossible(mContext, imageName);
            if (bmpImage != null) {
                int roundedCornersPx = 10;
                int largeIconHeight = mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                Bitmap rescaledBitmap = Bitmap.createScaledBitmap(bmpImage, mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width), largeIconHeight, false);
                bmpImage = UiUtil.getRoundedCornerBitmap(rescaledBitmap, UiUtil.dp2px(mContext, roundedCornersPx));
            }
        }

        String title = mContext.getResources().getString(R.string.wotd_title);

        // NotificationCompat.Builder is given this channel id, which Android 8+ needs to show the
        // notification.
        String channelId = ServiceUtils.createNotificationChannel(mContext);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, channelId)
                .setContentTitle(title)
                .setContentText(formattedDefinitionForScreen)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(formattedDefinitionForScreen))
                .setColor(formatter.getPreferences().getThemeAccentColor())
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.icon_notification);

        if (bmpImage != null) {
            mBuilder.setLargeIcon(bmpImage);
        }

        Intent notificationIntent = mContext.getPackageManager()
                .getLaunchIntentForPackage("com.raltarex");
        notificationIntent.putExtra(SERVICE_NOTIFICATION_WOTD, true);

        // Dex_Main's parent stack is added when that class can be loaded. On
        // ClassNotFoundException only the launch intent goes on the stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        try {
            stackBuilder.addParentStack(Class.forName("com.raltarex.Dex_Main"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        stackBuilder.addNextIntent(notificationIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification reuses the same
        // PendingIntent and refreshes its extras.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id NotificationId.WOTD makes each new word-of-the-day notification replace the
        // previous one.
        mNotificationManager.notify(NotificationId.WOTD, mBuilder.build());
        boolean isNotificationViaAlarm = (requestCode == WordOfThe_AlarmScheduler.REQUEST_CODE_NOTIFICATION);
        ServiceUtils.recordLastServiceCall(mContext, SERVICE_CALL_PREF_KEY, requestCode, isNotificationViaAlarm, "Scheduled notification for: " + stringWithDia);
    }

    /**
     * Opens DbWordOfTheDay and reads the first row's word_with_dia, definition_db_text and
     * image_name columns. It closes the cursor and database on success and on NoEntry. Only
     * exceptions thrown while opening, querying or moving to the first row are caught, reported
     * and recorded. The column reads after the try are outside it.
     */
    private static Dto getWordOfTheDayFromLocalDatabase(Context mContext, int requestCode) {
        Dto dto = new Dto();
        DbWordOfThe_Base dbWordOfThe;
        Cursor wotdCursor;
        try {
            dbWordOfThe = new DbWordOfTheDay(mContext);
            wotdCursor = dbWordOfThe.getWordOfTheDay();
            if (wotdCursor == null || !wotdCursor.moveToFirst()) {
                if (wotdCursor != null)
                    wotdCursor.close();
                dbWordOfThe.close();
                dto.result = Result.NoEntry;
                return dto;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SendError.send(mContext, e.toString(), UserAgentString.getUserAgent(mContext, "Android_DEX"));
            boolean isNotificationViaAlarm = (requestCode == WordOfThe_AlarmScheduler.REQUEST_CODE_NOTIFICATION);
            ServiceUtils.recordLastServiceCall(mContext, SERVICE_CALL_PREF_KEY, requestCode, isNotificationViaAlarm, e.toString());
            dto.result = Result.Exception;
            return dto;
        }
        String stringWithDia = wotdCursor.getString(wotdCursor.getColumnIndex("word_with_dia"));
        String definition = wotdCursor.getString(wotdCursor.getColumnIndex("definition_db_text"));
        String imageName = wotdCursor.getString(wotdCursor.getColumnIndex("image_name"));

        wotdCursor.close();
        dbWordOfThe.close();

        dto.word = stringWithDia;
        dto.definition = definition;
        dto.imageName = imageName;
        dto.result = Result.Success;
        return dto;
    }

    /**
     * Returning null makes the service start-only; it cannot be bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Shows a toast and a notification with the current time appended. The notification id is
     * hours+1+minutes+milliseconds. For example, 9:15 and 300 ms gives the text "… 9:15:300" and
     * id 10+15+300 = 325, so different times can share an id. The increment happens after the text
     * is built, so the text keeps the original hour.
     */
    public static void notifyUserDebug(Context mContext, String notificationText) {
        Calendar c = Calendar.getInstance();
        int minutes = c.get(Calendar.MINUTE);
        int hours = c.get(Calendar.HOUR_OF_DAY);
        int millis = c.get(Calendar.MILLISECOND);
        notificationText += " " + hours + ":" + minutes + ":" + millis;
        Toast.makeText(mContext, notificationText, Toast.LENGTH_LONG).show();
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle("DEEEEX")
                        .setContentText(notificationText);

        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(++hours + minutes + millis, mBuilder.build());
    }
}
