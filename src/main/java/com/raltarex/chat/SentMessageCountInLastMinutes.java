/*
 * Tracks how many chat messages were sent recently, using one preference that holds JSON of the
 * form {"timeEntries": [...]} with SQL-formatted send times. increaseSentMessage appends the
 * current time; getSentMessageCountInLastMinutes counts entries inside a window. Old entries are
 * not removed one by one; the whole log is cleared when no entry falls in the window or the JSON
 * cannot be read.
 */
package com.raltarex.chat;

import android.content.Context;

import com.selnerix.DateUtil;
import com.selnerix.Out;
import com.selnerix.PreferencesHelper;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SentMessageCountInLastMinutes {

    private static String jsonTagTimeEntries = "timeEntries";
    private static String pref = "pref_chat_sent_message_count_key";

    /**
     * Age is cut to whole minutes before comparing, so with minutes = 1 an entry 119 s old (1
     * minute) counts and one 120 s old (2 minutes) does not. An entry dated in the future has a
     * negative age and counts.
     */
    public static int getSentMessageCountInLastMinutes(Context context, int minutes) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        String json = preferencesHelper.get(pref);
        if (json == null || json.length() == 0) {
            return 0;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray(jsonTagTimeEntries);
            if (jsonArray.length() == 0) {
                return 0;
            }

            //Count entries
            int count = 0;
            Date now = new Date();
            for (int i = 0; i < jsonArray.length(); i++) {
                Date lastSend = DateUtil.formatFromSql(jsonArray.getString(i));
                // Entries DateUtil cannot parse are skipped.
                if (lastSend != null) {
                    long diffInMillis = now.getTime() - lastSend.getTime();

                    long diffInSeconds = diffInMillis / 1000;
                    long diffInMinutes = diffInSeconds / 60;

                    if (diffInMinutes <= minutes) {
                        count++;
                    }
                }
            }

            // Every entry is outside the window, so the log is emptied and the next increase
            // starts a new array.
            if (count == 0) {
                preferencesHelper.setPreference(pref, "");
            }
            return count;

        } catch (JSONException e) {
            Out.ex(e);
            preferencesHelper.setPreference(pref, "");
            return 0;
        }
    }

    /**
     * Appends the current time to the log, starting a new object and array when the preference is
     * empty.
     */
    public static void increaseSentMessage(Context context) {

        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        String json = preferencesHelper.get(pref);

        try {
            JSONObject jsonObject;
            JSONArray jsonArray;
            if (json == null || json.length() == 0) {
                jsonObject = new JSONObject();
                jsonArray = new JSONArray();
            } else {
                jsonObject = new JSONObject(json);
                jsonArray = jsonObject.getJSONArray(jsonTagTimeEntries);
            }

            jsonArray.put(DateUtil.formatForSql(new Date()));

            jsonObject.put(jsonTagTimeEntries, jsonArray);

            preferencesHelper.setPreference(pref, jsonObject.toString());
        } catch (JSONException e) {
            // If the stored JSON cannot be read the log is reset and this send is not recorded.
            Out.ex(e);
            preferencesHelper.setPreference(pref, "");
        }

    }
}
