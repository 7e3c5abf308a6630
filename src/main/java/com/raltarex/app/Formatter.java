/*
 * Turns definition text written with inline markers into styled Android text for screen,
 * copy-paste, HTML or email output. setupSpans walks the source text and writes the visible
 * characters into the shared builder sb. At the same time it pushes output offsets onto one stack
 * for each CODES value, and those stacks are later popped in pairs to apply CODES.format over each
 * range. Diacritic mapping and display settings are static, so every instance shares them. Because
 * each call reuses sb and the stacks, calls on one instance must not overlap.
 */
package com.raltarex.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;

public final class Formatter
{
    public static final String CEDILLA = "cedilla";
    /**
     * Static and overwritten by every constructor and setDiacritics call, so the last value set
     * applies to all instances. It must be non-null before any text containing the comma-below
     * letters is processed.
     */
    public static String diacritics;
    public static Typeface pref_font_family;
    public static int pref_font_family_size;
    public static String emailPostfix;
    public static String official_dex_url;
    public static boolean shouldShowInvertedColors;
    /**
     * Visible text produced by setupSpans; span offsets pushed onto the stacks index into it.
     */
    private final StringBuilder sb;
    /**
     * One stack of output offsets per CODES value, pre-filled by the constructor so that get never
     * returns null.
     */
    private final Hashtable<CODES, Stack<Integer>> codesHt;
    public enum FORMAT_TO
    {
        COPYPASTE,
        EMAIL,
        HTML,
        SCREEN
    };
    /**
     * Maps a source id to its display name. It is left unset by the constructor, and while it is
     * null no source is shown.
     */
    public HashMap<String, String> source_id_text;
    
    public Formatter(String cedilla_or_comma)
    {
        setDiacritics(cedilla_or_comma);
        sb = new StringBuilder(300);
        CODES[] codes = CODES.values();
        codesHt = new Hashtable<CODES, Stack<Integer>>(codes.length);
        for (int i = 0; i < codes.length; i++)
        {
            codesHt.put(codes[i], new Stack<Integer>());
            codesHt.get(codes[i]).ensureCapacity(100);
        }
    }
    
    public void setDiacritics(String cedilla_or_comma)
    {
        diacritics = cedilla_or_comma;
    }

    /// <summary>
    /// Output the source name for the given source id
    /// </summary>
    /// <param name="source_id">a source code</param>
    /// <returns>source text, or an empty string if unknown</returns>
    public String getSource(String source_id)
    {
        // Null map, null or empty id, and an unknown id all give "".
        final String source;
        if ((source_id_text == null)
            || (source_id == null) || (source_id.length() == 0))
        {
            source = "";
        }
        else
        {
            source = source_id_text.get(source_id);
            if (source == null)
            {
                return "";
            }
        }
        return source;
    }

    private void addSource(String source_id)
    {
        // Appends " [name]" after the definition text but before the SpannableString is built, so
        // the name is covered by no marker span.
        if ((source_id_text == null)
            || (source_id == null) || (source_id.length() == 0))
        {
            return;
        }
        final String source = source_id_text.get(source_id);
        if (source != null)
        {sb.append(" [" + source + ']');}
    }


    private void clearAll()
    {
        // Empties the stacks and the builder so that a previous call's offsets cannot leak into
        // the next one.
        CODES[] codes = CODES.values();
        for (int i = 0; i < codes.length; i++)
        {
            codesHt.get(codes[i]).setSize(0);
        }
        sb.setLength(0);
    }

    private void format(Spannable sa, CODES codes, FORMAT_TO to)
    {
        final Stack<Integer> stack = codesHt.get(codes);
        // Offsets are pushed as start/end pairs. With an odd count, the last unmatched offset is
        // dropped. Example: "@ab@c@" pushes 0, 2 and 3; 3 is popped and discarded, then end 2 and
        // start 0 are popped, styling "ab".
        if (!(stack.isEmpty()))
        {
            final int mod = stack.size() % 2;
            if (mod != 0)
            {
                stack.pop();
            }
            while (!(stack.isEmpty()))
            {
                // The end is popped first because it was pushed last.
                final int i2 = stack.pop().intValue();
                final int i1 = stack.pop().intValue();
                codes.format(sa, i1, i2, to);
            }
        }
    }

    private void format(Spannable sa, FORMAT_TO to)
    {
        CODES[] codes = CODES.values();
        for (int i = 0; i < codes.length; i++)
        {
            format(sa, codes[i], to);
        }
    }

    private SpannableString formatStart(String definition,
                                        String source_id, FORMAT_TO to)
    {
        // The order matters: clear state, build text and offsets, append the source, then apply
        // spans to the finished text.
        clearAll();
        setupSpans(definition);
        addSource(source_id);
        SpannableString sa =
            new SpannableString(sb.toString());
        format(sa, to);
        return sa;
    }

    private void setupSpans(String definition)
    {
        String t;
        int lenT;
        int j;
        int len = definition.length();
        char c;
        int i;
        for (i = 0; i < len; i++)
        {
            c = definition.charAt(i);
            switch (c)
            {
                case '*':
                {
                    // A doubled asterisk becomes one DIAMOND_BLACK character, and i++ consumes the
                    // second '*'; a single '*' becomes one DIAMOND_WHITE character. Either way the
                    // symbol is wrapped in its own start/end pair.
                    if ((i < len - 1) && ('*' == definition.charAt(i + 1)))
                    {//add special symbol
                        codesHt.get(CODES.DIAMOND_BLACK).push(new Integer(sb.length()));
                        sb.append('\u2666');
                        i++;
                        codesHt.get(CODES.DIAMOND_BLACK).push(new Integer(sb.length()));
                    }
                    else
                    {//add special symbol
                        codesHt.get(CODES.DIAMOND_WHITE).push(new Integer(sb.length()));
                        sb.append('\u25CA');
                        codesHt.get(CODES.DIAMOND_WHITE).push(new Integer(sb.length()));
                    }
                    break;
                }
                //diacritics
                case '\u0218':// upper S with comma
                {
                    // With the cedilla setting, the comma-below letters are swapped for their
                    // cedilla forms in the output.
                    if (diacritics.equals(CEDILLA))
                    {
                        sb.append('\u015E');
                    }
                    else
                    {
                        sb.append(c);
                    }
                    break;
                }
                case '\u0219':// lower S with comma
                {
                    if (diacritics.equals(CEDILLA))
                    {
                        sb.append('\u015F');
                    }
                    else
                    {
                        sb.append(c);
                    }
                    break;
                }
                case '\u021A':// upper T with comma
                {
                    if (diacritics.equals(CEDILLA))
                    {
                        sb.append('\u0162');
                    }
                    else
                    {
                        sb.append(c);
                    }
                    break;
                }
                case '\u021B':// lower T with comma
                {
                    if (diacritics.equals(CEDILLA))
                    {
                        sb.append('\u0163');
                    }
                    else
                    {
                        sb.append(c);
                    }
                    break;
                }

                case '@':
                {
                    // '@' and '$' add no visible character; they only record an offset, so
                    // consecutive markers toggle a styled range on and off.
                    codesHt.get(CODES.AT).push(new Integer(sb.length()));
                    break;
                }
                case '$':
                {
                    codesHt.get(CODES.DOLLAR).push(new Integer(sb.length()));
                    break;
                }
                case '^':
                {
                    // Marks just the single next character, which is copied and skipped by ++i. A
                    // '^' at the very end of the text has no next character, and charAt throws.
                    codesHt.get(CODES.SUP).push(new Integer(sb.length()));
                    sb.append(definition.charAt(++i));
                    codesHt.get(CODES.SUP).push(new Integer(sb.length()));
                    break;
                }
                case '-':
                {
                    // is it a " - " sequence ?, must add a dash symbol
                    if ((i < len - 2) && (definition.charAt(i + 1) == ' ')
                        && (i > 0) && (definition.charAt(i - 1) == ' '))
                    {
                        sb.append('\u2013');
                    }
                    else
                    {
                        sb.append(c);
                    }
                    break;
                }
                case '%':
                {
                    // text between percent signs is spaced out letter by letter
                    j = definition.indexOf('%', i + 1);
                    if (j >= 0)
                    {
                        t = definition.substring(i + 1, j);
                        lenT = t.length();
                        for (j = 0; j < lenT; j++)
                        {
                            sb.append(t.charAt(j));
                            if (j < lenT - 1)
                            {sb.append('\u0020');}
                        }
                        i += lenT + 1;
                    }
                    break;
                }
                default:
                {
                    sb.append(c);
                }
            }
        }
    }

    public Spannable format(String definition,
                            String source_id,
                            FORMAT_TO to)
    {
        SpannableString sa;
        if (FORMAT_TO.HTML.equals(to))
        {
            // Builds HTML spans and converts them to a markup string with Html.toHtml; the result
            // carries no spans of its own.
            Spannable ss = formatStart(definition, source_id, FORMAT_TO.HTML);
            String tempss = Html.toHtml(ss);
            sa = new SpannableString(tempss);
        }
        else if (FORMAT_TO.EMAIL.equals(to))
        {
            // The email postfix goes through the same marker processing, with HTML styling. Only
            // the first occurrence of official_dex_url receives a URL span; if it is absent, no
            // link is added.
            sa = formatStart(definition + emailPostfix, source_id, FORMAT_TO.HTML);
            int txtLen = sa.toString().indexOf(official_dex_url);
            if (txtLen >= 0)
            {
                sa.setSpan(
                    new URLSpan(official_dex_url), txtLen, txtLen + official_dex_url.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        else
        {
            sa = formatStart(definition, source_id, to);
        }
        return sa;
    }

    /**
     * Replaces the "diacritics with comma" by the "diacritics with cedilla"
     * when the cedilla setting is active.
     */
    public String replaceCedilla (String string)
    {
        char c;
        int len = string.length();
        // Applies the same character mapping as setupSpans, without any marker handling, for plain
        // strings.
        StringBuilder temp = new StringBuilder(len);
        for (int i = 0; i < len; i++)
        {
            c = string.charAt(i);
            switch (c)
            {
            case '\u0218':// upper S with comma
            {
                if (diacritics.equals(CEDILLA))
                {
                    temp.append('\u015E');
                }
                else
                {
                    temp.append(c);
                }
                break;
            }
            case '\u0219':// lower S with comma
            {
                if (diacritics.equals(CEDILLA))
                {
                    temp.append('\u015F');
                }
                else
                {
                    temp.append(c);
                }
                break;
            }
            case '\u021A':// upper T with comma
            {
                if (diacritics.equals(CEDILLA))
                {
                    temp.append('\u0162');
                }
                else
                {
                    temp.append(c);
                }
                break;
            }
            case '\u021B':// lower T with comma
            {
                if (diacritics.equals(CEDILLA))
                {
                    temp.append('\u0163');
                }
                else
                {
                    temp.append(c);
                }
                break;
            }
            default:
                temp.append(c);
            }
        }
        return temp.toString();
    }
    
    public String cleanWordForWidget(String word)
    {
        if (word != null)
        {
            // Trims and lowercases the word using the default locale before mapping, then folds
            // accented vowels into plain ones. Example: "Á" lowercases to "á" and becomes "a".
            // Null input returns null.
            word = word.trim().toLowerCase();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < word.length(); i++)
            {
                final char c = word.charAt(i);
                switch (c)
                {
                    //diacritics
                case '\u0218':// upper S with comma
                {
                    if (diacritics.equals(CEDILLA))
                    {
                        sb.append('\u015E');
                    }
                    else
                    {
                        sb.append(c);
                    }
                    break;
                }
                case '\u0219':// lower S with comma
                {
                    if (diacritics.equals(CEDILLA))
                    {
                        sb.append('\u015F');
                    }
                    else
                    {
                        sb.append(c);
                    }
                    break;
                }
                case '\u021A':// upper T with comma
                {
                    if (diacritics.equals(CEDILLA))
                    {
                        sb.append('\u0162');
                    }
                    else
                    {
                        sb.append(c);
                    }
                    break;
                }
                case '\u021B':// lower T with comma
                {
                    if (diacritics.equals(CEDILLA))
                    {
                        sb.append('\u0163');
                    }
                    else
                    {
                        sb.append(c);
                    }
                    break;
                }
                // accents
                case '\u00E1':// a
                {
                    sb.append('a');
                    break;
                }
                case '\u00E9':// e
                {
                    sb.append('e');
                    break;
                }
                case '\u00ED':// i
                {
                    sb.append('i');
                    break;
                }
                case '\u00F3':// o
                {
                    sb.append('o');
                    break;
                }
                case '\u00FA':// u
                {
                    sb.append('u');
                    break;
                }
                default:
                    sb.append(c);
                }
            }
            return sb.toString();
        }
        return null;
    }
    
    static int getColorTextHightlight()
    {
        // Black under the inverted color scheme, white otherwise.
        if (shouldShowInvertedColors)
        {
            return Color.BLACK;
        }
        else
        {
            return Color.WHITE;
        }
    }
}
