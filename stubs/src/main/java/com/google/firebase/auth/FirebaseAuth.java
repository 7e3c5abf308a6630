// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth): there is no auth server;
// signing in with a Google credential reads the user (uid, e-mail, name, photo) from the payload
// of the id token that the Google sign-in stand-in made. The current user is kept in the app's
// preferences, so it survives restarts until signOut.
package com.google.firebase.auth;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.LocalFirebase;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class FirebaseAuth {

    private static final String PREF_ID_TOKEN = "auth.idToken";
    private static FirebaseAuth instance;

    /** Used when there is no application to keep the user in. */
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        SharedPreferences preferences = LocalFirebase.preferences();
        if (preferences == null) {
            return currentUser;
        }
        String idToken = preferences.getString(PREF_ID_TOKEN, null);
        try {
            return idToken == null ? null : userFromIdToken(idToken);
        } catch (Exception e) {
            return null;
        }
    }

    public String getUid() {
        FirebaseUser user = getCurrentUser();
        return user == null ? null : user.getUid();
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        final FirebaseUser user;
        try {
            user = userFromIdToken(credential.idToken);
        } catch (Exception e) {
            return Tasks.forException(new FirebaseException("The supplied auth credential is malformed", e));
        }
        SharedPreferences preferences = LocalFirebase.preferences();
        if (preferences == null) {
            currentUser = user;
        } else {
            preferences.edit().putString(PREF_ID_TOKEN, credential.idToken).apply();
        }
        return Tasks.forResult(() -> user);
    }

    public synchronized void signOut() {
        currentUser = null;
        SharedPreferences preferences = LocalFirebase.preferences();
        if (preferences != null) {
            preferences.edit().remove(PREF_ID_TOKEN).apply();
        }
    }

    /**
     * The token is header.payload.signature, each part base64url; the payload holds the claims
     * sub, email, name and, if there is a photo, picture.
     */
    private static FirebaseUser userFromIdToken(String idToken) throws Exception {
        String[] parts = idToken.split("\\.");
        JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE),
                StandardCharsets.UTF_8));
        String picture = claims.optString("picture", null);
        return new FirebaseUser(claims.getString("sub"), claims.optString("email", null),
                claims.optString("name", null), picture == null ? null : Uri.parse(picture));
    }
}
