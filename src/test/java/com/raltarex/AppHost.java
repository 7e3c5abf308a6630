package com.raltarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The host's part of a start in tests: what the phone does before Dex_Main runs and after it returns.
 */
public final class AppHost {

    /** Robolectric creates no androidx.startup provider, so WorkManager is initialised as it would be. */
    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            WorkManager.getInstance(app);
        } catch (IllegalStateException notYet) {
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        return app;
    }

    /** Starts Dex_Main with the given intent, or the launcher intent, and lets the main looper settle. */
    public static ActivityController<Dex_Main> start(Intent intent) {
        Application app = prepare();
        if (intent == null) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        ActivityController<Dex_Main> c = Robolectric.buildActivity(Dex_Main.class, intent).setup();
        settle(1);
        return c;
    }

    /** Lets background threads work and the main looper's clock run on, in steps of 100 ms. */
    public static void settle(int steps) {
        for (int i = 0; i < steps; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
