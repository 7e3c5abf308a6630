/*
 * Keeps a per-install identifier in app preferences. setAppId fetches the Firebase Installations
 * id once and saves it, and getAppId reads back whatever is stored. Both methods share only the
 * preference key pref_app_id.
 */
package com.raltarex.utils;

import android.content.Context;

import com.selnerix.Debug;
import com.selnerix.PreferencesHelper;
import com.raltarex.library.R;
import com.google.firebase.installations.FirebaseInstallations;

public class AppId {

    /**
     * Returns at once and stores the id later, from the task's completion listener. A getAppId
     * call made before that listener runs still sees the unset value.
     */
    public void setAppId(Context context){
        PreferencesHelper preferences = new PreferencesHelper(context);

        // check if the id is already there
        String appId = preferences.get(R.string.pref_app_id);
        // A stored non-empty id ends the method, so the Firebase id is fetched at most until one
        // save succeeds.
        if (appId != null && !appId.isEmpty()){
            return;
        }

        FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> {
            if (task.isSuccessful()){
                String value = task.getResult();
                preferences.setPreference(R.string.pref_app_id, value);
            } else {
                // On failure nothing is stored, so the next setAppId call tries again.
                Debug.d("setAppId: Could not get app id " + task.getException());
            }
        });
    }

    public String getAppId(Context context){
        PreferencesHelper preferences = new PreferencesHelper(context);
        return preferences.get(R.string.pref_app_id);
    }

}
