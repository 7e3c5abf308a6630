/*
 * Drives the main dictionary search screen. onViewCreated looks up the search box, buttons and
 * shortcut views in the host activity and wires their listeners. It then writes default
 * preferences, applies theme colors and ends with the first-install check, which either picks a
 * language or goes on to onCreate2 and an empty search. Searching relies on inherited fields
 * (searchedWords with searchedWordsIndex, lastSearchedWord, textChangedFromAutocompleteSelection),
 * which the delete, back, previous-search, voice and activity-result paths reset before calling
 * redoSearch. Voice text arrives through spokenText, and results of started activities through
 * onActivityResult, keyed by the request-code constants.
 */
package com.raltarex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.selnerix.DateUnpacked;
import com.selnerix.DateUtil;
import com.selnerix.DeviceUtils;
import com.selnerix.LocalizationHelper;
import com.selnerix.Out;
import com.selnerix.UserException;
import com.raltarex.animation.ButtonAnimation;
import com.raltarex.autocompletetextview.DexAutoCompleteTextView;
import com.raltarex.database.DbHistory;
import com.raltarex.database.DbWordList;
import com.raltarex.formatter.CardinalPoint;
import com.raltarex.formatter.Common;
import com.raltarex.informationscreens.InformationScreens;
import com.raltarex.preferences.PreferencesHelper2;
import com.raltarex.renderdefinition.Position;
import com.raltarex.renderdefinition.SetViewValueForDefinition_Dex_ListView;
import com.raltarex.renderdefinition.TranslationButtonsHelpers;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.translation.DownloadTranslationAndUpdateUI;
import com.raltarex.voicerecognition.VoiceRecognizerDialog;
import com.raltarex.voicerecognition.VoiceRecognizerInterface;
import com.torrazo.screens.Leaderboard;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public final class Dex extends Dex_ListView 
implements OnClickListener, VoiceRecognizerInterface
{
	public static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 2;
	
	/** used for Preference activity */
	private static final int REQUEST_CODE_PREFERENCES = 1;
	private static final int REQUEST_CODE_ABOUT = 2;
	private static final int REQUEST_CODE_WORDLIST = 3;
	private static final int REQUEST_CODE_HISTORY = 4;
	
	/** used to get the result of a Speech search */
	private static final int REQUEST_CODE_SPOKEN_WORD = 5;

	/**
	 * Splits an absolute path on '/' in getStorageDirectories; a leading slash yields an empty
	 * first element, and only the last element is read.
	 */
	private static final Pattern DIR_SEPARATOR = Pattern.compile("/");

	/**
	 * Set while the next-definition button's scale animation runs, so taps in that window are
	 * ignored; only onAnimationEnd clears it.
	 */
	private boolean btnNextDefinitionIsDisabled;
	/**
	 * Records which microphone button (north or south) opened the voice dialog, because the
	 * recognized text arrives later in spokenText, which reports this value for tracking.
	 */
	private CardinalPoint lastCardinalPointOfMicrophoneCall;
	
	/**
	 * Empties both the remembered word and the visible text before redoSearch, so the search runs
	 * on an empty query. Focus returns to the box, then keyboardHide and keyboardToggle run in
	 * that order. p tells tracking whether the top or the bottom delete button was used.
	 */
	private void onBtnDeleteWordOnClick(CardinalPoint p) {
		lastSearchedWord = "";
		etSearchWord.setText("");
		redoSearch();
		etSearchWord.requestFocus();
		keyboardHide();
		keyboardToggle();
		
		iCommunicationWithFragments.trackEventDeleteButton(p);
	}

	/**
	 * Handles only the three views that register this object as their listener: btnDeleteWordUp,
	 * btnSpeakWord and btnNextDefinition. The other buttons get their own lambdas wrapped in
	 * ButtonAnimation.onStart. Views are matched with equals, so any other view passed in does
	 * nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view.equals(btnDeleteWordUp)) {
			onBtnDeleteWordOnClick(CardinalPoint.north);
		}
		else if (view.equals(btnSpeakWord)) {
			startGoogleRecognizeSpeech(CardinalPoint.north);
		}
		else if (view.equals(btnNextDefinition)) {
			// Re-entry guard: a second tap while the animation is still running returns here
			// without restarting it.
			if (btnNextDefinitionIsDisabled) {
				return;
			}
			btnNextDefinitionIsDisabled = true;
			
			// This branch only plays a small scale-down-and-up animation on the tapped view; the
			// listener below exists to clear the guard flag when the animation ends.
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_down_and_up_small);
			
			animation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					btnNextDefinitionIsDisabled = false;
					
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
			});
			
			view.startAnimation(animation);
		}
	}

	/**
	 * Callback from VoiceRecognizerDialog. The text is placed in the box without firing text
	 * events. lastSearchedWord is then emptied and textChangedFromAutocompleteSelection set, the
	 * same pair onActivityResult uses after a preferences change, before redoSearch runs. Tracking
	 * uses the point stored by startGoogleRecognizeSpeech.
	 */
	@Override
	public void spokenText(String spokenText) {
		setReceivedWordNoEvents(spokenText);

		lastSearchedWord = ""; 
		textChangedFromAutocompleteSelection = true;
		
		redoSearch();

		iCommunicationWithFragments.trackEventMicrophone(lastCardinalPointOfMicrophoneCall);
	}

	/**
	 * Start recognition for the voice search
	 */
	public void startGoogleRecognizeSpeech(CardinalPoint cp) {
		// The cardinal point is stored before the dialog opens so spokenText can read it later. An
		// exception while creating, showing or resizing the dialog is caught, printed and turned
		// into a user-facing message through UEB.
		try {
			lastCardinalPointOfMicrophoneCall = cp;
			
			VoiceRecognizerDialog vrd = new VoiceRecognizerDialog(getActivity(), getActivity(), this);
			vrd.show();

			 // The current window attributes are copied so that only the size changes: full width,
			 // and height wrapping the content.
			 WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			    lp.copyFrom(vrd.getWindow().getAttributes());
			    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			    vrd.getWindow().setAttributes(lp);

			
		} catch (Exception e) {
			e.printStackTrace();
			
			UserException ue = UEB.ex_voice_search(e, getActivity());
			UEB.showUserException(getActivity(), global(), ue);
		}
	}
	
	/**
	 * Order matters here. Views are looked up and listeners attached first. Definition rendering,
	 * shortcuts, the list adapter and default preferences are set up before
	 * updateAccordingToPreferences runs. setImagesAccordingToTheme needs the shortcut views that
	 * configureShortcuts has just looked up. checkFirstTimeInstall comes last because it may
	 * restart the activity or start the initial search.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		list = (ListView) getActivity().findViewById(R.id.lvMain);
		etSearchWord = (DexAutoCompleteTextView) getActivity().findViewById(R.id.etSearchWord);
		// The search box calls back into this object both for autocompletion and for text-change
		// events.
		etSearchWord.performAutocompletion = this;
		
		etSearchWord.addTextChangedListener(this);
		
		etSearchWord.setSingleLine();
		
		// With the search bar at the bottom, the box's shape drawable gets the primary color as
		// fill and the accent color as a stroke of width 5.
		if (Pref.getBoolean(R.string.pref_show_search_bar_at_bottom_key)) {
			ThemeUtil.setBackgroundColorForDrawableShape(etSearchWord, ThemeUtil.getColorPrimary(getActivity()));
			ThemeUtil.setStrokeColorForDrawableShape(etSearchWord, 5, ThemeUtil.getThemeAccentColor(getActivity()));
		}
		
		
		btnDeleteWord = (ImageView) getActivity().findViewById(R.id.btnDeleteWord);
		btnDeleteWord.setOnClickListener(ButtonAnimation.onStart((view1) -> {
			onBtnDeleteWordOnClick(CardinalPoint.south);
		}));
		
		btnMainLeaderboard = (ImageView)getActivity().findViewById(R.id.btnMainLeaderboard);
		btnMainLeaderboard.setVisibility(Leaderboard.iconVisibility(global()));
		btnMainLeaderboard.setOnClickListener(ButtonAnimation.onStart((context) -> {
			iCommunicationWithFragments.trackEventLeaderboard("Searches");
			Leaderboard.startActivity(context, "searches");
		}));
		
		btnDeleteWordUp = (ImageView) getActivity().findViewById(R.id.btnDeleteWordUp);
		btnDeleteWordUp.setOnClickListener(this);
		
		btnSpeakWord = (ImageView) getActivity().findViewById(R.id.btnSpeakWord);
		btnSpeakWord.setOnClickListener(this);
		btnSpeakWordSouth = (ImageView) getActivity().findViewById(R.id.btnSpeakWordSouth);
		btnSpeakWordSouth.setOnClickListener(
				ButtonAnimation.onStart((view1) -> startGoogleRecognizeSpeech(CardinalPoint.south)));
		
		btnPreviousDefinition = (ImageView) getActivity().findViewById(R.id.btnPreviousDefinition);
		btnPreviousDefinition.setOnClickListener(ButtonAnimation.onStart((view1) -> {
		
		onPreviousSearchClick();
		}));
		
		// Back-key behaviour. hasPressedBackIn1Second is a field of this anonymous Runnable, so it
		// keeps its value between presses. After a step back through history it stays true for 500
		// ms, and a press inside that window falls through to finishing the activity.
		iCommunicationWithFragments.setOnBackPressedListener(new Runnable() {
			boolean hasPressedBackIn1Second = false;

			@Override
			public void run() {
				// A preference can make back exit at once, bypassing history and the search box.
				if (Pref.getBoolean(R.string.pref_back_key_exits_app_instead_of_history_key)) {
					iCommunicationWithFragments.getActivity().finish();
					return;
				}
				// The slot just before the current index holds the previous word; null there means
				// there is no history to step back to.
				boolean hasPreviousSearch = searchedWords[searchedWordsIndex - 1] != null;
				
				/* if there's text return to empty search box
				 * if there is previous search go back in history 
				 * else exit */
				if (!hasPressedBackIn1Second && !hasPreviousSearch  && etSearchWord.getText().length() != 0) {
					// No history but text in the box: the box is cleared and searched again, as
					// with the delete button but without tracking. For example, with empty history
					// and text "casa", one press clears the box; a second press finds it empty and
					// finishes the activity.
					etSearchWord.setText("");
					redoSearch();
					etSearchWord.requestFocus();
					keyboardHide();
					keyboardToggle();
				}
				else if (!hasPressedBackIn1Second && hasPreviousSearch) {

					// Runs the previous-search step through ButtonAnimation.onStart on
					// btnPreviousDefinition, mirroring the listener attached to that button, so
					// the key press animates it too.
					ButtonAnimation.onStart((view1) -> {
						onPreviousSearchClick();
					}).onClick(btnPreviousDefinition);
					
					hasPressedBackIn1Second = true;
					
					// The hint snackbar is shown while the local counter is at most 10, and each
					// showing adds 1; from a counter of 0 that is 11 showings.
					if (global().scoreDatabase.getLocalBalance(getActivity(), R.string.back_key_snackbar_times_shown_key) <= 10) {
						Snackbar.make(btnPreviousDefinition, getString(R.string.back_key_snackbar_info), Snackbar.LENGTH_LONG).show();
						
						global().scoreDatabase.increaseLocal(getActivity(), R.string.back_key_snackbar_times_shown_key, 1);
					}
					
					// Closes the double-press window 500 ms later on the main looper.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							hasPressedBackIn1Second = false;
						}
					}, 500);
					
					return;
				}
				else {
					iCommunicationWithFragments.getActivity().finish();
				}
				
			}
		});
		
		btnNextDefinition = (ImageView) getActivity().findViewById(R.id.btnNextDefinition);
		btnNextDefinition.setOnClickListener(this);
		
		initializeValueForDefinition();
		configureShortcuts();
		reinitializeListAdapter();
		setNewPreferences();

		updateAccordingToPreferences();
		
		setTitleStatic();
		
		configureList();
		configureAutoComplete();
		
		setImagesAccordingToTheme();
		togglePreviousButton();
		checkFirstTimeInstall();
		
	}
	

	/**
	 * Steps history back by one: the current slot is nulled and the index decremented, so
	 * searchedWords[searchedWordsIndex] is the word to show. With "a" at 0, "b" at 1 and index 1,
	 * slot 1 becomes null, the index becomes 0 and "a" is searched again. The word goes into the
	 * box without text events, autocompletion runs for it, then redoSearch and
	 * togglePreviousButton run for the new index.
	 */
	private void onPreviousSearchClick() {
		searchedWords[searchedWordsIndex] = null;
		searchedWordsIndex--;
		String word = searchedWords[searchedWordsIndex];
		setReceivedWordNoEvents(word);
		performAutocompletionListener(word);
		redoSearch();

		btnPreviousDefinition.setAnimation(null);
		
		togglePreviousButton();
	}

	/**
	 * Builds the renderer for definition rows with two click handlers. The first passes the tapped
	 * row, with the last searched word in both plain and diacritic form, to the context-menu
	 * selection. The second starts a translation for that row. The last argument is null.
	 */
	private void initializeValueForDefinition() {
		
		setViewValueForDefinition = new SetViewValueForDefinition_Dex_ListView(
				getActivity(), iCommunicationWithFragments, list, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				instanceDex_ListView_ContextMenu.onSelection(iCommunicationWithFragments, myDefinitionsAdapter,
						v, lastSearchedWord, lastSearchedWordWithDiacritics);
			}
		}, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				
				// The tapped view's id picks a language index, which maps to the preference
				// holding that language's translation code; only the preference key is used here.
				Pair<Integer, Integer> preferenceKeyAndWidgetIdForTranslationLanguage = TranslationButtonsHelpers.getPreferenceKeyAndWidgetIdForTranslationLanguage(
						TranslationButtonsHelpers.getLanguageIndexByViewId(v.getId()));
				int preferenceKey = preferenceKeyAndWidgetIdForTranslationLanguage.first;
				@SuppressWarnings("unused") int widgetId = preferenceKeyAndWidgetIdForTranslationLanguage.second;
				
				String translationCode = Pref.get(preferenceKey);
				// No animation and no request when no code is set for that language.
				if (translationCode==null || translationCode.length()==0) return;

				v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate));
				
				// The row position travels in the view's tag as a Position object and selects the
				// adapter item.
				int position = ((Position)v.getTag()).position;
				
				DefinitionHolder d = (DefinitionHolder) list.getAdapter().getItem(position);
				
				// The untranslated text is saved only on the first translation, so each later
				// request is sent that saved text rather than whatever d.definition holds at the
				// time.
				if (d.definitionCopyBeforeTranslation == null || d.definitionCopyBeforeTranslation.length() == 0) {
					d.definitionCopyBeforeTranslation = d.definition;
				}
				
				// The endpoint comes from remote config under DEX_TRANSLATION_URL; the task gets
				// the code, position, saved text and this fragment so it can update the UI.
				String translationUrl = iCommunicationWithFragments.remoteConfigGetString("DEX_TRANSLATION_URL");
				
				(new DownloadTranslationAndUpdateUI(translationUrl, context, null, translationCode, position,
						d.definitionCopyBeforeTranslation, Dex.this)).execute();
			}
		}, null);
	}

	/**
	 * Looks up the shortcut views and writes today's day number and short month name into the two
	 * text shortcuts. The month array depends on the formatter language: exactly "English" selects
	 * the EN names, and anything else, null included, the RO names. date.month is used directly as
	 * the array index.
	 */
	private void initializeShortcuts() {		
		layoutDexShortcuts = getActivity().findViewById(R.id.layoutDexShortcuts);
		
		/* images only */
		ivDexShortcutToMoara = (ImageView) getActivity().findViewById(R.id.ivDexShortcutToMoara);
		ivDexShortcutToSpanzuratoarea = (ImageView) getActivity().findViewById(R.id.ivDexShortcutToSpanzuratoarea);

		ivDexShortcutToMostSearched = (ImageView) getActivity().findViewById(R.id.ivDexShortcutToMostSearched);
		ivDexShortcutToBlog = (ImageView) getActivity().findViewById(R.id.ivDexShortcutToBlog);
		
		tvDexShortcutToWotD = (TextView) getActivity().findViewById(R.id.tvDexShortcutToWotD);
		tvDexShortcutToWotM = (TextView) getActivity().findViewById(R.id.tvDexShortcutToWotM);
		
		ivDexShortcutToChat = (ImageView) getActivity().findViewById(R.id.ivDexShortcutToChat);
		ivDexShortcutToPreferences = (ImageView) getActivity().findViewById(R.id.ivDexShortcutToPreferences);
		
		DateUnpacked date = DateUtil.unpackDate();
		
		tvDexShortcutToWotD.setText("" + date.day);
		
		String language = Common.getFormatter(getActivity()).getPreferences().getLanguage();
		
		String month = "";
		if (language != null && language.equals("English")) {
			month = DateUtil.monthNamesShortEN[date.month];
		}
		else {
			month = DateUtil.monthNamesShortRO[date.month];
		}
		tvDexShortcutToWotM.setText(month);
	}

	/**
	 * Each shortcut hides the keyboard and asks the host activity, cast to Dex_Main, to navigate,
	 * so this fragment must be hosted by Dex_Main. When Dex_Main.CU_SPANZURATOAREA is false, that
	 * shortcut is made INVISIBLE, keeping its layout space, and gets no listener.
	 */
	private void configureShortcuts() {
		initializeShortcuts();
		
		final Dex_Main da = (Dex_Main)getActivity();
		
		if (!Dex_Main.CU_SPANZURATOAREA) {
			ivDexShortcutToSpanzuratoarea.setVisibility(View.INVISIBLE);
		}
		else {
			ivDexShortcutToSpanzuratoarea.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View arg0) {
					Dex_Main da = (Dex_Main)getActivity();
					keyboardHide();
					
					da.GotoSpanzuratoarea();
				}
			});
		}
		
		
			
		ivDexShortcutToMoara.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Dex_Main da = (Dex_Main)getActivity();
				keyboardHide();

				da.GotoMoara();
			}
		});
		
		tvDexShortcutToWotD.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Dex_Main da = (Dex_Main)getActivity();
				keyboardHide();

				da.GotoWotD();
			}
		});
		
		tvDexShortcutToWotM.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Dex_Main da = (Dex_Main)getActivity();
				keyboardHide();

				da.GotoWotM();
			}
		});
		
		ivDexShortcutToMostSearched.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Dex_Main da = (Dex_Main)getActivity();
				keyboardHide();

				da.GotoMostSearched();
			}
		});
		
		ivDexShortcutToBlog.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Dex_Main da = (Dex_Main)getActivity();
				keyboardHide();

				da.GotoBlog();
			}
		});
		
		ivDexShortcutToChat.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Dex_Main da = (Dex_Main)getActivity();
				
				keyboardHide();

				da.GotoChat();
			}
		});
		
		ivDexShortcutToPreferences.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Dex_Main da = (Dex_Main)getActivity();
				keyboardHide();

				da.GotoPreferences();
			}
		});
	}

	private int getAntiThemeHighlightColor() {
		return ThemeUtil.getAntiThemeHighlightColor(Common.getFormatter(getActivity()).getPreferences().getTheme());
	}

	/**
	 * changes the color of the current bitmap
	 */
	public void changeBitmapColor(Bitmap src, int color) {
		// SRC_IN keeps each pixel's alpha and replaces its color with the given one, giving a
		// tinted silhouette. The canvas wraps src itself, so src must be mutable;
		// setImagesAccordingToTheme ensures this by copying with mutable set to true.
		Paint p = new Paint();
		ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
		p.setColorFilter(filter);

		Canvas canvas = new Canvas(src);
		    
		canvas.drawBitmap(src, 0, 0, p);
	}
	
	/**
	 * changes the color of the current bitmap
	 */
	public void changeBitmapColor2(Bitmap sourceBitmap, int color) {
	    // The same tint done by hand on the pixel array. Fully transparent pixels are skipped;
	    // every other pixel keeps its alpha and takes the RGB of color. For example, 0x80123456
	    // tinted with 0xFFFF0000 becomes 0x80FF0000. setPixels needs a mutable bitmap.
	    int width = sourceBitmap.getWidth();
	    int height = sourceBitmap.getHeight();

	    int[] pixels = new int[width * height];

	    sourceBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

	    for (int i = 0; i < pixels.length; i++){
	        // The unsigned shift isolates the top byte as 0 to 255 without sign extension.
	        int alpha = pixels[i] >>> 24;
	        if(alpha == 0){
	            continue;
	        }
	        pixels[i] = (alpha << 24) | (color & 0x00FFFFFF);
	    }

	    sourceBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	/**
	 * <p>Converts a {@link Drawable} to a {@link Bitmap}.</p>
	 * @return A Bitmap version of the drawable
	 */
	public Bitmap drawableToBitmap(Drawable drawable) {
	    // A BitmapDrawable with a bitmap returns that bitmap directly; setImagesAccordingToTheme
	    // copies the result before changing it.
	    if (drawable instanceof BitmapDrawable) {
	        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
	        if(bitmapDrawable.getBitmap() != null) {
	            return bitmapDrawable.getBitmap();
	        }
	    }

	    Bitmap bitmap;
	    // Drawables with no intrinsic size report -1 or 0; a 1x1 bitmap is used then, since
	    // createBitmap rejects sizes that are not positive.
	    if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
	        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	    } else {
	        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    }

	    Canvas canvas = new Canvas(bitmap);
	    // Bounds are set to the canvas size so the drawable fills the new bitmap instead of
	    // drawing at whatever bounds it had.
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);
	    return bitmap;
	}

	/**
	 * Tints the search and navigation buttons with the theme accent color. The shortcuts get a
	 * grey text color, the preferred font and a theme-dependent alpha. btnDeleteWordUp gets a
	 * color filter and is also replaced by a recolored bitmap copy.
	 */
	private void setImagesAccordingToTheme() {
		int color = Common.getFormatter(getActivity()).getPreferences().getThemeAccentColor();

		btnDeleteWordUp.setColorFilter(color);
		Bitmap bitmapImage = drawableToBitmap(btnDeleteWordUp.getDrawable());
		// The copy is made mutable because the Canvas in changeBitmapColor needs it, and it keeps
		// the drawable's own bitmap from being altered.
		bitmapImage = bitmapImage.copy(Bitmap.Config.ARGB_8888, true);
		changeBitmapColor(bitmapImage, color);
		btnDeleteWordUp.setImageBitmap(bitmapImage);
		
		btnDeleteWord.setColorFilter(color);
		btnMainLeaderboard.setColorFilter(color);
		
		
		btnNextDefinition.setColorFilter(color);
		btnPreviousDefinition.setColorFilter(color);
		
		btnSpeakWord.setColorFilter(color);
		btnSpeakWordSouth.setColorFilter(color);
		
		
		/* highlight color */
		
		int highliteColor = ThemeUtil.getColorTextGrey();
		
		ivDexShortcutToMoara.setColorFilter(highliteColor);
		ivDexShortcutToSpanzuratoarea.setColorFilter(highliteColor);
		
		ivDexShortcutToMostSearched.setColorFilter(highliteColor);
		ivDexShortcutToBlog.setColorFilter(highliteColor);
		
		ivDexShortcutToChat.setColorFilter(highliteColor);
		ivDexShortcutToPreferences.setColorFilter(highliteColor);
		
		tvDexShortcutToWotD.setTextColor(highliteColor);
		tvDexShortcutToWotM.setTextColor(highliteColor);
		
		
		/* no highlight colors */
		
		tvDexShortcutToWotD.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
		tvDexShortcutToWotM.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
		
		float alpha = ThemeUtil.getAntiThemeHighlightColorAlphaForShortcuts(Common.getFormatter(getActivity()).getPreferences().getTheme());
		
		tvDexShortcutToWotD.setAlpha(alpha);
		tvDexShortcutToWotM.setAlpha(alpha);
		
		ivDexShortcutToMoara.setAlpha(alpha);
		ivDexShortcutToSpanzuratoarea.setAlpha(alpha);
		
		ivDexShortcutToMostSearched.setAlpha(alpha);
		ivDexShortcutToBlog.setAlpha(alpha);
		
		ivDexShortcutToChat.setAlpha(alpha);
		ivDexShortcutToPreferences.setAlpha(alpha);
	}

	/**
	 * Resets the shared Out logger tag and clears its accumulated logToSend text each time the
	 * fragment is created.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Out.d("in onCreate() " + this.getClass().getSimpleName());
			
		Out.TAG = "Dex";
		Out.logToSend = "";
	}
	
	/**
	 * Reached from checkFirstTimeInstall when no first-install handling is needed. The ||
	 * short-circuits: the rate-app dialog is tried only if the what's-new dialog reports it was
	 * not shown, and the third screen only if neither was. An empty search is then started.
	 */
	private void onCreate2() {
		boolean showed = showDialogIfPossible_WhatIsNew() || showDialogIfPossible_RateApp();
		if (!showed ) {
			InformationScreens.showDialogIfPossible_ConnectToFacebook(getActivity());
		}
		
		search("", false);	
	}

	/**
	 * 
	 * @return true if was shown
	 */
	boolean showDialogIfPossible_WhatIsNew() {
		return InformationScreens.showDialogIfPossible_WhatIsNew(getActivity());
	}

	/**
	 * 
	 * @return true if was shown
	 */
	boolean showDialogIfPossible_RateApp() {
		return InformationScreens.showDialogIfPossible_RateApp(getActivity());
	}
	
	/**
	 * The menu is cleared before inflating so items are not added again each time it is prepared.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.clear( );
		
        getActivity().getMenuInflater().inflate(R.menu.options_menu, menu);
	}
	
	/**
	 * Not first install: go straight to onCreate2. With a Romanian device locale, the language is
	 * set without a dialog, and this path does not call onCreate2. Otherwise a non-cancellable
	 * single-choice dialog forces the user to pick a language.
	 */
	private void checkFirstTimeInstall() {

		if (!isFirstTimeInstall()) {
			onCreate2();
			return;
		}
		
		LocalizationHelper lh = new LocalizationHelper(getActivity());
		if (lh.isCurrentLocaleRo()) {
			CharSequence[] entryValues = getResources().getTextArray(R.array.LanguageArray);
			
			/* search for Romanian */
			String ro = null;
			// Takes the first LanguageArray entry whose lowercase form starts with "ro"; if none
			// does, ro stays null and null is stored as the language.
			for (CharSequence s : entryValues) {
				if (s.toString().toLowerCase().startsWith("ro")) {
					ro = s.toString();
					break;
				}
			}
			
			Pref.setPreference(R.string.language_key, ro);
			Pref.setPreference(R.string.first_time_install_key, "NO");
			Pref.setPreference(R.string.first_time_install_date_key, DateUtil.formatForSql(new Date(System.currentTimeMillis())));
	
			updateAccordingToPreferences();
		}
		else {		
	        AlertDialog.Builder builder = ThemeUtil.createAlertDialogBuilder(getActivity());
	        // Item 0 is preselected. Picking any item stores that entry as the language, sets the
	        // install flags, then finishes the activity and starts its own intent, so the screen
	        // is rebuilt with the new language.
	        builder.setSingleChoiceItems(R.array.LanguageArray, 0, new AlertDialog.OnClickListener() { 
	            @Override
	            public void onClick(DialogInterface dialog, int item) { 
	            	CharSequence[] entryValues = getResources().getTextArray(R.array.LanguageArray);
	    
	            	String language = entryValues[item].toString();
	    
	            	Pref.setPreference(R.string.language_key, language);
	            	Pref.setPreference(R.string.first_time_install_key, "NO");
	    			Pref.setPreference(R.string.first_time_install_date_key, DateUtil.formatForSql(new Date(System.currentTimeMillis())));
	    
	            	dialog.dismiss();

	            	updateAccordingToPreferences();
	            	
	            	Intent intent = getActivity().getIntent();
	            	getActivity().finish();
	            	startActivity(intent);
	        }
	
	      });
	
	      AlertDialog languageDialog = builder.create();
	      languageDialog.setTitle("Language\nLimba interfe\u0163ei");
	      languageDialog.setCancelable(false);
	      languageDialog.setIcon(R.mipmap.ic_launcher_round);
	      languageDialog.show();
		}
	}

	/**
	 * Collects candidate storage roots into a HashSet, so duplicates collapse and order is not
	 * kept. Without EMULATED_STORAGE_TARGET it uses EXTERNAL_STORAGE or a fixed sdcard0 path. With
	 * it, the last segment of the external storage path is appended as a user id when it is
	 * numeric. SECONDARY_STORAGE entries, split on the path separator, are added as well.
	 */
	public static String[] getStorageDirectories() {
		   Set<String> dirsSet = new HashSet<>();
		   
		   String externalStorage = System.getenv("EXTERNAL_STORAGE");
		   String secondaryStorage = System.getenv("SECONDARY_STORAGE");
		   String emulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
		   
	       if (TextUtils.isEmpty(emulatedStorageTarget)) {
	            // Device has physical external storage; use plain paths.
	            if (TextUtils.isEmpty(externalStorage)) {
	                // EXTERNAL_STORAGE undefined; falling back to default.
	                dirsSet.add("/storage/sdcard0");
	            } else {
	                dirsSet.add(externalStorage);
	            }
	        } else {
	            // Device has emulated storage; external storage paths should have
	            // userId burned into them.
	            String rawUserId;
	            final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
	            final String[] folders = DIR_SEPARATOR.split(path);
	            // For "/storage/emulated/0" the split gives "", "storage", "emulated", "0"; the
	            // last part is numeric, so the result is EMULATED_STORAGE_TARGET + "/0".
	            final String lastFolder = folders[folders.length - 1];
	            boolean isDigit = false;
	            try {
	                // Integer.valueOf is only a numeric test; the parsed value is discarded.
	                Integer.valueOf(lastFolder);
	                isDigit = true;
	            } catch (NumberFormatException ignored) {
	            }
	            rawUserId = isDigit ? lastFolder : "";
	            // /storage/emulated/0[1,2,...]
	            if (TextUtils.isEmpty(rawUserId)) {
	                dirsSet.add(emulatedStorageTarget);
	            } else {
	                dirsSet.add(emulatedStorageTarget + File.separator + rawUserId);
	            }
	        }

	        // Add all secondary storages
	        if (!TextUtils.isEmpty(secondaryStorage)) {
	            // All Secondary SD-CARDs split into array
	            final String[] rawSecondaryStorages = secondaryStorage.split(File.pathSeparator);
	            Collections.addAll(dirsSet, rawSecondaryStorages);
	        }
		   
	        String [] ret =  dirsSet.toArray(new String[dirsSet.size()]);
	        

			return ret;
	}
	
	@SuppressWarnings("unused")
	void bla() {
		Out.d(">>>>>>>>>>>>>>>>>>>>>>>>>>> dirs --------->>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		String [] dirs = getStorageDirectories();
		for (int i = 0; i < dirs.length; i++)
			Out.d(dirs[i]);
		

		{
			File f = new File("/storage/0000-0000");
			boolean canRead = f.canRead();
			boolean canWrite = f.canWrite();
			Out.d(f.getAbsolutePath() + " " + canRead + " " + canWrite);
			
			if (f.exists() && f.isDirectory()) { // iteriere ins Verzeichnis
				String[] file = f.list();
				Arrays.sort(file);
				if (file.length == 0) {
					Out.d(">>>>>>>>>>>>>>>>>>>>>>>>>>>zero files--------->>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
					return;
				}
				for (int i = 0; i < file.length; i++) {
			        Out.d(file[i]);
				}
			}
			else {
				Out.d(">>>>>>>>>>>>>>>>>>>>>>>>>>>not exists--------->>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
			}
		}
	}
	
	/**
	 * Sets the dictionary database path from preferences, then fills defaults for keys that are
	 * still unset. setDefaultString and setDefaultBoolean write only when no value exists, so user
	 * choices survive every call.
	 */
	private void setNewPreferences() {
		
		sql.databaseFilePath = Pref.get(R.string.dict_location_key);
		
		setDefaultString(R.string.word_list_location_key, android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "bookmarks.html");
		setDefaultString(R.string.word_list_sort_key, "alphabetically");
		
		/* widget preferences */
		setDefaultString(R.string.pref_widget_theme_key, "black");
		
		// Widget font size by density: XXhdpi gives 16, XXX or 560 dpi gives 17, anything else 15;
		// the earlier check wins. The WotD widget below uses the same rule.
		String fontSize;
		if (DeviceUtils.isXXhdpi(getActivity())) {
			fontSize = "16";
		}
		else if (DeviceUtils.isXXXor560hdpi(getActivity())) {
			fontSize = "17";
		}
		else {
			fontSize = "15";
		}
		
		setDefaultString(R.string.pref_widget_font_size_key, fontSize);
		
		/* wotd preferences */
		setDefaultString(R.string.pref_widget_wotd_theme_key, "black");
		
		if (DeviceUtils.isXXhdpi(getActivity())) {
			fontSize = "16";
		}
		else if (DeviceUtils.isXXXor560hdpi(getActivity())) {
			fontSize = "17";
		}
		else {
			fontSize = "15";
		}
		
		setDefaultString(R.string.pref_widget_wotd_font_size_key, fontSize);
		
		setDefaultBoolean(R.string.pref_widget_rounded_corners_key, true);
		setDefaultBoolean(R.string.pref_widget_wotd_rounded_corners_key, true);
		
		setDefaultBoolean(R.string.pref_wotd_rounded_corners_key, true);
		setDefaultBoolean(R.string.pref_wotm_rounded_corners_key, true);
		
		// Main text size checks tablet first: 20 on tablets, else 17 on XXX or 560 dpi, else 16.
		// Hint size follows the same order with 22, 19 and 18.
		if (DeviceUtils.isTablet(getActivity())) {
			fontSize = "20";
		}
		else if (DeviceUtils.isXXXor560hdpi(getActivity())) {
			fontSize = "17";
		}
		else {
			fontSize = "16";
		}
		
		setDefaultString(R.string.font_size_key, fontSize);
		
		if (DeviceUtils.isTablet(getActivity())) {
			fontSize = "22";
		}
		else if (DeviceUtils.isXXXor560hdpi(getActivity())) {
			fontSize = "19";
		}
		else {
			fontSize = "18";
		}
		
		setDefaultString(R.string.font_size_hints_key, fontSize);
		
		int historyMessages = 300;
		// Counts are stored as strings, for example "300".
		setDefaultString(R.string.history_messages_max_count, "" + historyMessages);
		
		int communityMessages = 200;
		setDefaultString(R.string.community_messages_max_count, "" + communityMessages);
		
		setDefaultBoolean(R.string.pref_leaderboard_key, true);
		
		/*fullscreen */
		if (Pref.contains(R.string.show_fullscreen_key2) == false) {
			Pref.setPreferenceBool(R.string.show_fullscreen_key2, false);
		}
		
		/* light theme */
		String selectedTheme = Pref.get(getResources().getString(R.string.pref_theme_key), "");
		if (selectedTheme == null || selectedTheme.equals("")) {
			Pref.setPreference(getResources().getString(R.string.pref_theme_key), "light_contrast");
		}
		
		// One-time migration: for users flagged as old, the page-indicator preference is forced
		// off and today's date is stored under the marker key. The marker is then non-empty, so
		// this never runs again.
		if (Pref.get("pref_remove_dots_at_bottom_force_once", "").equals("") /* never */
			&& Pref.getBoolean(R.string.pref_is_old_user)) {  
		
			Pref.setPreferenceBool(getResources().getString(R.string.pref_show_page_indicator_key2), false);
			/* remember */
			Pref.setPreference("pref_remove_dots_at_bottom_force_once", DateUtil.formatForSql(new Date()));
		}
		
        // An empty dictionaries filter set is replaced by a set holding only the "all" default
        // value.
        if (PreferencesHelper2.getStringSet(getActivity(), R.string.pref_dictionaries_filter_key).isEmpty()) {
            /* default is show all dictionaries/lexicons */
            Set<String> selection = new HashSet<>();
            selection.add(getActivity().getString(R.string.pref_dictionaries_filter_default_value_all));
            PreferencesHelper2.setStringSet(getActivity(), R.string.pref_dictionaries_filter_key, selection);
        }
	}
	
	/**
	 * null from getBooleanOrNull means the key was never stored; a stored false is kept.
	 */
	private void setDefaultBoolean(int preferenceKey, boolean value) {
		Boolean b = Pref.getBooleanOrNull(getResources().getString(preferenceKey));
		
		if (b == null) {
			Pref.setPreferenceBool(getResources().getString(preferenceKey), value);
		}
	}
	
	/**
	 * A missing, null or empty stored string counts as unset, so an empty string already stored is
	 * replaced by the default.
	 */
	private void setDefaultString(int preferenceKey, String value) {
		String fontSize = Pref.get(getResources().getString(preferenceKey), "");
		if (fontSize== null || fontSize.equals("")) {
		
			Pref.setPreference(getResources().getString(preferenceKey), value);
		}
	}
	
	/**
	 * not_coming_back_from_widget is set on every result before dispatch, and the history and
	 * word-list databases are created if still null. Preferences results are handled whatever the
	 * resultCode; history and spoken-word results only on RESULT_OK. Other codes stop after this
	 * setup.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		Out.d("D: onActivityResult -> requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);
		
		not_coming_back_from_widget = true;
		
		if (dbHistory == null) {
			dbHistory = new DbHistory(getActivity(), global());
		}
		if (dbWordList == null) {
			dbWordList = new DbWordList(getActivity(), global());
		}
		
		/* returning from the PREFERENCES activity */
		if (requestCode==REQUEST_CODE_PREFERENCES)
		{
			Out.d("onActivityResult");
			
			updateAccordingToPreferences();
			
			// A pending color inversion forces a full re-search with the same reset used in
			// spokenText, and the flag is cleared so it happens once.
			if (mustRedoSearchBecauseOfInvertedColors) {
				mustRedoSearchBecauseOfInvertedColors = false;
				lastSearchedWord = "";
				textChangedFromAutocompleteSelection = true;
				redoSearch();
			}
		}
		/* returning from the HISTORY activity */
		else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_HISTORY) {
			// The history screen returns the chosen word in the "WORD" extra.
			String word = data.getStringExtra("WORD");
			
			setReceivedWordNoEvents(word);
			redoSearch();
		}
		else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SPOKEN_WORD) {
			// Reads the standard speech-recognizer results extra; its list is ordered by
			// confidence, so the first entry is used.
			ArrayList<String> thingsYouSaid 
			= data.getStringArrayListExtra("android.speech.extra.RESULTS");
			
			// A missing or empty result list leaves the box and search unchanged.
			if (thingsYouSaid == null || thingsYouSaid.size() == 0) {
				return;
			}
			
			setReceivedWordNoEvents(thingsYouSaid.get(0));
			redoSearch();
		}
		
			
	}
	
	/**
	 * Only logs, including the not_coming_back_from_widget flag that onActivityResult sets.
	 */
	public void onStart() {
		super.onStart();
		
		Out.d("in onStart() " + this.getClass().getSimpleName() + " Dex");
	  
		Out.d("in onStart() not_coming_back_from_widget " + not_coming_back_from_widget + " Dex");
	}
		
}
