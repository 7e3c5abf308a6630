/*
 * Looks up strings by id from the held context's resources, fetched on each call.
 */
package com.selnerix;

import android.content.Context;

public class ResourcesHelper {

    private final Context context;

    public ResourcesHelper(Context context) {
        this.context = context;
    }

    public String get(int resId) {
        return context.getResources().getString(resId);
    }
}
