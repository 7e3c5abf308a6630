// Stand-in for com.google.firebase.auth.GoogleAuthProvider (firebase-auth).
package com.google.firebase.auth;

public final class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    /**
     * Only the id token is used; there is no access token in the local sign-in.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
