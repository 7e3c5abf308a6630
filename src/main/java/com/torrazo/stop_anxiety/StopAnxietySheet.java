/*
 * Builds a screen that invites the user to open another app's store listing and closes after
 * either choice. It records through TrackingService and preferences that it was shown and which
 * button was chosen. onCreate loads the formatter and theme, then inflates the layout. It then
 * personalises the description with the user's name and, above a threshold, a minute count from
 * the score database. The positive button opens the store listing, while the negative one only
 * records the choice and closes.
 */
package com.torrazo.stop_anxiety;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.raltarex.app.AppCompatActivityBase;
import com.raltarex.formatter.Common;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;
import com.torrazo.tracking.TrackingKey;
import com.torrazo.util.UserNameUtil;
import com.google.android.material.button.MaterialButton;

import java.text.MessageFormat;

public class StopAnxietySheet extends AppCompatActivityBase {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stores the formatter first, because the theme, font and colours below are read back from
        // it through Common.getFormatter.
        Common.setFormatter(Common.readPreferencesIntoFormatter(this, Pref, true));

        // The theme has to be applied before setContentView, since views take their styling when
        // the layout is inflated.
        ThemeUtil.setTheme(this, Common.getFormatter(this).getPreferences().getTheme());
        setContentView(R.layout.layout_stop_anxiety_sheet);

        // This is set on every creation, before either button is tapped, so the flag is true even
        // if the user leaves without choosing.
        Pref.setPreferenceBool(R.string.stop_anxiety_sheet_shown_key, true);

        global().trackingService.capture(TrackingKey.adStopAnxietyBlogShown);

        var tvStopAnxietySheetTitle = (TextView) findViewById(R.id.tvStopAnxietySheetTitle);
        tvStopAnxietySheetTitle.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

        var tvStopAnxietySheetDescription = (TextView) findViewById(R.id.tvStopAnxietySheetDescription);
        var minutes = global().scoreDatabase.getLocalBalance("scoreBlog");
        String descriptionToAppend;
        // Above 10 minutes the sentence with a count is used: a balance of 11 formats the name and
        // 11 into it. A balance of 10 or less falls back to the sentence without a count.
        if (minutes > 10) {
            var nameOrFriend = UserNameUtil.dearNameOrFriend(this, global());
            var descriptionPattern = getString(R.string.stop_anxiety_sheet_description_minutes);
            // MessageFormat formats the boxed Long with locale number grouping, so a large count
            // such as 1500 may appear as 1,500.
            descriptionToAppend = MessageFormat.format(descriptionPattern, nameOrFriend, Long.valueOf(minutes));
        }
        else {
            var nameOrFriend = UserNameUtil.dearNameOrFriend(this, global());
            var descriptionPattern = getString(R.string.stop_anxiety_sheet_description_non_minutes);
            descriptionToAppend = MessageFormat.format(descriptionPattern, nameOrFriend);
        }

        // The layout's own text is itself used as a MessageFormat pattern, and its {0} receives
        // the sentence built above. Single quotes or braces in that text are therefore read as
        // MessageFormat syntax.
        var description = tvStopAnxietySheetDescription.getText().toString();
        description = MessageFormat.format(description, descriptionToAppend);
        tvStopAnxietySheetDescription.setText(description);

        ThemeUtil.setTextViewAppearance(this, tvStopAnxietySheetDescription);

        var btnStopAnxietySheetPositive = (MaterialButton) findViewById(R.id.btnStopAnxietySheetPositive);
        ThemeUtil.setBackgroundTintList(btnStopAnxietySheetPositive, ThemeUtil.getThemeAccentColor(this));
        ThemeUtil.setTextViewAppearance(this, btnStopAnxietySheetPositive);
        btnStopAnxietySheetPositive.setTextColor(ThemeUtil.getColorPrimary(this));
        // Tracks the choice, sets its own flag next to the shown flag, opens the store listing and
        // closes this screen.
        btnStopAnxietySheetPositive.setOnClickListener((v) -> {
            global().trackingService.capture(TrackingKey.adStopAnxietyBlogPositive);
            Toast.makeText(this, getString(R.string.stop_anxiety_sheet_after_chosen_positive), Toast.LENGTH_LONG).show();
            Pref.setPreferenceBool(R.string.stop_anxiety_sheet_shown_positive_key, true);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=stop_anxietate.ro"));
            // With the package set, only that app can handle the intent. If it is absent,
            // startActivity throws ActivityNotFoundException.
            intent.setPackage("com.android.vending");
            startActivity(intent);
            finish();
        });

        var btnStopAnxietySheetNegative = (MaterialButton) findViewById(R.id.btnStopAnxietySheetNegative);
        ThemeUtil.setStrokeColor(btnStopAnxietySheetNegative, ThemeUtil.getThemeAccentColor(this));
        btnStopAnxietySheetNegative.setTextColor(ThemeUtil.getColorEditTextColor(this));
        ThemeUtil.setTextViewAppearance(this, btnStopAnxietySheetNegative);
        // The negative choice records its own flag and closes without opening anything.
        btnStopAnxietySheetNegative.setOnClickListener((v) -> {
            global().trackingService.capture(TrackingKey.adStopAnxietyBlogNegative);
            Pref.setPreferenceBool(R.string.stop_anxiety_sheet_shown_negative_key, true);
            finish();
        });
    }
}
