/*
 * Initialises the ThreeTen date-time backport once when the application starts.
 */
package com.raltarex.chat;

import android.app.Application;

import com.jakewharton.threetenabp.AndroidThreeTen;

public class ChatApp extends Application  {

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidThreeTen.init(this);
    }

}
