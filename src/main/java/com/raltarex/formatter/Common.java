/*
 * Keeps one process-wide Formatter in a static field and builds or refreshes it from stored
 * preferences. readPreferencesIntoFormatter reads every setting, writes defaults back for invalid
 * microphone and theme values, applies the theme, then either constructs a Formatter or overwrites
 * the shared one's preferences. The "auto" theme comes from getAutoTheme, which runs a twilight
 * calculation at fixed coordinates, caches the result per hour of day in static fields, and can
 * restart the app when the computed theme changes. getFormatter finishes the activity or restarts
 * the app when no formatter has been set.
 */
package com.raltarex.formatter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import com.selnerix.DateUtil;
import com.selnerix.Debug;
import com.selnerix.DeviceUtils;
import com.selnerix.Out;
import com.selnerix.PreferencesHelper;
import com.selnerix.TwilightCalculator;
import com.briravel.Flow;
import com.raltarex.app.AppRestart;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.theme.Themes;
import com.google.android.material.color.MaterialColors;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

public class Common {
    /**
     * Assigned only by setFormatter in this class; readPreferencesIntoFormatter mutates it in
     * place but never replaces it.
     */
    private static Formatter formatter;

    public static void setFormatter(Formatter formatter) {
        Common.formatter = formatter;
    }

    /**
     * Returns the shared formatter when set. Otherwise the RuntimeException is only logged, not
     * thrown: an Activity context is finished through Flow.finishOnError, any other context
     * triggers AppRestart.restart, and null is returned either way, so callers must handle null.
     */
    public static Formatter getFormatter(Context context) {
        if (formatter != null)
            return formatter;

        Throwable ex = new RuntimeException("Common.getFormatter formatter is null. Will restart");
        Out.ex(ex);
        if (context instanceof Activity) {
            // The third argument is always false here, because this branch runs only when
            // formatter is null.
            Flow.finishOnError((Activity) context, "Common.getFormatter formatter == null", formatter != null, "Android_DEX");
        } else {
            AppRestart.restart(context, "Common.getFormatter context !instanceof Activity");
        }

        return null;
    }

    /**
     * Shorthand that updates the shared formatter in place, with the auto-theme debug and restart
     * path switched off.
     */
    public static Formatter readPreferencesIntoFormatter(Context context, PreferencesHelper pref) {
        return readPreferencesIntoFormatter(context, pref, false);
    }

    /**
     * Passes false for reloadStaticFormatterOnDebugAutoTheme, so an auto theme never triggers a
     * restart through this overload.
     */
    public static Formatter readPreferencesIntoFormatter(Context context, PreferencesHelper pref, boolean newFormatter) {
        return readPreferencesIntoFormatter(context, pref, newFormatter, false);
    }

    /**
     * A new formatter is returned but not stored; keeping it is left to the caller, for example
     * through setFormatter. With newFormatter false, setFormatter must already have run, or
     * preferences is null in the update branch. reloadStaticFormatterOnDebugAutoTheme is handed to
     * getAutoTheme as updatePreference, enabling its debug and restart paths.
     */
    public static Formatter readPreferencesIntoFormatter(Context context, PreferencesHelper pref, boolean newFormatter, boolean reloadStaticFormatterOnDebugAutoTheme) {
        if (pref == null)
            throw new RuntimeException("Parameter pref cannot be null.");

        // language
        String language = pref.get(R.string.language_key);
        // diacritics
        String diacritics = pref.get(R.string.diacritics_key);
        // microphone
        CardinalPoint microphonePosition;
        String microphone = pref.get(R.string.microphone_position_key);
        // Any value other than the three cases, including link_on_home_screen, is replaced by
        // south and written back, so the next read finds a valid value; a null value would make
        // the String switch throw NullPointerException.
        switch (microphone) {
            case "south":
                microphonePosition = CardinalPoint.south;
                break;
            case "north":
                microphonePosition = CardinalPoint.north;
                break;
            case "invisible":
                microphonePosition = CardinalPoint.invisible;
                break;
            default:
                microphone = "south";
                microphonePosition = CardinalPoint.south;
                pref.setPreference(R.string.microphone_position_key, microphone);
                break;
        }

        // fontFamily
        String fontFamilyName = pref.get(R.string.font_family_key);
        Typeface fontFamilyTypeface = FontHelper.stringToTypeface(context, fontFamilyName);

        // A stored value that is not an integer makes parseInt throw NumberFormatException; "16"
        // is the fallback handed to pref.get.
        int fontSize = Integer.parseInt(pref.get(R.string.font_size_key, "16"));

        //theme
        Themes theme;
        String _theme = pref.get(R.string.pref_theme_key);
        // Unknown theme strings fall back to light_contrast and are persisted; "auto" picks
        // light_contrast or dark from twilight and may restart the app.
        switch (_theme) {
            case "light":
                theme = Themes.light;
                break;
            case "dark":
                theme = Themes.dark;
                break;
            case "auto":
                // getAutoTheme is an instance method, so the lazy singleton is used although all
                // the state it touches is static.
                theme = getInstance().getAutoTheme(context, pref, reloadStaticFormatterOnDebugAutoTheme);
                break;
            case "light_contrast":
                theme = Themes.light_contrast;
                break;
            case "dark_contrast":
                theme = Themes.dark_contrast;
                break;
            default:
                theme = Themes.light_contrast;
                pref.setPreference(R.string.pref_theme_key, "light_contrast");
                break;
        }
        // The theme is applied before the accent colour is read from the context; MaterialColors
        // returns Color.GREEN when colorAccent cannot be resolved.
        ThemeUtil.setTheme(context, theme);

        int themeAccentColor = MaterialColors.getColor(context, R.attr.colorAccent, Color.GREEN);


        String urlOfficialCom = pref.getResources().getString(R.string.url_official_to_adrianvintu_com);
        // The URL is MessageFormat argument 0, filling any {0} in the postfix resource; a literal
        // single quote in that resource must be doubled, because MessageFormat treats it as
        // quoting.
        String emailDefinitionPostfix = MessageFormat.format(pref.getResources().getString(R.string.email_definition_postfix), urlOfficialCom);


        // moara
        boolean moaraSoundsEffect = pref.getBoolean(R.string.pref_moara_sounds_key);

        // spanzuratoare
        boolean spanzuratoareaSoundsEffect = pref.getBoolean(R.string.pref_spanzuratoarea_sounds_key);
        // The stored key is a hide flag and is negated: hide true gives false here.
        boolean spanzuratoareaShouldUseChartInsteadOfImages = !pref.getBoolean(R.string.pref_spanzuratoarea_hide_key);


        // wotd
        boolean wotdShouldDownloadImages = pref.getBoolean(R.string.pref_wotd_download_images_key);
        boolean wotdShouldNotify = pref.getBoolean(R.string.pref_wotd_show_notification_key);
        boolean wotdRoundedCorners = pref.getBoolean(R.string.pref_wotd_rounded_corners_key);

        //wotm
        boolean wotmShouldDownloadImages = pref.getBoolean(R.string.pref_wotm_download_images_key);
        boolean wotmRoundedCorners = pref.getBoolean(R.string.pref_wotm_rounded_corners_key);

        //other

        boolean showExtraDeleteButton = pref.getBoolean(R.string.pref_show_extra_delete_button_key2);
        boolean showPageIndicator = pref.getBoolean(R.string.pref_show_page_indicator_key2);
        boolean showLeftVerticalMenu = pref.getBoolean(R.string.pref_vertical_menu_left_key);
        boolean showRightVerticalMenu = pref.getBoolean(R.string.pref_vertical_menu_right_key);
        boolean blogShouldNotify = pref.getBoolean(R.string.pref_blog_show_notification_key);

        //widget
        int _16 = 16;
        int _15 = 15;
        int _17 = 17;
        String xxhdpi_contrast_def = _16 + "";
        String other_def = _15 + "";
        if (DeviceUtils.isXXhdpi(context))
            other_def = xxhdpi_contrast_def;
        else if (DeviceUtils.isXXXor560hdpi(context))
            other_def = _17 + "";
        int widgetRandomWordFontSize = Integer.parseInt(pref.get(R.string.pref_widget_font_size_key, other_def));
        int widgetWotDFontSize = Integer.parseInt(pref.get(R.string.pref_widget_wotd_font_size_key, other_def));
        //corners
        boolean widgetRandomWordRoundedCorners = pref.getBoolean(R.string.pref_widget_rounded_corners_key);
        boolean widgetWotDRoundedCorners = pref.getBoolean(R.string.pref_widget_wotd_rounded_corners_key);

        boolean wakeLock = pref.getBoolean(R.string.pref_keep_screen_awake_key);


        // Null when building a new formatter; otherwise the shared static instance, whose
        // preferences are overwritten below.
        Formatter preferences = newFormatter ? null : Common.formatter;
        if (newFormatter) {
            // Arguments are positional and must follow Formatter's constructor order; many
            // neighbours share a type (booleans, ints, Strings), so a swap would still compile.
            preferences =
                    new Formatter(
                            context,
                            language,
                            diacritics,
                            microphonePosition,
                            fontFamilyName,
                            fontFamilyTypeface,
                            fontSize,

                            theme,
                            themeAccentColor,
                            emailDefinitionPostfix,
                            urlOfficialCom,

                            moaraSoundsEffect,

                            spanzuratoareaSoundsEffect,
                            spanzuratoareaShouldUseChartInsteadOfImages,

                            wotdShouldDownloadImages,
                            wotdShouldNotify,
                            wotdRoundedCorners,
                            wotmShouldDownloadImages,
                            wotmRoundedCorners,

                            showExtraDeleteButton,
                            showPageIndicator,
                            showLeftVerticalMenu,
                            showRightVerticalMenu,
                            blogShouldNotify,

                            widgetRandomWordFontSize,
                            widgetRandomWordRoundedCorners,
                            widgetWotDFontSize,
                            widgetWotDRoundedCorners,
                            wakeLock
                    );
        } else {
            // language
            preferences.getPreferences().setLanguage(language);
            // diacritics
            preferences.getPreferences().setDiacritics(diacritics);
            // microphone
            preferences.getPreferences().setMicrophonePosition(microphonePosition);
            // fontFamily
            preferences.getPreferences().setFontFamilyName(fontFamilyName);
            // Name and typeface are both stored, so the typeface stays the one FontHelper derived
            // from this name.
            preferences.getPreferences().setFontFamilyTypeface(fontFamilyTypeface);

            preferences.getPreferences().setFontSize(fontSize);
            //theme
            preferences.getPreferences().setTheme(theme);
            preferences.getPreferences().setThemeAccentColor(themeAccentColor);

            preferences.getPreferences().set_email_definition_postfix(emailDefinitionPostfix);
            preferences.getPreferences().set_url_official_to_adrianvintu_com(urlOfficialCom);

            // moara
            preferences.getPreferences().setMoaraSounds(moaraSoundsEffect);

            // spanzuratoare
            preferences.getPreferences().setSpanzuratoareaSounds(spanzuratoareaSoundsEffect);
            // Receives the already negated hide flag.
            preferences.getPreferences().setSpanzuratoareaVisibility(spanzuratoareaShouldUseChartInsteadOfImages);

            // wotd
            preferences.getPreferences().setWotdShouldDownloadImages(wotdShouldDownloadImages);
            preferences.getPreferences().setWotdShouldNotify(wotdShouldNotify);
            preferences.getPreferences().setWotdRoundedCorners(wotdRoundedCorners);

            //wotm
            preferences.getPreferences().setWotmShouldDownloadImages(wotmShouldDownloadImages);
            preferences.getPreferences().setWotmRoundedCorners(wotmRoundedCorners);

            //other
            preferences.getPreferences().setShowExtraDeleteButton(showExtraDeleteButton);
            preferences.getPreferences().setShowPageIndicator(showPageIndicator);

            preferences.getPreferences().setShowLeftVerticalMenu(showLeftVerticalMenu);
            preferences.getPreferences().setShowRightVerticalMenu(showRightVerticalMenu);

            preferences.getPreferences().setBlogShouldNotify(blogShouldNotify);

            //widget
            preferences.getPreferences().setWidgetRandomWordFontSize(widgetRandomWordFontSize);
            preferences.getPreferences().setWidgetRandomWordRoundedCorners(widgetRandomWordRoundedCorners);

            preferences.getPreferences().setWidgetWotDFontSize(widgetWotDFontSize);
            preferences.getPreferences().setWidgetWotDRoundedCorners(widgetWotDRoundedCorners);

            preferences.getPreferences().setWakeLock(wakeLock);
        }


        // Either the new formatter or the same shared instance, now updated.
        return preferences;
    }

    /**
     * Lazily created instance, used only to call getAutoTheme.
     */
    private static Common _instance;
    /**
     * Theme from the last full twilight computation, or null before the first one; getAutoTheme
     * compares against it to decide on a restart.
     */
    private static Themes lastAutoTheme;
    /**
     * Hour of day, 0 to 23, stamped when getThemeUsingTwilightCalculator runs with
     * updatePreference true.
     */
    private static int lastAutoThemeHour;

    private static Common getInstance() {
        if (_instance == null)
            _instance = new Common();

        return _instance;
    }

    /**
     * Preference key under which every twilight computation stores the chosen theme, day or night,
     * sunrise and sunset.
     */
    public static final String ThemeAutoDebugStringKey = "pref_ThemeAutoDebugStringKey";
    public static final String LocationDebugStringKey = "pref_LocationDebugStringKey";

    /**
     * Returns light_contrast by day and dark by night for fixed coordinates, not the device
     * location. A cached result is reused while the hour of day is unchanged, so a theme computed
     * at 14:05 is returned again up to 14:59. When updatePreference is true, a change from the
     * cached theme restarts the app.
     */
    public Themes getAutoTheme(Context context, PreferencesHelper pref, boolean updatePreference) {
        Calendar calendarForHour = Calendar.getInstance();
        int currentHour = calendarForHour.get(Calendar.HOUR_OF_DAY);
        Themes locationTheme;
        // Debug-only extra computation: it writes the twilight text to preferences without
        // stamping the hour, and its result is not what this method returns.
        if (updatePreference && Debug.isEnabledFromAbout()) {
            locationTheme = getThemeUsingTwilightCalculator(pref,
                    47.06667, 21.93333, false);
            String s = "lastAutoTheme: " + lastAutoTheme + "\n" +
                    "locationTheme: " + locationTheme;
        }

        // reuse the cached theme within the same hour
        if (lastAutoTheme != null && lastAutoThemeHour == currentHour)
            return lastAutoTheme;

        // Full computation, which also stamps lastAutoThemeHour with the current hour.
        locationTheme = getThemeUsingTwilightCalculator(pref,
                47.06667, 21.93333, true);

        // Restart decisions happen only with updatePreference. Example: cached dark and computed
        // light_contrast give the reason "lastAutoTheme != locationTheme (dark != light_contrast)"
        // and a restart.
        if (updatePreference)
            if (lastAutoTheme == null) {
                // nothing to compare against yet, only record the reason
                String lastAutoThemeRestartReason = "lastAutoTheme: null, locationTheme: " + locationTheme;
                Debug.d("Will not restart because " + lastAutoThemeRestartReason);
                AppRestart.addRestartReasonToPreferences(context, lastAutoThemeRestartReason);
            } else if (lastAutoTheme != locationTheme) { // if different
                String lastAutoThemeRestartReason = "lastAutoTheme != locationTheme (" + lastAutoTheme + " != " + locationTheme + ")";
                Debug.d("Will restart because " + lastAutoThemeRestartReason);
                AppRestart.restart(context, lastAutoThemeRestartReason);
            }


        // The cache is updated even after a restart request and when updatePreference is false, so
        // later calls within the same hour return this value.
        lastAutoTheme = locationTheme;
        return locationTheme;
    }

    /**
     * Runs TwilightCalculator for the current time; mState 0 gives light_contrast and any other
     * state gives dark. Every call overwrites the text stored under ThemeAutoDebugStringKey,
     * including the debug call from getAutoTheme.
     */
    private static Themes getThemeUsingTwilightCalculator(PreferencesHelper pref, double lat, double lng, boolean updatePreference) {
        TwilightCalculator timeOfDay = new TwilightCalculator();
        Long now = new java.util.Date().getTime();
        timeOfDay.calculateTwilight(now, lat, lng);

        Themes locationTheme;
        if (timeOfDay.mState == 0) // 0 is day, otherwise night
            locationTheme = Themes.light_contrast; // light auto
        else
            locationTheme = Themes.dark;

        // mSunrise and mSunset are passed to Date as epoch milliseconds and formatted with
        // DateUtil.formatForSql.
        String debugTimeOfDay = locationTheme + (timeOfDay.mState == 0 ? " day" : " night")
                + "\nsunrise: " + DateUtil.formatForSql(new Date(timeOfDay.mSunrise))
                + "\nsunset: " + DateUtil.formatForSql(new Date(timeOfDay.mSunset));
        pref.setPreference(ThemeAutoDebugStringKey, debugTimeOfDay);

        // The hour is read again here, so if the clock crosses an hour between this read and
        // currentHour in getAutoTheme, the stamp is one hour ahead of currentHour.
        if (updatePreference)
            lastAutoThemeHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        return locationTheme;
    }

    /**
     * Applies the shared formatter's font size, which TextView.setTextSize(float) takes in sp, and
     * its typeface. Without a formatter, getFormatter has already started the finish or restart
     * path, and the view is left unchanged.
     */
    public static void setPreferredTextSizeAndPreference(Context context, TextView tv) {
        Formatter sharedFormatter = Common.getFormatter(context);
        if (sharedFormatter == null)
            return;
        tv.setTextSize(sharedFormatter.getPreferences().getFontSize());
        tv.setTypeface(sharedFormatter.getPreferences().getFontFamilyTypeface());
    }
}
