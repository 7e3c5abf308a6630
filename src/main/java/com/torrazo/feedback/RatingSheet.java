/*
 * Runs the rating screen opened by FeedbackService once a search threshold is reached. The happy
 * button shows a toast, starts the Play in-app review, sends positive feedback in the background
 * and closes. The not-happy button opens the Feedback screen and closes this one, leaving the
 * negative report to be sent from there.
 */
package com.torrazo.feedback;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.raltarex.app.AppCompatActivityBase;
import com.raltarex.formatter.Common;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;
import com.google.android.material.button.MaterialButton;

import java.text.MessageFormat;

public class RatingSheet extends AppCompatActivityBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the formatter and theme before the layout, as Feedback does.
        Common.setFormatter(Common.readPreferencesIntoFormatter(this, Pref, true));
        ThemeUtil.setTheme(this, Common.getFormatter(this).getPreferences().getTheme());
        setContentView(R.layout.layout_rating_sheet);

        TextView tvTitle = findViewById(R.id.tvRatingSheetTitle);
        tvTitle.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

        TextView tvDescription = findViewById(R.id.tvRatingSheetDescription);
        {
            // The description is a MessageFormat pattern whose {0} gets the search count;
            // MessageFormat formats the number for the locale, so 1500 may show as "1,500".
            long countOfSearchedExpressions = global().scoreDatabase.getLocalBalance("scoreSearches");
            String str = tvDescription.getText().toString();
            str = MessageFormat.format(str, countOfSearchedExpressions);
            tvDescription.setText(str);
        }

        setTextViewAppearance(tvDescription);

        MaterialButton btnHappy = findViewById(R.id.btnRatingSheetHappy);
        ThemeUtil.setBackgroundTintList(btnHappy, ThemeUtil.getThemeAccentColor(this));
        setTextViewAppearance(btnHappy);
        btnHappy.setTextColor(ThemeUtil.getColorPrimary(this));

        final RatingSheet sheet = RatingSheet.this;
        btnHappy.setOnClickListener(v -> {
            Toast.makeText(sheet, getString(R.string.rating_sheet_after_chosen_happy), Toast.LENGTH_LONG).show();
            FeedbackService.callInAppReview(RatingSheet.this);
            // Positive feedback carries null text, since only the sentiment matters here.
            FeedbackService.sendFeedbackToServeNewThread(sheet, global(), RatingFeature.search,Sentiment.positive, null);
            finish();
        });

        MaterialButton btnNotHappy = findViewById(R.id.btnRatingSheetNotHappy);
        ThemeUtil.setStrokeColor(btnNotHappy, ThemeUtil.getThemeAccentColor(this));
        btnNotHappy.setTextColor(ThemeUtil.getColorEditTextColor(this));
        setTextViewAppearance(btnNotHappy);
        btnNotHappy.setOnClickListener(v -> {
            // Nothing is sent from this button; the negative report goes out only if the user
            // submits text in Feedback.
            startActivity(new Intent(sheet, Feedback.class));
            finish();
        });
    }

    private void setTextViewAppearance(TextView view) {
        view.setTextSize(Common.getFormatter(this).getPreferences().getFontSize());
        view.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface());
    }
}
