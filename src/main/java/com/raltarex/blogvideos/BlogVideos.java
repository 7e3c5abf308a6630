/*
 * Builds the blog-videos screen. It parses the group list from JSON, then decides whether the
 * leading "##latest##" group stays or is dropped, and adds a random quote group at the top when no
 * regular or latest group leads. The resulting list goes to ExpandableListAdapterBlogVideos. The
 * adapter calls back through IWatchVideo.onTap, which recomputes the viewed counter and progress
 * bar from global.blogVideosDatabase. The groups field is the same list object the adapter draws
 * from, so it must be filtered and have its quote inserted before reinitializeListAdapter runs.
 */
package com.raltarex.blogvideos;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.selnerix.DateSerialization;
import com.selnerix.PreferencesHelper;
import com.raltarex.RemoteConfigOrFileAsset;
import com.raltarex.animation.ButtonAnimation;
import com.raltarex.app.FragmentBase;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.formatter.Common;
import com.raltarex.formatter.FormatterPreferences;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;
import com.torrazo.screens.Leaderboard;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public final class BlogVideos extends FragmentBase implements IWatchVideo {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blog_videos, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads preference defaults before the formatter reads preferences in onViewCreated; with
        // readAgain true the defaults are re-applied on every create, without overwriting values
        // that are already set.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, true);
    }


    /**
     * Viewed videos whose group still exists in groups; rebuilt each time setProgressViewedVideos
     * runs.
     */
    private ArrayList<GroupIdVideoIndex> listGroupIdVideoIndex;
    private ExpandableListAdapterBlogVideos adapter;
    /**
     * Displayed groups after the latest group may be removed and a quote group inserted at index
     * 0; shared with the adapter, not copied.
     */
    private ArrayList<Group> groups;

    private TextView tvBlogVideosViewed1;
    private TextView tvBlogVideosViewed2;
    private ProgressBar progressBlogVideos;
    private ExpandableListView list;

    private ImageView btnBlogVideosLeaderboard;
    private ICommunicationWithFragments iCommunicationWithFragments;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host activity must implement ICommunicationWithFragments, otherwise this cast throws
        // ClassCastException.
        iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();

        // Refreshes the shared formatter from preferences so every font size and typeface read
        // below uses current settings.
        Common.setFormatter(
                Common.readPreferencesIntoFormatter(getActivity(), Pref, true));
        FormatterPreferences formatterPreferences = Common.getFormatter(getActivity()).getPreferences();

        ((TextView)getActivity().findViewById(R.id.tvBlogVideosTitle)).setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
        ((ImageView) getActivity().findViewById(R.id.ivBlogVideosTitle)).setColorFilter(ThemeUtil.getColor(getActivity(), R.color.colorAccentDarkRed));

        tvBlogVideosViewed1 = getActivity().findViewById(R.id.tvBlogVideosViewed1);
        tvBlogVideosViewed2 = getActivity().findViewById(R.id.tvBlogVideosViewed2);
        // The viewed count is drawn 4 units larger than the total shown beside it.
        tvBlogVideosViewed1.setTextSize(formatterPreferences.getFontSize()+4);
        tvBlogVideosViewed1.setTypeface(formatterPreferences.getFontFamilyTypeface());
        tvBlogVideosViewed1.setTextColor(ThemeUtil.getThemeAccentColor(getActivity()));
        tvBlogVideosViewed2.setTextSize(formatterPreferences.getFontSize());
        tvBlogVideosViewed2.setTypeface(formatterPreferences.getFontFamilyTypeface());
        tvBlogVideosViewed2.setTextColor(ThemeUtil.getThemeAccentColor(getActivity()));

        progressBlogVideos = getActivity().findViewById(R.id.progressBlogVideos);

        list = getActivity().findViewById(R.id.lvBlogVideosListExp);

        String jsonBlogVideos = RemoteConfigOrFileAsset.getJsonFromRemoteOrFallbackFile(getActivity(), "DEX_BLOG_VIDEOS_CONFIG", "remote_config_blogvideos.json");
        // getGroups catches JSONException, so malformed JSON gives an empty or partially filled
        // list rather than a crash.
        groups = JsonManipulation.getGroups(jsonBlogVideos);

        // A quote is shown when there are no groups or the newest video was dropped
        boolean showQuotes = true;
        // Cases: no groups shows a quote; a first group that is not "##latest##" shows none; a
        // kept latest group shows none; an expired latest group is removed and a quote shows. The
        // latest group must hold at least one video for get(0).
        if (groups.size() > 0) {
            Group group = groups.get(0);
            if (group.title != null && group.title.equals("##latest##") == true) {
                Video video = group.videos.get(0);

                if (shouldShowNewestVideo(video.link) == false) {
                    groups.remove(0);
                } else {
                    showQuotes = false;
                }
            } else {
                showQuotes = false;
            }
        }

        // Runs before the quote group is added; that group has no videos and carries the marker
        // id, so neither count is affected by the order.
        setProgressViewedVideos();

        // Quotes
        if (showQuotes == true) {
            ArrayList<Quote> quotes = JsonManipulation.getQuotes(RemoteConfigOrFileAsset.getJsonFromRemoteOrFallbackFile(getActivity(), "DEX_QUOTES_CONFIG", "remote_config_quotes.json"));
            if (quotes.size() > 0) {
                Group group = new Group();
                groups.add(0, group);
                // A new quote is drawn at random each time the view is created; the marker id
                // makes getListOfViewedVideos skip this group.
                group.quote = quotes.get(new Random().nextInt(quotes.size()));
                group.id = JsonManipulation.groupIdForShowingQuotes;
            }
        }

        configureList();
        reinitializeListAdapter(groups);

        // Leaderboard
        btnBlogVideosLeaderboard = getActivity().findViewById(R.id.btnBlogVideosLeaderboard);
        btnBlogVideosLeaderboard.setColorFilter(Common.getFormatter(getActivity()).getPreferences().getThemeAccentColor());
        btnBlogVideosLeaderboard.setOnClickListener(ButtonAnimation.onStart(context -> {
            iCommunicationWithFragments.trackEventLeaderboard("BlogVideos");
            Leaderboard.startActivity(getActivity(), "pri_video");
        }));
        btnBlogVideosLeaderboard.setVisibility(Leaderboard.iconVisibility(global()));
    }

    /**
     * Counts viewed entries against the total and posts the text and progress update to the UI
     * thread. Example: 3 viewed of 8 videos shows "3/" and "8", with progress 100*3/8 = 37 after
     * integer division. With 0 videos, progress is 0 and no division happens.
     */
    private void setProgressViewedVideos() {
        listGroupIdVideoIndex = JsonManipulation.getListOfViewedVideos(getActivity(), global(), groups);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvBlogVideosViewed1.setText(listGroupIdVideoIndex.size() + "/");
                int videosCount = getVideosCount(groups);
                tvBlogVideosViewed2.setText("" + videosCount);

                progressBlogVideos.setProgress(videosCount == 0 ? 0 : 100 * listGroupIdVideoIndex.size() / videosCount);
            }
        });
    }

    @Override
    public void onTap(Group group, Video video) {
        // Called by the adapter after a tap; it reloads viewed entries from the database rather
        // than using the tapped group and video.
        setProgressViewedVideos();
    }

    /**
     * Total for the progress bar; the "##latest##" group is left out, and every other group adds
     * its full video count.
     */
    private int getVideosCount(ArrayList<Group> groups) {
        int videos = 0;
        for (int i = 0; i < groups.size(); i++) {
            Group group = groups.get(i);
            if (group.title != null && group.title.equals("##latest##") == true) {
                continue;
            }

            videos += group.videos.size();
        }

        return videos;
    }


    /**
     * Tracks when a newest-video link was first seen, using preferences. A new or changed link is
     * stored with the current time and shown. A known link with no stored date gets the current
     * time and is shown. Otherwise the link is shown while at most 168 hours have passed. Example:
     * first seen 200 hours ago gives 200 > 168, so it returns false.
     */
    private boolean shouldShowNewestVideo(String videoLink) {
        PreferencesHelper pref = new PreferencesHelper(getActivity());

        // Load
        String savedUrl = pref.get(R.string.blog_videos_newest_video_link);
        if (savedUrl != null && savedUrl.equals(videoLink) == true) {
            Date datetime = DateSerialization.deserializeDateTime(pref.get(R.string.blog_videos_newest_video_date_inserted));
            if (datetime == null) {
                // No date stored for this link yet
                pref.setPreference(R.string.blog_videos_newest_video_date_inserted, DateSerialization.serializeDateTime(new Date()));
            } else {
                Date now = new Date();
                long millisToGo = now.getTime() - datetime.getTime();
                long secondsToGo = millisToGo / 1000;
                // Integer division truncates, so 168 hours 59 minutes counts as 168 and the video
                // is still shown.
                long hoursToGo = secondsToGo / 60 / 60;

                boolean shouldNowShow = hoursToGo > 24 * 7 ? false : true;
                return shouldNowShow;
            }
        } else {
            // Store
            pref.setPreference(R.string.blog_videos_newest_video_link, videoLink);
            pref.setPreference(R.string.blog_videos_newest_video_date_inserted, DateSerialization.serializeDateTime(new Date()));
        }

        return true;
    }

    /**
     * Builds a fresh adapter over the same groups list; the adapter loads viewed state once, in
     * its constructor.
     */
    private void reinitializeListAdapter(ArrayList<Group> groups) {
        adapter = new ExpandableListAdapterBlogVideos(getActivity(), global(), groups, this);
        list.setAdapter(adapter);
    }

    /**
     * Lets the list and its rows take focus and clicks; each video row also gets its own click
     * listener from the adapter.
     */
    private void configureList() {
        list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        list.setClickable(true);
        list.setFocusable(true);
        list.setChoiceMode(1); // ExpandableListView.CHOICE_MODE_SINGLE
        list.setFocusableInTouchMode(true);
    }
}
