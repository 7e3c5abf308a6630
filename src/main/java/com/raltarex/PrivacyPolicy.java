/*
 * Shows a privacy policy as HTML in a WebView, using the remote config value when one is present
 * and a bundled asset file otherwise. Preferences, formatter and theme are set up before
 * super.onCreate, as in the other activities. The WebView background follows the theme: white for
 * dark themes and transparent otherwise. A tip dialog records whether the user chose not to see it
 * again.
 */
package com.raltarex;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selnerix.PreferencesHelper;
import com.raltarex.app.AppCompatActivityBase;
import com.raltarex.formatter.Common;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.theme.Themes;

public class PrivacyPolicy extends AppCompatActivityBase {
    private final Handler handler = new Handler();
    private WebView wvPrivacyPolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate, and the formatter must be read first
        // because the theme comes from it.
        if (Pref == null) Pref = new PreferencesHelper(this);
        Common.setFormatter(Common.readPreferencesIntoFormatter(this, Pref, true));
        ThemeUtil.setTheme(this, Common.getFormatter(this).getPreferences().getTheme());
        super.onCreate(savedInstanceState);
        setContentView(com.raltarex.library.R.layout.privacy_policy);

        TextView header = (TextView) findViewById(com.raltarex.library.R.id.tvPrivacyPolicyTitle);
        header.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

        // Whatever text is returned is shown as HTML, whether it comes from remote config or from
        // the privacy_policy.html asset.
        String privacyPolicyFirebase = RemoteConfigOrFileAsset.getStringFromRemoteOrFallbackFile(this, "DEX_PRIVACY_POLICY", "privacy_policy.html");

        wvPrivacyPolicy = (WebView) findViewById(com.raltarex.library.R.id.wvPrivacyPolicy);
        configureWebView();
        // A null encoding means the string is not treated as base64, and the charset in the MIME
        // type makes non-ASCII text show correctly.
        wvPrivacyPolicy.loadData(privacyPolicyFirebase, "text/html; charset=UTF-8", null);
    }

    /**
     * Returns at once once the privacy tip preference has been stored as true, that is after the
     * user ticked the checkbox and closed the dialog.
     */
    void showDialogIfPossible_Paradigm() {
        if (Pref.getBoolean(com.raltarex.library.R.string.privacy_policy_show_key)) return;

        View checkBoxView = getLayoutInflater().inflate(com.raltarex.library.R.layout.alert_tip, null);
        CheckBox checkBox = checkBoxView.findViewById(com.raltarex.library.R.id.cbxDoNotShowAgain);
        TextView tip = checkBoxView.findViewById(com.raltarex.library.R.id.tv_alert_tip);
        Common.setPreferredTextSizeAndPreference(this, tip);
        tip.setText(com.raltarex.library.R.string.privacy_policy_text);

        AlertDialog alertDialog = ThemeUtil.createAlertDialog(this);
        alertDialog.setView(checkBoxView);
        alertDialog.setTitle(com.raltarex.library.R.string.privacy_policy_title);
        alertDialog.setCancelable(true);
        alertDialog.setIcon(com.raltarex.library.R.mipmap.ic_launcher_round);

        // The button, dismiss and cancel paths all write the checkbox state, so closing the dialog
        // by any route records the choice.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(com.raltarex.library.R.string.global_dialog_close), (dialog, which) -> Pref.setPreferenceBool(com.raltarex.library.R.string.privacy_policy_show_key, checkBox.isChecked()));
        alertDialog.setOnDismissListener(dialog -> Pref.setPreferenceBool(com.raltarex.library.R.string.privacy_policy_show_key, checkBox.isChecked()));
        alertDialog.setOnCancelListener(dialog -> Pref.setPreferenceBool(com.raltarex.library.R.string.privacy_policy_show_key, checkBox.isChecked()));
        alertDialog.show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        wvPrivacyPolicy.setWebChromeClient(new WebChromeClient() {
        });
        wvPrivacyPolicy.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        wvPrivacyPolicy.getSettings().setAllowFileAccess(true);
        wvPrivacyPolicy.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        wvPrivacyPolicy.getSettings().setJavaScriptEnabled(true);
        wvPrivacyPolicy.getSettings().setDefaultTextEncodingName("utf-8");
        wvPrivacyPolicy.setInitialScale(190);
        wvPrivacyPolicy.getSettings().setBuiltInZoomControls(true);
        wvPrivacyPolicy.getSettings().setDisplayZoomControls(false);
        wvPrivacyPolicy.getSettings().setSupportZoom(true);
        wvPrivacyPolicy.getSettings().setLoadWithOverviewMode(true);
        wvPrivacyPolicy.getSettings().setUseWideViewPort(true);
        int color;
        Themes theme = Common.getFormatter(this).getPreferences().getTheme();
        // Dark themes get a white backdrop instead of a transparent one.
        if (theme == Themes.dark || theme == Themes.dark_contrast)
            color = Color.WHITE;
        else
            color = Color.TRANSPARENT;
        wvPrivacyPolicy.setBackgroundColor(color);
    }
}
