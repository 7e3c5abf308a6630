/*
 * Collects string constants that other code uses as JSON field names and preference key patterns.
 * The class has no behaviour of its own, so changing a value changes every key built from it.
 */
package com.torrazo.screens;

public class LeaderboardJson {
    public static final String rank = "rank";
    public static final String totalPoints = "totalPoints";
    public static final String name = "name";
    public static final String photoUrl = "photoUrl";
    public static final String history = "history";
    public static final String moara = "moara";
    public static final String community = "community";
    public static final String spanzuratoarea = "spanzuratoarea";
    public static final String wordlist = "wordlist";
    public static final String countryCode2 = "countryCode2";
    public static final String countryName = "countryName";
    public static final String city = "city";
    public static final String searches = "searches";

    /**
     * Each %s pattern becomes a key once a prefix is formatted in. For example, formatting wonKey
     * with moara yields moara_pref_games_won_key.
     */
    public static final String wonKey = "%s_pref_games_won_key";
    public static final String lostKey = "%s_pref_games_lost_key";
    public static final String treasureKey = "%s_pref_treasure_key";

    public static final String priArticle = "pri_article";
    public static final String priVideo = "pri_video";
}
