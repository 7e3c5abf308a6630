/*
 * Greys out a text range using ThemeUtil's grey text colour when the target is the screen, and
 * leaves the range untouched for every other format target.
 */
package com.raltarex.formatter;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.raltarex.formatter.Formatter.FORMAT_TO;
import com.raltarex.theme.ThemeUtil;

class ABBR_AUTOMATIC extends CODES {

    ABBR_AUTOMATIC(Formatter formatter) {
        super(formatter);
    }

    @Override
    public void format(Spannable spannable, int start, int end, FORMAT_TO formatTo) {
        if (FORMAT_TO.SCREEN.equals(formatTo))
            spannable.setSpan(new ForegroundColorSpan(ThemeUtil.getColorTextGrey()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
