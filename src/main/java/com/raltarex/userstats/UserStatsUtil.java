/*
 * Maps user-stat field name strings to drawable resource ids for their icons, filled once when the
 * class loads. Two keys, scoreBlogVideos and scoreShareBlog, share one drawable.
 */
package com.raltarex.userstats;

import com.raltarex.library.R;

import java.util.HashMap;
import java.util.Map;

public class UserStatsUtil {
    /**
     * Filled by double-brace initialisation, an anonymous HashMap subclass whose instance
     * initializer runs the puts. The map is public, static and mutable, so any caller can change
     * it for all users.
     */
    public static Map<String, Integer> mapImageResourceForFieldName = new HashMap<String, Integer>(){
        {
            put("scoreSpanzuratoarea", R.drawable.spanz_front);
            put("scoreMoara", R.drawable.moara_front);
            put("scoreSearches", R.drawable.outline_search);
            put("scoreBlogVideos", R.drawable.outline_smart_display);
            put("scoreBlog", R.drawable.habit_square);
            put("scoreShareBlog", R.drawable.outline_smart_display);
            put("scoreShare", R.drawable.ic_share);
            put("scoreCommunity", R.drawable.baseline_people_alt);
        }
    };
}
