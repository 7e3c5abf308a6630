// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (play-services-base):
// the local account that LocalSignInActivity signed in. It replaces the real class, which only
// Google's sign-in service can fill.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    /**
     * Null unless the sign-in options asked for an id token.
     */
    public String getIdToken() {
        return idToken;
    }
}
