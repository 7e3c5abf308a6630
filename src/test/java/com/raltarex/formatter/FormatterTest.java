/*
 * Checks Formatter, which turns the dictionary's inline markup into a Spanned for the screen,
 * using settings read from preferences. Each test writes the preference defaults, builds the
 * formatter through Common.readPreferencesIntoFormatter, formats one source string and compares
 * both the plain text and the spans laid over it. covered reduces the spans of one kind to the
 * texts they cover, so the checks read as lists.
 */
package com.raltarex.formatter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;

import com.raltarex.R;
import com.raltarex.theme.ThemeUtil;
import com.selnerix.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FormatterTest {

    @Test
    public void theDefinitionMarkupBecomesTextAndSpans() {
        Application app = RuntimeEnvironment.getApplication();
        // Writes the defaults from R.xml.preferences into any unset preferences, so the formatter
        // gets the settings of a fresh install.
        PreferenceManager.setDefaultValues(app, R.xml.preferences, false);
        Formatter formatter = Common.readPreferencesIntoFormatter(app, new PreferencesHelper(app), true);
        // Markup used: @…@ bold, $…$ italic, #…# grey, an apostrophe before a letter underlines
        // it, ^ and _ raise or lower, %…% spaces letters apart and ** becomes a diamond.
        Spanned s = formatter.formatStartSSB("@PĂD'URE,@ $păduri,$ #s. f.# m^2 H_{2}O ^{sus} %rar% ** x", null, "_DEX '09", null, Formatter.FORMAT_TO.SCREEN);

        assertEquals("PĂDURE, păduri, s. f.\nm2 H2O sus r\u00a0a\u00a0r \u25c6 x", s.toString());
        assertEquals(List.of("PĂDURE,"), covered(s, StyleSpan.class, Typeface.BOLD));
        assertEquals(List.of("păduri,"), covered(s, StyleSpan.class, Typeface.ITALIC));
        assertEquals(List.of("U"), covered(s, UnderlineSpan.class, -1));
        assertEquals(List.of("2", "sus"), covered(s, SuperscriptSpan.class, -1));
        assertEquals(List.of("2"), covered(s, SubscriptSpan.class, -1));
        // Two grey spans are expected, one over "s. f." and one over "s.".
        assertEquals(List.of("s. f.", "s."), covered(s, ForegroundColorSpan.class, ThemeUtil.getColorTextGrey()));
    }

    @Test
    public void aSubscriptWithoutBracesKeepsItsDigitsAndDiamondEntitiesLoseTheirSemicolon() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.setDefaultValues(app, R.xml.preferences, false);
        Formatter formatter = Common.readPreferencesIntoFormatter(app, new PreferencesHelper(app), true);
        // Without braces, the whole run of digits after _ is lowered: "2" in H_2O and "12" in
        // x_12.
        Spanned s = formatter.formatStartSSB("apa H_2O x_12", null, "_DEX '09", null, Formatter.FORMAT_TO.SCREEN);

        assertEquals("apa H2O x12", s.toString());
        assertEquals(List.of("2", "12"), covered(s, SubscriptSpan.class, -1));
        // Both diamond entities map to "**", with no semicolon left behind.
        assertEquals("** a * b", Formatter.htmlToDbText("&#x2666; a &#x25ca; b"));
    }

    /** The texts under the spans of that type (and that style or colour, unless -1), in text order. */
    private static List<String> covered(Spanned s, Class<?> type, int styleOrColor) {
        // Copies the span array into a list so it can be sorted by start, which gives text order
        // whatever order getSpans returns them in.
        List<Object> spans = new ArrayList<>(List.of(s.getSpans(0, s.length(), type)));
        spans.sort(Comparator.comparingInt(s::getSpanStart));
        List<String> texts = new ArrayList<>();
        for (Object span : spans) {
            // Only StyleSpan and ForegroundColorSpan have a value to compare; other span types get
            // -1, so they pass only when the caller asks with -1.
            int value = span instanceof StyleSpan ? ((StyleSpan) span).getStyle()
                    : span instanceof ForegroundColorSpan ? ((ForegroundColorSpan) span).getForegroundColor() : -1;
            if (styleOrColor == -1 || value == styleOrColor) {
                texts.add(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString());
            }
        }
        return texts;
    }
}
