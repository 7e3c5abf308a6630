package com.selnerix;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time as ISO-8601 text with the zone offset, so it reads back the same whatever the
 * locale or time zone.
 */
public final class DateSerialization {

    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public static String serializeDateTime(Date date) {
        return new SimpleDateFormat(FORMAT, Locale.US).format(date);
    }

    /**
     * Null for null, empty or unreadable text.
     */
    public static Date deserializeDateTime(String text) {
        if (text == null)
            return null;
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
