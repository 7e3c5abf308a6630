/*
 * Shows a diagnostic screen: a ListView of label/value rows built from preferences, a local file,
 * Firebase Remote Config, display metrics, permissions and global state, plus a footer of action
 * links. onCreate applies the preferred theme before inflating the layout, wires the footer, and
 * then calls fillList, which rebuilds the adapter through initAdapter. Rows are drawn by
 * DebugInfo_Adapter, which calls back into this activity's setViewValueForPair for each row. The
 * reset link blanks the service-call preferences and rebuilds the list so the cleared values show
 * at once.
 */
package com.raltarex.debuginfo;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.selnerix.ApplicationVersion;
import com.selnerix.DateSerialization;
import com.selnerix.Debug;
import com.selnerix.FileUtil;
import com.selnerix.PreferencesHelper;
import com.selnerix.UiUtil;
import com.selnerix.versiondependentvariables.VersionDependentVariablesSerialization;
import com.raltarex.ISetViewValueForPair;
import com.raltarex.Paradigm;
import com.raltarex.R;
import com.raltarex.app.AppCompatActivityBase;
import com.raltarex.chat.service.Chat_AlarmService;
import com.raltarex.formatter.Common;
import com.raltarex.permissions.Permissions;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.utils.DateTimeUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own row binder: it passes itself to DebugInfo_Adapter, so every row goes through
 * setViewValueForPair.
 */
public class DebugInfo 
extends AppCompatActivityBase 
implements ISetViewValueForPair
{

    private ListView list;
    private List<Pair<String, String>> listOfPairs;
    private DebugInfo_Adapter listAdapter;
    /**
     * Created on the first FirebaseRemoteConfigGetString call and reused afterwards.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Pref is not declared in this class; it is created here if still null, because everything
        // below reads preferences through it.
        if (Pref == null) Pref = new PreferencesHelper(this);
        // The formatter is loaded before the theme and the footer because both read font and theme
        // settings from it.
        Common.setFormatter(Common.readPreferencesIntoFormatter(this, Pref, true));
        
        // 1. Theme
        ThemeUtil.setTheme(this, Common.getFormatter(this).getPreferences().getTheme());
        
        // 2. Layout
        setContentView(R.layout.debug_info);
        
        // 3. ListView
        list = (ListView) findViewById(R.id.lvDebugInfo);
        // 4. footer
        configureFooter();
        
        // 5. Fill

        fillList();
    }

    /**
     * Re-reads preferences into the formatter and then builds a fresh adapter, so each call
     * reflects the current settings.
     */
    void fillList()
    {
        Common.setFormatter(Common.readPreferencesIntoFormatter(this, Pref, true));
                
        initAdapter();
        
        configureList();
    }
    
    /**
     * Single-choice, focusable list whose rows block focus for their children, so a row is focused
     * and selected as a whole rather than through its TextViews.
     */
    private void configureList()
    {
        list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        list.setClickable(true);
        list.setFocusable(true);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setFocusableInTouchMode(true);
    }

    /**
     * Trims both halves and strips every "<br>" tag; a null half stays null, and
     * setViewValueForPair then hides its TextView.
     */
    private void add(List<Pair<String, String>> pairs, String first, String second)
    {
        if (first != null) first = first.trim().replace("<br>", "");
        if (second != null) second = second.trim().replace("<br>", "");

        pairs.add(new Pair<String, String>(first, second));
    }

    /**
     * Static, so it can run without an instance of this activity; it blanks five service-call
     * preference keys and the app-restart preference by writing empty strings.
     */
    public static void resetData(PreferencesHelper pref)
    {
        pref.setPreference("com.raltarex.cuvinteledexonline.SERVICE_CALL_PREF_KEY", "");
        pref.setPreference("com.raltarex.blog.SERVICE_CALL_PREF_KEY", "");
        pref.setPreference("com.raltarex.mostsearched.SERVICE_CALL_PREF_KEY", "");
        pref.setPreference("com.raltarex.chat.SERVICE_CALL_PREF_KEY", "");
        pref.setPreference("com.raltarex.services.SERVICE_CALL_PREF_KEY", "");
        pref.setPreference(R.string.pref_app_restart, "");
    }

    /**
     * Rebuilds the adapter after clearing so the affected rows show their emptied values
     * immediately.
     */
    public void resetDataAndReloadList(PreferencesHelper pref)
    {
        resetData(pref);
        initAdapter();
    }

    /**
     * Builds every row from scratch and replaces the list's adapter, with rows shown in the order
     * they are added. The Firebase id, FCM token, install date and last-video rows are added only
     * when their value is non-empty.
     */
    private void initAdapter()
    {
        List<Pair<String, String>> listOfPairs1 = new ArrayList<Pair<String, String>>();

        add(listOfPairs1, "Widget WotD.LAST_UPDATE", Pref.get("LAST_UPDATE"));

        add(listOfPairs1, "ARTICLE_DETAILS", FileUtil.readFromFile(this, "article_details.txt"));

        // The first remote-config read creates mFirebaseRemoteConfig and starts a fetch. Values
        // read here come from what is already active or defaulted, because the fetch and
        // activation finish asynchronously.
        String firebaseRemoteServerUrl1 = FirebaseRemoteConfigGetString("DEX_REMOTE_SERVER_DEFINITIONS_1");

        add(listOfPairs1, "URL1", firebaseRemoteServerUrl1);

        add(listOfPairs1, "DEX_OFFLINE_DATABASE_LINK", FirebaseRemoteConfigGetString("DEX_OFFLINE_DATABASE_LINK"));

        add(listOfPairs1, "PARADIGM", Paradigm.URL_CursorForDParadigmFromWeb1_fallback);

        String UI = "";
        UI += "Density: " + UiUtil.getDensityAllEntries(this);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dWidth = metrics.widthPixels;
        int dHeight = metrics.heightPixels;
        UI += " H: " + dHeight + " W: " + dWidth;

        // Diagonal in inches, from pixels divided by physical dots per inch on each axis. For
        // 1080x1920 at 480 dpi on both axes: sqrt(2.25^2 + 4^2) = sqrt(21.0625) ≈ 4.58939.
        double dInInches = Math.sqrt(
                Math.pow(dWidth / metrics.xdpi, 2.0)
                        + Math.pow(dHeight / metrics.ydpi, 2.0)
        );

        // Allows up to five decimals with trailing zeros dropped, and the English symbols keep the
        // separator a dot, e.g. "4.58939".
        DecimalFormat df = new DecimalFormat("0.#####", new DecimalFormatSymbols(Locale.ENGLISH));
        String inchesFormatted = df.format(dInInches);
        UI += " in: " + inchesFormatted;
        
        UI += " screen size: " + UiUtil.getScreenSize(this);
        
        add(listOfPairs1, "UI", UI);

        add(listOfPairs1, "THEME AUTO",
                Pref.get("pref_ThemeAutoDebugStringKey"));

        // Puts the accent color resolved from the active theme next to the accent color stored in
        // the formatter preferences.
        add(listOfPairs1, "Theme/Accent color res / Accent color Common",
                Common.getFormatter(this).getPreferences().getTheme() +
                        " / " +
                        getThemeAccentColor() +
                        " / " +
                        Common.getFormatter(this).getPreferences().getThemeAccentColor()
        );

        add(listOfPairs1, "Number of app starts",
                Pref.getInt(R.string.number_of_app_starts_key, 0) +
                        " (global) " +
                        VersionDependentVariablesSerialization.getNumberOfAppStarts(this) + " (version)"
        );



        add(listOfPairs1, "Auth/Banned/ShowPlaceholderCached",
                Permissions.isAuth() +
                        "/" +
                        Permissions.isBannedPreference(this) +
                        "/" +
                        Permissions.shouldShowPlaceholderCached
        );

        // profileDto may be null, so the id is read only when a profile exists.
        String firebaseUserId =
                global().profileDto == null
                        ? null
                        : global().profileDto.id;

        if (firebaseUserId != null && firebaseUserId.length() > 0) {
            add(listOfPairs1, "Firebase id", firebaseUserId);
        }

        String fcmToken = global().notificationDatabaseFCM.getToken();

        if (fcmToken != null && fcmToken.length() > 0) {
            add(listOfPairs1, "FCM token", fcmToken);
        }

        String firstTimeInstallDateString =
                Pref.get(R.string.first_time_install_date_key);

        if (firstTimeInstallDateString != null && firstTimeInstallDateString.length() > 0)
        {
            add(listOfPairs1, "First install date", firstTimeInstallDateString);
        }


        String lastDateWhenVideoWasWatchedString =
                Pref.get(R.string.blog_videos_pref_last_date_when_watched_video);

        if (lastDateWhenVideoWasWatchedString != null && lastDateWhenVideoWasWatchedString.length() > 0)
        {
            // When deserialization returns null, the stored string is shown as is, without the
            // elapsed time.
            Date dLastDateWhenVideoWasWatchedString =
                    DateSerialization.deserializeDateTime(lastDateWhenVideoWasWatchedString);

            if (dLastDateWhenVideoWasWatchedString != null)
            {
                // Elapsed milliseconds since that date, converted unit by unit; each unit is a
                // running total, not a remainder.
                long l1 = (new Date()).getTime() - dLastDateWhenVideoWasWatchedString.getTime();
                long seconds = l1 / 1000;
                long minutes = seconds / 60;
                long hours = minutes / 60;
                long days = hours / 24;

                lastDateWhenVideoWasWatchedString +=
                        " -> " +
                        DateTimeUtil.timeAgo(
                                this,
                                dLastDateWhenVideoWasWatchedString,
                                new Date(),
                                true
                        );
                // hours is total hours rather than hours past the last full day, so 50 hours ago
                // shows "2d 50th".
                lastDateWhenVideoWasWatchedString += "-> " + days + "d " + hours + "th";
            }

            add(
                    listOfPairs1,
                    "Blog Videos Last Date Watched",
                    lastDateWhenVideoWasWatchedString
            );
        }





        // Shows the installed version code in parentheses before the stored remote value, e.g.
        // "(123) " followed by the preference string.
        String DEX_VALID_VERSIONS =
                "(" + ApplicationVersion.getVersionCode(this) + ") " +
                        Pref.get(R.string.firebase_remote_DEX_VALID_VERSIONS);

        add(listOfPairs1, "DEX_VALID_VERSIONS", DEX_VALID_VERSIONS);

        add(listOfPairs1, "App Restart", Pref.get(R.string.pref_app_restart));

        add(listOfPairs1, "Service WOTD", Pref.get("com.raltarex.cuvinteledexonline.SERVICE_CALL_PREF_KEY"));

        add(listOfPairs1, "Service Blog", Pref.get("com.raltarex.blog.SERVICE_CALL_PREF_KEY"));

        add(listOfPairs1, "Service TOP", Pref.get("com.raltarex.mostsearched.SERVICE_CALL_PREF_KEY"));

        add(listOfPairs1, "Service Community", Pref.get("com.raltarex.chat.SERVICE_CALL_PREF_KEY"));

        add(listOfPairs1, "Service ONCE", Pref.get("com.raltarex.services.SERVICE_CALL_PREF_KEY"));


        // Each call installs a new adapter in place of the old one, which is how
        // resetDataAndReloadList refreshes the rows.
        listAdapter = new DebugInfo_Adapter(this, R.layout.layout_list_debug_info, listOfPairs1, this);
        list.setAdapter(listAdapter);
    }

    /**
     * Resolves colorAccent from the current theme and falls back to Color.BLACK when the theme
     * does not resolve that attribute.
     */
    @ColorInt
    int getThemeAccentColor() {
        int colorIndex = Color.BLACK;
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        if (theme.resolveAttribute(R.attr.colorAccent, typedValue, true)) {
            colorIndex = typedValue.data;
        }

        return colorIndex;
    }

    private void add(StringBuffer html, String text)
    {
        html.append(text);
    }

    /**
     * Appends "<b>key</b> value" followed by a paragraph break of two newlines and two <br> tags.
     */
    private void add(StringBuffer html, String key, String value)
    {
        add(html, "<b>");
        add(html, key);
        add(html, "</b>");
        add(html, " ");
        add(html, value);
        addN(html);
    }

    private void addN(StringBuffer html)
    {
        html.append("\n\n<br><br>");
    }
    
    /**
     * Wires the footer links. Each link reads formatter preferences, so the formatter must be set
     * before this runs.
     */
    private void configureFooter()
    {
        {
            TextView linkToDex = findViewById(R.id.tvDebugInfoLinkToDEX);
            linkToDex.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    // Closes this screen and returns to whatever is below it on the back stack.
                    finish();
                }
            });
        }


        {
            TextView linkResetData = findViewById(R.id.tvDebugInfoResetData);
            setTextViewAppearance(linkResetData);
            linkResetData.setTextColor(getThemeAccentColor());
            linkResetData.setTypeface(
                    Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
            // Clears the service-call preferences and redraws the list in one step.
            linkResetData.setOnClickListener(v -> {
                resetDataAndReloadList(Pref);
            });
        }


        {
            CheckBox cbDebug = findViewById(R.id.cbDebugInfoDebug);
            setTextViewAppearance(cbDebug);
            cbDebug.setTextColor(getThemeAccentColor());
            cbDebug.setTypeface(
                    Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
            // Starts from the current debug switch, and each click writes the new checked state
            // back.
            cbDebug.setChecked(Debug.isEnabledFromAbout());

            cbDebug.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Debug.setIsEnabledFromAbout(v.getContext(), cbDebug.isChecked());
                }
            });
        }


        {
            TextView link = findViewById(R.id.tvDebugInfoStartChatService);
            setTextViewAppearance(link);
            link.setTextColor(getThemeAccentColor());
            link.setTypeface(
                    Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
            link.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Sets the debug-notification preference before starting the service.
                    Pref.setPreferenceBool(R.string.community_show_notification_debug, true);

                    Intent intent = new Intent(v.getContext(), Chat_AlarmService.class);
                    // ContextCompat calls startForegroundService on API 26 and later and
                    // startService on earlier versions.
                    ContextCompat.startForegroundService(v.getContext(), intent);
                }
            });
        }


        {
            TextView link = findViewById(R.id.tvDebugInfoStopChatService);
            setTextViewAppearance(link);
            link.setTextColor(getThemeAccentColor());
            link.setTypeface(
                    Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
            link.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(v.getContext(), Chat_AlarmService.class);
                    v.getContext().stopService(i);
                }
            });
        }

        // Both chat-service links are hidden right after wiring; their listeners stay attached.
        findViewById(R.id.tvDebugInfoStartChatService).setVisibility(View.GONE);
        findViewById(R.id.tvDebugInfoStopChatService).setVisibility(View.GONE);
    }

    /**
     * Applies the preferred font size and family. Callers that want bold set the style afterwards,
     * because this call replaces the typeface.
     */
    private void setTextViewAppearance(TextView tv)
    {
        tv.setTextSize(Common.getFormatter(this).getPreferences().getFontSize());
        tv.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface());
    }

    /**
     * Binds one row. Visibility is set in both branches because the adapter reuses row views, and
     * a half hidden for an earlier null value must be shown again.
     */
    @Override
    public void setViewValueForPair(View view, Pair<String, String> pairValue) {

        TextView tvFirst = (TextView) view.findViewById(R.id.tvDebugInfoRowFirst);
        TextView tvSecond = (TextView) view.findViewById(R.id.tvDebugInfoRowSecond);
        setTextViewAppearance(tvFirst);
        setTextViewAppearance(tvSecond);

        if (pairValue.first != null) {
            tvFirst.setTypeface(tvFirst.getTypeface(), Typeface.BOLD);
            tvFirst.setText(pairValue.first);
            tvFirst.setVisibility(View.VISIBLE);
        } else tvFirst.setVisibility(View.GONE);

        if (pairValue.second != null) {
            tvSecond.setText(pairValue.second);
            tvSecond.setVisibility(View.VISIBLE);
        } else tvSecond.setVisibility(View.GONE);
    }

    /**
     * Gets the shared Remote Config instance, registers the XML defaults and starts a fetch; none
     * of these calls waits for completion.
     */
    public void FirebaseRemoteConfigFetch() {

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Set default Remote Config values from the xml resource.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Fetch with a cache expiration of 12 hours (in seconds).
        mFirebaseRemoteConfig.fetch(TimeUnit.HOURS.toSeconds(12))
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // After config data is successfully fetched, it must be activated before newly fetched
                            // values are returned.
                            mFirebaseRemoteConfig.activate();
                        }
                    }
                });
    }




    /**
     * Initializes Remote Config lazily on first use, then returns the current value for key
     * without waiting for the fetch it may have started.
     */
    public String FirebaseRemoteConfigGetString(String key)
    {
        if (mFirebaseRemoteConfig == null) {
            FirebaseRemoteConfigFetch();
        }

        String result = mFirebaseRemoteConfig.getString(key);
        return result;
    }

    
    /**
     * Only forwards to the base class.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
