package com.selnerix;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Looks, at most once a day, for the text announcing a version newer than the installed one. The
 * caller sets the two resource ids before use.
 */
public class UpdateCheckerHelper {

    /**
     * The key under which the day of the last check is stored.
     */
    public int r_string_pref_updates_last_update_date_key;

    /**
     * The URL of the version file: versions/version(code)/text(lang "ro" or "en").
     */
    public int r_string_update_url_version_file;

    private final Context context;
    private final PreferencesHelper preferences;

    public UpdateCheckerHelper(Context context, PreferencesHelper preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    /**
     * The text of the newest version above versionCode in the language ("English" or Romanian).
     * Null when there is none, when today was already checked, or when the file can't be read.
     * It downloads, so it must not run on the UI thread.
     */
    public String getUpdateTextFromXml(int versionCode, String language) {
        String today = DateUtil.ConvertTodayToString();
        if (today.equals(preferences.get(r_string_pref_updates_last_update_date_key)))
            return null;
        try {
            String xml = NetUtils.downloadTextFromUrlNoExceptionOnFileNotFound(context.getString(r_string_update_url_version_file));
            preferences.setPreference(r_string_pref_updates_last_update_date_key, today);
            if (xml == null)
                return null;

            String lang = "English".equals(language) ? "en" : "ro";
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int newest = versionCode;
            int code = 0;
            String text = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG)
                    continue;
                if ("version".equals(parser.getName())) {
                    code = Integer.parseInt(parser.getAttributeValue(null, "code"));
                } else if ("text".equals(parser.getName()) && code > newest && lang.equals(parser.getAttributeValue(null, "lang"))) {
                    newest = code;
                    text = parser.nextText();
                }
            }
            return text;
        } catch (Exception e) {
            Out.ex(e);
            return null;
        }
    }
}
