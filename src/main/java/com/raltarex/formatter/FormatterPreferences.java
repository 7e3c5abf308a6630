/*
 * Holds the formatter's display and behaviour settings in memory: fonts, theme and accent colours,
 * language, game sound and visibility toggles, word-of-the-day and widget options, menu layout,
 * wake lock and microphone position. Callers write values through setters and read them back
 * through getters. No value is checked, defaulted or persisted here, so unset fields keep Java
 * defaults (null, 0, false); the widget highlight colour is the one exception. Only setDiacritics
 * reaches outside the object: after storing its value it calls the listener supplied at
 * construction, so that listener must be non-null before diacritics are set.
 */
package com.raltarex.formatter;

import android.graphics.Color;
import android.graphics.Typeface;

import com.raltarex.theme.Themes;

public class FormatterPreferences {
    private String url_official_to_adrianvintu_com;
    private String fontFamilyName;
    /**
     * Kept alongside fontFamilyName, but the two are set separately and nothing here keeps them in
     * agreement.
     */
    private Typeface fontFamilyTypeface;
    private int fontSize;
    private String email_definition_postfix;
    private Themes theme;
    /**
     * Parsed once per instance from a hex string, and kept until setWidgetHighlightColor replaces
     * it; every other field starts at its Java default instead.
     */
    private int widgetHighlightColor = Color.parseColor("#3EB1FE");
    private String diacritics;
    private boolean spanzuratoareaSounds;
    private boolean spanzuratoareaIsVisible;
    /**
     * Listener given to the constructor and used only by setDiacritics; a null listener makes that
     * setter throw NullPointerException after the value is already stored.
     */
    private IFormatterPreferenceEvents iFormatterPreferenceEvents;
    private int themeAccentColor;
    private boolean moaraSounds;
    private String language;
    private boolean wotdShouldNotify;
    private boolean wotdShouldDownloadImages;
    private boolean wotmShouldDownloadImages;
    private boolean showExtraDeleteButton;
    private boolean showPageIndicator;
    private boolean showLeftVerticalMenu;
    private boolean showRightVerticalMenu;
    private boolean wotdRoundedCorners;
    private boolean wotmRoundedCorners;
    private boolean shouldNotifyBlog;
    private int widgetRandomWordFontSize;
    private boolean widgetRandomWordRoundedCorners;
    private boolean widgetWotDRoundedCorners;
    private int widgetWotDFontSize;
    private boolean shouldWakeLock;
    private CardinalPoint microphonePosition;

    /**
     * Stores the listener only; all other settings stay unset until their setters run.
     */
    public FormatterPreferences(IFormatterPreferenceEvents iFormatterPreferenceEvents) {
        this.iFormatterPreferenceEvents = iFormatterPreferenceEvents;
    }

    /**
     * Returns whatever string was last set, or null before that;
     * Synthesis.addEmailDefinitionPostfix reads its URL from resources rather than from here.
     */
    public String get_url_official_to_adrianvintu_com() {
        return url_official_to_adrianvintu_com;
    }

    public void set_url_official_to_adrianvintu_com(String url) {
        url_official_to_adrianvintu_com = url;
    }

    public String getFontFamilyName() {
        return fontFamilyName;
    }

    public void setFontFamilyName(String fontFamilyName) {
        this.fontFamilyName = fontFamilyName;
    }

    public Typeface getFontFamilyTypeface() {
        return fontFamilyTypeface;
    }

    public void setFontFamilyTypeface(Typeface fontFamilyTypeface) {
        this.fontFamilyTypeface = fontFamilyTypeface;
    }

    /**
     * Synthesis.configureWebViewAndLoadDefinition derives its CSS sizes from this value; for
     * example, 16 gives 17 for h3 and 14 for body text there.
     */
    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Stored independently of the theme, so setting a theme does not update it.
     */
    public int getThemeAccentColor() {
        return themeAccentColor;
    }

    public void setThemeAccentColor(int themeAccentColor) {
        this.themeAccentColor = themeAccentColor;
    }

    /**
     * Synthesis.configureWebViewAndLoadDefinition reads this through the shared formatter and
     * throws unless it is one of the four dark or light themes, so it must be set before a
     * definition is rendered.
     */
    public Themes getTheme() {
        return theme;
    }

    public void setTheme(Themes theme) {
        this.theme = theme;
    }

    public int getWidgetHighlightColor() {
        return widgetHighlightColor;
    }

    public void setWidgetHighlightColor(int widgetHighlightColor) {
        this.widgetHighlightColor = widgetHighlightColor;
    }

    public String getDiacritics() {
        return diacritics;
    }

    /**
     * Stored as given; Synthesis.addEmailDefinitionPostfix formats its own resource string instead
     * of reading this value.
     */
    public String get_email_definition_postfix() {
        return email_definition_postfix;
    }

    public void set_email_definition_postfix(String email_definition_postfix) {
        this.email_definition_postfix = email_definition_postfix;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Exact, case-sensitive match on the stored language, so "english" or a null language both
     * give false.
     */
    public boolean isEnglish() {
        return "English".equals(language);
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setDiacritics(String diacritics) {
        this.diacritics = diacritics;
        // Runs after the assignment, so a listener that calls getDiacritics already sees the new
        // value; it fires on every call, even when the value is unchanged.
        iFormatterPreferenceEvents.onAfterChangeDiacritics();
    }

    public boolean getMoaraSounds() {
        return moaraSounds;
    }

    public void setMoaraSounds(boolean moaraSounds) {
        this.moaraSounds = moaraSounds;
    }

    public boolean getSpanzuratoareaSounds() {
        return spanzuratoareaSounds;
    }

    public void setSpanzuratoareaSounds(boolean spanzuratoareaSounds) {
        this.spanzuratoareaSounds = spanzuratoareaSounds;
    }

    public boolean getSpanzuratoareaVisibility() {
        return spanzuratoareaIsVisible;
    }

    public void setSpanzuratoareaVisibility(boolean spanzuratoareaSounds) {
        // Stores the argument into spanzuratoareaIsVisible, the field read by
        // getSpanzuratoareaVisibility.
        this.spanzuratoareaIsVisible = spanzuratoareaSounds;
    }

    public boolean getWotdShouldDownloadImages() {
        return wotdShouldDownloadImages;
    }

    public void setWotdShouldDownloadImages(boolean wotdShouldDownloadImages) {
        this.wotdShouldDownloadImages = wotdShouldDownloadImages;
    }

    public boolean getWotdShouldNotify() {
        return wotdShouldNotify;
    }

    public void setWotdShouldNotify(boolean wotdShouldNotify) {
        this.wotdShouldNotify = wotdShouldNotify;
    }

    public boolean isWotdRoundedCorners() {
        return wotdRoundedCorners;
    }

    public void setWotdRoundedCorners(boolean wotdRoundedCorners) {
        this.wotdRoundedCorners = wotdRoundedCorners;
    }

    public boolean getWotmShouldDownloadImages() {
        return wotmShouldDownloadImages;
    }

    public void setWotmShouldDownloadImages(boolean wotmShouldDownloadImages) {
        this.wotmShouldDownloadImages = wotmShouldDownloadImages;
    }

    public boolean isWotmRoundedCorners() {
        return wotmRoundedCorners;
    }

    public void setWotmRoundedCorners(boolean wotmRoundedCorners) {
        this.wotmRoundedCorners = wotmRoundedCorners;
    }

    public boolean getShowExtraDeleteButton() {
        return showExtraDeleteButton;
    }

    public void setShowExtraDeleteButton(boolean showExtraDeleteButton) {
        this.showExtraDeleteButton = showExtraDeleteButton;
    }

    public void setShowPageIndicator(boolean showPageIndicator) {
        this.showPageIndicator = showPageIndicator;
    }

    public boolean getShowPageIndicator() {
        return this.showPageIndicator;
    }

    public boolean shouldShowLeftVerticalMenu() {
        return showLeftVerticalMenu;
    }

    public void setShowLeftVerticalMenu(boolean showLeftVerticalMenu) {
        this.showLeftVerticalMenu = showLeftVerticalMenu;
    }

    public boolean shouldShowRightVerticalMenu() {
        return showRightVerticalMenu;
    }

    public void setShowRightVerticalMenu(boolean showRightVerticalMenu) {
        this.showRightVerticalMenu = showRightVerticalMenu;
    }

    /**
     * Backed by shouldNotifyBlog; the getter and setter put the words in a different order from
     * the field name.
     */
    public boolean getBlogShouldNotify() {
        return shouldNotifyBlog;
    }

    public void setBlogShouldNotify(boolean shouldNotifyBlog) {
        this.shouldNotifyBlog = shouldNotifyBlog;
    }

    public int getWidgetRandomWordFontSize() {
        return widgetRandomWordFontSize;
    }

    /**
     * The widget font sizes are separate from fontSize, so changing the main font size leaves both
     * widgets unaffected.
     */
    public void setWidgetRandomWordFontSize(int fontSize) {
        this.widgetRandomWordFontSize = fontSize;
    }

   public int getWidgetWotDFontSize() {
        return widgetWotDFontSize;
    }

    public void setWidgetWotDFontSize(int fontSize) {
        this.widgetWotDFontSize = fontSize;
    }

    public boolean isWidgetRandomWordRoundedCorners() {
        return widgetRandomWordRoundedCorners;
    }

    public void setWidgetRandomWordRoundedCorners(boolean widgetRandomWordRoundedCorners) {
        this.widgetRandomWordRoundedCorners = widgetRandomWordRoundedCorners;
    }

    public boolean isWidgetWotDRoundedCorners() {
        return widgetWotDRoundedCorners;
    }

    public void setWidgetWotDRoundedCorners(boolean widgetWotDRoundedCorners) {
        this.widgetWotDRoundedCorners = widgetWotDRoundedCorners;
    }

    /**
     * Only the stored flag is reported here; no wake lock is acquired or released by this class.
     */
    public boolean shouldWakeLock() {
        return shouldWakeLock;
    }

    public void setWakeLock(boolean shouldWakeLock) {
        this.shouldWakeLock = shouldWakeLock;
    }

    /**
     * Null until setMicrophonePosition runs, since nothing here supplies a default.
     */
    public CardinalPoint getMicrophonePosition() {
        return microphonePosition;
    }

    public void setMicrophonePosition(CardinalPoint microphonePosition) {
        this.microphonePosition = microphonePosition;
    }

}
