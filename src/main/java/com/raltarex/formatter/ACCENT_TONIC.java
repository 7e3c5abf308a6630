/*
 * Underlines the given range for every format target, since formatTo is never consulted, so screen
 * and other outputs get the same underline span.
 */
package com.raltarex.formatter;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.UnderlineSpan;

import com.raltarex.formatter.Formatter.FORMAT_TO;

class ACCENT_TONIC extends CODES {

    ACCENT_TONIC(Formatter formatter) {
        super(formatter);
    }

    @Override
    public void format(Spannable spannable, int start, int end, FORMAT_TO formatTo) {
        spannable.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
