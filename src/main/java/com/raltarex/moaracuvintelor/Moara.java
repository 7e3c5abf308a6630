/*
 * Runs a word quiz: a word is shown above a list of candidate definitions, and each pick fills one
 * of five sticks as right or wrong. When all five are right, the player earns one treasure point
 * and a game-over dialog. Questions arrive as a JSON array from a background download and are
 * cached in one file that every lookup re-reads. Preferences hold the round state (stick index,
 * stick results, current question id and a completed flag), so a round survives pause and restart.
 * onViewCreated restores that state and shows a cached question or starts a download; the list
 * click handler scores an answer and then, on the next tap, advances through the cached file,
 * downloading again when it runs out.
 */
package com.raltarex.moaracuvintelor;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.selnerix.DeviceUtils;
import com.selnerix.FileUtil;
import com.selnerix.NetUtils;
import com.selnerix.Out;
import com.selnerix.PreferencesHelper;
import com.raltarex.Sounds;
import com.raltarex.animation.ButtonAnimation;
import com.raltarex.app.FragmentBase;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.formatter.Common;
import com.raltarex.library.game.R;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.theme.Themes;
import com.torrazo.screens.Leaderboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to each new AnswersAdapter as its ISetViewValueForAnswer; setViewValueForAnswer
 * below fills one answer row from an AnswerHolder.
 */
public final class Moara extends FragmentBase implements ISetViewValueForAnswer {

	/**
	 * Once the stored treasure total reaches this value, each further all-correct round asks the
	 * host for its rate-app dialog. For example, a total of 19 does nothing and a total of 20
	 * makes the request.
	 */
	private static final int RATE_APP_AFTER_X_COINS = 20;

	private ListView list;
	private ProgressBar pbMoara;
	private LinearLayout layoutMoaraSticks;
	private AnswersAdapter answersAdapter;
	private ICommunicationWithFragments iCommunicationWithFragments;
	private TextView tvMoaraWord;
	private ImageView ivMoaraSeeDefinition;
	private TextView tvMoaraTreasure;
	private ImageView ivMoaraTreasure;
	private TextView tvMoaraGamesWon;
	private ImageView ivMoaraGamesWon;
	private TextView tvMoaraGamesLost;
	private ImageView ivMoaraGamesLost;
	private ImageView btnMoaraLevel;
	private TextView tvMoaraDownloadError;
	private Button btnMoaraRetry;
	private ImageView btnMoaraLeaderboard;

	/**
	 * Set by createGameFromDownloadedText or restored by tryToUnpackSavedSession; its millDataId
	 * is what saveGameToPref persists.
	 */
	private Question currentQuestion; // null - not initialized
	/**
	 * False while the player can still choose. It becomes true once an answer was picked and all
	 * definitions are shown, so the next tap advances instead of scoring.
	 */
	private boolean listShowsAnswers;
	/**
	 * Answers of the current question in display order. Index i matches list row i, which the
	 * click handler relies on when it reads isCorrect by position.
	 */
	private ArrayList<AnswerHolder> listOfAnswerHolder;

	/**
	 * Index into ivSticksResults of the stick the next answer fills. It is incremented after each
	 * answer, and reaching MAX_STICKS ends the round.
	 */
	private int currentStick;
	/**
	 * Cache file holding the last downloaded JSON array of questions; loadQuestion and
	 * readFromJsonNextQuestion re-read it from storage on every call.
	 */
	final String fileNameMoaraJsonFromDexonline = "moaraJsonFromDexonline.json";
	private final int MAX_STICKS = 5;
	/**
	 * Per-stick outcome of the round, persisted by saveGameToPref as a pipe-separated string.
	 */
	private int[] ivSticksResults = new int[MAX_STICKS];
	// 0 - if not trying
	// +1 if correct
	// -1 if incorrect

	private int bonusType;
	/**
	 * Five stick images in screen order, with indexes aligned with ivSticksResults; filled once by
	 * initializeIvSticks.
	 */
	private ImageView[] ivSticks;
	private Themes theme;
	private Sounds sounds;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_moara_cuvintelor, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With readAgain set to true, the XML defaults are applied on every create, but values
		// already stored are kept.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, true); // for the first time
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The host activity is optional. When it does not implement the interface, this field
		// stays null, and most call sites check for null before using it.
		if (getActivity() instanceof ICommunicationWithFragments) {
			iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();
		}

		// The formatter set here is what every later Common.getFormatter call reads fonts, theme,
		// font size and the sound setting from, so it must be set before the views are styled
		// below.
		Common.setFormatter(Common.readPreferencesIntoFormatter(getActivity(), Pref, true));
		
		TextView tvMoaraTitle = (TextView) getActivity().findViewById(R.id.tvMoaraTitle);
		tvMoaraTitle.setTypeface(Common.getFormatter(getActivity()).getPreferences()
				.getFontFamilyTypeface(), Typeface.BOLD);
		// The theme is read once and cached; syncIvSticksGUI and setViewValueForAnswer switch on
		// this cached value.
		theme = Common.getFormatter(getActivity()).getPreferences().getTheme();

		// Makes sure a level is stored before configureFooter reads it to pick the level icon and
		// its text.
		setNewPreferences();
		
		list = (ListView) getActivity().findViewById(R.id.lvMoara);
		pbMoara = (ProgressBar) getActivity().findViewById(R.id.pbMoara);
		Drawable drawable = pbMoara.getIndeterminateDrawable();
		drawable.setColorFilter(ThemeUtil.getThemeAccentColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
		tvMoaraWord = (TextView) getActivity().findViewById(R.id.tvMoaraWord);
		ivMoaraSeeDefinition = (ImageView) getActivity().findViewById(R.id.ivMoaraSeeDefinition);
		tvMoaraTreasure = (TextView) getActivity().findViewById(R.id.tvMoaraTreasure);
		ivMoaraTreasure = (ImageView) getActivity().findViewById(R.id.ivMoaraTreasure);
		tvMoaraGamesWon = (TextView) getActivity().findViewById(R.id.tvMoaraGamesWon);
		ivMoaraGamesWon = (ImageView) getActivity().findViewById(R.id.ivMoaraGamesWon);
		tvMoaraGamesLost = (TextView) getActivity().findViewById(R.id.tvMoaraGamesLost);
		ivMoaraGamesLost = (ImageView) getActivity().findViewById(R.id.ivMoaraGamesLost);
		layoutMoaraSticks = (LinearLayout) getActivity().findViewById(R.id.layoutMoaraSticks);
		tvMoaraDownloadError = (TextView) getActivity().findViewById(R.id.tvMoaraDownloadError);
		btnMoaraRetry = (Button) getActivity().findViewById(R.id.btnMoaraRetry);
		btnMoaraLevel = (ImageView) getActivity().findViewById(R.id.btnMoaraLevel);
		btnMoaraLeaderboard = (ImageView) getActivity().findViewById(R.id.btnMoaraLeaderboard);
		
		// initializeIvSticks must run before syncIvSticksGUI, which paints ivSticks from the
		// results restored by tryToUnpackSavedSession. syncIvSticksGUI ends in setAccessibility,
		// which needs the score views found above.
		configureFooter();
		initializeIvSticks();
		tryToUnpackSavedSession();
		syncIvSticksGUI();
		setScoreNumbersAndImagesColor();
		
		// will use the existing pref value to set the GUI - no variables will be changed...
		// the pref should be used to increase
		updateGUIGamesWonLostFromPref();
		updateGUITreasureFromPref();
		
		// Starts with an empty adapter, which also hides the see-definition icon, until a question
		// is loaded.
		reinitializeListAdapter();
		configureList();

		// can call this without going to inet (there may be a session saved in storage)
		Question q = getNextQuestionToShowWithoutGoingToInternet(false, true);
		if (q != null) {
			// this may have been resumed from storage
			createGameFromDownloadedText(null, true);
		} else {
			// No usable cached question, so a new file is fetched in the background.
			downloadQuestionsFile();
		}

		setAccessibility();
	}
	
	/**
	 * Builds spoken descriptions from the stored scores and the current round. It is called after
	 * every change of sticks or scores, so screen-reader text stays current.
	 */
	private void setAccessibility() {

		// first set the contentDescription for the scores
		tvMoaraTreasure.setContentDescription(getResources().getString(R.string.game_treasure_accessibility) + " " + _scoreString(R.string.moara_pref_treasure_key));
		ivMoaraTreasure.setContentDescription(getResources().getString(R.string.game_treasure_accessibility) + " " + _scoreString(R.string.moara_pref_treasure_key));

		tvMoaraGamesWon.setContentDescription(getResources().getString(R.string.game_games_won_accessibility) + " " + _scoreString(R.string.moara_pref_games_won_key));
		ivMoaraGamesWon.setContentDescription(getResources().getString(R.string.game_games_won_accessibility) + " " + _scoreString(R.string.moara_pref_games_won_key));

		tvMoaraGamesLost.setContentDescription(getResources().getString(R.string.game_games_lost_accessibility) + " " + _scoreString(R.string.moara_pref_games_lost_key));
		ivMoaraGamesLost.setContentDescription(getResources().getString(R.string.game_games_lost_accessibility) + " " + _scoreString(R.string.moara_pref_games_lost_key));

		// now compute the number of ok and lost games for the current session
		int okCount = 0;
		int lostCount = 0;
		for (int i = 0; i < ivSticksResults.length; i++) {
			int valueResult = ivSticksResults[i];
			if (valueResult > 0) okCount++;
			else if (valueResult < 0) lostCount++;
		}

		// MAX_STICKS is appended to the format string itself before formatting, so it appears as
		// literal text rather than as a format argument.
		String contentDescriptionForSticks = String.format(getResources().getString(R.string.moara_sticks_accessibility) + MAX_STICKS, okCount, lostCount);

		// now set all the content description for the sticks
		for (ImageView stick : ivSticks) {
			stick.setContentDescription(contentDescriptionForSticks);
		}
	}

	/**
	 * A null flag (from onPause) saves only position data. True marks the round finished as soon
	 * as an answer is chosen, and false marks a fresh game after a download or a new round.
	 */
	private void saveGameToPref(Boolean setGameCompleted) {
		// save current stick, stick results, current question and game state in pref
		Pref.setPreferenceInt(R.string.moara_pref_current_stick_key2, currentStick);
		String strStickResults = "";
		for (int stickValue : ivSticksResults) {
			// Every value gets a trailing pipe, so [1,-1,0,0,0] becomes "1|-1|0|0|0|"; split in
			// tryToUnpackSavedSession drops the trailing empty entry.
			strStickResults += stickValue + "|";
		}
		Pref.setPreference(R.string.moara_pref_stick_results_key2, strStickResults);
		// currentQuestion may be null if skipping an answer before initialization
		if (currentQuestion != null)
			Pref.setPreference(R.string.moara_pref_current_millDataId_key, currentQuestion.millDataId);

		// it is true only when the game is won or lost - after click on answer
		if (setGameCompleted != null)
			Pref.setPreferenceBool(R.string.moara_pref_current_game_is_completed_key, setGameCompleted.booleanValue());
	}

    /**
     * Lets code outside the fragment clear the saved round with only a Context. The saved question
     * id is left in place, but the completed flag makes
     * getNextQuestionToShowWithoutGoingToInternet skip resuming that exact question.
     */
    @SuppressWarnings("unused")
	public static void resetSession(Context context) {
        PreferencesHelper p = new PreferencesHelper(context);
        p.setPreferenceInt(R.string.moara_pref_current_stick_key2, 0); // must start with 0 sticks since the stick set to 0
        p.setPreference(R.string.moara_pref_stick_results_key2, ""); // must not contain any sticks
        // this flag is set to true so the next download to use a new question
        // not the first one in the downloaded text json file
        p.setPreferenceBool(R.string.moara_pref_current_game_is_completed_key, true);
    }

	/**
	 * Unlike the static variant, this also clears the in-memory results and stick index. The stick
	 * index in preferences is written only on the next saveGameToPref.
	 */
	private void resetSession() {
		ivSticksResults = new int[MAX_STICKS];
		// if this flag is set to true a new game should be downloaded at the next
		// internet connection
		currentStick = 0;
		Pref.setPreference(R.string.moara_pref_stick_results_key2, ""); // must not contain any sticks
		Pref.setPreferenceBool(R.string.moara_pref_current_game_is_completed_key, true);
	}

	/**
	 * Read values from preferences: current stick, current question id and stick results (string of ints).
	 * If the saved question cannot be found in the json file the session is reset.
	 */
	@SuppressWarnings("ConstantConditions")
	private void tryToUnpackSavedSession() {
		// A stored index of 0 means no answers were given, so nothing else needs restoring.
		currentStick = Pref.getInt(R.string.moara_pref_current_stick_key2, 0); // the initialization must be done prior to exiting function
		// An index of MAX_STICKS or more is a finished round, so it starts over. resetSession sets
		// currentStick to 0, and the next line then returns.
		if (currentStick >= MAX_STICKS) resetSession();
		if (currentStick == 0) return;
		String currentMillDataId = Pref.get(R.string.moara_pref_current_millDataId_key);
		// The question is found by id in the cached file. If the file was replaced or deleted and
		// the id is gone, the half-played round is dropped.
		currentQuestion = loadQuestion(currentMillDataId);
		if (currentQuestion == null) {
			resetSession();
			return;
		}
		String results = Pref.get(R.string.moara_pref_stick_results_key2);
		if (results == null || results.length() == 0) return;
		// Parses, for example, "1|-1|0|0|0|" into [1,-1,0,0,0]. The loop stops early when fewer
		// values were saved than it would read.
		String[] resultAsStr = results.split("\\|");
		for (int i = 0; i <= currentStick; i++) {
			if (i >= resultAsStr.length) break;
			String h = resultAsStr[i];
			int value = Integer.valueOf(h);
			ivSticksResults[i] = value;
		}
	}

	/**
	 * Persists stick index, results and question id without touching the completed flag, so
	 * returning to the screen resumes the same round.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveGameToPref(null);
	}

	/**
	 * Computed from the formatter's current theme each call, not from the cached theme field.
	 */
	private int getAntiThemeHighlightColor() {
		return ThemeUtil.getAntiThemeHighlightColor(Common.getFormatter(getActivity()).getPreferences().getTheme());
	}

	private void setScoreNumbersAndImagesColor() {
		int color = getAntiThemeHighlightColor();
		tvMoaraTreasure.setTextColor(color);
		tvMoaraGamesWon.setTextColor(color);
		tvMoaraGamesLost.setTextColor(color);

		tvMoaraTreasure.setTypeface(
				Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
		tvMoaraGamesWon.setTypeface(
				Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
		tvMoaraGamesLost.setTypeface(
				Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());

		ivMoaraTreasure.setColorFilter(color);
		ivMoaraGamesWon.setColorFilter(color);
		ivMoaraGamesLost.setColorFilter(color);
		ivMoaraSeeDefinition.setColorFilter(color);

		// click on any of the 6 equivalent elements -> leaderboard
		ivMoaraTreasure.setOnClickListener(v -> _startActivityLeaderboard());
		ivMoaraGamesWon.setOnClickListener(v -> _startActivityLeaderboard());
		ivMoaraGamesLost.setOnClickListener(v -> _startActivityLeaderboard());
		tvMoaraTreasure.setOnClickListener(v -> _startActivityLeaderboard());
		tvMoaraGamesWon.setOnClickListener(v -> _startActivityLeaderboard());
		tvMoaraGamesLost.setOnClickListener(v -> _startActivityLeaderboard());
	}

	/**
	 * Reports a leaderboard event to the host, then opens the leaderboard under this game's key.
	 */
	private void _startActivityLeaderboard() {
		iCommunicationWithFragments.trackEventLeaderboard("Moara");
		Leaderboard.startActivity(getActivity(), "moara");
	}

	private void configureFooter() {
		
		setLevelGUI();
		btnMoaraLevel.setColorFilter(Common.getFormatter(getActivity()).getPreferences().getThemeAccentColor());
        btnMoaraLevel.setOnClickListener(ButtonAnimation.onStart(v -> askUserForLevel()));

		btnMoaraLeaderboard.setColorFilter(Common.getFormatter(getActivity()).getPreferences().getThemeAccentColor());
		btnMoaraLeaderboard.setOnClickListener(ButtonAnimation.onStart(v -> _startActivityLeaderboard()));
		// The leaderboard code decides whether its icon is visible.
		btnMoaraLeaderboard.setVisibility(Leaderboard.iconVisibility(global()));

	}

	/**
	 * Offers the four difficulty levels with the saved one preselected. A pick stores the level,
	 * updates the icon and moves straight to the next cached question without scoring the current
	 * one. The level only takes effect in the download URL, so questions of the new level appear
	 * after the cached list is used up.
	 */
	@SuppressWarnings("Convert2Lambda")
	private void askUserForLevel() {
		AlertDialog.Builder builder = ThemeUtil.createAlertDialogBuilder(getActivity());

		int checkedItem = Pref.getInt(R.string.moara_pref_game_level_key, 0);
		builder.setSingleChoiceItems(R.array.GameDifficultyArray4, checkedItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Pref.setPreferenceInt(R.string.moara_pref_game_level_key, which);
				setLevelGUI();
				moveToNextQuestionOrDownloadFile();
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.setCancelable(true);
		alert.setCanceledOnTouchOutside(true);
		alert.setTitle(R.string.game_level_difficulty_title);
		alert.show();
	}

	private void setLevelGUI() {
		// set icon level depending on the current level
		int level = Pref.getInt(R.string.moara_pref_game_level_key, 0);
		// The stored level both indexes GameDifficultyArray4 and selects the icon. A level outside
		// 0 to 3 ends in an exception here, so the array and this switch must stay in step.
		String difficultyText = getResources().getTextArray(R.array.GameDifficultyArray4)[level].toString();
		switch (level) {
			case 0:
				btnMoaraLevel.setImageResource(R.drawable.outline_accessible);
				break;
			case 1:
				btnMoaraLevel.setImageResource(R.drawable.outline_accessibility_new);
				break;
			case 2:
				btnMoaraLevel.setImageResource(R.drawable.outline_directions_walk);
				break;
			case 3:
				btnMoaraLevel.setImageResource(R.drawable.outline_directions_run);
				break;
			default:
				throw new RuntimeException("Moara. Unknown level: " + level);
		}
		// show the name of the correct level as the icon content description
		btnMoaraLevel.setContentDescription(difficultyText);
	}

	private void updateGUITreasureFromPref() {
		tvMoaraTreasure.setText(_scoreString(R.string.moara_pref_treasure_key));
	}

	// increases the local treasure scores (total and for the current level)
	private void increaseTreasure() {
		increaseInt(R.string.moara_pref_treasure_key);
		// The per-level counter follows the level at the moment of the call; an unknown level adds
		// only to the total.
		int level = Pref.getInt(R.string.moara_pref_game_level_key, 0);
		switch (level) {
			case 0:
				increaseInt(R.string.moara_pref_treasure_key_0);
				break;
			case 1:
				increaseInt(R.string.moara_pref_treasure_key_1);
				break;
			case 2:
				increaseInt(R.string.moara_pref_treasure_key_2);
				break;
			case 3:
				increaseInt(R.string.moara_pref_treasure_key_3);
				break;
			default:
		}
	}

	private void updateGUIGamesWonLostFromPref() {
		tvMoaraGamesWon.setText(_scoreString(R.string.moara_pref_games_won_key));
		tvMoaraGamesLost.setText(_scoreString(R.string.moara_pref_games_lost_key));
	}

	private void increaseInt(int prefKey) {
		// Every score change goes through the local score database in steps of one.
		global().scoreDatabase.increaseLocal(getActivity(), prefKey, 1L);
	}

	private void increaseGamesLost() {

		increaseInt(R.string.moara_pref_games_lost_key);
		// Same level split as increaseTreasure: the total always grows, and the per-level count
		// grows for levels 0 to 3.
		int level = Pref.getInt(R.string.moara_pref_game_level_key, 0);
		switch (level) {
			case 0:
				increaseInt(R.string.moara_pref_games_lost_key_0);
				break;
			case 1:
				increaseInt(R.string.moara_pref_games_lost_key_1);
				break;
			case 2:
				increaseInt(R.string.moara_pref_games_lost_key_2);
				break;
			case 3:
				increaseInt(R.string.moara_pref_games_lost_key_3);
				break;
			default:
		}
	}

	private void increaseGamesWonAndPublishEvent() {
		increaseInt(R.string.moara_pref_games_won_key);
		if (iCommunicationWithFragments != null) {
			// Read after the increment, so the event carries the new total; for example, 41 wins
			// become 42 and 42 is reported.
			long _games_won = _scoreLong(R.string.moara_pref_games_won_key);
			iCommunicationWithFragments.trackEventMoaraWin(_games_won);
		}
		int level = Pref.getInt(R.string.moara_pref_game_level_key, 0);
		switch (level) {
			case 0:
				increaseInt(R.string.moara_pref_games_won_key_0);
				break;
			case 1:
				increaseInt(R.string.moara_pref_games_won_key_1);
				break;
			case 2:
				increaseInt(R.string.moara_pref_games_won_key_2);
				break;
			case 3:
				increaseInt(R.string.moara_pref_games_won_key_3);
				break;
			default:
		}
	}

	private void setNewPreferences() {
		// -1 serves as a marker for a missing key; in that case level 0 is stored under the key
		// string.
		int value = Pref.getInt(R.string.moara_pref_game_level_key, -1);
		if (value == -1) Pref.setPreferenceInt(getResources().getString(R.string.moara_pref_game_level_key), 0);
	}

	private void resetIvSticksGUI() {
		// reuse the same logic to reset sticks...
		ivSticksResults = new int[MAX_STICKS];
		syncIvSticksGUI();
	}

	/**
	 * Sets each ivStick
	 *
	 */
	private void syncIvSticksGUI() {
		// Maps each result to a background: 0 gives the plain stick (tinted on dark themes), 1
		// gives teal and -1 gives red, with the light or dark variant chosen by the cached theme.
		// Any other value leaves the image as it was.
		for (int i = 0; i < MAX_STICKS; i++) {
			ImageView img = ivSticks[i];
			int valueResult = ivSticksResults[i];
			if (valueResult == 0) {
				img.setBackgroundResource(R.drawable.moara_stick);
				switch (theme) {
					case light:
					case light_contrast:
						break;
					case dark:
					case dark_contrast:
						img.setColorFilter(getAntiThemeHighlightColor());
						break;

				}

			} else if (valueResult == 1) {
				// correct
				switch (theme) {
					case light:
					case light_contrast:
						img.setBackgroundResource(R.drawable.moara_light_stick_teal);
						break;
					case dark:
					case dark_contrast:
						img.setBackgroundResource(R.drawable.moara_dark_stick_teal);
						break;
				}
			} else if (valueResult == -1) {
				// incorrect
				switch (theme) {
					case light:
					case light_contrast:
						img.setBackgroundResource(R.drawable.moara_light_stick_red);
						break;
					case dark:
					case dark_contrast:
						img.setBackgroundResource(R.drawable.moara_dark_stick_red);
						break;
				}
			}
		}
		setAccessibility();
	}

	private void initializeIvSticks() {
		// The five view ids map in order to indexes 0 to 4, matching MAX_STICKS.
		ivSticks = new ImageView[MAX_STICKS];
		ImageView s1 = (ImageView) getActivity().findViewById(R.id.ivMoaraStick1);
		ivSticks[0] = s1;
		ImageView s2 = (ImageView) getActivity().findViewById(R.id.ivMoaraStick2);
		ivSticks[1] = s2;
		ImageView s3 = (ImageView) getActivity().findViewById(R.id.ivMoaraStick3);
		ivSticks[2] = s3;
		ImageView s4 = (ImageView) getActivity().findViewById(R.id.ivMoaraStick4);
		ivSticks[3] = s4;
		ImageView s5 = (ImageView) getActivity().findViewById(R.id.ivMoaraStick5);
		ivSticks[4] = s5;
	}

	/**
	 * A tap does one of two things. While answers are hidden it scores the tapped row; once
	 * definitions are shown, the next tap anywhere advances to the next question.
	 */
	protected void configureList() {

		list.setFocusable(true);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setClickable(true);
		list.setFocusableInTouchMode(true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				try {
					// this value might be > MAX_STICKS after the stick results have been reset (when skipping a question)
					// this needs to be called right before applying next stick!!!
					if (currentStick >= MAX_STICKS) {
						currentStick = 0;
						resetIvSticksGUI();
					}
					if (listShowsAnswers) {
						// The list stays disabled until createGameFromDownloadedText shows the
						// next question and re-enables it.
						list.setEnabled(false);
						moveToNextQuestionOrDownloadFile();
						listShowsAnswers = false;
						return;
					}

					if (!listShowsAnswers) listShowsAnswers = true;

					// immediately save that that game is over on button click
					saveGameToPref(true);

					// An empty answer list only shows a short message and returns.
					// listShowsAnswers and the completed flag are already set by then.
					if (listOfAnswerHolder == null || listOfAnswerHolder.size() == 0) {
						Toast
								.makeText(getActivity(),
										"should never happen list " + list + " size "
												+ (listOfAnswerHolder == null ? "null" : listOfAnswerHolder.size()),
										Toast.LENGTH_SHORT).show();
						return;
					}

					// SHOW ALL DEFINITIONS
					showTermsForOtherDefinitions(list, listOfAnswerHolder);

					// show the icon that opens the definition of the word
					showSeeDefinitionIcon();

					// getChildAt counts visible rows, so position and child index match while the
					// whole list fits on screen.
					if (listOfAnswerHolder.get(position).isCorrect) {
						// set to 1 this iv drawable

						ivSticksResults[currentStick] = 1;

						View clickedView = parent.getChildAt(position);
						setCorrectAnswerColor(clickedView, true);

						final View viewAnswerLetter = clickedView.findViewById(R.id.tvMoaraListLetter);
						viewAnswerLetter.setContentDescription(getResources().getString(R.string.moara_answer_correct_accessibility) + ((TextView) clickedView.findViewById(R.id.tvMoaraListLetter)).getText());

						playGameSound(true);
						increaseGamesWonAndPublishEvent();

					} else {
						ivSticksResults[currentStick] = -1;

						// set incorrect item background color
						View clickedView = parent.getChildAt(position);
						setCorrectAnswerColor(clickedView, false);

						final View viewAnswerLetter = clickedView.findViewById(R.id.tvMoaraListLetter);
						viewAnswerLetter.setContentDescription(getResources().getString(R.string.moara_answer_incorrect_accessibility) + ((TextView) clickedView.findViewById(R.id.tvMoaraListLetter)).getText());

						// highlight the correct item
						View correctAnswerView = parent.getChildAt(listOfAnswerHolder.get(0).correctIndex);
						setCorrectAnswerColor(correctAnswerView, true);

						final View viewCorrectAnswerLetter = correctAnswerView.findViewById(R.id.tvMoaraListLetter);
						viewCorrectAnswerLetter.setContentDescription(getResources().getString(R.string.moara_answer_correct_accessibility) + ((TextView) correctAnswerView.findViewById(R.id.tvMoaraListLetter)).getText());

						playGameSound(false);
						increaseGamesLost();

					}

					// touch scores GUI
					updateGUIGamesWonLostFromPref();
					syncIvSticksGUI();
					setAccessibility();

					// last step
					currentStick++;
					// After the fifth answer, the index goes from 4 to 5 and the round ends. It
					// stays at 5 until the next tap resets it at the top of this handler or
					// startNewGame sets it to 0.
					if (currentStick >= MAX_STICKS) {
						endOfStickGame();
					}

				} catch (Exception ex) {
					// Exceptions from the handler are logged and swallowed rather than propagated
					// to the list.
					ex.printStackTrace();
					Out.ex(ex);
				}
			}

			// The icon sends the word's displayed text to the host, which also includes the debug
			// index suffix when debug information is on.
			private void showSeeDefinitionIcon() {
				ivMoaraSeeDefinition.setVisibility(View.VISIBLE);
				ivMoaraSeeDefinition.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (iCommunicationWithFragments != null) {
							iCommunicationWithFragments.gotoDexAndSearchWordFromFragment(tvMoaraWord.getText().toString());
						}
					}
				});
			}

			// Rewrites each row as its definition followed by its word, so "text." becomes "text -
			// word". Replacing href with h leaves anchors without targets, and fromHtml then
			// flattens the markup to plain text.
			private void showTermsForOtherDefinitions(ListView list2,
													  ArrayList<AnswerHolder> listOfAnswerHolder) {
				for (int i = 0; i < list2.getCount(); i++) {

					// Load definition fragment and display the definitions
					TextView t = (TextView) list2.getChildAt(i).findViewById(R.id.tvMoaraListAnswer);

					AnswerHolder answer = listOfAnswerHolder.get(i);
					boolean isCorrect = answer.isCorrect;

					// show each definition followed by its word
					String finalAnswer = answer.html;
					if (finalAnswer.endsWith(".")) {
						finalAnswer = finalAnswer.substring(0, finalAnswer.length() - 1);
					}
					finalAnswer = finalAnswer.trim() + " - " + answer.word;
					finalAnswer = finalAnswer.replace("href", "h"); // disable links
					t.setText(Html.fromHtml(finalAnswer).toString());
				}
			}

		});
	}

	/**
	 * call this only when the game is over.
	 */
	private void endOfStickGame() {
		// Check if game is won
		for (int j = 0; j < ivSticksResults.length; j++) {
			// Any -1 returns without the win sound, since the loss sound already played when that
			// answer was given. A round with no wrong answers plays the win sound.
			int valueResult = ivSticksResults[j];
			if (valueResult != 1) {
				if (valueResult == -1) {
					// the loss of a game is played in the playGameSound
					return;
				}
			}
		}

		playSoundIfPossible(Sounds.SOUND_YOU_WIN);

		// animateScore returns at once unless getBonusType is 1, so both the animation and the
		// dialog need all five sticks correct.
		animateScore();
		// If won (getBonusType() == 1), show game over banner
		if (getBonusType() == 1) {
			showGameOverDialog();
		}
	}

	private void setGameOverFontForTextView(View dialogView, int textViewId) {
		// A failure to load the asset font is printed, and the text keeps its current font.
		try {
			TextView textView = (TextView) (dialogView.findViewById(textViewId));
			textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/curse_casual.ttf"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setGameOverCongratulationsText(View dialogView) {
		// randomly pick one of the congratulations words
		TextView congratsTextView = (TextView) (dialogView.findViewById(R.id.tvMoaraGameOverText));
		// Splits a comma-separated string resource and trims spaces around the commas, so "A, B
		// ,C" gives three options. One is picked at random and "!" is appended.
		String[] congratulationsOptions = getResources().getString(R.string.game_congratulations).split("\\s*,\\s*");
		Random r = new Random();
		int congratulationsOptionIndex = r.nextInt(congratulationsOptions.length);
		congratsTextView.setText(congratulationsOptions[congratulationsOptionIndex] + "!");
	}

	/**
	 * Both the positive button and cancelling (for example, back) call startNewGame. Outside
	 * touches do not dismiss the dialog, so every way of closing it set up here starts the next
	 * round.
	 */
	private void showGameOverDialog() {
		// set a game over message
		AlertDialog.Builder builder = ThemeUtil.createAlertDialogBuilder(getActivity());
		LayoutInflater li = getActivity().getLayoutInflater();

		View dialogView = li.inflate(R.layout.layout_moara_game_over, null);
		setGameOverFontForTextView(dialogView, R.id.tvMoaraGameOverText);
		setGameOverFontForTextView(dialogView, R.id.tvMoaraGameOverBonusText);
		setGameOverFontForTextView(dialogView, R.id.tvMoaraGameOverBonusX);
		setGameOverFontForTextView(dialogView, R.id.tvMoaraGameOverBonus1);
		setGameOverCongratulationsText(dialogView);

		// set view to display a message
		builder.setView(dialogView);

		builder.setPositiveButton(R.string.game_next_challenge, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				startNewGame();
			}
		});

		// If the dialog is canceled (e.g. back button is pressed), interpret that as "next round"
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				startNewGame();
			}
		});

		AlertDialog alert = builder.create();
		alert.setCancelable(true);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	private void startNewGame() {
		// GO TO NEW GAME
		currentStick = 0;
		resetIvSticksGUI();
		saveGameToPref(false);
		moveToNextQuestionOrDownloadFile();
		setAccessibility();
	}

	private void animateScore() {
		// For an all-correct round, the sticks row slides right for one second while the treasure
		// text shows "+1" and drops in, with the list disabled meanwhile. Treasure is only
		// incremented and redrawn when the drop-in ends, which replaces "+1" with the new total.
		if (getBonusType() == 0) return;
		list.setEnabled(false); // re-enabled when the sticks animation ends
		final Animation animSlideInRight = AnimationUtils.loadAnimation(getActivity(), R.anim.game_slide_in_top);
		animSlideInRight.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// when the game is over
				increaseTreasure();
				updateGUITreasureFromPref();

				long treasure = global().scoreDatabase
						.getLocalBalance(getActivity(), R.string.moara_pref_treasure_key);
				if (treasure >= RATE_APP_AFTER_X_COINS) {
					if (iCommunicationWithFragments != null) {
						iCommunicationWithFragments.showDialogIfPossible_RateApp();
					}
				}
			}
		});
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthDisplayMetrics = metrics.widthPixels;
		int ivGamesWon = ivMoaraGamesWon.getWidth();
		int tvGamesWon = tvMoaraGamesWon.getWidth();
		int ivGamesLost = ivMoaraGamesLost.getWidth();
		int tvGamesLost = tvMoaraGamesLost.getWidth();
		int ivTreasure = ivMoaraTreasure.getWidth();
		int tvTreasure = tvMoaraTreasure.getWidth();

		int ivMoaraStick1 = ivSticks[0].getWidth();
		int sticksHalfWidth = ivSticks[0].getWidth() * MAX_STICKS / 2;
		int startPosition = getActivity().findViewById(R.id.vMoaraBetweenStickAndScore).getWidth();

		// Moves from x offset 0 to the spacer's width in pixels, so a 120-pixel spacer gives a
		// 120-pixel shift while y stays fixed. Without fillAfter, the row returns to its place
		// when the animation ends.
		final Animation animSlideOut = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.ABSOLUTE, startPosition,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f
		);

		animSlideOut.setDuration(1000);
		animSlideOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				list.setEnabled(true); // touch will re-enable
			}
		});
		layoutMoaraSticks.startAnimation(animSlideOut);

		tvMoaraTreasure.setText("+1");
		tvMoaraTreasure.startAnimation(animSlideInRight);
		setAccessibility();
	}

	private void playGameSound(boolean positiveSoundIfTrue) {
		if (positiveSoundIfTrue) {
			playSoundIfPossible(Sounds.SOUND_GOOD_CHAR);
		} else {
			playSoundIfPossible(Sounds.SOUND_WRONG_CHAR);
		}
	}

	private void playSoundIfPossible(int soundId) {

		// The sound preference is read on each call, so changing it takes effect at the next
		// sound.
		boolean moaraSounds = Common.getFormatter(getActivity())
				.getPreferences().getMoaraSounds();
		if (!moaraSounds) return;

		getSounds().playSound(soundId);
	}

	void setCorrectAnswerColor(View clickedView, boolean isCorrect) {
		// Set background for CLICKED VIEW
		final int green = 0xcc34aa92;
		final int red = 0xcced5931;
		int color = (isCorrect ? green : red);

		clickedView.setBackgroundResource(R.drawable.round_rect_shape);
		ThemeUtil.setBackgroundColorForDrawableShape(clickedView, color);

		TextView textView = (TextView) clickedView.findViewById(R.id.tvMoaraListAnswer);
		textView.setTextColor(0xffffffff);
		TextView textViewLetter = (TextView) clickedView.findViewById(R.id.tvMoaraListLetter);
		textViewLetter.setTextColor(0xffffffff);
		textViewLetter.setBackgroundResource(R.drawable.game_round_drawable_white);
	}

	void reinitializeListAdapter() {
		// clear adapter
		ArrayList<AnswerHolder> list = new ArrayList<>();
		reinitializeListAdapter(list);
	}

	private void reinitializeListAdapter(List<AnswerHolder> list) {
		answersAdapter = new AnswersAdapter(getActivity(), R.layout.layout_moara_list, list == null ? new ArrayList<>()
				: list, this);
		this.list.setAdapter(answersAdapter);

		// hide the see definition icon
		ivMoaraSeeDefinition.setVisibility(View.GONE);
		if (list != null && list.size() > 0) {
			final TextView word = (TextView) getActivity().findViewById(R.id.tvMoaraWord);
			// All holders of a question share correctWord, so the first one gives the word. With
			// debug information on, the 1-based correct row is appended; for example, correctIndex
			// 2 shows " 3".
			word.setText(list.get(0).correctWord);
			word.setTextColor(ThemeUtil.getThemeAccentColor(getActivity()));
			word.setTypeface(Common.getFormatter(getActivity()).getPreferences()
					.getFontFamilyTypeface(), Typeface.BOLD);
			if (currentQuestion != null) {
				if (iCommunicationWithFragments != null) {
					if (iCommunicationWithFragments.showDebugInformation()) {
						word.setText(word.getText() + " " + (currentQuestion.list.get(0).correctIndex + 1));
					}
				}
			}
		}

		// Every adapter reset returns the list to answer mode, where the next tap scores.
		listShowsAnswers = false;
	}

	@Override
	public void setViewValueForAnswer(View view, AnswerHolder answerHolder) {
		// Fills one row: a letter badge from currentIndex, badge colors from the cached theme, and
		// the definition as plain text with links disabled.
		ThemeUtil.setBackgroundColorForDrawableShapeToPrimary((LinearLayout) view.findViewById(R.id.llMoaraListParent));

		TextView textView = (TextView) view.findViewById(R.id.tvMoaraListLetter);
		Typeface font = Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface();
		textView.setTypeface(font);
		// 97 is the code of 'a', so index 0 shows "a" and index 2 shows "c".
		textView.setText("" + ((char) (97 + answerHolder.currentIndex)));

		int drawableResource;
		switch (theme) {

			// Change color of letters depending on the theme
			case light:
			case light_contrast:
				drawableResource = R.drawable.game_round_drawable_black;
				textView.setTextColor(0xff000000);
				break;
			case dark:
			case dark_contrast:
				drawableResource = R.drawable.game_round_drawable_white;
				textView.setTextColor(0xffffffff);
				break;
			default:
				// A resource id of 0 makes setBackgroundResource remove the badge background.
				drawableResource = 0;
				break;
		}

		int fontSize = Common.getFormatter(getActivity()).getPreferences().getFontSize();
		// Tablets get answer text 4 sp larger, so a font size of 16 becomes 20.
		int sizeToApplyToAnswer = (DeviceUtils.isTablet(getActivity()) ? fontSize + 4 : fontSize);
		textView.setBackgroundResource(drawableResource);

		TextView textView1 = (TextView) view.findViewById(R.id.tvMoaraListAnswer);
		String finalAnswer = answerHolder.html;
		finalAnswer = finalAnswer.replace("href", "h"); // disable links
		textView1.setText(Html.fromHtml(finalAnswer).toString());
		textView1.setTextSize(sizeToApplyToAnswer);
		textView1.setTypeface(font);

	}


    public int getBonusType() {
        // Each entry is -1, 0 or 1, so the sum reaches MAX_STICKS only when all five are 1. For
        // example, [1,1,1,1,-1] sums to 3 and gives 0.
        int sum = 0;
        for (int j : ivSticksResults) {
            sum += j;
        }
        if (sum == MAX_STICKS) {
            return 1;
        } else {
            return 0;
        }
    }

	private void downloadQuestionsFile() {
		// Plays the page-turn sound, then starts the async task, which checks connectivity before
		// fetching.
		playSoundIfPossible(Sounds.SOUND_PAGE_TURN);
		DownloadAnswer downloadAnswer = new DownloadAnswer();
		downloadAnswer.execute();
	}

	private Question getNextQuestionToShowWithoutGoingToInternet(boolean moveNextAndSave, boolean resumeFromTheBeggining) {
		// There are two sources. With resume set and an unfinished game, the exact saved question
		// is loaded by id; otherwise the question after the saved id in the cached file is taken.
		// moveNextAndSave affects only the second path, and a JSON parse error there is printed
		// and yields null.
		Question q = null;
		boolean currentGameIsCompleted = Pref.getBoolean(R.string.moara_pref_current_game_is_completed_key);
		String currentMillDataId = Pref.get(R.string.moara_pref_current_millDataId_key);
		if (resumeFromTheBeggining && !currentGameIsCompleted &&
				currentMillDataId != null && currentMillDataId.length() > 0) {
			// it is better to read the question where it stopped in case the exit has not been proper
			// Load from file exactly that question (because don't know on which size list is located)
			q = loadQuestion(currentMillDataId);
		}
		if (q == null) {
			// read from string json - the next question to be displayed
			try {
				q = readFromJsonNextQuestion(moveNextAndSave);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return q;
	}

	/**
	 * Running on UI thread.
	 */
	private boolean createGameFromDownloadedText(Exception ex, boolean resumeFromTheBeggining) {
		// A download exception goes straight to the error view. Otherwise the next question is
		// taken with saving enabled, marked not completed, and shown.
		if (ex != null) {
			showErrorMessage(R.string.unexpected_exception_retry, ex);
		} else {
			try {
				// read json if string from arguments is not blank
				Question q = getNextQuestionToShowWithoutGoingToInternet(true, resumeFromTheBeggining);
				if (q != null) {
					Pref.setPreferenceBool(R.string.moara_pref_current_game_is_completed_key, false);
					currentQuestion = q;
					if (iCommunicationWithFragments != null) {
						if (iCommunicationWithFragments.showDebugInformation()) {
							Out.d(q.toString());
						}
					}
					// A new list of the same holders, shared by the adapter and the click handler.
					listOfAnswerHolder = new ArrayList<>(q.list);
					reinitializeListAdapter(listOfAnswerHolder);
					clearErrorMessage();
					// Re-enables the list that the click handler disabled while advancing.
					list.setEnabled(true);
					return true;
				} else {
					// ex is null on this path, so only the message is shown.
					showErrorMessage(R.string.unexpected_exception_retry, ex);
				}
			} catch (Exception e) {
				Out.ex(e);
				showErrorMessage(R.string.unexpected_exception_retry, ex);
			}
		}
		return false;
	}

	private void clearErrorMessage() {
		list.setVisibility(View.VISIBLE);
		tvMoaraWord.setVisibility(View.VISIBLE);

		tvMoaraDownloadError.setVisibility(View.GONE);
		btnMoaraRetry.setVisibility(View.GONE);
	}

	private void showErrorMessage(int stringId, Exception ex) {
		// Hides the question views and shows the message, with any exception text after a blank
		// line. The retry listener is replaced on each call and re-runs the download.
		list.setVisibility(View.GONE);
		tvMoaraWord.setVisibility(View.GONE);
		ivMoaraSeeDefinition.setVisibility(View.GONE);

		tvMoaraDownloadError.setText(stringId);
		if (ex != null) {
			tvMoaraDownloadError.setText(
					tvMoaraDownloadError.getText() + "\n\n" + ex);
		}
		tvMoaraDownloadError.setTextSize(
				Common.getFormatter(getActivity()).getPreferences().getFontSize());
		tvMoaraDownloadError.setTypeface(
				Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
		btnMoaraRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.game_scale_down_and_up_fill_after);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation anim) {
					}

					@Override
					public void onAnimationRepeat(Animation anim) {

					}

					@Override
					public void onAnimationEnd(Animation anim) {
						btnMoaraRetry.clearAnimation();
					}
				});
				v.startAnimation(anim);
				downloadQuestionsFile();
			}
		});
		tvMoaraDownloadError.setVisibility(View.VISIBLE);
		btnMoaraRetry.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the next question from the saved file or downloads a new file.
	 * Reads the whole file from storage each time.
	 */
	private void moveToNextQuestionOrDownloadFile() {
		try {
			// Peeks without saving. If a next question exists, createGameFromDownloadedText reads
			// the file again and saves the id. When the saved id is the last in the file, the peek
			// gives null and a new download starts.
			Question q1 = readFromJsonNextQuestion(false);
			if (q1 != null) createGameFromDownloadedText(null, false);
			else downloadQuestionsFile();
		} catch (JSONException e) {
			Out.ex(e);
			// A parse error shows the error view and deletes the cache file, so the next attempt
			// finds no file and downloads again.
			createGameFromDownloadedText(e, false);
			// file is not readable
			FileUtil.deleteFile(getActivity(), fileNameMoaraJsonFromDexonline);
		}
	}

	private Question loadQuestion(String millDataId) {
		// Linear search by id in the freshly parsed file. Returns null when the file is missing,
		// empty or unparsable, or when the id is absent.
		String json = FileUtil.readFromFile(getActivity(), fileNameMoaraJsonFromDexonline);
		ArrayList<Question> listQuestions;
		if (json != null && !json.equals("")) {
			try {
				listQuestions = readFromJsonIntoListOfQuestions(json);
			} catch (JSONException e) {
				Out.ex(e);
				return null;
			}
			if (listQuestions != null && listQuestions.size() != 0) {
				for (Question question : listQuestions) {
					if (question.millDataId.equals(millDataId)) return question;
				}
			}
		}
		return null;
	}

	/**
	 * @param moveNextAndSave - if true save the millDataId of the returned question
	 */
	private Question readFromJsonNextQuestion(boolean moveNextAndSave) throws JSONException {
		String json = FileUtil.readFromFile(getActivity(), fileNameMoaraJsonFromDexonline);
		ArrayList<Question> listQuestions;
		Question question = null; // default

		if (json != null && !json.equals("")) {
			listQuestions = readFromJsonIntoListOfQuestions(json);
			if (listQuestions != null && listQuestions.size() != 0) {

				String currentMillDataId = Pref.get(R.string.moara_pref_current_millDataId_key);
				if (currentMillDataId != null && currentMillDataId.length() > 0) {
					// find it in the sequence of questions
					// and return the one after it
					boolean foundPrevious = false;
					for (Question questionHere : listQuestions) {
						if (foundPrevious) {
							question = questionHere;
							break;
						}
						if (questionHere.millDataId.equals(currentMillDataId)) {
							foundPrevious = true;
						}
					}
					if (!foundPrevious) {
						// reset the session start from the top
						question = listQuestions.get(0);
					}
				} else {
					question = listQuestions.get(0);
				}
			}
		}
		// Only a question that passes isValidQuestion is saved and returned; anything else yields
		// null.
		if (isValidQuestion(question)) {
			if (moveNextAndSave) {
				// otherwise the list may be the same
				Pref.setPreference(R.string.moara_pref_current_millDataId_key, question.millDataId);
			}
			return question;
		}
		return null;
	}

	private boolean isValidQuestion(Question question) {
		// Rejects null and questions without answers, and compares the first holder's correctIndex
		// with the answer count.
		return question != null && question.list.size() > 0 && question.list.get(0).correctIndex <= question.list.size();
	}

	/**
	 * Expects an array of objects with millDataId, answer (the 0-based index of the correct
	 * choice) and choices, each with word and html. Missing keys or an out-of-range answer index
	 * throw JSONException, while an empty id throws RuntimeException instead.
	 */
	private ArrayList<Question> readFromJsonIntoListOfQuestions(String json) throws JSONException {
		if (json == null || json.equals("")) return null;

		ArrayList<Question> returnValue = new ArrayList<>();

		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i); // question object
			String millDataId = object.getString("millDataId");
			if (millDataId == null || millDataId.length() == 0) {
				throw new RuntimeException("readFromJsonIntoListOfQuestions: millDataId cannot be null");
			}
			int correctAnswer = object.getInt("answer"); // index of correct answer (0 based)
			JSONArray choices = object.getJSONArray("choices");
			JSONObject correctChoice = choices.getJSONObject(correctAnswer);

			String correctWord = correctChoice.getString("word");

			ArrayList<AnswerHolder> arrayList = new ArrayList<>();
			for (int j = 0; j < choices.length(); j++) {
				JSONObject jsonObject = choices.getJSONObject(j);
				String word = jsonObject.getString("word");
				String html = jsonObject.getString("html");
				// make html smaller by removing unnecessary spaces
				while (html.contains("\n")) html = html.replace("\n", " ");
				while (html.contains("  ")) html = html.replace("  ", " ");

				// Each holder carries the question-level data (id, correct index and correct word)
				// plus its own index, word, html and correctness flag.
				arrayList.add(new AnswerHolder(millDataId, correctAnswer, correctWord, j, word, html, correctAnswer == j));
			}

			Question question = new Question(millDataId, arrayList);
			returnValue.add(question);
		}
		return returnValue;
	}

	private long _scoreLong(int resourceId) {
		return global().scoreDatabase.getLocalBalance(getActivity(), resourceId);
	}

	private String _scoreString(int resourceId) {
		return "" + global().scoreDatabase.getLocalBalance(getActivity(), resourceId);
	}

	private Sounds getSounds() {

		// Created on first use and kept for the life of this fragment instance.
		if (sounds == null) {
			sounds = new Sounds(getActivity());
		}
		return sounds;
	}

	/**
	 * onPreExecute checks connectivity on the UI thread and cancels with an error message when
	 * offline. doInBackground fetches the JSON text for the current level and keeps any exception
	 * in ex. AsyncTask calls onPostExecute only when not cancelled, and it saves state, writes the
	 * cache, hides the spinner and builds the game.
	 */
	private class DownloadAnswer extends AsyncTask<Void, Void, Void> {
		String json;
		Exception ex;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				int level = Pref.getInt(R.string.moara_pref_game_level_key, 0);
				// The stored level goes into the request as a query parameter.
				json = NetUtils.downloadTextFromUrl("https://dexonline.ro/ajax/mill.php?d=" + level);
			} catch (Exception e) {
				e.printStackTrace();
				Out.ex(e);
				ex = e;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!NetUtils.isConnected(getActivity())) {
				showErrorMessage(R.string.no_internet_retry, null);
				cancel(true);
				return;
			}

			pbMoara.post(new Runnable() {
				@Override
				public void run() {
					pbMoara.setVisibility(View.VISIBLE);
				}
			});
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Marks the game not completed before the downloaded text replaces the cache file.
			saveGameToPref(false);
			try {
				// Save downloaded json to file
				FileUtil.writeString(getActivity(), fileNameMoaraJsonFromDexonline, json);
				pbMoara.post(new Runnable() {
					@Override
					public void run() {
						pbMoara.setVisibility(View.GONE);
					}
				});
				createGameFromDownloadedText(ex, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
