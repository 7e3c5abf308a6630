/*
 * Runs a single-channel chat screen as a fragment. It shows messages from a local database in a
 * RecyclerView, merges newer ones fetched from a server on background executors, and posts new
 * messages after word checks. onViewCreated wires the views, Google and Firebase sign-in and the
 * adapter, then loads the list. onResume starts a self-rescheduling poll through _chatPullHandler,
 * and onPause cancels it. Sign-in runs privacy dialog → sign-in intent → onActivityResult →
 * firebaseAuthWithGoogle → updateUI and a list rebuild, while additions to the shared screen list
 * happen in main-thread code.
 */
package com.raltarex.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnerix.Debug;
import com.selnerix.LongUtil;
import com.selnerix.NetUtils;
import com.selnerix.Out;
import com.selnerix.StringUtil;
import com.selnerix.UiUtil;
import com.selnerix.UserAgentString;
import com.briravel.SendError;
import com.bumptech.glide.Glide;
import com.raltarex.PrivacyPolicy;
import com.raltarex.SimpleAlert;
import com.raltarex.animation.ButtonAnimation;
import com.raltarex.app.FragmentBase;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.app.IRemoteConfig;
import com.raltarex.blogvideos.JsonManipulation;
import com.raltarex.chat.database.DbChat;
import com.raltarex.contextmenu.ChatProfileContextMenu;
import com.raltarex.contextmenu.MenuItemHolder;
import com.raltarex.formatter.Common;
import com.raltarex.formatter.Formatter;
import com.raltarex.library.chat.R;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.userstats.UserStats;
import com.raltarex.userstats.UserStatsAlert;
import com.raltarex.userstats.UserStatsRemoteConfig;
import com.torrazo.auth.AuthCommon;
import com.torrazo.auth.ISignIn;
import com.torrazo.auth.ISignOut;
import com.torrazo.models.common.MethodResult;
import com.torrazo.models.message.MessageDto;
import com.torrazo.util.MissingData;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.ListenerRegistration;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;

/**
 * Implements IChatReply so a chosen reply can be pushed into onPrepareReply. All state lives in
 * instance fields bound to the activity's views, so most methods assume onViewCreated has already
 * run.
 */
public final class Chat extends FragmentBase implements IChatReply {

    /**
     * Request code for the Google sign-in intent started in signIn; onActivityResult matches it to
     * route the result to firebaseAuthWithGoogle.
     */
    private static final int CHAT_SIGN_IN = 9001;
    /**
     * Starting poll delay in seconds; onResume resets the growing delay to this value.
     */
    private static final int _chatPullTimeoutInSecondsInitialValue = 10;
    /**
     * Single channel used for local queries, server calls, message payloads and the stored-index
     * preference key, so changing it switches all of them together.
     */
    private static final String _currentChannel = "ro";
    /**
     * Current poll delay in seconds; _getMessagesFromServer increments it before each reschedule,
     * so it only grows until the next onResume.
     */
    private int _chatPullTimeoutInSeconds = _chatPullTimeoutInSecondsInitialValue;
    /**
     * Set in onPause and cleared in onResume. It is checked both before a delayed pull runs and
     * before the next one is scheduled, so a pull already running when the fragment pauses queues
     * no further pull.
     */
    private boolean _paused;
    // holds the pending pull, so pausing can cancel it and resuming starts a single chain again
    private final Handler _chatPullHandler = new Handler(Looper.getMainLooper());
    /**
     * Backing list handed to the ChatAdapter. It is rebuilt from the local database in
     * _gatherChatMessagesAndTriggerShowList and then extended on the main thread by sends and
     * server merges, each followed by notifyDataSetChanged.
     */
    private List<MessageDto> _listOfMessagesOnScreen;

    /**
     * Static, so it needs only a context. It shows the tip layout as a privacy-policy consent
     * dialog and runs after only when the user taps the agree button; cancel, the policy button or
     * tapping outside never run it.
     */
    public static void privacyPolicyAlertDialog(Context context, Runnable after) {
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams")
        LinearLayout checkBoxAlert = (LinearLayout) inflater.inflate(R.layout.alert_tip, null);
        CheckBox cbxDoNotShowAgain  = checkBoxAlert.findViewById(com.raltarex.library.R.id.cbxDoNotShowAgain);
        // The layout is shared with dismissible tips; the do-not-show-again box is hidden, so this
        // dialog offers no way to suppress it.
        cbxDoNotShowAgain.setVisibility(View.GONE);
        TextView tvText  = checkBoxAlert.findViewById(com.raltarex.library.R.id.tv_alert_tip);
        Common.setPreferredTextSizeAndPreference(context, tvText);
        tvText.setText(com.raltarex.library.R.string.privacy_policy_sign_in);

        AlertDialog alertDialog = ThemeUtil.createAlertDialog(context);
        alertDialog.setView(checkBoxAlert);
        final String actionOk = context.getResources().getString(R.string.privacy_policy_i_agree);
        final String actionNeutrual = context.getResources().getString(R.string.privacy_policy_title);
        final String actionClose = context.getResources().getString(R.string.dialog_cancel);

        alertDialog.setTitle(com.raltarex.library.R.string.privacy_policy_title);
        alertDialog.setCancelable(true);
        alertDialog.setIcon(com.raltarex.library.R.mipmap.ic_launcher_round);

        // Agree runs the callback, the neutral button opens the PrivacyPolicy activity, and the
        // negative button only dismisses.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, actionOk, (dialog, which) -> after.run());
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, actionNeutrual, (dialog, which) -> context.startActivity(new Intent(context, PrivacyPolicy.class)));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, actionClose, (dialog, which) -> alertDialog.dismiss());

        alertDialog.show();
    }

    /**
     * Stops polling. The flag covers a callback already in flight, and removing all callbacks with
     * a null token drops any pull still waiting in the handler queue.
     */
    @Override public void onPause() {
        super.onPause();
        _paused = true;
        _chatPullHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Each resume posts exactly one new pull. Because onPause emptied the queue, a pause–resume
     * cycle does not stack a second poll chain on top of the first.
     */
    @Override public void onResume() {
        super.onResume();
        _paused = false;
        _chatPullTimeoutInSeconds = _chatPullTimeoutInSecondsInitialValue;
        // The first pull after resume waits 10 s, and each further pull waits one second more: 10
        // s, 11 s, 12 s and so on. Resuming resets the wait to 10 s. As for the later pulls, pause
        // is checked when the delay fires, since the fragment may be gone by then.
        _chatPullHandler.postDelayed(() -> {
            if(!_paused) _getMessagesFromServer();
        }, _chatPullTimeoutInSeconds * 1000);
    }

    // polls the server, waiting one second longer after each pull
    private void _getMessagesFromServer() {
        // Pulls with justShowChatScreen true. The call returns as soon as the work is handed to an
        // executor, so the next delay counts from scheduling, not from the server's answer.
        // Without internet nothing is fetched, but the chain still continues.
        _addMessagesFromServer(getActivity(), true);

        if(!_paused) {
            _chatPullTimeoutInSeconds++;
            _chatPullHandler.postDelayed(() -> {
                if(!_paused) _getMessagesFromServer();
            }, _chatPullTimeoutInSeconds * 1000);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With readAgain true, the defaults from the preferences XML are applied to keys that have
        // no value yet; values the user already stored are left as they are.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, true);
    }

    /**
     * Optional activity callbacks. Each is set only when the activity implements the interface and
     * stays null otherwise.
     */
    private ICommunicationWithFragments iCommunicationWithFragments;
    private IRemoteConfig iRemoteConfig;
    /**
     * Remote-config JSON, read once in onViewCreated; isAuthUserAdmin reads its admin list, and
     * the adapter receives it.
     */
    private JSONObject jsonRemoteConfig;
    /**
     * Ban URL from remote config, passed to the adapter; null when the activity does not provide
     * remote config.
     */
    private String DEX_CHAT_BAN_URL;

    @SuppressLint("SetTextI18n")
    @Override public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The casts are guarded, so a host activity that lacks these interfaces leaves the fields
        // null rather than failing here.
        if (getActivity() instanceof ICommunicationWithFragments) iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();
        if (getActivity() instanceof IRemoteConfig) {
            iRemoteConfig = (IRemoteConfig) getActivity();
            jsonRemoteConfig = UserStatsRemoteConfig.getJsonRemoteConfig(getActivity(), iRemoteConfig);
            DEX_CHAT_BAN_URL = iRemoteConfig.remoteConfigGetString("DEX_CHAT_BAN_URL");
        }

        // Reads the user's display preferences into a Formatter and registers it with Common
        // before the Common.getFormatter calls below.
        Formatter formatter = Common.readPreferencesIntoFormatter(getActivity(), super.Pref,true);
        Common.setFormatter(formatter);

        // The accent color tints the send, delete, download and reply-remove buttons and the reply
        // frame border.
        int accentColor = Common.getFormatter(getActivity()).getPreferences().getThemeAccentColor();

        dbChat = new DbChat(getActivity());
        // Views are looked up on the activity rather than on the passed view, so they must already
        // be part of the activity's hierarchy when this runs.
        TextView tvChatTitle = getActivity().findViewById(R.id.tvChatTitle);
        tvChatTitle.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

        tvChatRulesButton = getActivity().findViewById(R.id.tvChatRulesButton);
        tvChatRulesButton.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        tvChatRulesButton.setOnClickListener(view1 -> getActivity().startActivity(new Intent (getActivity(), ChatRules.class)));
        // The background is cast to GradientDrawable to change only its stroke, 2 dp in the
        // edit-text color. The cast succeeds only when the background is a shape drawable.
        GradientDrawable gradientDrawableChatRulesButton = (GradientDrawable) tvChatRulesButton.getBackground();
        gradientDrawableChatRulesButton.setStroke(UiUtil.dp2px(getActivity(), 2), ThemeUtil.getColorEditTextColor(getActivity()));

        tvChatWarning = getActivity().findViewById(R.id.tvChatWarning);
        tvChatWarning.setTextSize(Common.getFormatter(getActivity()).getPreferences().getFontSize());
        tvChatWarning.setText(iRemoteConfig.remoteConfigGetString("DEX_CHAT_WARNING_RO"));
        // The warning text is filled from remote config but hidden from the start.
        tvChatWarning.setVisibility(View.GONE);

        btnChatReplyRemove = getActivity().findViewById(R.id.btnChatReplyRemove);

        tvChatReplyTo = getActivity().findViewById(R.id.tvChatReplyTo);
        tvChatReplyContent = getActivity().findViewById(R.id.tvChatReplyContent);
        civChatAvatarReply = getActivity().findViewById(R.id.civChatAvatarReply);
        llChatReply = getActivity().findViewById(R.id.llChatReply);

        setFontReplySmaller(getActivity(), Common.getFormatter(getActivity()), tvChatReplyTo);
        setFontReply(getActivity(), Common.getFormatter(getActivity()), tvChatReplyContent);
        // Scrolling movement lets a long quoted message scroll inside the reply preview instead of
        // growing the panel.
        tvChatReplyContent.setMovementMethod(new ScrollingMovementMethod());
        btnChatReplyRemove.setColorFilter(accentColor);
        GradientDrawable gradientDrawableChatReply = (GradientDrawable) llChatReply.getBackground();
        gradientDrawableChatReply.setStroke(UiUtil.dp2px(getActivity(), 2), accentColor);

        rvChat = getActivity().findViewById(R.id.rvChat);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Stacking from the end fills the list from the bottom, so the newest messages, which are
        // last in the list, sit next to the input field.
        linearLayoutManager.setStackFromEnd(true);
        rvChat.setLayoutManager(linearLayoutManager);


        // authentication

        mAuth = FirebaseAuth.getInstance();

        // The web client id is requested as the ID-token audience, so the token from Google
        // sign-in can be exchanged for a Firebase credential in firebaseAuthWithGoogle.
        String _DEFAULT_WEB_CLIENT_ID = getString(R.string.default_web_client_id);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(_DEFAULT_WEB_CLIENT_ID)
                .requestEmail().build();
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        // Shows the signed-in avatar, or the sign-in placeholder, based on any session Firebase
        // already holds.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        updateUI(currentUser);


        // edit chat text

        edChat = getActivity().findViewById(R.id.edChat);
        setFont(Common.getFormatter(getActivity()), edChat);
        // look up the location by ip once, when the user starts typing
        edChat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Deleting back to empty triggers nothing; only text that is actually present
                // counts.
                if(s == null || s.length() == 0) return;
                if(gotLocationByIp) return;
                gotLocationByIp = true; // try only once
                // Network calls cannot run on the main thread on Android, so the location lookup
                // gets its own thread.
                Thread thread = new Thread(() -> getIp());
                thread.start();
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        btnChatSend = getActivity().findViewById(R.id.btnChatSend);
        btnChatSend.setColorFilter(accentColor);
        // Sending goes through verifyAndSendChatText, which hides the keyboard and may stop at
        // sign-in or at a warning dialog.
        btnChatSend.setOnClickListener(ButtonAnimation.onStart(context -> {
            verifyAndSendChatText();
        }));

        // Visibility is decided once per view creation. A user who crosses a threshold later sees
        // the input only after the view is created again.
        boolean isSendMessageVisible = isSendMessageVisible(getActivity());
        edChat.setVisibility(isSendMessageVisible ? View.VISIBLE : View.GONE);
        btnChatSend.setVisibility(isSendMessageVisible ? View.VISIBLE : View.GONE);

        ImageButton btnChatDelete = getActivity().findViewById(R.id.btnChatDelete);
        btnChatDelete.setColorFilter(accentColor);
        btnChatDelete.setOnClickListener(ButtonAnimation.onStart(context -> {
            // Debug-only reset: it deletes all local rows and sets the stored index to 0. The next
            // fetch then sees localIndex 0 below any positive server index and reloads the
            // channel.
            int rowsAffected = global().chatLocalDatabase.deleteAllDebug();
            String lastChatIndexPreferenceKey = String.format("chat_last_index_for_get_messages_%s", _currentChannel);
            global().preferencesHelper.setPreferenceInt(lastChatIndexPreferenceKey, 0);
            // in any case remove those from the screen
            _listOfMessagesOnScreen.clear();
            _chatAdapter.notifyDataSetChanged();

            Debug.d("global().chatLocalDatabase.deleteAllDebug deletedRows: " + rowsAffected);
        }));
        // Delete and download are shown only when debug mode was turned on from the About screen.
        btnChatDelete.setVisibility(Debug.isEnabledFromAbout() ? View.VISIBLE : View.GONE);

        ImageButton btnChatDownload = getActivity().findViewById(R.id.btnChatDownload);
        btnChatDownload.setColorFilter(accentColor);
        // Manual fetch that takes the same path as a poll tick.
        btnChatDownload.setOnClickListener(ButtonAnimation.onStart(context -> _addMessagesFromServer(context, true)));
        btnChatDownload.setVisibility(Debug.isEnabledFromAbout() ? View.VISIBLE : View.GONE);

        try {
            // Records as an analytics user property whether this user may post. The catch keeps an
            // analytics failure from aborting view setup before the list is loaded.
            FirebaseAnalytics.getInstance(getActivity()).setUserProperty("is_send_message_visible", String.valueOf(isSendMessageVisible));
        } catch (Exception ex) { Debug.ex(ex); }

        // Loads the list last, after mAuth and the views it uses have been set.
        _gatherChatMessagesAndTriggerShowList(getActivity(), true);
    }

    /**
     * Runs on the thread started from the text watcher and stores what it finds in preferences
     * under user_stats_* keys. If neither of the first two services yields a city, a third service
     * that answers with a nested Location object is asked, and its values may overwrite the
     * country fields. Every failure is logged and reported through sendError rather than thrown.
     */
    void getIp() {
        try {
            // try the services in order, stop once a city is known
            for(String link : new String[] {
                    "http://api.ipstack.com/check?access_key=YOUR_ACCESS_KEY&format=1",
                    "http://api.ipapi.com/check?access_key=YOUR_ACCESS_KEY&format=1"}) {
                try {
                    String result = NetUtils.downloadTextFromUrl(link);
                    if(result == null || result.length() == 0) continue;
                    JSONObject jsonObject = new JSONObject(result);
                    // An error field is reported, but parsing continues. The getString call below
                    // then throws if ip is absent, which moves the loop on to the next service.
                    if (jsonObject.has("error")) sendError("getLocationByIp error tag: " + result);

                    String ip = jsonObject.getString("ip");
                    if (ip != null && ip.length() > 0) super.Pref.setPreference("user_stats_ip", ip);

                    String cityName = null;
                    if(jsonObject.has("city")) {
                        cityName = jsonObject.getString("city");
                        if (cityName != null && cityName.length() > 0)
                            super.Pref.setPreference("user_stats_city_name", cityName);
                    }

                    if(jsonObject.has("region_name")) {
                        String regionName = jsonObject.getString("region_name");
                        if (regionName != null && regionName.length() > 0)
                            super.Pref.setPreference("user_stats_region", regionName);
                    }

                    String countryCode = jsonObject.getString("country_code");
                    if (countryCode != null && countryCode.length() > 0) super.Pref.setPreference("user_stats_country_iso_code", countryCode);

                    String countryName = jsonObject.getString("country_name");
                    if (countryName != null && countryName.length() > 0) super.Pref.setPreference("user_stats_country_name", countryName);

                    // Without a city the next service is tried even though the country fields are
                    // already saved; a later service overwrites them.
                    if (cityName != null && cityName.length() > 0) return;
                } catch (Exception ex) {
                    // Only the part of the link before the question mark goes into the report, so
                    // the query parameters are left out of the error text.
                    Out.ex(ex); sendError("getLocationByIp link: " + link.split("\\?")[0] + " " + ex.toString());
                }
            }


            // Reached only when no earlier service produced a city. A null or non-JSON reply
            // throws and lands in the outer catch.
            String result = NetUtils.downloadTextFromUrl("https://freegeoip2.azurewebsites.net/Home/Resolve");

            JSONObject jsonObject = new JSONObject(result);
            JSONObject jsonObjectLocation = jsonObject.getJSONObject("Location");
            if(jsonObjectLocation.has("city_name")) {
                String cityName = jsonObjectLocation.getString("city_name");
                if (cityName != null && cityName.length() > 0) super.Pref.setPreference("user_stats_city_name", cityName);
            }

            // Unlike the city, these two keys are read with getString directly, so a missing one
            // throws and skips the remaining fields.
            String countryCode = jsonObjectLocation.getString("country_iso_code");
            if (countryCode != null && countryCode.length() > 0) super.Pref.setPreference("user_stats_country_iso_code", countryCode);

            String countryName = jsonObjectLocation.getString("country_name");
            if (countryName != null && countryName.length() > 0) super.Pref.setPreference("user_stats_country_name", countryName);

        } catch (Exception ex) {
            Out.ex(ex); sendError("getLocationByIp freegeoip2: " + ex.toString()); }
    }

    /**
     * Reports the text through SendError together with a user-agent string built for this app.
     */
    private void sendError(String p1) {
        SendError.send(getActivity(), p1, UserAgentString.getUserAgent(getActivity(), "Android_DEX"));
    }

    /**
     * Decides whether the input field and send button show. A missing profile id hides them. A
     * missing callback interface, debug mode or an admin account shows them. After that come the
     * blog time score against a min and a max from remote config, then blog shares, viewed videos,
     * searches and two game scores. With min 10 and max 60, a score of 5 hides the input, 70 shows
     * it, and 30 falls through to the later checks.
     */
    private boolean isSendMessageVisible(Context context) {
        if (global().profileDto == null || global().profileDto.id == null) return false;
        if (iCommunicationWithFragments == null) return true;
        if (iCommunicationWithFragments.showDebugInformation()) return true;

        if (isAuthUserAdmin()) return true;

        // block send message button for those with low stats
        long scoreBlogTime = global().scoreDatabase.getLocalBalance("scoreBlog");
        long scoreBlogTimeMinutesMin = iRemoteConfig.remoteConfigGetLong("DEX_CHAT_VISIBLE_EDIT_BLOG_MINUTES_MIN");
        if (scoreBlogTime < scoreBlogTimeMinutesMin) return false;
        if (scoreBlogTime >= iRemoteConfig.remoteConfigGetLong("DEX_CHAT_VISIBLE_EDIT_BLOG_MINUTES_MAX")) return true;

        long scoreBlogShares = iRemoteConfig.remoteConfigGetLong("DEX_CHAT_VISIBLE_EDIT_BLOG_SHARES_MAX");
        if (global().scoreDatabase.getLocalBalance("scoreShareBlog") >= scoreBlogShares) return true;

        long scoreVideoViewsMin = iRemoteConfig.remoteConfigGetLong("DEX_CHAT_VISIBLE_EDIT_BLOG_VIDEOS");
        List<?> list = JsonManipulation.getListOfViewedVideos(context, global(), null);
        // Viewed videos act as a hard gate: below the minimum count the input stays hidden even if
        // the search or game scores would pass.
        if (list.size() < scoreVideoViewsMin) return false;

        long scoreSearchesMin = iRemoteConfig.remoteConfigGetLong("DEX_CHAT_VISIBLE_EDIT_MIN_SEARCHES");
        if (global().scoreDatabase.getLocalBalance("scoreSearches") >= scoreSearchesMin) return true;

        long gameScoreMin = iRemoteConfig.remoteConfigGetLong("DEX_CHAT_VISIBLE_EDIT_MIN_GAME_SCORE");
        long moaraScore = iCommunicationWithFragments.getScoreMoara();
        // Either game score alone reaching the shared minimum is enough.
        if (moaraScore >= gameScoreMin) return true;
        long spanzuratoareScore = iCommunicationWithFragments.getScoreSpanzuratoare();
        if (spanzuratoareScore >= gameScoreMin) return true;

        return false;
    }

    /**
     * Compares the signed-in email with each entry of the admins array in the remote-config JSON.
     * No signed-in user, or a JSON error such as a missing array, counts as not admin.
     */
    private boolean isAuthUserAdmin() {
        try {
            FirebaseUser firebaseUser = mAuth.getCurrentUser();
            if(firebaseUser == null) return false;
            String currentUserEmail = firebaseUser.getEmail();
            JSONArray admins = jsonRemoteConfig.getJSONArray(UserStatsRemoteConfig.admins);
            // The comparison uses String.equals on each entry, so it is exact and case sensitive.
            for (int i = 0; i < admins.length(); i++) { if(admins.getString(i).equals(currentUserEmail)) return true; }
            return false;
        } catch (JSONException ex) { Out.ex(ex); return false; }
    }

    /**
     * False when the host activity lacks the callback interface.
     */
    private boolean showDebugMessages() {
        return iCommunicationWithFragments != null && iCommunicationWithFragments.showDebugInformation();
    }

    /**
     * Returns Google's readable error text when Play services are unavailable, and null when they
     * are available.
     */
    private String getGooglePlayServicesAvailableErrorString() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
        if (result != ConnectionResult.SUCCESS) return googleAPI.getErrorString(result);
        return null;
    }

    /**
     * Outcome of canSendChatText. SEND posts directly. ALERT shows the rules dialog and then posts
     * with a warning note. ALERT_AND_BAN shows the same dialog and then bans the sender instead of
     * posting.
     */
    private enum SendMessageDecision {
        SEND, ALERT, ALERT_AND_BAN;
    }

    /**
     * Removed in onDestroy when it is set.
     */
    private ListenerRegistration snapshotListener;

    private RecyclerView rvChat;
    private LinearLayoutManager linearLayoutManager;

    private TextView tvChatRulesButton, tvChatWarning;
    private ImageButton btnChatSend, btnChatReplyRemove;
    /**
     * Guard flag for the reply-remove button: set on tap and cleared when its animation ends, so
     * repeated taps during the animation are ignored.
     */
    private boolean btnChatSendIsDisabled, btnChatReplyRemoveIsDisabled;

    /**
     * Set when the first character is typed, so the location lookup starts at most once per
     * fragment instance.
     */
    private boolean gotLocationByIp;

    private EditText edChat;
    private ChatAdapter _chatAdapter;

    private FirebaseAuth mAuth;
    private GoogleSignInClient mGoogleSignInClient;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the request code exactly or in its low 16 bits, since a request started from a
        // fragment can come back through the activity with extra upper bits set.
        if(requestCode == CHAT_SIGN_IN || (requestCode & 0xffff) == CHAT_SIGN_IN) {
            GoogleSignInAccount account;
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled; the failure
                // path shows a toast and resets the avatar to signed-out.
                account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException exception1) {
                Toast.makeText(getActivity(), getResources().getString(R.string.authentication_sign_in_fail) + " " + task.getException(), Toast.LENGTH_LONG).show();
                updateUI(null);
            }
        }
    }

    /**
     * A null user draws a grey placeholder avatar whose tap starts sign-in. A signed-in user draws
     * their photo, if there is one, and a tap opens a context menu: item 1 signs out and item 2
     * shows the user's stats. The listener is replaced on each call, so the avatar acts on the
     * latest state.
     */
    private void updateUI(FirebaseUser currentUser) {
        if(currentUser == null) {
            RoundedImageView civChatAvatarProfileNotNull = getActivity().findViewById(R.id.civChatAvatarProfile);
            civChatAvatarProfileNotNull.setImageResource(R.drawable.outline_account_circle);
            civChatAvatarProfileNotNull.setColorFilter(ThemeUtil.getColorTextGrey());
            civChatAvatarProfileNotNull.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { signIn(); }});
        } else {
            RoundedImageView civProfile = getActivity().findViewById(R.id.civChatAvatarProfile);
            if(currentUser.getPhotoUrl() != null) {
                // Clears the grey tint left from the signed-out state before loading the photo.
                civProfile.clearColorFilter();
                Glide.with(getActivity()).load(currentUser.getPhotoUrl()).into(civProfile);
            }
            civProfile.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    new ChatProfileContextMenu((view) -> {
                        int menuId = ((MenuItemHolder)view.getTag()).id;
                        if (menuId == 1) {
                            signOut();
                        } else if (menuId == 2) {
                            UserStatsAlert userStatsAlert = new UserStatsAlert();
                            userStatsAlert.show(getActivity(), global(), iCommunicationWithFragments, iRemoteConfig, mAuth);
                        }
                    }).showDialog(v);
                }
            });
        }
    }

    /**
     * Consent comes first: only the agree button of the privacy dialog launches the Google sign-in
     * intent, whose result comes back to onActivityResult.
     */
    private void signIn() {
        privacyPolicyAlertDialog(getActivity(), () -> {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, CHAT_SIGN_IN);
        });
    }

    private void signOut() {
        // The application context outlives this fragment, so the toast can still show if sign-out
        // completes after the fragment detaches; the UI update is skipped in that case.
        final Context appContext = getActivity().getApplicationContext();
        AuthCommon.signOut(getActivity(), iGlobal(), new ISignOut() {
            @Override public void onComplete(Task<Void> task) {
                Toast.makeText(appContext, R.string.authentication_signed_out, Toast.LENGTH_LONG).show();
                if (getActivity() != null) updateUI(null);
            }
        });
        // Tracked right after the sign-out request, not when it completes.
        if(iCommunicationWithFragments != null) iCommunicationWithFragments.trackEventSignOut();
    }

    /**
     * Exchanges the Google account for a Firebase session through AuthCommon. Failure resets the
     * avatar, shows an alert or a toast and tracks the failed login. Success updates the avatar
     * and rebuilds the list.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        AuthCommon.firebaseAuthWithGoogle(getActivity(), "Chat", acct, iGlobal(), iCommunicationWithFragments, new ISignIn() {
            @Override public void onTaskNotSuccessful(Task<AuthResult> task) {
                updateUI(null);
                Exception ex = task.getException();
                if (ex != null) {
                    Out.d(ex.toString());
                    SimpleAlert.showAlert(getActivity(), getResources().getString(com.raltarex.library.R.string.authentication_sign_in_fail) + "\n" +  task.getException());
                } else {
                    Out.d("firebaseAuthWithGoogle is null ");
                    Toast.makeText(getActivity(), getResources().getString(com.raltarex.library.R.string.authentication_sign_in_fail) + " " +  task.getException(), Toast.LENGTH_LONG).show();
                }
                if(iCommunicationWithFragments != null) iCommunicationWithFragments.trackEventLoginFailed("Chat", task.getException());
            }
            @Override public void onTaskSuccessful(Task<AuthResult> task) {
                FirebaseUser currentUser = mAuth.getCurrentUser();
                Toast.makeText(getActivity(), R.string.authentication_sign_in_success, Toast.LENGTH_LONG).show();
                updateUI(currentUser);
                // The adapter receives mAuth.getUid() when it is built, so it is rebuilt here to
                // pick up the newly signed-in user.
                _gatherChatMessagesAndTriggerShowList(getActivity(), true);
            }});
    }

    /**
     * setTextSize with a float takes scaled pixels, so the preference value is applied in sp.
     */
    private void setFont(Formatter formatter, TextView textView) {
        float fontSize = formatter.getPreferences().getFontSize();
        textView.setTextSize(fontSize);
        Typeface fontFamilyTypeface = formatter.getPreferences().getFontFamilyTypeface();
        textView.setTypeface(fontFamilyTypeface);
    }

    private void setFontReplySmaller(Context context, Formatter formatter, TextView textView) {
        // Two sp below the chosen size: with 16 the reply name shows at 14.
        float fontSize = formatter.getPreferences().getFontSize() - 2;
        textView.setTextSize(fontSize);
        Typeface fontFamilyTypeface = formatter.getPreferences().getFontFamilyTypeface();
        textView.setTypeface(fontFamilyTypeface);
    }

    private void setFontReply(Context context, Formatter formatter, TextView textView) {
        // One sp below the chosen size: with 16 the quoted content shows at 15.
        float fontSize = formatter.getPreferences().getFontSize() - 1;
        textView.setTextSize(fontSize);
        Typeface fontFamilyTypeface = formatter.getPreferences().getFontFamilyTypeface();
        textView.setTypeface(fontFamilyTypeface);
    }

    /**
     * Shown for ALERT and ALERT_AND_BAN decisions. The negative button carries the send label; it
     * posts the text for ALERT but bans the sender for ALERT_AND_BAN. The positive button opens
     * the rules, and cancelling leaves the text in the field.
     */
    void alertSendChatTextProbableBan(final FirebaseUser firebaseUser, final String content, SendMessageDecision sendMessageDecision) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        LinearLayout checkBoxAlert = (LinearLayout) inflater.inflate(R.layout.alert_tip, null);
        CheckBox cbxDoNotShowAgain  = checkBoxAlert.findViewById(R.id.cbxDoNotShowAgain);
        cbxDoNotShowAgain.setVisibility(View.GONE);
        TextView tvText  = checkBoxAlert.findViewById(R.id.tv_alert_tip);
        setFont(Common.getFormatter(getActivity()), tvText);
        // The rule text is HTML from resources, so its tags render as formatting.
        tvText.setText(Html.fromHtml(getActivity().getString(R.string.chat_rules_ban_text)));
        AlertDialog alertDialog = ThemeUtil.createAlertDialog(getActivity());
        alertDialog.setView(checkBoxAlert);
        final String actionOk = getResources().getString(R.string.chat_rules_ban_send_message);
        final String actionNeutrual = getResources().getString(R.string.chat_rules_ban_show_rules);

        alertDialog.setCancelable(true);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, actionOk, (dialog, which) -> {
            if(sendMessageDecision == SendMessageDecision.ALERT_AND_BAN) autoBanUser(firebaseUser, content);
            else sendChatText(firebaseUser, content);
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, actionNeutrual, (dialog, which) -> {
            alertDialog.dismiss();
            getActivity().startActivity(new Intent (getActivity(), ChatRules.class));
        });

        alertDialog.show();
    }

    /**
     * Clears the input, then builds a message like the one in sendChatText, but with a fixed id
     * field and no reply data. It attaches user stats and passes the message to BanUser.ban with
     * the auto-ban and admin-cleanup flags set.
     */
    private void autoBanUser(FirebaseUser firebaseUser, String content) {
        edChat.setText("");

        Map<String, Object> payload =  new HashMap<String, Object>();
        payload.put("id", 666);
        payload.put("idFrom", global().profileDto.id);
        payload.put("nickname", global().profileDto.name);
        payload.put("photoUrl", global().profileDto.photoUrl == null ? MissingData.getPhotoUrlPlaceholderIfNullOrEmpty() : global().profileDto.photoUrl);
        payload.put("content", content);
        payload.put("timestamp", System.currentTimeMillis());
        payload.put("channel", _currentChannel);
        MessageDto messageDto = new MessageDto(payload);
        messageDto.addUserStats(getActivity(), global(), iCommunicationWithFragments);

        boolean autoBanUser = true;
        boolean removeUserSentMessagesWhenItsAdmin = true;
        BanUser.ban(getActivity(), global(), messageDto, null, autoBanUser, true, removeUserSentMessagesWhenItsAdmin);
    }

    /**
     * Classifies text against comma-separated lists from remote config. Exact auto-ban phrases and
     * auto-ban words give ALERT_AND_BAN. One- or two-word texts give ALERT, as do hot words or hot
     * phrases; everything else gives SEND. Without remote config the lists stay empty, so only the
     * word count decides.
     */
    private SendMessageDecision canSendChatText(String text) {
        // empty text is not checked
        if (text == null || text.trim().isEmpty()) return SendMessageDecision.SEND;

        boolean hasHotWords = false;
        boolean hasHotCombinations = false;

        // #1
        String[] wordsArray = text.split("[^\\p{L}\\p{M}\\p{N}_]+");
        List<String> cleanedWords = new ArrayList<>(wordsArray.length);
        for (String word : wordsArray) {
            if (word == null) continue;
            String wordNoWs = Formatter.cleanWordForSearch(word, true).trim();
            if(wordNoWs.length() > 0) {
                cleanedWords.add(wordNoWs);
            }
        }
        // Joined with single spaces, so the phrase checks below ignore the original punctuation
        // and spacing.
        String cleanedTextWithWhiteSpace = TextUtils.join(" ", cleanedWords);

        // #2
        String[] autoBanExpressions = new String[] { };
        // Splitting an empty string yields one empty entry, which the length check skips.
        if(iRemoteConfig != null) autoBanExpressions = iRemoteConfig.remoteConfigGetString("DEX_CHAT_AUTO_BAN_EXPRESSIONS").split(",");
        for (String autoBanExpression : autoBanExpressions) {
            autoBanExpression = autoBanExpression.trim();
            if (autoBanExpression.length() == 0) continue;
            // A phrase must equal the whole cleaned text; a phrase inside a longer message does
            // not match here.
            if (cleanedTextWithWhiteSpace.equals(autoBanExpression)) return SendMessageDecision.ALERT_AND_BAN;
        }

        // #3
        String[] autoBanWords = new String[] { };
        if(iRemoteConfig != null) autoBanWords = iRemoteConfig.remoteConfigGetString("DEX_CHAT_AUTO_BAN_WORDS").split(",");
        for (String autoBanWord : autoBanWords) {
            autoBanWord = autoBanWord.trim();
            if (autoBanWord.length() == 0) continue;

            // Words are compared whole against the cleaned words, so a ban word inside a longer
            // word does not match.
            if (cleanedWords.contains(autoBanWord)) return SendMessageDecision.ALERT_AND_BAN;
        }

        // Very short messages always get the warning dialog, even without any listed word; a
        // three-word text moves on to the hot-word checks.
        if (cleanedWords.size() <= 1) return SendMessageDecision.ALERT;
        if (cleanedWords.size() <= 2) return SendMessageDecision.ALERT;

        // #4
        String[] hotWords = new String[] { };
        if(iRemoteConfig != null) hotWords = iRemoteConfig.remoteConfigGetString("DEX_CHAT_HOT_WORDS").split(",");
        List<String> hotWordsTrimmed = new ArrayList<>();
        // Entries are trimmed but empty ones are kept; they never match, because every cleaned
        // word is non-empty.
        for (String hotWord : hotWords) {  hotWordsTrimmed.add(hotWord.trim()); }

        for (String cleaned : cleanedWords) {
            if(hotWordsTrimmed.contains(cleaned)) {
                hasHotWords = true;
                break;
            }
        }

        // #5
        String[] hotExpressions = new String[] { };
        if(iRemoteConfig != null) hotExpressions = iRemoteConfig.remoteConfigGetString("DEX_CHAT_HOT_EXPRESSIONS").split(",");
        for (String hotExpression : hotExpressions) {
            hotExpression = hotExpression.trim();
            if (hotExpression.length() == 0) continue;
            // Unlike the auto-ban phrases, hot phrases match as plain substrings, so a phrase can
            // also match part of a longer word.
            if (cleanedTextWithWhiteSpace.contains(hotExpression)) {
                hasHotCombinations = true;
                break;
            }
        }

        return hasHotWords || hasHotCombinations ? SendMessageDecision.ALERT : SendMessageDecision.SEND;
    }

    /**
     * Send-button handler: hides the keyboard, drops blank input, asks a signed-out user to sign
     * in, then routes the text by canSendChatText.
     */
    private void verifyAndSendChatText() {
        keyboardHide(edChat);
        String text = edChat.getText().toString().trim();
        if (text.length() == 0) return;

        FirebaseUser firebaseUser = mAuth.getCurrentUser();
        if(firebaseUser == null) {
            Toast.makeText(getActivity(), R.string.chat_not_authenticated, Toast.LENGTH_LONG).show();
            int waitThreeSeconds = 3000;
            // wait for the toast before signing in
            new Handler().postDelayed(() -> signIn(), waitThreeSeconds);

            // The text stays in the field, so the user can send it after signing in.
            return;
        }

        SendMessageDecision sendMessageDecision = canSendChatText(text);
        if(sendMessageDecision == SendMessageDecision.SEND) sendChatText(firebaseUser, text);
        else alertSendChatTextProbableBan(firebaseUser, text, sendMessageDecision);
    }

    /**
     * Posts a message. After the rate check it builds the payload with profile, reply and debug
     * fields and inserts it on the server from a single-thread executor. It then copies the
     * message into the local database under the server's id and updates the screen on the main
     * thread. The input and reply panel are cleared right after the work is queued, before the
     * server answers.
     */
    private void sendChatText(FirebaseUser firebaseUser, String text) {

        // at most 30 messages in the last 5 minutes
        long messagesInLast5Minutes = SentMessageCountInLastMinutes.getSentMessageCountInLastMinutes(getActivity(), 5);
        // With 30 sends already counted in the window, the next attempt is refused.
        if(messagesInLast5Minutes >= 30) {
            Toast.makeText(getActivity(), R.string.chat_message_you_cannot_post_so_fast, Toast.LENGTH_LONG).show();
            return;
        }

        String content = text;
        // Recomputed here because callers pass only the text. ALERT text reaches this point only
        // through the dialog's send button, and a fixed italic HTML note is appended to its
        // content.
        SendMessageDecision sendMessageDecision = canSendChatText(text);
        if(sendMessageDecision == SendMessageDecision.ALERT) {
            if(iCommunicationWithFragments != null) iCommunicationWithFragments.remoteConfigGetString("DEX_CHAT_USER_WAS_WARNED_TEXT");
            content += "<br><br><i>(Utilizatorul a fost avertizat)</i>";
        }

        Map<String, Object> payload =  new HashMap<String, Object>();
        payload.put("idFrom", global().profileDto.id);
        payload.put("nickname", global().profileDto.name);
        payload.put("photoUrl", global().profileDto.photoUrl == null ? MissingData.getPhotoUrlPlaceholderIfNullOrEmpty() : global().profileDto.photoUrl);
        payload.put("content", content);
        payload.put("timestamp", System.currentTimeMillis());
        payload.put("channel", _currentChannel);
        // The quoted message is stored inline in the payload: its sender id, nickname, photo,
        // content, timestamp and server date.
        if(chatMessageReply != null) {
            payload.put("idReply", chatMessageReply.getIdFrom());
            payload.put("nicknameReply", chatMessageReply.getNickname());
            payload.put("photoUrlReply", chatMessageReply.getPhotoUrl() == null ? MissingData.getPhotoUrlPlaceholderIfNullOrEmpty() : chatMessageReply.getPhotoUrl());
            payload.put("contentReply", chatMessageReply.getContent());
            payload.put("timestampReply", chatMessageReply.getTimestamp());
            payload.put("serverDateReply", chatMessageReply.getServerDate());
        }

        // "debug666" marks a debug message
        if(content.contains("debug666")) {
            // For example, "test debug666 now" is stored as "test debug: now" with the debug flag
            // set.
            payload.put("content", content.replace("debug666", "debug:"));
            payload.put("isDebugMessage", 1L);
        }

        MessageDto messageDto = new MessageDto(payload);
        // Admin messages are sent without the user stats that other users' messages carry.
        if(!isAuthUserAdmin()) {
            messageDto.addUserStats(getActivity(), global(), iCommunicationWithFragments);
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // The server insert runs off the main thread. On success the returned value becomes
            // the message id, so the local copy and later server merges match on the same id.
            MethodResult databaseInsertResult = global().chatServerDatabase.insert(getActivity(), true, messageDto);
            if(databaseInsertResult.exception == null) {
                Long lastInserLocalId = (Long) databaseInsertResult.result;
                Debug.d("after global().chatServerDatabase.insert autoIncrement: " + lastInserLocalId);

                // The community score rises only after a successful insert.
                UserStats.increaseScore(getActivity(), global(), "scoreCommunity");

                messageDto.setId(lastInserLocalId);
                global().chatLocalDatabase.insert(messageDto);
            }

            // Captured for the main-thread callback; in this MethodResult the exception is a
            // String.
            String exception = (String) databaseInsertResult.exception;
            new Handler(Looper.getMainLooper()).post(() -> {
                if(exception != null) {
                    String exceptionString = (String) databaseInsertResult.exception;
                    // Permission errors are replaced by a resource message plus the account email.
                    if(exceptionString.contains("PERMISSION_DENIED"))
                        exceptionString = getResources().getString(R.string.chat_missing_permissions) + " " +  firebaseUser.getEmail();

                    Toast.makeText(getActivity(), exceptionString, Toast.LENGTH_LONG).show();
                    // restore the reply and the text so the user can retry
                    if(chatMessageReply != null) onPrepareReply(chatMessageReply, false);
                    edChat.setText(text);
                    edChat.setSelection(edChat.getText().length(), edChat.getText().length());
                } else {
                    // The adapter's list changes on the main thread only. Debug messages appear on
                    // screen only when debug is enabled in About. Other messages always appear.
                    if(!messageDto.getIsDebugMessageViaFlagNoNull() || (messageDto.getIsDebugMessageViaFlagNoNull() && Debug.isEnabledFromAbout())) {
                        _listOfMessagesOnScreen.add(messageDto);
                    }
                    // The notify call also fires the adapter observer that scrolls to the last
                    // item.
                    _chatAdapter.notifyDataSetChanged();

                    // Only successful sends count toward the five-minute limit.
                    SentMessageCountInLastMinutes.increaseSentMessage(getActivity());

                }
            });
        });
        // shutdown lets the queued task finish and then ends the thread; it does not wait for the
        // task.
        executor.shutdown();

        // Runs right after the task is queued, so the field is already empty while the insert is
        // in progress.
        onPrepareReply(null, false);
        edChat.setText("");
    }

    /**
     * Hides the soft keyboard for the window of the given field; a missing input service is only
     * logged.
     */
    private void keyboardHide(EditText editText) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        else Out.d("hideKeyboard inputMethodManager == null");
    }

    /**
     * Opened in onViewCreated and closed in onDestroy.
     */
    private DbChat dbChat;

    /**
     * Thin wrapper over chatLocalDatabase.getAllSortByDate for the current channel.
     */
    private List<MessageDto> getChatMessagesFromLocalDatabase(String selectedColumns, String orderByColumnName, boolean orderByAscending, boolean includeDebugMessages) {
        List<MessageDto> list = global().chatLocalDatabase.getAllSortByDate(_currentChannel, selectedColumns,orderByColumnName, orderByAscending, includeDebugMessages);
        return list;
    }

    private LinearLayout llChatReply;
    private RoundedImageView civChatAvatarReply;
    private TextView tvChatReplyTo, tvChatReplyContent;

    /**
     * Message being replied to; null means there is no reply. onPrepareReply sets it and
     * sendChatText reads it.
     */
    private MessageDto chatMessageReply;

    @Override
    public void onPrepareReply(MessageDto messageDto, boolean broadcastingAMessageOnMultipleChannels) {
        chatMessageReply = messageDto;
        if (chatMessageReply == null) {
            llChatReply.setVisibility(View.GONE);
            return;
        }

        llChatReply.setVisibility(View.VISIBLE);

        ChatDataViewHolder.setAvatar(getActivity(), chatMessageReply, civChatAvatarReply, false, null, null, false);
        tvChatReplyTo.setText(chatMessageReply.getNickname());
        ChatDataViewHolder.setTextAsHtml(tvChatReplyContent, chatMessageReply.getContent());

        btnChatReplyRemove.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            // Blocks a second tap while the animation runs; the flag is cleared in onAnimationEnd.
            if(btnChatReplyRemoveIsDisabled) return; btnChatReplyRemoveIsDisabled = true;
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_down_and_up_small);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {
                    onPrepareReply(null, false);
                    btnChatReplyRemoveIsDisabled = false;
                }
                @Override public void onAnimationRepeat(Animation animation) {}
            });
            view.startAnimation(animation);
        }});
    }

    /**
     * Reloads the screen list from the local database, including debug messages only when debug
     * mode is on. It then builds a fresh adapter with the current user id, fetches from the server
     * and redraws any pending reply. justShowChatScreen is passed through to the server calls.
     */
    private void _gatherChatMessagesAndTriggerShowList(Context context, boolean justShowChatScreen) {
        _listOfMessagesOnScreen = global().chatLocalDatabase.getAllSortByDate(_currentChannel, null,null, true, Debug.isEnabledFromAbout());

        _chatAdapter = new ChatAdapter(_listOfMessagesOnScreen, iCommunicationWithFragments, jsonRemoteConfig, this, DEX_CHAT_BAN_URL, mAuth.getUid());
        _chatAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() {
                super.onChanged();
                // Every full data change scrolls to the last item, so sends and merges keep the
                // view at the bottom.
                rvChat.scrollToPosition(_chatAdapter.getItemCount() - 1);
            }
        });
        rvChat.setAdapter(_chatAdapter);
        // Local messages show at once; the server fetch adds to the same list later.
        _addMessagesFromServer(context, justShowChatScreen);
        if (chatMessageReply != null) onPrepareReply(chatMessageReply, false);
    }

    /**
     * Fetches the server's message index. When that index is ahead of the stored one, or unknown,
     * it downloads the channel's messages, updates or inserts them locally and saves the index.
     * Network and database work run on a single-thread executor. The screen list changes in one
     * main-thread post that either shows an error toast or inserts new visible messages in id
     * order and notifies the adapter. Without internet it returns at once.
     */
    private void _addMessagesFromServer(Context context, boolean justShowChatScreen) {
        if(!NetUtils.hasInternet(context)) {
            Debug.d("_addMessagesFromServer does not go to server, because there is no internet.");
            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            MethodResult serverIndexResult = global().chatServerDatabase.getMessagesCachedIndex(context, justShowChatScreen, _currentChannel);

            String exception = null;
            boolean triggerDataSetChanged = false;
            List<MessageDto> messagesToShow = new ArrayList<>();
            if (serverIndexResult.exception != null) {
                exception = (String) serverIndexResult.exception;
            } else {
                // ask the server only when its index is ahead of the local one
                boolean goToServer;

                String lastChatIndexPreferenceKey = String.format("chat_last_index_for_get_messages_%s", _currentChannel);
                int localIndex = -1;
                // With no index from the server no comparison is possible, so the messages are
                // downloaded every time.
                if(serverIndexResult.result == null) goToServer = true;
                else {
                    localIndex = global().preferencesHelper.getInt(lastChatIndexPreferenceKey, -1);

                    // -1 = we have no local index Preference
                    boolean serverIndexIsBigger = false;
                    // Local 40 against server 42 downloads; 42 against 42 skips the download; a
                    // missing preference gives -1 and always downloads.
                    if(localIndex == -1 || localIndex < (int) serverIndexResult.result) serverIndexIsBigger = true;
                    goToServer = serverIndexIsBigger;
                }

                String msg = "_addMessagesFromServer: goToServer: " + goToServer;
                msg +=  " localIndex: " + localIndex;
                msg +=  " serverIndex: " + serverIndexResult.result;
                msg +=  " chatPullTimeoutInSeconds: " + _chatPullTimeoutInSeconds;
                msg +=  " " + LocalDateTime.now().toString();
                Debug.d(msg);

                if (goToServer) {
                    // Debug messages are included so that ones already stored are matched below
                    // and not inserted twice, even when debug mode is off.
                    List<MessageDto> localMessages = global().chatLocalDatabase.getAllSortByDate(_currentChannel, null,null, true, true);
                    MethodResult serverResult = global().chatServerDatabase.getMessagesFromServerFileCached(context, justShowChatScreen, _currentChannel);

                    if (serverResult.exception != null) {
                        exception = (String) serverResult.exception;
                    } else {
                        triggerDataSetChanged = false;
                        List<MessageDto> serverMessages = (List<MessageDto>) serverResult.result;

                        for (MessageDto serverMessage : serverMessages) {
                            MessageDto dtoExists = null;
                            for (MessageDto localMessageCurrent : localMessages) {
                                // Linear match by id against every local message: with m server
                                // and n local messages this makes m×n comparisons.
                                if (localMessageCurrent.getId().equals(serverMessage.getId())) {
                                    dtoExists = localMessageCurrent;
                                    break;
                                }
                            }

                            if (dtoExists != null) {
                                // avoid useless update queries to local databases
                                boolean isDebugEquals = dtoExists.getIsDebugMessageViaFlagYesNull() == serverMessage.getIsDebugMessageViaFlagYesNull();
                                boolean isSeverDateEquals = StringUtil.areStringsTheSame(dtoExists.getServerDate(), serverMessage.getServerDate());
                                boolean isTypeEquals = LongUtil.areLongsTheSame(dtoExists.getType(), serverMessage.getType());
                                if(!isDebugEquals || !isSeverDateEquals || !isTypeEquals) {
                                    dtoExists.setIsDebugMessage(serverMessage.getIsDebugMessageViaFlagNoNull() ? 1L : 0L);
                                    dtoExists.setServerDate(serverMessage.getServerDate());
                                    dtoExists.setType(serverMessage.getType());
                                    int rowsAffected = global().chatLocalDatabase.update(dtoExists);

                                    Debug.d("Chat global().chatLocalDatabase.update " + dtoExists.getId() + ": " + rowsAffected);
                                } else continue;
                            } else {
                                Debug.d("Chat insert message from server: " + serverMessage.getId());
                                global().chatLocalDatabase.insert(serverMessage);
                                // Hidden debug messages are stored locally but not shown; they
                                // appear once the list is rebuilt with debug mode on.
                                if (serverMessage.getIsDebugMessageViaFlagNoNull() && !Debug.isEnabledFromAbout()) continue;
                                // shown on the main thread, below
                                messagesToShow.add(serverMessage);
                            }

                            // Reached for every update and every new visible message. Unchanged
                            // and hidden debug messages leave the flag as it was via continue.
                            triggerDataSetChanged = true;
                        }

                        // The index is saved only after a successful download and merge, so a
                        // failed fetch is retried on the next pull; with no server index nothing
                        // is saved.
                        if (serverIndexResult.result != null)
                            global().preferencesHelper.setPreferenceInt(lastChatIndexPreferenceKey, (int) serverIndexResult.result);
                        exception = null;
                    }
                }
            }

            boolean finalTriggerDataSetChanged = triggerDataSetChanged;
            String messageFinal = exception;
            new Handler(Looper.getMainLooper()).post(() -> {
                if(messageFinal != null) {
                    // getActivity can be null if the fragment detached while the work ran; the
                    // error is then only logged.
                    if(getActivity() != null) Toast.makeText(getActivity(), messageFinal, Toast.LENGTH_LONG).show();
                    else Debug.d("_addMessagesFromServer context is null for messageFinal");
                }
                else {
                    // The adapter's list changes on the main thread only, right before it is told.
                    for (MessageDto serverMessage : messagesToShow) {
                        boolean serverMessageExists = false;
                        // Keeps the same id from being added to the screen list twice.
                        for (MessageDto listMsg : _listOfMessagesOnScreen) {
                            if (listMsg.getId().equals(serverMessage.getId())) {
                                Debug.d("Chat not adding to _listOfMessagesOnScreen, duplicate " + serverMessage.getId());
                                serverMessageExists = true;
                                break;
                            }
                        }
                        if (serverMessageExists) continue;

                        // keep the list ordered by id
                        int forIndex = 0;
                        // Counts messages with smaller ids to find the insert position, stopping
                        // at the first id that is not smaller. With ids 3, 5, 9 on screen, id 7
                        // goes to index 2, giving 3, 5, 7, 9.
                        for (MessageDto messageDtoToCompare : _listOfMessagesOnScreen) {
                            if (messageDtoToCompare.getId() < serverMessage.getId()) {
                                forIndex++;
                            } else break;
                        }
                        Debug.d("Adding " + serverMessage.getId() + " " + "(" + serverMessage.getContent() + ") to " + forIndex);
                        _listOfMessagesOnScreen.add(forIndex, serverMessage);
                    }
                    // Notifies only when at least one message was updated locally or added to the
                    // screen list.
                    if(finalTriggerDataSetChanged) _chatAdapter.notifyDataSetChanged();
                }
            });
        });
        executor.shutdown();
    }

    /**
     * Closes the local chat database handle and removes the listener registration when set, before
     * the base class teardown.
     */
    @Override public void onDestroy() {
        if(dbChat != null) dbChat.close();
        if(snapshotListener != null) snapshotListener.remove();
        super.onDestroy();
    }
}
