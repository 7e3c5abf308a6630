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
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.LocalSignInActivity;
import com.google.android.material.navigation.NavigationView;
import com.raltarex.contextmenu.MenuItemHolder;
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

    private static File storesFolder;
    private static File preparedFor;

    private static void clearStatic(Class<?> owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof java.util.Map) {
                ((java.util.Map<?, ?>) value).clear();
            } else {
                ((java.util.Collection<?>) value).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric creates no androidx.startup provider, so WorkManager is initialised as it would be;
     * and its active network gets the internet capability a phone's network reports.
     */
    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // each test is a new process for the app, whose static sign-in wall cache starts empty, and so
        // do its once-per-process lists of words searched and put into the history
        Permissions.resetStaticCache();
        clearStatic(Dex_ListView.class, "wordsSearchedThisSession");
        clearStatic(Dex_ListView.class, "wordsAddedToHistoryThisSession");
        // and FileProvider's roots, which hold the last test's folders
        clearStatic(FileProvider.class, "sCache");
        // the app's stores keep the file paths (static) of the first test's files folder: each later
        // test, a new device, starts with that folder emptied
        if (storesFolder == null) {
            storesFolder = app.getFilesDir();
        }
        if (!app.getFilesDir().equals(preparedFor)) {
            preparedFor = app.getFilesDir();
            if (!preparedFor.equals(storesFolder)) {
                awaitIdleExecutors();
                deleteFiles(storesFolder);
            }
        }
        // and so does the stores object that the other activities share (the app's restarts, as after
        // a sign-in, are new processes too)
        try {
            java.lang.reflect.Field field = com.raltarex.app.AppCompatActivityBase.class.getDeclaredField("_global");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
        agreeAndSignIn(main);
        settle(30);
        c.pause().stop().destroy();
        return start(null);
    }

    /**
     * Agrees to the privacy policy dialog on screen and hands the sign-in screen's result back to the
     * activity (other activities started meanwhile, such as the app's restarts, are passed over).
     */
    public static void agreeAndSignIn(Activity main) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1);
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(main).getNextStartedActivityForResult();
        } while (!request.intent.getComponent().getClassName().equals(LocalSignInActivity.class.getName()));
        Activity signInScreen = Robolectric.buildActivity(LocalSignInActivity.class, request.intent).setup().get();
        shadowOf(main).receiveResult(request.intent, shadowOf(signInScreen).getResultCode(), shadowOf(signInScreen).getResultIntent());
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
        deleteFiles(storesFolder);
        File[] prefs = new File(app.getDataDir(), "shared_prefs").listFiles();
        for (File f : prefs == null ? new File[0] : prefs) {
            app.getSharedPreferences(f.getName().replace(".xml", ""), 0).edit().clear().commit();
        }
        Permissions.resetStaticCache();
    }

    /** Waits, at most 5 s, until the app's executor threads (an earlier test's syncs) have no work. */
    private static void awaitIdleExecutors() {
        for (int i = 0; i < 50; i++) {
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                busy |= t.getName().startsWith("pool-") && t.getState() != Thread.State.WAITING;
            }
            if (!busy) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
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

    /** Settles until the condition holds (work of background threads, e.g. a server's answer), at most 20 s. */
    public static void settleUntil(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            settle(1);
        }
    }

    /** Taps the item with this id in the app's menu dialog that is showing. */
    public static void tapMenuItem(int itemId) {
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.lvImageMenu);
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItemHolder) adapter.getItem(i)).id == itemId) {
                adapter.getView(i, null, items).findViewById(R.id.llImageMenu).performClick();
            }
        }
    }

    /** The first view with this id under view that is shown. */
    public static View firstShown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = firstShown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the page of this drawer item, as a tap in the left drawer does, and returns the pager's page shown. */
    public static View openPage(Dex_Main main, int navId) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view_left)).getMenu().findItem(navId));
        settle(30);
        ViewPager pager = main.findViewById(R.id.container);
        return main.getSupportFragmentManager().findFragmentByTag(Dex_Main.getFragmentTag(pager.getCurrentItem())).getView();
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
