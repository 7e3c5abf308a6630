/*
 * Gathers device, OS, app and account identifiers into a map for diagnostics. getInfoAsMap builds
 * the map, and getInfoAsString renders it as one "key: value" line per entry. The app-install id
 * comes from AppId and the user id from FirebaseAuth's current user.
 */
package com.raltarex.utils;

import android.content.Context;
import android.os.Build;

import com.selnerix.ApplicationVersion;
import com.selnerix.PreferencesHelper;
import com.selnerix.UiUtil;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {

    /**
     * Entries come from a HashMap, so line order is not fixed and may differ from the insertion
     * order.
     */
    public static String getInfoAsString(Context context, String profileId){
        Map<String, Object> map = getInfoAsMap(context, profileId);

        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, Object> entry: map.entrySet()){
            stringBuilder.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }

        return stringBuilder.toString();
    }

    /**
     * Builds a new map on each call. Optional entries are left out, rather than set to null, when
     * their value is missing.
     */
    public static Map<String, Object> getInfoAsMap(Context context, String profileId){
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);

        Map<String, Object> map = new HashMap<>();
        map.put("Brand", Build.BRAND);
        map.put("Device", Build.DEVICE);
        map.put("Model", Build.MODEL);

        map.put("Density", UiUtil.getDensity(context));

        map.put("App version", ApplicationVersion.getVersionName(context));
        // Reads the app-start counter by its literal key, and reports 0 if it was never stored.
        map.put("App starts", preferencesHelper.getInt("number_of_app_starts_key", 0));

        map.put("Version Sdk", Build.VERSION.SDK_INT);
        map.put("Version Release", Build.VERSION.RELEASE);
        map.put("Version Codename", Build.VERSION.CODENAME);

        // A null or empty profile id adds no entry.
        if (profileId != null && !profileId.isEmpty()){
            map.put("Profile Id", profileId);
        }

        // The "Android Id" label holds the id stored by AppId, which is present only after
        // setAppId has completed once.
        String appId = new AppId().getAppId(context);
        if (appId != null){
            map.put("Android Id", appId);
        }

        // With no signed-in user, the Firebase Id entry is left out.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        String firebaseId = firebaseUser == null ? null : firebaseUser.getUid();
        if (firebaseId != null){
            map.put("Firebase Id", firebaseId);
        }

        return map;
    }
}
