/*
 * Handles each alarm broadcast by passing null, its context and intent to Blog_AlarmService.main.
 */
package com.raltarex.blog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Blog_AlarmReceiver extends BroadcastReceiver {
  private static final String DEBUG_TAG = "Blog_AlarmReceiver";

  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    Blog_AlarmService.main(null, context, intent);
  }
}
