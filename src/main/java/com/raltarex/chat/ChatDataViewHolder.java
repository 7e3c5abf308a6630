/*
 * Renders one chat message: the card, the nickname with an optional highest-ranking badge, the
 * relative time, the HTML content, the avatar and an optional quoted reply. Font sizes are the
 * user's preferred size plus per-view deltas, and colours come from the theme. In debug mode a
 * password dialog can also be opened from the timestamp to ban the author through BanUser. The
 * click counter, the cached password and one AvatarClick listener are static, so all holders share
 * them.
 */
package com.raltarex.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selnerix.Out;
import com.selnerix.UiUtil;
import com.bumptech.glide.Glide;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.formatter.Common;
import com.raltarex.formatter.Formatter;
import com.raltarex.library.chat.R;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.userstats.UserStats;
import com.raltarex.userstats.UserStatsRemoteConfig;
import com.raltarex.userstats.UserStatsUtil;
import com.raltarex.utils.DateTimeUtil;
import com.torrazo.Global;
import com.torrazo.models.message.MessageDto;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * A holder is recycled across messages, so bind sets or clears every view state it touches.
 */
class ChatDataViewHolder extends RecyclerView.ViewHolder  {

    private TextView tvChatContent;
    private TextView tvChatNickname;
    private RoundedImageView civChatAvatar;
    private TextView tvChatTime;

    private TextView tvChatReplyToItem;
    private TextView tvChatReplyContentItem;
    private RoundedImageView civChatAvatarReplyItem;
    private TextView tvChatTimeReply;
    private LinearLayout llCard;
    private ImageView ivChatItemBadge;
    private TextView tvChatItemBadgeTitle;
    private LinearLayout llChatReplyItem;
    private JSONObject jsonRemoteConfig;
    private ICommunicationWithFragments iCommunicationWithFragments;
    private IChatReply iChatReply;

    /**
     * The width is in dp and is converted to pixels with dp2px when the reply frame's stroke is
     * drawn.
     */
    public static final int ChatReplyRoundedCornersStrokeWith = 2;


    /**
     * Each delta is added to the preferred font size. For example, a size of 16 gives content 16,
     * nickname and badge title 14 and timestamp 13.5.
     */
    private int FONT_INCREASE_BY = 1;
    private int FONT_DELTA_CONTENT = 0;
    private int FONT_DELTA_NICKNAME = -3 + FONT_INCREASE_BY;
    private int FONT_DELTA_BADGE_TITLE = -3 + FONT_INCREASE_BY;
    private float FONT_DELTA_TIMESTAMP = -3.5f + FONT_INCREASE_BY;

    /**
     * Reply deltas do not include FONT_INCREASE_BY.
     */
    private int FONT_DELTA_REPLY_NICKNAME = -2;
    private int FONT_DELTA_REPLY_CONTENT = -1;

    /**
     * Views are looked up once here. Both the sent and received layouts must provide these ids.
     */
    ChatDataViewHolder(ICommunicationWithFragments iCommunicationWithFragments, JSONObject jsonRemoteConfig, IChatReply iChatReply, View itemView) {

        super(itemView);
        this.iCommunicationWithFragments = iCommunicationWithFragments;
        this.jsonRemoteConfig = jsonRemoteConfig;
        this.iChatReply = iChatReply;

        llCard = itemView.findViewById(R.id.llCard);
        llChatReplyItem = itemView.findViewById(R.id.llChatReplyItem);

        tvChatNickname = itemView.findViewById(R.id.tvChatNickname);
        tvChatTime = itemView.findViewById(R.id.tvChatTime);

        tvChatContent = itemView.findViewById(R.id.tvChatContent);
        civChatAvatar = itemView.findViewById(R.id.civChatAvatar);

        tvChatReplyToItem = itemView.findViewById(R.id.tvChatReplyToItem);
        tvChatReplyContentItem = itemView.findViewById(R.id.tvChatReplyContentItem);
        civChatAvatarReplyItem = itemView.findViewById(R.id.civChatAvatarReplyItem);

        ivChatItemBadge = itemView.findViewById(R.id.ivChatItemBadge);
        tvChatItemBadgeTitle = itemView.findViewById(R.id.tvChatItemBadgeTitle);
    }

    /**
     * Sets every view for the message. Each click listener closes over this chatMessage, so the
     * listeners are set again on every bind to track the recycled holder.
     */
    void bind(String DEX_CHAT_BAN_URL, String myId, MessageDto chatMessage) {

        final Context context = this.tvChatContent.getContext();

        Formatter formatter = Common.getFormatter(context);

        /**
         * card background color
         */

        final GradientDrawable cardBackground = (GradientDrawable)llCard.getBackground();
        // The card background must be a GradientDrawable, or the cast fails.
        cardBackground.setColor(formatter.getPreferences().getThemeAccentColor());

        // Without remote config there is no badge lookup, and the nickname keeps its plain
        // 40-character cut.
        TitleAndField titleAndField = jsonRemoteConfig == null
            ? null
            : getHighestBadgeTitle(context, this.jsonRemoteConfig, chatMessage);

        // An empty badge title counts as no badge.
        boolean hasBadge = titleAndField != null && titleAndField.title.length() > 0;

        // whereby chat item badge is present the nickname must be cut & trimmed
        // otherwise both title badge and nickname overlap

        String nickname = chatMessage.getNickname();

        // A null nickname becomes an empty string. Without a badge only the 40-character cap
        // applies.
        String nicknameText = hasBadge
            ? cutNicknameForBadgeSpace(nickname)
            : nickname == null ? "" : nickname.substring(0, Math.min(40, nickname.length()));

        tvChatNickname.setText(nicknameText);

        // Debug mode replaces the trimmed nickname with the full nickname and the isComingFrom
        // value.
        if (this.iCommunicationWithFragments != null && this.iCommunicationWithFragments.showDebugInformation()) {
            tvChatNickname.setText(chatMessage.getNickname() + " " + chatMessage.isComingFrom);
        }

        tvChatNickname.setTextColor(ThemeUtil.getColorTextGrey());
        setFont(formatter, tvChatNickname, this.FONT_DELTA_NICKNAME);

        // The short form is shown, and the other form becomes the content description that screen
        // readers announce.
        String timeText = timeAgo(context, chatMessage, false);
        String timeAriaText = timeAgo(context, chatMessage, true);

        tvChatTime.setText(timeText);
        tvChatTime.setContentDescription(timeAriaText);

        tvChatTime.setTextColor(ThemeUtil.getColorTextGrey());
        setFont(formatter, tvChatTime, this.FONT_DELTA_TIMESTAMP);


        // "robot" messages show their timestamp only in debug mode. Every other sender's timestamp
        // is always visible.
        boolean displayTimestamp = "robot".equals(chatMessage.getIdFrom())
            ? this.iCommunicationWithFragments != null && this.iCommunicationWithFragments.showDebugInformation()
            : true
        ;
        tvChatTime.setVisibility( displayTimestamp ? View.VISIBLE : View.GONE);

        tvChatContent.setTextColor(Color.WHITE);
        tvChatContent.setLinkTextColor(Color.WHITE);
        setFont(formatter, tvChatContent, this.FONT_DELTA_CONTENT);

        tvChatContent.setLineSpacing(0.0f, 1.13f);
        // A long message scrolls inside its own bubble.
        makeTextViewScrollable(tvChatContent);
        String contentText = chatMessage.getContent();

        // The suffix is appended before the robot wrapping, so it ends up inside the formatted ban
        // text.
        if (chatMessage.getIsDebugMessageViaFlagNoNull() == true) {
            contentText += "  is debug";
        }

        // Robot messages fill the banned-user template, with the raw content as argument {0}.
        if("robot".equals(chatMessage.getIdFrom())){
            contentText = MessageFormat.format(context.getString(R.string.chat_user_was_banned), contentText);
        }

        ChatDataViewHolder.setTextAsHtml(tvChatContent, contentText);

        // Tapping the card or the content starts a reply to this message.
        llCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iChatReply.onPrepareReply(chatMessage, true);
            }
        });

        // The long click returns false, so the event is not consumed.
        if (this.iCommunicationWithFragments != null && this.iCommunicationWithFragments.showDebugInformation()) {
            llCard.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Toast.makeText(view.getContext(), chatMessage.getContent(), Toast.LENGTH_LONG).show();
                    return false;
                }
            });
        }

        tvChatContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iChatReply.onPrepareReply(chatMessage, true);
            }
        });

        // after more than 5 clicks on the date of a chat item
        // a dialog requesting a password is shown

        boolean allowSecretBan = this.iCommunicationWithFragments != null && this.iCommunicationWithFragments.showDebugInformation();
        boolean robot = "robot".equals(chatMessage.getIdFrom());

        if (allowSecretBan && !TextUtils.isEmpty(myId) && !robot) {

            tvChatTime.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The counter is static and this class never resets it. It counts taps on any
                    // holder's timestamp, so from the sixth tap on, every tap opens the dialog.
                    ChatDataViewHolder.countOfClicksOnChatContent++;
                    if  (ChatDataViewHolder.countOfClicksOnChatContent > 5) {

                        final EditText text = new EditText(context);
                        // The last password entered is filled in, and the cursor moves to its end.
                        if (ChatDataViewHolder.cachedPassword != null && ChatDataViewHolder.cachedPassword.length() > 0) {
                            text.setText(ChatDataViewHolder.cachedPassword);
                            int len = text.getText().length();
                            text.setSelection(len, len); // just force position to end of text
                        }

                        // At most 30 characters of the content are rendered as HTML and flattened
                        // to plain text for the dialog title.
                        String message4desc = chatMessage.getContent();

                        if (message4desc != null) {
                            message4desc = Html.fromHtml(message4desc.substring(0, Math.min(30, message4desc.length()))).toString();
                        }

                        final Global global = ChatDataViewHolder.this.iCommunicationWithFragments.global();
                        ThemeUtil.createAlertDialogBuilder(context)
                            .setTitle(chatMessage.getId() + " " + chatMessage.getNickname() + " " + message4desc)
                            .setView(text)
                            .setPositiveButton(
                                    "Leave message",
                                    (dialog, whichButton) -> {
                            // Each button reads the field. Only a non-empty password is cached and
                            // sent. This one bans without deleting messages.
                            String password = text.getText().toString();
                            if (password == null || password.length() == 0) {
                            } else {
                                ChatDataViewHolder.cachedPassword = password;
                                BanUser.ban(context, global, chatMessage, password, false, false, false);
                            }
                        })
                            .setNegativeButton(
                                "Delete single message",
                                (dialog, whichButton) -> {
                                    // Bans and deletes only this message (deleteSingle true, purge
                                    // false).
                                    String password = text.getText().toString();
                                    if (password == null || password.length() == 0) {
                                    } else {
                                        ChatDataViewHolder.cachedPassword = password;
                                        BanUser.ban(context, global, chatMessage, password, false, true, false);
                                    }
                                })
                            .setNeutralButton(
                                "Delete all messages",
                                (dialog, whichButton) -> {
                                    // Bans and purges (deleteSingle and purge both true).
                                    String password = text.getText().toString();
                                    if (password == null || password.length() == 0) {
                                    } else {
                                        ChatDataViewHolder.cachedPassword = password;
                                        BanUser.ban(context, global, chatMessage, password, false, true, true);
                                    }
                                })

                            .show()
                        ;
                    }
                }
            });
        } else {
            // Clearing the listener stops a recycled view from keeping a previous message's
            // dialog.
            tvChatTime.setOnClickListener(null);
        }

        if (hasBadge) {

            @ColorInt final int color = ThemeUtil.getColorTextGrey();
            // The map must contain an icon for every field name the badge lookup can return, or
            // unboxing the lookup result fails.
            ivChatItemBadge.setImageResource(UserStatsUtil.mapImageResourceForFieldName.get(titleAndField.fieldName));
            ivChatItemBadge.setColorFilter(color);

            tvChatItemBadgeTitle.setText(titleAndField.title);
            tvChatItemBadgeTitle.setTextColor(color);
            setFont(formatter, tvChatItemBadgeTitle, FONT_DELTA_BADGE_TITLE);

            ivChatItemBadge.setVisibility(View.VISIBLE);
            tvChatItemBadgeTitle.setVisibility(View.VISIBLE);

        } else {
            ivChatItemBadge.setVisibility(View.GONE);
            tvChatItemBadgeTitle.setVisibility(View.GONE);
        }

        // The main avatar is clickable and uses the sender's id and photo.
        setAvatar(context, chatMessage, civChatAvatar, true, this.iCommunicationWithFragments, this.jsonRemoteConfig, false);

        // A message counts as a reply only when it has a non-empty reply nickname.
        if (
            chatMessage.getNicknameReply() != null
            && chatMessage.getNicknameReply().length() != 0

        ) {
            // replying

            this.llChatReplyItem.setVisibility(View.VISIBLE);

            GradientDrawable gradientDrawable = (GradientDrawable)this.llChatReplyItem.getBackground();

            // The background may be absent, so the stroke is only set when a GradientDrawable
            // exists.
            if (gradientDrawable != null) {
                gradientDrawable.setStroke(UiUtil.dp2px(context, ChatDataViewHolder.ChatReplyRoundedCornersStrokeWith), Color.WHITE);
            }
            // The quoted avatar uses the reply author's id and photo and gets no click listener.
            setAvatar(context, chatMessage, this.civChatAvatarReplyItem, false, null, null, true);

            // soft grey  colorLightGrey
            setFontReply(context, formatter, this.tvChatReplyToItem, FONT_DELTA_REPLY_NICKNAME);
            this.tvChatReplyToItem.setText(chatMessage.getNicknameReply());

            this.setFontReply(context, formatter, this.tvChatReplyContentItem, FONT_DELTA_REPLY_CONTENT);
            this.tvChatReplyContentItem.setLinkTextColor((ThemeUtil.getColor(context, R.color.colorLightGrey)));
            this.tvChatReplyContentItem.setLineSpacing(0.0f, 1.13f);

            // The reply text passes through the same newline-to-HTML conversion as the main
            // content.
            setTextAsHtml(this.tvChatReplyContentItem, chatMessage.getContentReply());
            makeTextViewScrollable(this.tvChatReplyContentItem);

        } else {

            // not replying
            this.llChatReplyItem.setVisibility(View.GONE);
        }
    }


    /**
     * Make a TextView scrollable by modifying the onTouchListener
     * and movementMethod for the TextView.
     */
    private void makeTextViewScrollable(final TextView tv) {

        // Setup the Textview to scroll as needed
        View.OnTouchListener scrollOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                boolean scrollable = true;
                TextView tempTV = (TextView)v;
                // The text counts as scrollable only when its line count times its line height
                // exceeds the view height. For example, 8 lines of 40 px in a 200 px view is 320 >
                // 200, so it scrolls.
                if (tempTV.getLineCount() * tempTV.getLineHeight() > v.getHeight()) {
                    scrollable = true;
                } else {
                    scrollable = false;
                }
                // While an overflowing text is being dragged, the parent list is told not to take
                // the gesture, so the text scrolls instead of the list. Every other event gives
                // control back.
                if (event.getAction() == MotionEvent.ACTION_MOVE && scrollable) {
                    // Disallow the touch request for parent scroll on touch of child view
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Returning false lets the movement method still handle the touch.
                return false;
            }
        };


        // ScrollingMovementMethod does the scrolling, and the listener only settles the conflict
        // with the parent list.
        tv.setMovementMethod(new ScrollingMovementMethod());
        tv.setOnTouchListener(scrollOnTouchListener);
    }


    /**
     * The size is the preferred size plus the delta, with the preferred typeface.
     */
    private void setFont (Formatter formatter, TextView t, float sizeDelta) {
        t.setTextSize(formatter.getPreferences().getFontSize() + sizeDelta);
        t.setTypeface(formatter.getPreferences().getFontFamilyTypeface());
    }


    /**
     * Same as setFont, and also applies the light grey colour used for quoted replies.
     */
    private void setFontReply(Context context, Formatter formatter, TextView t, int sizeDelta) {
        t.setTextSize(formatter.getPreferences().getFontSize() + sizeDelta);
        t.setTypeface(formatter.getPreferences().getFontFamilyTypeface());
        t.setTextColor((ThemeUtil.getColor(context, R.color.colorLightGrey)));
    }


    /**
     * Shortens the nickname so it leaves room for the badge.
     * @param txt
     * @return
     */
    private String cutNicknameForBadgeSpace(String txt) {

        // Null gives an empty nickname, so the view shows nothing.
        if (txt == null) {
            return "";
        }

        // if the nickname has more than two space separated parts
        // keep only the first two

        String[] arr = txt.split(" ");
        // Only words beyond the second are dropped. For example, "Ann Marie Lee" becomes "Ann
        // Marie", while "Ann Marie" stays whole.
        if (arr.length > 2) {
            txt = arr[0] + " " + arr[1];
        }

        // max length hardcoded to 40 chars
        final String nickname = txt.substring(0, Math.min(40, txt.length()));
        return nickname;
    }


    /**
     * Pairs the badge title shown to the user with the stats field it was earned in. The field
     * name picks the badge icon.
     */
    static class TitleAndField {

        TitleAndField(String title, String fieldName) {
            this.title = title;
            this.fieldName = fieldName;
        }
        String title;
        String fieldName;
    }


    /**
     * Get highest badge
     * @param jsonConfig
     * @param messageDto
     * @return             null or the badge title with its field name
     */
    private TitleAndField getHighestBadgeTitle(Context context, JSONObject jsonConfig, MessageDto messageDto) {

        // Finds the highest level, from 10 down to the configured minimum, at which any stats
        // field in the sender's payload meets that level's score threshold. Any JSON error is
        // logged and gives null.
        try {

            // A missing minimum level throws and gives null. A value of zero or below turns badges
            // off.
            int minLevel = jsonConfig.getInt(UserStatsRemoteConfig.minLevelWhenCanShowBadgeAsChatListItem);
            if (minLevel <= 0) return null;

            Map<String, Object> map4payload = messageDto.getMap();

            // Levels are scanned from the top, so the first hit is the highest one. Within a
            // level, fields are tried in FIELD_NAMES order, and the first match wins.
            for (int iLevel = 10; iLevel >= minLevel; iLevel -= 1) {

                for (int i = 0; i < UserStats.FIELD_NAMES.length; i += 1) {

                    String fieldName = UserStats.FIELD_NAMES[i];

                    if (map4payload.containsKey(fieldName)) {

                        // Payload values for stats fields must be Long, or the cast fails.
                        long betterThen = (long)map4payload.get(fieldName);

                        // Every stats field present in the payload needs its own config object, or
                        // a JSONException ends the lookup with null.
                        JSONObject jsonForSpecificFieldname = jsonConfig.getJSONObject(fieldName);

                        // Level L reads its threshold from the key numbered L-1, but its title
                        // from the key numbered L. For example, level 10 uses the score key ending
                        // in 9 and the title key ending in 10.
                        String key = UserStatsRemoteConfig.SCORE_PREFIX + (iLevel - 1);

                        if (jsonForSpecificFieldname.has(key)) {

                            int scoreNeeded = jsonForSpecificFieldname.getInt(key);
                            // Meeting the threshold exactly counts. A score of 500 against a
                            // threshold of 500 earns the badge.
                            if (betterThen >= scoreNeeded) {
                                final String titleX = jsonForSpecificFieldname.getString(
                                    UserStatsRemoteConfig.getFieldByLocaleTitle(context) + iLevel
                                );

                                return new TitleAndField(titleX, fieldName);
                            }
                        }

                    }
                }
            }
        } catch (JSONException e) {
            Out.ex(e);
        }
        return null;
    }

    /**
     * Shared by every holder, so the dialog can fill in the last password entered.
     */
    private static String cachedPassword;
    private static int countOfClicksOnChatContent;

    /**
     * Null becomes an empty text. Newlines become <br> because HTML rendering would otherwise
     * collapse them.
     */
    static void setTextAsHtml(TextView t, String txt) {

        if (txt != null) {

            txt = txt.replace("\n", "<br>");
        } else {
            txt = "";
        }

        // From Android N onward, compact mode with line-break separators for lists is used. Older
        // versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            t.setText(Html.fromHtml(txt, Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_MODE_COMPACT));
        } else {
            t.setText(Html.fromHtml(txt));
        }
    }

    /**
     * All avatars share this listener. It is created again whenever setAvatar is called with a
     * different config or callback.
     */
    private static AvatarClick avatarClickInstance;
    /**
     * Compared by reference with the arguments of setAvatar to decide whether the shared listener
     * must be rebuilt.
     */
    private static ICommunicationWithFragments avatarClickCallback;
    private static JSONObject avatarClickConfig;

    /**
     * Loads the sender's or the reply author's avatar and sets or clears the click listener. The
     * pending Glide load is cleared first, so a slow load from the previous message cannot land in
     * a recycled view. "robot" ids get the launcher icon, a null photo URL gets the default
     * account icon, and any other URL is loaded through Glide.
     */
    static void setAvatar(final Context context,
                          final MessageDto packMessageDto,
                          final RoundedImageView roundedImageView,
                          final boolean clickable,
                          ICommunicationWithFragments iCommunicationWithFragments,
                          JSONObject jsonRemoteConfig,
                          boolean isReply) {

        String idFromOrReply = isReply ? packMessageDto.getIdReply() : packMessageDto.getIdFrom();
        String photoUrlOrReply = isReply ? packMessageDto.getPhotoUrlReply() : packMessageDto.getPhotoUrl();


        // distinguish here from bot (chat was banned)
        // or actual user
        Glide.with(context).clear(roundedImageView);
        // Robot avatars are never clickable, whatever clickable says.
        if ("robot".equals(idFromOrReply)) {
            roundedImageView.setImageResource(R.mipmap.ic_launcher);
            toggleClickListenerToRoundedImageView(false, roundedImageView, null);
        } else {
            if (photoUrlOrReply == null) {
                roundedImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.outline_account_circle));
            } else {
                Glide.with(context).load(photoUrlOrReply).into(roundedImageView);
            }
            if (clickable) {
                // The shared listener is rebuilt only when none exists or the callback or config
                // differs by reference. Otherwise the existing instance is reused.
                if (ChatDataViewHolder.avatarClickInstance == null
                    || ChatDataViewHolder.avatarClickCallback != iCommunicationWithFragments
                    || ChatDataViewHolder.avatarClickConfig != jsonRemoteConfig) {
                    ChatDataViewHolder.avatarClickInstance = new AvatarClick(iCommunicationWithFragments, jsonRemoteConfig);
                    ChatDataViewHolder.avatarClickCallback = iCommunicationWithFragments;
                    ChatDataViewHolder.avatarClickConfig = jsonRemoteConfig;
                }
                toggleClickListenerToRoundedImageView(true, roundedImageView, packMessageDto);
            } else {
                toggleClickListenerToRoundedImageView(false, roundedImageView, null);
            }
        }

    }

    /**
     * Turning on sets both the shared listener and the tag, because AvatarClick reads its message
     * from the tag. Turning off clears both.
     */
    private static void toggleClickListenerToRoundedImageView(boolean onOff, RoundedImageView roundedImageView, MessageDto messageDto) {
        if (onOff) {
            roundedImageView.setOnClickListener(ChatDataViewHolder.avatarClickInstance);
            roundedImageView.setTag(messageDto);
        } else {
            roundedImageView.setOnClickListener(null);
            roundedImageView.setTag(null);
        }
    }

    /**
     * Formats the message time relative to now. A missing timestamp gives an empty string, which
     * leaves the time view blank.
     */
    private String timeAgo(Context context, MessageDto messageDto, boolean enableDoubleTensesForLocaleLanguage) {

        Long stamp = messageDto.getTimestamp();

        if (stamp == null) {
            return "";
        }
        // "8 hours ago"
        String desc = DateTimeUtil.timeAgo(context, new Date(stamp), new Date(), enableDoubleTensesForLocaleLanguage);
        return desc;
    }

    private static int floor (double x) {
        return (int)Math.floor(x);
    }
}
