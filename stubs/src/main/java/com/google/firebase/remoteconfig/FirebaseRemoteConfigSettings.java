// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings (firebase-config):
// keeps nothing, as nothing reads the settings (see FirebaseRemoteConfig.setConfigSettingsAsync).
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
