/*
 * Wraps the PostHog SDK. setup configures it for the application context, capture and screen send
 * events under the current distinct id, setUserProperties attaches profile data to that id, and
 * signOut resets the identity. The other methods rely on setup having been called first.
 */
package com.torrazo.tracking;

import android.content.Context;

import com.torrazo.Global;
import com.posthog.PostHog;
import com.posthog.android.PostHogAndroid;
import com.posthog.android.PostHogAndroidConfig;

import java.util.Map;

public class TrackingService {

    public void setup(Context context) {
        var postHogProjectApiKey = "YOUR_POSTHOG_PROJECT_API_KEY";
        var postHogHost = "https://eu.i.posthog.com";
        var postHogConfig = new PostHogAndroidConfig(postHogProjectApiKey, postHogHost);
        PostHogAndroid.Companion.setup(context, postHogConfig);
    }

    /**
     * Identifies twice, in order: first with the profile map when a profile exists, then with the
     * given properties. Both calls use the same distinct id, so both sets of data attach to one
     * user.
     */
    public void setUserProperties(Global global, Map<String, String> properties) {
        if (global.profileDto != null) {
            var map = global.profileDto.toMap();
            PostHog.Companion.identify(PostHog.Companion.distinctId(), map, null);
        }

        PostHog.Companion.identify(PostHog.Companion.distinctId(), properties, null);
    }

    public void capture(String event) {
        PostHog.Companion.capture(event, PostHog.Companion.distinctId(), null, null, null, null);
    }

    public void capture(String event, Map<String, Object> eventProperties) {
        PostHog.Companion.capture(event, PostHog.Companion.distinctId(), eventProperties, null, null, null);
    }

    public void capture(String event, Map<String, Object> eventProperties, Map<String, Object> userProperties) {
        PostHog.Companion.capture(event, PostHog.Companion.distinctId(), eventProperties, userProperties, null, null);
    }

    public void screen(String title) {
        PostHog.Companion.screen(title, null);
    }

    public void screen(String title, Map<String, Object> properties) {
        PostHog.Companion.screen(title, properties);
    }

    /**
     * reset clears the stored distinct id, so later events are no longer tied to the signed-out
     * user.
     */
    public void signOut() {
        PostHog.Companion.reset();
    }
}
