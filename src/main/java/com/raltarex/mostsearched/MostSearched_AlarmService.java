/*
 * Starts the silent most-searched download, either from the alarm receiver or as a started
 * service, and records each call with ServiceUtils. notifyUserDebug shows the current time as a
 * toast and as a notification.
 */
package com.raltarex.mostsearched;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.selnerix.ServiceUtils;
import com.raltarex.library.mostsearched.R;

import java.util.Calendar;

public class MostSearched_AlarmService extends Service {
	
	public static final String SERVICE_CALL_PREF_KEY = "com.raltarex.mostsearched.SERVICE_CALL_PREF_KEY";
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// With no intent there is nothing to run, so the service stops itself for this start id.
		if(intent == null){
			stopSelf(startId);
			return;
		}
		
		MostSearched_AlarmService.main(this, this, intent);
	}

	/** Binding is not supported. */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * starts the silent download of the most searched words and records the call
	 * @param service
	 * @param context
	 * @param intent
	 */
	public static void main(Service service, Context context, Intent intent) {
		// Without an intent the code is REQUEST_CODE_START; an intent that lacks the extra gives
		// -1.
		int requestCode = intent == null ? MostSearched_AlarmScheduler.REQUEST_CODE_START : intent.getIntExtra("REQUEST_CODE", -1);
		
		// The exception stays null unless creating or starting the task throws here.
		String exception = null;
		try {
			DownloadMostSearchedDTO downloadMostSearchedDTO = new DownloadMostSearchedDTO();
			downloadMostSearchedDTO.context = context;
			downloadMostSearchedDTO.service = service;
			
			DownloadMostSearched_Silent downloadMostSearched_Silent = new DownloadMostSearched_Silent();
			downloadMostSearched_Silent.execute(downloadMostSearchedDTO);
		} catch (Exception ingoreEx) {
			ingoreEx.printStackTrace();
			exception = ingoreEx.toString();
		}
		
		ServiceUtils.recordLastServiceCall(context, SERVICE_CALL_PREF_KEY, requestCode, false, exception);
	}


	public static void notifyUserDebug(Context context, String message) {

		Calendar calendar = Calendar.getInstance();
		int minutes = calendar.get(Calendar.MINUTE);
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int milliseconds = calendar.get(Calendar.MILLISECOND);

		String ticker = message + " " + hours + ":" + minutes + ":" + milliseconds;

		Toast myToast = Toast.makeText(context, ticker, Toast.LENGTH_LONG);
		myToast.show();

		// DEBUG: notify user
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.icon_notification)
		        .setContentTitle("DEEEEX")
		        .setContentText(ticker);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The id comes from the time: at 16:05 with 300 milliseconds it is 16 + 1 + 5 + 300 = 322,
		// so calls at different times usually post separate notifications.
		mNotificationManager.notify(hours + 1 + minutes + milliseconds, mBuilder.build());
	}
}
