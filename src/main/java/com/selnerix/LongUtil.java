package com.selnerix;

public final class LongUtil {

    /**
     * Equal values, or both null.
     */
    public static boolean areLongsTheSame(Long a, Long b) {
        return a == null ? b == null : a.equals(b);
    }
}
