/*
 * Decides when to open the rating screen, starts the Play in-app review flow and posts feedback to
 * the server. showRatingSheetIfPossible checks the ban preference, internet access and a
 * once-per-calendar-day limit kept in the static today field. It then walks remote-configured
 * search-count thresholds, each with its own saved boolean flag. Sending builds a JSON map and
 * posts it in a blocking call that returns success; sendFeedbackToServeNewThread runs that call on
 * a background thread.
 */
package com.torrazo.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selnerix.DateUtil;
import com.selnerix.Debug;
import com.selnerix.NetUtils;
import com.selnerix.PreferencesHelper;
import com.raltarex.library.R;
import com.raltarex.permissions.Permissions;
import com.raltarex.userstats.UserStats;
import com.raltarex.utils.AppId;
import com.torrazo.Global;
import com.torrazo.models.Json;
import com.torrazo.models.NetUtilsModels;
import com.torrazo.models.RemoteConfiguration;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

public class FeedbackService {
    private final static String _className = "FeedbackService";
    /**
     * Holds the date of the latest day's first call in this process. Later calls on that same calendar day
     * return early. It lives only in memory, so a process restart clears it.
     */
    static Date today;

    public static void showRatingSheetIfPossible(Context context, Global global) {
        if (Permissions.isBannedPreference(context)) {
            return;
        }

        if (!NetUtils.hasInternet(context)) {
            return;
        }

        // The day is recorded before any threshold check, so a call that ends up showing nothing
        // still uses up that day.
        if (today != null) {
            Date tomorrow = new Date();
            if (DateUtil.isSameDay(today, tomorrow)) {
                // Show feedback only once per day!
                return;
            }
            today = tomorrow;
        } else {
            today = new Date();
        }

        PreferencesHelper prefs = new PreferencesHelper(context);

        // Reads the same search counter that RatingSheet shows in its description.
        long countOfSearches = global.scoreDatabase.getLocalBalance("scoreSearches");
        Debug.d("---  countOfSearchedExpressions: " + countOfSearches);

        // Comma separated list of search counts after which the rating sheet may be shown
        String configSearches = RemoteConfiguration.instance.getString("showFeedbackAfterSearches");
        // An empty config string means the sheet is never shown. Each entry must parse as a long,
        // otherwise Long.parseLong throws out of this method.
        if (configSearches.length() > 0) {
            String[] _prefsNotesSearches = configSearches.split(",");
            List<Long> prefsNotesSearches = new ArrayList<>();
            for (String value : _prefsNotesSearches) {
                prefsNotesSearches.add(Long.parseLong(value.trim()));
            }

            // Thresholds are read in listed order, and the first one not yet reached ends the
            // method. With "10,50,200" and 60 searches: 10 is unflagged, but 60 already passes 50,
            // so 10 is just marked; then 50 is marked and the sheet opens. Later at 60 searches,
            // 10 and 50 are flagged and 200 is not reached, so nothing happens.
            for (int i = 0; i < prefsNotesSearches.size(); i++) {
                Long expectedSearches = prefsNotesSearches.get(i);
                // Threshold not reached yet
                if (countOfSearches < expectedSearches) {
                    return;
                }

                boolean shownForThisValue = false;

                // The threshold is inserted into a string-resource format, giving one preference
                // key per threshold value.
                String dimKey = String.format(context.getString(R.string.pref_feedback_hasShownFeedbackAfterSearches_key), String.valueOf(expectedSearches));
                shownForThisValue = prefs.getBoolean(dimKey);

                if (shownForThisValue) {
                    continue;
                } else {
                    // Show each dim only once; a lower dim already passed by the next one is only marked as shown
                    if (i < (prefsNotesSearches.size() - 1)) {
                        Long nextPrefValue = prefsNotesSearches.get(i + 1); // index 0 -> index 1
                        if (countOfSearches >= nextPrefValue) {
                            prefs.setPreferenceBool(dimKey, true);
                            continue;
                        }
                    }

                    // The flag is saved before the sheet opens, so this threshold is never shown
                    // again, whatever the user picks.
                    prefs.setPreferenceBool(dimKey, true);

                    // Show Feedback in full screen Dialog
                    Debug.d("Will show rating dialog for: " + expectedSearches);
                    showRatingFullScreen(context);
                    // Show only once
                    return;
                }
            }
        }
    }

    private static void showRatingFullScreen(Context context) {
        /* Show rating dialog */
        Intent intent = new Intent(context, RatingSheet.class);
        context.startActivity(intent);
    }

    public static void callInAppReview(Activity activity) {
        // requestReviewFlow is asynchronous; the review is launched only if it returns a
        // ReviewInfo.
        ReviewManager manager = ReviewManagerFactory.create(activity);

        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();

                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                // The completion listener logs success for any completion of the launch task.
                flow.addOnCompleteListener(task2 -> {
                    Debug.d("Requesting review flow succeeded");
                });
            } else {
                // A failed request's exception is cast to ReviewException so its error code can be
                // logged.
                ReviewException e = (ReviewException) task.getException();
                int errorCode = e.getErrorCode();

                Debug.dAsEx("Requesting review flow failed: " + errorCode);
            }
        });
    }

    /** Sends the feedback on a background thread */
    public static void sendFeedbackToServeNewThread(Context context, Global global, RatingFeature feature, Sentiment sentiment, String text) {
        // The boolean result of the send is discarded, so the caller gets no success or failure.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            sendFeedbackToServer_DoNotCallThisOnMainThread(context, global, feature, sentiment, text);
        });
        executor.shutdown();
    }

    public static boolean sendFeedbackToServer_DoNotCallThisOnMainThread(Context context, Global global, RatingFeature feature, Sentiment sentiment, String text) {
        String body = null;
        try {
            // Prepare post object
            Map<String, Object> pageDto = new HashMap<>();
            pageDto.put("gz", false); // Do not compress

            Map<String, Object> json = new HashMap<>();
            json.put("appName", "DEX pentru Android");
            // Identifies the sender by the profile id when a profile is loaded, otherwise by the
            // id from AppId.
            if (global.profileDto != null) {
                json.put("id", global.profileDto.id);
            } else {
                json.put("id", new AppId().getAppId(context));
            }
            json.put(FeedbackJson.feature, feature.toString());
            json.put(FeedbackJson.sentiment, sentiment.toString());
            json.put(FeedbackJson.text, text);
            // User stats are merged last, so a stat with the same key as an earlier entry replaces
            // it.
            json.putAll(UserStats.getUserStats(context, global));
            pageDto.put("json", json);
            String postData = Json.toString(pageDto);

            Debug.d("FeedbackService.sendFeedbackToServer payload: " + postData);

            Response response = NetUtilsModels.makeNetworkPost(context, RemoteConfiguration.feedbackAddScript, postData);
            // A null response or an invalid status code throws here and ends in the catch, which
            // returns false.
            NetUtilsModels.throwForNullOrResponseOrInvalidCode(response);

            // The body is kept in the outer variable so the catch log can include it; it stays
            // null if failure comes earlier.
            body = response.body().string();
            response.body().close();
            Debug.d("FeedbackService.sendFeedbackToServer server response: " + body);
            return true;

        } catch (Exception ex) {
            Debug.ex("FeedbackService.sendFeedbackToServer body: " + body, ex);
            return false;
        }
    }

}
