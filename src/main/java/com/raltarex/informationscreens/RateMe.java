package com.raltarex.informationscreens;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selnerix.Intents;
import com.selnerix.versiondependentvariables.VersionDependentVariablesSerialization;
import com.raltarex.R;
import com.raltarex.app.AppCompatActivityBase;
import com.raltarex.formatter.Common;
import com.raltarex.theme.ThemeUtil;
import com.torrazo.util.UserNameUtil;

import java.text.MessageFormat;

public class RateMe extends AppCompatActivityBase {

    private TextView tvRateMe1;
    private TextView tvRateMe2;
    private TextView tvRateMe3;
    private TextView tvRateMe4;
    private TextView tvRateMe5;
    private CheckBox cbxRateMeDoNotShowAgain;
    private TextView tvRateMeClose;
    private TextView tvRateMeRateNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme and formatter are set before setContentView, so the layout is inflated and styled
        // with the current settings.
        Common.setFormatter(Common.readPreferencesIntoFormatter(this, Pref, true));
        ThemeUtil.setTheme(this, Common.getFormatter(this).getPreferences().getTheme());

        setContentView(R.layout.rate_me);

        ((TextView) findViewById(R.id.tvRateMeTitle)).setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

        this.tvRateMe1 = findViewById(R.id.tvRateMe1);
        this.tvRateMe2 = findViewById(R.id.tvRateMe2);
        this.tvRateMe3 = findViewById(R.id.tvRateMe3);
        this.tvRateMe4 = findViewById(R.id.tvRateMe4);
        this.tvRateMe5 = findViewById(R.id.tvRateMe5);

        setTextViewAppearance(this.tvRateMe1);
        setTextViewAppearance(this.tvRateMe2);
        setTextViewAppearance(this.tvRateMe3);
        setTextViewAppearance(this.tvRateMe4);
        setTextViewAppearance(this.tvRateMe5);

        this.cbxRateMeDoNotShowAgain = findViewById(R.id.cbxRateMeDoNotShowAgain);
        this.cbxRateMeDoNotShowAgain.setTextColor(ThemeUtil.getColorTextGrey());
        // One size below the body text, e.g. 16 becomes 15.
        this.cbxRateMeDoNotShowAgain.setTextSize(Common.getFormatter(this).getPreferences().getFontSize() - 1);
        this.cbxRateMeDoNotShowAgain.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface());

        this.tvRateMeClose = findViewById(R.id.tvRateMeClose);
        this.tvRateMeRateNow = findViewById(R.id.tvRateMeRateNow);

        // rate_me_1 is a java.text.MessageFormat pattern whose {0} receives the value from
        // UserNameUtil.dearNameOrFriend. A literal apostrophe in the resource must be doubled, or
        // MessageFormat treats it as a quote.
        String tmp = getString(R.string.rate_me_1);
        MessageFormat formatter = new MessageFormat(tmp);
        String rate_me_text = formatter.format(new Object[] {
                UserNameUtil.dearNameOrFriend(this, global())
        });
        this.tvRateMe1.setText(rate_me_text);

        configureFooter();
    }

    private void configureFooter() {
        setTextViewAppearance(this.tvRateMeClose);
        this.tvRateMeClose.setTextColor(ThemeUtil.getThemeAccentColor(this));
        this.tvRateMeClose.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

        setTextViewAppearance(this.tvRateMeRateNow);
        this.tvRateMeRateNow.setTextColor(ThemeUtil.getThemeAccentColor(this));
        this.tvRateMeRateNow.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

        this.tvRateMeClose.setOnClickListener(view -> {
            // Close stores the checkbox state before finishing; onPause then writes the same value
            // again.
            setFlagDoNotShowAgain(this.cbxRateMeDoNotShowAgain, R.string.rate_me_preference_show_for_version_key);
            finish();
        });

        this.tvRateMeRateNow.setOnClickListener(view -> {
            // The flag is saved first so it persists, even though the screen leaves straight after
            // opening the store listing.
            setFlagDoNotShowAgain(this.cbxRateMeDoNotShowAgain, R.string.rate_me_preference_show_for_version_key);
            startActivity(Intents.getBrowsable("market://details?id=com.raltarex"));
            finish();
        });
    }

    @Override
    protected void onPause() {
        // Persists the checkbox on exits that skip the buttons, such as Back or Home.
        setFlagDoNotShowAgain(this.cbxRateMeDoNotShowAgain, R.string.rate_me_preference_show_for_version_key);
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
    private void setFlagDoNotShowAgain(CheckBox cbxDoNotShowAgain, int rate_me_preference_show_for_version_key) {
        VersionDependentVariablesSerialization.setDoNotShow(this, rate_me_preference_show_for_version_key, cbxDoNotShowAgain.isChecked());
    }

    /**
     * Applies the preferred font size and family; configureFooter then adds bold and the accent
     * colour for the buttons.
     */
    private void setTextViewAppearance(TextView tv) {
        tv.setTextSize(Common.getFormatter(this).getPreferences().getFontSize());
        tv.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface());
    }
}
