/*
 * Turns the span between two Dates into a short "time ago" label. It picks the largest unit whose
 * count is at least one, in the order years, months, weeks, days, hours, minutes, and falls back
 * to a "now" string. Unit suffixes come from string resources, in a long or short set.
 */
package com.raltarex.utils;

import android.content.Context;

import com.raltarex.library.R;

import java.util.Date;

import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.Duration;

public class DateTimeUtil {

    /**
     * Months count as 30 days and years as 365, so labels are approximate. If from is after to,
     * every count is negative and the result is the "now" string.
     */
    public static String timeAgo(Context context, Date from, Date to, boolean forceLongForm){

        Duration duration = Duration.between(
                DateTimeUtils.toInstant(from),
                DateTimeUtils.toInstant(to)
        );

        long days = duration.toDays(); // "days" = full days between from and to

        // load strings
        String stringYears, stringMonths, stringWeeks, stringDays, stringHours, stringMinutes;
        if (forceLongForm){
            stringYears = context.getString(R.string.date_time_ago_years_long);
            stringMonths = context.getString(R.string.date_time_ago_months_long);
            stringWeeks = context.getString(R.string.date_time_ago_weeks_long);
            stringDays = context.getString(R.string.date_time_ago_days_long);
            stringHours = context.getString(R.string.date_time_ago_hours_long);
            stringMinutes = context.getString(R.string.date_time_ago_minutes_long);
        } else {
            stringYears = context.getString(R.string.date_time_ago_years);
            stringMonths = context.getString(R.string.date_time_ago_months);
            stringWeeks = context.getString(R.string.date_time_ago_weeks);
            stringDays = context.getString(R.string.date_time_ago_days);
            stringHours = context.getString(R.string.date_time_ago_hours);
            stringMinutes = context.getString(R.string.date_time_ago_minutes);
        }

        // Each test is strictly greater, which shifts the unit boundaries. 365 days fails this
        // test and gives 365/30 = 12 months. 31 days gives 1 month, while 30 days gives 30/7 = 4
        // weeks.
        if (days > 365) {
            // years
            int years = (int) Math.floor(days * 1.0 / 365);
            if (forceLongForm){
                return years + " " +  stringYears;
            }
            // The short form has no space between count and suffix, while the long form adds one.
            return years + stringYears;
        } else if (days > 30) {
            // months
            int months = (int) Math.floor(days * 1.0 / 30);
            if (forceLongForm){
                return months + " " + stringMonths;
            }
            return months + stringMonths;
        } else if (days > 7){
            // weeks
            int weeks = (int) Math.floor(days * 1.0 / 7);
            if (forceLongForm){
                return weeks + " " + stringWeeks;
            }
            return weeks + stringWeeks;
        } else if (days > 0){
            // days
            if (forceLongForm){
                return days + " " + stringDays;
            }
            return days + stringDays;
        } else if (duration.toHours() > 0){
            int hours = (int) Math.floor(duration.toHours());
            if (forceLongForm){
                return hours + " " + stringHours;
            }
            return hours + stringHours;
        } else if (duration.toMinutes() > 0){
            if (forceLongForm){
                return duration.toMinutes() + " " + stringMinutes;
            }
            return duration.toMinutes() + stringMinutes;
        } else {
            // Covers spans under one minute, and any negative span.
            return context.getString(R.string.date_time_ago_now);
        }
    }
}
