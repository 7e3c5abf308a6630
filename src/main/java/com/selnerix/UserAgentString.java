package com.selnerix;

import android.content.Context;
import android.os.Build;

public final class UserAgentString {

    /**
     * "appName/versionName (versionCode; Android release; manufacturer model)". Characters outside
     * printable ASCII are replaced, because HTTP header values must be ASCII.
     */
    public static String getUserAgent(Context context, String appName) {
        String agent = appName + "/" + ApplicationVersion.getVersionName(context)
                + " (" + ApplicationVersion.getVersionCode(context)
                + "; Android " + Build.VERSION.RELEASE
                + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
        return agent.replaceAll("[^\\x20-\\x7E]", "_");
    }
}
