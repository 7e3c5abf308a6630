// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics): nothing is
// sent anywhere; every event and user property is recorded in the log (tag "FA"), as the real
// SDK does in debug mode.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseAnalytics {

    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;

    private final Map<String, String> userProperties = new HashMap<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle values = params == null ? new Bundle() : params;
        StringBuilder text = new StringBuilder();
        for (String key : values.keySet()) {
            text.append(text.length() == 0 ? "" : ", ").append(key).append('=').append(values.get(key));
        }
        synchronized (userProperties) {
            Log.i(TAG, "Logging event: name=" + name + ", params=Bundle[{" + text + "}], userProperties=" + userProperties);
        }
    }

    /**
     * A null value removes the property, as in the real SDK.
     */
    public void setUserProperty(String name, String value) {
        synchronized (userProperties) {
            if (value == null) {
                userProperties.remove(name);
            } else {
                userProperties.put(name, value);
            }
        }
        Log.i(TAG, "Setting user property: " + name + "=" + value);
    }

    /**
     * Recorded as a screen_view event, which is what the real call became.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("screen_class", screenClassOverride != null ? screenClassOverride
                : activity.getClass().getSimpleName());
        logEvent("screen_view", params);
    }
}
