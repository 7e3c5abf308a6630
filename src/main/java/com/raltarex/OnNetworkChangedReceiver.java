/*
 * On each broadcast received while connected, starts a blog download and then checks the
 * word-of-the-day database. If no word is stored, it starts a download of one word and asks the
 * widget to update 10 seconds later.
 */
package com.raltarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnerix.NetUtils;
import com.selnerix.PreferencesHelper;
import com.selnerix.UserAgentString;
import com.briravel.SendError;
import com.raltarex.blog.SilentDownloads;
import com.raltarex.cuvinteledexonline.DbWordOfTheDay;
import com.raltarex.formatter.Common;

import java.util.Timer;
import java.util.TimerTask;

public class OnNetworkChangedReceiver extends BroadcastReceiver {
		@Override public void onReceive(final Context context, Intent intent) {
			if (!NetUtils.isConnected(context)) return;
			SilentDownloads.DownloadBlog(context);
			DbWordOfTheDay dbWordOfTheDay= null;
			boolean hasWot= false;
			try {
				dbWordOfTheDay = new DbWordOfTheDay(context);
			    hasWot= dbWordOfTheDay.hasWot_();
			} catch(Exception e) {
				e.printStackTrace();
				final String error = e.toString();
				SendError.send(context, error, UserAgentString.getUserAgent(context, "Android_DEX"));
				// A database that cannot be opened or queried is reported through SendError, and
				// the handler ends without downloading.
				return;
			}
			if(hasWot) return;
			// The formatter is loaded first because its preferences decide whether images are
			// downloaded.
			Common.setFormatter(Common.readPreferencesIntoFormatter(context, new PreferencesHelper(context), true));
			com.raltarex.cuvinteledexonline.SilentDownloads.DownloadIfNeededNewWordOfThe_(context, 1, dbWordOfTheDay, 
						Common.getFormatter(context).getPreferences().getWotdShouldDownloadImages(),
					"https://wotd-services.example/WotD/");
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
          @Override public void run() {
        	  DexWidgetProviderWotD.callUpdateOnWidget(context);
        	  // Cancelling after the single run ends the Timer's background thread.
        	  timer.cancel();
          }
        };
        timer.schedule(task, 10000);
		}
}
