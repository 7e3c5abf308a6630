/*
 * Hosts the app's main screen as a ViewPager of fifteen fragment pages, or fourteen when the
 * Spanzuratoarea page is turned off in preferences, with two optional navigation drawers that jump
 * to the same pages. onCreate works in a fixed order: it builds the shared formatter and theme
 * from preferences, starts remote config, fixes the page indices, and installs the pager adapter.
 * It then schedules background work, routes the launch intent, finds the dictionary database and
 * prepares text to speech. Intents from widgets, notifications, shares, text selection and
 * searches all end in delayed page switches on the main handler, usually followed by a search in
 * the Dex fragment. Fragments call back through ICommunicationWithFragments for navigation,
 * permissions, speech, remote config values and analytics. Analytics go both to Firebase Analytics
 * and to the tracking service held by a lazily created Global.
 */
package com.raltarex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.selnerix.ApplicationVersion;
import com.selnerix.DateSerialization;
import com.selnerix.DateUtil;
import com.selnerix.Debug;
import com.selnerix.DeviceUtils;
import com.selnerix.Out;
import com.selnerix.PreferencesHelper;
import com.selnerix.UserAgentString;
import com.selnerix.versiondependentvariables.VersionDependentVariablesSerialization;
import com.briravel.SendError;
import com.raltarex.app.AppCompatActivityBase;
import com.raltarex.app.FragmentBase;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.blog.Blog;
import com.raltarex.blogvideos.BlogVideos;
import com.raltarex.blogvideos.JsonManipulation;
import com.raltarex.chat.Chat;
import com.raltarex.cuvinteledexonline.DbWordOfTheDay;
import com.raltarex.cuvinteledexonline.SilentDownloads;
import com.raltarex.cuvinteledexonline.WordOfTheDay;
import com.raltarex.cuvinteledexonline.WordOfTheMonth;
import com.raltarex.database.DbHistory;
import com.raltarex.database.DbSearchCleaner;
import com.raltarex.database.DbWordList;
import com.raltarex.debuginfo.DebugInfo;
import com.raltarex.definitions_download.DefinitionsDownload_AlarmScheduler;
import com.raltarex.definitions_download.SearchType;
import com.raltarex.formatter.CardinalPoint;
import com.raltarex.formatter.Common;
import com.raltarex.history.History;
import com.raltarex.moaracuvintelor.Moara;
import com.raltarex.mostsearched.MostSearched;
import com.raltarex.permissions.Permissions;
import com.raltarex.preferences.PreferenceFragment;
import com.raltarex.preferences.PreferencesHelper2;
import com.raltarex.reviews.Reviews;
import com.raltarex.services.OnceDailyExact_AlarmReceiver;
import com.raltarex.services.OnceDailyWorker;
import com.raltarex.spanzuratoarea.Spanzuratoarea;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.userstats.UserStatsView;
import com.raltarex.wordlist.WordList;
import com.torrazo.Global;
import com.torrazo.screens.Leaderboard;
import com.torrazo.tracking.TrackingKey;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Also serves as the item listener for both navigation drawers. Its page index fields are static,
 * so they are shared with the static PlaceholderFragment and with any other instance of this
 * activity.
 */
public class Dex_Main extends AppCompatActivityBase implements ICommunicationWithFragments, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Request codes passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult. Code 1 follows an explanatory dialog. Code 2 is a direct
     * request, and a refusal of it sends the user to the app's settings screen.
     */
    static final int MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL = 1;
    static final int MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_SILENT = 2;
    /**
     * The notification dialog requests with code 4. Code 3 is handled in
     * onRequestPermissionsResult with a plain denied toast, and it is also the request code given
     * to startActivityForResult when the app settings screen is opened.
     */
    public static final int MY_PERMISSIONS_REQUEST_NOTIFICATIONS = 3;
    public static final int MY_PERMISSIONS_REQUEST_NOTIFICATIONS_GO_TO_SETTINGS = 4;

    /**
     * Both are set inside onCreate's try block; the pager adapter, the tracking methods and the
     * remote config accessors read them afterwards.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseRemoteConfig firebaseRemoteConfig;

    /**
     * Guards creation and replacement of _global, so global() and reinitialize never hand out two
     * different instances at the same time.
     */
    private final Object lockGlobal = new Object();

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * every delayed navigation posted here runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    PageIndicator mIndicator;
    /**
     * Each fragment field starts as a fresh instance or as null. SectionsPagerAdapter.getItem
     * replaces any field that is null or not attached to an activity, choosing a
     * FragmentPlaceholder when the page must be blocked.
     */
    private PreferenceFragment prefsFragment = new PreferenceFragment(this);
    private FragmentBase dex = new Dex();
    private FragmentBase history = new History();
    private FragmentBase wordList = new WordList();
    private FragmentBase chat;
    private FragmentBase wordOfTheDay;
    private FragmentBase wordOfTheMonth;
    private About about = new About();
    private FragmentBase spanzuratoarea;
    private FragmentBase moara;
    private FragmentBase mostSearched;
    private FragmentBase blogVideos;
    private FragmentBase blog;
    private FragmentBase reviews;
    private FragmentBase apps;

    /**
     * Written by showSpanzuratoarea and hideSpanzuratoarea. getCount and getItem read it to decide
     * whether position 0 is the Spanzuratoarea page.
     */
    public static boolean CU_SPANZURATOAREA = true;
    /**
     * Screen names indexed by page position and passed to trackEventCurrentScreen. Its size must
     * equal SectionsPagerAdapter.getCount, or a page change can read past its end.
     */
    ArrayList<String> classNames;

    /**
     * Page position of each section, assigned by showSpanzuratoarea and shifted by
     * hideSpanzuratoarea. With every page shown they run from 0 for SPANZURATOAREA_m to 14 for
     * ABOUT_m, with DEX_m at 6.
     */
    private static int SPANZURATOAREA_m;
    private static int MOARA_m;
    private static int MOSTSEARCHED_m;
    private static int DEX_m;
    private static int HISTORY_m;
    private static int WORDLIST_m;
    private static int WOTD_m;
    private static int WOTM_m;
    private static int CHAT_m;
    private static int PREFERENCES_m;
    private static int BLOG_m;
    private static int REVIEWS_m;
    private static int BLOGVIDEOS_m;
    private static int ABOUT_m;
    private static int APPS_m;

    /**
     * Created in onCreate. Its language is picked asynchronously in onInit, and
     * textToSpeechException stays null only when that step succeeds with Romanian available.
     */
    private TextToSpeech textToSpeech;
    private String textToSpeechException;

    /**
     * Built on demand by global() and swapped by reinitialize. Always read through those methods,
     * which hold lockGlobal.
     */
    private Global _global;


    /**
     * Rebuilds the full layout first and then drops the first page, so every index except
     * SPANZURATOAREA_m falls by one: MOARA_m becomes 0, DEX_m becomes 5 and ABOUT_m becomes 13,
     * giving 14 pages. SPANZURATOAREA_m stays 0 and so equals MOARA_m, which is why getItem also
     * tests CU_SPANZURATOAREA before matching it.
     */
    private void hideSpanzuratoarea() {
        showSpanzuratoarea();
        CU_SPANZURATOAREA = false;
        classNames.remove("Spanzuratoarea");
        MOARA_m--;
        MOSTSEARCHED_m--;
        BLOGVIDEOS_m--;
        BLOG_m--;
        HISTORY_m--;
        DEX_m--;
        WORDLIST_m--;
        CHAT_m--;
        WOTD_m--;
        WOTM_m--;
        REVIEWS_m--;
        APPS_m--;
        PREFERENCES_m--;
        ABOUT_m--;
    }

    /**
     * Assigns consecutive positions in menu order and appends each screen name in the same step,
     * so classNames.get(position) names the page at that position. Each call starts from a fresh
     * list, which lets hideSpanzuratoarea run it first without getting duplicate names.
     */
    private void showSpanzuratoarea() {
        CU_SPANZURATOAREA = true;
        classNames = new ArrayList<>();
        int i = 0;
        SPANZURATOAREA_m = i;
        classNames.add("Spanzuratoarea");
        i++; MOARA_m = i;
        classNames.add("Moara");
        i++; MOSTSEARCHED_m = i;
        classNames.add("Topul");
        i++; BLOGVIDEOS_m = i;
        classNames.add("BlogVideos");
        i++; BLOG_m = i;
        classNames.add("Blog");
        i++; HISTORY_m = i;
        classNames.add("Istoric");
        i++; DEX_m = i;
        classNames.add("Main");
        i++; WORDLIST_m = i;
        classNames.add("Favorite");
        i++; CHAT_m = i;
        classNames.add("Comunitate");
        i++; WOTD_m = i;
        classNames.add("WOTD");
        i++; WOTM_m = i;
        classNames.add("WOTM");
        i++; REVIEWS_m = i;
        classNames.add("Recenzii");
        i++; APPS_m = i;
        classNames.add("Recomandări");
        i++; PREFERENCES_m = i;
        classNames.add("Preferințe");
        i++; ABOUT_m = i;
        classNames.add("Despre");
    }

    /**
     * A null getResources is taken as the sign that the app package is being replaced while the
     * app runs. The process is killed at once, and System.exit with status 10 follows in case
     * killProcess returns.
     */
    private void checkAppReplacingState() {
        if (getResources() == null) {
            Out.w("App is replacing... kill");
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }



    @Override
    protected void onCreate(Bundle b) {
        Out.TAG = "DEX_Main";

        // Must run before any resource lookup, because the steps below depend on getResources.
        checkAppReplacingState();
        // force default values to be set here first
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);

        // Pref may survive from an earlier pass, so it is only created when absent. It must exist
        // before the formatter reads preferences on the next line.
        if (Pref == null) {
            Pref = new PreferencesHelper(this);
        }
        // The formatter is rebuilt from stored preferences and its theme is applied before
        // super.onCreate and setContentView, so the layout inflates with the chosen theme.
        Common.setFormatter(Common.readPreferencesIntoFormatter(this, Pref, true));
        ThemeUtil.setTheme(this, Common.getFormatter(this).getPreferences().getTheme());
        // Page indices are fixed here, before the adapter, the page change listener and the drawer
        // setup first read them.
        if (!Common.getFormatter(this).getPreferences().getSpanzuratoareaVisibility()) {
            hideSpanzuratoarea();
        } else {
            showSpanzuratoarea();
        }

        // Keeps the screen on for the life of this window while the wake lock preference is set.
        if (Common.getFormatter(this).getPreferences().shouldWakeLock()) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Starts are counted in two stores. permissionsRequestNotifications reads the version
        // dependent counter, not this preference.
        int numberOfAppStarts = Pref.getInt(R.string.number_of_app_starts_key, 0);
        Pref.setPreferenceInt(R.string.number_of_app_starts_key, numberOfAppStarts + 1);
        VersionDependentVariablesSerialization.increaseNumberOfAppStarts(this);

        // Any exception thrown by the Firebase setup in this block switches the activity to a
        // fallback screen instead of the normal pager UI.
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600 * 12) // every 12 hours
                    .build();


            // Loading the XML defaults lets getString and getLong answer before any fetch has
            // completed.
            firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            // A zero delay still defers the fetch until after onCreate has returned. The listeners
            // are registered with this activity, so Play Services removes them once the activity
            // stops.
            Handler handler = new Handler();
            final Dex_Main me = this;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    firebaseRemoteConfig.fetch(3600 * 12) // 43200
                            .addOnCompleteListener(me, new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        // Only a successful fetch is activated. After activation
                                        // the current DEX_VALID_VERSIONS string is copied into
                                        // preferences, where the fallback screen below can still
                                        // show it if Firebase later fails to start.
                                        firebaseRemoteConfig.activate().addOnCompleteListener(me, new OnCompleteListener<Boolean>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Boolean> activateTask) {
                                                Pref.setPreference(R.string.firebase_remote_DEX_VALID_VERSIONS, firebaseRemoteConfig.getString("DEX_VALID_VERSIONS"));
                                            }
                                        });
                                    }
                                }
                            });

                }
            }, 0);

            // Asks only on API 33 and above, from the second counted start on, and not again after
            // the user declined unless forced.
            permissionsRequestNotifications(this, false);
        } catch (Exception ex) {
            // super.onCreate must still be called on this path, or the framework rejects the
            // activity. The return below then skips all of the normal setup, including the pager,
            // the drawers and the background work.
            super.onCreate(b);
            setContentView(R.layout.activity_main_cannot_start);

            TextView tvMessage = findViewById(R.id.tv_activity_main_message);
            tvMessage.setText(R.string.firebase_startup_exception);

            TextView tvException = findViewById(R.id.tv_activity_main_exception);
            // Shows the exception text, this build's version code and the last stored valid
            // versions string, joined by an arrow.
            tvException.setText(ex.toString()
                    + "\n\n" + ApplicationVersion.getVersionCode(this)
                    + " -> " + Pref.get(R.string.firebase_remote_DEX_VALID_VERSIONS)
            );

            return;
        }

        super.onCreate(b);

        setContentView(R.layout.activity_main);

        // The adapter is built after firebaseRemoteConfig is set, because getItem checks whether
        // this version is valid before choosing real fragments over placeholders.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), this);

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // A hidden indicator is never bound to the pager; onResume still recolours it because the
        // field is set either way.
        if (Common.getFormatter(this).getPreferences().getShowPageIndicator()) {
            mIndicator.setViewPager(mViewPager);
        } else {
            ((View) mIndicator).setVisibility(View.GONE);
        }

        final Activity activity = this;

        // Runs on every page switch and refreshes state that another page may have changed.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pref is recreated here if something cleared it, because the formatter rebuild on
                // the next line reads from it.
                if (Pref == null) {
                    Pref = new PreferencesHelper(Dex_Main.this);
                }
                Common.setFormatter(Common.readPreferencesIntoFormatter(Dex_Main.this, Pref, true)); // force formatter recreation after new preferences
                if (position != DEX_m) { // hide keyboard when leaving DEX
                    // With no focused view there is no window token to pass, so the keyboard is
                    // left as it is.
                    View view = activity.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                }
                setNavigationSelectedByTab(position);

                // The history, word list and blog pages reload their content each time they become
                // current. A null from the getter, as when a placeholder occupies the page, skips
                // the reload.
                if (position == HISTORY_m) {
                    History history = GetHistory();
                    if (history != null) {
                        history.fillList();
                    }
                }

                if (position == WORDLIST_m) {
                    WordList wordList = GetWordList();
                    if (wordList != null) {
                        wordList.fillList();
                    }
                }

                if (position == BLOG_m) {
                    Blog fragment = GetBlog();
                    if (fragment != null) {
                        fragment.fillWebView();
                    }
                }
                // Depends on classNames having an entry for every position the pager can report.
                trackEventCurrentScreen(classNames.get(position));
            }
        });

        // The app opens on the search page rather than on position 0.
        mViewPager.setCurrentItem(DEX_m);
        // Both drawers share this activity as their listener, so onNavigationItemSelected serves
        // the left and right menus alike.
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view_left);
        navigationView.setNavigationItemSelectedListener(this);
        NavigationView navigationViewRight = (NavigationView) findViewById(R.id.nav_view_right);
        navigationViewRight.setNavigationItemSelectedListener(this);

        // Hiding the item keeps both drawers from offering a page the pager no longer has.
        if (!Common.getFormatter(this).getPreferences().getSpanzuratoareaVisibility()) {
            navigationView.getMenu().findItem(R.id.nav_spanzuratoarea).setVisible(false);
            navigationViewRight.getMenu().findItem(R.id.nav_spanzuratoarea).setVisible(false);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A drawer turned off in preferences is removed from the layout. findViewById then returns
        // null for it, which setNavigationSelected checks for.
        if (!Common.getFormatter(this).getPreferences().shouldShowLeftVerticalMenu()) {
            drawer.removeView(navigationView);
        }
        if (!Common.getFormatter(this).getPreferences().shouldShowRightVerticalMenu()) {
            drawer.removeView(navigationViewRight);
        }

        // One-time download scheduling, the daily exact alarm and the process-wide crash handler,
        // in that order.
        scheduleService();
        setAlarms();
        setDefaultUncaughtExceptionHandler();

        // The launch intent goes through the same handlers as later intents, so a widget, share,
        // notification or shortcut that started the activity is acted on.
        onNewIntent(getIntent());
        clearDebugInfo(Pref);
        // Resolves the dictionary file path and stores it in preferences; it may scan many storage
        // folders.
        tryGetDatabaseHard();
        togglePROCESS_TEXT();

        // Enqueued on every start; the KEEP policy leaves an existing schedule as it is.
        scheduleOnceDailyWorker(this);

        createTextToSpeech();

        // Starts a background word of the day download if one is needed, following the image
        // download preference.
        boolean wotdShouldDownloadImages = Common.getFormatter(this).getPreferences().getWotdShouldDownloadImages();
        SilentDownloads.DownloadIfNeededNewWordOfThe_(this, 1,
                new DbWordOfTheDay(this), wotdShouldDownloadImages, "https://dexservices.example/WotD/");

        FirebaseMainOpen();

        // Reads remote config while the fetch posted above has not yet run, so the value comes
        // from the last activated fetch or from the XML defaults.
        clearSearchCacheIfNecessary();

        setIsOldUserPreference();
    }


    /**
     * Marks the user as old once history holds more than 100 entries or the word list more than
     * 10. For example, 80 history entries and 11 saved words set the flag through the word list
     * check. After the flag is set, later starts return at once without opening either database.
     * Each database is closed before the next one is opened, and any failure is only logged,
     * leaving the flag unset.
     */
    private void setIsOldUserPreference() {
        try {
            if (Pref.getBoolean(R.string.pref_is_old_user)) {
                return;
            }
            DbHistory dbHistory = new DbHistory(this, global());
            long historyCount = dbHistory.count();
            dbHistory.close();
            if (historyCount > 100) {
                Pref.setPreferenceBool(R.string.pref_is_old_user, true);
                return;
            }
            DbWordList dbWordList = new DbWordList(this, global());
            long wordlistCount = dbWordList.count();
            dbWordList.close();
            if (wordlistCount > 10) {
                Pref.setPreferenceBool(R.string.pref_is_old_user, true);
            }
        } catch (Exception ex) {
            Debug.ex(ex);
        }
    }


    @Override
    protected void onDestroy()
    {
        // Releases the engine. Setting the field to null makes a later textToSpeech call show the
        // engine-missing message.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        super.onDestroy();
    }

    /**
     * The engine can speak only after onInit reports. On any failure, textToSpeechException
     * records the reason, and textToSpeech(String) uses it to refuse.
     */
    private void createTextToSpeech() {
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    try {
                        // Only LANG_AVAILABLE or LANG_COUNTRY_AVAILABLE count as success. Any
                        // other result, such as missing data or an unsupported language, is
                        // recorded with the init status and the result code, for example [s=0,
                        // r=-1].
                        int result = textToSpeech.setLanguage(new Locale("ro"));
                        if (result != TextToSpeech.LANG_AVAILABLE && result != TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                            textToSpeechException = getResources().getString(R.string.text_to_speech_not_available_ro)
                                    + " [s=" + status + ", r=" + result + "]";
                        }
                    } catch (Exception ex) {
                        textToSpeechException = ex.toString()
                                + " [s=" + status + "]";
                    }

                } else {
                    // A failed init keeps only the status code, for example [s=-1].
                    textToSpeechException = " [s=" + status + "]";
                }
            }
        });
    }

    /**
     * Schedules a periodic job every 12 hours that waits for any network connection. Because the
     * work is unique under this name with the KEEP policy, calling this on every start leaves the
     * current schedule and its timing in place.
     */
    private void scheduleOnceDailyWorker(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest saveRequest =
                new PeriodicWorkRequest.Builder(OnceDailyWorker.class, 12, TimeUnit.HOURS)
                    .addTag("OnceDailyWorker_TAG")
                    .setConstraints(constraints)
                    .build();

        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                        "OnceDailyWorker_TAG", ExistingPeriodicWorkPolicy.KEEP, saveRequest);
    }


    /**
     * Enables or disables the DexAlias component to match the PROCESS_TEXT preference, so other
     * apps are offered the alias only while the preference is on. DONT_KILL_APP keeps the running
     * process alive through the change. The preference is applied on the next start.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void togglePROCESS_TEXT() {
        final boolean val = Pref.getBoolean(getResources().getString(R.string.pref_PROCESS_TEXT_key));

        final PackageManager pm = getApplicationContext().getPackageManager();
        ComponentName componentName = new ComponentName(getPackageName(), getPackageName() + ".DexAlias");
        pm.setComponentEnabledSetting(componentName,
                val ?
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Keeps a working dictionary path in preferences. When the stored path is empty or fails to
     * open, storage is scanned, and a hit overwrites the preference. With no hit, an empty
     * preference gets the default path dex.dict in external storage, while a non-empty but
     * unusable path is left as it was.
     */
    private void tryGetDatabaseHard() {
        String dexDictLocation = Pref.get(getResources().getString(R.string.dict_location_key), "");

        String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separatorChar + "dex.dict";

        // Short-circuit order means existsDex is only tried for a non-empty stored path.
        if (dexDictLocation == null || dexDictLocation.equals("") || !existsDex(this, dexDictLocation, new String[]{""})) {
            String dictLocation = tryGetDatabasePath();
            if (dictLocation != null) {
                // Clearing the stored value makes the save below write the found path.
                dexDictLocation = null;
                absolutePath = dictLocation;
            }
        }

        if (dexDictLocation == null || dexDictLocation.equals("")) {
            Pref.setPreference(getResources().getString(R.string.dict_location_key), absolutePath);
        }
    }

    /**
     * Opens the candidate through SQL, runs its heavy availability check, and shuts the helper
     * down in both branches. On success the helper's databaseFilePath after the check is written
     * into tooutpath[0], a one-element array that acts as an out parameter. On failure tooutpath
     * is left untouched.
     */
    private boolean existsDex(Context context, String loc, String[] tooutpath) {
        SQL dbHelper = new SQL(context);
        dbHelper.databaseFilePath = loc;
        boolean ok = dbHelper.isDatabaseAvailable_Heavy_DontThrow();
        if (ok) {
            tooutpath[0] = dbHelper.databaseFilePath;
            dbHelper.shutDown();
            return true;
        } else {
            dbHelper.shutDown();
            return ok;
        }
    }

    /**
     * Returns the first dex.dict location that opens as a database, or null. On API 23 and above
     * the scan is skipped without read permission. For each root it tries root/dex.dict, then,
     * under each of the two prefixes, the root itself, each of the six suffix folders, and each of
     * those joined with the five download folder names. That is up to 75 probes per root, each one
     * opening a database.
     */
    private String tryGetDatabasePath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }
        try {
            // Roots in search order: fixed mount points first, then the folders listed under
            // /storage by getStorageSubFolders.
            List<File> files = new ArrayList();
            files.add(new File("/storage/"));
            if (Environment.getExternalStorageDirectory().getParent() != null) {
                files.add(new File(Environment.getExternalStorageDirectory().getParent()));
            }
            files.add(Environment.getExternalStorageDirectory());
            files.add(Environment.getDataDirectory());           // /data
            files.add(Environment.getDownloadCacheDirectory());  // cache
            files.add(new File("/sdcard"));
            files.add(new File("/SD card"));
            files.add(Environment.getRootDirectory());           // /system
            List<File> otherFiles = getStorageSubFolders();
            for (File otherFile : otherFiles) {
                files.add(otherFile);
            }
            String[] tooutPath = new String[1];
            String dictLocation = "";
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                String s = f.getAbsoluteFile().toString();
                dictLocation = new File(s, "dex.dict").toString();
                if (existsDex(this, dictLocation, tooutPath)) {
                    return tooutPath[0];
                }
                String[] pref = new String[] { "", "mnt" };
                String[] suff = new String[] { "", "external_sd", "ext_sd", "extSdCard", "sdcard0", "sdcard1" };
                String[] suff2 = new String[] { "", "Download", "download", "Downloads", "downloads"};
                for (String prefix : pref) {
                    dictLocation = new File(new File(prefix, s), "dex.dict").toString();
                    if (existsDex(this, dictLocation, tooutPath)) {
                        return tooutPath[0];
                    }
                    for (String suffix : suff) {
                        dictLocation = new File(new File(new File(prefix, s), suffix), "dex.dict").toString();
                        if (existsDex(this, dictLocation, tooutPath)) {
                            return tooutPath[0];
                        }
                        for (String suffix2 : suff2) {
                            dictLocation = new File(new File(new File(new File(prefix, s), suffix), suffix2), "dex.dict").toString();
                            if (existsDex(this, dictLocation, tooutPath)) {
                                return tooutPath[0];
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An exception stops the whole scan and the method returns null, even if later roots
            // were never tried.
            Out.ex(ex);
        }
        return null;
    }

    /**
     * Lists /storage by running the system ls binary and turns each output line into a
     * /storage/<name> folder. An exception or empty output gives an empty list. The process is
     * waited for only after its output has been read to the end.
     */
    List<File> getStorageSubFolders() {
        String s = "";
        try {
            java.lang.Process process = Runtime.getRuntime().exec("/system/bin/ls /storage/");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int read;
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            reader.close();
            process.waitFor();
            s = output.toString();
        } catch (Exception ex) {
            Out.ex(ex);
        }

        List<File> files = new ArrayList<>();
        if (s.equals("")) {
            return files;
        }
        // A trailing newline adds no extra folder, because split drops trailing empty strings;
        // each name is trimmed before use.
        String[] split = s.split("\n");
        for (String loppedString : split) {
            files.add(new File("/storage/" + loppedString.trim()));
        }
        return files;
    }

    private void testRef() {
        StringBuffer out = new StringBuffer(50 * 1024);
        try {
            URL url = new URL("https://dexservices.example/ref.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "some user agent");
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                Out.d("GET RESPONSE CODE not OK: " + responseCode + " @" + this);
                return;
            }
            InputStream stream = connection.getInputStream();
            int read;
            byte[] buffer = new byte[204800];
            while ((read = stream.read(buffer)) >= 0) {
                out.append(new String(buffer, 0, read));
            }
            Out.d("REF---------------------------");
            Out.d(out.toString());
            Out.d("REF---------------------------");
        } catch (Exception ex) {
            Out.ex(ex);
        }
    }

    /**
     * Debug data survives restarts only while debugging is turned on from the About page;
     * otherwise it is reset on every start.
     */
    private void clearDebugInfo(PreferencesHelper Pref) {
        if (Debug.isEnabledFromAbout()) {
            return;
        }
        DebugInfo.resetData(Pref);
    }

    /**
     * Replaces the default handler for the whole process, so an uncaught exception on any thread
     * ends in an error report followed by System.exit(1).
     */
    private void setDefaultUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handleUncaughtException(t, e);
            }
        });
    }

    /**
     * True when the caller runs on the thread that owns the main looper.
     */
    public boolean isUIThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Reports straight away on the main thread. Other threads post the report to the main looper,
     * so invokeLogActivity always runs on the UI thread.
     */
    public void handleUncaughtException(Thread t, Throwable ex) {
        ex.printStackTrace();
        if (isUIThread()) {
            invokeLogActivity(ex);
        }else{ //handle non UI thread throw uncaught exception
            final Throwable finalEx = ex;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    invokeLogActivity(finalEx);
                }
            });
        }
    }

    /**
     * Sends the stack trace with a user agent string, waits one second and then ends the process
     * with status 1, so nothing after this call runs.
     */
    private void invokeLogActivity(Throwable ex) {
        SendError.send(this, "GlobalExHandler\n<br>\n " + SendError.getStackTrace(ex),
                UserAgentString.getUserAgent(this, "Android_DEX")
        );
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.exit(1);
    }


    /**
     * Keeps the drawer selection in step with swipes by mapping the page position back to its menu
     * item id.
     */
    private void setNavigationSelectedByTab(int selectedTab) {
        if (selectedTab == SPANZURATOAREA_m)
            setNavigationSelected(R.id.nav_spanzuratoarea);
        if (selectedTab == MOARA_m)
            setNavigationSelected(R.id.nav_moara);
        if (selectedTab == MOSTSEARCHED_m)
            setNavigationSelected(R.id.nav_mostsearched);
        if (selectedTab == BLOGVIDEOS_m)
            setNavigationSelected(R.id.nav_blog_videos);
        if (selectedTab == BLOG_m)
            setNavigationSelected(R.id.nav_blog);
        if (selectedTab == HISTORY_m)
            setNavigationSelected(R.id.nav_history);
        if (selectedTab == DEX_m)
            setNavigationSelected(R.id.nav_cautare);
        if (selectedTab == WORDLIST_m)
            setNavigationSelected(R.id.nav_wordlist);
        if (selectedTab == CHAT_m)
            setNavigationSelected(R.id.nav_chat);
        if (selectedTab == WOTD_m)
            setNavigationSelected(R.id.nav_wotd);
        if (selectedTab == WOTM_m)
            setNavigationSelected(R.id.nav_wotm);
        if (selectedTab == PREFERENCES_m)
            setNavigationSelected(R.id.nav_preferences);
        if (selectedTab == REVIEWS_m)
            setNavigationSelected(R.id.nav_reviews);
        if (selectedTab == APPS_m)
            setNavigationSelected(R.id.nav_apps);
        if (selectedTab == ABOUT_m)
            setNavigationSelected(R.id.nav_about);
    }

    private void setAlarms() {
        OnceDailyExact_AlarmReceiver.scheduleSelf(this);
    }

    /**
     * Runs the definitions download scheduler on the first start that gets here. The flag stored
     * afterwards makes every later start return at once.
     */
    private void scheduleService() {
        if (Pref.getBoolean(R.string.pref_definitions_download_services_started_once)) {
            return;
        }
        DefinitionsDownload_AlarmScheduler.scheduleService(this);
        Pref.setPreferenceBool(R.string.pref_definitions_download_services_started_once, true);
    }

    /**
     * Closes whichever drawer is open, checking the right one first, and then switches page.
     * Returning true shows the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.RIGHT))
            drawer.closeDrawer(Gravity.RIGHT);
        else
            if (drawer.isDrawerOpen(Gravity.LEFT))
                drawer.closeDrawer(Gravity.LEFT);

        switch (item.getItemId()) {
            case R.id.nav_spanzuratoarea: {
                GotoSpanzuratoarea();
                break;
            }
            case R.id.nav_moara: {
                GotoMoara();
                break;
            }
            case R.id.nav_mostsearched: {
                GotoMostSearched();
                break;
            }
            case R.id.nav_blog_videos: {
                GotoBlogVideos();
                break;
            }
            case R.id.nav_blog: {
                GotoBlog();
                break;
            }
            case R.id.nav_cautare: {
                // The search item clears any current search through the two-step delayed path
                // instead of only switching page.
                gotoDexAndSearchWordFromFragment("");
                break;
            }
            case R.id.nav_history: {
                GotoHistory();
                break;
            }
            case R.id.nav_wordlist: {
                GotoWordList();
                break;
            }
            case R.id.nav_wotd: {
                GotoWotD();
                break;
            }
            case R.id.nav_wotm: {
                GotoWotM();
                break;
            }
            case R.id.nav_chat: {
                GotoChat();
                break;
            }
            case R.id.nav_preferences: {
                GotoPreferences();
                break;
            }
            case R.id.nav_reviews: {
                GotoReviews();
                break;
            }
            case R.id.nav_apps: {
                GotoApps();
                break;
            }
            case R.id.nav_about: {
                GotoAbout();
                break;
            }
            default: break;
        }

        return true;
    }

    /**
     * Marks the item as checkable and checked in each drawer still in the layout. A removed drawer
     * gives null and is skipped.
     */
    private void setNavigationSelected(int id) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view_left);
        if (navigationView != null) {
            navigationView.getMenu().findItem(id).setCheckable(true);
            navigationView.getMenu().findItem(id).setChecked(true);
        }
        NavigationView navigationViewRight = (NavigationView) findViewById(R.id.nav_view_right);
        if (navigationViewRight != null) {
            navigationViewRight.getMenu().findItem(id).setCheckable(true);
            navigationViewRight.getMenu().findItem(id).setChecked(true);
        }
    }

    /**
     * Back closes an open drawer first, right before left. Otherwise, if the search page is not
     * fully visible, back returns to it. Only on the search page does back reach a listener set by
     * a fragment or, when none is set, the default behaviour that finishes the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.RIGHT))
            drawer.closeDrawer(Gravity.RIGHT);
        else {
            if (drawer.isDrawerOpen(Gravity.LEFT))
                drawer.closeDrawer(Gravity.LEFT);
            else {
                // The search fragment is found by the tag FragmentPagerAdapter gave it, so it
                // exists only after the pager has created it. If it is missing, back also goes to
                // the search page.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(getFragmentTag(DEX_m));
                boolean visible = false;
                if (fragment != null) {
                    boolean added = fragment.isAdded();
                    boolean detached = fragment.isDetached();
                    boolean removing = fragment.isRemoving();
                    boolean visible_ = fragment.isVisible();
                    boolean userVisibleHint = fragment.getUserVisibleHint();
                    // Counts as visible only when attached, not detached, not being removed,
                    // shown, and marked as the pager's current page through the user visible hint.
                    visible = added && !detached && !removing && visible_ && userVisibleHint;
                    fragment.toString();
                }
                if (!visible) {
                    gotoDexFromFragment();
                } else {
                    Runnable onBackPressedListener = getOnBackPressedListener();
                    if (onBackPressedListener == null) {
                        super.onBackPressed();
                    } else {
                        onBackPressedListener.run();
                    }
                }
            }
        }
    }

    private void enabledStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .penaltyDeath()
                .build());
    }


    /**
     * Runs after returning from settings or other activities. It rebuilds the formatter through
     * its four-argument form and reapplies the indicator fill colour and the navigation bar
     * colour, either of which may have changed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Pref == null) {
            Pref = new PreferencesHelper(this);
        }
        Common.setFormatter(Common.readPreferencesIntoFormatter(this, Pref, true, true));

        if (mIndicator != null) {
            ((CirclePageIndicator)mIndicator).setFillColor(Common.getFormatter(this).getColorTextHighlight());
        }

        ThemeUtil.setNavBarColor(this, Common.getFormatter(this).getPreferences().getTheme());
    }

    /**
     * Each handler looks for its own action or extras and ignores the rest, so one intent can
     * trigger more than one of them. The handlers that navigate do so through delayed posts.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleWidgetWotDAction(intent);
        handleBlogAction(intent);
        handleChatAction(intent);
        handleWordSearch(intent);
        handleGoogleNowSearch(intent);
        handleMicrophoneSearch(intent);
    }

    /**
     * Only an intent carrying this extra with its own name as the value counts as the shortcut. It
     * opens the search page, starts speech input and records the home screen entry point.
     */
    private void handleMicrophoneSearch(Intent intent) {
        String type = intent.getStringExtra(HomeScreenShortcut.MICROPHONE_SHORTCUT);
        if (!HomeScreenShortcut.MICROPHONE_SHORTCUT.equals(type)) {
            return;
        }
        GotoDexAndShowMicrophone();

        trackEventMicrophone(CardinalPoint.link_on_home_screen);
    }

    /**
     * Handles view intents whose data contains /definitie/. The text after the last slash is
     * URL-decoded and searched, so .../definitie/abc%20def searches for abc def. Other view URIs
     * and other actions are ignored.
     */
    private void handleGoogleNowSearch(Intent intent) {
        String action = intent.getAction();
        String data = intent.getDataString();
        if (!Intent.ACTION_VIEW.equals(action)) return;

        if ((data != null) && data.contains("/definitie/")) {
            String word = Uri.decode(data.substring(data.lastIndexOf("/") +1));
            GotoDexAndSearchWordWithDelay(word);
        }
    }

    /**
     * Takes the word from the first source that gives one: the widget extra, then shared plain
     * text, then text selected in another app, then a search query.
     */
    private void handleWordSearch(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        String word = intent.getStringExtra("com.raltarex.WIDGET_WORD"); // we overload this to allow sending strings
        if (TextUtils.isEmpty(word)) {
            if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)) {
                word = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        }

        if (TextUtils.isEmpty(word) && Intent.ACTION_PROCESS_TEXT.equals(action)) {
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (text != null)
                word = text.toString();
        }

        if (TextUtils.isEmpty(word) &&
                (Intent.ACTION_SEARCH.equals(action)
                        || "com.google.android.gms.actions.SEARCH_ACTION".equals(action)
                        || "com.google.android.gms.actions.SEARCH_ACTION".equals(action)
                )) {
            word = intent.getStringExtra(SearchManager.QUERY);
        }
        // An empty or null word is dropped inside GotoDexAndSearchWordWithDelay, so intents
        // without a word cause no search.
        GotoDexAndSearchWordWithDelay(word);
    }

    /**
     * Switches page after 180 ms and starts speech recognition 100 ms later, once the search page
     * is current. When no Dex fragment exists, as with a placeholder, the second step does
     * nothing.
     */
    private void GotoDexAndShowMicrophone() {
        handler.postDelayed(() -> GoToDex(), 180);
        handler.postDelayed(() -> {
            Dex dex = GetDex();
            if (dex == null) return;
            dex.startGoogleRecognizeSpeech(CardinalPoint.invisible);
        }, 280);
    }

    /**
     * The page switch at 180 ms and the search at 280 ms run in that order on the same handler.
     * The search step clears and then reruns the query through GotoDexAndSearchWord.
     */
    private void GotoDexAndSearchWordWithDelay(String word) {
        if (!TextUtils.isEmpty(word)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GoToDex();
                }
            }, 180);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GotoDexAndSearchWord(word);
                }
            }, 280);
        }
    }

    /**
     * Set by chat notifications. The switch is posted, so it runs after onCreate has finished
     * building the pager.
     */
    private void handleChatAction(Intent intent) {
        if (intent.getBooleanExtra("NOTIFICATION_FROM_CHAT", false)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GotoChat();
                }
            }, 180);
        }
    }

    /**
     * Set by blog notifications and handled like the chat flag: a posted switch to the blog page.
     */
    private void handleBlogAction(Intent intent) {
        if (intent.getBooleanExtra("NOTIFICATION_FROM_BLOG", false)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GotoBlog();
                }
            }, 180);
        }
    }

    /**
     * Triggered by a non-empty widget extra or by the notification flag. It starts a word of the
     * day download if one is needed, refreshes the home screen widget and then opens the word of
     * the day page.
     */
    private void handleWidgetWotDAction(Intent intent) {
        String wotdForToday = intent.getStringExtra("com.raltarex.WIDGET_WOTD");
        boolean startByNotification = intent.getBooleanExtra("NOTIFICATION_FROM_WOTD", false);
        if ((wotdForToday != null && wotdForToday.length() > 0) || startByNotification) {
            boolean wotdShouldDownloadImages = Common.getFormatter(this).getPreferences().getWotdShouldDownloadImages();
            SilentDownloads.DownloadIfNeededNewWordOfThe_(this, 1,
                    new DbWordOfTheDay(this), wotdShouldDownloadImages, "https://dexservices.example/WotD/");
            DexWidgetProviderWotD.callUpdateOnWidget(this);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GotoWotD();
                }
            }, 180);
        }
    }

    /**
     * Cuts off any speech in progress when the activity leaves the foreground. The engine itself
     * is kept until onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
    }

    /**
     * True only when both read and write storage permissions are granted. The non-short-circuit &
     * runs both checks but gives the same result as &&.
     */
    @Override
    public boolean permissionsHasReadWriteExternal(Context context) {
        int permissionReadStatus = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWriteStatus = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionReadStatus == PackageManager.PERMISSION_GRANTED & permissionWriteStatus == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing below API 23 or when both permissions are already held. With directly set, it
     * asks the system at once using the silent code. Otherwise it first shows a dialog whose OK
     * button requests with the normal code; dismissing the dialog requests nothing.
     */
    @Override
    public void permissionsRequestReadWriteExternal(final @NonNull Activity activity, boolean directly) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // These permissions are granted at install
            return;
        }
        boolean permissionReadStatus = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        boolean permissionWriteStatus = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        // Only missing permissions are requested, so the result arrays list just those.
        final List<String> permissions = new ArrayList<>();
        if (!permissionReadStatus)
            permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if (!permissionWriteStatus)
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissions.size() == 0) {
            return;
        }
        if (directly) {
            ActivityCompat.requestPermissions(activity,
                    permissions.toArray(new String[permissions.size()]),
                    MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_SILENT);
        } else {
            AlertDialog alert = ThemeUtil.createAlertDialogBuilder(activity)
                    .setMessage(R.string.permissions_ask_permissions_read_write_external)
                    .setPositiveButton(R.string.global_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(activity,
                                    permissions.toArray(new String[permissions.size()]),
                                    MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL);
                        }
                    }).create();
            alert.show();
        }
    }

    /**
     * Shows an explanatory dialog first. Its OK button makes the system request with code 4, whose
     * refusal path can open the app settings screen. Dismissing the dialog requests nothing and
     * records nothing.
     */
    @Override
    public void permissionsRequestNotifications(final @NonNull Activity activity, boolean force) {
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        // request after 2 starts of app
        int numberOfAppStarts = VersionDependentVariablesSerialization.getNumberOfAppStarts(this);
        if (numberOfAppStarts <= 1) {
            return;
        }
        if (Pref.getBoolean(R.string.pref_user_turned_off_notifications_key)) {
            if (!force) {
                return;
            }
        }

        // If the permission is already granted, there is nothing to ask and no dialog is shown.
        boolean permissionNotificationsStatus = ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;

        final List<String> permissions = new ArrayList<>();
        if (!permissionNotificationsStatus)
            permissions.add(android.Manifest.permission.POST_NOTIFICATIONS);
        if (permissions.size() == 0) {
            return;
        }


        AlertDialog alert = ThemeUtil.createAlertDialogBuilder(activity)
                .setMessage(R.string.permissions_ask_permissions_notifications)
                .setPositiveButton(R.string.global_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(activity,
                                permissions.toArray(new String[permissions.size()]),
                                MY_PERMISSIONS_REQUEST_NOTIFICATIONS_GO_TO_SETTINGS);
                    }
                }).create();
        alert.show();
    }

    /**
     * Dispatches on the request code; any code not handled here goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_NOTIFICATIONS_GO_TO_SETTINGS: {
                // Seeded with the current permission state, so empty result arrays count as
                // denied unless POST_NOTIFICATIONS is actually held.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(android.Manifest.permission.POST_NOTIFICATIONS, ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS));
                // Fill with results
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                boolean ok = true;

                if (perms.get(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ok = false;
                }
                // On a grant the shared formatter is set to null.
                if (ok) {
                    Toast.makeText(this, R.string.permissions_granted, Toast.LENGTH_LONG).show();
                    Common.setFormatter(null);
                } else {
                    // A refusal is stored as the user turning notifications off, which makes later
                    // unforced calls to permissionsRequestNotifications return early.
                    // shouldShowRequestPermissionRationale is false right after a refusal the
                    // system will not ask about again, and only then is the app details settings
                    // screen opened.
                    Pref.setPreferenceBool(R.string.pref_user_turned_off_notifications_key, true);
                    String permissionToken = android.Manifest.permission.POST_NOTIFICATIONS;
                    if (!shouldShowRequestPermissionRationale(permissionToken)) {
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.fromParts("package", this.getPackageName(), null));
                        startActivityForResult(i, MY_PERMISSIONS_REQUEST_NOTIFICATIONS);
                    }
                }
                break;
            }
            // Same check as the case above, but a refusal only shows a toast and never opens
            // settings.
            case MY_PERMISSIONS_REQUEST_NOTIFICATIONS: {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(android.Manifest.permission.POST_NOTIFICATIONS, ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS));
                // Fill with results
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                boolean ok = true;

                if (perms.get(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ok = false;
                }
                if (ok) {
                    Toast.makeText(this, R.string.permissions_granted, Toast.LENGTH_LONG).show();
                    Common.setFormatter(null);
                } else {
                    Pref.setPreferenceBool(R.string.pref_user_turned_off_notifications_key, true);
                    Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Both storage codes ignore grantResults and check the actual permission state again.
            // A grant stores the flag and rebuilds the formatter. A refusal clears the flag, and
            // only a refused silent request opens the settings page of the com.raltarex package.
            case MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL:
            case MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_SILENT: {
                boolean permissionReadWrite = permissionsHasReadWriteExternal(this);
                if (permissionReadWrite) {
                    Toast.makeText(this, R.string.permissions_granted, Toast.LENGTH_LONG).show();
                    Pref.setPreferenceBool( R.string.read_external_permission_key, true);
                    Common.setFormatter(Common.readPreferencesIntoFormatter(this, Pref, true));
                } else {
                    if (requestCode == MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_SILENT) {
                        Toast.makeText(this, R.string.permissions_denied_settings, Toast.LENGTH_LONG).show();
                        Pref.setPreferenceBool(R.string.read_external_permission_key, false);
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        android.net.Uri uri = android.net.Uri.fromParts("package", "com.raltarex", null);
                        intent.setData(uri);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_LONG).show();
                        Pref.setPreferenceBool(R.string.read_external_permission_key, false);
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Game sessions are reset through each game's static helper, which takes this activity.
     */
    @Override
    public void resetSpanzuratoarea() {
        Spanzuratoarea.resetSession(this);
    }

    @Override
    public void resetMoara() {
        Moara.resetSession(this);
    }

    private long _scoreLong(int scoreKey) {
        return global().scoreDatabase.getLocalBalance(this, scoreKey);
    }

    /**
     * Scores come from the score database held by Global, which global() creates on first use.
     */
    @Override
    public long getScoreSpanzuratoare() {
        return global().scoreDatabase.getScoreSpanzuratoare(this);
    }

    @Override
    public long getScoreMoara() {
        return global().scoreDatabase.getScoreMoara(this);
    }

    /**
     * Set by fragments to take over back while the search page is visible; onBackPressed runs it
     * instead of the default behaviour whenever it is non-null.
     */
    Runnable onBackPressedListener;

    @Override
    public void setOnBackPressedListener(Runnable r) {
        this.onBackPressedListener = r;
    }

    @Override
    public Runnable getOnBackPressedListener() {
        return onBackPressedListener;
    }

    private void prefTest() {
        Out.w("in prefTest");
        try {
            java.lang.Process process = Runtime.getRuntime().exec("cat /data/data/com.raltarex/files/rList-com.raltarex.Dex_Main");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String s;
            while ((s = reader.readLine()) != null) {
                Out.w(s);
            }
            reader.close();

            Out.w("new p");

            java.lang.Process process2 = Runtime.getRuntime().exec("cat /data/data/com.raltarex/shared_prefs/com.raltarex_preferences.xml");
            BufferedReader reader2 = new BufferedReader(new InputStreamReader(process2.getInputStream()));
            String s2;
            while ((s2 = reader2.readLine()) != null) {
                Out.w(s2);
            }
            reader2.close();
        } catch (Exception ex) {
            Out.ex(ex);
        }
        Out.w("end prefTest");
    }


    /**
     * Stores the enum's integer value, which getSearchType reads back.
     */
    @Override
    public void setSearchType(SearchType type) {
        Pref.setPreferenceInt(R.string.search_type_pref, type.value);
    }

    /**
     * A stored preference wins. Without one, the remote config value DEX_DEFAULT_SEARCH_TYPE is
     * the default, and if that number matches no SearchType, SYNTHESIS is used instead.
     */
    @Override
    public SearchType getSearchType() {
        SearchType defaultValue = SearchType.fromValue((int)remoteConfigGetLong("DEX_DEFAULT_SEARCH_TYPE"));
        if (defaultValue == null) {
            defaultValue = SearchType.SYNTHESIS;
        }
        return SearchType.fromValue(Pref.getInt(R.string.search_type_pref, defaultValue.value));
    }

    /**
     * Switches to the search page after 180 ms and runs the search 100 ms later. An empty string,
     * as sent by the drawer's search item, leaves the field and the results cleared.
     */
    @Override
    public void gotoDexAndSearchWordFromFragment(String copy) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GoToDex();
            }
        }, 180);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GotoDexAndSearchWord(copy);
            }
        }, 280);
    }

    /**
     * Switches at once, without the delays used on the search paths.
     */
    @Override
    public void gotoDexFromFragment() {
        GoToDex();
    }

    @Override
    public boolean showDebugInformation() {
        return Debug.isEnabledFromAbout();
    }

    /**
     * Does nothing when the search page holds a placeholder instead of a Dex fragment.
     */
    @Override
    public void showDialogIfPossible_RateApp() {
        Dex dex = GetDex();
        if (dex == null) { return; }
        dex.showDialogIfPossible_RateApp();
    }

    /**
     * Returns false and shows a dialog when the engine is missing or its init recorded an error;
     * when both apply, the init error message wins. The dialog's settings button opens the system
     * text to speech settings and finishes this activity. Otherwise any speech in progress is
     * stopped first, so QUEUE_ADD starts on an empty queue, and the event is tracked.
     */
    @Override
    public boolean textToSpeech(String s) {
        String toShow = null;
        if (textToSpeech == null) {
            toShow = getString(R.string.text_to_speech_null);
        }
        if (textToSpeechException != null) {
            toShow = MessageFormat.format(getString(R.string.text_to_speech_exception), textToSpeechException);
        }

        if (toShow != null) {

            final Context context = this;

            AlertDialog dialog = ThemeUtil.createAlertDialog(this);
            dialog.setMessage(toShow);
            dialog.setIconAttribute(android.R.attr.alertDialogIcon);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.global_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface inner, int which) {
                    openTextToSpeechSettings(context);
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.global_dialog_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface inner, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return false;
        }
        if (textToSpeech.isSpeaking())
            textToSpeech.stop();
        textToSpeech.speak(s, TextToSpeech.QUEUE_ADD, null);
        trackEventTextToSpeech();
        return true;
    }

    /**
     * Engine errors are logged and swallowed, so callers can stop speech without checking its
     * state first.
     */
    @Override
    public void textToSpeechStop() {
        try {
            if (textToSpeech != null && textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            }
        } catch (Exception ex) {
            Out.ex(ex);
        }
    }

    /**
     * The settings screen is named by a raw action string. FLAG_ACTIVITY_NEW_TASK allows starting
     * it from whatever context is passed in.
     */
    private void openTextToSpeechSettings (Context context) {
        Intent intent = new Intent();
        intent.setAction("com.android.settings.TTS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The Goto methods below animate the pager to a position fixed by showSpanzuratoarea or
     * hideSpanzuratoarea.
     */
    void GotoMostSearched()
    {
        mViewPager.setCurrentItem(MOSTSEARCHED_m, true);
    }

    void GotoBlog()
    {
        mViewPager.setCurrentItem(BLOG_m, true);
    }

    void GotoBlogVideos()
    {
        mViewPager.setCurrentItem(BLOGVIDEOS_m, true);
    }

    void GotoBlogAndLoadFromCache_disabled()
    {
        mViewPager.setCurrentItem(BLOG_m, true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 180);
    }

    void GotoSpanzuratoarea()
    {
        mViewPager.setCurrentItem(SPANZURATOAREA_m, true);
    }

    void GotoMoara()
    {
        mViewPager.setCurrentItem(MOARA_m, true);
    }

    void GotoChat() {
        mViewPager.setCurrentItem(CHAT_m, true);
    }

    void GotoWotD() {
        mViewPager.setCurrentItem(WOTD_m, true);
    }

    void GotoWotM() {
        mViewPager.setCurrentItem(WOTM_m, true);
    }

    void GotoPreferences() {
        mViewPager.setCurrentItem(PREFERENCES_m, true);
    }

    void GotoReviews() {
        mViewPager.setCurrentItem(REVIEWS_m, true);
    }

    void GotoApps() {
        mViewPager.setCurrentItem(APPS_m, true);
    }

    void GotoAbout()
    {
        mViewPager.setCurrentItem(ABOUT_m, true);
    }

    void GoToDex() {
        mViewPager.setCurrentItem(DEX_m, true);
    }
    /**
     * First clears the field and reruns an empty search with the flag set, then switches page and
     * searches for word. setReceivedWordNoEvents keeps the text change from firing listeners, so
     * performAutocompletionListener and redoSearch drive the search explicitly. Returns quietly
     * when no Dex fragment exists.
     */
    public void GotoDexAndSearchWord(final String word) {
        Dex dex = GetDex();
        if (dex == null) { return; }
        dex.keyboardHide();
        dex.setReceivedWordNoEvents("");
        dex.performAutocompletionListener("");
        dex.redoSearch(true);
        GoToDex();
        dex.setReceivedWordNoEvents(word);
        dex.performAutocompletionListener(word);
        dex.redoSearch();
    }

    /**
     * Searches without clearing first, and switches page only after the search has started.
     */
    public void GotoDexAndSearchWordFromMain(final String word) {
        Dex dex = GetDex();
        if (dex == null) { return; }
        dex.setReceivedWordNoEvents(word);
        dex.performAutocompletionListener(word);
        dex.redoSearch();
        GoToDex();
    }

    /**
     * Goes through the adapter, which returns the pager's existing fragment when one is tagged for
     * that position. A FragmentPlaceholder fails the instanceof test, so callers get null and must
     * check for it.
     */
    Dex GetDex()
    {
        Fragment o = mSectionsPagerAdapter.getItem(DEX_m);
        if (o instanceof Dex) {
            return (Dex)o;
        }
        return null;
    }

    Blog GetBlog()
    {
        Fragment o = mSectionsPagerAdapter.getItem(BLOG_m);
        if (o instanceof Blog) {
            return (Blog)o;
        }
        return null;
    }

    void GotoHistory() {
        mViewPager.setCurrentItem(HISTORY_m, true);
    }

    void GotoWordList() {
        mViewPager.setCurrentItem(WORDLIST_m, true);
    }

    public History GetHistory() {
        Fragment o = mSectionsPagerAdapter.getItem(HISTORY_m);
        if (o instanceof History) {
            return (History) o;
        }
        return null;
    }
    public WordList GetWordList() {
        Fragment o = mSectionsPagerAdapter.getItem(WORDLIST_m);
        if (o instanceof WordList) {
            return (WordList) o;
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds each page on demand and keeps its fragment in the activity's fields. Every page
     * except Preferences and About turns into a FragmentPlaceholder while this version is invalid
     * per remote config, and most of them also do when Permissions asks for one. History, Dex and
     * WordList are blocked only by an invalid version.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Positions of the fragments the pager currently holds, kept in step by instantiateItem
         * and destroyItem.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        private Dex_Main dex_main;

        public SectionsPagerAdapter(FragmentManager fm, Dex_Main activity) {
            super(fm);
            dex_main = activity;
        }

        /**
         * True when Permissions asks for a placeholder or the remote config does not list this
         * version as valid.
         */
        private boolean shouldShowPlaceholder(Context context) {
            if (Permissions.shouldShowPlaceholder(context)) {
                return true;
            }
            boolean validVersion = ValidVersion.isValidVersion(Dex_Main.this, firebaseRemoteConfig);
            if (!validVersion) {
                return true;
            }
            return false;
        }


        @Override
        public Fragment getItem(int position)
        {
            // A fragment the pager already attached under this position's tag is reused, which
            // also covers fragments the fragment manager restored after recreation.
            Fragment f = getSupportFragmentManager().findFragmentByTag(getFragmentTag(position));
            if (f != null)
                return f;

            // CU_SPANZURATOAREA is tested as well, because with the page hidden SPANZURATOAREA_m
            // and MOARA_m are both 0.
            if (Dex_Main.CU_SPANZURATOAREA && position == SPANZURATOAREA_m) {
                // A cached fragment is replaced when it has no activity, for example the instance
                // made when the field was initialised, or one left from an earlier activity.
                if (spanzuratoarea == null || spanzuratoarea.getActivity() == null) {
                    if (shouldShowPlaceholder(Dex_Main.this)) {
                        spanzuratoarea = new FragmentPlaceholder(R.string.spanzuratoarea_title);
                    } else {
                        spanzuratoarea = new Spanzuratoarea();
                    }
                }
                return spanzuratoarea;
            }

            if (position == MOARA_m) {
                if (moara == null || moara.getActivity() == null) {
                    if (shouldShowPlaceholder(Dex_Main.this)) {
                        moara = new FragmentPlaceholder(R.string.moara_title);
                    } else {
                        moara = new Moara();
                    }
                }
                return moara;
            }

            if (position == HISTORY_m) {
                if (history == null || history.getActivity() == null) {
                    if (!ValidVersion.isValidVersion(Dex_Main.this, firebaseRemoteConfig)) {
                        history = new FragmentPlaceholder(R.string.menu_item_history);
                    } else {
                        history = new History();
                    }
                }
                return history;
            }

            if (position == DEX_m) {
                if (dex == null || dex.getActivity() == null) {
                    if (!ValidVersion.isValidVersion(Dex_Main.this, firebaseRemoteConfig)) {
                        dex = new FragmentPlaceholder(R.string.app_name);
                    } else {
                        dex = new Dex();
                    }
                }
                return dex;
            }

            if (position == WORDLIST_m) {
                if (wordList == null || wordList.getActivity() == null) {
                    if (!ValidVersion.isValidVersion(Dex_Main.this, firebaseRemoteConfig)) {
                        wordList = new FragmentPlaceholder(R.string.menu_item_wordlist);
                    } else {
                        wordList = new WordList();
                    }
                }
                return wordList;
            }

            if (position == CHAT_m) {
                if (chat == null || chat.getActivity() == null) {
                    if (shouldShowPlaceholder(Dex_Main.this)) {
                        chat = new FragmentPlaceholder(R.string.chat_title);
                    } else {
                        chat = new Chat();
                    }
                }
                return chat;
            }

            if (position == WOTD_m) {
                if (wordOfTheDay == null || wordOfTheDay.getActivity() == null) {
                    if (shouldShowPlaceholder(Dex_Main.this)) {
                        wordOfTheDay = new FragmentPlaceholder(R.string.wotd_title);
                    } else {
                        wordOfTheDay = new WordOfTheDay();
                    }
                }
                return wordOfTheDay;
            }

            if (position == WOTM_m) {
                if (wordOfTheMonth == null || wordOfTheMonth.getActivity() == null) {
                    if (shouldShowPlaceholder(Dex_Main.this)) {
                        wordOfTheMonth = new FragmentPlaceholder(R.string.wotm_title);
                    } else {
                        wordOfTheMonth = new WordOfTheMonth();
                    }
                }
                return wordOfTheMonth;
            }
            // Preferences and About are never replaced by placeholders, so settings and
            // information stay reachable even when the version is blocked.
            if (position == PREFERENCES_m) {
                if (prefsFragment == null || prefsFragment.getActivity() == null) {
                    prefsFragment = new PreferenceFragment(Dex_Main.this);
                }
                return prefsFragment;
            }
            if (position == ABOUT_m) {
                if (about == null || about.getActivity() == null) {
                    about = new About();
                }
                return about;
            }
            if (position == MOSTSEARCHED_m) {
                if (mostSearched == null || mostSearched.getActivity() == null) {
                    if (shouldShowPlaceholder(Dex_Main.this)) {
                        mostSearched = new FragmentPlaceholder(R.string.mostsearched_title);
                    } else {
                        mostSearched = new MostSearched();
                    }
                }
                return mostSearched;
            }

            if (position == BLOGVIDEOS_m) {
                if (blogVideos == null || blogVideos.getActivity() == null) {
                    if (shouldShowPlaceholder(Dex_Main.this)) {
                        blogVideos = new FragmentPlaceholder(R.string.blog_videos_title);
                    } else {
                        blogVideos = new BlogVideos();
                    }
                }
                return blogVideos;
            }

            if (position == BLOG_m) {
                if (blog == null || blog.getActivity() == null) {
                    if (shouldShowPlaceholder(Dex_Main.this)) {
                        blog = new FragmentPlaceholder(R.string.blog_title);
                    } else {
                        blog = new Blog();
                    }
                }
                return blog;
            }
            if (position == REVIEWS_m) {
                if (reviews == null || reviews.getActivity() == null) {
                    if (shouldShowPlaceholder(Dex_Main.this)) {
                        reviews = new FragmentPlaceholder(R.string.reviews_title);
                    } else {
                        reviews = new Reviews();
                    }
                }
                return reviews;
            }

            if (position == APPS_m) {
                if (apps == null || apps.getActivity() == null) {
                    if (shouldShowPlaceholder(Dex_Main.this)) {
                        apps = new FragmentPlaceholder(R.string.apps_title);
                    } else {
                        apps = new Apps();
                    }
                }
                return apps;
            }

            // Reached only for a position that matches no page index; the section number passed in
            // is the position plus one.
            return PlaceholderFragment.newInstance(position + 1);
        }

        /**
         * Records each fragment the pager creates or reattaches, keyed by its position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the superclass detaches the fragment, so getRegisteredFragment
            // returns null for pages the pager no longer holds.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public int getCount()
        {
            // Must match the positions assigned by showSpanzuratoarea or hideSpanzuratoarea and
            // the size of classNames: 15 with the page shown, 14 without it.
            return CU_SPANZURATOAREA ? 15 : 14;
        }

        @Override
        public CharSequence getPageTitle(int position) // no page titles
        {
            return null;
        }
    }

    /**
     * Fallback page that inflates a layout chosen by comparing its section number argument with
     * the page indices. The search layout depends on whether the search bar is set to appear at
     * the bottom, which defaults to true.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState)
        {
            Integer id = 0;
            Integer sectionId = getArguments().getInt(ARG_SECTION_NUMBER);
            if (sectionId == SPANZURATOAREA_m)
                id = R.layout.fragment_spanzuratoarea;
            else if (sectionId == MOARA_m)
                id = R.layout.fragment_moara_cuvintelor;
            else if (sectionId == HISTORY_m)
                id = R.layout.fragment_history;
            else if (sectionId == DEX_m)
                id = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.pref_show_search_bar_at_bottom_key), true)
                        ? R.layout.fragment_main_search_bottom
                        : R.layout.fragment_main_search_at_top ;
            else if (sectionId == WORDLIST_m)
                id = R.layout.fragment_wordlist;
            else if (sectionId == CHAT_m)
                id = R.layout.fragment_chat;
            else if (sectionId == WOTD_m)
                id = R.layout.fragment_word_of_the_day;
            else if (sectionId == WOTM_m)
                id = R.layout.fragment_word_of_the_month;
            else if (sectionId == PREFERENCES_m)
                id = R.layout.fragment_settings;
            else if (sectionId == ABOUT_m)
                id = R.layout.fragment_about;
            else if (sectionId == MOSTSEARCHED_m)
                id = R.layout.fragment_most_searched;
            else if (sectionId == BLOGVIDEOS_m)
                id = R.layout.fragment_blog_videos;
            else if (sectionId == BLOG_m)
                id = R.layout.fragment_blog;
            else if (sectionId == REVIEWS_m)
                id = R.layout.fragment_reviews;
            else if (sectionId == APPS_m)
                id = R.layout.fragment_apps;

            return inflater.inflate(id, container, false);
        }
    }

    /**
     * Rebuilds the name FragmentPagerAdapter gives the fragments it adds,
     * android:switcher:<container id>:<position>, since item ids here are the default positions.
     * getItem and onBackPressed depend on it to find existing pages.
     */
    public static String getFragmentTag(int position) {
        return "android:switcher:" + R.id.container + ":" + position;
    }

    /**
     * Both overloads send to the tracking service only, not to Firebase Analytics.
     */
    @Override
    public void trackEvent(String eventName) {
        global().trackingService.capture(eventName, null);
    }

    @Override
    public void trackEvent(String eventName, Map<String,Object> properties) {
        global().trackingService.capture(eventName, properties);
    }

    /**
     * Reports the screen to Firebase, with the same name used as the screen class, and then to the
     * tracking service.
     */
    public void trackEventCurrentScreen(String screenName) {
        mFirebaseAnalytics.setCurrentScreen(this, screenName, screenName);
        global().trackingService.screen(screenName);
    }

    /**
     * Each game win logs the score to Firebase under post_score and a separate win key to the
     * tracking service.
     */
    @Override
    public void trackEventSpanzuratoareaWin(long score) {
        Bundle params = new Bundle();
        params.putLong("score", score);
        mFirebaseAnalytics.logEvent("post_score", params);

        global().trackingService.capture(TrackingKey.spanzuratoareaWin);
    }

    @Override
    public void trackEventMoaraWin(long score) {

        Bundle params = new Bundle();
        params.putLong("score", score);
        mFirebaseAnalytics.logEvent("post_score", params);

        global().trackingService.capture(TrackingKey.moaraWin);
    }

    /**
     * Internet searches are sent only to Firebase, as a search event with the term.
     */
    @Override
    public void trackEventDexInternetSearch(String search_term) {
        Bundle params = new Bundle();
        params.putString("search_term", search_term);
        mFirebaseAnalytics.logEvent("search", params);
    }

    /**
     * Each share logs a share event and a select_content event to Firebase, followed by tracking
     * keys. Definition shares record a general share key plus one key for text or for image.
     */
    @Override
    public void trackEventBlogShare(String blogPostName) {
        Bundle params = new Bundle();
        params.putString("value", "share_blog");
        mFirebaseAnalytics.logEvent("share", params);

        Bundle params2 = new Bundle();
        params2.putString("item_id", "Blog Share id");
        params2.putString("item_name", "Blog Share name");
        params2.putString("content_type", "BLOG_SHARE");
        params2.putDouble("value", 1);
        mFirebaseAnalytics.logEvent("select_content", params2);

        global().trackingService.capture(TrackingKey.blogShare);
    }

    @Override
    public void trackEventDefinitionShare() {
        Bundle params = new Bundle();
        params.putString("value", "share_definitions_as_wor");
        mFirebaseAnalytics.logEvent("share", params);

        Bundle params2 = new Bundle();
        params2.putString("item_id", "Share Def as Wor id");
        params2.putString("item_name", "Share Def as Wor name");
        params2.putString("content_type", "SHARE_DEF_AS_WOR");
        params2.putDouble("value", 1);
        mFirebaseAnalytics.logEvent("select_content", params2);

        global().trackingService.capture(TrackingKey.definitionShare);
        global().trackingService.capture(TrackingKey.definitionShareText);
    }

    @Override
    public void trackEventShareDefinitionAsImage(String word) {
        Bundle params = new Bundle();
        params.putString("value", "share_definitions_as_img");
        mFirebaseAnalytics.logEvent("share", params);

        Bundle params2 = new Bundle();
        params2.putString("item_id", "Share Def as Img id");
        params2.putString("item_name", "Share Def as Img name");
        params2.putString("content_type", "SHARE_DEF_AS_IMG");
        params2.putDouble("value", 1);
        mFirebaseAnalytics.logEvent("select_content", params2);

        global().trackingService.capture(TrackingKey.definitionShare);
        global().trackingService.capture(TrackingKey.definitionShareImage);
    }

    @Override
    public void trackEventMainListDefinitionTranslation(String word) {
        Bundle params = new Bundle();
        params.putString("item_id", "Dex Use Translation Id");
        params.putString("item_name", "Dex Use Translation name");
        params.putString("content_type", "search_use_translation");
        params.putDouble("value", 1);
        mFirebaseAnalytics.logEvent("select_content", params);

        // Map.of rejects null keys and values, so word, and in the methods below source, reason,
        // view and cardinalPoint, must not be null here.
        global().trackingService.capture(TrackingKey.definitionTranslate,
                Map.of("word", word)
                );
    }

    @Override
    public void trackEventBlogLinkFromMain() {
        Bundle params = new Bundle();
        params.putString("item_id", "Blog from Main");
        params.putString("item_name", "Blog from Main");
        params.putString("content_type", "BLOG_FROM_MAIN");
        params.putDouble("value", 1);
        mFirebaseAnalytics.logEvent("select_content", params);

        global().trackingService.capture(TrackingKey.blogLinkFromMain);
    }

    @Override
    public void trackEventParadigm(String word) {
        Bundle params = new Bundle();
        params.putString("item_id", "Paradigm");
        params.putString("item_name", "Paradigm");
        params.putString("content_type", "PARADIGM");
        params.putDouble("value", 1);
        mFirebaseAnalytics.logEvent("select_content", params);

        global().trackingService.capture(TrackingKey.paradigmTap,
                Map.of("word", word)
        );
    }
    @Override
    public void trackEventTextToSpeech() {
        Bundle params = new Bundle();
        params.putString("item_id", "Dex TextToSpeech Id");
        params.putString("item_name", "Dex TextToSpeech name");
        params.putString("content_type", "text_to_speech_event");
        params.putDouble("value", 1);
        mFirebaseAnalytics.logEvent("select_content", params);

        global().trackingService.capture(TrackingKey.definitionTextToSpeech);
    }

    @Override
    public void trackEventMicrophone(CardinalPoint cardinalPoint) {
        Bundle params = new Bundle();
        params.putString("item_id", "Microphone ID " + cardinalPoint);
        params.putString("item_name", "Microphone name " + cardinalPoint);
        params.putString("content_type", "microphone " + cardinalPoint);
        params.putDouble("value", 1);
        mFirebaseAnalytics.logEvent("select_content", params);

        global().trackingService.capture(TrackingKey.definitionMicrophone,
                Map.of("cardinalPoint", cardinalPoint.toString()
                ));
    }

    /**
     * Delete button presses are sent only to Firebase.
     */
    @Override
    public void trackEventDeleteButton(CardinalPoint cardinalPoint) {
        Bundle params = new Bundle();
        params.putString("item_id", "Delete ID " + cardinalPoint);
        params.putString("item_name", "Delete name " + cardinalPoint);
        params.putString("content_type", "delete " + cardinalPoint);
        params.putDouble("value", 1);
        mFirebaseAnalytics.logEvent("select_content", params);
    }

    @Override
    public void trackEventViewUserStats(UserStatsView view) {
        Bundle params = new Bundle();
        params.putString("item_id", "users stats " + view);
        params.putString("item_name", "users stats " + view);
        params.putString("content_type", "users stats " + view);
        params.putDouble("value", 1);
        mFirebaseAnalytics.logEvent("select_content", params);

        global().trackingService.capture(TrackingKey.userStatsView,
                Map.of("userStatsView", view.toString()
                ));
    }

    @Override
    public void trackEventLeaderboard(String source) {
        Bundle params = new Bundle();
        params.putString("item_id", "Leaderboard");
        params.putString("item_name", "Leaderboard");
        params.putString("content_type", "LEADERBOARD");
        params.putDouble("value", 1);
        mFirebaseAnalytics.logEvent("select_content", params);

        global().trackingService.capture(TrackingKey.leaderboardView,
                Map.of("source", source
                ));
    }

    @Override
    public void trackEventLogin(String source, String loginMethod) {
        Bundle params = new Bundle();
        params.putString("value", loginMethod);
        mFirebaseAnalytics.logEvent("login", params);

        global().trackingService.capture(TrackingKey.signInSuccessful,
                Map.of("source", source
                ));
    }

    @Override
    public void trackEventLoginOpen(String source) {
        global().trackingService.capture(TrackingKey.signInOpen,
                Map.of("source", source));
    }

    /**
     * A null exception is reported with the reason null. Any exception text containing 12501 is
     * counted as a cancelled sign-in and everything else as an error, both tagged with the source.
     */
    @Override
    public void trackEventLoginFailed(String source, Exception ex) {
        String r;
        if (ex == null) {
            r = "null";
        } else {
            r = ex.toString();
        }
        if (r.contains("12501")) {
            global().trackingService.capture(TrackingKey.signInCancel,
                    Map.of("reason", r,
                            "source", source
            ));
        } else {
            global().trackingService.capture(TrackingKey.signInError,
                    Map.of("reason", r,
                            "source", source
            ));
        }
    }

    /**
     * Widget and shortcut requests are passed to static helpers, so fragments can reach them
     * through the interface.
     */
    @Override
    public void widgetProviderCallUpdateOnWidget(Context context) {
        DexWidgetProvider.callUpdateOnWidget(context);
    }

    @Override
    public void widgetProviderWotDCallUpdateOnWidget(Context context) {
        DexWidgetProviderWotD.callUpdateOnWidget(context);
    }

    @Override
    public void setMicrophoneHomeScreenShortcut(Context context) {
        HomeScreenShortcut.installShortcut(context);
    }

    /**
     * Clears every cached search entry when the remote value DEX_CLEAR_SEARCH_CACHE is exactly 1.
     * This repeats on every start for as long as the value stays 1.
     */
    private void clearSearchCacheIfNecessary() {
        long num = remoteConfigGetLong("DEX_CLEAR_SEARCH_CACHE");
        if (num == 1) {
            DbSearchCleaner.clearAllEntriesFromDatabase(this);
        }
    }

    /**
     * Gathers settings and usage facts as string user properties and sets each one on Firebase
     * Analytics. It then sends the whole map to the tracking service at most once a week and logs
     * a main open event. Boolean and number values are turned into strings by concatenation or
     * toString.
     */
    private void FirebaseMainOpen() {
        Map<String, String> userProperties = new HashMap<>();

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        if (firebaseAuth != null) {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            // The user id is added only for a signed-in user with a non-empty uid.
            if (user != null && user.getUid() != null && user.getUid().length() > 0) {
                userProperties.put("userId", user.getUid());
            }
        }

        userProperties.put("language", Common.getFormatter(this).getPreferences().getLanguage());
        userProperties.put("left_vertical_menu", "" + Common.getFormatter(this).getPreferences().shouldShowLeftVerticalMenu());
        userProperties.put("right_vertical_menu", "" + Common.getFormatter(this).getPreferences().shouldShowRightVerticalMenu());
        userProperties.put("wotd_download_images", "" + Common.getFormatter(this).getPreferences().getWotdShouldDownloadImages());
        userProperties.put("wotm_download_images", "" + Common.getFormatter(this).getPreferences().getWotmShouldDownloadImages());
        userProperties.put("wotd_notify", "" + Common.getFormatter(this).getPreferences().getWotdShouldNotify());
        userProperties.put("blog_notify", "" + Common.getFormatter(this).getPreferences().getBlogShouldNotify());
        userProperties.put("theme", Pref.get(R.string.pref_theme_key));
        userProperties.put("widget_wotd_active", "" + Pref.getBoolean("com.raltarex.WIDGET_DEX_WOTD_IS_ACTIVE_KEY"));
        userProperties.put("widget_random_active", "" + Pref.getBoolean("com.raltarex.WIDGET_DEX_RANDOM_IS_ACTIVE_KEY"));
        userProperties.put("show_fullscreen_key2", "" + Pref.getBoolean(R.string.show_fullscreen_key2));
        userProperties.put("translat_language1_key", Pref.get(R.string.translation_language1_key));
        userProperties.put("translat_language2_key", Pref.get(R.string.translation_language2_key));
        userProperties.put("translat_language3_key", Pref.get(R.string.translation_language3_key));
        userProperties.put("keyboard_show_on_resume", "" + Pref.getBoolean(R.string.pref_keyboard_show_on_resume_key));
        userProperties.put("blog_videos_last_date_wa", Boolean.valueOf(hasWatchedBlogVideoInLast28Days()).toString());
        // The count comes from the viewed video list stored through Global.
        userProperties.put("blog_videos_viewed_count", Integer.toString(JsonManipulation.getListOfViewedVideos(this, global(), null).size()));
        userProperties.put("blog_minutes", Integer.toString(Pref.getInt("scoreBlog", 0)));
        userProperties.put("font_family_key", Pref.get(R.string.font_family_key));
        userProperties.put("isTablet", Boolean.valueOf(DeviceUtils.isTablet(this)).toString());
        userProperties.put("showLeaderboardIcon", Boolean.valueOf(Leaderboard.shouldShowIcon(global())).toString());
        // Goes through getSearchType, so the value reflects the stored choice or, failing that,
        // the remote default.
        userProperties.put("search_type_pref", String.valueOf(getSearchType().value));

        Set<String> selectedPackages = PreferencesHelper2.getStringSet(this, R.string.pref_dictionaries_filter_key);
        ArrayList<String> selectedPackagesArrayList = new ArrayList<>(selectedPackages);
        String allPackages = getString(R.string.pref_dictionaries_filter_default_value_all);
        if (selectedPackagesArrayList.size() != 0) {
            selectedPackagesArrayList.contains(allPackages);
        }

        userProperties.put("dic_filter_show_rest", "" + Pref.getBoolean(R.string.pref_dictionaries_filter_show_rest_key));

        // A failure reading the current user is reported through SendError, and the remaining
        // properties are still sent.
        try {
            boolean fireBaseHasUser = FirebaseAuth.getInstance().getCurrentUser() != null;
            userProperties.put("fire_base_has_user", Boolean.valueOf(fireBaseHasUser).toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            SendError.send(this, "mFirebaseAnalytics.setUserProperty(fire_base_has_user)" +
                    "\n<br>\n " + SendError.getStackTrace(ex), UserAgentString.getUserAgent(this, "Android_DEX"));
        }

        for (Map.Entry<String, String> entry : userProperties.entrySet()) {
            mFirebaseAnalytics.setUserProperty(entry.getKey(), entry.getValue());
        }


        // Uses the same map that was just set on Firebase, so both destinations see identical
        // values.
        identifyOncePerWeek(global(), userProperties);

        // Logged on every start that reaches the end of onCreate.
        Bundle params = new Bundle();
        params.putString("item_id", "DEX Main Open id");
        params.putString("item_name", "DEX Main Open name");
        params.putString("content_type", "MAIN");
        params.putDouble("value", 1);
        mFirebaseAnalytics.logEvent("select_content", params);
    }

    /**
     * Sends the properties when havePassedDays reports that at least seven days have passed since
     * the stored time, or when it returns null. The current time is then stored, so the next send
     * waits another week.
     */
    private void identifyOncePerWeek(Global global, Map<String, String> userProperties) {
        String spref = getString(R.string.pref_posthog_identify_time);
        Boolean canDo = DateUtil.havePassedDays(this, spref, 7);
        if (canDo == null || canDo) {
            global().trackingService.setUserProperties(global, userProperties);
            DateUtil.storeDateTimeNow(this, spref);
        }
    }

    /**
     * Reads the time of the last watched video from preferences; a missing or unparsable value
     * counts as not watched. Days are whole days rounded down, so 28 days and 23 hours counts as
     * 28 and returns true, while 29 days returns false.
     */
    private boolean hasWatchedBlogVideoInLast28Days() {
        String last = Pref.get(R.string.blog_videos_pref_last_date_when_watched_video);
        if (last == null || last.length() <= 0) {
            return false;
        }
        Date date = DateSerialization.deserializeDateTime(last);
        if (date == null) {
            return false;
        }
        Date dateNow = new Date();
        long diffInMillies = dateNow.getTime() - date.getTime();
        long daysInBetween = diffInMillies / 1000 / 60 / 60 / 24;
        return daysInBetween <= 28;
    }

    /**
     * Returns the activated remote value, or the XML default loaded in onCreate when nothing has
     * been activated yet.
     */
    @Override
    public String remoteConfigGetString(String key) {
        return firebaseRemoteConfig.getString(key);
    }

    @Override
    public long remoteConfigGetLong(String key) {
        return firebaseRemoteConfig.getLong(key);
    }

    /**
     * Clears the static cache in Permissions so the next user's state is worked out again, then
     * signs out of the tracking service.
     */
    @Override
    public void trackEventSignOut() {
        Permissions.resetStaticCache();
        global().trackingService.signOut();
    }

    /**
     * Creates the shared Global on first use, with remote services enabled and this activity's
     * name. Later calls return the same instance until reinitialize replaces it.
     */
    @Override
    public Global global() {
        synchronized (lockGlobal) {
            if (_global == null) {
                _global = Global.getNewInstance(this, true, "dex_main");
            }
            return _global;
        }
    }

    /**
     * Replaces the instance unconditionally, so every later global() call returns the new one.
     */
    @Override
    public Global reinitialize(Activity context, boolean initRemoteServices, String activityName) {
        synchronized (lockGlobal) {
            _global = Global.getNewInstance(context, initRemoteServices, activityName);
            return _global;
        }
    }

    /**
     * Lets fragments reach this activity through the interface.
     */
    @Override
    public Activity getActivity() {
        return this;
    }
}
