/*
 * Word-of-the-month fragment, the month counterpart of the day fragment: it gives WordOfThe_Base
 * the month layout, database, links and image-download preference. It adds a tip about sparse
 * results. The tip appears only while the fragment is visible to the user, only for users not
 * flagged as old, and only until the user ticks do-not-show-again. After the base view setup, it
 * reloads the formatter and makes the month title bold.
 */
package com.raltarex.cuvinteledexonline;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raltarex.formatter.Common;
import com.raltarex.library.cuvinteledexonline.R;
import com.raltarex.theme.ThemeUtil;

public class WordOfTheMonth extends WordOfThe_Base {

    public static final String WordOfTheMonthDatabaseLink = "https://dexservices.example/getWotM.php";
    public static final String WordOfTheMonthStaticLink = "https://dexservices.example/WotM/";

    @Override
    int getMainLayout() {
        return R.layout.fragment_word_of_the_month;
    }

    @Override
    DbWordOfThe_Base getDbWordOfThe_Base(Context context) {
        return new DbWordOfTheMonth(context);
    }

    @Override
    String getWot_DatabaseLink() {
        return WordOfTheMonthDatabaseLink;
    }

    @Override
    String getWot_StaticLink() {
        return WordOfTheMonthStaticLink;
    }

    @Override
    boolean shouldDownloadImages() {
        // Read from the current formatter on each call, not cached.
        return Common.getFormatter(getActivity()).getPreferences().getWotmShouldDownloadImages();
    }

    @Override
    boolean isWordOfTheDay() {
        return false;
    }

    /**
     * Three early returns, in order: the fragment is not visible to the user, the old-user flag is
     * set, or the stored do-not-show flag is already true.
     */
    @Override
    void showDialogIfPossible_WotMSparse() {
        if (getUserVisibleHint() == false) return; // WordOfTheMonth is ready for navigation?

        // Old users don't get the tip
        if (Pref.getBoolean(R.string.pref_is_old_user) == true) {
            return;
        }

        if (Pref.getBoolean(R.string.wotm_sparse_results_preference_show_key) == true)
            return; // Dont show me again was checked - don't display anything 

        // we need to show the alert
        LinearLayout alertLayout = (LinearLayout)
                getActivity().getLayoutInflater().inflate(R.layout.alert_tip, null);

        final CheckBox cbxDoNotShowAgain = (CheckBox) alertLayout
                .findViewById(R.id.cbxDoNotShowAgain);

        TextView tvAlertTip = (TextView) alertLayout.findViewById(R.id.tv_alert_tip);
        tvAlertTip.setText(R.string.wotm_sparse_results_text);

        AlertDialog alert = ThemeUtil.createAlertDialog(getActivity());
        alert.setView(alertLayout);
        alert.setTitle(R.string.wotm_sparse_results_title);
        alert.setCancelable(true);
        alert.setIcon(R.mipmap.ic_launcher_round);
        // The close button, dismiss and cancel each store the checkbox state, so however the
        // dialog ends, the choice is saved. An unticked box writes false, so the tip appears again
        // next time. Dismiss also follows a button press or a cancel, writing the same value
        // again.
        alert.setButton(AlertDialog.BUTTON_POSITIVE,
                getResources().getString(R.string.global_dialog_close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Pref.setPreferenceBool(R.string.wotm_sparse_results_preference_show_key, cbxDoNotShowAgain.isChecked());
                    }
                });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Pref.setPreferenceBool(R.string.wotm_sparse_results_preference_show_key, cbxDoNotShowAgain.isChecked());
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Pref.setPreferenceBool(R.string.wotm_sparse_results_preference_show_key, cbxDoNotShowAgain.isChecked());
            }
        });
        alert.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The formatter is rebuilt before the typeface is read, so the title uses the current font
        // preference.
        Common.setFormatter(Common.readPreferencesIntoFormatter(getActivity(), Pref, true));

        // Apply new font family to WotM title
        TextView tvWordOfTheMonthTitle = (TextView) getActivity().findViewById(R.id.tvWordOfTheMonth_Title);
        tvWordOfTheMonthTitle.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
    }

}
