// Stand-in: not part of Firebase. It gives the Firebase stand-ins (auth, remoteconfig, messaging,
// installations) the application they run in, which the real SDK gets from its FirebaseInitProvider.
package com.google.firebase;

import android.content.Context;
import android.content.SharedPreferences;

public final class LocalFirebase {

    private static final String PREFERENCES_NAME = "com.google.firebase.standin";

    private LocalFirebase() {
    }

    /**
     * The running application, or null before one exists (the stand-ins then keep their state in
     * memory only).
     */
    public static Context context() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (Context) application;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Where the stand-ins keep what the real SDK keeps on disk, or null without an application.
     */
    public static SharedPreferences preferences() {
        Context context = context();
        return context == null ? null : context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
