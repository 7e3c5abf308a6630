/*
 * Initialises the ThreeTen time-zone data once when the application process starts.
 */
package com.raltarex;

import android.app.Application;

import com.jakewharton.threetenabp.AndroidThreeTen;

public class DexApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidThreeTen.init(this);
    }
}
