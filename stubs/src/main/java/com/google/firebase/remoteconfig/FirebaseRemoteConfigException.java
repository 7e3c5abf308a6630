// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigException (firebase-config):
// the failure of a fetch.
package com.google.firebase.remoteconfig;

import com.google.firebase.FirebaseException;

public class FirebaseRemoteConfigException extends FirebaseException {

    public FirebaseRemoteConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
