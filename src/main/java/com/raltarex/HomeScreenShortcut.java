/*
 * Asks the launcher to pin a home screen shortcut that opens Dex_Main with a MICROPHONE_SHORTCUT
 * extra, or shows a toast and stops when pinning is unsupported.
 */
package com.raltarex;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.UUID;

public class HomeScreenShortcut {
	public static String MICROPHONE_SHORTCUT= "MICROPHONE_SHORTCUT";
	public static void installShortcut(Context appContext) {
	    if (!ShortcutManagerCompat.isRequestPinShortcutSupported(appContext)) {
	    	Toast.makeText(appContext, R.string.voice_recognition_pin_not_supported, Toast.LENGTH_LONG).show();
	      return;
	    }
	    
	    final Intent intend= new Intent(appContext, Dex_Main.class);
	    // Key and value are both the same constant string.
	    intend.putExtra(MICROPHONE_SHORTCUT, MICROPHONE_SHORTCUT);
	    intend.setAction("android.intent.action.MAIN");
	    
		IconCompat icon = IconCompat.createWithResource(appContext,R.mipmap.ic_launcher_mic);
	    final String name= appContext.getResources().getString(R.string.app_name);
	    // A random id makes each call create a new shortcut rather than update an earlier one.
	    ShortcutInfoCompat shortcutInfo = new ShortcutInfoCompat.Builder(appContext, UUID.randomUUID().toString())
	    .setShortLabel(name)
	    .setLongLabel(name)
	    .setIcon(icon)
	    .setIntent(intend)
	    .build();
	    // A null callback means no intent is delivered when the user confirms the pin.
	    ShortcutManagerCompat.requestPinShortcut(appContext, shortcutInfo, null); 
	  }
}
