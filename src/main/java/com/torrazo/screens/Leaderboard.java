/*
 * Shows one leaderboard table as a ListView, chosen by the "screen" string from the launch intent
 * or from saved state. Rows come from the map cached by LeaderboardDatabase: the list stored under
 * the screen name is numbered and handed to GenericAdapter, which calls setViewValueForHolder for
 * every row. Each open also queues a download, and onDownloadComplete rebuilds the adapter from
 * the refreshed cache. A first open with no cache therefore stays empty until that callback. Text
 * sizes, fonts and the accent colour come from the shared Common formatter, which onCreate loads
 * before applying the theme.
 */
package com.torrazo.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnerix.Debug;
import com.selnerix.PreferencesHelper;
import com.selnerix.list.GenericAdapter;
import com.selnerix.list.ISetViewValueForHolder;
import com.bumptech.glide.Glide;
import com.raltarex.app.AppCompatActivityBase;
import com.raltarex.formatter.Common;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;
import com.torrazo.Global;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Leaderboard extends AppCompatActivityBase implements ISetViewValueForHolder<Map<String, Object>>, IOnDownloadComplete {
    /**
     * Key for both the intent extra and the saved state; startActivity writes it and
     * _getScreenName reads it.
     */
    public static final String INTENT_TAG_SCREEN = "screen";

    private ListView _list;
    private String _screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        {
            // Pref belongs to the base class and may still be unset here; the formatter must be
            // loaded from it before the theme is read from the formatter.
            if (Pref == null) {
                Pref = new PreferencesHelper(this);
            }
            Common.setFormatter(Common.readPreferencesIntoFormatter(this, Pref, true));

            ThemeUtil.setTheme(this, Common.getFormatter(this).getPreferences().getTheme());
        }

        _screen = _getScreenName(savedInstanceState);

        // _screen must be set before _fillList, because _initAdapter picks both the list and the
        // row layout by it.
        setContentView(R.layout.leaderboard_renamed_because_of_compile_issue);
        _list = (ListView) findViewById(R.id.lvLeaderboard);

        _fillList();
    }

    private void _fillList() {
        Common.setFormatter(Common.readPreferencesIntoFormatter(this, Pref, true));

        _initAdapterIfPossible();
        _configureList();
    }

    private void _initAdapterIfPossible() {
        // A download is queued in both branches. Only with cached data is the adapter built now;
        // otherwise onDownloadComplete builds it.
        Map<String, Object> leaderboard = global().leaderboardDatabase.getContents();
        if (leaderboard == null || leaderboard.size() == 0) {
            global().leaderboardDatabase.startDownloadThread(this, this);
        } else {
            global().leaderboardDatabase.startDownloadThread(this, this);//update changes after the first start
            _initAdapter();
        }
    }

    private void _initAdapter() {
        Map<String, Object> leaderboard = global().leaderboardDatabase.getContents();
        if (leaderboard == null) {
            return;
        }
        // Stops unless the cache has the "spanzuratoarea" key, whatever _screen holds.
        if (!leaderboard.containsKey("spanzuratoarea")) {
            return;
        }

        // Unchecked cast: the entry under _screen must be a list of maps. A table that isn't there
        // gives null and leaves the list as it was.
        List<Map<String, Object>> listOfMaps = (List<Map<String, Object>>) leaderboard.get(_screen);//"moara" or "spanzuratoarea"
        if (listOfMaps == null) {
            return;
        }

        //add each entry rank based on it's position in the list
        for (long i = 0; i < listOfMaps.size(); i++) {
            // Writes a 1-based Long "rank" into each map of the cached contents, so the third
            // entry gets 3; _longFromMap depends on this being a Long.
            Map<String, Object> item = listOfMaps.get((int) i);
            item.put("rank", i + 1);
        }

        // GenericAdapter gets a list separate from the one inside the cached map.
        List<Map<String, Object>> listOfMapsModifiable = new ArrayList<>();
        listOfMapsModifiable.addAll(listOfMaps);

        Debug.d("Leaderboard._initAdapter listOfMaps size: " + listOfMaps.size());

        int resourceId;
        // These two names use the game row layout, whose extra icons and counters
        // setViewValueForHolderGameOrCount fills in; any other name gets the count layout.
        if ("spanzuratoarea".equals(_screen) || "moara".equals(_screen)) {
            resourceId = R.layout.layout_list_leaderboard_game;
        } else {
            resourceId = R.layout.layout_list_leaderboard_count;
        }

        GenericAdapter<Map<String, Object>> adapter = new GenericAdapter<>(this, resourceId, listOfMapsModifiable, this);
        _list.setAdapter(adapter);
    }

    /**
     * Runs on the main thread, and a failed download also lands here, so the list is rebuilt from
     * whatever the cache then holds.
     */
    @Override
    public void onDownloadComplete() {
        _initAdapter();
    }

    private void setTextViewAppearanceRank(TextView tv) {
        tv.setTextSize(Common.getFormatter(this).getPreferences().getFontSize() + 1);
        tv.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
        tv.setTextColor(ThemeUtil.getColorTextGrey());
    }

    private void setTextViewAppearanceName(TextView tv) {
        tv.setTextSize(Common.getFormatter(this).getPreferences().getFontSize());
        tv.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
    }

    private void setTextViewAppearanceLocation(TextView tv) {
        tv.setTextSize(Common.getFormatter(this).getPreferences().getFontSize()-1);//location must be smaller than name
        tv.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface());
        tv.setTextColor(ThemeUtil.getColorTextGrey());
    }

    private void setTextViewAppearanceNumber(TextView tv) {
        tv.setTextSize(Common.getFormatter(this).getPreferences().getFontSize());
        tv.setTypeface(Common.getFormatter(this).getPreferences().getFontFamilyTypeface());
    }

    @Override
    public void setViewValueForHolder(int position, View view, Map<String, Object> map) {
            setViewValueForHolderGameOrCount(position, view, map);
    }

    private void setViewValueForHolderGameOrCount(int position, View view, Map<String, Object> map) {
        {//rank
            TextView tv = (TextView) view.findViewById(R.id.llLeaderboardListRank);
            setTextViewAppearanceRank(tv);
            // Ranks below 10 get a leading space, so 3 shows as " 3" and 12 as "12". A missing
            // rank is -1 and shows as " -1".
            long rank = _longFromMap(map, "rank");
            String rankString = "" + rank;
            if (rank < 10) {
                rankString = " " + rankString;
            }
            tv.setText(rankString);
        }

        {//name
            TextView tv = (TextView) view.findViewById(R.id.tvLeaderboardListName);
            setTextViewAppearanceName(tv);
            String name = _stringFromMap(map, "name");
            // Names longer than 30 characters are cut to their first 30.
            if (name != null && name.length() > 30) {
                name = name.substring(0, Math.min(name.length(), 30));//dont' allow name to be too long
            }
            tv.setText(name);
        }

        {//country (skip Romania)
            TextView tv = (TextView) view.findViewById(R.id.tvLeaderboardListCountry);
            setTextViewAppearanceLocation(tv);
            String countryName = _stringFromMap(map, "countryName");
            String countryCode2 = _stringFromMap(map, "countryCode2");

            // The country name is shown only when the country code is non-empty and is not "ro" in
            // any letter case; otherwise the view is removed from the layout.
            if (countryCode2 != null && countryCode2.length() > 0 && !countryCode2.equalsIgnoreCase("ro")) {
                tv.setText(countryName);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

        {//city
            TextView tv = (TextView) view.findViewById(R.id.tvLeaderboardListCity);
            setTextViewAppearanceLocation(tv);
            String city = _stringFromMap(map, "city");
            if (city != null && city.length() > 0) {
                tv.setText(city);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

        String photoUrl = _stringFromMap(map, "photoUrl");
        ImageView avatarImage = (ImageView) view.findViewById(R.id.ivLeaderboardListAvatar);
        // The anonymous drawable shows while the photo loads and when loading fails.
        Glide.with(this).load(photoUrl).placeholder(R.drawable.anonymous).error(R.drawable.anonymous).into(avatarImage);

        int mainColor = Common.getFormatter(this).getPreferences().getThemeAccentColor();

        // The extra icons and counters exist only in the game layout picked in _initAdapter, so
        // this test must match the one there.
        if ("spanzuratoarea".equals(_screen) || "moara".equals(_screen)) {
            _setIconColor(view, R.id.ivLeaderboardPoints, mainColor);

            _setIconColor(view, R.id.ivLeaderboardTreasure, mainColor);
            _setIconColor(view, R.id.ivLeaderboardGamesWon, mainColor);
            _setIconColor(view, R.id.ivLeaderboardListGamesLost, mainColor);


            _setNumber(view, map, R.id.tvLeaderboardListTotalPoints, "totalPoints");

            _setNumber(view, map, R.id.tvLeaderboardListTreasure, "%s_pref_treasure_key");
            _setNumber(view, map, R.id.tvLeaderboardListGamesWon, "%s_pref_games_won_key");
            _setNumber(view, map, R.id.tvLeaderboardListGamesLost, "%s_pref_games_lost_key");
        } else {
            _setIconColor(view, R.id.ivLeaderboardPoints, mainColor);

            _setNumber(view, map, R.id.tvLeaderboardListTotalPoints, "totalPoints");
        }
    }

    private void _setIconColor(View view, int id, int color) {
        ImageView iv = (ImageView) view.findViewById(id);
        iv.setColorFilter(color);
    }

    private void _setNumber(View view, Map<String, Object> map, int id, String name) {
        TextView tv = (TextView) view.findViewById(id);
        setTextViewAppearanceNumber(tv);

        // Keys containing %s take the table name, so "%s_pref_treasure_key" on the "moara" table
        // reads "moara_pref_treasure_key".
        String usedKey = name.contains("%s") ? String.format(name, _screen) : name;
        long num = _longFromMap(map, usedKey);

        // Groups thousands by the default locale, so 1234567 shows as "1,234,567" in English; a
        // missing key's -1 shows as "-1".
        DecimalFormat df = new DecimalFormat("###,###,###");
        String s = df.format(num);
        tv.setText(s);
    }

    private long _longFromMap(Map<String, Object> map, String name) {
        if (map.containsKey(name)) {
            // The value must be a boxed Long; any other number type throws ClassCastException
            // here.
            return (long) map.get(name);
        }

        //if key doesn't exist
        return (long) -1;
    }

    private String _stringFromMap(Map<String, Object> map, String name) {
        if (map.containsKey(name)) {
            // A missing key gives "", while a key mapped to null gives null; callers test for
            // both.
            return (String) map.get(name);
        }

        //if key doesn't exist
        return "";
    }

    private void _configureList() {
        _list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);//ListView gets focus only if no list item takes it
        _list.setClickable(true);
        _list.setFocusable(true);
        _list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        _list.setFocusableInTouchMode(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(Leaderboard.INTENT_TAG_SCREEN, _screen);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so it only overwrites _screen with the value onCreate already read
        // from the same bundle.
        _screen = savedInstanceState.getString(Leaderboard.INTENT_TAG_SCREEN);
    }

    private String _getScreenName(Bundle savedInstanceState) {
        String screen = null;
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                screen = extras.getString(Leaderboard.INTENT_TAG_SCREEN);
            }
        } else {
            // getSerializable returns the String that onSaveInstanceState stored with putString.
            screen = (String) savedInstanceState.getSerializable(Leaderboard.INTENT_TAG_SCREEN);
        }

        return screen;
    }

    public static void startActivity(Context context, String screen) {
        Intent intent = new Intent(context, Leaderboard.class);
        intent.putExtra(Leaderboard.INTENT_TAG_SCREEN, screen);
        context.startActivity(intent);
    }

    /**
     * Both methods read the same leaderboard preference; iconVisibility turns it into VISIBLE or
     * GONE.
     */
    static public boolean shouldShowIcon(Global global) {
        return global.preferencesHelper.getBoolean(R.string.pref_leaderboard_key);
    }
    static public int iconVisibility(Global global) {
        return global.preferencesHelper.getBoolean(R.string.pref_leaderboard_key) ? View.VISIBLE : View.GONE;
    }
}
