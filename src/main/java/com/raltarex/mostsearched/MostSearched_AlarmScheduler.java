/*
 * Registers a daily inexact repeating alarm that broadcasts to MostSearched_AlarmReceiver, with
 * the request code stored as an extra.
 */
package com.raltarex.mostsearched;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Random;

public class MostSearched_AlarmScheduler {
	static final int REQUEST_CODE_START = 2001;
	public static final int HOUR_OF_DAY_to_show_user_notification = 16;
	private static final int _3hours = 10799820;
	
	
	public static void scheduleService(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.MILLISECOND, 1);
		calendar.set(Calendar.SECOND, 1);
		// Starting from now, the time becomes minute 1, second 1 and millisecond 1 of the hour
		// setAlarm sets today; the call with hour 10 gives 10:01:01.001, which may already have
		// passed.
		calendar.set(Calendar.MINUTE, 1);

		setAlarm(context, alarmManager, calendar, 10, REQUEST_CODE_START);
	}

	private static void setAlarm(Context context, AlarmManager alarmManager, Calendar calendar, int hourOfTheDay, int callingActivity) {

		calendar.set(Calendar.HOUR_OF_DAY, hourOfTheDay);
		
		// schedule an alarm to be sent each day
		int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
		Intent intent = new Intent(context, MostSearched_AlarmReceiver.class);

		// the request code is passed along so the service can record it
		intent.putExtra("REQUEST_CODE", callingActivity);
		// With FLAG_UPDATE_CURRENT and the same request code, a repeated call reuses the same
		// PendingIntent, so the new alarm replaces the earlier one instead of adding a second.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, callingActivity, intent, flags);
		
		
		// A random offset from 0 up to _3hours minus one millisecond is added to the start time.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + new Random().nextInt(_3hours), AlarmManager.INTERVAL_DAY, pendingIntent);
	}
}
