/*
 * Turns dictionary definitions written with inline marker characters into Android spannable text
 * for the screen, for HTML or for email, and normalizes single words for search and widgets. A
 * definition first goes through addNewLinesWherePossible, which breaks it into numbered rows,
 * moves {{...}} notes to footnotes and splits the first row after its heading part.
 * buildStringBuilderAndCodesForDefinition then copies the text into the builder sb while pushing
 * start and end offsets for each marker onto a per-code stack in codesHt, and
 * applyCodesToSpannable pops those pairs and hands each range to its CODES object. sb and codesHt
 * are instance fields that each formatStartSSB call resets, so one formatting on an instance has
 * to finish before the next starts. Source names come from a map read from the local database;
 * that map is copied, with the diacritics preference applied, into a static map that the static
 * getSource reads.
 */
package com.raltarex.formatter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import com.selnerix.Out;
import com.selnerix.PreferencesHelper;
import com.raltarex.DefinitionHolder;
import com.raltarex.SQL;
import com.raltarex.library.R;
import com.raltarex.theme.Themes;
import com.torrazo.models.Json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * <p>The main class that cleans and formats the definitions</p>
 * 
 * <p>
 * There are several modes to {@linkplain FORMAT_TO} a definition:
 * <ul>
 * <li>{@link FORMAT_TO#EMAIL}</li>
 * <li>{@link FORMAT_TO#HTML}</li>
 * <li>{@link FORMAT_TO#SCREEN}</li>
 * <li>{@link FORMAT_TO#NO_FORMAT_SIMPLE_TEXT}</li>
 * </ul>
 * </p>
 * 
 * <p>
 * See {@link Formatter#format(String, String, String, FORMAT_TO)} about the
 * overall formatting.
 * </p>
 * 
 * <p>
 * See {@link Formatter#getDefinitionHeader(DefinitionHolder)} about the formatting for
 * the title row of the definition
 * </p>
 * 
 */
public final class Formatter implements IFormatterPreferenceEvents {

    /**
     * <p>Format modes; see {@link Formatter#format(String, String, String, FORMAT_TO)}</p>
     * 
     */
    public enum FORMAT_TO {
        /**
         * Simple text
         */
        NO_FORMAT_SIMPLE_TEXT,
        /**
         * Format to send by email as HTML
         */
        EMAIL, 
        /**
         * Format as HTML
         */
        HTML, 
        /**
         * Format to display on the screen
         */
        SCREEN
    }

    /**
     * Cedilla String
     */
    public static final String CEDILLA = "cedilla";

    /**
     * Abbreviation list checked by {@link #isAbbr_MDA2(String)}
     */
    private static final String ABBR_MDA2[] = { "(a)", "(i)", "(p)", "(r)", "a", "abr", "ac", "ad", "ad-tiv", "aer",
            "af", "agi", "agn", "agr", "aht", "ai", "ain", "alb", "alh", "am", "amer", "an", "anh", "ant", "apc", "are",
            "arf", "arg", "arh", "arp", "art", "as", "asr", "ast", "atm", "av", "ave", "avi", "ard", "arn", "ban", "bd",
            "bg", "bgm", "bis", "blg", "bot", "brph", "buc", "c", "cca", "ccd", "ccr", "cd", "cdp", "cdtp", "cf", "chm",
            "cib", "cig", "cild", "cio", "cj", "cmr", "cnd", "cns", "co", "com", "cop", "cor", "csc", "cscj", "csnp",
            "csnz", "css", "ctm", "cva", "d", "dan", "def", "dep", "dex", "dex-s", "dfnz", "dfr", "dhlf", "dlg", "dm",
            "dmc", "dmn", "dn", "dn3", "dob", "dom", "dp", "dpl", "dpn", "dr", "drr", "dt", "dtp", "dvs", "dz", "e",
            "ea", "ebr", "ecn", "ecp", "eg", "elh", "elt", "ent", "est", "euf", "f", "fam", "far", "fbl", "fc i",
            "fc ii", "fig", "fir", "fit", "fiz", "flz", "fo", "fon", "for", "fpp", "fr", "fr\u00ee", "frm", "frr",
            "f\u0219a", "fzl", "g-d", "ger", "ggf", "glg", "gm\u00ee", "gms", "gmt", "gm\u021b", "gr", "gram",
            "gr\u00ee", "grm", "grz", "hip", "hpu", "i", "\u00eeac", "\u00eeacr", "\u00eeacs", "\u00eeae", "\u00eeaf",
            "\u00eeal", "\u00eeas", "\u00eebrc", "\u00eec", "\u00eecn", "\u00eecp", "\u00eecr", "\u00eecr\u00ee",
            "\u00eecrs", "\u00eecs", "\u00eedt", "\u00eee", "\u00eef", "\u00eefu", "iht", "\u00eel", "\u00eela",
            "\u00eelav", "\u00eelc", "\u00eeljv", "\u00eelpi", "\u00eelpp", "\u00eels", "\u00eelv", "im", "imp", "imt",
            "ind", "inf", "ing", "int", "\u00eenv", "\u00eeoc", "\u00eepbc", "\u00eeppl", "\u00eerc", "\u00eerg", "irn",
            "\u00ees", "\u00eesp", "ist", "it", "\u00eeter", "itm", "iuz", "\u00eevp", "\u00eevr", "jur", "l", "lat",
            "lav", "lc", "lin", "lit", "lituan", "liv", "ljc", "ll", "lm", "log", "lp", "lpl", "lr", "lrc ii",
            "lr\u021b", "ls", "lsg", "lt\u00ee", "ltm", "ltr", "mar", "mat", "mdv", "mec", "med", "mg", "mgm", "mgmr",
            "mgr", "mil", "min", "mit", "ml", "mlg", "mlp", "mls", "mnc", "mol", "mor", "mp", "mpl", "m-rilor", "mrn",
            "ms", "mss", "mtg", "m-\u021bii", "mtp", "mun", "muz", "na", "nav", "nc", "nct", "ned", "neg", "ngr", "nob",
            "np", "nrc", "ns", "o", "olt", "orn", "osri", "pan", "par", "pat", "pbl", "pd", "pes", "pex", "pfm", "pgn",
            "p\u00ee", "pin", "pl", "plg", "pll", "pm", "pn", "pnh", "pol", "pop", "pp", "ppl", "ppr", "pr", "prc",
            "prl", "prli", "prn", "prt", "psa", "psh", "psr", "pre", "reg", "rel", "rep", "ret", "rrm", "rs", "rsm",
            "rtv", "s", "sa", "s\u0103s", "scl", "sd", "\u0219dp", "sec. 20", "sf", "sfa", "\u0219fg", "sfi", "sfn",
            "sfp", "sfpa", "sfs", "sfsa", "sg", "\u0219hp", "si", "sic", "\u0219\u00eec", "\u0219\u00eee",
            "\u0219\u00eef", "sil", "\u0219\u00ees", "sl", "sl\u00ee", "slov", "\u0219lp", "\u0219ls", "slv", "sm",
            "sma", "smf", "smfc", "smi", "smn", "smp", "sms", "sn", "sna", "sni", "snm", "snp", "sns", "sp", "spc",
            "spm", "spt", "srb", "ssp", "sst", "t", "tc", "tc\u00ee", "tcm", "tde", "teh", "tel", "\u021bes", "tew",
            "tex", "timi\u0219oara", "tip", "tlg", "top", "tr", "trs", "trv", "ucm", "ucr", "udp", "udt", "updd", "v",
            "va", "var", "vc", "vcc", "vi", "vim", "vir", "vit", "vp", "vr", "vri", "vrim", "vrp", "vrr", "vrt", "vru",
            "vsl", "vt", "vt(a)", "vta", "vtf", "vti", "vtr", "vtrf", "vtri", "vtrp", "vz", "w", "zid", "zlg" };

    /**
     * Hash set over ABBR_MDA2 for constant-time lookups by isAbbr_MDA2; matching is exact on the
     * lowercased word, so entries with spaces or parentheses only match an identical string.
     */
    private static final Set<String> VALUES_MDA2 = new HashSet<String>(Arrays.asList(ABBR_MDA2));

    /**
     * Abbreviations that are marked automatically when they are followed by a dot
     */
    private static final String ABBR_ENDED_IN_DOT[] = { "a", "abr", "abrev", "abruz", "absol", "ac", "acad", "acc",
            "acomp", "acuz", "ad", "adj", "adj. dem", "adj. nehot", "adj. pr", "adol", "adv", "adv. interog", "aeron",
            "afl", "agric", "agron", "alb", "alim", "alt", "amer", "americ", "anat", "angl", "antic", "aor", "ap",
            "apic", "arab", "arg", "arh", "arheol", "arhit", "aritm", "arom", "art", "astr", "astron", "astur", "aux",
            "av", "ban", "bar", "basar", "bg", "biochim", "biol", "bis", "biz", "bot", "bucov", "c", "c. f", "c. i",
            "c.i", "calabr", "cap", "cat", "ca\u021b", "ceh", "cf", "chim", "cib", "cin", "cinem", "circ", "cit", "cl",
            "com", "comel", "comp", "concr", "cond", "conf", "conj", "conjc\u021b", "conjug", "constr", "cont", "contr",
            "cor", "coregr", "cors", "cosm", "cotid", "cr", "cuman", "cuv", "d", "-d", "d. am", "d. hr", "d.muz",
            "d.pisc", "dalm", "dat", "decen", "decl", "dem", "demogr", "depr", "der", "de\u021b", "dial", "dim",
            "din lat", "dobr", "doc", "dr", "ebr", "ec", "ec. pol", "echiv", "ed", "electron", "elem", "elt", "encl",
            "engad", "engl", "entom", "er", "esper", "et", "et. nec", "eufem", "ev. med", "ev.z", "ex", "expl", "expr",
            "expr. mag", "ext", "f", "fact", "fag", "fam", "farm", "fem", "fg", "fig", "fil", "filol", "filos", "filoz",
            "fin", "fiz", "fiziol", "fl", "folc", "fon", "fot", "fr", "friul", "friz", "g", "g.-d", "gal", "gaz. lit",
            "gen", "genet", "genov", "geogr", "geol", "geom", "ger", "germ", "glum", "gr", "gram", "greg", "h", "hort",
            "hot", "hz", "i", "\u00ee. hr", "i.b", "\u00ee.e.n", "id", "iht", "i", "ii", "iii", "iv", "v", "vi", "vii",
            "imp", "imper", "imperf", "impers", "impr", "ind", "indef", "indoeurop", "inf", "inform", "ins", "instr",
            "int", "inter", "interj", "interog", "intl", "intr", "intranz", "\u00eenv", "\u00eenv. ec", "invar", "ir",
            "iron", "ist", "istr", "it", "izv", "jap", "jud", "jur", "k", "l", "lat", "lat. lit", "lat. m", "lat. med",
            "lat. pop", "lat. t", "lat. vulg", "lec", "lingv", "lit", "livr", "loc", "loc. adj",
            "loc. adj. \u0219i adv", "loc. adv", "loc. conj", "loc. conjc\u021b", "loc. pr", "loc. prep", "loc. s",
            "loc. vb", "log", "logud", "lomb", "longob", "luc", "m", "m. at", "m. gr", "m. m. ca perf", "m.m.c.p",
            "mag", "magh", "mar", "maram", "mat", "mat. de constr", "max", "mec", "med", "med. vet", "megl", "met",
            "metal", "metr", "microbiol", "mil", "milen", "milit", "min", "mitol", "mod", "mold", "mr", "mss",
            "multigr", "munt", "muz", "n", "n. pr", "n.n", "napol", "neacc", "neart", "neg", "nehot", "neol", "ngr",
            "nom", "nr", "nr. at", "num", "num. card", "num. ord", "numism", "ob", "obs", "oc", "occid", "olt",
            "onomat", "op", "opt", "orch", "ord", "orient", "ornit", "p", "p. anal", "p. ext", "p. f", "p. gener",
            "p. restr", "p. t", "part", "peior", "pen", "per", "perf", "perf. c", "perf. s", "pers", "pict", "piem",
            "pl", "pod", "poet", "poitev", "pol", "polif", "pop", "port", "pos", "pr", "pref", "prelucr", "prep",
            "prez", "prez. conj", "prez. ind", "prim-min", "prof. univ", "pron", "pron. dem", "pron. interog.-rel",
            "pron. nehot", "pron. pers", "prov", "prst", "psih", "pub", "q", "r.l", "r.lit", "rad", "refl",
            "refl. impers", "refl. pas", "refl. recipr", "reg", "rel", "-rel", "rep", "retor", "rom", "rov", "rus",
            "rut", "s", "s. f", "s. m", "s. n", "s. pr", "\u0219.a", "s.f", "s.m", "s.n", "salent", "s\u0103pt",
            "sarak", "sard", "s\u0103s", "sav", "sax", "sb", "sc", "\u0219c", "scr", "sec", "sf", "sg", "sg.tant",
            "sic", "sicil", "silv", "simb", "simf", "sin", "sing", "sint", "sl", "slav", "slov", "sociol", "sp", "spec",
            "spect", "srb", "\u0219t", "stg", "str", "subst", "suf", "supr", "t", "t\u0103t", "tc", "tehn", "tel",
            "telec", "temp", "teol", "terit", "text", "\u021big", "tipogr", "top", "tosc", "tox", "tr", "trans",
            "transilv", "tranz", "tranz. fact", "ucr", "unipers", "urb", "v", "v. c", "v. i", "v. r", "v. sl", "v. t",
            "var", "vb", "vcl", "vegl", "ven", "verb", "vf", "viit", "vl", "voc", "vol", "vulg", "z", "zool" };

    /**
     * Hash set over ABBR_ENDED_IN_DOT, used by isAbbr; repeated entries in the array, such as "i",
     * which appears twice, collapse into one member.
     */
    private static final Set<String> VALUES = new HashSet<String>(Arrays.asList(ABBR_ENDED_IN_DOT));

    /**
     * Created lazily by getPreferences, which also stores it here, so the rest of the class reads
     * preferences through getPreferences.
     */
    private FormatterPreferences preferences;
    /**
     * Maps each source key to its display name as read from the database, and is not modified
     * afterwards; stays null until a read succeeds, which is exactly what
     * areSourcesFromLocalDatabaseEmpty tests.
     */
    private HashMap<String, String> sourcesAsHashMapRaw;
    /**
     * Static, so it is shared by every Formatter instance and holds whatever the instance that
     * last ran correctSourcesAccordingToDia built; this is what lets the static getSource work
     * without an instance.
     */
    private static HashMap<String, String> sourcesAsHashMapWithCorrectDia;

    /**
     * Output text of the formatting in progress; every offset pushed onto the codesHt stacks is an
     * index into this builder.
     */
    private StringBuilder sb;
    /**
     * One stack of builder offsets per code, filled in pairs (start, then end) while the
     * definition is copied, and drained by applyCodesToSpannable.
     */
    private Hashtable<CODES, Stack<Integer>> codesHt;
    String[] abbr = { "" };

    /**
     * Each code object gets this formatter and also serves as its own key in codesHt, so the same
     * instances must be used for pushing offsets and for applying them.
     */
    private CODES CODES_AT = new AT(this);
    private CODES CODES_DIAMOND_BLACK = new DIAMOND_BLACK(this);
    private CODES CODES_DIAMOND_WHITE = new DIAMOND_WHITE(this);
    private CODES CODES_DOLLAR = new DOLLAR(this);
    private CODES CODES_SUB = new SUB(this);
    private CODES CODES_SUP = new SUP(this);
    private CODES CODES_ABBR = new ABBR(this);
    private CODES CODES_ABBR_AUTOMATIC = new ABBR_AUTOMATIC(this);
    private CODES CODES_ACCENT_TONIC = new ACCENT_TONIC(this);
    /**
     * Sets the order in which applyCodesToSpannable hands ranges to the codes, and the key set for
     * which initializeStringBuilderAndCodesForNewFormatting creates stacks; a code left out of
     * this array gets no stack, so pushing to it would fail.
     */
    private CODES[] codes = { CODES_ABBR, CODES_ABBR_AUTOMATIC, CODES_AT, CODES_DIAMOND_BLACK, CODES_DIAMOND_WHITE, CODES_DOLLAR,
            CODES_SUB, CODES_SUP, CODES_ACCENT_TONIC };

    /**
     * Callback from IFormatterPreferenceEvents: rebuilds the static corrected source map so
     * displayed source names follow the current diacritics setting.
     */
    @Override
    public void onAfterChangeDiacritics() {
        correctSourcesAccordingToDia();
    }

    /**
     * <p>
     * Initialize the Formatter; set the current fields, and read the values
     * from {@linkplain SQL}
     * </p>
     * 
     * @param context
     *            the context (to read the database files)
     * @param language
     *            the language for the definition
     * @param diacritics
     *            the diacritics mode; {@link #CEDILLA} replaces the comma-below
     *            «Ș» and «Ț» with their cedilla forms
     */
    public Formatter(Context context, String language, String diacritics, CardinalPoint cardinalPoint, String fontFamilyName,
            Typeface fontFamilyTypeface, int fontSize, Themes theme, int themeAccentColor, String emailDefinitionPostfix,
            String urlOfficialToAdrianvintuCom, boolean allowMultiPlayMoaraSounds, boolean allowMultiPlayMoaraSpringSounds,
            boolean isMoaraLeftInLandscapeMode, boolean allowDownloadOfImagesInWordOfTheDay, boolean enableAlarms,
            boolean wotdRoundedCorners, boolean shouldDownloadImagesInWordOfTheMoment, boolean wotmRoundedCorners,
            boolean showExtraDeleteButton, boolean showPageIndicators, boolean showLeftVerticalMenu, boolean showRightVerticalMenu,
            boolean enableAlarmForBlog, int widgetRandomWordFontSize, boolean widgetRandomWordRoundedCorners, int widgetWotDFontSize,
            boolean widgetWotDRoundedCorners, boolean widgetRandomWordAllowWakeLock) {

        // Loads only the raw source map; the diacritics-corrected static map that getSource reads
        // is built separately by correctSourcesAccordingToDia.
        this.readSourcesFromLocalDatabase(context);

        // getPreferences creates the FormatterPreferences bound to this formatter and stores it in
        // the field, so the setters below fill that stored object.
        FormatterPreferences preferences = this.getPreferences();
        preferences.setLanguage(language);
        preferences.setDiacritics(diacritics);
        preferences.setMicrophonePosition(cardinalPoint);
        preferences.setFontFamilyName(fontFamilyName);
        preferences.setFontFamilyTypeface(fontFamilyTypeface);
        preferences.setFontSize(fontSize);
        preferences.setTheme(theme);
        preferences.setThemeAccentColor(themeAccentColor);
        preferences.set_email_definition_postfix(emailDefinitionPostfix);
        preferences.set_url_official_to_adrianvintu_com(urlOfficialToAdrianvintuCom);
        preferences.setMoaraSounds(allowMultiPlayMoaraSounds);
        preferences.setSpanzuratoareaSounds(allowMultiPlayMoaraSpringSounds);
        preferences.setSpanzuratoareaVisibility(isMoaraLeftInLandscapeMode);
        preferences.setWotdShouldDownloadImages(allowDownloadOfImagesInWordOfTheDay);
        preferences.setWotdShouldNotify(enableAlarms);
        preferences.setWotdRoundedCorners(wotdRoundedCorners);
        preferences.setWotmShouldDownloadImages(shouldDownloadImagesInWordOfTheMoment);
        preferences.setWotmRoundedCorners(wotmRoundedCorners);
        preferences.setShowExtraDeleteButton(showExtraDeleteButton);
        preferences.setShowPageIndicator(showPageIndicators);
        preferences.setShowLeftVerticalMenu(showLeftVerticalMenu);
        preferences.setShowRightVerticalMenu(showRightVerticalMenu);
        preferences.setBlogShouldNotify(enableAlarmForBlog);
        preferences.setWidgetRandomWordFontSize(widgetRandomWordFontSize);
        preferences.setWidgetRandomWordRoundedCorners(widgetRandomWordRoundedCorners);
        preferences.setWidgetWotDFontSize(widgetWotDFontSize);
        preferences.setWidgetWotDRoundedCorners(widgetWotDRoundedCorners);
        preferences.setWakeLock(widgetRandomWordAllowWakeLock);
        
        // Assigns the same object getPreferences already stored.
        this.preferences = preferences;
    }

    /**
     * <p>Re-read sources if needed</p>
     * 
     * @param context the context
     */
    public void readSourcesFromLocalDatabaseIfRequired(Context context) {
        // Only a missing raw map triggers a reload; once a map is loaded it is kept for the life
        // of the instance.
        if (this.areSourcesFromLocalDatabaseEmpty()) {
            this.readSourcesFromLocalDatabase(context);
            
            // A freshly read raw map has no diacritics applied, so the corrected copy is rebuilt;
            // if the read failed, the raw map is still null and this call returns at once.
            correctSourcesAccordingToDia();
        }
    }
    
    /**
     * Reads the source table at most once per instance: a non-null raw map returns early, and a
     * missing or unreadable database file leaves the map null so that a later
     * readSourcesFromLocalDatabaseIfRequired call tries again.
     */
    public void readSourcesFromLocalDatabase(Context context) {
        if (this.sourcesAsHashMapRaw != null) {
            return;
        }
        SQL sql = new SQL(context);
        // The database file location comes from the app settings under dict_location_key, not from
        // FormatterPreferences.
        sql.databaseFilePath = new PreferencesHelper(context).get(R.string.dict_location_key);
        if (sql.databaseFileExistsAndIsReadable()) {
            sourcesAsHashMapRaw = sql.readSourcesFromLocalDatabase();
        }
        // The SQL helper is shut down whether or not the file could be read.
        sql.shutDown();

    }

    /**
     * The first call builds the preferences object with this formatter as its owner; later calls
     * return that same object.
     */
    public FormatterPreferences getPreferences() {
        if (this.preferences == null) {
            this.preferences = new FormatterPreferences(this);
        }
        return preferences;
    }

    /**
     * True until a database read has produced a map, even if that map turned out to have no
     * entries.
     */
    public boolean areSourcesFromLocalDatabaseEmpty() {
        return this.sourcesAsHashMapRaw == null;
    }

    /*
     * <p>Copies the raw sources and applies the diacritics preference to them</p>
     */
    public void correctSourcesAccordingToDia() {
        // Without raw sources there is nothing to correct, and any earlier static map stays as it
        // was.
        if (this.sourcesAsHashMapRaw == null) {
            return;
        }
        // Works on a copy, so the raw map keeps its original letters and a later switch of
        // diacritics can start again from them.
        sourcesAsHashMapWithCorrectDia = new HashMap<String, String>(this.sourcesAsHashMapRaw);

        // Changing values through entry.setValue is not a structural change, so it is allowed
        // while iterating the HashMap.
        for (Map.Entry<String, String> entry : sourcesAsHashMapWithCorrectDia.entrySet()) {
            entry.setValue(this.replaceCedilla(entry.getValue()));
        }
    }

    /**
     * <p>Gets the source for a key</p>
     * 
     * @param key
     *            the key to get the value for (e.g. "dex"); a key starting with
     *            "_" is returned without that prefix
     * @return the value (e.g. DEX) or an empty string if missing (never null)
     */
    public static String getSource(String key) {
        // A key with a leading underscore carries its own display text, e.g. "_DEX" gives "DEX";
        // this check comes before the map check, so it works even when no sources were loaded.
        if (key != null && key.startsWith("_")) {
            return key.substring(1);
        }

        // With no corrected map, nothing can be looked up, so every key without an underscore
        // yields an empty string.
        if (sourcesAsHashMapWithCorrectDia == null) {
            return "";
        }
        if (key == null || key.length() == 0) {
            return "";
        }

        String value;

        if (key.startsWith("_")) {
            value = key.substring(1);
        } else {
            value = sourcesAsHashMapWithCorrectDia.get(key);
        }

        // Unknown keys and keys mapped to an empty string both give "", so callers test for ""
        // rather than null.
        if (value == null || value.equals("")) {
            return "";
        }

        return value;
    }

    /**
     * Resets the shared per-formatting state; fresh stacks mean offsets left over from a previous
     * definition, including an unmatched one, never reach the next.
     */
    private void initializeStringBuilderAndCodesForNewFormatting() {
        // 3000 characters is only the starting capacity; the builder grows as needed.
        sb = new StringBuilder(3000);
        codesHt = new Hashtable<CODES, Stack<Integer>>(codes.length);
        for (CODES code : codes) {
            // One empty stack per entry of codes, each given room for 300 offsets up front.
            codesHt.put(code, new Stack<Integer>());
            codesHt.get(code).ensureCapacity(300);
        }
    }

    /**
     * Same result as formatStartSSB, returned as a SpannableString with the spans kept.
     */
    private SpannableString formatStart(String _definition, String todayInfo, String _sourceKey, String extraText, FORMAT_TO format_to) {
        return SpannableString.valueOf(formatStartSSB(_definition, todayInfo, _sourceKey, extraText, format_to));
    }

    /**
     * <p>Format a definition</p>
     * 
     * @param _definition the definition itself (with formatting codes)
     * @param todayInfo extra text added after the source when not formatting for the screen; pass null to avoid
     * @param _sourceKey the simple source (e.g. "dex")
     * @param extraText if more text need to be added after the definition (e.g. an email signature); pass null to avoid
     * @param format_to how to format the definition, see modes ({@link FORMAT_TO})
     * @return the formatted SpannableStringBuilder
     */
    public SpannableStringBuilder formatStartSSB(String _definition, String todayInfo, String _sourceKey, String extraText,
            FORMAT_TO format_to) {
        // Must run first, because the steps below append to the sb and stacks it creates.
        initializeStringBuilderAndCodesForNewFormatting();
        // _definition must not be null: line breaking returns null for null, and the builder then
        // calls length() on it.
        buildStringBuilderAndCodesForDefinition(addNewLinesWherePossible(_definition), _sourceKey);

        // Only non-screen output carries the source name, as a bracketed last row.
        if (format_to != FORMAT_TO.SCREEN) {
            addSourceInBrackets(_sourceKey);
        }

        // todayInfo goes after the source, set off by a blank line; it is ignored on screen and
        // when null or empty.
        if (format_to != FORMAT_TO.SCREEN && todayInfo != null && todayInfo.length() > 0) {
            sb.append("\n\n" + todayInfo);
        }

        // extraText is appended with no separator, so any spacing has to be part of the text
        // itself.
        if (extraText != null) {
            sb.append(extraText);
        }

        // The stacked offsets index sb, and this builder starts with the same text, so they can be
        // applied to it directly.
        SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());        
        applyCodesToSpannable(ssb, format_to);

        // Finds the first newline; i ends at ssb.length() when there is none.
        int i;
        for (i = 0; i < ssb.length(); i++) {
            if (ssb.charAt(i) == '\n') {
                break;
            }
        }

        // Requires a newline after position 0, which also guarantees at least two characters for
        // the look-back below; e.g. "casa\n." becomes "casa.", while "casa." on its own is left as
        // is.
        if (i > 0 && i != ssb.length()) {
            final char lastChar = ssb.charAt(ssb.length() - 1);
            final char previousLastChar = ssb.charAt(ssb.length() - 2);
            if (lastChar == '.' && previousLastChar == '\n') { // join a trailing dot that stands
                                                               // alone on the last line
                                                               // to the line before
                ssb.delete(ssb.length() - 2, ssb.length() - 1);
            }
        }

        return ssb;
    }

    /**
     * <p>Format a definition</p>
     * 
     * @param _definition the definition itself (with formatting codes)
     * @param todayInfo extra text added after the source when not formatting for the screen; pass null to avoid
     * @param _sourceKey the simple source (e.g. "dex")
     * @param format_to how to format the definition, see modes ({@link FORMAT_TO})
     * @return the formatted SpannableString
     */
    public SpannableString format(String _definition, String todayInfo, String _sourceKey, FORMAT_TO format_to) {
        // For HTML, Html.toHtml turns the spans into markup, and that markup string is wrapped as
        // plain text with no spans.
        if (FORMAT_TO.HTML.equals(format_to)) {
            SpannableString html = formatStart(_definition, todayInfo, _sourceKey, null, FORMAT_TO.HTML);
            return new SpannableString(Html.toHtml(html));
        } else if (FORMAT_TO.EMAIL.equals(format_to)) {
            // Email text is formatted in HTML mode, so the codes receive HTML rather than EMAIL,
            // and the email postfix is appended as extraText after the source and todayInfo.
            SpannableString s = formatStart(_definition, todayInfo, _sourceKey, getPreferences().get_email_definition_postfix(),
                    FORMAT_TO.HTML);

            { // make the official URL a link
                String official_URL = getPreferences().get_url_official_to_adrianvintu_com();
                // Only the first occurrence of the official URL becomes a link, and the result
                // stays a spannable rather than an HTML string.
                int pos = s.toString().indexOf(official_URL);
                if (pos >= 0) {
                    s.setSpan(new URLSpan(official_URL), pos, pos + official_URL.length(), 33);
                }
            }

            return s;
        }
        // SCREEN and NO_FORMAT_SIMPLE_TEXT reach formatStart unchanged; NO_FORMAT_SIMPLE_TEXT
        // still gets the source and todayInfo, since only SCREEN skips them.
        return formatStart(_definition, todayInfo, _sourceKey, null, format_to);
    }

    /**
     * <p>Formats the line header</p>
     * 
     * <p>Cuts out the source, plural, etc; just formats the header line</p>
     * 
     * @param holder The holder
     * 
     * @return the ssb header formatted; the passed holder should retain its status
     * 
     * @see Formatter#getDefinitionHeader(String, String)
     */
    public SpannableStringBuilder getDefinitionHeader(DefinitionHolder holder) {
        // Reads only the holder's definition and source; the holder itself is not changed.
        return getDefinitionHeader(holder.definition, holder.source);
    }

    /**
     * <p>
     * Formats the line header: the first line of the lowercased definition, cut at
     * the first space, dash or comma, without colors and styles
     * </p>
     * 
     * @param definition
     *            the definition (any formatting present)
     * @param source
     *            the associated source key
     * 
     * @return an SSB with the cleared format.
     */
    private SpannableStringBuilder getDefinitionHeader(String definition, String source) {
        // Lowercasing happens before formatting, so every letter of the header comes out
        // lowercase, while marker characters pass through as they are.
        definition = definition.toLowerCase();

        // Formatted for the screen, so no source or todayInfo is added; the same newline insertion
        // and first-row split as for a full definition apply, and they put the heading on the
        // first line.
        final SpannableStringBuilder scf = formatStartSSB(definition, null, source, null, FORMAT_TO.SCREEN);

        // consider only first line
        int i = 0;
        // Keeps the text up to the first carriage return or newline; a single-line result is left
        // whole.
        for (; i < scf.length(); i++) {
            final char c = scf.charAt(i);
            if (c == '\r' || c == '\n') {
                scf.delete(i, scf.length());
                break;
            }
        }

        // cut at the first space, dash or comma from the fourth character on
        for (i = 3; i < scf.length(); i++) {
            final char c = scf.charAt(i);
            switch (c) {
                case ' ':
                case '-':
                case ',':
                    // After the delete the length equals i, so the loop ends at this first match;
                    // e.g. "casă, case" is cut to "casă". The scan starts at index 3, so the first
                    // three characters are never cut.
                    scf.delete(i, scf.length());
            }
        }

        // Color spans and bold or italic style spans from the codes are removed; spans of other
        // types stay on the header.
        ForegroundColorSpan[] cols = scf.getSpans(0, scf.length(), ForegroundColorSpan.class);
        for (i = 0; i < cols.length; i++) {
            scf.removeSpan(cols[i]);
        }

        StyleSpan[] spans = scf.getSpans(0, scf.length(), StyleSpan.class);
        for (i = 0; i < spans.length; i++) {
            scf.removeSpan(spans[i]);
        }

        return scf;
    }

    /**
     * Maps comma-below Ș, ș, Ț and ț to their cedilla forms only when the diacritics preference
     * equals CEDILLA; any other setting returns the text as given, and null stays null.
     */
    public String replaceCedilla(String text) {
        if (text == null) {
            return null;
        }
        if (!getPreferences().getDiacritics().equals(CEDILLA)) {
            return text;
        }
        int len = text.length();
        final StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '\u0218':
                    sb.append('\u015e');
                    break;
                case '\u0219':
                    sb.append('\u015f');
                    break;
                case '\u021a':
                    sb.append('\u0162');
                    break;
                case '\u021b':
                    sb.append('\u0163');
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * <p>Cleans a word (as string) for the purpose of use inside a widget</p>
     */
    public String cleanWordForWidget(String word) {
        // Null passes through as null.
        if (word == null) {
            return null;
        }

        // The preference is read once per call rather than once per character.
        final boolean is_cedilla = getPreferences().getDiacritics().equals(CEDILLA);
        // Lowercasing comes first, so an uppercase accented vowel such as 'Á' reaches the switch
        // as 'á' and is folded to 'a'.
        word = word.trim().toLowerCase();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            switch (c) {
                case '\u00e1':
                    sb.append('a');
                    break;
                case '\u00e9':
                    sb.append('e');
                    break;
                case '\u00ed':
                    sb.append('i');
                    break;
                case '\u00f3':
                    sb.append('o');
                    break;
                case '\u00fa':
                    sb.append('u');
                    break;
                case '\u0218':
                    if (is_cedilla) {
                        sb.append('\u015e');
                    } else {
                        sb.append(c);
                    }
                    break;
                case '\u0219':
                    if (is_cedilla) {
                        sb.append('\u015f');
                    } else {
                        sb.append(c);
                    }
                    break;
                case '\u021a':
                    if (is_cedilla) {
                        sb.append('\u0162');
                    } else {
                        sb.append(c);
                    }
                    break;
                case '\u021b':
                    if (is_cedilla) {
                        sb.append('\u0163');
                    } else {
                        sb.append(c);
                    }
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        String wordCleaned = sb.toString();

        // Removes any run of leading '*' and '?' characters; e.g. "  *?Cása " becomes "casa".
        while (wordCleaned.startsWith("*") || wordCleaned.startsWith("?")) {
            wordCleaned = wordCleaned.substring(1);
        }
        return wordCleaned;
    }

    /**
     * <p>
     * Converts a word to a format for search by removing its digits
     * </p>
     */
    public static String cleanWordForSearchRemoveDigitsOnly(String s) {
        if (s == null) {
            return null;
        }
        if (s.length() == 0) {
            return s;
        }

        // Without the Unicode flag, "[\\d]" in Java matches only ASCII 0 to 9; e.g. "casă2"
        // becomes "casă".
        return s.replaceAll("[\\d]", "");
    }

    /**
     * <p>
     * Converts a word to a format for search
     * </p>
     */
    public static String cleanWordForSearch(String s) {
        // Keeps ă, â, î and the s and t letters with comma or cedilla instead of folding them to
        // plain letters.
        return cleanWordForSearch(s, false);
    }

    /**
     * <p>
     * Converts a word to a format for search
     * </p>
     */
    public static String cleanWordForSearch(String s, boolean plainLetters) {
        if (s == null) {
            return null;
        }
        if (s.length() == 0) {
            return s;
        }

        // Trimmed and lowercased before mapping; each character below is then kept, mapped or
        // dropped.
        final String result = s.trim().toLowerCase();
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            // ASCII letters and the characters ?, *, . and - are kept as they are.
            if ((c >= 'a' && c <= 'z') || (c == '?' || c == '*' || c == '.' || c == '-')) {
                sb.append(c);
            } else if (c == '+') {
                if (i == result.length() - 1) {
                    sb.append('~');
                }
            } else if (c == ' ') {
                sb.append(' ');
            } else {
                // letters not listed here are dropped
                switch (c) {
                    case '\u00c1':
                    case '\u00e1':
                    case '\u00e4':
                    case '\u1ea4':
                    case '\u1ea5':
                    case '\u1eae':
                    case '\u1eaf':
                        sb.append('a');
                        break;
                    case '\u00c9':
                    case '\u00e9':
                    case '\u0115':
                        sb.append('e');
                        break;
                    case '\u00cd':
                    case '\u00ed':
                    case '\u012d':
                        sb.append('i');
                        break;
                    case '\u00ce':
                    case '\u00ee':
                    case '\u0129':
                        // With plainLetters this letter is folded to plain i; otherwise it is kept
                        // with its mark, as are the â, ă, s and t groups below.
                        if (plainLetters) {
                            c = 'i';
                        }
                        sb.append(c);
                        break;
                    case '\u00d3':
                    case '\u00f3':
                    case '\u00f6':
                        sb.append('o');
                        break;
                    case '\u00da':
                    case '\u00fa':
                    case '\u00fc':
                    case '\u016d':
                        sb.append('u');
                        break;
                    case '\u00e2':
                    case '\u0103':
                        if (plainLetters) {
                            c = 'a';
                        }
                        sb.append(c);
                        break;
                    case '\u015e':
                    case '\u015f':
                    case '\u0218':
                    case '\u0219':
                        if (plainLetters) {
                            c = 's';
                        }
                        sb.append(c);
                        break;
                    case '\u0162':
                    case '\u0163':
                    case '\u021a':
                    case '\u021b':
                        if (plainLetters) {
                            c = 't';
                        }
                        sb.append(c);
                        break;
                    // Lowercase Cyrillic letters are transliterated to Latin, one to four letters
                    // each.
                    case '\u0430':
                        sb.append('a');
                        break;
                    case '\u0431':
                        sb.append('b');
                        break;
                    case '\u0432':
                        sb.append('v');
                        break;
                    case '\u0433':
                        sb.append('g');
                        break;
                    case '\u0434':
                        sb.append('d');
                        break;
                    case '\u0435':
                        sb.append('e');
                        break;
                    case '\u0436':
                        sb.append("zh");
                        break;
                    case '\u0437':
                        sb.append('z');
                        break;
                    case '\u0438':
                        sb.append('i');
                        break;
                    case '\u0439':
                        sb.append('j');
                        break;
                    case '\u043a':
                        sb.append('k');
                        break;
                    case '\u043b':
                        sb.append('l');
                        break;
                    case '\u043c':
                        sb.append('m');
                        break;
                    case '\u043d':
                        sb.append('n');
                        break;
                    case '\u043e':
                        sb.append('o');
                        break;
                    case '\u043f':
                        sb.append('p');
                        break;
                    case '\u0440':
                        sb.append('r');
                        break;
                    case '\u0441':
                        sb.append('s');
                        break;
                    case '\u0442':
                        sb.append('t');
                        break;
                    case '\u0443':
                        sb.append('u');
                        break;
                    case '\u0444':
                        sb.append('f');
                        break;
                    case '\u0445':
                        sb.append('h');
                        break;
                    case '\u0446':
                        sb.append("ts");
                        break;
                    case '\u0447':
                        sb.append("ch");
                        break;
                    case '\u0448':
                        sb.append("sh");
                        break;
                    case '\u0449':
                        sb.append("shch");
                        break;
                    case '\u044b':
                        sb.append('y');
                        break;
                    case '\u044d':
                        sb.append('e');
                        break;
                    case '\u044e':
                        sb.append("yu");
                        break;
                    case '\u044f':
                        sb.append("ya");
                        break;
                    case '\u0451':
                        sb.append("yo");
                        break;
                    // Digits and characters not kept above end here and vanish; e.g. "casa2" gives
                    // "casa".
                    default:
                        break;
                }
            }
        }
        
        // E.g. "A mânca+" gives "mânca~", or "manca~" with plainLetters.
        String result2 = sb.toString();
        if (result2.startsWith("a ")) { // drop the leading infinitive marker
            result2 = result2.substring(2);
        }
        // Each replace is a single left-to-right pass, so "**" becomes "*" but "***" only becomes
        // "**".
        result2 = result2.replace("**", "*");
        result2 = result2.replace("??", "?");
        return result2;
    }

    /**
     * Builds a definition holder from the first item of a JSON list whose items map "definition"
     * and "source" to strings; the HTML definition is turned back into marker codes so the usual
     * formatting can read it. The list must have at least one item.
     */
    public static DefinitionHolder jsonHtmlToDefinitionHolder(String jsonListAfterHtml, String query) {
        final List<?> ls = Json.getList(jsonListAfterHtml);
        @SuppressWarnings("unchecked")
        Map<String, String> item = (Map<String, String>) ls.get(0);
        String definitionAfterHtml = item.get("definition");
        String definition = htmlToDbText(definitionAfterHtml);

        // The leading underscore makes getSource return the text itself without a database lookup;
        // parenthesized parts are removed first.
        String sourceWithCodes = "_" + Formatter.removeTextBetweenParentheses(item.get("source")).trim();

        // For an underscore key getSource returns the rest, so this is "" only when removing
        // parentheses and trimming left nothing; e.g. the source "(abc)" falls back to "_(abc)".
        if (Formatter.getSource(sourceWithCodes).equals("")) {
            sourceWithCodes = "_" + item.get("source");
        }

        // The id, word and the other non-text arguments are fixed values; only the definition and
        // source come from the JSON item.
        DefinitionHolder holder = new DefinitionHolder(1L, "someword", definition, null, -1L, sourceWithCodes);
        return holder;
    }

    /**
     * The regex is greedy, so it removes everything from the first '(' to the last ')' within a
     * line: "A (x) B (y)" becomes "A ". A '(' and ')' on different lines are not matched, because
     * '.' does not match line breaks.
     */
    public static String removeTextBetweenParentheses(String nakedSource) {
        String regex = "(\\(.*\\))";
        return nakedSource.replaceAll(regex, "");
    }

    /**
     * <p>From an html-like text to the database formatting codes.</p>
     */
    public static String htmlToDbText(String definitionAfterHtml) {
        // Turns HTML back into the codes read by buildStringBuilderAndCodesForDefinition. <b>
        // becomes '@', <i> becomes '$', <sup> becomes '^' and <sub> becomes '_', and the two
        // diamond entities become "**" and "*". The abbr, p, span and a tags are stripped. "&gt;"
        // is decoded only after the tags are stripped.
        String s = //
                definitionAfterHtml
                        .replaceAll("(&#x2013;)", "-")
                        .replaceAll("(&#x2666;?)", "**")
                        .replaceAll("(&#x25ca;?)", "*")
                        .replaceAll("(&lt;)", "<")
                        .replaceAll("(<b>)", "@")
                        .replaceAll("(</b>)", "@")
                        .replaceAll("(<i>)", "\\$")
                        .replaceAll("(</i>)", "\\$")
                        .replaceAll("(<i>)", "\\$")
                        .replaceAll("(</i>)", "\\$")
                        .replaceAll("(<sup>)", "^")
                        .replaceAll("(</sup>)", "")
                        .replaceAll("(<sub>)", "_")
                        .replaceAll("(</sub>)", "")
                        .replaceAll("(<abbr ([^>])*>)", "")
                        .replaceAll("(</abbr>)", "")
                        .replaceAll("(<p ([^>])*>)", "")
                        .replaceAll("(</p>)", "")
                        .replaceAll("(<span ([^>])*>)", "")
                        .replaceAll("(</span>)", "")
                        .replaceAll("(<a ([^>])*>)", "")
                        .replaceAll("(</a>)", "")
                        .replaceAll("(<span ([^>])*>)", "")
                        .replaceAll("(</span>)", "")

                        .replaceAll("(&#13;)", "")
                        .replaceAll("(&gt;)", ">")
                        .replaceAll("(&lt;)", "<")

                ;
        // Entities not listed above, such as &amp;, are left as they are.
        return s;
    }

    /**
     * Removes link tags but keeps the link text; only opening tags with a space after "a", that is
     * with attributes, are matched.
     */
    public static String htmlRemoveLinks(String input) {
        return input
                .replaceAll("(<a ([^>])*>)", "")
                .replaceAll("(</a>)", "");
    }

    // peeks a usable word
    private String peekWord(int initialI, String s) {
        String cPeek = "";
        for (int i = initialI; i < s.length(); i++) {
            char c = s.charAt(i);

            // A digit or '(' ends the word without a separator and returns what was collected so
            // far.
            if (Character.isDigit(c) || c == '(') {
                break;
            }

            switch (c) {
                case '@':
                case '#':
                case '$':
                case '}':
                    // Marker characters are left out, so "$adj.$ x" peeks as "adj.".
                    break; // skip extra chars
                case ' ':
                case ',':
                    // A space or comma ends the word; starting on one returns "".
                    return cPeek;
                default:
                    cPeek += c;
                    break;
            }
        }
        return cPeek;
    }

    // remove (cut out) the extra nonsense from the final definition (like -, etc).
    private String removeExtraPartsFromDefinition(String r) {
        // Only the first matching ending is trimmed; e.g. "casa - @" becomes "casa@", and a row
        // that is only "-" becomes "".
        if (r.equals("")) {
            return r; // nothing to cut there
        } else if (r.endsWith(" - @")) {
            r = r.substring(0, r.length() - 4) + "@";
        } else if (r.endsWith(" - ")) {
            r = r.substring(0, r.length() - 3);
        } else if (r.endsWith(" -")) {
            r = r.substring(0, r.length() - 2);
        } else if (r.trim().equals("- @")) {
            r = "@";
        } else if (r.trim().equals("-")) {
            r = "";
        }
        // Every path then turns embedded newlines into spaces and trims, so the result is a single
        // row.
        return r.replace('\n', ' ').trim();
    }

    /**
     * Appends the source as its own bracketed last row, e.g. "\n[DEX]"; keys that resolve to ""
     * add nothing, and formatStartSSB does not use the returned string.
     */
    private String addSourceInBrackets(String source) {
        source = getSource(source);

        if (source == null || source.equals("")) { // skip
            return null;
        }

        String sourceEntry = "\n[" + source + "]";
        sb.append(sourceEntry);
        return sourceEntry;
    }

    /**
     * Ranges come off the stack in reverse: each start was pushed before its end, so the end pops
     * first.
     */
    private void applyCodesToSpannable(Spannable ss, CODES cd, FORMAT_TO format_to) {
        Stack<Integer> stack = codesHt.get(cd);
        if (stack.isEmpty()) { // return silently
            return;
        }

        if (stack.size() % 2 != 0) { // drop an unmatched code
            stack.pop();
        }

        // With pushes s1, e1, s2, e2, the ranges are applied as (s2, e2), then (s1, e1); after the
        // top of an odd stack is dropped, the rest still pair up from the bottom.
        while (!stack.isEmpty()) {
            int end = stack.pop();
            int start = stack.pop();
            cd.format(ss, start, end, format_to);
        }
    }

    /**
     * Each code's ranges are applied in the order of the codes array.
     */
    private void applyCodesToSpannable(Spannable ss, FORMAT_TO format_to) {
        for (CODES cd : codes) {
            applyCodesToSpannable(ss, cd, format_to);
        }
    }

    private String addNewLinesWherePossible(String r) {
        if (r == null) {
            return null;
        }

        // new line at separate points
        r = r
                .replaceAll("([^a-zA-Z_@$^][\\d]+\\.)", "\n$1")
                .replaceAll("(- @[\\d]+\\.@)", "\n$1")
                .replaceAll("([^a-zA-Z_@$^]@[\\d]+\\.@)", "\n$1")
                .replaceAll("([^a-zA-Z_@$^(]@[\\d]+@)", "\n$1")
                .replaceAll("([^a-zA-Z_@$^(]@[\\d]+\\-[\\d]+@)", "\n$1")
                .replaceAll("( [\\d]+\\))", "\n$1")
                .replaceAll("(@[a-z]\\)@)", "\n$1")

                .replaceAll("[^\\p{L}\\p{M}_@$^](I+\\.)", "\n$1")
                .replaceAll("(@I+\\.)", "\n$1")
                .replaceAll("(@I+@ )", "\n$1")
                .replaceAll("(@I?V\\.)", "\n$1")
                .replaceAll("(@I?V@)", "\n$1")
                .replaceAll("(@VI+\\.)", "\n$1")
                .replaceAll("(@VI+@)", "\n$1")

                .replace("- \n", "") // remove leftovers
                .replace("\n ", "\n")
                .replace(" \n", "\n")
                .replace("\n@\n", "\n@")
                .replace("\n-\n", "\n");

        // undo the new lines where they are not wanted
        r = r
                // keep verb headings on one line
                .replace("#vb.#\nI. #Tranz.#", "#vb.# I. #Tranz.#")
                .replace("$vb.\nI. tr.$", "$vb. I. tr.$")
                .replace("$vb$.\nI. tr.", "$vb. I. tr.$")
                .replace("#vb.#\nI. T r a n z.", "#vb.# I. #Tranz.#")

                .replace("vb.\nI. Tranz.", "vb. I. Tranz.")
                .replace("vb.\nII. Tranz.", "vb. II. Tranz.")
                .replace("vb.\nIII. Tranz.", "vb. III. Tranz.")
                .replace("#vb.#\nI.", "#vb.# I.")
                .replace("#vb.#\nII.", "#vb.# II.")
                .replace("#vb.#\nIII.", "#vb.# III.")
                .replace("vb.\nI.", "vb. I.")
                .replace("vb.\nII.", "vb. II.")
                .replace("vb.\nIII.", "vb. III.")
                .replace("$vb.\nI.$", "$vb. I.$")
                .replace("$vb.\nII.$", "$vb. II.$")
                .replace("$vb.\nIII.$", "$vb. III.$")

                // At: and at: ...
                .replace(" [At:", "\n[At:")
                .replace(" [#At:#", "\n[#At:#")
                .replace("[#At:#\n", "[#At:# ")
                
                // keep page references on one line
                .replaceAll("(?i)\\sp\\.\\s?\\n\\s?([\\d]+)", " p. $1")
                .replaceAll("(?i)\\s(P)\\.\\s?(I+)\\n\\s?([\\d]+)", " $1. $2 $3")
                
                ;

        // Footnotes are moved to the end first, so the first-row split below sees " [1]" markers
        // instead of the {{...}} text.
        r = addFootnoteIfNeeded(r);

        // If splitFirstRow throws, the exception is logged and r keeps its value from before the
        // split, so formatting goes on.
        try {
            r = splitFirstRow(r);
        } catch (Exception e) {
            Out.ex(e);
        }

        // remove empty new lines (maybe there are)
        r = r.replace("\n@\n", "\n@").replace("\n\n", "\n");

        // Runs after the split, so a newline before a number above 20 is removed wherever it came
        // from, including those the patterns above inserted.
        r = removeProbableInvalidNumbersAsNewLines(r);

        // Trimming also drops a newline that a pattern put at the very start, e.g. before a
        // leading "@I.".
        r = r.trim();

        return r;
    }

    // moves {{...}} notes to numbered footnotes at the end
    private String addFootnoteIfNeeded(String r) {
        if (r == null || r.length() == 0) {
            return r;
        }

        // Rejoins an opening "{{" that newline insertion split apart.
        r = r.replace("{\n{", "{{");
        
        // Without any "{{" the text is returned untouched.
        int startIndex = r.indexOf("{{");
        if (startIndex < 0) {
            return r;
        }

        StringBuilder footnote = new StringBuilder(r.length());

        // Searching for "}}" from the opening ignores any "}}" that comes before it.
        int endIndex = r.indexOf("}}", startIndex);
        int footnoteCounter = 1;
        List<String> footnotes = new ArrayList<String>();

        // Stops when no "{{" remains (startIndex -1) or the last opening has no "}}" after it
        // (endIndex -1); an unclosed "{{" stays in the text.
        while (endIndex > startIndex && startIndex >= 0) {

            // Moves past "}}" so the substring includes both closing braces.
            endIndex += 2;
            String entry = r.substring(startIndex, endIndex);
            String entryFootnote = " [" + footnoteCounter + "]";

            // Replace entry with index
            r = r.replace(entry, entryFootnote);

            // Got the footnote
            entry = entry.substring(2, entry.length() - 2);

            // A last slash followed only by digits marks a counter that is cut off: "{{nota/12}}"
            // gives the note "nota". A slash at index 0, or one followed by a non-digit as in
            // "a/1b", keeps the entry whole.
            final int lastSlash = entry.lastIndexOf("/");
            final int entryLen = entry.length();
            int positionAfterSlashValid;
            if (lastSlash > 0) {
                positionAfterSlashValid = lastSlash + 1;
                while (positionAfterSlashValid < entryLen && Character.isDigit(entry.charAt(positionAfterSlashValid))) {
                    positionAfterSlashValid++;
                }
            } else {
                positionAfterSlashValid = lastSlash;
            }

            // positionAfterSlashValid reaches entryLen only when every character after the last
            // slash is a digit; the digit test keeps an entry that simply ends in "/".
            if (positionAfterSlashValid == entryLen) { // counters - cut them
                if (Character.isDigit(entry.charAt(entryLen - 1))) {
                    entry = entry.substring(0, lastSlash);
                }
            }
            
            // r.replace swaps every identical copy of the entry, so repeated notes all point to
            // the same number, and the counter grows once per distinct note.
            footnotes.add(entry);

            footnoteCounter++;
            // Searches from the start again because r was rewritten; notes already replaced no
            // longer contain "{{".
            startIndex = r.indexOf("{{");
            endIndex = r.indexOf("}}", startIndex);
        }

        for (int i = 0; i < footnotes.size(); i++) {
            final String entry = footnotes.get(i);

            // E.g. "casa {{nota/12}} mare" ends as "casa  [1] mare\n[1] nota\n".
            footnote.append("\n[").append(i + 1).append("] ").append(entry).append("\n");
        }

        // The footnote list goes after all other text, one footnote per row.
        r += footnote;
        
        return r;
    }

    /**
     * A newline directly followed by a number above 20 is deleted, joining the rows: "ceva\n25. x"
     * becomes "ceva25. x", while "ceva\n2. x" stays. A newline not followed by digits reads as 0
     * and is kept.
     */
    private String removeProbableInvalidNumbersAsNewLines(String r) {
        // skip invalid numbers
        int i = 0;
        while (i < r.length()) {
            if (r.charAt(i) == '\n') {
                int nr = getNumber(r, i);

                // Numbers from 1 to 20 keep their newline.
                if (nr > 20) {
                    r = r.substring(0, i) + r.substring(i + 1, r.length());
                }
            }
            i++;
        }
        return r;
    }

    // reads the number that follows position initialI; returns 0 if there is none
    private int getNumber(String r, int initialI) {
        int lastDigit = initialI;
        while (true) {
            if (lastDigit < r.length()) {
                // lastDigit advances while the next character is a digit, so it ends on the last
                // digit of the run, or stays at initialI when none follows; e.g. in "x\n12a",
                // starting at index 1, it stops at 3.
                if (lastDigit + 1 < r.length() && Character.isDigit(r.charAt(lastDigit + 1))) {
                    lastDigit++;
                } else {
                    break;
                }
            } else {
                break;
            }
        }

        if (lastDigit == initialI) {
            return 0;
        } else {
            // Parses the digits after initialI, "12" in that example; a run too long for an int
            // makes parseInt throw NumberFormatException.
            String ns = r.substring(initialI + 1, lastDigit + 1);
            return Integer.parseInt(ns);
        }
    }

    private String splitFirstRow(String r) {
        String[] rows = r.split("\n");
        if (rows.length == 0) {
            return r; // nothing to do here
        }
        // Set once a word ending in '.' (other than "pl.") has been passed; from then on, '(' and
        // '$' end the heading instead of being skipped.
        Boolean shortcutWasFound = false;
        String firstRow = rows[0];
        int i;

        // find where the header part of the first row ends
        abbreviations: for (i = 0; i < firstRow.length(); i++) {
            char c = firstRow.charAt(i);

            switch (c) {
                case '#':
                // A '#' or '@' span is passed over as one token by jumping to its closing marker,
                // after which the loop's i++ steps past it; with no closing marker, j is the row
                // length and the scan ends.
                case '@': {
                    int j = i + 1;
                    while (j < firstRow.length() && firstRow.charAt(j) != c) {
                        j++;
                    }

                    // check whether this is pl. 
                    if (c == '#') {
                        String cStr = firstRow.substring(i + 1, j);
                        // A "#pl.#" span ends the heading at the character before its '#';
                        // trimming at the split drops the space there, so "#pl.#" starts the next
                        // row.
                        if (cStr.equals("pl.")) { // for the space to be split
                            i--;
                            break abbreviations;
                        } else if (cStr.endsWith(".")) {
                            shortcutWasFound = true;
                        }
                    }
                    i = j;
                    break;
                }
                // Separators between heading tokens are passed over.
                case ' ':
                case ',':
                case '}':
                    break;
                // Bracketed text is skipped whole, and the loop's i++ then steps past ']'.
                case '[': {
                    i++; // now look for the end
                    while (i < firstRow.length() && (c = firstRow.charAt(i)) != ']') {
                        i++;
                    }
                    break;
                }
                // Before any shortcut, text in parentheses belongs to the heading; after one, the
                // row splits at the character before the '('.
                case '(': {
                    if (!shortcutWasFound) {
                        i++;
                        while (i < firstRow.length() && (c = firstRow.charAt(i)) != ')') {
                            i++;
                        }
                        break;
                    }
                    i--; // after a shortcut, split before the parenthesis
                    break abbreviations;
                }
                // Before a shortcut, a $...$ span is skipped and counts as a shortcut if it ends
                // in '.'; after a shortcut, this case falls through to default and the '$' starts
                // a word.
                case '$': { // like sn. or S.m.
                    if (!shortcutWasFound) {
                        // is it too long? skip it.
                        int j;
                        for (j = i + 1; j < firstRow.length(); j++) {
                            if (firstRow.charAt(j) == c) {
                                break;
                            }
                        }
                        // A span longer than 28 characters, counted to its closing '$' or to the
                        // row end when there is none, ends the heading at the character before the
                        // '$'.
                        if (j - i > 28) { // then it's probably too long
                            Out.d("$>i=" + j + " initialI=" + i);
                            i--; // go back as to not cut in its middle
                            break abbreviations;
                        }

                        String cStr = firstRow.substring(i + 1, j);
                        if (cStr.endsWith(".")) {
                            shortcutWasFound = true;
                        }

                        i = j;
                        break;
                    }
                    // after a shortcut, handled like a word
                }
                // Any other character starts a word.
                default:
                    if (Character.isDigit(c)) { // split before the number
                        i--;
                        break abbreviations;
                    }

                    // Reads the word starting here without its marker characters, up to a space,
                    // comma, digit or '('.
                    String cPeek = peekWord(i, firstRow);

                    // After "și" (comma-below or cedilla form) or "+", the following word is
                    // checked; if it ends in '.', both go into the heading, as in "s.f. și s.m.".
                    if (cPeek.equals("\u015fi") || cPeek.equals("\u0219i") || cPeek.equals("+")) { // check for shortcut before taking
                        int afterShi = i + 1 + cPeek.length();
                        String cPeekAfter = peekWord(afterShi, firstRow);

                        if (isValidShortcut(cPeekAfter)) {
                            // Markers are skipped before and after the second word, so "și $s.m.$"
                            // is taken whole.
                            int afterShi0 = movePastSpecialCharsIfAny(afterShi, firstRow);
                            int afterShiE = movePastSpecialCharsIfAny(afterShi0 + cPeekAfter.length(), firstRow);

                            i = afterShiE;
                            shortcutWasFound = true;
                            break;
                        }
                    }

                    // A word ending in '.' other than "pl." goes into the heading along with any
                    // markers right after it. In "@CASĂ@ s.f. Locuință", "s.f." moves i to 11, and
                    // "Locuință" at 12 is a plain word, so the row splits at 11.
                    if (isValidShortcut(cPeek)) {
                        shortcutWasFound = true;
                        i = movePastSpecialCharsIfAny(i + cPeek.length(), firstRow);
                        break;
                    }

                    // Any other word ends the heading at the character before it. At index 0, the
                    // split falls after the first character when '@' follows it; otherwise i
                    // becomes -1 and there is no split.
                    int iPrev = i - 1;
                    if (iPrev == -1) { // if it's the first element
                        i++;
                        if (i < firstRow.length() && firstRow.charAt(i) == '@') { // split after it when followed by '@'
                            break abbreviations;
                        }
                    }
                    i = iPrev;
                    break abbreviations;
            }
        }

        // When the whole first row was consumed, pos equals the row length, which also means no
        // split.
        final int pos = i;

        // Only a split strictly inside the first row rebuilds the text; a pos of 0, -1 or the row
        // length returns r unchanged.
        if (pos > 0) { // explicit split
            if (pos < firstRow.length()) {
                StringBuilder sb = new StringBuilder(r.length() + 100);
                // The part after pos is cleaned and, if anything is left, becomes the second row.
                String firstRowRightPart = firstRow.substring(pos).trim();
                sb.append(firstRow.substring(0, pos).trim()).append("\n");
                String scanned1stFormattedRow = removeExtraPartsFromDefinition(firstRowRightPart);
                if (!scanned1stFormattedRow.equals("")) {
                    sb.append(scanned1stFormattedRow);
                    if (rows.length > 1) {
                        sb.append("\n");
                    }
                }

                for (i = 1; i < rows.length; i++) {

                    // Later rows are cleaned the same way, and rows that clean to "" are dropped.
                    String cScannedRow = removeExtraPartsFromDefinition(rows[i]);
                    if (!cScannedRow.equals("")) {
                        sb.append(cScannedRow);
                        if (i < rows.length - 1) {
                            sb.append("\n");
                        }
                    }

                }

                // special handling for rows that start with a number like "2)"
                rows = sb.toString().split("\n");

                // The loop below starts at 1, so the heading row is never tested itself, though a
                // row can be joined onto it.
                List<String> list = new ArrayList<String>(Arrays.asList(rows));

                for (i = 1; i < list.size(); i++) {
                    String row = list.get(i);
                    // A row starting with a digit is scanned up to its first space; any character
                    // other than digits, '.', ';', '(' and ')' stops the scan and rules out a
                    // join.
                    if (Character.isDigit(row.charAt(0))) {
                        int j = 1;

                        boolean closeParenFound = false;
                        boolean openParenFound = false;
                        boolean dotFound = false;
                        boolean semiColonFound = false;
                        boolean otherCharFound = false;
                        ck:
                        while (j < row.length()) {
                            char c = row.charAt(j);

                            switch (c) {
                                case '.':
                                    dotFound = true;
                                    break;
                                case ';':
                                    semiColonFound = true;
                                    break;
                                case '(':
                                    openParenFound = true;
                                    break;
                                case ')':
                                    closeParenFound = true;
                                    break;
                                case ' ': // the numbering part ends here
                                    break ck;
                                default:
                                    if (!Character.isDigit(c)) {
                                        otherCharFound = true;
                                        break ck;
                                    }
                                    break;
                            }
                            j++;
                        }

                        // A prefix such as "2)" or "3.)", with a ')' and no '(', is a join
                        // candidate; one containing '.' or ';' always joins the row above.
                        if (!otherCharFound && closeParenFound && !openParenFound) {
                            boolean allowedAddon = dotFound || semiColonFound;

                            if (!allowedAddon) {
                                // join only when the previous row has an unclosed parenthesis
                                String rowPrev = list.get(i - 1);
                                // Scanning the previous row backwards, a '(' found before any ')'
                                // means a parenthesis is still open; e.g. "vezi (sensul" followed
                                // by "2) altul" becomes one row.
                                for (int k = rowPrev.length() - 1; k >= 0; k--) {
                                    char c = rowPrev.charAt(k);
                                    if (c == ')') {
                                        break;
                                    } else if (c == '(') {
                                        allowedAddon = true;
                                        break;
                                    }
                                }
                            }

                            // The joined row replaces the one above, and i steps back so the row
                            // that moved into this index is checked next.
                            if (allowedAddon) {
                                list.set(i - 1, list.get(i - 1) + " " + row);
                                list.remove(i);
                                i--;
                                continue;
                            }
                        }
                    }
                    
                    // Reached for every row not joined above, whether or not it starts with a
                    // digit.
                    final boolean lastNumber = i == list.size() - 1;
                    
                    if (lastNumber) { // a last row without letters is added to the one above
                        String rowWithContent = list.get(i);
                        
                        boolean workedAsLastNumber = true;
                        for (int l = 0; l < rowWithContent.length(); l++) {
                            if (Character.isLetter(rowWithContent.charAt(l))) {
                                workedAsLastNumber = false;
                                break;
                            }
                        }
                        
                        // A last row with no letters, such as "12.", is appended to the row above
                        // with a space, and the loop ends.
                        if (workedAsLastNumber) {
                            list.set(i - 1, list.get(i - 1) + " " + row);
                            list.remove(i);
                            break; // reached the end
                        }
                    }
                    
                }

                // The final text is rebuilt from the heading and the list rows; each row is
                // cleaned again and empty ones are skipped.
                sb = new StringBuilder(r.length() + 100);
                sb.append(firstRow.substring(0, pos).trim()).append("\n");

                rows = list.toArray(new String[] {});
                for (i = 1; i < rows.length; i++) {

                    String cScannedRow = removeExtraPartsFromDefinition(rows[i]);
                    if (!cScannedRow.equals("")) {
                        sb.append(cScannedRow);
                        if (i < rows.length - 1) {
                            sb.append("\n");
                        }
                    }

                }
                return sb.toString();

            }
        }

        return r;
    }

    /**
     * Returns the first index at or after i that is not '#', '$' or '@', or the text length; e.g.
     * on "s.f.$ x" from 4 it returns 5.
     */
    private int movePastSpecialCharsIfAny(int i, String text) {
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '#' || c == '$' || c == '@') {
                i++;
            } else {
                break;
            }
        }
        return i;
    }

    /**
     * E.g. "s.f." and "adj." qualify, while "pl." and "casa" do not.
     */
    private Boolean isValidShortcut(String str) {
        return str.endsWith(".") && !str.equals("pl."); // "pl." is not taken as a shortcut
    }

    // build the string with codes and changes
    private void buildStringBuilderAndCodesForDefinition(String r, String sourceKey) {
        final int len = r.length();
        // Each case appends output, pushes offsets, or both; the markers '@', '$' and '#' only
        // push and are not copied.
        for (int i = 0; i < len; i++) {
            char c = r.charAt(i);
            switch (c) {
                // A hyphen with a space on each side becomes an en dash, so "a - b" becomes "a –
                // b"; a hyphen within the last two positions always stays '-'.
                case '-':

                    // if space before and after
                    if (i < len - 2 && r.charAt(i + 1) == ' ' && i > 0 && r.charAt(i - 1) == ' ') {
                        sb.append('\u2013');
                    } else {
                        sb.append(c);
                    }
                    break;

                case '*':
                    // "**" becomes one black diamond and "*" becomes one white diamond; the two
                    // pushed offsets span just that symbol.
                    if (i < len - 1) {
                        if (r.charAt(i + 1) == '*') {
                            i++;
                            codesHt.get(CODES_DIAMOND_BLACK).push(sb.length());
                            sb.append('\u25c6');
                            codesHt.get(CODES_DIAMOND_BLACK).push(sb.length());
                            break;
                        }
                    }
                    // A single '*', or a '*' that is the last character, gives the white diamond.
                    codesHt.get(CODES_DIAMOND_WHITE).push(sb.length());
                    sb.append('\u25ca');
                    codesHt.get(CODES_DIAMOND_WHITE).push(sb.length());
                    break;
                case '_':

                    // A '_' as the last character is dropped and nothing is pushed. Otherwise a
                    // '{' right after '_' is passed over. From there, digits are copied as
                    // the subscript, '}' is skipped, and a space or any other character ends it.
                    // For example, "H_{2}O" gives "H2O" with "2" marked.
                    if (r.length() != i + 1) { // -- make sure it's not the last
                                               // character
                        codesHt.get(CODES_SUB).push(sb.length());
                        // scanning starts after '_', or after a '{' that follows it
                        int j = r.charAt(i + 1) == '{' ? i + 1 : i;
                        while (true) {
                            if (r.length() == j + 1) {
                                j++; // past the end, so i stops on the last character
                                break;
                            }
                            j++;
                            char c2 = r.charAt(j);
                            if (c2 == ' ') {
                                break;
                            } else if ((c2 >= '0' && c2 <= '9') || c2 == '}') {
                                if (c2 == '}') { // skip this one
                                    continue;
                                }
                                sb.append(c2);
                            } else {
                                break;
                            }
                        }
                        // Leaves i on the character that ended the digits, so the loop's i++
                        // handles it normally, like the 'O' in "H_{2}O"; at the end of the text, j
                        // is one past the end and the loop stops.
                        i = j - 1;
                        codesHt.get(CODES_SUB).push(sb.length());
                    }

                    break;

                // A '^' as the last character is dropped; otherwise the next character, or the
                // text inside {...}, is copied and marked, e.g. "x^2" and "x^{10}" give "x2" and
                // "x10".
                case '^':
                    if (r.length() != i + 1) { // -- make sure it's not the last
                                               // character
                        codesHt.get(CODES_SUP).push(sb.length());
                        char d = r.charAt(i + 1); // peek on next
                        // Without a closing '}', everything to the end of the text is copied as
                        // superscript.
                        if (d == '{') { // output everything until }
                            int j = i + 1;

                            while (j < r.length() - 1) {
                                j++;
                                char f = r.charAt(j);
                                if (f == '}') {
                                    break;
                                }
                                sb.append(f);
                            }
                            // i lands on the '}', which the loop's i++ then skips.
                            i = j;
                        } else {
                            i++;
                            sb.append(d);
                        }

                        codesHt.get(CODES_SUP).push(sb.length());
                    }
                    break;
                case '.':
                    // A dot right before '#' belongs to a #...# abbreviation that gets its own
                    // range, so it is copied without the automatic check.
                    if (i < r.length() - 2 && r.charAt(i + 1) == '#') {
                        sb.append('.');
                        break;
                    }

                    // look back for the letters of the abbreviation
                    int abbrStart = i;
                    // The look-back stops at the first character that is neither a letter nor '-';
                    // abbrStart is that character's index, and the word starts after it.
                    while (abbrStart > 0) {
                        abbrStart--;
                        char p = r.charAt(abbrStart);
                        if (!Character.isLetter(p) && p != '-') {
                            break;
                        }
                    }
                    // E.g. in "x adj. y", with i at 5, abbrStart ends at 1 and the word is "adj".
                    String autocAbbrNoDot = r.substring(abbrStart + 1, i);

                    sb.append(c);

                    // Only words found in ABBR_ENDED_IN_DOT get a range; the dot itself is already
                    // copied either way.
                    if (!isAbbr(autocAbbrNoDot)) {
                        break;
                    }

                    // add abbreviation (automatic) code, including a leading ( or ((
                    int abbrFrom = sb.length() - (i - abbrStart);
                    // The start is found by counting the word plus its dot (i - abbrStart
                    // characters, 4 for "adj.") back from the end of sb, which works because
                    // letters and '-' are copied one for one; one or two '(' right before the word
                    // are then included.
                    if (abbrStart > 0 && r.charAt(abbrStart) == '(') {
                        abbrFrom--;
                    }

                    if (abbrStart > 1 && r.charAt(abbrStart - 1) == '(') {
                        abbrFrom--;
                    }

                    // One or two ')' after the dot are included, so " (adj.) " marks "(adj.)"; the
                    // end may point at characters not yet copied, since those are appended next.
                    int abbrTo = sb.length();
                    if (i < r.length() - 2 && r.charAt(i + 1) == ')') {
                        abbrTo++;
                    }
                    if (i < r.length() - 3 && r.charAt(i + 2) == ')') {
                        abbrTo++;
                    }

                    // Start and end are pushed together as a pair, so applyCodesToSpannable pops
                    // them together.
                    codesHt.get(CODES_ABBR_AUTOMATIC).push(abbrFrom);
                    codesHt.get(CODES_ABBR_AUTOMATIC).push(abbrTo);

                    break;
                case '\'': // stressed letter
                    // The quote is dropped and the next character is copied and marked, e.g.
                    // "ca'sa" gives "casa" with 's' marked; a quote at the start, after a
                    // backslash, or with fewer than two characters after it is dropped without
                    // marking, as in "cas'a".
                    if (i > 0 && r.charAt(i - 1) != '\\' && i < len - 2) {
                        codesHt.get(CODES_ACCENT_TONIC).push(sb.length());
                        c = r.charAt(++i);
                        sb.append(c);
                        codesHt.get(CODES_ACCENT_TONIC).push(sb.length());
                    }
                    break;
                // The escaped character is copied as is, bypassing marker handling and the cedilla
                // conversion; a backslash at the very end is copied itself.
                case '\\': // after an escaping, just take any char
                    if (i < len - 1) {
                        // append the next char without behavior
                        c = r.charAt(++i);
                        sb.append(c);
                    } else {
                        sb.append(c);
                    }

                    break;
                // E.g. "%abc%" gives a, b and c separated by U+00A0, and any '#' inside is left
                // out; a '%' with no closing mark is dropped.
                case '%': // text between % marks, characters separated by non-breaking spaces
                    int j = i + 1;
                    j = r.indexOf('%', j);
                    if (j < 0) {
                        break;
                    }
                    String sub = r.substring(i + 1, j);
                    int subLen = sub.length();

                    for (int k = 0; k < subLen; k++) {
                        char cd = sub.charAt(k);
                        if (cd == '#') {
                            continue;
                        }
                        sb.append(cd);
                        if ( k < subLen - 1 ) {
                            sb.append("\u00a0");
                        }
                    }
                    // i moves to the closing '%', which the loop's i++ then steps past.
                    i += subLen + 1;
                    break;
                // With no closing mark, the opening mark is copied like any other character.
                case '\u25b6': { // skip everything up to the closing mark
                    int closingIndex = r.indexOf('\u25c0', i + 1);
                    if (closingIndex >= 0) {
                        i = closingIndex;
                    } else {
                        sb.append(c);
                    }
                    break;
                }
                // The '#' is not copied; it pushes a range boundary for CODES_ABBR, widened to
                // take in an adjacent parenthesis.
                case '#':
                    // After '(', the start moves back one to include the '(' already copied, so
                    // "(#adj.#)" marks all of "(adj.)".
                    if (i > 0 && r.charAt(i - 1) == '(') {
                        codesHt.get(CODES_ABBR).push(sb.length() - 1);
                    } else if (i < r.length() - 2 && r.charAt(i + 1) == ')') {
                        codesHt.get(CODES_ABBR).push(sb.length() + 1);

                    } else {
                        int from = sb.length();
                        codesHt.get(CODES_ABBR).push(from);
                    }
                    break;
                // '@' and '$' are not copied; each one pushes a boundary, so a pair around a word
                // marks that word.
                case '@':
                    codesHt.get(CODES_AT).push(sb.length());
                    break;
                case '$':
                    codesHt.get(CODES_DOLLAR).push(sb.length());
                    break;
                default:

                    // Comma-below Ș, ș, Ț and ț are converted here just as in replaceCedilla, with
                    // the preference read for each such character.
                    switch (c) {
                        case '\u0218':
                            if (getPreferences().getDiacritics().equals(CEDILLA)) {
                                sb.append('\u015e');
                            } else {
                                sb.append(c);
                            }
                            break;
                        case '\u0219':
                            if (getPreferences().getDiacritics().equals(CEDILLA)) {
                                sb.append('\u015f');
                            } else {
                                sb.append(c);
                            }
                            break;
                        case '\u021a':

                            if (getPreferences().getDiacritics().equals(CEDILLA)) {
                                sb.append('\u0162');
                            } else {
                                sb.append(c);
                            }
                            break;
                        case '\u021b':

                            if (getPreferences().getDiacritics().equals(CEDILLA)) {
                                sb.append('\u0163');
                            } else {
                                sb.append(c);
                            }
                            break;
                        default:
                            sb.append(c);
                            break;
                    }

            }

        }
    }

    /**
     * Lowercases abr and tests for an exact member of ABBR_MDA2.
     */
    private static boolean isAbbr_MDA2(String abr) {
        abr = abr.toLowerCase();
        boolean isAbbr = VALUES_MDA2.contains(abr);

        return isAbbr;
    }

    /**
     * Lowercases abr and tests for an exact member of ABBR_ENDED_IN_DOT, so "Adj" matches through
     * "adj".
     */
    private static boolean isAbbr(String abr) {
        abr = abr.toLowerCase();
        boolean isAbbr = VALUES.contains(abr);

        return isAbbr;
    }

    /**
     * The widget theme uses the widget highlight color; every other theme uses the theme accent
     * color.
     */
    public int getColorTextHighlight() {
        if (getPreferences().getTheme() == Themes.widget) {
            return getPreferences().getWidgetHighlightColor();
        } else {
            return getPreferences().getThemeAccentColor();
        }
    }

}
