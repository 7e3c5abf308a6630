/*
 * Holds the event names passed to TrackingService.capture; StopAnxietySheet, for example, sends
 * the shown, positive and negative keys. Each value is the literal name the analytics service
 * records, not an identifier translated elsewhere. Renaming a string therefore starts a new event
 * series instead of continuing the old one, and two fields with the same text would be counted as
 * one event. Keys are grouped by the screen or feature they come from.
 */
package com.torrazo.tracking;

public class TrackingKey {

    public static String paradigmTap =                              "Paradigm tap";

    public static String mostSearchedWordsItemTap =                 "Most searched words item tap";

    public static String historyItemTap =                           "History item tap";

    /**
     * Each game has its own win key, rather than one key carrying a game property.
     */
    public static String spanzuratoareaWin =                        "Spanzuratoarea win";
    public static String moaraWin =                                 "Moara win";
    public static String leaderboardView =                          "Leaderboard view";
    public static String userStatsView =                            "User stats view";

    /**
     * Copy, share text and share image are separate keys beside the general share key, so each
     * action can be counted on its own.
     */
    public static String definitionParseError =                     "Definition parse error";
    public static String definitionAddToFavorites =                 "Definition - add to favorites";
    public static String definitionShare =                          "Definition - share";
    public static String definitionTranslate =                      "Definition - translate";

    public static String definitionCopy =                           "Definition - copy";
    public static String definitionShareText =                      "Definition - share text";
    public static String definitionShareImage =                     "Definition - share image";

    public static String definitionTextToSpeech =                   "Definition text to speech";
    public static String definitionMicrophone =                     "Definition microphone";

    /**
     * These keys cover the open, cancel, error and success outcomes of a sign-in attempt.
     * Comparing their counts shows how attempts end.
     */
    public static String signInOpen =                               "Sign in - open accounts window";
    public static String signInCancel =                             "Sign in - canceled";
    public static String signInError =                              "Sign in - error";
    public static String signInSuccessful =                         "Sign in - successful";

    public static String blogLinkFromMain =                         "Blog - link from main";
    public static String blogReadMinutes =                          "Blog - read minutes";
    public static String blogShare =                                "Blog - share";

    public static String blogVideosTapVideo =                       "BlogVideos - tap video";

    public static String favoritesOpen =                            "Favorites open";
    public static String favoritesNavigate =                        "Favorites navigate";
    public static String favoritesRemove =                          "Favorites remove";
    public static String preferencesChanged =                       "Preferences changed";
    public static String appsTapStopAnxiety =                       "Apps Tap - Stop Anxiety";
    public static String appsTapBlooDoChallenge =                   "Apps Tap - BlooDoChallenge";

    /**
     * StopAnxietySheet captures the Shown key on creation and the Positive or Negative key on each
     * button. The from-minutes and from-article variants are not sent by that screen.
     */
    public static String adStopAnxietyBlogShown =                   "Ad - Stop Anxiety - Blog - Shown";
    public static String adStopAnxietyBlogShownFromMinutes =        "Ad - Stop Anxiety - Blog - Shown from minutes";
    public static String adStopAnxietyBlogShownFromArticle =        "Ad - Stop Anxiety - Blog - Shown from article";
    public static String adStopAnxietyBlogPositive =                "Ad - Stop Anxiety - Blog - Positive";
    public static String adStopAnxietyBlogNegative =                "Ad - Stop Anxiety - Blog - Negative";

    /**
     * There is one key per whole minute from 1 to 10, instead of a minute property, so each
     * threshold is its own event. No key exists past 10; blogReadMinutes is a separate general
     * key.
     */
    public static String blogRead1minute = "Blog - read 1 minute";
    public static String blogRead2minutes = "Blog - read 2 minutes";
    public static String blogRead3minutes = "Blog - read 3 minutes";
    public static String blogRead4minutes = "Blog - read 4 minutes";
    public static String blogRead5minutes = "Blog - read 5 minutes";
    public static String blogRead6minutes = "Blog - read 6 minutes";
    public static String blogRead7minutes = "Blog - read 7 minutes";
    public static String blogRead8minutes = "Blog - read 8 minutes";
    public static String blogRead9minutes = "Blog - read 9 minutes";
    public static String blogRead10minutes = "Blog - read 10 minutes";
}
