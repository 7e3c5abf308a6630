/*
 * Analytics hooks that record named events, some with a parameter map or a value such as a word,
 * score, user id or search position.
 */
package com.raltarex.app;

import com.raltarex.formatter.CardinalPoint;
import com.raltarex.userstats.UserStatsView;

import java.util.Map;

public interface ITrackEvents
{
    //
    // tracking of events
    //
    void trackEvent(String event);
    /**
     * Generic form; the specific methods below name events such as logins, game wins, shares and
     * text-to-speech.
     */
    void trackEvent(String event, Map<String, Object> params);
    void trackEventLeaderboard(String userId);
    void trackEventLogin(String from, String msgInternal);
    void trackEventMicrophone(CardinalPoint searchFromPoint);
    void trackEventMainListDefinitionTranslation(String word);
    void trackEventMoaraWin(long score);
    void trackEventSpanzuratoareaWin(long score);
    void trackEventDeleteButton(CardinalPoint searchFromPoint);
    void trackEventTextToSpeech();
    void trackEventViewUserStats(UserStatsView userStatsView);
    /**
     * Receives both a message and the exception behind a failed login.
     */
    void trackEventLoginFailed(String message, Exception ex);
    void trackEventParadigm(String word);
    void trackEventDexInternetSearch(String word);
    void trackEventDefinitionShare();
    void trackEventShareDefinitionAsImage(String word);
    void trackEventSignOut();
    void trackEventBlogShare(String method);
    void trackEventBlogLinkFromMain();
    void trackEventLoginOpen(String from);
}
