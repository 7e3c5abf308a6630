/*
 * Holds two build flags, both fixed to false, and the base URL for server-hosted user content.
 */
package com.raltarex;

public class BuildSettings {
    public static final boolean isDev = false;
    public static final boolean isHuaweiBuild = false;

    public static String getServerContentBaseUrl() {
        return "https://dexservices.author.example/User_Content/";
    }
}
