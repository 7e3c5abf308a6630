/*
 * Base for the span formatters: each subclass keeps the shared Formatter and styles the range from
 * start to end.
 */
package com.raltarex.formatter;

import android.text.Spannable;

import com.raltarex.formatter.Formatter.FORMAT_TO;

abstract class CODES {

    protected Formatter formatter;

    CODES(Formatter formatter) {
        this.formatter = formatter;
    }

    public abstract void format(Spannable spannable, int start, int end, FORMAT_TO formatTo);
}
