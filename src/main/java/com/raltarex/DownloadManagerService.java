/*
 * Runs a foreground Android service that downloads one file over HTTP into dex.dict under the app
 * root, on a background looper thread, while a partial wake lock keeps the CPU awake.
 * onStartCommand reads the URL from the intent extras, acquires the lock and posts a message to
 * ServiceHandler, then enters the foreground. The handler thread calls downloadFile, which streams
 * the body, updates the notification and on success stores the path in preferences. A later start
 * carrying REQUEST_STOP clears the volatile continueTheDownload flag, which the read loop checks.
 * Every notification reuses notificationId, so each update replaces the last one.
 */
package com.raltarex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.selnerix.FileUtil;
import com.selnerix.LocalizationHelper;
import com.selnerix.Out;
import com.selnerix.PreferencesHelper;
import com.selnerix.ServiceUtils;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;

/**
 * Service to Download Dictionary file running in the background.
 */
public class DownloadManagerService extends ServiceBase {

	private PreferencesHelper _pref;
	private String downloadUrl;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Written on the main thread by onStartCommand and read on the handler thread inside the read
	 * loop; volatile so the loop sees a stop request without other locking.
	 */
	private volatile boolean continueTheDownload;
	// for downloading in the background
	private ServiceHandler serviceHandler;

	public static final String DOWNLOAD_URL = "DOWNLOAD_URL";
	public static final String REQUEST_STOP = "REQUEST_STOP";
	public static final String DOWNLOAD_FILE_PATH = "DOWNLOAD_FILE_PATH";
	/**
	 * Set true in onCreate and false in onDestroy, so other code can ask whether a service
	 * instance currently exists.
	 */
	public static boolean serviceState = false;

	/**
	 * Handler that receives messages from the thread
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Runs on the HandlerThread and ignores the message contents: each message triggers one
		 * download of the current downloadUrl. Afterwards the wake lock hold is released and the
		 * service leaves the foreground, whether the download finished, was cancelled or threw.
		 * Passing false keeps the final notification on screen.
		 */
		@Override
		public void handleMessage(Message msg) {
			try {
				downloadFile();
			} catch (Exception e) {
				Out.ex(e);
			}
			releasePartialLock();
			stopForeground(false);
		}
	}

	@Override
	public void onCreate() {

		// Assigns the static tag on Out, so the value is shared across the process rather than
		// kept per instance.
		Out.TAG = "DownloadManagerService";

		_pref = new PreferencesHelper(this);
		LocalizationHelper localizationHelper = new LocalizationHelper(this);
		setLocale(this, _pref, localizationHelper);

		serviceState = true;
        // Downloads run on this dedicated looper thread, off the main thread, one message at a
        // time, so a second start queues a second download behind the first.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", 1);
        thread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		Looper mServiceLooper = thread.getLooper();
		serviceHandler = new ServiceHandler(mServiceLooper);
	}

	/**
	 * Set in onStartCommand before any notification is built, because the builder needs a channel
	 * id.
	 */
	String channelId = null;
	/**
	 * Start time for the notification chronometer; downloadFile resets it when each download
	 * begins.
	 */
	long when = System.currentTimeMillis();
	private final int notificationId = 966234841;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Without an intent there is no URL to fetch, so no work is queued and no lock is taken.
		if (intent == null) {
			return START_REDELIVER_INTENT;
		}
		Bundle extras = intent.getExtras();
		if (extras == null) {
			Out.ex(new RuntimeException("DownloadManagerService: Server started with no parameters"));
			return START_NOT_STICKY;
		}

		channelId = ServiceUtils.createNotificationChannelSilent(
				this, false);

		downloadUrl = extras.getString(DOWNLOAD_URL);
		boolean requestStop = extras.getBoolean(REQUEST_STOP);

		String temp = "DownloadManagerService: downloadUrl = " + downloadUrl
				+ " request_stop = " + requestStop;
		Out.d(temp);
		// if the process is to be cancelled
		if (requestStop) {

			// A stop only clears the flag: the handler thread sees it after its next chunk, then
			// deletes the partial file and posts its own cancel notice. If the previous download
			// failed, its exception text is shown here instead of the cancel message.
			continueTheDownload = false;

			if (downloadExceptionString != null) {
				showNotification(downloadExceptionString, downloadExceptionString, 0, 0);
			} else {
				showNotification(getResources().getString(R.string.offline_db_user_canceled_download_notification), 0, 0);
			}

			stopForeground(false);

			return START_NOT_STICKY;
		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is created once and reused. Wake locks are reference counted by default, so
		// each start adds one hold, and the handler releases one hold after its download.
		if (wakeLock == null) {
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.raltarex::OfflineDatabaseWakelockTag");
		}
		if (wakeLock != null) {
			wakeLock.acquire();
		}

		continueTheDownload = true;

        // Cleared so that a stop request during this download reports cancellation rather than an
        // older failure.
        downloadExceptionString = null;

		// Start the download job on the handler thread
		Message msg = serviceHandler.obtainMessage();
		msg.arg1 = startId;
		serviceHandler.sendMessage(msg);

		// Runs after the message is posted: a blank notification takes the foreground slot and is
		// replaced at once by the started message, with a progress bar at 0 of 100.
		startForeground(notificationId, getNotification("", "", "", 0, 0));

		showNotification(R.string.offline_db_started_download_notification, 100, 0);

		return START_NOT_STICKY;
	}

	/**
	 * Releases one hold. The field is cleared only when no hold remains, so a later start creates
	 * a fresh lock. An exception from release is caught and logged.
	 */
	private void releasePartialLock() {
		Out.d("DownloadManagerService: Releasing lock");
		try {
			if (wakeLock != null) {
				wakeLock.release();
				if (!wakeLock.isHeld()) {
					wakeLock = null;
				}
			}
		} catch (Exception e) {
			Out.ex(e);
		}
	}

	@Override
	public void onDestroy() {
		serviceState = false;
		releasePartialLock();
		// Quitting discards queued messages but does not interrupt a download already running in
		// handleMessage.
		serviceHandler.getLooper().quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// We don't allow binding. Only start
		return null;
	}

	private void downloadFile() {
		downloadFile(downloadUrl);
	}

	private String downloadFileName;

	/**
	 * The content title comes from downloadFileName and the passed title becomes the content text.
	 * Body is shown as expanded big text, and footnote as subtext, only when non-empty. The
	 * launcher icon is scaled to the framework's large-icon size; if decoding returns null, no
	 * large icon is set.
	 */
	public NotificationCompat.Builder getStandardNotificationCompatBuilder(Context context, String title, String body, String footnote) {

		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round_xxx);
		if(bm != null) {
			Resources resources = context.getResources();
			// Get the dimensions of the large icon from the standard values defined in the Android framework.
			int height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
			int width = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);

			// Scale the large icon to the new dimensions.
			bm = Bitmap.createScaledBitmap(bm, width, height, false);
		}

		int primaryColorRes = R.color.colorAccentDarkRed;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setContentTitle(downloadFileName)
				.setContentText(title)
				.setAutoCancel(true)
				.setColor(ThemeUtil.getColor(context, primaryColorRes))
				.setWhen(when)
				.setUsesChronometer(true)
				.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
				.setLargeIcon(bm)
				.setSmallIcon(android.R.drawable.stat_sys_download);

		if (body != null && body.length() > 0) {
			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(body);
			builder.setStyle(style);
		}

		if (footnote != null && footnote.length() > 0) {
			builder.setSubText(footnote);
		}
		// Open activity when clicking Notification
		Intent i1 = context.getPackageManager().getLaunchIntentForPackage("com.raltarex");
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(i1);
		// FLAG_IMMUTABLE is required by newer platform versions, and FLAG_UPDATE_CURRENT refreshes
		// any existing intent with request code 0.
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);

		return builder;
	}

	/**
	 * All showNotification overloads lead to updateNotification without a footnote; passing size
	 * and progress of 0 marks a finished state.
	 */
	private void showNotification(int resId, int notificationSize, int notificationProgress) {
		showNotification(getResources().getString(resId), notificationSize, notificationProgress);
	}

	private void showNotification(String title, int notificationSize, int notificationProgress) {
		updateNotification(title, null, null, notificationSize, notificationProgress);
	}

	private void showNotification(String title, String body, int notificationSize, int notificationProgress) {
		updateNotification(title, body, null, notificationSize, notificationProgress);
	}

	private Notification getNotification(String title, String body, String footnote, int notificationSize, int notificationProgress) {
		NotificationCompat.Builder builder = getStandardNotificationCompatBuilder(this, title, body, footnote);
		builder.setProgress(notificationSize, notificationProgress, false);

		// Zero size and zero progress mark an end state (done, failed or cancelled): the icon
		// switches to download-done and the chronometer stops. setProgress(0, 0, false) also hides
		// the bar.
		if (notificationSize == notificationProgress && notificationSize == 0) {
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
			builder.setUsesChronometer(false);
		}
		return builder.build();
    }
    
    private void updateNotification(String title, String body, String footnote, int notificationSize, int notificationProgress) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, getNotification(title, body, footnote, notificationSize, notificationProgress));
    }

	private String downloadExceptionString;

	/**
	 * Checks free space against Content-Length, then copies the body in 20 KiB reads, updating the
	 * notification and checking the stop flag as it goes. On success the path is stored under
	 * dict_location_key. On any exception the partial file is deleted, auto download is turned
	 * off, and the exception text is shown and kept.
	 */
	public void downloadFile(String downloadUrl) {

		InputStream input = null;
		FileOutputStream output = null;

		when = System.currentTimeMillis();

		File root = FileUtil.getRootPath(this);

		final File downloadLocation = new File(root, "dex.dict");
		String dictionaryPath = downloadLocation.getAbsolutePath();

		StatFs statfs = new StatFs(downloadLocation.getParent());
		int available = statfs.getAvailableBlocks();
		int size = statfs.getBlockSize();
		// Free blocks times block size, computed in long: 1,000 blocks of 4,096 bytes gives
		// 4,096,000 bytes.
		double availableSpace = (double) statfs.getAvailableBlocksLong() * statfs.getBlockSizeLong();

		try {

			URL url = new URL(downloadUrl);
			// Wrapped by Firebase Performance so the request is recorded. Only a 10 second connect
			// timeout is set.
			HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			connection.setConnectTimeout(10000 /* milliseconds */);
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.connect();

			// Without a length header this is -1: the space check then passes and notSize falls
			// back to 102,400.
			int fileLength = connection.getContentLength();

			long freeSpace = ((long) availableSpace - fileLength);
			FileUtil.FileSizePretty availableSpacePretty = FileUtil.formatFileSizePretty((long) availableSpace);
			FileUtil.FileSizePretty fileLengthPretty = FileUtil.formatFileSizePretty(fileLength);

			Out.d("Available: " + availableSpacePretty + " FileSize: " + fileLengthPretty);

			// The comparison is strict, so a file that exactly fills the free space is refused.
			// The method returns before creating the file and without changing preferences.
			if ((availableSpace) <= fileLength) {
				String notEnoughSpace = getResources().getString(R.string.offline_db_not_enough_space_notification);
				notEnoughSpace = MessageFormat.format(notEnoughSpace, availableSpacePretty, fileLengthPretty);

				showNotification(notEnoughSpace, notEnoughSpace, 0, 0);
				connection.disconnect();
				return;
			}

			// FileOutputStream truncates any existing dex.dict, so an earlier dictionary at this
			// path is overwritten from the first byte.
			downloadLocation.createNewFile();
			output = new FileOutputStream(downloadLocation);
			input = connection.getInputStream();
			byte data[] = new byte[20 * 1024];
			int totalDownloaded = 0;
			int count = 0;
			int currentSize = 0;
			// Bytes between notification updates, at least 100 KiB: a 52,428,800-byte file gives
			// 524,288 (1%), while a 5,242,880-byte file gives 52,428, which is raised to 102,400.
			int notSize = Math.max(fileLength / 100, 100 * 1024);
			long startTime = System.currentTimeMillis();
			while ((count = input.read(data)) > 0) {
				output.write(data, 0, count);
				currentSize += count;
				totalDownloaded += count;
				if (currentSize > notSize) {

					// Speed covers only the last interval: 524,288 bytes over 2 seconds gives
					// 262,144 bytes per second. currentSize and startTime are both reset after
					// each update.
					double timeDiff = Math.floor(System.currentTimeMillis() - startTime) / 1000d;
					long speed = Math.round(currentSize / timeDiff);

					FileUtil.FileSizePretty speedPretty = FileUtil.formatFileSizePretty(speed);
					FileUtil.FileSizePretty downloadPretty = FileUtil.formatFileSizePretty(totalDownloaded);
					FileUtil.FileSizePretty totalSizePretty = FileUtil.formatFileSizePretty(fileLength);
					FileUtil.FileSizePretty freeSpacePretty = FileUtil.formatFileSizePretty(freeSpace);

					currentSize = 0;

					String sizeString = downloadPretty + " / " + totalSizePretty;
					String title = getResources().getString(R.string.offline_db_download_progress_notification);
					String message = MessageFormat.format(title, sizeString, speedPretty, freeSpacePretty, dictionaryPath);

					// Remaining bytes divided by the interval speed; the singular ETA string is
					// chosen when the value is exactly 1.
					TimePretty remainingTimePretty = getPrettyTime(fileLength - totalDownloaded, speed);

					title = getResources().getString(remainingTimePretty.time == 1 ? R.string.offline_db_download_eta_singular_notification : R.string.offline_db_download_eta_plural_notification);
					String timeRemainingLog = MessageFormat.format(title, remainingTimePretty);

					updateNotification(sizeString, message, timeRemainingLog, fileLength, totalDownloaded);

					startTime = System.currentTimeMillis();
				}
				// Checked after every chunk is written, so a stop takes effect within one read.
				// Output is closed before the delete, and the path is not stored.
				if(!continueTheDownload) {
					output.close();
					File failedDownload = new File(dictionaryPath);
					failedDownload.delete();

					Out.d("Stopping DownloadManager by user");
					showNotification(R.string.offline_db_user_canceled_download_notification, 0, 0);
					return;
				}
			}
			output.close();

			// Reached only when read returns -1 at end of stream; only then does the stored
			// dictionary path change.
			_pref.setPreference(R.string.dict_location_key, dictionaryPath);
			Out.d("Finished DownloadManager successfully");
			showNotification(R.string.offline_db_successful_download_notification, 0, 0);

		} catch (Exception e) {
			// Kept so that a later stop request shows this failure text instead of the cancel
			// message.
			downloadExceptionString = e.toString();
			try {
				File failedDownload = new File(dictionaryPath);
				failedDownload.delete();
			} catch (Throwable t) {
				// Auto download is turned off even when the delete throws, before the throwable
				// propagates.
				_pref.setPreferenceBool(R.string.dict_auto_download_key, false);
				throw t;
			}
			_pref.setPreferenceBool(R.string.dict_auto_download_key, false);
			Out.ex(e);
			showNotification(e.toString(), e.toString(), 0, 0);
			File failedDownload = new File(dictionaryPath);
			failedDownload.delete();
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException ee) {
				Out.ex(ee);
			}
		} finally {
			// Input is closed on every path, including the return after a user stop.
			try {
				if (input != null)
					input.close();
			} catch (Exception ee) {
				Out.ex(ee);
			}
		}
	}

	/**
	 * Integer division turns bytes into whole seconds, then into minutes and hours when above 60:
	 * 7,500,000 bytes at 50,000 B/s is 150 s, which becomes 2 minutes. The unit is then replaced
	 * by a localized singular or plural resource string.
	 */
	private TimePretty getPrettyTime(int totalTime, long speed) {
		long seconds = totalTime / speed; // return in seconds
		String type = "seconds";

		if (seconds > 60) {
			seconds /= 60;
			type = "minutes";
		}
		if (seconds > 60) {
			seconds /= 60;
			type = "hours";
		}

		switch (type) {
			case "seconds":
				type = getResources().getString(seconds == 1 ? R.string.global_second : R.string.global_seconds);
				break;
			case "minutes":
				type = getResources().getString(seconds == 1 ? R.string.global_minute : R.string.global_minutes);
				break;
			case "hours":
				type = getResources().getString(seconds == 1 ? R.string.global_hour : R.string.global_hours);
				break;
		}

		return new TimePretty(seconds, type);
	}

	/**
	 * MessageFormat inserts toString, for example "2 minutes", into the ETA string.
	 */
	public static class TimePretty {

		public long time;
		public String unit;

		public TimePretty(long time, String unit) {
			this.time = time;
			this.unit = unit;
		}

		@Override
		public String toString() {
			return time + " " + unit;
		}
	}
}
