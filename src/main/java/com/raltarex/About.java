/*
 * Fills the About screen. onViewCreated looks up views through the activity, applies the user's
 * font size, typeface and accent colour, turns words inside string resources into tappable links
 * and wires click handlers. onResume runs checkDb, which shows or hides the missing-database box
 * and the rating and other-apps layouts. Clicks on the vote, other-apps, email, privacy and
 * social-link views all go to onClick, which matches the view against stored fields. Repeated taps
 * on the app icon either open DebugInfo or ask for an unlock code that is compared with a
 * remote-config value.
 */
package com.raltarex;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnerix.ApplicationVersion;
import com.selnerix.Debug;
import com.selnerix.Intents;
import com.selnerix.NetUtils;
import com.selnerix.Out;
import com.selnerix.UiUtil;
import com.selnerix.versiondependentvariables.VersionDependentVariablesSerialization;
import com.raltarex.app.FragmentBase;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.debuginfo.DebugInfo;
import com.raltarex.formatter.Common;
import com.raltarex.permissions.Permissions;
import com.raltarex.theme.ThemeUtil;
import com.torrazo.auth.AuthCommon;
import com.torrazo.auth.ISignOut;
import com.torrazo.util.ToastCustom;
import com.torrazo.util.UserNameUtil;
import com.google.android.gms.tasks.Task;

import java.text.MessageFormat;

public final class About extends FragmentBase implements View.OnClickListener {


    /**
     * Assigned in onViewCreated only when the host activity implements the interface; otherwise it
     * stays null.
     */
    public ICommunicationWithFragments iCommunicationWithFragments;

    /**
     * Opened by tvOtherApps and also used as the link target inside that view's text.
     */
    private final String marketLinkOther = "market://search?q=pub:%22Sample%20Publisher%22";
    /**
     * Opened when btnVote is clicked.
     */
    private final String marketLink = "market://details?id=com.raltarex";
    /**
     * Counts icon taps for the life of this fragment instance and is never reset. While the debug
     * flag is off, taps one to five return early, and the sixth and every later tap open the
     * unlock dialog.
     */
    private int _timesPressed = 0;

    private TextView tvReasonToVote;
    private Button btnVote;
    private TextView tvOtherApps;
    private TextView btnFacebook;
    private TextView tvEmailDeveloper;
    private TextView tvPrivacyPolicy;

    /**
     * Static, so the value read in onViewCreated is shared by every instance of this fragment.
     */
    private static String PREFERENCE_LAST_NAVIGATED_BLOG_PAGE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    /**
     * Matches the clicked view against the stored view fields with equals. The social link returns
     * early. The vote and other-apps checks are exclusive of each other, while the email and
     * privacy checks are tested independently.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(btnFacebook)) {
            Intent intent = Intents.getBrowsable(getResources().getString(R.string.url_facebook));
            startActivity(intent);
            return;
        }

        if (v.equals(btnVote)) {
            startActivity(Intents.getBrowsable(marketLink));
        } else if (v.equals(tvOtherApps)) {
            startActivity(Intents.getBrowsable(marketLinkOther));
        }

        if (v.equals(tvEmailDeveloper)) {
            UEB.sendLogToDeveloper(getActivity(), global(), null);
        }

        if (v.equals(tvPrivacyPolicy)) {
            startActivity(new Intent(getActivity(), PrivacyPolicy.class));
        }
    }

    /**
     * Builds the whole screen each time the view is created. Some views are hidden at once, but
     * their fonts and listeners are still set. The rating layout hidden here is shown again by
     * checkDb in onResume when no database error is found.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() instanceof ICommunicationWithFragments) {
            iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();
        }

        // Read before the formatter is reloaded further down, so the accent colour comes from
        // whatever formatter Common already holds.
        int accentColor = Common.getFormatter(getActivity()).getPreferences().getThemeAccentColor();
        // When the preference marks the user as banned, the email-developer link is hidden below.
        final boolean isBanned = Permissions.isBannedPreference(getActivity());
        VersionDependentVariablesSerialization.getNumberOfAppStarts(getActivity());
        iCommunicationWithFragments.remoteConfigGetLong("DEX_ABOUT_NUMBER_OF_RESTARTS");

        tvReasonToVote = (TextView) getActivity().findViewById(R.id.tvReasonToVote);
        tvReasonToVote.setVisibility(View.GONE);

        btnVote = (Button) getActivity().findViewById(R.id.btnVote);
        tvOtherApps = (TextView) getActivity().findViewById(R.id.tvOtherApps);

        // Repeated taps on the icon open the debug info, or ask for the unlock code
        final View appIcon = getActivity().findViewById(R.id.ivAboutAppIcon);
        // While Debug is not enabled, taps up to the fifth do nothing, and later taps show a
        // dialog asking for a code. Once the flag is set, every tap opens DebugInfo directly.
        appIcon.setOnClickListener(v -> {
            _timesPressed++;
            if (!Debug.isEnabledFromAbout() && _timesPressed <= 5) {
                return;
            }

            if (Debug.isEnabledFromAbout()) {
                // Open DebugInfo
                final Intent debugIntent = new Intent(getActivity(), DebugInfo.class);
                startActivity(debugIntent);

            } else {
                final Context context = v.getContext();
                final EditText editText = new EditText(context);

                ThemeUtil.createAlertDialogBuilder(context)
                        .setView(editText)
                        .setPositiveButton("Go", (dialog, which) -> {
                            String password = editText.getText().toString();
                            // An empty entry just closes the dialog without changing anything.
                            if (password == null || password.length() == 0) {
                                return;
                            }

                            // The accepted code is the remote-config string aboutLauncher with '1'
                            // before it and '6' after it. For example, a remote value of "23"
                            // accepts "1236". A wrong code closes the dialog silently.
                            if (!password.equals("1" + iCommunicationWithFragments.remoteConfigGetString("aboutLauncher") + "6")) {
                                return;
                            }

                            // Sets the debug flag, so later icon taps go straight to DebugInfo;
                            // the toast only confirms.
                            Debug.setIsEnabledFromAbout(context, true);
                            ToastCustom.showShort(context, "Go");
                        })
                        .show();
            }
        });

        TextView tvAppName = (TextView) getActivity().findViewById(R.id.tvName);
        // Shows the app name and the version name, separated by one space.
        tvAppName.setText(getResources().getString(R.string.app_name) + " " + ApplicationVersion.getVersionName(getActivity()));

        LinearLayout layoutVote = (LinearLayout) getActivity().findViewById(R.id.layoutForMarketRatingButton);
        layoutVote.setVisibility(View.GONE);

        tvEmailDeveloper = (TextView) getActivity().findViewById(R.id.tvEmailDeveloper);
        tvEmailDeveloper.setOnClickListener(this);
        tvEmailDeveloper.setTextColor(accentColor);
        if (isBanned) {
            tvEmailDeveloper.setVisibility(View.GONE);
        }

        tvPrivacyPolicy = (TextView) getActivity().findViewById(R.id.tvPrivacyPolicy);
        tvPrivacyPolicy.setOnClickListener(this);
        tvPrivacyPolicy.setTextColor(accentColor);

        btnFacebook = (TextView) getActivity().findViewById(R.id.ivFacebook);
        btnFacebook.setOnClickListener(this);

        // Set DEX online info box
        final SpannableString dexOnlineInfoSp = new SpannableString(getResources().getString(R.string.about_2));
        String dexOnlineInfoText = dexOnlineInfoSp.toString();
        // Each name becomes a link only where it appears in the about_2 text. setSpannableLink
        // skips a name missing from the current translation, and links only its first occurrence.
        setSpannableLink(dexOnlineInfoText, dexOnlineInfoSp, "Contributor One", "http://contributor-one.example");
        setSpannableLink(dexOnlineInfoText, dexOnlineInfoSp, "Contributor Two", "https://contributor-two.example");
        setSpannableLink(dexOnlineInfoText, dexOnlineInfoSp, "Contributor Three", "http://contributor-three.example");

        TextView tvDexOnlineInfo = (TextView) getActivity().findViewById(R.id.tvDexOnline);
        tvDexOnlineInfo.setText(dexOnlineInfoSp);
        // Without LinkMovementMethod, the URL spans would be drawn but would not respond to taps.
        tvDexOnlineInfo.setMovementMethod(LinkMovementMethod.getInstance());

        // Set "like us on facebook" text
        final SpannableString spFb = new SpannableString(getResources().getString(R.string.about_facebook_text));
        final String spanStringFb = spFb.toString();
        final String url = getResources().getString(R.string.url_facebook);
        // The whole social-link text becomes one link to the url_facebook resource, drawn without
        // an underline.
        spFb.setSpan(new URLSpanNoUnderline(url), 0, spanStringFb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final TextView tvFacebook = (TextView) getActivity().findViewById(R.id.tvFacebook);
        tvFacebook.setText(spFb);
        tvFacebook.setMovementMethod(LinkMovementMethod.getInstance());

        // Reloads the formatter from preferences. Every setFont call below reads the current font
        // size and typeface rather than the state held before this screen opened.
        Common.setFormatter(Common.readPreferencesIntoFormatter(getActivity(), Pref, true));

        tvAppName.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
        setFont(tvDexOnlineInfo);
        setFont(tvFacebook);

        TextView tvIfDexIsAnnoying = (TextView) getActivity().findViewById(R.id.tvCopyright_year);
        setFont(tvIfDexIsAnnoying);

        TextView tvWhatYouShouldDo = (TextView) getActivity().findViewById(R.id.tvCopyright_name);
        setFont(tvWhatYouShouldDo);

        TextView tvAboutIntro = (TextView) getActivity().findViewById(R.id.tvAboutIntro);
        setFont(tvAboutIntro);
        // The intro string is a MessageFormat pattern, and its placeholder receives what
        // UserNameUtil.dearNameOrFriend returns. MessageFormat treats single quotes as escapes, so
        // a literal apostrophe in the resource must be doubled.
        tvAboutIntro.setText(MessageFormat.format(tvAboutIntro.getText().toString(),
                UserNameUtil.dearNameOrFriend(getActivity(), global())));

        TextView tvOfficialLink = (TextView) getActivity().findViewById(R.id.tvOfficialLinkText);
        setFont(tvOfficialLink);

        final SpannableString spOfficialLink = new SpannableString(getResources().getString(R.string.about_3));
        final String dexOnline = "dex.author.example";
        final String dexOnlineUrl = "https://dex.author.example";
        // Only the host-name text inside about_3 becomes a link, and only if it occurs there.
        setSpannableLink(spOfficialLink.toString(), spOfficialLink, dexOnline, dexOnlineUrl);

        tvOfficialLink.setText(spOfficialLink);
        tvOfficialLink.setMovementMethod(LinkMovementMethod.getInstance());

        btnVote.setOnClickListener(this);

        tvOtherApps.setOnClickListener(this);
        SpannableString otherAppsSP = new SpannableString(getResources().getString(R.string.about_other_apps_button));
        String spanText = otherAppsSP.toString();
        // Two anchors are tried, so whichever word appears in the current translation gets the
        // link. An anchor that is absent adds nothing.
        setSpannableLink(spanText, otherAppsSP, "celelalte", marketLinkOther);
        setSpannableLink(spanText, otherAppsSP, "other", marketLinkOther);
        tvOtherApps.setText(otherAppsSP);

        btnVote.setVisibility(View.GONE);
        // These two views stay hidden; checkDb only changes the visibility of the enclosing
        // layouts, not of these views.
        tvOtherApps.setVisibility(View.GONE);

        setFont(tvReasonToVote);

        setFont(btnVote);
        setFont(tvOtherApps);

        setFont(tvEmailDeveloper);

        setFont(tvPrivacyPolicy);

        PREFERENCE_LAST_NAVIGATED_BLOG_PAGE = Pref.get("PREFERENCE_LAST_NAVIGATED_BLOG_PAGE");

        // The toast uses the application context captured before the call. That context stays
        // valid even if the sign-out callback arrives after this screen is gone.
        getActivity().findViewById(R.id.tvSignOut).setOnClickListener((v) -> {
            final Context appContext = v.getContext().getApplicationContext();
            AuthCommon.signOut(getActivity(), iGlobal(), new ISignOut() {
                @Override
                public void onComplete(Task<Void> task) {
                    Toast.makeText(appContext, R.string.authentication_signed_out, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * Sets a link on the first occurrence of an anchor in a text.
     *
     * @param source   The text that contains "anchor".
     * @param spannain The source's respective Spannable.
     * @param anchor   The anchor in source to be set a link to an url
     * @param url      The url
     */
    private void setSpannableLink(String source, Spannable spannain, String anchor, String url) {
        // A missing anchor gives -1 and adds nothing. For example, "other" in "See other apps"
        // starts at 4, so the span covers characters 4 up to 9. The exclusive flags stop text
        // inserted at either edge from joining the link.
        int startPos = source.indexOf(anchor);
        int length = anchor.length();
        if (startPos >= 0) {
            spannain.setSpan(new URLSpanNoUnderline(url), startPos, startPos + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Decides whether to show the missing-database box. The error flag is set only when the
     * database at the preferred location is unavailable and the device is offline. In that case
     * getDatabaseHeavy(true) is tried, and any exception text is shown in tvNoDatabase4. When the
     * database is present or the device is online, the box is hidden and the rating and other-apps
     * layouts are shown.
     */
    private void checkDb() {
        SQL sq = new SQL(getActivity());
        sq.databaseFilePath = Pref.get(R.string.dict_location_key);
        String err = "";
        boolean errorsInDb = false;

        if (!sq.isDatabaseAvailable_Heavy_DontThrow()) {
            Out.d("DEX database does not exist at location " + sq.databaseFilePath);

            boolean isOnline = NetUtils.isConnected(getActivity());
            errorsInDb = !isOnline;
            Out.d("Application is " + (isOnline ? "" : "not ") + "connected to the Internet.");

            if (!isOnline) {
                try {
                    // A failure here is kept as text for the box instead of propagating, so
                    // onResume still completes and the screen renders.
                    sq.getDatabaseHeavy(true);
                } catch (Exception ex) {
                    err = ex.toString();
                }
            }
        }

        // Releases the SQL helper on every path before the views are touched.
        sq.shutDown();

        final LinearLayout layoutDb = (LinearLayout) getActivity().findViewById(R.id.layoutForNoDatabaseMessage);
        layoutDb.setVisibility(errorsInDb ? View.VISIBLE : View.GONE);

        if (errorsInDb) {
            TextView desc = (TextView) layoutDb.findViewById(R.id.tvNoDatabase1);
            // The resource marks line breaks with <br>, which become newlines for the plain
            // TextView.
            desc.setText(getResources().getString(R.string.no_database_long_message_1).replace("<br>", "\n"));
            setFont((TextView) getActivity().findViewById(R.id.tvNoDatabase1));
            setFont((TextView) getActivity().findViewById(R.id.tvNoDatabase2));
            TextView tvNoDatabase3 = (TextView) getActivity().findViewById(R.id.tvNoDatabase3);
            setFont(tvNoDatabase3);
            tvNoDatabase3.setVisibility(View.GONE);
            TextView tvNoDatabase4 = (TextView) getActivity().findViewById(R.id.tvNoDatabase4);
            setFont(tvNoDatabase4);
            tvNoDatabase4.setText(err);

            int currentThemeAccentColor = Common.getFormatter(getActivity()).getPreferences().getThemeAccentColor();

            // The layout background must be a GradientDrawable or this cast throws. Its border
            // becomes 2dp wide in the current accent colour.
            GradientDrawable dw = (GradientDrawable) layoutDb.getBackground();
            dw.setStroke(UiUtil.dp2px(getActivity(), 2), currentThemeAccentColor);
        }

        LinearLayout layoutRate = (LinearLayout) getActivity().findViewById(R.id.layoutForMarketRatingButton);
        // Rating and other-apps layouts show only when the database box does not; this also
        // reverses the earlier hide of the rating layout.
        layoutRate.setVisibility(errorsInDb ? View.GONE : View.VISIBLE);

        LinearLayout layoutShare = (LinearLayout) getActivity().findViewById(R.id.layoutForOtherAppsOnMarketButton);
        layoutShare.setVisibility(errorsInDb ? View.GONE : View.VISIBLE);
    }

    /**
     * Copies the formatter's current font size and typeface onto the view. The Button overload
     * below does the same for buttons.
     */
    private void setFont(TextView tv) {
        tv.setTextSize(Common.getFormatter(getActivity()).getPreferences().getFontSize());
        tv.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
    }

    private void setFont(Button btn) {
        btn.setTextSize(Common.getFormatter(getActivity()).getPreferences().getFontSize());
        btn.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
    }

    /**
     * Keeps URLSpan's link colour and tap handling but removes the underline.
     */
    private static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super must run first, because it sets the underline that the next line clears.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * checkDb runs on every resume, so the database box follows changes made while this screen was
     * away, such as a new dictionary location preference.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkDb();
    }
}
