// Stand-in for com.google.firebase.auth.AuthCredential (firebase-auth): the Google id token that
// the Google sign-in stand-in made, for FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public class AuthCredential {

    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
