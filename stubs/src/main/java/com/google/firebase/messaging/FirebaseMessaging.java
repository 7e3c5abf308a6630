// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging): there is no
// messaging server; the registration token is made here, kept in the app's preferences until it
// is deleted, and made anew on the next getToken.
package com.google.firebase.messaging;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.LocalFirebase;

import java.security.SecureRandom;

public final class FirebaseMessaging {

    private static final String PREF_TOKEN = "messaging.token";
    private static FirebaseMessaging instance;

    /** Used when there is no application to keep the token in. */
    private String token;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        SharedPreferences preferences = LocalFirebase.preferences();
        String kept = preferences == null ? token : preferences.getString(PREF_TOKEN, null);
        if (kept == null) {
            byte[] bytes = new byte[105];
            new SecureRandom().nextBytes(bytes);
            kept = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        token = kept;
        if (preferences != null) {
            preferences.edit().putString(PREF_TOKEN, kept).apply();
        }
        return Tasks.forResult(kept);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        SharedPreferences preferences = LocalFirebase.preferences();
        if (preferences != null) {
            preferences.edit().remove(PREF_TOKEN).apply();
        }
        return Tasks.forResult(null);
    }
}
