/*
 * Italicises a range for every format target, ignoring formatTo; the exclusive-exclusive span does
 * not grow when text is inserted at its edges.
 */
package com.raltarex.formatter;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.raltarex.formatter.Formatter.FORMAT_TO;

class DOLLAR extends CODES {

    DOLLAR(Formatter formatter) {
        super(formatter);
    }

    @Override
    public void format(Spannable spannable, int start, int end, FORMAT_TO formatTo) {
        spannable.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
