/*
 * Turns text into its SHA-1 digest written as hex.
 */
package com.selnerix;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CodecUtil {

    /**
     * SHA-1 of the UTF-8 bytes as 40 lowercase hex digits.
     */
    public static String getSha1Hex(String text) {
        try {
            // SHA-1 gives 20 bytes, and each becomes two hex digits.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(40);
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped in an unchecked exception, so callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
