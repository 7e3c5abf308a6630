package com.raltarex.userstats;

import android.content.Context;

import com.raltarex.blogvideos.JsonManipulation;
import com.torrazo.Global;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's stats: the scores kept in the score store (synced with the server by ScoreDatabase)
 * and the location that Chat stores in the preferences.
 */
public class UserStats {

    /**
     * Score keys in badge order: for one level, the first field in this list that reaches it
     * gives the badge. Each one has an icon in UserStatsUtil and an object in the remote config.
     */
    public static String[] FIELD_NAMES = {
            "scoreSpanzuratoarea",
            "scoreMoara",
            "scoreSearches",
            "scoreBlogVideos",
            "scoreBlog",
            "scoreShareBlog",
            "scoreShare",
            "scoreCommunity",
    };

    public static void increaseScore(Context context, Global global, String key) {
        global.scoreDatabase.increaseLocal(context, key, 1);
    }

    /**
     * Blog reading time is counted in whole minutes.
     */
    public static void increaseScoreBlog(Context context, Global global, int minutes) {
        global.scoreDatabase.increaseLocal(context, "scoreBlog", minutes);
    }

    public static void increaseScoreShareBlog(Context context, Global global) {
        global.scoreDatabase.increaseLocal(context, "scoreShareBlog", 1);
    }

    public static void increaseScoreShareDefinition(Context context, Global global) {
        global.scoreDatabase.increaseLocal(context, "scoreShare", 1);
    }

    /**
     * Every FIELD_NAMES score as a Long (the chat badges read them so from message payloads), the
     * games as their computed scores and the blog videos as the count of viewed videos, plus the
     * location strings; a location never found is "".
     */
    public static Map<String, Object> getUserStats(Context context, Global global) {
        Map<String, Object> map = new HashMap<>();
        map.put("scoreSpanzuratoarea", global.scoreDatabase.getScoreSpanzuratoare(context));
        map.put("scoreMoara", global.scoreDatabase.getScoreMoara(context));
        map.put("scoreSearches", global.scoreDatabase.getLocalBalance("scoreSearches"));
        map.put("scoreBlogVideos", (long) JsonManipulation.getListOfViewedVideos(context, global, null).size());
        map.put("scoreBlog", global.scoreDatabase.getLocalBalance("scoreBlog"));
        map.put("scoreShareBlog", global.scoreDatabase.getLocalBalance("scoreShareBlog"));
        map.put("scoreShare", global.scoreDatabase.getLocalBalance("scoreShare"));
        map.put("scoreCommunity", global.scoreDatabase.getLocalBalance("scoreCommunity"));

        map.put("ip", global.preferencesHelper.get("user_stats_ip"));
        map.put("city", global.preferencesHelper.get("user_stats_city_name"));
        map.put("region", global.preferencesHelper.get("user_stats_region"));
        map.put("countryCode", global.preferencesHelper.get("user_stats_country_iso_code"));
        map.put("countryName", global.preferencesHelper.get("user_stats_country_name"));
        return map;
    }
}
