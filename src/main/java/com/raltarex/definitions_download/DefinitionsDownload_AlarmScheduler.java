/*
 * Registers one inexact, daily repeating broadcast alarm aimed at
 * DefinitionsDownload_AlarmReceiver, first due around midday today.
 */
package com.raltarex.definitions_download;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Random;

public class DefinitionsDownload_AlarmScheduler {
	static final int REQUEST_CODE_START = 3000;
	public static final int HOUR_OF_DAY_to_show_user_notification = 13;
	
	/**
	 * Just under an hour in milliseconds (3,599,820), used as the exclusive bound of the random
	 * delay, so delays run from 0 to 3,599,819 ms.
	 */
	private static final int _1hours = 60 * 60 * 1000 - 180;
	
	public static void scheduleService(Context context) {
		AlarmManager manager = (AlarmManager) context.getSystemService (Context.ALARM_SERVICE);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Only the minute and hour are set; seconds and milliseconds keep the current time's
		// values, so the base is 12:01 plus the current seconds.
		calendar.set(Calendar.MINUTE, 1);
		
		setAlarm(context, manager, calendar, 12, REQUEST_CODE_START + 3);
	}
	
	private static void setAlarm(Context context, AlarmManager manager, Calendar calendar, int hourOfDay, int requestCode) {
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		Intent intent;
		PendingIntent pending;
		intent = new Intent(context, DefinitionsDownload_AlarmReceiver.class);
		intent.putExtra("REQUEST_CODE", requestCode);
		// Request code 3003 keeps the PendingIntent the same across calls, so rescheduling
		// replaces the earlier alarm instead of adding another.
		pending = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Random delay of up to an hour spreads the daily alarm
		manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + new Random().nextInt(_1hours), AlarmManager.INTERVAL_DAY, pending);
	}
}
