/*
 * Builds the other-apps screen. On creation it fills any unset preferences with defaults. When the
 * view is ready, it reloads the text formatter and styles the title, the header, two app entries
 * and the footer from the user's font settings. Each entry's image is drawn with rounded corners.
 * A tap on it logs a tracking event when the host supports tracking, then opens that app's store
 * page. Titles are drawn larger in the accent colour, and the small caption under each entry is
 * drawn smaller in grey.
 */
package com.raltarex;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.selnerix.Intents;
import com.raltarex.app.FragmentBase;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.formatter.Common;
import com.raltarex.theme.ThemeUtil;
import com.torrazo.tracking.TrackingKey;
import com.torrazo.util.UserNameUtil;

import java.text.MessageFormat;

public final class Apps extends FragmentBase {

    /**
     * Assigned only if the host activity implements the interface. The image click handlers check
     * it for null before tracking.
     */
    public ICommunicationWithFragments iCommunicationWithFragments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_apps, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With true, the defaults in the XML are read again on every creation. setDefaultValues
        // only writes keys that have no value yet, so existing user settings are kept.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() instanceof ICommunicationWithFragments) {
            iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();
        }

        // Fonts
        Common.setFormatter(Common.readPreferencesIntoFormatter(getActivity(), Pref, true));

        TextView tv = (TextView) getActivity().findViewById(R.id.tvAppsTitle);
        // The title keeps the size from its layout and only takes the user's typeface, in bold.
        tv.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

        tv = (TextView) getActivity().findViewById(R.id.tvAppsHeader);
        setFontGrey(tv);
        // The header string is a MessageFormat pattern filled with the result of
        // UserNameUtil.dearNameOrFriend.
        tv.setText(MessageFormat.format(tv.getText().toString(),
                UserNameUtil.dearNameOrFriend(getActivity(), global())));

        final TextView tvStopAnxietateTitle = (TextView) getActivity().findViewById(R.id.tvAppStopAnxietateTitle);
        setFontTitle(tvStopAnxietateTitle);

        final TextView tvStopAnxietateDesc = (TextView) getActivity().findViewById(R.id.tvAppStopAnxietateDescription);
        setFont(tvStopAnxietateDesc);

        final ImageView ivStopAnxietate = (ImageView) getActivity().findViewById(R.id.ivAppStopAnxietate);
        // Tracking is skipped when the host lacks the interface, but the store page opens either
        // way.
        ivStopAnxietate.setOnClickListener(v -> {
            if (iCommunicationWithFragments != null) {
                iCommunicationWithFragments.trackEvent(TrackingKey.appsTapStopAnxiety);
            }

            startActivity(Intents.getBrowsable("https://play.google.com/store/apps/details?id=stop_anxietate.ro"));
        });
        ThemeUtil.roundedCornersImage(getActivity(), R.drawable.elena, ivStopAnxietate, 60);

        final TextView tvStopAnxietateClick = (TextView) getActivity().findViewById(R.id.tvAppStopAnxietateClick);
        setFontClick(tvStopAnxietateClick);
        // END-STOP ANXIETATE

        // START - BLOODO CHALLENGE
        final TextView tvBloodoTitle = (TextView) getActivity().findViewById(R.id.tvAppBlooDoChallengeTitle);
        setFontTitle(tvBloodoTitle);

        final TextView tvBloodoDesc = (TextView) getActivity().findViewById(R.id.tvAppBlooDoChallengeDescription);
        setFont(tvBloodoDesc);

        final ImageView ivBloodoChallenge = (ImageView) getActivity().findViewById(R.id.ivAppBlooDoChallenge);
        // Same pattern as the first entry, with its own tracking key and store page.
        ivBloodoChallenge.setOnClickListener(v -> {
            if (iCommunicationWithFragments != null) {
                iCommunicationWithFragments.trackEvent(TrackingKey.appsTapBlooDoChallenge);
            }

            startActivity(Intents.getBrowsable("https://play.google.com/store/apps/details?id=com.fourgirlsforchange.bloodochallenge"));
        });
        ThemeUtil.roundedCornersImage(getActivity(), R.drawable.bloodo, ivBloodoChallenge, 60);


        final TextView tvBloodoClick = (TextView) getActivity().findViewById(R.id.tvAppBlooDoChallengeClick);
        setFontClick(tvBloodoClick);
        // END - BLOODO ChALLENGE

        // START - OTHER
        final TextView tvOther = (TextView) getActivity().findViewById(R.id.tvAppsFooter);
        setFont(tvOther);
        // END - OTHER
    }

    /**
     * Body style: the user's font size and typeface, leaving the text colour from the layout.
     */
    private void setFont(TextView tv) {
        tv.setTextSize(Common.getFormatter(getActivity()).getPreferences().getFontSize());
        tv.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
    }

    /**
     * Same as setFont, plus the theme's grey text colour.
     */
    private void setFontGrey(TextView tv) {
        tv.setTextSize(Common.getFormatter(getActivity()).getPreferences().getFontSize());
        tv.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
        tv.setTextColor(ThemeUtil.getColorTextGrey());
    }

    /**
     * Titles use the user's size plus 5 in the accent colour; for example, a size of 16 gives 21
     * sp.
     */
    private void setFontTitle(TextView tv) {
        int size = Common.getFormatter(getActivity()).getPreferences().getFontSize();
        tv.setTextSize(size + 5);
        tv.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
        tv.setTextColor(ThemeUtil.getThemeAccentColor(tv.getContext()));
    }

    /**
     * Captions use the user's size minus 2 in grey; for example, a size of 16 gives 14 sp.
     */
    private void setFontClick(TextView tv) {
        int size = Common.getFormatter(getActivity()).getPreferences().getFontSize();
        tv.setTextSize(size - 2);
        tv.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
        tv.setTextColor(ThemeUtil.getColorTextGrey());
    }
}
