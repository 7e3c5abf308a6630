// Stand-in for com.google.firebase.installations.FirebaseInstallations (firebase-installations):
// the installation id is made here once, in the real id's form (22 base64url characters), and
// kept in the app's preferences.
package com.google.firebase.installations;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.LocalFirebase;

import java.security.SecureRandom;

public final class FirebaseInstallations {

    private static final String PREF_ID = "installations.id";
    private static FirebaseInstallations instance;

    /** Used when there is no application to keep the id in. */
    private String id;

    private FirebaseInstallations() {
    }

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    /**
     * The kept id, made on the first call.
     */
    public synchronized Task<String> getId() {
        SharedPreferences preferences = LocalFirebase.preferences();
        String kept = preferences == null ? id : preferences.getString(PREF_ID, null);
        if (kept == null) {
            byte[] bytes = new byte[17];
            new SecureRandom().nextBytes(bytes);
            // the real ids start with the bits 0111
            bytes[0] = (byte) (0x70 | (bytes[0] & 0x0F));
            kept = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)
                    .substring(0, 22);
        }
        id = kept;
        if (preferences != null) {
            preferences.edit().putString(PREF_ID, kept).apply();
        }
        return Tasks.forResult(kept);
    }
}
