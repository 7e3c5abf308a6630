/*
 * Makes a range bold for every format target and, only when formatting for the screen, also
 * colours it with the formatter's highlight colour. SCREEN.equals treats a null target as
 * non-screen rather than throwing.
 */
package com.raltarex.formatter;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.raltarex.formatter.Formatter.FORMAT_TO;

class AT extends CODES {

    AT(Formatter formatter) {
        super(formatter);
    }

    @Override
    public void format(Spannable spannable, int start, int end, FORMAT_TO formatTo) {
        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (FORMAT_TO.SCREEN.equals(formatTo))
            spannable.setSpan(new ForegroundColorSpan(formatter.getColorTextHighlight()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
