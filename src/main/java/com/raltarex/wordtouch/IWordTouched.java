/*
 * Callbacks for touched text, split by whether it is an abbreviation, with a click-type flag.
 */
package com.raltarex.wordtouch;

import androidx.annotation.NonNull;

public interface IWordTouched
{
	void onWordTouchedAbbreviations(@NonNull String touchedAbbreviations
			, boolean isLongClick);

	void onWordTouchedNotAbbreviations(@NonNull String touchedAbbreviations
			, boolean isLongClick);
}
