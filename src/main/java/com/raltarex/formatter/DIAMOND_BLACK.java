/*
 * Colours a range with the formatter's highlight colour when formatting for the screen and leaves
 * it untouched for any other format target, including null.
 */
package com.raltarex.formatter;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.raltarex.formatter.Formatter.FORMAT_TO;

class DIAMOND_BLACK extends CODES {

    DIAMOND_BLACK(Formatter formatter) {
        super(formatter);
    }

    @Override
    public void format(Spannable spannable, int start, int end, FORMAT_TO formatTo) {
        if (FORMAT_TO.SCREEN.equals(formatTo))
            spannable.setSpan(new ForegroundColorSpan(formatter.getColorTextHighlight()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
