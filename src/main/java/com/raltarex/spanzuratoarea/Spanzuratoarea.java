/*
 * Runs a hangman word game as an Android fragment: a word drawn from the word database is shown as
 * letter boxes, and the player taps an on-screen QWERTY keyboard whose letters are matched against
 * the word while ignoring the listed diacritics. The game state lives in the current-word fields
 * and is written through Pref after each change and on pause, so onViewCreated can rebuild the
 * screen from it with constructGame. A tap flows through onKeyboardButtonClicked, which records a
 * hit or a miss, updates the word and the gallows image, and calls onGameOver once the end checks
 * pass. onGameOver updates the score counters and opens a dialog whose buttons and cancel path
 * call startNewGame.
 */
package com.raltarex.spanzuratoarea;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.selnerix.DeviceUtils;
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

import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * onViewCreated must run before any game method, because it looks up every view, restores the
 * saved session and opens dbSpanzuratorea, which getNewWordIfNotAvailable reads from.
 */
public final class Spanzuratoarea extends FragmentBase {

    /**
     * Compared in the game-over dialog with the player's running treasure total, not with the
     * coins of one game; at 20 or more, pressing next challenge asks the activity to show its
     * rate-app dialog.
     */
    private static final int RATE_APP_AFTER_X_COINS = 20;

    /**
     * Used by raiseLetterClickAnimation to delay hiding a pressed key until its animation duration
     * has passed.
     */
    private Handler handler = new Handler();
    /**
     * Created lazily by getSounds on first use, so it stays null until a sound is played.
     */
    private Sounds sounds;
    /**
     * Set in onViewCreated only when the host activity implements the interface, so it may stay
     * null; the game-over and win paths check for that before calling it.
     */
    private ICommunicationWithFragments iCommunicationWithFragments;
    private Themes theme;

    /**
     * Word source, opened again for each created view and closed in onDestroy.
     */
    private DbSpanzuratorea dbSpanzuratorea;

    /**
     * Word being played, kept with its diacritics. An empty string means no word is active, and
     * getNewWordIfNotAvailable then draws one; an empty word also counts as fully guessed, because
     * singleChars gives one empty piece that every string contains.
     */
    private String currentWord;
    /**
     * Letters revealed so far, appended in lower case and sometimes without diacritics; order does
     * not matter and repeats are harmless, since lookups go through wordContainsWithDia. Letters
     * removed by the bomb are appended here too, so that a rebuilt keyboard keeps them hidden even
     * though they are not in the word.
     */
    private String currentWordLettersGuessed;
    /**
     * Wrong letters in the order they were tapped; its length is the miss count that picks the
     * gallows frame and decides a loss.
     */
    private String currentWordLettersMissed;
    /**
     * Each helper counter is 0 or 1 per word: the click handlers set it to 1 and refuse further
     * use, and resetGameVars puts it back to 0.
     */
    private int currentWordBombsUsed;
    private int currentWordHintsUsed;
    private int currentWordDefinitionsUsed;
    /**
     * Level index 0 to 3 chosen in the level dialog; levels 0 and 1 reveal the last letter as well
     * as the first, and the value is saved under the same key that setLevelGUI and the score
     * counters read.
     */
    private int difficulty;
    private ImageView ivSpanzuratoareaHint;
    private ImageView ivSpanzuratoareaBomb;
    private ImageView ivSpanzuratoareaDefinition;
    private ImageView ivSpanzuratoareaSpanzuratoarea;
    /**
     * Holds one TextView per character of currentWord, in the same order, so revealGuessedLetter
     * and onHintPressed can use a child's index as an index into currentWord.
     */
    private LinearLayout layoutSpanzuratoareaWord;

    /**
     * Each key is a TextView whose visibility shows whether the letter is still available and
     * whose tag marks it as already pressed.
     */
    private LinearLayout layoutSpanzuratoareaKeyboardLine1;
    private LinearLayout layoutSpanzuratoareaKeyboardLine2;
    private LinearLayout layoutSpanzuratoareaKeyboardLine3;

    private TextView tvSpanzuratoareaGamesWon;
    private ImageView ivSpanzuratoareaGamesWon;
    private TextView tvSpanzuratoareaGamesLost;
    private ImageView ivSpanzuratoareaGamesLost;
    private TextView tvSpanzuratoareaTreasure;
    private ImageView ivSpanzuratoareaTreasure;
    private ImageView btnSpanzuratoareaLevel;
    private ImageView btnSpanzuratoareaLeaderboard;

    /**
     * The game is lost once more wrong answers than this were given
     */
    private final int MAX_RETRIES = 5;

    /**
     * Upper bound on how many absent letters one bomb removes; fewer are removed when fewer
     * candidates remain.
     */
    private final int NUMBER_OF_LETTERS_EXPLODED_BY_BOMB = 4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_spanzuratoarea, container, false);
    }

    private final String className = "Spanzuratoarea";

    /**
     * Loads the default values declared in the preferences XML before the view and its settings
     * are read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, true);
    }

    /**
     * Saving here keeps an unfinished word when the screen is left, and tryToUnpackSavedSession
     * reads it back on the next view.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveGameToPref();
    }

    /**
     * Closes the word database opened in onViewCreated.
     */
    @Override
    public void onDestroy() {
        if (dbSpanzuratorea != null) {
            dbSpanzuratorea.close();
        }
        super.onDestroy();
    }

    /**
     * The order matters: views are looked up first, then the saved session is unpacked so the
     * string fields are not null, then the database is opened, and only then may constructGame
     * draw a word and build the board.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() instanceof ICommunicationWithFragments) {
            iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();
        }

        // Installs a formatter built from the stored preferences, so the font and theme read below
        // come from the current settings.
        Common.setFormatter(Common.readPreferencesIntoFormatter(getActivity(), Pref, true));

        ((TextView) getActivity().findViewById(R.id.tvSpanzuratoareaTitle)).setTypeface(
                Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

        theme = Common.getFormatter(getActivity()).getPreferences().getTheme();

        // Stores level 0 when no level was saved yet, before configureFooter and the session read
        // use that key.
        setNewPreferences();
        ivSpanzuratoareaSpanzuratoarea = (ImageView) getActivity().findViewById(R.id.ivSpanzuratoareaSpanzuratoarea);

        layoutSpanzuratoareaWord = (LinearLayout) getActivity().findViewById(R.id.layoutSpanzuratoareaWord);

        layoutSpanzuratoareaKeyboardLine1 = (LinearLayout) getActivity().findViewById(R.id.layoutSpanzuratoareaKeyboardLine1);
        layoutSpanzuratoareaKeyboardLine2 = (LinearLayout) getActivity().findViewById(R.id.layoutSpanzuratoareaKeyboardLine2);
        layoutSpanzuratoareaKeyboardLine3 = (LinearLayout) getActivity().findViewById(R.id.layoutSpanzuratoareaKeyboardLine3);

        tvSpanzuratoareaTreasure = (TextView) getActivity().findViewById(R.id.tvSpanzuratoareaTreasure);
        ivSpanzuratoareaTreasure = (ImageView) getActivity().findViewById(R.id.ivSpanzuratoareaTreasure);

        tvSpanzuratoareaGamesWon = (TextView) getActivity().findViewById(R.id.tvSpanzuratoareaGamesWon);
        ivSpanzuratoareaGamesWon = (ImageView) getActivity().findViewById(R.id.ivSpanzuratoareaGamesWon);

        tvSpanzuratoareaGamesLost = (TextView) getActivity().findViewById(R.id.tvSpanzuratoareaGamesLost);
        ivSpanzuratoareaGamesLost = (ImageView) getActivity().findViewById(R.id.ivSpanzuratoareaGamesLost);

        ivSpanzuratoareaHint = (ImageView) getActivity().findViewById(R.id.ivSpanzuratoareaHint);
        ivSpanzuratoareaBomb = (ImageView) getActivity().findViewById(R.id.ivSpanzuratoareaBomb);
        ivSpanzuratoareaDefinition = (ImageView) getActivity().findViewById(R.id.ivSpanzuratoareaDefinition);
        btnSpanzuratoareaLevel = (ImageView) getActivity().findViewById(R.id.btnSpanzuratoareaLevel);
        btnSpanzuratoareaLeaderboard = (ImageView) getActivity().findViewById(R.id.btnSpanzuratoareaLeaderboard);

        configureFooter();

        // Must come before constructGame, which reads currentWordLettersMissed and calls length on
        // it.
        tryToUnpackSavedSession();

        // The view can be created again for the same fragment instance, so a database left from an
        // earlier view is closed before a new one replaces it.
        if (dbSpanzuratorea != null) {
            dbSpanzuratorea.close();
        }
        dbSpanzuratorea = new DbSpanzuratorea(getActivity());

        constructGame();
        setAccessibility();
    }

    /**
     * Each score label and its icon get the same description, a spoken label followed by the
     * current local balance; it must run again after scores change, as onGameOver does.
     */
    private void setAccessibility() {
        tvSpanzuratoareaTreasure.setContentDescription(
                getResources().getString(R.string.game_treasure_accessibility) +
                        " " + _scoreString(R.string.spanzuratoarea_pref_treasure_key));
        ivSpanzuratoareaTreasure.setContentDescription(
                getResources().getString(R.string.game_treasure_accessibility) +
                        " " + _scoreString(R.string.spanzuratoarea_pref_treasure_key));
        tvSpanzuratoareaGamesWon.setContentDescription(
                getResources().getString(R.string.game_games_won_accessibility) +
                        " " + _scoreString(R.string.spanzuratoarea_pref_games_won_key));
        ivSpanzuratoareaGamesWon.setContentDescription(
                getResources().getString(R.string.game_games_won_accessibility) +
                        " " + _scoreString(R.string.spanzuratoarea_pref_games_won_key));
        tvSpanzuratoareaGamesLost.setContentDescription(
                getResources().getString(R.string.game_games_lost_accessibility) +
                        " " + _scoreString(R.string.spanzuratoarea_pref_games_lost_key));
        ivSpanzuratoareaGamesLost.setContentDescription(
                getResources().getString(R.string.game_games_lost_accessibility) +
                        " " + _scoreString(R.string.spanzuratoarea_pref_games_lost_key));

        setAccessibilityForWord(layoutSpanzuratoareaWord);
    }

    /**
     * Builds one phrase for the whole word, revealed letters in upper case and each hidden box
     * replaced by the word-space resource text padded with spaces, then sets that phrase on every
     * letter view so focusing any letter reads the full word. A board showing c, _, s gives " C "
     * + space text + "  S".
     */
    private void setAccessibilityForWord(LinearLayout layout) {
        String wordText = "";
        int i;
        for (i = 0; i < layout.getChildCount(); i++) {
            TextView tv = (TextView) layout.getChildAt(i);
            String letter = tv.getText().toString();
            if (letter.equals("_")) {
                wordText = wordText + " " + getResources().getString(R.string.spanzuratoarea_word_space_accessibility) + " ";
            } else {
                wordText = wordText + " " + letter.toUpperCase();
            }
        }

        for (i = 0; i < layout.getChildCount(); i++) {
            TextView tv = (TextView) layout.getChildAt(i);
            tv.setContentDescription(wordText);
        }
    }

    /**
     * Rebuilds the whole board from the current fields, first drawing a word if none is active; it
     * runs on view creation, after a level change and from startNewGame.
     */
    private void constructGame() {
        getNewWordIfNotAvailable();

        //visual objects should be reset first, then the functions below should use the preferences to set the visual objects
        constructKeyboard();
        constructWord(false); //do not animate. If the game was opened first time, then we would get animations even if the all the letters were already guessed
        setScoreNumbersAndImagesColor();
        // Helpers already used for this word come back hidden, so a restored session does not
        // offer them again.
        constructHintAndBomb();
        updateGUIScoreFromPref();
        setHangManImageSize();
        updateHangManImage();

        setAccessibility();
    }

    /**
     * Picks the gallows frame from the miss count, 0 to 6 misses mapping to frames 0 to 6, while a
     * solved word shows the win frame whatever the misses. The game ends at the sixth miss and
     * later taps are rejected before they add to the count, so the switch covers every reachable
     * count.
     */
    private void updateHangManImage() {
        if (areAllLettersGuessed()) {
            ivSpanzuratoareaSpanzuratoarea.setImageResource(R.drawable.spanz_10);
        } else {
            switch (currentWordLettersMissed.length()) {
                case 0:
                    setHangmanImage(R.drawable.spanz_0);
                    break;
                case 1:
                    setHangmanImage(R.drawable.spanz_1);
                    break;
                case 2:
                    setHangmanImage(R.drawable.spanz_2);
                    break;
                case 3:
                    setHangmanImage(R.drawable.spanz_3);
                    break;
                case 4:
                    setHangmanImage(R.drawable.spanz_4);
                    break;
                case 5:
                    setHangmanImage(R.drawable.spanz_5);
                    break;
                case 6:
                    setHangmanImage(R.drawable.spanz_6);
                    break;
            }
        }
    }

    private void setHangmanImage(int drawableId) {
        ivSpanzuratoareaSpanzuratoarea.setImageBitmap(decodeResource(getResources(), drawableId));
    }

    /**
     * Decodes the drawable, retrying with a larger inSampleSize after each OutOfMemoryError: sizes
     * 1, 2, 3 and so on up to 32 are tried in turn. If every size fails, the loop ends with bitmap
     * still null and null is returned.
     */
    private static Bitmap decodeResource(Resources resources, int drawableResId) {
        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // try decoding the image, incrementing the sample size until it succeeds or the sample size gets too big
        while (options.inSampleSize <= 32) {
            try {
                bitmap = BitmapFactory.decodeResource(resources, drawableResId, options);
                Out.d("Decoded successfully for sampleSize " + options.inSampleSize);
                break;
            } catch (OutOfMemoryError outOfMemoryError) {
                Out.w("outOfMemoryError while reading file for sampleSize " + options.inSampleSize + " retrying with higher value");
                outOfMemoryError.printStackTrace();
                options.inSampleSize++;
            }
        }
        return bitmap;
    }

    /**
     * Sizes the gallows image from the screen height divided by a per-density factor, 2.4 for
     * densities not listed. On a tablet the height grows by 100 px when it takes at most half the
     * screen and shrinks by 100 px otherwise. A 1920 px tall screen at density 480 gives 1920 /
     * 2.2 = 872 px, a ratio near 0.45, so a tablet would use 972 px. The width is capped at half
     * the screen width.
     */
    private void setHangManImageSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int widthW = display.getWidth();
        int heightW = display.getHeight();
        int density = getResources().getDisplayMetrics().densityDpi;

        float divideWith = 2.4f;
        switch (density) {
            case 120:
                divideWith = 3.3f;
                break;
            case 160:
                divideWith = 3.1f;
                break;
            case 213:
                divideWith = 1.9f;
                break;
            case 240:
                divideWith = 2.4f;
                break;
            case 320:
                divideWith = 2.4f;
                break;
            case 400:
                divideWith = 2.4f;
                break;
            case 480:
                divideWith = 2.2f;
                break;
            case 560:
                divideWith = 2f;
                break;
            case 640:
                divideWith = 2f;
                break;
        }

        int heightImage = (int) (heightW / divideWith);
        double percentFromWindowScreen = (double) heightImage / heightW;
        if (DeviceUtils.isTablet(getActivity())) {
            if (percentFromWindowScreen <= 0.5)
                heightImage += 100;
            else {
                heightImage -= 100;
            }
        }
        Out.d("heightW = " + heightW + " height = " + heightImage + " /= " + percentFromWindowScreen);
        ivSpanzuratoareaSpanzuratoarea.getLayoutParams().height = heightImage;
        ivSpanzuratoareaSpanzuratoarea.setMaxHeight(heightImage);
        ivSpanzuratoareaSpanzuratoarea.setMinimumHeight(heightImage);
        ivSpanzuratoareaSpanzuratoarea.setMaxWidth(widthW / 2);
    }

    /**
     * Keeps the current word when it is unfinished; it reads currentWordLettersMissed and
     * dbSpanzuratorea, so the session must be unpacked and the database opened before it is
     * called.
     */
    public void getNewWordIfNotAvailable() {
        // A fully guessed or lost word is cleared so that a new one is drawn. An unfinished saved
        // word is kept, and the game resumes it.
        if (areAllLettersGuessed() || currentWordLettersMissed.length() > MAX_RETRIES) {
            currentWord = "";
        }
        if (!currentWord.equals("")) {
            return;
        }

        // Counters and letter strings are cleared before the draw so no state from the finished
        // word carries into the new one.
        resetGameVars();

        // The word is drawn for the current level and keeps its diacritics, while the reveal
        // letters below are stored without them.
        currentWord = dbSpanzuratorea.getRandomWord(difficulty);
        setInitialHelperGuessedLetters();

        // Saving right away means the drawn word survives even if the view goes away before any
        // tap.
        saveGameToPref();
    }

    /**
     * Reveals the first letter on every level and the last letter too on levels 0 and 1. For
     * "casa" on level 0 this stores "ca", and because every matching position is revealed the
     * board shows c a _ a. The word must not be empty, as charAt(0) would throw.
     */
    private void setInitialHelperGuessedLetters() {
        currentWordLettersGuessed = wordWithoutDia("" + currentWord.charAt(0));
        if (difficulty == 0
                || difficulty == 1) {
            currentWordLettersGuessed += wordWithoutDia("" + currentWord.charAt(currentWord.length() - 1));
        }
    }

    /**
     * Static so the saved word can be cleared without a fragment instance; it resets the word,
     * both letter strings and the bomb and hint counters, and does not touch the definition
     * counter or the level.
     */
    public static void resetSession(Context context) {
        PreferencesHelper Pref = new PreferencesHelper(context);
        Pref.setPreference(R.string.spanzuratoarea_pref_current_word_key, "");
        Pref.setPreference(R.string.spanzuratoarea_pref_letters_guessed_key, "");
        Pref.setPreference(R.string.spanzuratoarea_pref_letters_missed_key, "");
        Pref.setPreferenceInt(R.string.spanzuratoarea_pref_bombs_used_key, 0);
        Pref.setPreferenceInt(R.string.spanzuratoarea_pref_hints_used_key, 0);
    }

    /**
     * Reads back what saveGameToPref writes, key for key; the counters and the level fall back to
     * 0 when absent.
     */
    private void tryToUnpackSavedSession() {
        currentWord = Pref.get(R.string.spanzuratoarea_pref_current_word_key);
        currentWordLettersGuessed = Pref.get(R.string.spanzuratoarea_pref_letters_guessed_key);
        currentWordLettersMissed = Pref.get(R.string.spanzuratoarea_pref_letters_missed_key);
        currentWordBombsUsed = Pref.getInt(R.string.spanzuratoarea_pref_bombs_used_key, 0);
        currentWordHintsUsed = Pref.getInt(R.string.spanzuratoarea_pref_hints_used_key, 0);
        currentWordDefinitionsUsed = Pref.getInt(R.string.spanzuratoarea_pref_definitions_used_key, 0);
        difficulty = Pref.getInt(R.string.spanzuratoarea_pref_game_level_key, 0);
    }

    /**
     * Writes the whole session every time, and callers invoke it after each change so that onPause
     * is not the only save point.
     */
    private void saveGameToPref() {
        Pref.setPreference(R.string.spanzuratoarea_pref_current_word_key, currentWord);
        Pref.setPreference(R.string.spanzuratoarea_pref_letters_guessed_key, currentWordLettersGuessed);
        Pref.setPreference(R.string.spanzuratoarea_pref_letters_missed_key, currentWordLettersMissed);
        Pref.setPreferenceInt(R.string.spanzuratoarea_pref_bombs_used_key, currentWordBombsUsed);
        Pref.setPreferenceInt(R.string.spanzuratoarea_pref_hints_used_key, currentWordHintsUsed);
        Pref.setPreferenceInt(R.string.spanzuratoarea_pref_definitions_used_key, currentWordDefinitionsUsed);
        Pref.setPreferenceInt(R.string.spanzuratoarea_pref_game_level_key, difficulty);
    }

    /**
     * Clears the per-word state in memory only and leaves difficulty alone; callers save
     * afterwards when the reset must persist.
     */
    private void resetGameVars() {
        currentWord = "";
        currentWordLettersGuessed = "";
        currentWordLettersMissed = "";
        currentWordBombsUsed = 0;
        currentWordHintsUsed = 0;
        currentWordDefinitionsUsed = 0;
    }

    /**
     * Sets each helper's visibility from its counter and installs its click handler. Every handler
     * marks its counter before the press animation starts, so a second tap during the animation
     * returns at the guard, and the view is hidden only when the animation ends.
     */
    private void constructHintAndBomb() {

        ivSpanzuratoareaHint.clearAnimation();
        ivSpanzuratoareaHint.setVisibility(currentWordHintsUsed > 0 ? View.INVISIBLE : View.VISIBLE);
        ivSpanzuratoareaBomb.clearAnimation();
        ivSpanzuratoareaBomb.setVisibility(currentWordBombsUsed > 0 ? View.INVISIBLE : View.VISIBLE);
        ivSpanzuratoareaDefinition.clearAnimation();
        ivSpanzuratoareaDefinition.setVisibility(currentWordDefinitionsUsed > 0 ? View.INVISIBLE : View.VISIBLE);

        ivSpanzuratoareaHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentWordHintsUsed != 0) {
                    return;
                }

                currentWordHintsUsed = 1;
                Animation anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.game_scale_down_and_up);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ivSpanzuratoareaHint.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                v.startAnimation(anim);
                onHintPressed();
            }
        });

        ivSpanzuratoareaBomb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentWordBombsUsed != 0) {
                    return;
                }

                currentWordBombsUsed = 1;
                Animation anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.game_scale_down_and_up);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ivSpanzuratoareaBomb.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                v.startAnimation(anim);
                onBombPressed();
            }
        });

        ivSpanzuratoareaDefinition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentWordDefinitionsUsed != 0) {
                    return;
                }

                // The connection check comes before the counter is set, so an offline tap shows a
                // message and leaves the definition available.
                if (!NetUtils.isConnected(getActivity())) {
                    Toast.makeText(getActivity(), R.string.no_internet_retry, Toast.LENGTH_LONG).show();
                    return;
                }

                currentWordDefinitionsUsed = 1;
                Animation anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.game_scale_down_and_up);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ivSpanzuratoareaDefinition.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                v.startAnimation(anim);

                // Saved before the background lookup so the used definition is remembered even if
                // the screen is left before the result arrives.
                saveGameToPref();
                playSoundIfPossible(Sounds.SOUND_PAGE_TURN);
                showDefinition();
            }
        });
    }

    /**
     * Looks up the word's definitions on a new single background thread, picks one with
     * select1Definition, and posts a toast back through a main-looper handler. The result pair
     * holds an exception first, which is shown instead of the text when it is not null. Calling
     * shutdown right after execute lets the queued task finish and then ends the thread.
     */
    private void showDefinition() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            Handler handler = new Handler(Looper.getMainLooper());

            final Definition definition = new Definition();
            final Pair result = definition.getDefinitions(getActivity(), iCommunicationWithFragments, currentWord);
            final Exception ex = (Exception) result.first;

            final List applicationDefinitions = (List) result.second;
            final CharSequence definitionText = definition.select1Definition(
                    getActivity()
                    , applicationDefinitions
            );
            // post the result back on the main thread
            handler.post(() -> {
                // The fragment may have been detached while the lookup ran, and without an
                // activity there is nowhere to show the toast.
                if (getActivity() == null) {
                    return;
                }
                if (ex != null) {
                    Toast.makeText(getActivity(), ex.toString(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), definitionText, Toast.LENGTH_LONG).show();
                }
            });
        });
        executor.shutdown();
    }

    /**
     * The counter is set and saved before the end check, so a hint pressed after the game ended is
     * still consumed.
     */
    private void onHintPressed() {//show a random unguessed letter(1 letter)
        currentWordHintsUsed = 1;
        saveGameToPref();

        if (hasGameEnded()) {
            return;
        }

        // Collects the word's characters at positions still showing "_", repeats included, so a
        // letter missing in more places is more likely to be drawn; for "mere" with only m shown
        // the pool is "ere" and e comes up two times in three.
        String leftoverLetters = "";
        for (int i = 0; i < layoutSpanzuratoareaWord.getChildCount(); i++) {
            String letter = ((TextView) layoutSpanzuratoareaWord.getChildAt(i)).getText().toString();
            if (letter.equals("_")) {
                leftoverLetters = leftoverLetters + currentWord.charAt(i);
            }
        }

        if (leftoverLetters.length() == 0) {
            return;
        }

        int index = new Random().nextInt(leftoverLetters.length());
        char ch = leftoverLetters.charAt(index);

        // Mapped to its base letter so it matches the plain keyboard button text.
        ch = wordWithoutDia("" + ch).charAt(0);

        // Goes through the normal key path with fromHint set, so the chime plays and the letter is
        // scored as a hit just like a tap.
        onPhysicalPressed(ch, true);

        currentWordLettersGuessed += ch;
    }

    private void onBombPressed() {//removes up to NUMBER_OF_LETTERS_EXPLODED_BY_BOMB random letters that are not in the word
        currentWordBombsUsed = 1;
        saveGameToPref();

        if (hasGameEnded()) {
            return;
        }

        // Candidates are the letters a to z absent from the word and not yet missed, compared
        // without diacritics; for "casa" with no misses that leaves 23 letters.
        String leftoverLetters = "";
        for (char i = 'a'; i <= 'z'; i++) {
            if (wordContainsWithDia(currentWord, "" + i)) {
                continue;
            }
            if (wordContainsWithDia(currentWordLettersMissed, "" + i)) {
                continue;
            }
            leftoverLetters = leftoverLetters + i;
        }

        if (leftoverLetters.length() == 0) {
            return;
        }

        playSoundIfPossible(Sounds.SOUND_EXPLOSION);

        int noLetters = Math.min(NUMBER_OF_LETTERS_EXPLODED_BY_BOMB, leftoverLetters.length());
        // Draws random indexes until noLetters different letters are collected; the loop ends
        // because the candidates are distinct and noLetters never exceeds their count.
        if (leftoverLetters.length() != noLetters) {
            String leftoverLettersTemp = "";//pick exactly noLetters distinct random letters from leftoverLetters
            while (leftoverLettersTemp.length() < noLetters) {
                int j = new Random().nextInt(leftoverLetters.length());
                char chTemp = leftoverLetters.charAt(j);
                if (!leftoverLettersTemp.contains("" + chTemp)) {
                    leftoverLettersTemp = leftoverLettersTemp + chTemp;
                }
            }

            leftoverLetters = leftoverLettersTemp;
        }

        // Each chosen key is hidden directly, with no miss recorded, and the letter goes into the
        // guessed string so constructKeyboardLine keeps that key hidden when the board is rebuilt.
        for (int j = 0; j < leftoverLetters.length(); j++) {
            char ch = leftoverLetters.charAt(j);
            bombChar(ch);
            currentWordLettersGuessed += ch;
        }
    }

    /**
     * Searches all three rows, since the letter may sit in any of them; matching is by lower-cased
     * button text.
     */
    public void bombChar(char ch) {
        tryToBombKeyboardButton(layoutSpanzuratoareaKeyboardLine1, ("" + ch).toLowerCase());
        tryToBombKeyboardButton(layoutSpanzuratoareaKeyboardLine2, ("" + ch).toLowerCase());
        tryToBombKeyboardButton(layoutSpanzuratoareaKeyboardLine3, ("" + ch).toLowerCase());
    }

    public void tryToBombKeyboardButton(LinearLayout line, String chBtn) {
        for (int i = 0; i < line.getChildCount(); i++) {
            TextView button = (TextView) line.getChildAt(i);
            if (button.getText().toString().toLowerCase().equals(chBtn)) {
                button.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Tints the score and helper icons with the theme's contrast color and makes every score label
     * and icon open the leaderboard.
     */
    private void setScoreNumbersAndImagesColor() {

        int color = getAntiThemeHighlightColor();
        tvSpanzuratoareaTreasure.setTextColor(color);
        tvSpanzuratoareaGamesWon.setTextColor(color);
        tvSpanzuratoareaGamesLost.setTextColor(color);

        tvSpanzuratoareaTreasure.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
        tvSpanzuratoareaGamesWon.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
        tvSpanzuratoareaGamesLost.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());

        ivSpanzuratoareaTreasure.setColorFilter(color);
        ivSpanzuratoareaGamesWon.setColorFilter(color);
        ivSpanzuratoareaGamesLost.setColorFilter(color);
        ivSpanzuratoareaHint.setColorFilter(color);
        ivSpanzuratoareaBomb.setColorFilter(color);
        ivSpanzuratoareaDefinition.setColorFilter(color);
        ivSpanzuratoareaTreasure.setOnClickListener(v -> _startActivityLeaderboard());
        ivSpanzuratoareaGamesWon.setOnClickListener(v -> _startActivityLeaderboard());
        ivSpanzuratoareaGamesLost.setOnClickListener(v -> _startActivityLeaderboard());
        tvSpanzuratoareaTreasure.setOnClickListener(v -> _startActivityLeaderboard());
        tvSpanzuratoareaGamesWon.setOnClickListener(v -> _startActivityLeaderboard());
        tvSpanzuratoareaGamesLost.setOnClickListener(v -> _startActivityLeaderboard());
    }

    /**
     * The host activity must implement the communication interface here, since
     * iCommunicationWithFragments is used directly.
     */
    private void _startActivityLeaderboard() {
        iCommunicationWithFragments.trackEventLeaderboard("Spanzuratoarea");
        Leaderboard.startActivity(getActivity(), "spanzuratoarea");
    }

    /**
     * Sets up the level and leaderboard buttons
     */
    private void configureFooter() {
        setLevelGUI();
        btnSpanzuratoareaLevel.setColorFilter(Common.getFormatter(getActivity()).getPreferences().getThemeAccentColor());
        btnSpanzuratoareaLevel.setOnClickListener(ButtonAnimation.onStart(v -> askUserForLevel()));
        btnSpanzuratoareaLeaderboard.setColorFilter(Common.getFormatter(getActivity()).getPreferences().getThemeAccentColor());
        btnSpanzuratoareaLeaderboard.setOnClickListener(ButtonAnimation.onStart(v -> _startActivityLeaderboard()));
        btnSpanzuratoareaLeaderboard.setVisibility(Leaderboard.iconVisibility(global()));
    }

    /**
     * Opens a single-choice list preselected with the saved level. oldLevel is read before
     * saveGameToPref overwrites the key with the choice; only a changed level discards the current
     * word and rebuilds the game, which draws a word at the new difficulty because resetGameVars
     * emptied currentWord. Picking the same level only closes the dialog.
     */
    private void askUserForLevel() {

        AlertDialog.Builder dialogBuilder = ThemeUtil.createAlertDialogBuilder(getActivity());
        int level = Pref.getInt(R.string.spanzuratoarea_pref_game_level_key, 0);
        dialogBuilder.setSingleChoiceItems(R.array.GameDifficultyArray4, level, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                int oldLevel = Pref.getInt(R.string.spanzuratoarea_pref_game_level_key, 0);
                difficulty = which;
                saveGameToPref();
                setLevelGUI();

                if (oldLevel != which) {
                    resetGameVars();
                    constructGame();
                }

                dialog.dismiss();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(R.string.game_level_difficulty_title);
        dialog.show();
    }

    /**
     * Maps the saved level 0 to 3 to an icon and uses the difficulty array entry at the same index
     * as the spoken name; any other stored value throws, so the array and the switch must cover
     * the same levels.
     */
    private void setLevelGUI() {
        int level = Pref.getInt(R.string.spanzuratoarea_pref_game_level_key, 0);

        CharSequence[] gameDifficultyArray = getResources().getTextArray(R.array.GameDifficultyArray4);
        String levelString = gameDifficultyArray[level].toString();

        switch (level) {
            case 0:
                btnSpanzuratoareaLevel.setImageResource(R.drawable.outline_accessible);
                break;
            case 1:
                btnSpanzuratoareaLevel.setImageResource(R.drawable.outline_accessibility_new);
                break;
            case 2:
                btnSpanzuratoareaLevel.setImageResource(R.drawable.outline_directions_walk);
                break;
            case 3:
                btnSpanzuratoareaLevel.setImageResource(R.drawable.outline_directions_run);
                break;
            default:
                throw new RuntimeException("Spanzuratoarea. Unknown level: " + level);
        }

        btnSpanzuratoareaLevel.setContentDescription(levelString);
    }

    /**
     * Clears and rebuilds the letter boxes for currentWord from the guessed letters.
     */
    private void constructWord(boolean animate) {
        layoutSpanzuratoareaWord.removeViews(0, layoutSpanzuratoareaWord.getChildCount());
        constructWordLine(layoutSpanzuratoareaWord, singleChars(currentWord), animate, false);
    }

    /**
     * Splits the word into single letters
     *
     * @param test the word to split
     * @return splited word
     */
    public static String[] singleChars(String test) {
        // The empty lookahead split cuts before every character except the first, so "casa"
        // becomes c, a, s, a; an empty string gives one empty piece.
        return test.split("(?!^)");
    }

    /**
     * Each box is the screen width divided by 16, or 21.5 in landscape, and a third taller; on a
     * 1080 px wide portrait screen that is 67 by 89 px. A guessed letter is shown, compared
     * without diacritics; any other letter shows "_" during play, or the letter itself in
     * red-orange on the game-over screen so the player sees what was missed.
     */
    private void constructWordLine(LinearLayout layout, String[] containedWord, boolean animate, boolean isWordDuringGameOver) {
        int count = layout.getChildCount();
        layout.removeViews(0, count);

        float divideScreenWith = 16f;//how many columns
        if (DeviceUtils.isLandscape(getActivity())) {
            divideScreenWith = 21.5f;
        }

        int widthWordLetter = (int) (getActivity().getResources().getDisplayMetrics().widthPixels / divideScreenWith);
        int heightWordLetter = widthWordLetter + widthWordLetter / 3;
        for (int i = 0; i < containedWord.length; i++) {

            String character = containedWord[i];
            TextView tvWordLine = ((TextView) getActivity().getLayoutInflater().inflate(R.layout.spanzuratoare_word_letter_template, null));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthWordLetter, heightWordLetter);
            tvWordLine.setLayoutParams(params);
            tvWordLine.setFocusable(true);
            tvWordLine.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
            tvWordLine.setTextColor(getAntiThemeHighlightColor());

            if (wordContainsWithDia(currentWordLettersGuessed, character)) {
                tvWordLine.setText(character);
            } else {
                if (isWordDuringGameOver) {
                    tvWordLine.setTextColor(getActivity().getResources().getColor(R.color.colorRedOrange));
                    tvWordLine.setText(character);
                } else {
                    tvWordLine.setText("_");
                }
            }

            layout.addView(tvWordLine);
        }
    }

    /**
     * used when a letter was guessed and found in this.currentWord
     *
     * @param ch the letter guessed
     */
    private void revealGuessedLetter(String ch) {
        for (int i = 0; i < layoutSpanzuratoareaWord.getChildCount(); i++) {
            TextView tv = (TextView) layoutSpanzuratoareaWord.getChildAt(i);
            String chTest = "" + currentWord.charAt(i);
            if (wordContainsWithDia(chTest, ch)) {
                // The caller has already appended the letter, so on the winning press this is true
                // and the last letters appear without the fade.
                if (areAllLettersGuessed()) {
                    //reveal all the letters without animation
                    tv.setText(chTest);
                } else {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.game_alpha_0_to_1);
                    tv.setText(chTest);
                    tv.startAnimation(animation);
                }
            }
        }
    }

    private int getAntiThemeHighlightColor() {
        return ThemeUtil.getAntiThemeHighlightColor(Common.getFormatter(getActivity()).getPreferences().getTheme());
    }

    /**
     * Rebuilds the keys in three QWERTY rows of 10, 9 and 7, 26 letters in all, the same a to z
     * range the bomb draws from.
     */
    private void constructKeyboard() {
        layoutSpanzuratoareaKeyboardLine1.removeViews(0, layoutSpanzuratoareaKeyboardLine1.getChildCount());
        layoutSpanzuratoareaKeyboardLine2.removeViews(0, layoutSpanzuratoareaKeyboardLine2.getChildCount());
        layoutSpanzuratoareaKeyboardLine3.removeViews(0, layoutSpanzuratoareaKeyboardLine3.getChildCount());
        String[] line1 = {"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"};
        constructKeyboardLine(layoutSpanzuratoareaKeyboardLine1, line1);
        String[] line2 = {"A", "S", "D", "F", "G", "H", "J", "K", "L"};
        constructKeyboardLine(layoutSpanzuratoareaKeyboardLine2, line2);
        String[] line3 = {"Z", "X", "C", "V", "B", "N", "M"};
        constructKeyboardLine(layoutSpanzuratoareaKeyboardLine3, line3);
    }

    /**
     * Keys are square, the screen width divided by 12.5, or 17.5 in landscape; on a 1080 px
     * portrait screen each is 86 px, with a 2 dp margin on every side, 5 dp on tablets. A key
     * starts hidden when its letter is already in the guessed or missed string, which is how a
     * restored session shows the used keys.
     */
    private void constructKeyboardLine(LinearLayout line, String[] lineText) {
        float divideScreenWith = 12.5f;//how many columns
        if (DeviceUtils.isLandscape(getActivity())) {
            divideScreenWith = 17.5f;
        }

        int widthKeyboardLetter = (int) (getActivity().getResources().getDisplayMetrics().widthPixels / divideScreenWith);
        int margin = 2;
        if (DeviceUtils.isTablet(getActivity())) {
            margin = 5;
        }

        for (int i = 0; i < lineText.length; i++) {
            String ch = lineText[i];
            TextView btnKeyboardLetter = ((TextView) getActivity().getLayoutInflater().inflate(R.layout.spanzuratoare_keyboard_button_template, null));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthKeyboardLetter, widthKeyboardLetter);
            params.setMargins(dipToPixels(margin), dipToPixels(margin), dipToPixels(margin), dipToPixels(margin));
            btnKeyboardLetter.setLayoutParams(params);
            btnKeyboardLetter.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
            btnKeyboardLetter.setText(ch);
            btnKeyboardLetter.setContentDescription(ch.toLowerCase());
            if (wordContainsWithDia(currentWordLettersGuessed, ch)
                    || wordContainsWithDia(currentWordLettersMissed, ch)) {
                btnKeyboardLetter.setVisibility(View.INVISIBLE);
            }

            // A new key has no tag, so onKeyboardButtonClicked treats it as not yet pressed.
            btnKeyboardLetter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onKeyboardButtonClicked(v, false);
                }
            });
            line.addView(btnKeyboardLetter);
        }
    }

    /**
     * Lower-cases the text, then replaces each listed accented letter with its base letter a, t, s
     * or i, passing every other character through; both sides of a comparison go through it so an
     * upper-case key matches an accented letter in the word.
     */
    private String wordWithoutDia(String s) {
        s = s.toLowerCase();
        String ret = "";
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '\u00e2':
                case 'a':
                case '\u0103':
                    ret += 'a';
                    break;
                case '\u021b':
                    ret += 't';
                    break;
                case '\u0219':
                    ret += 's';
                    break;
                case '\u00ee':
                    ret += 'i';
                    break;
                default:
                    ret += ch;
                    break;
            }
        }
        return ret;
    }

    /**
     * Checks if the wordToSearchIn(word to be searched) contains the characters from wordToCheckIfIsInThatWord
     * To compare them, it will remove the diacritics from both and then compare them
     *
     * @param wordToSearchIn             String that will contain the characters
     * @param wordToCheckIfIsInThatWord String that contains characters or one character to be checked if is contained in that word
     * @return whether the characters from wordToCheckIfIsInThatWord are included in the other word, both verifications being done without diacritics
     */
    private boolean wordContainsWithDia(String wordToSearchIn, String wordToCheckIfIsInThatWord) {
        // Matches a substring, so a one-letter probe asks whether the letter occurs anywhere, and
        // an empty probe always matches.
        return wordWithoutDia(wordToSearchIn).contains(wordWithoutDia(wordToCheckIfIsInThatWord));
    }

    /**
     * Presses the on-screen keyboard button matching the given letter, if it is still visible
     *
     * @param ch       the letter to press
     * @param fromHint whether the press comes from a hint
     */
    public void onPhysicalPressed(char ch, boolean fromHint) {
        // A solved word ignores further presses, and hidden keys are skipped in
        // tryToClickKeyboardButton.
        if (areAllLettersGuessed()) {
            return;
        }
        tryToClickKeyboardButton(layoutSpanzuratoareaKeyboardLine1, ("" + ch).toLowerCase(), fromHint);
        tryToClickKeyboardButton(layoutSpanzuratoareaKeyboardLine2, ("" + ch).toLowerCase(), fromHint);
        tryToClickKeyboardButton(layoutSpanzuratoareaKeyboardLine3, ("" + ch).toLowerCase(), fromHint);
    }

    /**
     * Hidden keys are skipped, so a letter already used cannot be pressed again this way; chBtn
     * must be lower case to match the lower-cased button text.
     */
    public void tryToClickKeyboardButton(LinearLayout line, String chBtn, boolean fromHint) {
        for (int i = 0; i < line.getChildCount(); i++) {
            TextView button = (TextView) line.getChildAt(i);
            if (button.getVisibility() == View.INVISIBLE) {
                continue;
            }
            if (button.getText().toString().toLowerCase().equals(chBtn)) {
                onKeyboardButtonClicked(button, fromHint);
            }
        }
    }

    private void onKeyboardButtonClicked(final View v, boolean fromHint) {

        // A key stays visible during its press animation, so the tag, not visibility, blocks a
        // second press in that window.
        if (v.getTag() != null) {
            if ((boolean) v.getTag()) {
                return;
            }
        }

        v.setTag(true);

        //the button should still be set to true (disabled) so that the dialog will not open another dialog causing multiple "you lost" dialogs
        if (hasGameEnded()) {
            return;
        }

        raiseLetterClickAnimation(v);
        String ch = ((TextView) v).getText().toString().toLowerCase();
        // The hit test ignores the listed diacritics, and the lower-cased key letter is what gets
        // stored.
        if (wordContainsWithDia(currentWord, ch)) {
            if (fromHint) {
                playSoundIfPossible(Sounds.SOUND_CHIME);
            } else {
                playSoundIfPossible(Sounds.SOUND_GOOD_CHAR);
            }
            currentWordLettersGuessed += ch;
            saveGameToPref();
            revealGuessedLetter(ch);
            //the WIN sound will be played in onGameOver() if the game ends
        } else {
            playSoundIfPossible(Sounds.SOUND_WRONG_CHAR);
            currentWordLettersMissed += ch;
            saveGameToPref();
        }

        setAccessibilityForWord(layoutSpanzuratoareaWord);
        updateHangManImage();

        // Same test as hasGameEnded, checked again now that this press has updated the strings;
        // with MAX_RETRIES at 5, the sixth miss ends the game.
        if (areAllLettersGuessed() || !anyKeyboardLettersLeft() || currentWordLettersMissed.length() > MAX_RETRIES) {
            onGameOver();
        }
    }

    /**
     * Used by the helpers and the key handler to refuse actions once the game is over.
     */
    private boolean hasGameEnded() {
        return areAllLettersGuessed() || !anyKeyboardLettersLeft() || currentWordLettersMissed.length() > MAX_RETRIES;
    }

    private boolean anyKeyboardLettersLeft() {
        return layoutSpanzuratoareaKeyboardLine1.getChildCount() != 0
                || layoutSpanzuratoareaKeyboardLine1.getChildCount() != 0
                || layoutSpanzuratoareaKeyboardLine1.getChildCount() != 0;
    }

    /**
     * A win raises games won, and a win with no misses also adds one treasure coin; any other
     * ending counts as a loss. Per-level counters rise along with the totals. Scores and their
     * spoken descriptions are refreshed before the dialog opens, and the dialog reads the new
     * treasure total.
     */
    private void onGameOver() {
        if (areAllLettersGuessed()) {
            playSoundIfPossible(Sounds.SOUND_YOU_WIN);
            increaseGamesWonAndPublishEvent();
            if (currentWordLettersMissed.length() == 0) {
                increaseTreasure();
            }
        } else {
            playSoundIfPossible(Sounds.SOUND_YOU_LOSE);
            increaseGamesLost();
        }

        saveGameToPref();
        updateGUIScoreFromPref();
        setAccessibility();
        saveGameToPref();
        showGameOverDialog();
    }

    private void setGameOverFontForTextViewFromParent(View gameOverView, int textViewId) {
        TextView tv = (TextView) gameOverView.findViewById(textViewId);
        setGameOverFontForTextView(tv);
    }

    /**
     * A missing or unreadable font asset is only logged, and the view keeps its current font.
     */
    private void setGameOverFontForTextView(TextView tv) {
        try {
            tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/curse_casual.ttf"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showGameOverDialog() {
        AlertDialog.Builder dialogBuilder = ThemeUtil.createAlertDialogBuilder(getActivity());
        View gameOverView = getActivity().getLayoutInflater().inflate(R.layout.layout_spanzuratoarea_game_over, null);

        setGameOverFontForTextViewFromParent(gameOverView, R.id.tvSpanzuratoareaGameOverText);
        setGameOverFontForTextViewFromParent(gameOverView, R.id.tvSpanzuratoareaGameOverBonusText);
        setGameOverFontForTextViewFromParent(gameOverView, R.id.tvSpanzuratoareaGameOverBonusX);
        setGameOverFontForTextViewFromParent(gameOverView, R.id.tvSpanzuratoareaGameOverBonus1);

        setGameOverCongratulationsText(gameOverView);

        long coinsWon = 0;
        // The bonus row appears only for a win with no misses, the same case that earned a coin in
        // onGameOver; coinsWon then holds the running treasure total used for the rate-app check.
        if (areAllLettersGuessed() && currentWordLettersMissed.length() == 0) {
            coinsWon = _scoreLong(R.string.spanzuratoarea_pref_treasure_key);
        } else {//don't show any bonus
            LinearLayout layoutSpanzuratoareaGameOverBonus = (LinearLayout) gameOverView.findViewById(R.id.layoutSpanzuratoareaGameOverBonus);
            layoutSpanzuratoareaGameOverBonus.setVisibility(View.GONE);
        }

        addWordToGameOverScreen(gameOverView);

        dialogBuilder.setView(gameOverView);

        long finalCoins = coinsWon;

        dialogBuilder.setPositiveButton(R.string.game_next_challenge, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startNewGame();

                if (finalCoins >= RATE_APP_AFTER_X_COINS) {
                    if (iCommunicationWithFragments != null) {
                        iCommunicationWithFragments.showDialogIfPossible_RateApp();
                    }
                }
            }
        });

        // Starts the next game first, then asks the activity to search the dictionary for the
        // finished word.
        dialogBuilder.setNegativeButton(R.string.game_definition, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String currentWordCopy = currentWord;//copy the word because starting a new game resets and saves currentWord
                startNewGame();

                if (iCommunicationWithFragments != null) {
                    iCommunicationWithFragments.gotoDexAndSearchWordFromFragment(currentWordCopy);
                }
            }
        });

        // Backing out also starts a new game, and touching outside is turned off, so the dialog
        // closes only through a button or cancel.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                startNewGame();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Each way out of the game-over dialog ends here, so the finished word is dropped before a new
     * one is drawn.
     */
    private void startNewGame() {
        resetGameVars();
        saveGameToPref();

        //call this only at the end of this method, after the reset game has been saved
        constructGame();
    }

    /**
     * On a win the congratulations resource is split on commas with any spaces around them and one
     * piece is picked at random; a loss shows the fixed lose text. Both get an exclamation mark
     * appended.
     */
    private void setGameOverCongratulationsText(View gameOverView) {
        TextView TVspanzuratoareaGameOverText = (TextView) gameOverView.findViewById(R.id.tvSpanzuratoareaGameOverText);

        if (areAllLettersGuessed()) {
            String texts = getResources().getString(R.string.game_congratulations);
            Pattern pattern = Pattern.compile("\\s*,\\s*");
            String[] congratsText = pattern.split(texts);

            Random randomGenerator = new Random();
            int randomInt = randomGenerator.nextInt(congratsText.length);
            TVspanzuratoareaGameOverText.setText(congratsText[randomInt] + "!");
        } else {
            TVspanzuratoareaGameOverText.setText(R.string.game_you_lose);
            TVspanzuratoareaGameOverText.setText(TVspanzuratoareaGameOverText.getText() + "!");
        }
    }

    /**
     * Builds the word in the dialog with isWordDuringGameOver set, so letters that were not
     * guessed appear in red-orange.
     */
    private void addWordToGameOverScreen(View gameOverView) {
        LinearLayout wordGameOverContainer = (LinearLayout) gameOverView.findViewById(R.id.layoutSpanzuratoareaGameOverWordContainer);
        constructWordLine(wordGameOverContainer, singleChars(currentWord), false, true);
        setAccessibilityForWord(wordGameOverContainer);
    }

    /**
     * Reads the three totals from the local score database; call it after any increase so the
     * labels match the stored values.
     */
    private void updateGUIScoreFromPref() {
        tvSpanzuratoareaGamesWon.setText(_scoreString(R.string.spanzuratoarea_pref_games_won_key));
        tvSpanzuratoareaGamesLost.setText(_scoreString(R.string.spanzuratoarea_pref_games_lost_key));
        tvSpanzuratoareaTreasure.setText(_scoreString(R.string.spanzuratoarea_pref_treasure_key));
    }

    /**
     * Adds 1 to the local balance stored under the given string-resource key.
     */
    private void increaseInt(int stringId) {
        global().scoreDatabase.increaseLocal(getActivity(), stringId, 1L);
    }

    /**
     * Raises the overall loss count and the one for the saved level; a level outside 0 to 3 raises
     * only the total.
     */
    private void increaseGamesLost() {
        increaseInt(R.string.spanzuratoarea_pref_games_lost_key);

        switch (Pref.getInt(R.string.spanzuratoarea_pref_game_level_key, 0)) {
            case 0:
                increaseInt(R.string.spanzuratoarea_pref_games_lost_key_0);
                break;
            case 1:
                increaseInt(R.string.spanzuratoarea_pref_games_lost_key_1);
                break;
            case 2:
                increaseInt(R.string.spanzuratoarea_pref_games_lost_key_2);
                break;
            case 3:
                increaseInt(R.string.spanzuratoarea_pref_games_lost_key_3);
                break;
        }
    }

    private void increaseGamesWonAndPublishEvent() {
        increaseInt(R.string.spanzuratoarea_pref_games_won_key);
        if (iCommunicationWithFragments != null) {
            // Read after the increase, so the event carries the new total.
            long games_won = _scoreLong(R.string.spanzuratoarea_pref_games_won_key);
            iCommunicationWithFragments.trackEventSpanzuratoareaWin(games_won);
        }

        switch (Pref.getInt(R.string.spanzuratoarea_pref_game_level_key, 0)) {
            case 0:
                increaseInt(R.string.spanzuratoarea_pref_games_won_key_0);
                break;
            case 1:
                increaseInt(R.string.spanzuratoarea_pref_games_won_key_1);
                break;
            case 2:
                increaseInt(R.string.spanzuratoarea_pref_games_won_key_2);
                break;
            case 3:
                increaseInt(R.string.spanzuratoarea_pref_games_won_key_3);
                break;
        }
    }

    /**
     * Raises the overall treasure and the treasure for the saved level, one coin each.
     */
    private void increaseTreasure() {
        increaseInt(R.string.spanzuratoarea_pref_treasure_key);

        switch (Pref.getInt(R.string.spanzuratoarea_pref_game_level_key, 0)) {
            case 0:
                increaseInt(R.string.spanzuratoarea_pref_treasure_key_0);
                break;
            case 1:
                increaseInt(R.string.spanzuratoarea_pref_treasure_key_1);
                break;
            case 2:
                increaseInt(R.string.spanzuratoarea_pref_treasure_key_2);
                break;
            case 3:
                increaseInt(R.string.spanzuratoarea_pref_treasure_key_3);
                break;
        }
    }

    /**
     * True when every character of the word occurs in the guessed string, compared without
     * diacritics; for "casa", guessed "cas" is enough. An empty word counts as solved because its
     * single empty piece matches anything.
     */
    private boolean areAllLettersGuessed() {
        String[] ch = singleChars(currentWord);
        for (int i = 0; i < ch.length; i++) {
            if (!wordContainsWithDia(currentWordLettersGuessed, ch[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * play the animation and then hide the button
     *
     * @param view the pressed button
     */
    private void raiseLetterClickAnimation(View view) {
        Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.game_scale_down_and_up);
        view.startAnimation(anim);

        Runnable runnableCode = new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.INVISIBLE);
            }
        };

        // Hiding waits for the animation's duration so the press is seen first, while the key's
        // tag guards the gap.
        handler.postDelayed(runnableCode, anim.getDuration());
    }

    private int dp2px(int dp) {
        float logicalDensity = getActivity().getResources().getDisplayMetrics().density;
        int px = (int) (dp * logicalDensity + 0.5f);
        return px;
    }

    /**
     * Converts density-independent pixels with the screen metrics; 2 dp at density 3.0 gives 6 px.
     */
    public int dipToPixels(float dipValue) {
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * The sound setting is read on each call, so a change takes effect at the next sound.
     */
    private void playSoundIfPossible(int soundNumber) {
        if (!Common.getFormatter(getActivity()).getPreferences().getSpanzuratoareaSounds()) {
            return;
        }
        getSounds().playSound(soundNumber);
    }

    /**
     * Uses -1 as a default that no real level has, to tell a missing key apart from level 0.
     */
    private void setNewPreferences() {
        //if no level was saved yet, store the default level
        if (Pref.getInt(R.string.spanzuratoarea_pref_game_level_key, -1) == -1) {
            Pref.setPreferenceInt(getResources().getString(R.string.spanzuratoarea_pref_game_level_key), 0);
        }
    }

    /**
     * Creates the sound player on first use and reuses it afterwards.
     */
    private Sounds getSounds() {
        if (sounds == null) {
            sounds = new Sounds(getActivity());
        }
        return sounds;
    }

    private long _scoreLong(int level_key) {
        return global().scoreDatabase.getLocalBalance(getActivity(), level_key);
    }

    /**
     * String form of the same balance as _scoreLong, used by the score labels and their spoken
     * descriptions.
     */
    private String _scoreString(int level_key) {
        return "" + global().scoreDatabase.getLocalBalance(getActivity(), level_key);
    }
}
