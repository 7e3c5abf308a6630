/*
 * Returns two fixed marker strings; UserNameUtil uses the name marker when a name is null or
 * blank.
 */
package com.torrazo.util;

public class MissingData {

    public static String getNamePlaceholderIfNullOrEmpty() {
        return "androidPlaceholderMissingName";
    }

    public static String getPhotoUrlPlaceholderIfNullOrEmpty() {
        return "androidPlaceholderMissingPhotoUrl";
    }
}
