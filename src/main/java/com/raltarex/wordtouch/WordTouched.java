package com.raltarex.wordtouch;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.raltarex.NonLinkClickableSpan;
import com.raltarex.theme.ThemeUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes each word in a TextView clickable and reports the selected text on click or long press.
 * Numbers and empty selections are never reported.
 */
public class WordTouched implements View.OnClickListener, View.OnLongClickListener
{
	/**
	 * Matches runs of apostrophes, letters, combining marks, digits and non-breaking spaces. Every
	 * other character ends a token.
	 */
	private final static Pattern CHAR_DASH
			= Pattern.compile("['\\p{L}\\p{M}\\p{N}\\xA0]+");
	// \xA0 is a non breaking space

	private IWordTouched iWordTouched;


	public WordTouched(IWordTouched iWordTouched)
	{
		this.iWordTouched = iWordTouched;
	}


	public void createTokenLinkSpans(@NonNull TextView view
			, @NonNull Spannable spannable, @NonNull String text) {
		// Clickable spans only get touch events when the view uses LinkMovementMethod.
		view.setMovementMethod(LinkMovementMethod.getInstance());
		Matcher matcher = CHAR_DASH.matcher(text);
		while (matcher.find())
		{
			// With INCLUSIVE_EXCLUSIVE, text inserted at a token's start joins its span and text
			// inserted at its end does not.
			spannable.setSpan(new NonLinkClickableSpan()
					, matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
	}

	@Override
	public void onClick(@NonNull View v) {
		onClick(v, true);
	}

	@Override
	public boolean onLongClick(View v)
	{
		onClick(v, false);
		// Returning true consumes the long press, so no plain click follows it.
		return true;
	}

	private void onClick(@NonNull View view, boolean isClick)
	{
		TextView textView = (TextView) view;
		int selectionStart = textView.getSelectionStart();
		int selectionEnd = textView.getSelectionEnd();
		// Either end is -1 when the text has no selection. Treating that as empty makes the method
		// return early.
		CharSequence selectionCharSequence = (selectionStart < 0 || selectionEnd < 0) ? ""
				: textView.getText().subSequence(selectionStart, selectionEnd);
		String touchedText = selectionCharSequence.toString();
		String touchedAbreviations = WordTouched.isValidWordForSearchFromTouch(touchedText);
		if (touchedAbreviations == null || touchedAbreviations.length() == 0)
		{
			return;
		}

		// Only SpannableString text is checked for abbreviations. Any other CharSequence is always
		// reported as a plain word.
		if (textView.getText() instanceof SpannableString)
		{
			SpannableString spanned = (SpannableString) textView.getText();
			ForegroundColorSpan[] foregroundColorSpans = spanned.getSpans(selectionStart, selectionEnd, ForegroundColorSpan.class);
			// Only the first span's colour is compared. Grey marks an abbreviation.
			if (foregroundColorSpans.length >= 1 && foregroundColorSpans[0].getForegroundColor() == ThemeUtil.getColorTextGrey())
			{
				// the user clicked on an abreviation

				// if there is an abreviation on the left side
				boolean isValidSpan, isGreyColor, isColon;
				int i = selectionStart;
				// Walk left while the previous char is grey and not a colon. A colon closes the
				// abbreviation before it, so it is left out.
				while (i > 0)
				{
					foregroundColorSpans = spanned.getSpans(i - 1, i, ForegroundColorSpan.class);
					isValidSpan = foregroundColorSpans.length > 0;
					isGreyColor = isValidSpan && foregroundColorSpans[0].getForegroundColor() == ThemeUtil.getColorTextGrey();
					char charAtMinus1= spanned.charAt(i - 1);
					isColon = spanned.charAt(i - 1) == ':';
					if (!isValidSpan || !isGreyColor || isColon)
					{
						break;
					}
					i--;
				}
				selectionStart = i;

				// if there is an abreviation on the right side, a colon ends it and is included
				i = selectionEnd;
				// Walk right over grey chars. A colon ends the walk and is counted in.
				while (i < spanned.length())
				{
					foregroundColorSpans = spanned.getSpans(i, i + 1, ForegroundColorSpan.class);
					isValidSpan = foregroundColorSpans.length > 0;
					isGreyColor = isValidSpan && foregroundColorSpans[0].getForegroundColor() == ThemeUtil.getColorTextGrey();
					isColon = spanned.charAt(i) == ':';
					if (!isValidSpan || !isGreyColor || isColon)
					{
						if (isColon)
						{
							i++;
						}
						break;
					}
					i++;
				}
				selectionEnd = i;

				// we start the search only for the grey abreviations from the line
				String fullAbbr = textView.getText().subSequence(selectionStart, selectionEnd)
						.toString().replace("(", "").replace("[", "").replace(")", "").replace("]", "")
						.replace(".:", ".").trim();

				// Brackets are stripped and ".:" is folded to ".", so grey "(adj.:" is sent as
				// "adj.".
				iWordTouched.onWordTouchedAbbreviations(fullAbbr, isClick);
				return;
			}
		}

		// Non-grey text is sent trimmed, with all non-breaking spaces removed.
		iWordTouched.onWordTouchedNotAbbreviations(touchedAbreviations, isClick);
	}

	// p:b(p:b=pers+barba)
	private static String isValidWordForSearchFromTouch(@NonNull String abbrv)
	{
		// Returns null for numeric text, so taps on numbers produce no callback.
		if (abbrv == null)
		{
			return null;
		}
		abbrv = abbrv.trim().replace("\u00A0", "");
		if (isNumber(abbrv))
		{
			return null;
		}
		return abbrv;
	}

	/**
	 * Accepts an optional sign, digits with an optional fraction, and an optional exponent. "12",
	 * "-3.5", ".5", "5." and "2E-3" pass. "", ".", "+", "1e", "e5" and "1-2" fail.
	 */
	public static boolean isNumber(@NonNull String s)
	{
		// ensure no exceptions

		int sz = s.length();

		boolean exp_found = false;
		boolean exp_nr_found = false;
		boolean dig_found = false;

		int i = 0;

		if ((i < sz) && ((s.charAt(i) == '+') || (s.charAt(i) == '-')))
		{
			// <Sign> ::= "+" | "-"
			i++;
		}

		while ((i < sz) && isDigit(s.charAt(i)))
		{
			// <Digits> ::= {<Digit>}+
			dig_found = true;
			i++;
		}

		if ((i < sz) && (s.charAt(i) == '.'))
		{
			// <Number with fraction> ::= [<Sign>] {<Digit>} "." {<Digit>}
			i++;
		}

		while ((i < sz) && isDigit(s.charAt(i)))
		{
			// <Digits> ::= {<Digit>}+
			dig_found = true;
			i++;
		}

		if ((i < sz)
				&& ((s.charAt(i) == 'e') || (s.charAt(i) == 'E')))
		{
			// An exponent needs at least one digit before it, so "e5" and ".e5" fail.
			if (dig_found)
			{
				// <Number with exponent> ::= [<Sign>] {<Digit>}+ [ "." {<Digit>} ] <Exponent> |
				// [<Sign>] {<Digit>} "." {<Digit>}+ <Exponent>
				exp_found = true;
				i++;
			}
			else
			{
				// otherwise we are not dealing with a number
				return false;
			}
		}

		// A sign here is valid only directly after e/E.
		if ((i < sz) && ((s.charAt(i) == '+') || (s.charAt(i) == '-')))
		{
			// <Exponent> ::= ( "e" | "E" ) [ <Sign> ] {<Digit>}+
			if (exp_found)
			{
				i++;
			}
			else
			{
				// otherwise we are not dealing with a number
				return false;
			}
		}

		while ((i < sz) && isDigit(s.charAt(i)))
		{
			// <Exponent> ::= ( "e" | "E" ) [ <Sign> ] {<Digit>}+
			exp_nr_found = true;
			i++;
		}

		// an exponent needs at least one digit after it
		boolean result = (i == sz) && (dig_found) && (!exp_found || exp_nr_found);

		return result;
	}

	/**
	 * Accepts ASCII 0-9 only, unlike Character.isDigit, which also accepts digits from other
	 * scripts.
	 */
	static boolean isDigit(char ch) {
		return ch == '0' || ch == '1' || ch == '2' || ch == '3' || ch == '4' || ch == '5' || ch == '6' || ch == '7'
				|| ch == '8' || ch == '9';
	}
}
