/*
 * Colours a text range with the theme's grey text colour, but only when formatting for the screen;
 * any other target, including null, leaves the range unstyled.
 */
package com.raltarex.formatter;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.raltarex.formatter.Formatter.FORMAT_TO;
import com.raltarex.theme.ThemeUtil;

class ABBR extends CODES {

    ABBR(Formatter formatter) {
        super(formatter);
    }

    @Override
    public void format(Spannable spannable, int start, int end, FORMAT_TO formatTo) {
        if (FORMAT_TO.SCREEN.equals(formatTo))
            spannable.setSpan(new ForegroundColorSpan(ThemeUtil.getColorTextGrey()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
