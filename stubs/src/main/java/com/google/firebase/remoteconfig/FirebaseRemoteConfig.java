// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (firebase-config): the
// defaults come from the app's xml resource, and the "server" is a local file in the same
// <defaultsMap><entry><key/><value/></entry></defaultsMap> form, named by the system property
// standin.remoteconfig.file; without it a fetch brings no values and the defaults stay. Fetch and
// activate work as in the real SDK, in this process only.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.LocalFirebase;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {

    private static final String FILE_PROPERTY = "standin.remoteconfig.file";
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;

    private Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    /** The last fetched values, null once they are activated or before any fetch. */
    private Map<String, String> fetched;
    private long fetchTimeMillis;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Replaces the defaults with those in the xml resource. An unreadable resource gives no
     * defaults, as in the real SDK.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Context context = LocalFirebase.context();
        Map<String, String> values = new HashMap<>();
        if (context != null) {
            try {
                values = parse(context.getResources().getXml(resourceId));
            } catch (Exception e) {
                Log.e(TAG, "Could not read the defaults " + resourceId, e);
            }
        }
        synchronized (this) {
            defaults = values;
        }
        return Tasks.forResult(null);
    }

    /**
     * The settings hold only the minimum fetch interval, which only the real fetch() without an
     * argument reads; the app always passes its own interval to fetch(long).
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Reads the file named by standin.remoteconfig.file, unless values were fetched less than
     * minimumFetchIntervalInSeconds ago.
     */
    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        long now = System.currentTimeMillis();
        if (fetchTimeMillis > 0 && now - fetchTimeMillis < minimumFetchIntervalInSeconds * 1000) {
            return Tasks.forResult(null);
        }
        String file = System.getProperty(FILE_PROPERTY);
        Map<String, String> values = new HashMap<>();
        if (file != null && !file.isEmpty()) {
            try (Reader reader = new FileReader(file)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(reader);
                values = parse(parser);
            } catch (Exception e) {
                return Tasks.forException(new FirebaseRemoteConfigException("Fetch from " + file + " failed", e));
            }
        }
        fetched = values;
        fetchTimeMillis = now;
        return Tasks.forResult(null);
    }

    /**
     * Makes the last fetched values the active ones; true when there were such values.
     */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active = fetched;
        fetched = null;
        return Tasks.forResult(true);
    }

    /**
     * The active value, else the default, else "".
     */
    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) value = defaults.get(key);
        return value == null ? "" : value;
    }

    /**
     * The active value if it is a number, else the default if it is one, else 0.
     */
    public synchronized long getLong(String key) {
        Long value = asLong(active.get(key));
        if (value == null) value = asLong(defaults.get(key));
        return value == null ? 0L : value;
    }

    private static Long asLong(String value) {
        if (value == null) return null;
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> parse(XmlPullParser parser) throws Exception {
        Map<String, String> values = new HashMap<>();
        String tag = null;
        String key = null;
        String value = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
                if ("entry".equals(tag)) {
                    key = null;
                    value = null;
                }
            } else if (event == XmlPullParser.TEXT) {
                if ("key".equals(tag)) key = parser.getText().trim();
                if ("value".equals(tag)) value = parser.getText();
            } else if (event == XmlPullParser.END_TAG) {
                if ("entry".equals(parser.getName()) && key != null) {
                    values.put(key, value == null ? "" : value);
                }
                tag = null;
            }
        }
        return values;
    }
}
