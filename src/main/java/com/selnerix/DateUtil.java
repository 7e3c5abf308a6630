package com.selnerix;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {

    /**
     * Indexed by the 1-based month; [0] is unused.
     */
    public static final String[] monthNamesShortEN = {"", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    public static final String[] monthNamesShortRO = {"", "ian", "feb", "mar", "apr", "mai", "iun", "iul", "aug", "sep", "oct", "noi", "dec"};

    /**
     * Local time, 24-hour clock. The text sorts in time order, and the server uses the same form.
     */
    private static final String SQL_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DAY_FORMAT = "yyyyMMdd";

    public static String formatForSql(Date date) {
        return new SimpleDateFormat(SQL_FORMAT, Locale.US).format(date);
    }

    /**
     * Null when the text does not parse.
     */
    public static Date formatFromSql(String text) {
        return parse(SQL_FORMAT, text, false);
    }

    public static String getNowForSql() {
        return formatForSql(new Date());
    }

    public static String ConvertTodayToString() {
        return new SimpleDateFormat(DAY_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Parses a "yyyyMMdd" day leniently, so out-of-range fields roll over. Null when the text does
     * not parse (as "" does).
     */
    public static Date ConvertStringToDate(String text) {
        return parse(DAY_FORMAT, text, true);
    }

    private static Date parse(String pattern, String text, boolean lenient) {
        if (text == null)
            return null;
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(lenient);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * False for null.
     */
    public static boolean isToday(Date date) {
        return date != null && isSameDay(date, new Date());
    }

    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static DateUnpacked unpackDate() {
        Calendar now = Calendar.getInstance();
        DateUnpacked d = new DateUnpacked();
        d.year = now.get(Calendar.YEAR);
        d.month = now.get(Calendar.MONTH) + 1;
        d.day = now.get(Calendar.DAY_OF_MONTH);
        d.hour = now.get(Calendar.HOUR_OF_DAY);
        d.minute = now.get(Calendar.MINUTE);
        return d;
    }

    public static void storeDateTimeNow(Context context, String prefKey) {
        new PreferencesHelper(context).setPreference(prefKey, getNowForSql());
    }

    /**
     * Whether at least the given number of days have passed since the time stored under prefKey
     * by storeDateTimeNow. Null when no time is stored or it does not parse.
     */
    public static Boolean havePassedDays(Context context, String prefKey, int days) {
        Date stored = formatFromSql(new PreferencesHelper(context).get(prefKey));
        if (stored == null)
            return null;
        return new Date().getTime() - stored.getTime() >= days * 24L * 60 * 60 * 1000;
    }
}
