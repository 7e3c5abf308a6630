/*
 * Word-of-the-day fragment. It gives WordOfThe_Base the day layout, database, links,
 * image-download preference and day flag, and never shows the sparse-results tip. After the base
 * view setup, it reloads the formatter from preferences and makes the title bold in the chosen
 * font.
 */
package com.raltarex.cuvinteledexonline;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.raltarex.formatter.Common;
import com.raltarex.library.cuvinteledexonline.R;

public class WordOfTheDay extends WordOfThe_Base {

    public static final String WordOfTheDayDatabaseLink = "https://dexservices.example/getWotD.php";
    public static final String WordOfTheDayStaticLink = "https://dexservices.example/WotD/";

    @Override
    int getMainLayout() {
        return R.layout.fragment_word_of_the_day;
    }

    @Override
    DbWordOfThe_Base getDbWordOfThe_Base(Context context) {
        return new DbWordOfTheDay(context);
    }

    @Override
    String getWot_DatabaseLink() {
        return WordOfTheDayDatabaseLink;
    }

    @Override
    String getWot_StaticLink() {
        return WordOfTheDayStaticLink;
    }

    @Override
    boolean shouldDownloadImages() {
        // Read from the current formatter on each call, not cached.
        return Common.getFormatter(getActivity()).getPreferences().getWotdShouldDownloadImages();
    }

    @Override
    boolean isWordOfTheDay() {
        return true;
    }

    @Override
    void showDialogIfPossible_WotMSparse() {
        // No dialog in WotD
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The formatter is rebuilt before the typeface is read, so the title uses the current font
        // preference.
        Common.setFormatter(Common.readPreferencesIntoFormatter(getActivity(), Pref, true));

        // Apply new font family to WotD title
        TextView tvWordOfTheDayTitle = (TextView) getActivity().findViewById(R.id.tvWordOfTheDay_Title);
        tvWordOfTheDayTitle.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
    }

}
