/*
 * Builds and shows a user stats dialog. The first show takes the signed-in user's photo and name
 * from Firebase, the configuration from UserStatsRemoteConfig and the local scores from
 * UserStats.getUserStats, then passes them to the second show. That method builds the layout: an
 * optional avatar, then one row per numeric score whose text gets a level title from
 * getLevelTitle. It then shows the dialog and reports the view when a listener is given.
 */
package com.raltarex.userstats;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.makeramen.roundedimageview.RoundedImageView;
import com.selnerix.UiUtil;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.app.IRemoteConfig;
import com.raltarex.formatter.Common;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;
import com.torrazo.Global;

import org.json.JSONObject;

import java.util.Map;

/**
 * Dialog with a user's stats: avatar, name and one row per UserStats.FIELD_NAMES score with its
 * icon and the title of the level reached, as configured by UserStatsRemoteConfig.
 */
public class UserStatsAlert {

    /**
     * The signed-in user's own stats, from the local score store.
     */
    public void show(Activity activity, Global global, ICommunicationWithFragments iCommunicationWithFragments, IRemoteConfig iRemoteConfig, FirebaseAuth mAuth) {
        // getCurrentUser gives null when no one is signed in; photo and nickname then stay null,
        // so no avatar is added and the dialog title is null.
        FirebaseUser firebaseUser = mAuth.getCurrentUser();
        String photoUrl = null;
        String nickname = null;
        if (firebaseUser != null) {
            // getPhotoUrl may return null, so toString is called only on a present Uri.
            photoUrl = firebaseUser.getPhotoUrl() == null ? null : firebaseUser.getPhotoUrl().toString();
            nickname = firebaseUser.getDisplayName();
        }
        JSONObject jsonRemoteConfig = UserStatsRemoteConfig.getJsonRemoteConfig(activity, iRemoteConfig);
        show(activity, global, iCommunicationWithFragments, jsonRemoteConfig, UserStats.getUserStats(activity, global), photoUrl, nickname, UserStatsView.self);
    }

    /**
     * stats holds the score fields as numbers (a chat message payload or UserStats.getUserStats);
     * fields it lacks get no row.
     */
    public void show(Context context, Global global, ICommunicationWithFragments iCommunicationWithFragments, JSONObject jsonRemoteConfig, Map<String, Object> stats, String photoUrl, String nickname, UserStatsView userStatsView) {
        // 16 dp in pixels, reused: a quarter of it pads each row vertically, and it is also the
        // gap between icon and score and the margin below the avatar.
        int padding = UiUtil.dp2px(context, 16);
        LinearLayout llUserStats = new LinearLayout(context);
        llUserStats.setOrientation(LinearLayout.VERTICAL);
        llUserStats.setPadding(padding, padding, padding, padding);

        if (photoUrl != null && photoUrl.length() > 0) {
            RoundedImageView ivAvatar = new RoundedImageView(context);
            ivAvatar.setOval(true);
            Glide.with(context).load(photoUrl).into(ivAvatar);
            int avatarSize = UiUtil.dp2px(context, 64);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
            avatarParams.gravity = Gravity.CENTER_HORIZONTAL;
            avatarParams.bottomMargin = padding;
            llUserStats.addView(ivAvatar, avatarParams);
        }

        // Read once for all rows, for example titleEn in an English UI.
        String titlePrefix = UserStatsRemoteConfig.getFieldByLocaleTitle(context);
        for (String fieldName : UserStats.FIELD_NAMES) {
            Object value = stats.get(fieldName);
            // Skips missing fields (null) and non-numeric values. Integer, Long and Double are all
            // accepted and truncated by longValue, so a payload value of 12.7 shows as 12.
            if (!(value instanceof Number)) {
                continue;
            }
            long score = ((Number) value).longValue();

            LinearLayout llRow = new LinearLayout(context);
            llRow.setOrientation(LinearLayout.HORIZONTAL);
            llRow.setGravity(Gravity.CENTER_VERTICAL);
            llRow.setPadding(0, padding / 4, 0, padding / 4);

            ImageView ivIcon = new ImageView(context);
            ivIcon.setImageResource(UserStatsUtil.mapImageResourceForFieldName.get(fieldName));
            ivIcon.setColorFilter(ThemeUtil.getThemeAccentColor(context));
            int iconSize = UiUtil.dp2px(context, 24);
            llRow.addView(ivIcon, new LinearLayout.LayoutParams(iconSize, iconSize));

            TextView tvScore = new TextView(context);
            Common.setPreferredTextSizeAndPreference(context, tvScore);
            tvScore.setTextColor(ThemeUtil.getColorEditTextColor(context));
            tvScore.setPadding(padding, 0, 0, 0);
            String levelTitle = getLevelTitle(jsonRemoteConfig, fieldName, titlePrefix, score);
            // Two spaces separate the score from the title, as in 120  title; with no
            // configuration or no level reached, only the number is shown.
            tvScore.setText(levelTitle == null ? String.valueOf(score) : score + "  " + levelTitle);
            llRow.addView(tvScore);

            llUserStats.addView(llRow);
        }

        AlertDialog alert = ThemeUtil.createAlertDialog(context);
        alert.setTitle(nickname);
        alert.setView(llUserStats);
        alert.setCancelable(true);
        // A null listener leaves the button with the dialog's default behaviour of dismissing on
        // click.
        alert.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.global_dialog_close), (DialogInterface.OnClickListener) null);
        alert.show();

        // Tracking runs after the dialog is shown and is skipped when no listener is given.
        if (iCommunicationWithFragments != null) {
            iCommunicationWithFragments.trackEventViewUserStats(userStatsView);
        }
    }

    /**
     * Same rule as the chat badges: the highest level L (10 down to 1) whose score SCORE_PREFIX +
     * (L - 1) is reached gives the title titlePrefix + L; null when no level is reached or the
     * field has no configuration.
     */
    private static String getLevelTitle(JSONObject jsonRemoteConfig, String fieldName, String titlePrefix, long score) {
        // Chat keeps no configuration when its activity gives no remote config.
        JSONObject jsonForSpecificFieldname = jsonRemoteConfig == null ? null : jsonRemoteConfig.optJSONObject(fieldName);
        if (jsonForSpecificFieldname == null) {
            return null;
        }
        // Walks down from 10, so the first match is the highest level reached. For example, with
        // score0=10, score1=50 and higher thresholds above 60, a score of 60 first matches at
        // level 2 (key score1) and returns the titlePrefix + 2 title.
        for (int iLevel = 10; iLevel >= 1; iLevel -= 1) {
            String key = UserStatsRemoteConfig.SCORE_PREFIX + (iLevel - 1);
            // The has check is needed because optLong gives 0 for a missing key, which any
            // non-negative score would reach.
            if (jsonForSpecificFieldname.has(key) && score >= jsonForSpecificFieldname.optLong(key)) {
                String title = jsonForSpecificFieldname.optString(titlePrefix + iLevel);
                // A reached level with an empty or missing title returns null without trying lower
                // levels, so the row shows only the score.
                return title.length() > 0 ? title : null;
            }
        }
        // Reached when the score is below score0 or the object holds no score keys.
        return null;
    }
}
