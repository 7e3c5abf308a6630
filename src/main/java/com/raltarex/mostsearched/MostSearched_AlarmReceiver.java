/*
 * Receives the daily alarm broadcast and calls the service's static main with no Service instance,
 * passing the alarm intent along.
 */
package com.raltarex.mostsearched;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MostSearched_AlarmReceiver extends BroadcastReceiver {
	
	private static final String DEBUG_TAG = "MostSearched_AlarmReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		MostSearched_AlarmService.main(null, context, intent);
	}
}
