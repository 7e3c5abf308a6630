/*
 * Renders the range as subscript; format_to is ignored.
 */
package com.raltarex.formatter;

import android.text.Spannable;
import android.text.style.SubscriptSpan;

class SUB extends CODES {

    /*package */SUB(Formatter f) {
        super(f);
    }

    @Override
    public void format(Spannable spannable, int start, int end, Formatter.FORMAT_TO format_to)
    {
        // EXCLUSIVE_EXCLUSIVE stops text inserted at either edge from joining the span.
        spannable.setSpan(
                new SubscriptSpan(),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    }
}
