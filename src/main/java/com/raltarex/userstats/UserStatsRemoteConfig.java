package com.raltarex.userstats;

import android.content.Context;

import com.selnerix.Debug;
import com.selnerix.FileUtil;
import com.raltarex.app.IRemoteConfig;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The user stats configuration: a JSON object from the remote config value DEX_USER_STATS_CONFIG,
 * or from the asset remote_config_userstats.json when that value is empty or not a JSON object.
 * <pre>
 * { "admins": ["e-mail", ...], "minLevelWhenCanShowBadgeAsChatListItem": 3,
 *   "scoreSearches": { "score0": 10, ... "score9": 5000, "titleRo1": "...", ... "titleRo10": "...",
 *                      "titleEn1": "...", ... "titleEn10": "..." }, ... one object per UserStats.FIELD_NAMES entry }
 * </pre>
 * Level L of a field needs a score of at least SCORE_PREFIX + (L - 1) and is named by
 * getFieldByLocaleTitle + L.
 */
public class UserStatsRemoteConfig {

    public static final String admins = "admins";
    public static final String minLevelWhenCanShowBadgeAsChatListItem = "minLevelWhenCanShowBadgeAsChatListItem";
    public static final String SCORE_PREFIX = "score";

    private static final String REMOTE_CONFIG_KEY = "DEX_USER_STATS_CONFIG";
    private static final String FALLBACK_FILE_ASSET = "remote_config_userstats.json";

    /**
     * Never null: when neither source parses, an empty object is returned and the readers' getX
     * calls throw JSONException, which they treat as "no admin" and "no badge".
     */
    public static JSONObject getJsonRemoteConfig(Context context, IRemoteConfig iRemoteConfig) {
        String json = iRemoteConfig.remoteConfigGetString(REMOTE_CONFIG_KEY);
        if (json != null && !json.isEmpty()) {
            try {
                return new JSONObject(json);
            } catch (Exception ex) {
                Debug.ex(ex);
            }
        }
        try {
            return new JSONObject(FileUtil.readFromAssets(context, FALLBACK_FILE_ASSET));
        } catch (Exception ex) {
            Debug.ex(ex);
            return new JSONObject();
        }
    }

    /**
     * The level titles follow the UI language: Romanian titles unless the app runs in English.
     */
    public static String getFieldByLocaleTitle(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if ("en".equals(locale.getLanguage())) {
            return "titleEn";
        }
        return "titleRo";
    }
}
