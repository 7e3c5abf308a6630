/*
 * Shows a themed prompt inviting the user to follow the app's Facebook page, with a
 * do-not-show-again checkbox and two footer actions. onCreate loads the formatter preferences and
 * theme, inflates the layout and styles the body texts and checkbox, then configureFooter wires
 * Close and Connect Now. Both buttons and onPause store the checkbox state under the
 * version-scoped key that InformationScreens reads before launching this screen, so the choice is
 * saved however the screen is left. Connect Now picks one of three ways to open the page from a
 * Firebase Remote Config integer, and the config is fetched lazily the first time it is read.
 */
package com.raltarex.informationscreens;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selnerix.versiondependentvariables.VersionDependentVariablesSerialization;
import com.raltarex.R;
import com.raltarex.app.AppCompatActivityBase;
import com.raltarex.formatter.Common;
import com.raltarex.theme.ThemeUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class ConnectToFacebook extends AppCompatActivityBase {

    private TextView tvConnectToFacebook1;
    private TextView tvConnectToFacebook2;
    private CheckBox cbxConnectToFacebookDoNotShowAgain;
    private TextView tvConnectToFacebookClose;
    private TextView tvConnectToFacebookConnectNow;

    /**
     * Stays null until FirebaseRemoteConfigGetLong first needs it, which then fills it through
     * FirebaseRemoteConfigFetch.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The formatter is rebuilt from preferences and the theme applied before setContentView,
        // so the layout is inflated and styled below with the current settings.
        Common.setFormatter(Common.readPreferencesIntoFormatter(this, Pref, true));
        ThemeUtil.setTheme(this, Common.getFormatter(this).getPreferences().getTheme());

        setContentView(R.layout.connect_to_facebook);

        ((TextView) findViewById(R.id.tvConnectToFacebookTitle)).setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

        this.tvConnectToFacebook1 = findViewById(R.id.tvConnectToFacebook1);
        this.tvConnectToFacebook2 = findViewById(R.id.tvConnectToFacebook2);

        setTextViewAppearance(this.tvConnectToFacebook1);
        setTextViewAppearance(this.tvConnectToFacebook2);

        this.cbxConnectToFacebookDoNotShowAgain = findViewById(R.id.cbxConnectToFacebookDoNotShowAgain);
        this.cbxConnectToFacebookDoNotShowAgain.setTextColor(ThemeUtil.getColorTextGrey());
        // One size smaller than the body text, e.g. a font size of 16 gives the checkbox 15.
        this.cbxConnectToFacebookDoNotShowAgain.setTextSize(Common.getFormatter(this).getPreferences().getFontSize() - 1);
        this.cbxConnectToFacebookDoNotShowAgain.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface());

        this.tvConnectToFacebookClose = findViewById(R.id.tvConnectToFacebookClose);
        this.tvConnectToFacebookConnectNow = findViewById(R.id.tvConnectToFacebookConnectNow);

        // Must run after the footer views are looked up, since configureFooter styles them and
        // attaches their listeners.
        configureFooter();
    }

    private void configureFooter() {
        setTextViewAppearance(this.tvConnectToFacebookClose);
        this.tvConnectToFacebookClose.setTextColor(ThemeUtil.getThemeAccentColor(this));
        this.tvConnectToFacebookClose.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
        this.tvConnectToFacebookClose.setOnClickListener(view -> {
            // Saves the checkbox before finishing; onPause writes the same value again, so the
            // stored flag matches the checkbox whichever path closes the screen.
            setFlagDoNotShowAgain(this.cbxConnectToFacebookDoNotShowAgain, R.string.connect_to_facebook_preference_show_for_version_key);
            finish();
        });

        setTextViewAppearance(this.tvConnectToFacebookConnectNow);
        this.tvConnectToFacebookConnectNow.setTextColor(ThemeUtil.getThemeAccentColor(this));
        this.tvConnectToFacebookConnectNow.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
        this.tvConnectToFacebookConnectNow.setOnClickListener(view -> {
            // The flag is saved before the page is opened, so it is kept even when the launch
            // below throws.
            setFlagDoNotShowAgain(this.cbxConnectToFacebookDoNotShowAgain, R.string.connect_to_facebook_preference_show_for_version_key);
            try {
                // Remote config decides how the Facebook page is opened
                long FirebaseRemoteConfigInt = FirebaseRemoteConfigGetLong("DEX_CONNECT_TO_FACEBOOK_INTENT_TYPE");
                // A value of 1 opens through newFacebookIntent, preferring the native app, and 2
                // opens a fixed web address. Any other value opens the url_facebook resource as a
                // plain view intent, including the 0 that Remote Config returns for a key with no
                // value.
                if (FirebaseRemoteConfigInt == 1L) {
                    String FACEBOOK_URL = Pref.getResources().getString(R.string.url_facebook);
                    startActivity(newFacebookIntent(getPackageManager(), FACEBOOK_URL));
                } else if (FirebaseRemoteConfigInt == 2L) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/n/?exampledictionarypage")));
                } else {
                    String FACEBOOK_URL = Pref.getResources().getString(R.string.url_facebook);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_URL)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        });
    }

    public static Intent newFacebookIntent(PackageManager pm, String url) {
        Uri uri = Uri.parse(url);
        try {
            if (pm.getApplicationInfo("com.facebook.katana", 0).enabled) {
                return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + url));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    @Override
    protected void onPause() {
        // Covers exits that skip the buttons, such as Back or Home, so the checkbox state is
        // persisted before the activity pauses.
        setFlagDoNotShowAgain(this.cbxConnectToFacebookDoNotShowAgain, R.string.connect_to_facebook_preference_show_for_version_key);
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
    private void setFlagDoNotShowAgain(CheckBox cbxDoNotShowAgain, int connect_to_facebook_preference_show_for_version_key) {
        VersionDependentVariablesSerialization.setDoNotShow(this, connect_to_facebook_preference_show_for_version_key, cbxDoNotShowAgain.isChecked());
    }

    private void setTextViewAppearance(TextView tv) {
        tv.setTextSize(Common.getFormatter(this).getPreferences().getFontSize());
        tv.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface());
    }

    public void FirebaseRemoteConfigFetch() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // In seconds: 43200 is 12 hours, so fetch reuses cached values younger than that instead
        // of contacting the server.
        long cacheExpiration = 43200;

        // The fetch completes asynchronously and only a successful result is activated; a failure
        // leaves the previously active or default values in place. Binding the listener to this
        // activity removes it when the activity stops.
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activate();
                        }
                    }
                });
    }

    public long FirebaseRemoteConfigGetLong(String key) {
        if (mFirebaseRemoteConfig == null) {
            FirebaseRemoteConfigFetch();
        }

        // Reads whatever values are active at this moment; a fetch started just above may not have
        // finished, so a first call can see defaults or values activated earlier.
        long value = mFirebaseRemoteConfig.getLong(key);
        return value;
    }
}
