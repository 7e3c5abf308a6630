package com.selnerix;

public final class StringUtil {

    /**
     * Equal texts, or both null.
     */
    public static boolean areStringsTheSame(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
