/*
 * Builds the Firestore query for chat messages under messages/ro/ro, newest first. If a last query
 * time is saved in preferences, only messages with a later timestamp are asked for. A limit is
 * added when one is given, or set to 25 when there is neither a saved time nor a limit.
 */
package com.raltarex.chat;

import android.content.Context;

import com.selnerix.DateSerialization;
import com.selnerix.Out;
import com.selnerix.PreferencesHelper;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.util.Date;

public class FirebaseQueryChat {

    /**
     * Preference key for the saved time; this class only reads it.
     */
    static final String CHAT_LAST_QUERY_TIME = "CHAT_LAST_QUERY_TIME";

    public static Query buildQuery(Context context, int queryLimit) {

        //Restore the last query time, from when we want to retrieve Chat entries from Firebase
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        String value = preferencesHelper.get(CHAT_LAST_QUERY_TIME);
        Date CHAT_QUERY_TIME = null;
        // A missing or empty value leaves the time null, so the query has no time filter.
        if (value != null && value.length() > 0) {
            CHAT_QUERY_TIME = DateSerialization.deserializeDateTime(value);
        }

        //Build query
        Query query = null;
        if (CHAT_QUERY_TIME != null) {
            Out.d("CHAT_QUERY_TIME = " + CHAT_QUERY_TIME + " millis: " + CHAT_QUERY_TIME.getTime());
            // The inequality and the ordering are on the same field, which Firestore needs when
            // the first orderBy follows a range filter.
            query = FirebaseFirestore.getInstance()
                .collection("messages").document("ro").collection("ro")
                .whereGreaterThan("timestamp", CHAT_QUERY_TIME)
                .orderBy("timestamp", Query.Direction.DESCENDING);
        } else {
            query = FirebaseFirestore.getInstance()
                .collection("messages").document("ro").collection("ro")
                .orderBy("timestamp", Query.Direction.DESCENDING);
        }

        // Example: no saved time and queryLimit 0 gives 25; a saved time with 0 gives no limit;
        // any positive value is applied as is.
        if (CHAT_QUERY_TIME == null && queryLimit <= 0) {
            queryLimit = 25;
        }
        if (queryLimit > 0) {
            query = query.limit(queryLimit);
        }

        return query;
    }
}
