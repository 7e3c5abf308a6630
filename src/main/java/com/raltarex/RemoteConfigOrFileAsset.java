/*
 * Two static helpers read a remote config string and fall back to the text of a bundled asset
 * file. One accepts any non-empty remote value, and the other also requires that value to parse as
 * a JSON object.
 */
package com.raltarex;

import android.content.Context;

import com.selnerix.Debug;
import com.selnerix.FileUtil;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;

public class RemoteConfigOrFileAsset {
    public static String getStringFromRemoteOrFallbackFile(Context context, String remoteConfigKey, String fallbackFileAsset) {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String jsonData = firebaseRemoteConfig.getString(remoteConfigKey);
        // Any non-empty value is returned as it is, without validation.
        if (!jsonData.isEmpty()) {
            return jsonData;
        }
        // Fallback to local asset if Remote Config fails
        return FileUtil.readFromAssets(context, fallbackFileAsset);
    }

    /**
     * Returns the raw JSON text, not a parsed object. A remote value that is empty or fails to
     * parse is logged and replaced by the asset file's contents.
     */
    public static String getJsonFromRemoteOrFallbackFile(Context context, String remoteConfigKey, String fallbackFileAsset) {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String jsonData = firebaseRemoteConfig.getString(remoteConfigKey);
        JSONObject jsonObject = null;
        if (!jsonData.isEmpty()) {
            try {
                jsonObject = new JSONObject(jsonData);
            } catch (Exception ex) {
                Debug.ex(ex);
            }
        }
        // The parsed object only proves the text is valid JSON; the original string is what is
        // returned.
        if (jsonObject != null) {
            return jsonData;
        }
        // Fallback to local asset if Remote Config fails
        return FileUtil.readFromAssets(context, fallbackFileAsset);
    }
}
