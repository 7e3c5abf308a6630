package com.raltarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.LocalSignInActivity;
import com.google.android.material.navigation.NavigationView;
import com.raltarex.permissions.Permissions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.time.Duration;

/**
 * The host's part of a start in tests: what the phone does before Dex_Main runs and after it returns.
 */
public final class AppHost {

    /**
     * Robolectric creates no androidx.startup provider, so WorkManager is initialised as it would be;
     * and its active network gets the internet capability a phone's network reports.
     */
    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // each test is a new process for the app, whose static sign-in wall cache starts empty
        Permissions.resetStaticCache();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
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

    /**
     * Signs in as a user would, through the stand-in Google account (standin.signin.email): opens the
     * community page, whose placeholder holds the sign-in text, agrees to the privacy policy, hands the
     * sign-in screen's result back and, as the app then restarts itself, starts Dex_Main again.
     */
    public static ActivityController<Dex_Main> signIn(ActivityController<Dex_Main> c, String email) {
        System.setProperty("standin.signin.email", email);
        Dex_Main main = c.get();
        ViewPager pager = main.findViewById(R.id.container);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view_left)).getMenu().findItem(R.id.nav_chat));
        settle(5);
        View page = main.getSupportFragmentManager().findFragmentByTag(Dex_Main.getFragmentTag(pager.getCurrentItem())).getView();
        page.findViewById(com.raltarex.library.R.id.tvPlaceholderAuthenticate).performClick();
        settle(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity signInScreen = Robolectric.buildActivity(LocalSignInActivity.class, request.intent).setup().get();
        shadowOf(main).receiveResult(request.intent, shadowOf(signInScreen).getResultCode(), shadowOf(signInScreen).getResultIntent());
        settle(30);
        c.pause().stop().destroy();
        return start(null);
    }

    /**
     * Clears what the app keeps on the device, as on another device of the user: databases, files and
     * preferences. Folders stay, since the app's stores made them once, when their classes loaded.
     */
    public static void clearData() {
        Application app = RuntimeEnvironment.getApplication();
        for (String db : app.databaseList()) {
            app.deleteDatabase(db);
        }
        deleteFiles(app.getFilesDir());
        File[] prefs = new File(app.getDataDir(), "shared_prefs").listFiles();
        for (File f : prefs == null ? new File[0] : prefs) {
            app.getSharedPreferences(f.getName().replace(".xml", ""), 0).edit().clear().commit();
        }
        Permissions.resetStaticCache();
    }

    private static void deleteFiles(File f) {
        File[] children = f.listFiles();
        for (File child : children == null ? new File[0] : children) {
            deleteFiles(child);
        }
        if (f.isFile()) {
            f.delete();
        }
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
