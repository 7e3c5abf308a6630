package com.selnerix;

/**
 * A moment split into fields. The month is 1-based (January is 1).
 */
public class DateUnpacked {

    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
}
