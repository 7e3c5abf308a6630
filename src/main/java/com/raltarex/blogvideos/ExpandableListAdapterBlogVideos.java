/*
 * Draws three kinds of group: a quote, shown as centered text with its author; the "##latest##"
 * newest video; and regular titled groups, whose headers get a check mark once all their videos
 * are viewed. Tapping a video opens its link with ACTION_VIEW and saves it as viewed in
 * global.blogVideosDatabase. It also reloads the cached viewed list, and after three seconds shows
 * the row's check and calls IWatchVideo.onTap. The listOfViewedVideos cache drives both the row
 * checks and the header checks.
 */
package com.raltarex.blogvideos;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnerix.DateSerialization;
import com.selnerix.PreferencesHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.raltarex.formatter.Common;
import com.raltarex.formatter.FormatterPreferences;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;
import com.torrazo.Global;
import com.torrazo.tracking.TrackingKey;

import java.util.ArrayList;
import java.util.Date;

public class ExpandableListAdapterBlogVideos extends BaseExpandableListAdapter {
    /**
     * The caller's list itself; group and child positions index directly into it.
     */
    private final ArrayList<Group> groups;
    private final Context context;
    private final Global global;
    /**
     * Viewed entries loaded in the constructor and reloaded only after a tap; redraws read this
     * cache, not the database.
     */
    private ArrayList<GroupIdVideoIndex> listOfViewedVideos;
    private final IWatchVideo iWatchVideo;

    public ExpandableListAdapterBlogVideos(Context context, Global global, ArrayList<Group> groups, IWatchVideo iWatchVideo) {
        this.context = context;
        this.global = global;
        this.groups = groups;
        this.iWatchVideo = iWatchVideo;

        listOfViewedVideos = JsonManipulation.getListOfViewedVideos(context, global, this.groups);
    }

    public Video getChild(int groupPosition, int childPosition) {
        return this.groups.get(groupPosition).videos.get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        // The child id is the index field from JSON; hasStableIds reports these ids as not stable.
        return this.groups.get(groupPosition).videos.get(childPosition).index;
    }

    public int getChildrenCount(int groupPosition) {
        return this.groups.get(groupPosition).videos.size();
    }

    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given, so every view state below is set explicitly on
        // each call.
        if (convertView == null) {
            LayoutInflater inflater;
            inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.layout_list_blog_videos_group_child, null);
        }

        Group group = this.groups.get(groupPosition);
        Video video = group.videos.get(childPosition);

        TextView titleCheckView = convertView.findViewById(R.id.tvBlogVideosVideoTitle);

        // Quote and latest rows get an empty title, and the latest row shows only its thumbnail
        // under the header that names it.
        if (group.quote != null) {
            titleCheckView.setText("");
        } else if (group.title != null && group.title.equals("##latest##") == true) {
            titleCheckView.setText("");
        } else {
            titleCheckView.setText(video.title);
            setTextViewAppearanceChild(titleCheckView);
        }

        ImageView ivVideo = (ImageView) convertView.findViewById(R.id.ivBlogVideosVideo);
        ImageView ivCheck = (ImageView) convertView.findViewById(R.id.ivBlogVideosCheck);

        if (group.quote == null) {
            ivVideo.setVisibility(View.VISIBLE);

            // Glide loads the thumbnail asynchronously with corners rounded by a 60-pixel radius.
            Glide.with(context).load(video.thumbnail)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(60)))
                    .into(ivVideo);

            convertView.setOnClickListener(v -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(video.link));
                context.startActivity(browserIntent);

                // Save video as viewed
                global.blogVideosDatabase.setVideoViewed(context, group, video);
                // Reloads the cache right after saving, so later redraws, including header check
                // marks, include this video.
                listOfViewedVideos = JsonManipulation.getListOfViewedVideos(context, global, groups);
                // After 3000 ms, shows the check on this row view and notifies the fragment, which
                // recounts viewed videos and updates its progress bar.
                ivCheck.postDelayed(() -> {
                    ivCheck.setVisibility(View.VISIBLE);
                    ivCheck.setColorFilter(ThemeUtil.getThemeAccentColor(context));

                    iWatchVideo.onTap(group, video);
                }, 3_000);

                PreferencesHelper pref = new PreferencesHelper(context);
                // Records when a video was last opened, serialized through DateSerialization.
                pref.setPreference(R.string.blog_videos_pref_last_date_when_watched_video, DateSerialization.serializeDateTime(new Date()));

                global.trackingService.capture(TrackingKey.blogVideosTapVideo);
            });

            // Both branches set visibility because a recycled row may still show a check from
            // another video.
            if (videoWasWatched(group.id, video.index) == true) {
                ivCheck.setVisibility(View.VISIBLE);
                ivCheck.setColorFilter(ThemeUtil.getThemeAccentColor(context));
            } else {
                ivCheck.setVisibility(View.GONE);
            }
        } else {
            ivVideo.setVisibility(View.GONE);
            ivCheck.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Linear scan of the cache; an entry matches only when both the group id and the video index
     * are equal.
     */
    private boolean videoWasWatched(String groupId, long videoIndex) {
        boolean found = false;
        for (int i = 0; i < listOfViewedVideos.size(); i++) {
            GroupIdVideoIndex vid = listOfViewedVideos.get(i);
            if (vid.groupId.equals(groupId) && vid.videoIndex == videoIndex) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Counts cached entries for the id, duplicates included, and compares that count with the
     * video count of the first matching non-latest group. Example: 4 videos and 4 entries gives
     * true; 4 videos and 3 entries gives false.
     */
    private boolean hasViewedAllVideosFromGroup(String groupId) {
        int viewedVideosFromGroup = 0;
        for (int i = 0; i < listOfViewedVideos.size(); i++) {
            GroupIdVideoIndex vid = listOfViewedVideos.get(i);
            if (vid.groupId.equals(groupId) == true) {
                viewedVideosFromGroup++;
            }
        }

        Group g = null;
        for (int i = 0; i < groups.size(); i++) {
            g = groups.get(i);
            if (g.id != null && g.id.equals(groupId)) {
                if (g.title.equals("##latest##") == false) {
                    break;
                }
            }
        }

        if (g == null) {
            return false;
        }

        return g.videos.size() == viewedVideosFromGroup;
    }

    private void setTextViewAppearanceChild(TextView textView) {
        final FormatterPreferences formatPref = Common.getFormatter(context).getPreferences();
        textView.setTextSize(formatPref.getFontSize());
        textView.setTypeface(formatPref.getFontFamilyTypeface());
    }


    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public Group getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    public int getGroupCount() {
        return this.groups.size();
    }

    public long getGroupId(int groupPosition) {
        return this.groups.get(groupPosition).index;
    }

    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.layout_list_blog_videos_group, null);
        }

        Group group = this.groups.get(groupPosition);
        TextView textViewQuoteAuthor = (TextView) convertView.findViewById(R.id.tvBlogVideosGroupAuthor);
        TextView textView = (TextView) convertView.findViewById(R.id.tvBlogVideosGroupTitle);

        // Hidden first so a recycled quote header does not leave its author showing under another
        // group.
        textViewQuoteAuthor.setVisibility(View.GONE);

        // Quote and latest groups call expandGroup on the parent while being drawn, which keeps
        // them open; parent must be the ExpandableListView.
        if (group.quote != null) {
            textView.setText(group.quote.text);
            textView.setGravity(Gravity.CENTER);
            setTextViewAppearanceQuoteText(textView);
            textView.setTextColor(ThemeUtil.getColorEditTextColor(context));

            textViewQuoteAuthor.setVisibility(View.VISIBLE);
            textViewQuoteAuthor.setText(group.quote.author);
            setTextViewAppearanceQuoteAuthor(textViewQuoteAuthor);
            textViewQuoteAuthor.setTextColor(ThemeUtil.getColorTextGrey());

            ((ExpandableListView)parent).expandGroup(groupPosition);
        } else if (group.title != null && group.title.equals("##latest##") == true) {
            textView.setText(R.string.blog_videos_newest_video);
            textView.setGravity(Gravity.CENTER);
            setTextViewAppearanceGroupLatest(textView);
            textView.setTextColor(ThemeUtil.getColorEditTextColor(context));

            ((ExpandableListView)parent).expandGroup(groupPosition);
        } else {
            String title = group.title;
            // Regular groups get a "✓ " prefix once every one of their videos appears in the
            // cache.
            if (hasViewedAllVideosFromGroup(group.id) == true) {
                title = "\u2713 " + title;
            }

            textView.setText(title);
            // Gravity is reset on each call because recycled headers may come from centered quote
            // or latest rows.
            textView.setGravity(Gravity.LEFT);
            setTextViewAppearanceGroup(textView);
            textView.setTextColor(ThemeUtil.getThemeAccentColor(context));
        }

        return convertView;
    }

    /**
     * Group titles and quote text use the formatter font size plus 1, while the latest label and
     * quote author use it minus 1.
     */
    private void setTextViewAppearanceGroup(TextView textView) {
        final FormatterPreferences formatPref = Common.getFormatter(context).getPreferences();
        textView.setTextSize(formatPref.getFontSize() + 1);
        textView.setTypeface(formatPref.getFontFamilyTypeface());
    }

    private void setTextViewAppearanceGroupLatest(TextView textView) {
        final FormatterPreferences formatPref = Common.getFormatter(context).getPreferences();
        textView.setTextSize(formatPref.getFontSize() - 1);
        textView.setTypeface(formatPref.getFontFamilyTypeface());
    }

    private void setTextViewAppearanceQuoteText(TextView textView) {
        final FormatterPreferences formatPref = Common.getFormatter(context).getPreferences();
        textView.setTextSize(formatPref.getFontSize() + 1);
        textView.setTypeface(formatPref.getFontFamilyTypeface());
    }

    private void setTextViewAppearanceQuoteAuthor(TextView textView) {
        final FormatterPreferences formatPref = Common.getFormatter(context).getPreferences();
        textView.setTextSize(formatPref.getFontSize() - 1);
        textView.setTypeface(formatPref.getFontFamilyTypeface());
    }

    public boolean hasStableIds() {
        return false;
    }


    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }
}
