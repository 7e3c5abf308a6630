/*
 * Renders the range as superscript; format_to is ignored.
 */
package com.raltarex.formatter;

import android.text.Spannable;
import android.text.style.SuperscriptSpan;

class SUP extends CODES {

    /*package */SUP(Formatter f) {
        super(f);
    }

    @Override
    public void format(Spannable spannable, int start, int end, Formatter.FORMAT_TO format_to)
    {
        // EXCLUSIVE_EXCLUSIVE stops text inserted at either edge from joining the span.
        spannable.setSpan(
                new SuperscriptSpan(),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    }
}
