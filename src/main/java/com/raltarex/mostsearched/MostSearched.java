/*
 * Shows the most searched words for today, week and month as one list, with a header row before
 * each section and a trend icon beside each word. When the view is created, the fragment finds its
 * views, installs an empty adapter and schedules the daily alarm once. It then shows the cached
 * XML, or downloads a new copy when there is no cache. A download passes through
 * DownloadMostSearched: onPreExecute checks connectivity, doInBackground fetches the document, and
 * onPostExecute parses it through readJsoupAndInitializeAdapter and then rotates the two cache
 * files. Each trend comes from comparing a word's position with its position in the previous
 * document, and MostSearchedAdapter calls back into setViewValueForMostSearched to bind every row.
 */
package com.raltarex.mostsearched;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.selnerix.DeviceUtils;
import com.selnerix.FileUtil;
import com.selnerix.NetUtils;
import com.selnerix.Out;
import com.raltarex.Sounds;
import com.raltarex.app.FragmentBase;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.formatter.Common;
import com.raltarex.library.mostsearched.R;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.theme.Themes;
import com.torrazo.tracking.TrackingKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class MostSearched extends FragmentBase implements ISetViewValueForMostSearched {

    /**
     * Cache of the last download that loaded; read at startup and, during a download, used as the
     * previous document for trends.
     */
    public static final String FILE_NAME_TOP_WORDS = "top_words.xml";
    /**
     * Holds the cache content that the last successful download replaced, so cached content shown
     * at startup can still show trends.
     */
    public static final String FILE_NAME_TOP_WORDS_OLD = "top_words.old.xml";
    /**
     * Count given to section header rows; row binding and click handling compare against it, so a
     * word row carrying this count would be treated as a header.
     */
    private static final int LIST_HEADER_COUNT = -123456;


    /**
     * Set in onViewCreated only when the host activity implements the interface; it stays null
     * otherwise, and each use checks for null first.
     */
    public ICommunicationWithFragments iCommunicationWithFragments;
    private ListView list;
    private ProgressBar pbMostSearched;
    private TextView tvMostSearchedDownloadError;
    private Button btnMostSearchedRetry;
    private ImageView btnMostSearchedRefresh;
    private MostSearchedAdapter mostSearchedAdapter;
    private Themes theme;
    /**
     * Last list that replaced the adapter; assigned only when a parse gives a non-empty result.
     */
    private ArrayList<MostSearchedHolder> listOfMostSearchedHolder;
    /**
     * True while the refresh button's animation runs, so taps during it start no extra download.
     */
    private boolean btnMostSearchedRefreshIsDisabled;
    private Sounds sounds;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; views are looked up later through the activity in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_most_searched, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With readAgain true the XML defaults are applied on every creation, without overwriting
        // values already stored.
        PreferenceManager.setDefaultValues(this.getActivity(), R.xml.preferences, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() instanceof ICommunicationWithFragments) {
            iCommunicationWithFragments = ((ICommunicationWithFragments) getActivity());
        }

        // The formatter must be installed before the title font and the theme are read from it
        // below.
        Common.setFormatter(Common.readPreferencesIntoFormatter(this.getActivity(), Pref, true));
        ((TextView) this.getActivity().findViewById(R.id.tvMostSearchedTitle)).setTypeface(Common.getFormatter(this.getActivity()).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
        theme = Common.getFormatter(this.getActivity()).getPreferences().getTheme();

        setNewPreferences();

        list = (ListView) this.getActivity().findViewById(R.id.lvMostSearched);
        pbMostSearched = (ProgressBar) this.getActivity().findViewById(R.id.pbMostSearched);
        // Tints the spinner with the accent that getThemeAccentColor resolves, or black when the
        // attribute is missing.
        pbMostSearched.getIndeterminateDrawable().setColorFilter(getThemeAccentColor(), PorterDuff.Mode.MULTIPLY);
        tvMostSearchedDownloadError = (TextView) this.getActivity().findViewById(R.id.tvMostSearchedDownloadError);
        btnMostSearchedRetry = (Button) this.getActivity().findViewById(R.id.btnMostSearchedRetry);
        btnMostSearchedRefresh = (ImageView) this.getActivity().findViewById(R.id.btnMostSearchedRefresh);

        // Must follow the lookups above, since it uses the refresh button.
        configureFooter();

        // An empty adapter goes in first so the list works before any data arrives; loadTopWords
        // or a download replaces it later.
        reinitializeListAdapter();
        configureList();

        this.scheduleService();


        // Runs last because both the cached path and the download path need the list, the adapter
        // and the error views to be set up.
        this.loadTopWords();
    }

    private void scheduleService() {

        // Scheduling happens once per stored preferences. The flag is set only after the alarm is
        // registered, so if scheduling throws, the flag stays unset for the next attempt.
        if (this.Pref.getBoolean(R.string.pref_mostsearched_services_started_once)) {
            return;
        }
        MostSearched_AlarmScheduler.scheduleService(this.getActivity());

        this.Pref.setPreferenceBool(R.string.pref_mostsearched_services_started_once, true);
    }


    /**
     * load the words from the previously saved information
     */
    private void loadTopWords() {
        String jsoup = FileUtil.readFromFile(this.getActivity(), FILE_NAME_TOP_WORDS);
        // Cached content is parsed with newJsoup false, so trends compare against the old cache
        // file and no download starts; only a missing or empty cache leads to a download.
        if (jsoup != null && jsoup.length() > 0) {
            this.readJsoupAndInitializeAdapter(jsoup, false, null);
        } else {
            new DownloadMostSearched().execute();
        }
    }

    /**
     * configure footer
     */
    private void configureFooter() {
        btnMostSearchedRefresh.setColorFilter(Common.getFormatter(this.getActivity()).getPreferences().getThemeAccentColor());

        btnMostSearchedRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignores taps while the previous tap's animation is still running.
                if (btnMostSearchedRefreshIsDisabled) {
                    return;
                }
                btnMostSearchedRefreshIsDisabled = true;


                final Animation animationScaleDownAndUp = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_down_and_up_small);

                animationScaleDownAndUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The download starts only when the animation ends, and the flag is
                        // cleared right after, so the next tap is accepted even while that
                        // download is still running.
                        new DownloadMostSearched().execute();
                        btnMostSearchedRefreshIsDisabled = false;
                    }
                });

                v.startAnimation(animationScaleDownAndUp);
            }
        });
    }

    protected void configureList() {

        this.list.setFocusable(true);
        this.list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.list.setClickable(true);
        this.list.setFocusableInTouchMode(true);
        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (parent == null) {
                    return;
                }

                try {
                    MostSearchedHolder item = (MostSearchedHolder) parent.getAdapter().getItem(position);

                    // Header rows carry LIST_HEADER_COUNT and are not words, so they are neither
                    // tracked nor used to open a search.
                    if (item.count == LIST_HEADER_COUNT) {
                        // clicked on a heading (Today, Week or Month)
                        return;
                    }

                    String wordToShow = item.word;

                    // The host is optional; without it the tap is neither tracked nor forwarded.
                    if (iCommunicationWithFragments != null) {
                        iCommunicationWithFragments.trackEvent(TrackingKey.mostSearchedWordsItemTap, Map.of("word", wordToShow));
                    }

                    if (iCommunicationWithFragments != null) {
                        iCommunicationWithFragments.gotoDexAndSearchWordFromFragment(wordToShow);
                    }

                } catch (Exception ex) {
                    // Any failure here, such as a cast error from an unexpected adapter item, is
                    // logged and the tap is ignored.
                    ex.printStackTrace();
                    Out.ex(ex);
                }
            }
        });

    }

    void reinitializeListAdapter() {
        reinitializeListAdapter(new ArrayList<>());
    }

    /**
     * Every call builds a new adapter instead of updating the old one; a null list becomes an
     * empty one.
     */
    private void reinitializeListAdapter(List<MostSearchedHolder> holders) {
        if (holders == null) {
            holders = new ArrayList<>();
        }

        mostSearchedAdapter = new MostSearchedAdapter(getActivity(), R.layout.layout_mostsearched_list, holders, this);
        list.setAdapter(mostSearchedAdapter);
    }

    @Override
    public void setViewValueForMostSearched(View convertView, MostSearchedHolder holder) {
        // Both text views get the word; the visibility block at the end decides whether the row
        // shows as a header or as a word.
        TextView mostSearchedHeader = (TextView) convertView.findViewById(R.id.tvMostSearchedHeader);
        TextView mostSearchedWord = (TextView) convertView.findViewById(R.id.tvMostSearchedWord);

        mostSearchedHeader.setText(holder.word);
        mostSearchedWord.setText(holder.word);

        // The count is shown when there is no host or when the host asks for debug information.
        if (iCommunicationWithFragments == null || iCommunicationWithFragments.showDebugInformation()) {
            ((TextView) convertView.findViewById(R.id.tvMostSearchedCount)).setText("" + holder.count);
        }


        ImageView ivMostSearchedEvolution = (ImageView) convertView.findViewById(R.id.ivMostSearchedEvolution);
        boolean hasTrendingIcon;

        // Up and Down get fixed tints and Same gets a tint that depends on the theme. New gets no
        // tint, and its icon is later made invisible while keeping its space.
        if (holder.trend == Trending.Trend.Up) {

            hasTrendingIcon = true;
            ivMostSearchedEvolution.setImageResource(R.drawable.ic_trending_up);
            ivMostSearchedEvolution.setColorFilter(Color.parseColor("#34AA92"), PorterDuff.Mode.SRC_ATOP);
            ivMostSearchedEvolution.setContentDescription(this.getResources().getString(R.string.mostsearched_trend_up));

        } else if (holder.trend == Trending.Trend.Down) {

            hasTrendingIcon = true;
            ivMostSearchedEvolution.setImageResource(R.drawable.ic_trending_down);
            ivMostSearchedEvolution.setColorFilter(Color.parseColor("#EC5830"), PorterDuff.Mode.SRC_ATOP);
            ivMostSearchedEvolution.setContentDescription(this.getResources().getString(R.string.mostsearched_trend_down));

        } else if (holder.trend != Trending.Trend.Same) { // new

            hasTrendingIcon = false;
            ivMostSearchedEvolution.setImageResource(R.drawable.ic_trending_flat);
            ivMostSearchedEvolution.setContentDescription(this.getResources().getString(R.string.mostsearched_trend_new));
        } else { // same

            hasTrendingIcon = true;
            ivMostSearchedEvolution.setImageResource(R.drawable.ic_trending_flat);
            ivMostSearchedEvolution.setColorFilter(ThemeUtil.getAntiThemeHighlightColor(Common.getFormatter(this.getActivity()).getPreferences().getTheme()), PorterDuff.Mode.SRC_ATOP);
            ivMostSearchedEvolution.setContentDescription(this.getResources().getString(R.string.mostsearched_trend_same));
        }


        int mostSearchedFontSize = Common.getFormatter(this.getActivity()).getPreferences().getFontSize();

        // Example: a base size of 16 on a tablet becomes 20, so words use 22 and headers use 20 +
        // 5 + 4 = 29; on a phone words use 18 and headers use 21.
        if (DeviceUtils.isTablet(getActivity())) {
            mostSearchedFontSize += 4;
        }


        float wordFontSize = mostSearchedFontSize + 2;

        mostSearchedHeader.setTextSize(wordFontSize);
        mostSearchedWord.setTextSize(wordFontSize);
        mostSearchedHeader.setTypeface(Common.getFormatter(this.getActivity()).getPreferences().getFontFamilyTypeface());
        mostSearchedWord.setTypeface(Common.getFormatter(this.getActivity()).getPreferences().getFontFamilyTypeface());

        if (holder.count == LIST_HEADER_COUNT) {
            // header item Today, Week or Month
            mostSearchedHeader.setTextColor(this.getThemeAccentColor());
            mostSearchedHeader.setTextSize(mostSearchedFontSize + 5 + (DeviceUtils.isTablet(getActivity()) ? 4 : 0));

            mostSearchedHeader.setVisibility(View.VISIBLE);
            mostSearchedWord.setVisibility(View.GONE);
            ivMostSearchedEvolution.setVisibility(View.GONE);
        } else {
            mostSearchedHeader.setVisibility(View.GONE);
            mostSearchedWord.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the icon's space, so New rows lay out like rows that show an icon.
            ivMostSearchedEvolution.setVisibility(hasTrendingIcon ? View.VISIBLE : View.INVISIBLE);
        }


    }

    int getThemeAccentColor() {
        TypedValue typedValue = new TypedValue();

        // With resolveRefs true, attribute references are followed to the final color value;
        // Color.BLACK is used when the theme lacks the attribute.
        if (this.getActivity().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true)) {
            return typedValue.data;
        }

        return Color.BLACK;
    }


    /**
     * Returns true only when a non-empty list replaced the adapter. An empty result shows the
     * retry message with the download exception. A thrown exception leaves the current list and
     * shows the retry message with that exception.
     */
    private boolean readJsoupAndInitializeAdapter(String jsoup, boolean newJsoup, Exception downloadException) {
        try {
            ArrayList<MostSearchedHolder> listOfCurrentMostSearchedHolder = readFromJsoupIntoArrayList(jsoup, newJsoup);

            // A failed download arrives here as a null string, which gives an empty list, so the
            // user sees the download exception.
            if (listOfCurrentMostSearchedHolder == null || listOfCurrentMostSearchedHolder.size() <= 0) {
                showErrorMessage(R.string.unexpected_exception_retry, downloadException);
                return false;
            }

            listOfMostSearchedHolder = listOfCurrentMostSearchedHolder;
            reinitializeListAdapter(listOfCurrentMostSearchedHolder);
            clearErrorMessage();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            showErrorMessage(R.string.unexpected_exception_retry, ex);
        }

        return false;
    }


    private void clearErrorMessage() {
        list.setVisibility(View.VISIBLE);
        tvMostSearchedDownloadError.setVisibility(View.GONE);
        btnMostSearchedRetry.setVisibility(View.GONE);
    }


    private void showErrorMessage(int messageResource, Exception ex) {
        tvMostSearchedDownloadError.setText(messageResource);
        if (ex != null) {
            // The exception's toString is appended after a blank line under the message.
            tvMostSearchedDownloadError.setText(tvMostSearchedDownloadError.getText() + "\n\n" + ex);
        }
        tvMostSearchedDownloadError.setTextSize(Common.getFormatter(this.getActivity()).getPreferences().getFontSize());
        tvMostSearchedDownloadError.setTypeface(Common.getFormatter(this.getActivity()).getPreferences().getFontFamilyTypeface());

        // The listener is replaced on every call, so the button holds only one listener however
        // many errors have been shown.
        btnMostSearchedRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                final Animation animationScaleDownAndUp = AnimationUtils.loadAnimation(v.getContext(), R.anim.game_scale_down_and_up_fill_after);

                animationScaleDownAndUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removes the finished animation from the button once it ends.
                        btnMostSearchedRetry.clearAnimation();
                    }
                });

                v.startAnimation(animationScaleDownAndUp);

                // The download starts at once, without waiting for the animation as the refresh
                // button does.
                new DownloadMostSearched().execute();
            }
        });
        tvMostSearchedDownloadError.setVisibility(View.VISIBLE);
        btnMostSearchedRetry.setVisibility(View.VISIBLE);
    }


    /**
     * Builds Today, Week and Month sections, each a header row followed by that period's entries.
     * For a new download, the still-unchanged current cache serves as the previous document; for
     * cached content, the old file does. An empty new download gives an empty result; empty cached
     * content falls back to the previous document, and the result is empty only when both are empty.
     */
    private ArrayList<MostSearchedHolder> readFromJsoupIntoArrayList(String jsoup, boolean newJsoup) {
        ArrayList<MostSearchedHolder> list = new ArrayList<>();


        String oldJsoup;

        // During a download the cache file still holds the earlier content, because onPostExecute
        // writes it only after this parse.
        if (newJsoup) {
            oldJsoup = FileUtil.readFromFile(getActivity(), FILE_NAME_TOP_WORDS);
        } else {
            oldJsoup = FileUtil.readFromFile(getActivity(), FILE_NAME_TOP_WORDS_OLD);
        }


        if (jsoup == null || jsoup.equals("")) {
            if (newJsoup || oldJsoup == null || oldJsoup.equals("")) {
                return list;
            }
            jsoup = oldJsoup;
        }

        Document oldDoc = null;
        // If the previous document fails to parse, only the trend data is lost: oldDoc stays null
        // and every word shows as New.
        if (oldJsoup != null && oldJsoup.length() > 0) {

            try {
                oldDoc = Jsoup.parse(oldJsoup);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Unlike the previous document, a failure here reaches readJsoupAndInitializeAdapter,
        // which shows the retry message.
        Document doc = Jsoup.parse(jsoup);


        // Each section starts with a header row; its trend of New has no effect because header
        // rows hide the icon.
        list.add(new MostSearchedHolder(this.getResources().getString(R.string.mostsearched_today), LIST_HEADER_COUNT, Trending.Trend.New));
        readFromJsoupIntoArrayListPerPeriod(list, doc, oldDoc, "day");

        list.add(new MostSearchedHolder(this.getResources().getString(R.string.mostsearched_week), LIST_HEADER_COUNT, Trending.Trend.New));
        readFromJsoupIntoArrayListPerPeriod(list, doc, oldDoc, "week");


        list.add(new MostSearchedHolder(this.getResources().getString(R.string.mostsearched_month), LIST_HEADER_COUNT, Trending.Trend.New));
        readFromJsoupIntoArrayListPerPeriod(list, doc, oldDoc, "month");


        return list;
    }

    /**
     * Expects a day, week or month element holding e entries in rank order, each with a w child
     * for the word and a c child for the count.
     */
    private void readFromJsoupIntoArrayListPerPeriod(ArrayList<MostSearchedHolder> list, Document doc, Document oldDoc, String period) {
        ArrayList<MostSearchedHolder> oldList = new ArrayList<>();
        if (oldDoc != null) {
            try {

                // A missing element or a count that cannot be parsed in the previous document
                // stops filling oldList at that point, keeping the entries read so far; words not
                // found there stay New.
                for (Element oldElement : oldDoc.select(period).first().select("e")) {
                    String word = oldElement.select("w").first().text();
                    int count = Integer.valueOf(oldElement.select("c").first().text());
                    oldList.add(new MostSearchedHolder(word, count, Trending.Trend.New));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        // In the current document a missing period element or count is not caught here, and it
        // aborts the whole parse.
        Elements elements = doc.select(period).first().select("e");

        for (int idEl = 0; idEl < elements.size(); idEl++) {
            Element element = elements.get(idEl);

            String word = element.select("w").first().text();
            int count = Integer.valueOf(element.select("c").first().text());
            Trending.Trend trend = Trending.Trend.New;
            // The trend compares list positions, not counts. A word now at index 1 that was at
            // index 3 is Up, one now at 3 that was at 1 is Down, and the same index gives Same.
            // The loop does not stop at a match, so with duplicate words the last match in the old
            // list decides.
            for (int idOldEl = 0; idOldEl < oldList.size(); idOldEl++) {
                if (oldList.get(idOldEl).word.equals(word)) {

                    if (idEl < idOldEl) {
                        trend = Trending.Trend.Up;
                    } else if (idEl > idOldEl) {
                        trend = Trending.Trend.Down;
                    } else {
                        trend = Trending.Trend.Same;
                    }
                }
            }
            list.add(new MostSearchedHolder(word, count, trend));
        }
    }


    // region Downloader

    private class DownloadMostSearched extends AsyncTask<Void, Void, Void> {
        /**
         * Serialized HTML of the downloaded document, or null when the download failed.
         */
        private String jsoup;
        /**
         * Download failure, which the error message shows after the message text.
         */
        private Exception ex;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // When offline the task is cancelled before it runs, so doInBackground and
            // onPostExecute are skipped and only the no-internet message appears.
            if (!NetUtils.isConnected(getActivity())) {
                showErrorMessage(R.string.no_internet_retry, null);

                this.cancel(true);
            } else {

                pbMostSearched.post(new Runnable() {
                    @Override
                    public void run() {
                        pbMostSearched.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The sound plays on the background thread before the request is made.
                playSoundIfPossible(Sounds.SOUND_PAGE_TURN);
                // The response is parsed as HTML and serialized back with toString; that string is
                // what gets compared, parsed and cached. The request times out after 10000
                // milliseconds.
                this.jsoup = Jsoup.connect("https://words-service.example/dex_searches/dex_searches.xml").timeout(10000).get().toString();
            } catch (Exception ex) {
                ex.printStackTrace();
                Out.ex(ex);
                this.ex = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void response) {
            super.onPostExecute(response);

            try {
                pbMostSearched.post(new Runnable() {
                    @Override
                    public void run() {
                        pbMostSearched.setVisibility(View.GONE);
                    }
                });

                String alreadySavedJsoup = FileUtil.readFromFile(getActivity(), FILE_NAME_TOP_WORDS);


                // When the content is identical after trimming, the current list and both cache
                // files are left as they are, so the trends from the previous rotation remain.
                if (alreadySavedJsoup != null && this.jsoup != null && alreadySavedJsoup.trim().equals(this.jsoup.trim())) {
                    return;
                }

                // Parsing happens before any cache write, because with newJsoup true it reads the
                // current cache as the previous document.
                boolean loaded = MostSearched.this.readJsoupAndInitializeAdapter(this.jsoup, true, this.ex);


                // A failed, empty or unreadable download never overwrites the cache.
                if (loaded && this.jsoup != null && this.jsoup.length() > 0) {
                    FileUtil.writeString(getActivity(), FILE_NAME_TOP_WORDS, this.jsoup);
                }

                // The replaced content moves to the old file only after a successful load, so the
                // old file holds the content from before the latest successful download.
                if (loaded && alreadySavedJsoup != null && alreadySavedJsoup.length() > 0) {
                    FileUtil.writeString(getActivity(), FILE_NAME_TOP_WORDS_OLD, alreadySavedJsoup);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    // endregion Downloader


    private void setNewPreferences() {
    }


    private void playSoundIfPossible(int id) {

        // play sound
        Sounds sounds = getSounds();
        sounds.playSound(id);
    }

    /**
     * Creates the Sounds instance on first use and reuses it on later calls.
     */
    private Sounds getSounds() {
        if (this.sounds == null) {
            this.sounds = new Sounds(this.getActivity());
        }
        return this.sounds;
    }


}
