/*
 * Shows a themed announcement screen that greets the user and names the current app version, with
 * images, a do-not-show-again checkbox and a Close button. onCreate loads formatter preferences
 * and theme, inflates the layout, styles four texts, fills the first from a pattern and rounds two
 * images; for users flagged as old it hides one text and both images. The checkbox state is stored
 * under the what_is_new key on Close and in onPause, and InformationScreens reads that key before
 * launching this screen again.
 */
package com.raltarex.informationscreens;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnerix.ApplicationVersion;
import com.selnerix.versiondependentvariables.VersionDependentVariablesSerialization;
import com.raltarex.R;
import com.raltarex.app.AppCompatActivityBase;
import com.raltarex.formatter.Common;
import com.raltarex.theme.ThemeUtil;
import com.torrazo.util.UserNameUtil;

import java.text.MessageFormat;

public class WhatIsNew extends AppCompatActivityBase {

    private TextView tvWhatIsNew1;
    private TextView tvWhatIsNew2;
    private TextView tvWhatIsNew3;
    private TextView tvWhatIsNewRecAudio;
    private CheckBox cbxWhatIsNewDoNotShowAgain;
    private TextView tvWhatIsNewClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The formatter and theme are applied before setContentView, so the inflated views pick up
        // current settings.
        Common.setFormatter(Common.readPreferencesIntoFormatter(this, Pref, true));
        ThemeUtil.setTheme(this, Common.getFormatter(this).getPreferences().getTheme());

        setContentView(R.layout.what_is_new);

        ((TextView) findViewById(R.id.tvWhatIsNewTitle)).setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

        this.tvWhatIsNew1 = findViewById(R.id.tvWhatIsNew1);
        this.tvWhatIsNew2 = findViewById(R.id.tvWhatIsNew2);
        this.tvWhatIsNew3 = findViewById(R.id.tvWhatIsNew3);
        this.tvWhatIsNewRecAudio = findViewById(R.id.tvWhatIsNewRecAudio);

        setTextViewAppearance(this.tvWhatIsNew1);
        setTextViewAppearance(this.tvWhatIsNew2);
        setTextViewAppearance(this.tvWhatIsNew3);
        setTextViewAppearance(this.tvWhatIsNewRecAudio);

        // The version name fills placeholder {1} of the pattern below.
        String version = ApplicationVersion.getVersionName(this);

        // what_is_new_text_1 is a MessageFormat pattern: {0} takes the name and {1} the version.
        // The version is passed as a String, so it is inserted unchanged rather than
        // number-formatted for the locale.
        String tmp = getString(R.string.what_is_new_text_1);
        String dear_name = UserNameUtil.dearNameOrFriend(this, global());
        MessageFormat formatter = new MessageFormat(tmp);
        String what_is_new_text = formatter.format(new Object[] {
                dear_name,
                version
        });
        this.tvWhatIsNew1.setText(what_is_new_text);

        this.cbxWhatIsNewDoNotShowAgain = findViewById(R.id.cbxWhatIsNewDoNotShowAgain);
        this.cbxWhatIsNewDoNotShowAgain.setTextColor(ThemeUtil.getColorTextGrey());
        // One size below the body text, e.g. 18 gives 17.
        this.cbxWhatIsNewDoNotShowAgain.setTextSize(Common.getFormatter(this).getPreferences().getFontSize() - 1);
        this.cbxWhatIsNewDoNotShowAgain.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface());

        this.tvWhatIsNewClose = (TextView) findViewById(R.id.tvWhatIsNewClose);

        // Each image is drawn through ThemeUtil.roundedCornersImage with its drawable and a radius
        // value: 150 for the audio shortcut and 100 for the second image.
        ImageView ivWhatIsNewAudioShortcut = (ImageView) findViewById(R.id.ivWhatIsNewAudioShortcut);
        int radiusDp_audio = 150;
        ThemeUtil.roundedCornersImage(this, R.drawable.rec_audio_shortcut, ivWhatIsNewAudioShortcut, radiusDp_audio);

        ImageView ivWhatIsNew2 = (ImageView) findViewById(R.id.ivWhatIsNew2);
        int radiusDp = 100;
        ThemeUtil.roundedCornersImage(this, R.drawable.select_copy_final2_500, ivWhatIsNew2, radiusDp);

        // Users with pref_is_old_user set do not see the audio shortcut image, tvWhatIsNew2 or
        // ivWhatIsNew2. GONE removes these views from the layout, so the rest of the content
        // closes up.
        if (Pref.getBoolean(R.string.pref_is_old_user)) {
            ivWhatIsNewAudioShortcut.setVisibility(View.GONE);
            this.tvWhatIsNew2.setVisibility(View.GONE);
            ivWhatIsNew2.setVisibility(View.GONE);
        }

        configureFooter();
    }

    private void configureFooter() {
        setTextViewAppearance(this.tvWhatIsNewClose);
        this.tvWhatIsNewClose.setTextColor(ThemeUtil.getThemeAccentColor(this));
        this.tvWhatIsNewClose.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

        this.tvWhatIsNewClose.setOnClickListener(view -> {
            // Saves the checkbox before closing; onPause repeats the write with the same value.
            setFlagDoNotShowAgain(this.cbxWhatIsNewDoNotShowAgain, R.string.what_is_new_preference_show_for_version_key);
            finish();
        });
    }

    @Override
    protected void onPause() {
        // Persists the checkbox on exits that skip Close, such as Back or Home.
        setFlagDoNotShowAgain(this.cbxWhatIsNewDoNotShowAgain, R.string.what_is_new_preference_show_for_version_key);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Passes the checkbox's current state, checked or not, to setDoNotShow under the given
     * string-resource key.
     */
    private void setFlagDoNotShowAgain(CheckBox cbxDoNotShowAgain, int what_is_new_preference_show_for_version_key) {
        VersionDependentVariablesSerialization.setDoNotShow(this, what_is_new_preference_show_for_version_key, cbxDoNotShowAgain.isChecked());
    }

    /**
     * Applies the preferred font size and family; configureFooter then adds bold and the accent
     * colour for Close.
     */
    private void setTextViewAppearance(TextView tv) {
        tv.setTextSize(Common.getFormatter(this).getPreferences().getFontSize());
        tv.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface());
    }
}
