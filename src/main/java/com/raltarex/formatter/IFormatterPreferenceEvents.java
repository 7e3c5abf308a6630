/*
 * Callback that setDiacritics runs right after the new value is stored.
 */
package com.raltarex.formatter;

public interface IFormatterPreferenceEvents {
    void onAfterChangeDiacritics();
}
