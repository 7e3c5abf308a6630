/*
 * Shows dictionary definitions for the word in the search box. Each text change calls search,
 * which first checks a local search cache. On a miss it either schedules a web download on a timer
 * thread or reads the offline SQL database, and in every case it ends by rebuilding the list
 * adapter. Before display, the definition list gets a paradigm row, website link rows and a
 * search-type chooser, and is then filtered by the dictionaries chosen in preferences. Download
 * results and delayed tasks are posted through one Handler, and the history, search-cache and
 * word-list databases each have their own lock, which onDestroy also takes before closing them.
 */
package com.raltarex;

import android.animation.ObjectAnimator;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.selnerix.ApplicationVersion;
import com.selnerix.DateUtil;
import com.selnerix.Debug;
import com.selnerix.NetUtils;
import com.selnerix.Out;
import com.selnerix.UserException;
import com.selnerix.list.GenericAdapter;
import com.selnerix.list.ISetViewValueForHolder;
import com.briravel.Flow;
import com.raltarex.app.AppRestart;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.autocompletetextview.IKeyboard;
import com.raltarex.blog.WebsiteLink;
import com.raltarex.blog.WebsiteLinkDto;
import com.raltarex.contextmenu.Dex_ListView_ContextMenu;
import com.raltarex.cuvinteledexonline.DbWordOfTheDay;
import com.raltarex.cuvinteledexonline.SilentDownloads;
import com.raltarex.database.DbHistory;
import com.raltarex.database.DbSearchCache;
import com.raltarex.database.DbWordList;
import com.raltarex.definitions_download.DefinitionsDownload;
import com.raltarex.definitions_download.DefinitionsParser;
import com.raltarex.definitions_download.OnDefinitionsDownloadFailed;
import com.raltarex.definitions_download.OnDefinitionsDownloadSuccess;
import com.raltarex.definitions_download.SearchType;
import com.raltarex.formatter.CardinalPoint;
import com.raltarex.formatter.Common;
import com.raltarex.formatter.Formatter;
import com.raltarex.hints.HintCursor;
import com.raltarex.hints.HintsHandler;
import com.raltarex.preferences.PreferencesHelper2;
import com.raltarex.renderdefinition.Position;
import com.raltarex.renderdefinition.SetViewValueForDefinition;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.translation.IUpdateUiWithDefinitionTranslation;
import com.raltarex.userstats.UserStats;
import com.torrazo.feedback.FeedbackService;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * Serves as the search box's text watcher, as the success and failure listener for definition
 * downloads, and as the row binder for the definitions adapter, so events from all of these end in
 * search or reinitializeListAdapter.
 */
public class Dex_ListView extends Dex_ActivityBase
implements TextWatcher, OnDefinitionsDownloadFailed, OnDefinitionsDownloadSuccess, IKeyboard, ISetViewValueForHolder<DefinitionHolder>, IUpdateUiWithDefinitionTranslation {

	/**
	 * Set by the caller before onNewIntent runs. When it is non-empty, onNewIntent clears the box,
	 * runs an empty search, then puts this word in the box and marks it as an autocomplete
	 * selection. It then nulls the field so the word is used only once.
	 */
	public String wordFromGame;

	protected SQL sql;
	protected ListView list;
	protected View layoutDexShortcuts;
	protected TextView tvDexShortcutToWotD;
	protected TextView tvDexShortcutToWotM;

	protected boolean mustRedoSearchBecauseOfInvertedColors;
	/**
	 * Replaced on every reinitializeListAdapter call; the context-menu handler reads the tapped
	 * row from it by list position.
	 */
	protected GenericAdapter<DefinitionHolder> myDefinitionsAdapter;
	protected DbHistory dbHistory;
	protected DbSearchCache dbSearchCache;
	protected DbWordList dbWordList;

	protected  ImageView ivDexShortcutToBlog;
	protected  ImageView ivDexShortcutToSpanzuratoarea;
	protected  ImageView ivDexShortcutToPreferences;
	protected  ImageView ivDexShortcutToChat;
	protected  ImageView ivDexShortcutToMoara;
	protected  ImageView ivDexShortcutToMostSearched;

	
	/**
	 * shouldShowSuggestions is reloaded by updateAccordingToPreferences, and while it is false the
	 * autocomplete query returns no cursor. existsDatabase caches the last existsDatabase() result
	 * and is refreshed before each offline lookup.
	 */
	private boolean shouldShowSuggestions,existsDatabase;
	/**
	 * Refreshed by search only when the search cache misses, so a cache hit passes on the value
	 * from an earlier check.
	 */
	private boolean isConnected;

	/**
	 * Parsed from a string preference with Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException in updateAccordingToPreferences.
	 */
	private int pref_font_family_size_hints;
	private boolean shouldKeepHistory;
	private boolean hasShownNotFunctioningView;

	/**
	 * Back-navigation stack with a fixed capacity of 10000 slots. Slot 0 is never written and
	 * stays null, which is how togglePreviousButton knows there is no earlier word.
	 */
	protected String[] searchedWords = new String[10000];
	/**
	 * Points at the slot of the current word. It starts at 1, and accountPreviousButton only
	 * decrements it when the slot before holds a non-null word. Because slot 0 is always null, the
	 * index never drops below 1, so index - 1 is always a valid slot.
	 */
	protected int searchedWordsIndex = 1;

	/**
	 * One-shot permission for a web search. It is set by an autocomplete selection, by Enter, and
	 * by onNewIntent. getCursorForDefinitionsFromWeb_Timer clears it when it schedules a download,
	 * and an offline hit also clears it. onTextChanged passes it to search as searchWeb.
	 */
	protected boolean textChangedFromAutocompleteSelection;
	/**
	 * Cleaned form of the last recorded word. Enter and onNewIntent compare the box against it,
	 * and set it to "" to force the next search to be treated as a new word.
	 */
	protected String lastSearchedWord;
	/**
	 * The delayed history task compares its own word with this field to find out whether the user
	 * has searched something else in the meantime.
	 */
	protected String lastSearchedWordWithDiacritics;
	private HintsHandler hintsHandler;
	protected Dex_ListView_ContextMenu instanceDex_ListView_ContextMenu;

	protected ImageView btnPreviousDefinition, btnNextDefinition, btnDeleteWord, btnDeleteWordUp, btnSpeakWord, btnSpeakWordSouth, btnMainLeaderboard;
	private String getUpdateTextFromXml_text;
	/**
	 * A single background thread shared by the 10 ms web-search task and the 3 s history task.
	 * onDestroy cancels it, and java.util.Timer throws IllegalStateException on any schedule call
	 * made after cancel.
	 */
	private final Timer timer = new Timer("getCursorForDefinitionsFromWeb_Timer");
	/**
	 * Rebuilt for every download after all calls on the previous client are cancelled;
	 * addToDailySearches sends its request on whichever client is current.
	 */
	private OkHttpClient okHttpClient;
	private DefinitionsDownload definitionsDownload;
	/**
	 * Guards replacement of definitionsDownload and okHttpClient, because downloads are started
	 * from the timer thread.
	 */
	private final Object definitionsDownloadSync = new Object();
	/**
	 * Bound to the looper of the thread that constructs this object. Download callbacks and
	 * delayed tasks are posted here so that they touch views on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each of the three locks pairs one database field with onDestroy, which closes that database
	 * and sets it to null while holding the same lock.
	 */
	private final Object dbHistorySync = new Object();
	private final Object dbSearchCacheSync = new Object();
	private final Object dbWordListSync = new Object();
	private boolean hasHitBLOGOnce;
	private boolean hasHitWOTDOnce;
	private boolean hasHitWidgetWOTDOnce;
	/**
	 * Static, so these lists outlive instances of this class. A word earns a search point, or is
	 * written to history, at most once per process. The null checks in their users recreate the
	 * lists if needed.
	 */
	private static ArrayList<String> wordsSearchedThisSession = new ArrayList<>();
	private static ArrayList<String> wordsAddedToHistoryThisSession = new ArrayList<>();
	protected SetViewValueForDefinition setViewValueForDefinition;
	public ICommunicationWithFragments iCommunicationWithFragments;
	/**
	 * While true, onNewIntent ignores words carried by the intent, both for filling the box and
	 * for moving focus to the list.
	 */
	protected Boolean not_coming_back_from_widget = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Picks one of two layouts depending on the preference for placing the search bar at the
		// bottom.
		Integer layout = Pref.getBoolean(getString(R.string.pref_show_search_bar_at_bottom_key)) ? R.layout.fragment_main_search_bottom : R.layout.fragment_main_search_at_top;
		View v = inflater.inflate(layout, container, false);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    instanceDex_ListView_ContextMenu = new Dex_ListView_ContextMenu(global());
		sql = new SQL(getActivity());
		dbHistory = new DbHistory(getActivity(), global());
		dbSearchCache = new DbSearchCache(getActivity());
		dbWordList = new DbWordList(getActivity(), global());
		// Must be set before showUpdateTextIfAvailable, which chooses the language of the toast
		// text from it.
		pref_language = Pref.get(R.string.language_key);

		hintsHandler = new HintsHandler(getActivity());
		// Hints are unpacked here, before configureAutoComplete's query provider asks hintsHandler
		// for cursors.
		hintsHandler.unpackHintsIfNeeded();

		// The host activity must implement ICommunicationWithFragments, or this cast throws
		// ClassCastException. The cast has to come before showUpdateTextIfAvailable, which reads
		// remote config through it.
		iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();

		showUpdateTextIfAvailable();
	}

	@Override
	public void onDestroy() {
		Out.d("in onDestroy()");
		if (sql != null) sql.shutDown();

		// Closing and nulling under each lock means a thread already inside addWordToHistory
		// finishes first, and any later caller of addWordToHistory sees null and skips the write.
		synchronized (dbHistorySync) {if (dbHistory != null) {dbHistory.close(); dbHistory = null;}}
		synchronized (dbSearchCacheSync) {if (dbSearchCache != null) {dbSearchCache.close(); dbSearchCache = null;}}
		synchronized (dbWordListSync) {if (dbWordList != null) {dbWordList.close(); dbWordList = null;}}

		if (hintsHandler != null) hintsHandler.shutdown();
		// Cancelling the timer drops any pending web-search or history task, so none of them runs
		// after the databases are closed.
		timer.cancel();
	
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		sql.shutDown();
		Out.d("in onPause()");
	}

	@Override
	public void onResume() {
		super.onResume();
		String name = getClass().getSimpleName();
		Out.d("in onResume() " + name);

		// The formatter is rebuilt from preferences on every resume, so settings changed elsewhere
		// take effect in how rows are rendered.
		Formatter formatter = Common.readPreferencesIntoFormatter(getActivity(), Pref, true);
		Common.setFormatter(formatter);

		boolean pref_should_open_keyboard = Pref.getBoolean(R.string.pref_keyboard_show_on_resume_key); 

       	if (pref_should_open_keyboard) {
				// The 100 ms delay lets the screen settle before focus and keyboard are changed.
				// If the box already has text, the task returns without touching the keyboard.
				handler.postDelayed(() -> {
					// if we can, we don't want to close the keyboard from user input (example: user had to scroll to select a word)
					if (etSearchWord.getText().length() != 0) return;
					try {
						list.clearFocus();
					} catch (Exception e) {
						e.printStackTrace();
					}
						etSearchWord.requestFocus();
						// Hiding first means the toggle that follows always starts from the hidden
						// state.
						keyboardHide();
						keyboardToggle();
				}, 100);
		}
	}

	/**
	 * Handles, in order: the widget word-of-the-day extra, the word-of-the-day and blog
	 * notification flags, and a word coming from the widget, a shared plain text or a search
	 * action. It then applies wordFromGame, marks the box for a web search when needed, and
	 * finally calls redoSearch unless this is a first-time install.
	 */
	public void onNewIntent(Intent intent) {

		String action = intent.getAction();
		String type = intent.getType();
		String word = null;

		String wordOfTheWidget = intent.getStringExtra("com.raltarex.WIDGET_WOTD");

		if (wordOfTheWidget != null && wordOfTheWidget.length() > 0) {
			// Each of the three once-per-instance flags keeps its navigation from repeating on
			// later intents. Navigation runs after 180 ms, and if the host activity is gone by
			// then the app is restarted instead.
			if (!hasHitWidgetWOTDOnce) {
				Formatter formatter = Common.getFormatter(getActivity());
				boolean shouldDownloadImages = formatter.getPreferences().getWotdShouldDownloadImages();
				SilentDownloads.DownloadIfNeededNewWordOfThe_(getActivity(), 1, new DbWordOfTheDay(getActivity()), shouldDownloadImages, "https://dexservices.example/WotD/");
				DexWidgetProviderWotD.callUpdateOnWidget(getActivity());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The host must be a Dex_Main, or this cast throws ClassCastException.
						Dex_Main dex_main = (Dex_Main) Dex_ListView.this.getActivity();
						if (dex_main == null) {
							AppRestart.restart(Dex_ListView.this.getActivity(), "Dex_ListView.onNewIntent dex_main == null 1");
						} else {
							dex_main.GotoWotD();
						}
					}
				}, 180);

				hasHitWidgetWOTDOnce = true;
			}
		}

		boolean fromWotd = false;
		fromWotd = intent.getBooleanExtra("NOTIFICATION_FROM_WOTD", false);
		if (fromWotd) {
			if (!hasHitWOTDOnce) {

				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						Dex_Main dex_main = (Dex_Main) Dex_ListView.this.getActivity();
						if (dex_main == null) {
							AppRestart.restart(Dex_ListView.this.getActivity(), "Dex_ListView.onNewIntent dex_main == null 1");
						} else {
							dex_main.GotoWotD();
						}
					}

				}, 180);

				hasHitWOTDOnce = true;
			}
		}


		boolean fromBlog = intent.getBooleanExtra("NOTIFICATION_FROM_BLOG", false);
		if (fromBlog) {
			if (!hasHitBLOGOnce) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Dex_Main dex_main = (Dex_Main) Dex_ListView.this.getActivity();
						if (dex_main == null) {
							AppRestart.restart(Dex_ListView.this.getActivity(), "Dex_ListView.onNewIntent dex_main == null 2");
						} else {
							dex_main.GotoBlog();
						}
					}

				}, 180);
				hasHitBLOGOnce = true;
			}
		}
		
		// word is assigned inside the condition, so it holds the widget extra whenever that extra
		// is present. gotText is true only when the extra is non-empty.
		boolean fromWidget = ( (word = intent.getStringExtra("com.raltarex.WIDGET_WORD")  ) != null && word.length() > 0 ) 
				? true : false;

		boolean gotText = fromWidget;
		if (!gotText) {

			// A share intent counts only with MIME type text/plain; its text comes from
			// EXTRA_TEXT.
			if (Intent.ACTION_SEND.equals(action) && type != null) {
				if ("text/plain".equals(type)) {
					String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
					if (sharedText != null) {
						word = sharedText;
					}
					gotText = word != null && word.length() > 0? true : false;
				}
			}
		}
		if (!gotText) {
			if ( Intent.ACTION_SEARCH.equals(action) 
					|| "android.intent.action.SEARCH".equals(action)
					|| "com.google.android.gms.actions.SEARCH_ACTION".equals(action)
					|| "com.google.android.gms.actions.SEARCH_ACTION".equals(action)
					) {

				// For the accepted search actions, the word comes from SearchManager.QUERY, and a
				// null or empty query leaves gotText false.
				word = intent.getStringExtra(SearchManager.QUERY);
				if (word == null) {
					gotText = false;
				} else {
					gotText = word.length() > 0? true : false; 					
				}
			}
		}

		if (gotText && !not_coming_back_from_widget) {
			Out.d("ww = " + word);
			// Setting the text without events avoids an onTextChanged search here; the search
			// comes later from redoSearch.
			setReceivedWordNoEvents(word);
		}
		
		if (wordFromGame != null && wordFromGame.length() > 0) {
			// An empty search first clears the list. The flag set by
			// performAutocompletionListener("") stays true after that empty search, so the later
			// redoSearch for wordFromGame may go to the web.
			setReceivedWordNoEvents("");
			performAutocompletionListener("");
			redoSearch();

			setReceivedWordNoEvents(wordFromGame);
			performAutocompletionListener(wordFromGame);
			etSearchWord.dismissDropDown();
			wordFromGame = null;
		}

		// Example: if lastSearchedWord is "casa" and the box holds "masa", the words differ.
		// lastSearchedWord is blanked and the flag is set, so redoSearch below schedules a web
		// download. The same happens when the list is still empty, even if the word did not
		// change.
		if (etSearchWord.getText().length() != 0) {

			String etSearchWord_text = Formatter.cleanWordForSearch(etSearchWord.getText().toString()); 
			if (etSearchWord_text != null && etSearchWord_text.length() > 0) {
				
				boolean first_time = false;
				if (list.getAdapter() == null || list.getAdapter().getCount() == 0) {
					first_time = true;
				}

				if (!etSearchWord_text.equals(lastSearchedWord) || first_time) {
					lastSearchedWord = "";
					textChangedFromAutocompleteSelection = true;
				}
			}
		}

		// On a first-time install no search runs at all.
		if (!isFirstTimeInstall()) {
			redoSearch();
		}

		if (gotText && !not_coming_back_from_widget) {
			
			try {
				// Focus moves to the results only for a word received through the intent.
				list.requestFocus();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reloads the formatter and all preference-driven view settings. It is also where a changed
	 * dictionary file path is applied to sql.
	 */
	protected void updateAccordingToPreferences() {

		Formatter formatter = Common.readPreferencesIntoFormatter(getActivity(), Pref, true);
		Common.setFormatter(formatter);

		btnDeleteWordUp.setVisibility(Common.getFormatter(getActivity()).getPreferences().getShowExtraDeleteButton() ? View.VISIBLE : View.GONE);

		CardinalPoint cardinalPointMicrophone = Common.getFormatter(getActivity()).getPreferences().getMicrophonePosition();
		// Each microphone button is shown only for its own cardinal point. Any other position
		// hides both buttons.
		btnSpeakWord.setVisibility(cardinalPointMicrophone == CardinalPoint.north ? View.VISIBLE : View.GONE);
		btnSpeakWordSouth.setVisibility(cardinalPointMicrophone == CardinalPoint.south ? View.VISIBLE : View.GONE);

		etSearchWord.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());

		etSearchWord.setHint(getResources().getString(R.string.search_word_hint_internet_first));

		shouldShowSuggestions = Pref.getBoolean(R.string.show_suggestions_key2);

		pref_font_family_size_hints = Integer.parseInt(Pref.get(R.string.font_size_hints_key));

		setCompletionHint();

		String pref_dict_location = Pref.get(R.string.dict_location_key);
		// When the configured path differs from the current one, sql is shut down before its path
		// changes, so the next query opens the new file.
		if (!pref_dict_location.equals(sql.databaseFilePath)) {
			sql.shutDown();
			sql.databaseFilePath = pref_dict_location;		
		}
		shouldKeepHistory = Pref.getBoolean(R.string.keep_history_key2);

	}
	
    /**
     * Chooses the autocomplete hint from the number of days since install. The install date is
     * stored the first time this runs.
     */
    private void setCompletionHint() {

	    String date_as_string = Pref.get("pref_install_date_key", "");
	    Date date_of_install = null;
	    Date dateNow = new Date();
	    long howmany;

	    if (date_as_string == null || date_as_string.trim().length() == 0) {
		    date_of_install = dateNow;
		    int year = Calendar.getInstance().get(Calendar.YEAR);
		    int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		    int day = Calendar.getInstance().get(Calendar.DATE);

		    
		    // Single-digit months and days get a leading zero, so the stored string is always four
		    // year digits followed by two month digits and two day digits. Calendar.MONTH is
		    // zero-based, hence the + 1.
		    String as_string = Integer.toString(year) + ((month > 9) ? month : ("0" + Integer.toString(month))) 
		    		+ ( (day > 9)? day : ("0" + Integer.toString(day)) );
		    Out.d("constructed today date = " + as_string);
		    Pref.setPreference("pref_install_date_key", as_string);
		    
	    } else {
		    date_of_install = DateUtil.ConvertStringToDate(date_as_string);
	    }
	    
	    // Whole days, truncated by integer division. Under 8 days shows the first hint, and 9 to
	    // 15 days show the second. At exactly 8 days or from 16 on, neither branch runs and the
	    // box keeps whatever hint it already had. For example, 10 days selects the second hint.
	    howmany = (dateNow.getTime() - date_of_install.getTime()) / 1000 / 60 / 60 / 24;
	    if (howmany < 8) {
	    	CharSequence tip = getResources().getString(R.string.autocomplete_hint);
	    	etSearchWord.setCompletionHint(tip);
	    }
	    if (howmany > 8 && howmany < 16) {
	    	CharSequence tip = getResources().getString(R.string.autocomplete_hint_levenshtein);
	    	etSearchWord.setCompletionHint(tip);
	    }
    }

	/**
	 * Autocompletion is switched off and this watcher is removed while the text is set, so neither
	 * the dropdown nor onTextChanged (and through it search) reacts. The watcher is re-added
	 * before autocompletion is switched back on.
	 */
	public void setReceivedWordNoEvents(String word) {
		etSearchWord.toggleAutocompletion(false);
		etSearchWord.removeTextChangedListener(this);
		etSearchWord.setText(word);
		etSearchWord.addTextChangedListener(this);
		etSearchWord.toggleAutocompletion(true);
		etSearchWord.dismissDropDown();
		
		setCursorToEnd(etSearchWord);

	}
	
	protected void setCursorToEnd(AutoCompleteTextView et) {
		
		int len = et.getText().length();
		// Equal start and end put the caret after the last character, with nothing selected.
		et.setSelection(len, len);
		
	}

	/**
	 * A tap on a row opens the context menu. The context-menu listener adds no items; it acts
	 * directly on special rows. A paradigm row opens the Paradigm activity, and a website row
	 * opens the blog screen. No-result rows and simple text rows do nothing, and ordinary
	 * definitions fall through without action.
	 */
	protected void configureList() {
		list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		list.setClickable(true);
		list.setFocusable(true);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setFocusableInTouchMode(true);
		registerForContextMenu(list);

		list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {

				try {

					etSearchWord.dismissDropDown();
					keyboardHide();

					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					// info.position indexes myDefinitionsAdapter, the adapter set on this list.
					DefinitionHolder definitionHolder = myDefinitionsAdapter.getItem(info.position);
					if (definitionHolder.id == DefinitionId.NO_DEFINITIONS_FOUND_ID) {
						return;
					} else if (definitionHolder.id == DefinitionId.SIMPLE_TEXT) {
						return;
					} else if (definitionHolder.id == DefinitionId.PARADIGM_DEFINITION_ID) {
						Intent intent = new Intent(getActivity(), Paradigm.class);
						String word = definitionHolder.word;
						intent.putExtra("WORD", word);
						startActivity(intent);
						iCommunicationWithFragments.trackEventParadigm(word);
						return;
					} else if (definitionHolder.id == DefinitionId.WEBSITE_DEFINITION_ID) {
						keyboardHide();
						iCommunicationWithFragments.trackEventBlogLinkFromMain();
						// For website rows, addWebsiteLinksIfNeeded stores the article link in
						// word. Saving it here, together with the from-main-screen flag, lets the
						// blog screen open that page.
						Pref.setPreference("PREFERENCE_LAST_NAVIGATED_BLOG_PAGE", definitionHolder.word);
						Pref.setPreference("PREFERENCE_NAVIGATE_FROM_MAIN_SCREEN_LINK", "yes");
						((Dex_Main) getActivity()).GotoBlog();
						return;
					}

				} catch (Exception e) {
					Out.ex(e);
					UserException e2 = UEB.ex_unexpected(e, getActivity());
					UEB.showUserException(getActivity(), global(), e2);
				}
			}

		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				try {

					// Sending taps through openContextMenu makes a short tap behave like a long
					// press.
					getActivity().openContextMenu(v);

				} catch (Exception e) {
					e.printStackTrace();
					Out.ex( e);
				}
			}

		});
		
		list.setOnTouchListener((v, event) -> {

			etSearchWord.dismissDropDown();
			keyboardHide();

			// Returning false leaves the touch to the list, so scrolling and clicks still work
			// after the dropdown and keyboard are hidden.
			return false;
		});
    }

	void reinitializeListAdapter() {
		// Each decoration step returns early on an empty list, so this leaves the adapter empty
		// and makes the shortcuts visible.
		reinitializeListAdapter(new ArrayList<>());

	}

	/**
	 * Order matters. Links and the paradigm row are inserted first, then the chooser goes on top,
	 * and the dictionary filter runs last over the decorated list. For a normal result the list
	 * ends up as chooser, paradigm, links, then definitions, before filtering.
	 */
	private void reinitializeListAdapter(List<DefinitionHolder> definitions) {
		addParadigmIfNeeded(definitions);
		addSearchTypeIfNeeded(definitions);
		filterDictionariesIfNeed(definitions);

		myDefinitionsAdapter = new GenericAdapter<>(getActivity(), R.layout.layout_list_item_definition,  definitions, this);		
		list.setAdapter(myDefinitionsAdapter);

		showGamesShortcutsIfPossible();
	}

	private void addSearchTypeIfNeeded(List<DefinitionHolder> definitions) {

		boolean connected = NetUtils.isConnected(getActivity());
		// The chooser is added only when the device is online and there is at least one row. It
		// copies the word of whatever row is first at that moment.
		if (connected == false) return;

		if (definitions == null || definitions.size() == 0) return;

		DefinitionHolder dh = new DefinitionHolder();
		dh.id = DefinitionId.SEARCH_TYPE_CHOOSER_ID;
		dh.word = definitions.get(0).word;
		definitions.add(0, dh);
	}

	/**
	 * Callers must pass a non-empty list, because the word is read from its first row.
	 */
	private void addWebsiteLinksIfNeeded(List<DefinitionHolder> definitions) {

		String word = Formatter.cleanWordForSearch(definitions.get(0).word, true);
		if (word == null || word.length() == 0) return;

		WebsiteLink wl = new WebsiteLink();
		List<WebsiteLinkDto> linksList = wl.getWebsiteLinksList(getActivity(), iCommunicationWithFragments);
		DefinitionHolder dh;
		// Walking backwards while inserting at index 0 keeps the order of linksList. For example,
		// with matching links A and B, B is inserted first and then A goes in front of it, giving
		// [A, B, ...].
		for (int i = linksList.size() - 1; i >= 0; i--) {
			WebsiteLinkDto websiteLinkDto = linksList.get(i);
			// A link matches when the cleaned word starts with the link's word.
			if (word.startsWith(websiteLinkDto.word) == false) continue;
			dh = new DefinitionHolder();
			dh.id = DefinitionId.WEBSITE_DEFINITION_ID;
			dh.definition = websiteLinkDto.text;
			dh.word = websiteLinkDto.articleLink;
			dh.image_link = websiteLinkDto.imagelink;
			definitions.add(0, dh);
		}
	}
	
	/**
	 * Adds website link rows to every non-empty list. It also adds a paradigm row on top unless
	 * the only row is a no-results or suggestions row.
	 */
	private void addParadigmIfNeeded(List<DefinitionHolder> definitions) {
		
		if (definitions == null || definitions.size() == 0) return;
		
		String word = definitions.get(0).word;
		
		if (definitions.size() == 1) {
			DefinitionHolder onlyDefinition = definitions.get(0); 
			if (DefinitionId.NO_DEFINITIONS_FOUND_ID == onlyDefinition.id) {
				addWebsiteLinksIfNeeded(definitions);
				// Links are inserted before the no-results row, so with exactly one link,
				// [noResults] becomes [link, noResults], and remove(1) drops the no-results row,
				// leaving [link]. With two or more links, the no-results row stays at the end.
				if (definitions.size() == 2) {
					definitions.remove(1);
				}
				return;
			} else if (DefinitionId.SUGGESTIONS_ID == onlyDefinition.id) {
				addWebsiteLinksIfNeeded(definitions);
				return;
			}
		}
		addWebsiteLinksIfNeeded(definitions);
		DefinitionHolder definitionHolder = new DefinitionHolder();
		definitionHolder.id = DefinitionId.PARADIGM_DEFINITION_ID;
		definitionHolder.word = word;
		definitionHolder.definition = getResources().getString(R.string.paradigm_list_entry);
		definitions.add(0, definitionHolder);
	}
	
	/**
	 * Filtering is skipped for an empty list, an empty preference set, or a set that contains the
	 * "all" value. Otherwise, rows with no source and suggestions rows are always kept. Rows whose
	 * dictionary name is in the set are kept as well, and the remaining rows go to rest.
	 */
	private void filterDictionariesIfNeed(List<DefinitionHolder> definitions) {
		if (definitions == null || definitions.size() == 0) {
			return;
		}
		Set<String> activeDictionaries = PreferencesHelper2.getStringSet(getActivity(), R.string.pref_dictionaries_filter_key);
		if (activeDictionaries.isEmpty()) {
			return;
		}

		List<String> sortedDictionaries = new ArrayList<>(activeDictionaries);
		// Sorting makes the dictionaries appear alphabetically in the no-records message.
		Collections.sort(sortedDictionaries);
		if (sortedDictionaries.contains(getActivity().getString(R.string.pref_dictionaries_filter_default_value_all))) {
			return;
		}

		boolean showTheRest = Pref.getBoolean(R.string.pref_dictionaries_filter_show_rest_key);
		List<DefinitionHolder> visibleItems = new ArrayList<>();
		List<DefinitionHolder> rest = new ArrayList<>();
		
		for (int i = 0; i < definitions.size(); i++) {
			DefinitionHolder definitionHolder = definitions.get(i);
			if (definitionHolder.source == null) {
				visibleItems.add(definitionHolder);
				continue;
			}
			String name = Formatter.getSource(definitionHolder.source);
			if (sortedDictionaries.contains(name) || definitionHolder.id == DefinitionId.SUGGESTIONS_ID) {
				visibleItems.add(definitionHolder);
			} else {
				rest.add(definitionHolder);
			}
		}
		
		// The list is emptied and refilled in place, so the caller's list reference sees the
		// filtered result.
		definitions.removeAll(definitions);
		definitions.addAll(visibleItems);
		
		// paradigm, website link and search-type entries do not count as visible definitions
		boolean noVisibleItems = true;
		for (DefinitionHolder definitionHolder: visibleItems) {
			// A visible list that holds only paradigm, link or chooser rows counts as having no
			// real result.
			if (definitionHolder.id != DefinitionId.PARADIGM_DEFINITION_ID && definitionHolder.id != DefinitionId.WEBSITE_DEFINITION_ID && definitionHolder.id != DefinitionId.SEARCH_TYPE_CHOOSER_ID) {
				noVisibleItems = false;
				break;
			}
		}
		// With "show the rest" on, the other dictionaries follow, after a divider if any real row
		// is visible. With it off, they appear only when nothing real is visible, preceded by a
		// message and a divider. For example, with filter {A} and rows from A and B, only the A
		// rows remain; with only B rows, the user sees the message, a divider and then the B rows.
		if (showTheRest) {
			if (!noVisibleItems) {
				definitions.add(new DefinitionHolder(DefinitionId.LIST_DIVIDER, "", "", "", -1, null));
			}
			definitions.addAll(rest);
		} else {
			if (noVisibleItems && rest.size() != 0) {
				String message = MessageFormat.format(getActivity().getString(R.string.dictionaries_filter_message_no_records_for_filter), TextUtils.join(", ", sortedDictionaries));
				definitions.add(new DefinitionHolder(DefinitionId.SIMPLE_TEXT, "", message, "", -1, null));
				definitions.add(new DefinitionHolder(DefinitionId.LIST_DIVIDER, "", "", "", -1, null));
				definitions.addAll(rest);
			}
		}
	}

	private void showGamesShortcutsIfPossible() {
		// The shortcuts panel is shown only when the list has zero rows, for example after
		// clearing the box.
		int visibility = myDefinitionsAdapter.getCount() == 0 ? View.VISIBLE : View.GONE;
		layoutDexShortcuts.setVisibility(visibility);
	}

	/**
	 * Shows a toast at most once per day, and only when the remote version number is greater than
	 * the installed one. The day is recorded only when the toast is shown, so days without a newer
	 * version check again on each call. Integer.parseInt throws if the remote value is not
	 * numeric.
	 */
	private void showUpdateTextIfAvailable() {

		String latestShownDateAsString = Pref.get("did_we_show_something_today_key", "");
		Date latestShownDate = null;

		
		if (latestShownDateAsString != null) {

			latestShownDate = DateUtil.ConvertStringToDate(latestShownDateAsString.trim());
			boolean isToday = DateUtil.isToday(latestShownDate);
			
			if (isToday) {
				return;
			}
		}

		int versionCode = Integer.parseInt(iCommunicationWithFragments.remoteConfigGetString("DEX_NEW_VERSION_NUMBER"));
		int versionCodeInstalled = ApplicationVersion.getVersionCode(getActivity());

		if (versionCode <= versionCodeInstalled) return;

		Pref.setPreference("did_we_show_something_today_key", DateUtil.ConvertTodayToString());

		String ENGLISH = "English";
		// The English key is used only when the language preference is exactly "English"; any
		// other value selects the _RO key.
		String remoteConfigVar = pref_language.equals(ENGLISH) ? 
				"DEX_NEW_VERSION_TEXT_EN" : "DEX_NEW_VERSION_TEXT_RO";
		String text = iCommunicationWithFragments.remoteConfigGetString(remoteConfigVar);
		Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
	}

	private void showUpdateTextIfAvailable_old() {

		int versionCode = ApplicationVersion.getVersionCode(getActivity());

		if ("<IS_NULL>".equals(getUpdateTextFromXml_text)) return;

		if (getUpdateTextFromXml_text == null) {
			getUpdateTextFromXml_text = updateChecker.getUpdateTextFromXml(versionCode, pref_language);
		}

		if (getUpdateTextFromXml_text == null) {
			getUpdateTextFromXml_text = "<IS_NULL>";
			return;
		}

		Toast.makeText(getActivity(), getUpdateTextFromXml_text, Toast.LENGTH_LONG).show();
		Out.d("showUpdateText for version" + versionCode);
		
	}

	private boolean checkDatabaseOfflineAndConnection() {

		if (hasShownNotFunctioningView) {
			Out.d("hasShownNotFunctioningView = " + hasShownNotFunctioningView);
			hasShownNotFunctioningView = false;    			
			list.setEmptyView(null);
			Out.d("view.loadData(nada)");
		}
		
		
		isConnected = NetUtils.isConnected(getActivity());
		
		TextView tv = (TextView) getActivity().findViewById(R.id.tvNoDatabaseOrConnection);

		if (!isConnected && (existsDatabase = existsDatabase()) == false) {

			hasShownNotFunctioningView = true;

			StringBuilder htnodb = new StringBuilder(1000);
			htnodb
			.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/></head><body style=\"background-color:#FF0000;\"><font style=\"color:#FFFFFF; font-weight: bol1d;\">")
			.append(getResources().getString(R.string.no_database_long_message_1) )
			.append("</font></body>")
			;

			if (tv == null) {
				Flow.finishOnError(getActivity(), "checkDatabaseOfflineAndConnection tv == null", ((tv == null) ? false : true), "Android_DEX");

			} else {
				if (tv == null) {
					AppRestart.restart(getActivity(), "Dex_ListView.checkDatabaseOfflineAndConnection tv == null 1");
				} else {
					tv.setVisibility(View.VISIBLE);
					tv.setText(Html.fromHtml(htnodb.toString()));
					Common.setPreferredTextSizeAndPreference(getActivity(), tv);
					
					tv.setTextColor(ThemeUtil.getColorTextGrey());
					keyboardHide();
				}
			}

		} else {

			if (tv != null) {
				tv.setVisibility(View.GONE);
			} else {
				AppRestart.restart(getActivity(), "Dex_ListView.checkDatabaseOfflineAndConnection tv == null 2");
			}

		}

		return existsDatabase == true | isConnected == true ;
		
	}

	/**
	 * Schedules a web search only when the one-shot flag is set, clearing the flag as it does so.
	 * It returns whether a task was scheduled. purge only removes tasks already cancelled from the
	 * queue. When this returns false, for example while the user types letters without selecting a
	 * hint, search falls back to the offline database.
	 */
	private boolean getCursorForDefinitionsFromWeb_Timer(final String word, final String word_with_diacritics, final SearchType searchType) {
		
			timer.purge();

			boolean timer_rescheduled;

			if (textChangedFromAutocompleteSelection == true) {
				
				textChangedFromAutocompleteSelection = false;
				
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						getCursorForDefinitionsFromWeb(word, word_with_diacritics, searchType);

					}
				}, 10);
				timer_rescheduled = true;
			} else {
				timer_rescheduled = false;
			}
			
			return timer_rescheduled;

	}

	private void getCursorForDefinitionsFromWeb(String word, String word_with_diacritics, SearchType searchType) {
		// The lock makes cancelling the old download and installing the new one happen as one step
		// on the timer thread.
		synchronized (definitionsDownloadSync) {
			startDefinitionsDownload(word, word_with_diacritics, searchType);
			if (iCommunicationWithFragments != null) {
				iCommunicationWithFragments.trackEventDexInternetSearch(word);
			}
		}
	}


	/**
	 * The previous download is marked as cancelled by the user, so its failure callback shows no
	 * error dialog, and its HTTP calls are cancelled. A fresh client with 40 s timeouts is then
	 * built. The remote server index selects the URL key; for example, index 2 reads
	 * DEX_REMOTE_SERVER_DEFINITIONS_2. When the progress bar cannot be shown, the download never
	 * starts.
	 */
	private void startDefinitionsDownload(String word, String word_with_diacritics, SearchType searchType) {
		if (definitionsDownload != null) {
			definitionsDownload.setCanceledByUser(true);
		}
		if (okHttpClient != null) {
			okHttpClient.dispatcher().cancelAll();
		}
		okHttpClient = new OkHttpClient.Builder()
				.connectTimeout(40, TimeUnit.SECONDS)
				.readTimeout(40, TimeUnit.SECONDS)
				.followRedirects(true)
				.build();
		int dex_remote_serverTypeFromDex = (int) iCommunicationWithFragments.remoteConfigGetLong("DEX_REMOTE_SERVER_INDEX");
		definitionsDownload = new DefinitionsDownload(
				getActivity()
				, iCommunicationWithFragments
				, okHttpClient
				, dex_remote_serverTypeFromDex
				, iCommunicationWithFragments.remoteConfigGetString("DEX_REMOTE_SERVER_DEFINITIONS_" + dex_remote_serverTypeFromDex)
				, iCommunicationWithFragments.remoteConfigGetString("DEX_REMOTE_SERVER_DEFINITIONS_2_HTML")
				, getUserAgentCached(), word, word_with_diacritics, searchType, this, this
		);
		if (!toggleProgressBarDownloadDefinitions(true)) return;
		definitionsDownload.startDownload();

		// Only server index 2 also reports the word to the daily-searches service.
		if (dex_remote_serverTypeFromDex == 2) {
			addToDailySearches(word_with_diacritics);
		}
	}

	/**
	 * Fills the {0} placeholder of the remote URL pattern with the word through MessageFormat. It
	 * sends the request asynchronously on the current client, wrapped by Firebase performance
	 * monitoring, and only logs the outcome; nothing on screen changes.
	 */
	private void addToDailySearches(String word_with_diacritics) {
		String remoteServer = iCommunicationWithFragments.remoteConfigGetString("DEX_REMOTE_SERVER_DAILY");
		remoteServer = MessageFormat.format(remoteServer, word_with_diacritics);
		Request request = new Request.Builder().header("User-Agent", getUserAgentCached()).url(remoteServer).build();
		FirebasePerfOkHttpClient.enqueue(okHttpClient.newCall(request), new Callback() {

			String errorMessage = null;

			@Override
			public void onFailure(final Call call, final IOException e) {
				Out.d("addToDailySearches (" + word_with_diacritics + ") onFailure " + e.getMessage());
			}

			@Override
			public void onResponse(final Call call, Response response) throws IOException {
				if (!response.isSuccessful()) {
					errorMessage = response.code() + " " + response.message() + " " + response.body().string();
					Out.d("addToDailySearches (" + word_with_diacritics + ") onFailure " + errorMessage);
				} else {
					String result = response.body().string();
					response.body().close();
					Out.d("addToDailySearches (" + word_with_diacritics + ") " + result);
				}
			}

		});
	}

	/**
	 * Returns false when the host activity is detached or has no progress view, and callers take
	 * that as a reason to stop. The visibility change is posted to the view, so it runs on the UI
	 * thread even when this is called from the timer thread.
	 */
	private boolean toggleProgressBarDownloadDefinitions(boolean show) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return false;
		}
		final View pb = activity.findViewById(R.id.pbMain);
		if (pb == null) return false;
		pb.post(() -> pb.setVisibility(show ? View.VISIBLE : View.GONE));
		return true;
	}

	/**
	 * The offline fallback runs with connected and searchWeb both true, so an empty offline result
	 * shows the no-results row. The error dialog appears only for a download that was not
	 * cancelled by the user and that reports a non-empty message.
	 */
	@Override
	public void onDefinitionsDownloadFailed(final DefinitionsDownload definitionsDownload) {
		handler.post(() -> {
            try {
                buildListFromOfflineOrShowWarning(definitionsDownload.getWord(), definitionsDownload.getWord_with_diacritics(), null, true, true);
                if (!toggleProgressBarDownloadDefinitions(false)) return;
                if (!definitionsDownload.isCanceledByUser()) {
                    if (definitionsDownload.getErrorMessage() != null && definitionsDownload.getErrorMessage().length() > 0) {
                        final AlertDialog alert = ThemeUtil.createAlertDialog(getActivity());
                        alert.setTitle(R.string.dd_connection_error_title);
                        alert.setMessage(getResources().getString(R.string.dd_connection_error_message) + "\n" + definitionsDownload.getErrorMessage());
                        alert.setCancelable(true);
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alert.dismiss();
                            }
                        });
                        alert.show();
                    }
                }
            } catch (Exception e) {
                Out.ex(e);
            }
        });
	}

	/**
	 * Does nothing if the progress bar view is gone. An empty parse falls back to the offline
	 * database; otherwise the parsed rows become the list. The raw text is cached unless the
	 * remote DEX_CLEAR_SEARCH_CACHE value is above 0. History is written right away, without the 3
	 * s delay used for offline results.
	 */
	@Override
	public void onDefinitionsDownloadSuccess(final DefinitionsDownload definitionsDownload) {
		handler.post(new Runnable() {

            @Override
            public void run() {
                if (!toggleProgressBarDownloadDefinitions(false)) return;
                try {
                    if (definitionsDownload.getParsedDefinitions().size() == 0) {
                        Dex_ListView.this.buildListFromOfflineOrShowWarning(definitionsDownload.getWord(), definitionsDownload.getWord_with_diacritics(), null, true, true);
                    } else {
                        Dex_ListView.this.reinitializeListAdapter(definitionsDownload.getParsedDefinitions());
                    }
                    if (Dex_ListView.this.iCommunicationWithFragments.remoteConfigGetLong("DEX_CLEAR_SEARCH_CACHE") <= 0) {
                        Dex_ListView.this.searchCacheAdd(definitionsDownload);
                    }
                    Dex_ListView.this.addWordToHistory(definitionsDownload.getWord_with_diacritics());
                } catch (Exception e) {
                    Out.ex(e);
                }
            }

        });
	}

	/**
	 * This is called from the main thread. The lock pairs with onDestroy, which closes and nulls
	 * dbHistory under the same lock.
	 */
	private void addWordToHistory(String word_with_diacritics) {

		// Writes only when history is enabled and the database is still open. The static session
		// list skips words already written during this process.
		synchronized (dbHistorySync) {
			if (shouldKeepHistory && dbHistory != null) {
				if (wordsAddedToHistoryThisSession == null) wordsAddedToHistoryThisSession = new ArrayList<>();
				if (!wordsAddedToHistoryThisSession.contains(word_with_diacritics)) {
					wordsAddedToHistoryThisSession.add(word_with_diacritics);
					dbHistory.addWord(getActivity(), word_with_diacritics);
				} else {
					Debug.d("Will not add to history because it was already added in this session.");
				}
			}
		}
	}
	
	

	/**
	 * Will turn the "Backward" button on or off if needed depending on searched
	 * word and last searched word (last search button is pressed first time, it
	 * will search for the last searched word; and then it will be turned off)
	 */
	private void recordLastSearched(String word) {

		lastSearchedWord = word;

		accountPreviousButton(word);

	}

	/**
	 * This should be called after a word has been searched.
	 * Remember : <br />
	 * - 'last', 'previous' -> latest within array elements<br />
	 * - 'current', 'this' -> last word searched<br />
	 * - 'before', 'previous of the current' -> current word minus 1<br />
	 */
	private void accountPreviousButton(String word) {

		// Worked example, starting from index 1. Searching "a" stores it in slot 1, with no button
		// change. Searching "b" moves to slot 2, nulls slot 3 and shows the button, because slot 1
		// holds "a". Searching "a" again matches the previous slot, so the index goes back to 1
		// and the button hides, because slot 0 is null. Repeating the current word changes
		// nothing.
		String word_previous = searchedWords[searchedWordsIndex - 1];
		
		if (word != null && word.length() > 0) {
		
			String word_current = searchedWords[searchedWordsIndex];
			
			if (word_current == null) {
				searchedWords[searchedWordsIndex] = word;
			} else if (word.compareTo(word_current) != 0 && (word_previous == null || word.compareTo(word_previous) != 0)) {
				
				searchedWordsIndex ++;
				searchedWords[searchedWordsIndex] = word;
				// Nulling the next slot cuts off any forward entries left over from earlier back
				// steps.
				searchedWords[searchedWordsIndex + 1] = null;
				
				togglePreviousButton();
			} else if (word_previous == null) {
				togglePreviousButton();
			} else if (word.compareTo(word_previous) == 0) {
				// going back to the word before the current one
				searchedWordsIndex --;
				togglePreviousButton();
			}
		} else {
			togglePreviousButton(); 
		}
	}

	/**
	 * The value is read now, but visibility is set through post.
	 */
	protected void togglePreviousButton() {
		
		final String before = searchedWords[searchedWordsIndex - 1];
		btnPreviousDefinition.post(new Runnable() {

			@Override
			public void run() {
				if (before == null) {
					// INVISIBLE rather than GONE keeps the button's space in the layout.
					btnPreviousDefinition.setVisibility(View.INVISIBLE);	
				} else {
					btnPreviousDefinition.setVisibility(View.VISIBLE);	
				}
			}
			
		});
		
	}

	private void recordLastSearchedWithDiacritics(String word) {
		lastSearchedWordWithDiacritics = word;
	}

	/**
	 * Always allows the web; the force variant searches an empty string, which clears the list.
	 */
	protected void redoSearch() {
		redoSearch(false);
	}


	protected void redoSearch(boolean force) {
		CharSequence help = force ? "" : etSearchWord.getText().toString();
		
		search(help, true);
	}
	
	/**
	 * Normalizes the text with two Formatter passes: trimmed and lower-cased first, then cleaned.
	 * The first result is the key for the cache and the diacritics form; the second is the display
	 * and offline key. A cache hit renders at once. On a miss, the word is counted, connectivity
	 * is refreshed, and a web download is scheduled when allowed; otherwise the offline database
	 * is read. Failures are turned into user-facing exceptions.
	 */
	protected void search(CharSequence s, boolean searchWeb) {

		iCommunicationWithFragments.textToSpeechStop();

		String remove_diacritics = Formatter.cleanWordForSearchRemoveDigitsOnly(s.toString().trim().toLowerCase());
		String clean = Formatter.cleanWordForSearch(remove_diacritics);
		final SearchType searchType = iCommunicationWithFragments.getSearchType();

		try {

			// An empty cleaned word, for example only spaces, clears the list instead of
			// searching.
			if (clean.equals("")) {
				reinitializeListAdapter();
			} else {
				List<DefinitionHolder> definitions = null;
				// Reading the cache and building the list under the lock keeps onDestroy from
				// closing the cache in between.
				synchronized (dbSearchCacheSync) {
					definitions = searchCacheGet(remove_diacritics, searchType);
					if (definitions != null && definitions.size() > 0) {
						buildListFromOfflineOrShowWarning(clean, remove_diacritics, definitions, isConnected, searchWeb);    				

						addWordToSearchedThisSessionAndIncreaseScore(clean);
						return;
					}
				}

				// we still want to add this word to userstats even if it was not found in our database
				addWordToSearchedThisSessionAndIncreaseScore(clean);

				isConnected = NetUtils.isConnected(getActivity());

				if (isConnected && searchWeb) {
					// When a download is scheduled, the word is recorded right away and the
					// current list stays on screen until the download callback replaces it.
					if (getCursorForDefinitionsFromWeb_Timer(clean, remove_diacritics, searchType) == true) {
						recordLastSearchedWithDiacritics(remove_diacritics);
						recordLastSearched(clean);
						return;
					}
				}

				buildListFromOfflineOrShowWarning(clean, remove_diacritics, null, isConnected, searchWeb);    				
			}
		} catch (UserException e) {

			Debug.ex(e);
			showUserException(e);

		} catch (SQLException e) {

			Debug.ex(e);
			UserException e2 = UEB.ex_unexpected_sql(e, getActivity());
			showUserException(e2);

		} catch (Exception e) {

			Debug.ex(e);
			UserException e2 = UEB.ex_unexpected(new Exception("Cuvântul căutat: " + s + "\n", e), getActivity());
			showUserException(e2);
		}

	}

	/**
	 * Stores the raw definitions text together with both word forms and the search type, so
	 * searchCacheGet can parse it again later.
	 */
	void searchCacheAdd(DefinitionsDownload download) {

		String word = download.getWord();
		String word_with_diacritics = download.getWord_with_diacritics();
		String definition_db_text = download.getDefinition_db_text();
		SearchType searchType = download.getSearchType();

		synchronized (dbSearchCacheSync) {
			dbSearchCache.addWord(getActivity(), word, word_with_diacritics, definition_db_text, searchType);
		}
	}

	/**
	 * Parses the stored text again on every hit. It returns null on a miss, and search treats null
	 * and an empty list alike.
	 */
	List<DefinitionHolder> searchCacheGet(String word_with_diacritics, SearchType searchType) {

		synchronized (dbSearchCacheSync) {
			final Map<String, Object> word = dbSearchCache.getByWordWithDia(word_with_diacritics, searchType);
			if (word != null) {
				String word_as_string = (String) word.get("word");
				String definition_db_text = (String) word.get("definition_db_text");
				List<DefinitionHolder> cacheResults = DefinitionsParser.parseDefinitions(getActivity(), iCommunicationWithFragments, new StringBuilder(definition_db_text) , word_as_string);
				return cacheResults;
			}
			return null;
		}
	}

	/**
	 * Each distinct word adds one search point and offers the rating sheet once per process;
	 * repeats are only logged.
	 */
	private void addWordToSearchedThisSessionAndIncreaseScore(String word) {
		if (wordsSearchedThisSession == null) wordsSearchedThisSession = new ArrayList<>();
		if (!wordsSearchedThisSession.contains(word)) {
			wordsSearchedThisSession.add(word);
			UserStats.increaseScore(getActivity(), global(), "scoreSearches");
			FeedbackService.showRatingSheetIfPossible(getActivity(), global());
		} else {
			Debug.d("Will not add to searches because it was already added in this session.");
		}
	}

	private void buildListFromOfflineOrShowWarning(String clean, String word_with_diacritics, List<DefinitionHolder> searchCacheDefinitions, boolean isConnected, boolean searchWeb) {
		try {
			List<DefinitionHolder> definitionsList = buildListOfDefinitionsAndInitializeListFromOfflineDatabase(clean, word_with_diacritics, searchCacheDefinitions);
			// The no-results row appears only when nothing was found and the device is offline or
			// web search was allowed. While the user is online and simply typing, an empty result
			// leaves the previous list on screen.
			if ( (definitionsList == null || definitionsList.size() == 0) && (isConnected == false || searchWeb == true) ) {
				showNoResultWarningInList(clean);
			}
		} catch (UserException e) {

			showUserException(e);

		} catch (SQLException e) {

			UserException e2 = UEB.ex_unexpected_sql(e, getActivity());
			showUserException(e2);

		} catch (Exception e) {

			UserException e2 = UEB.ex_unexpected(new Exception("Cuvântul căutat: " + word_with_diacritics + "\n", e), getActivity());
			showUserException(e2);
		}
	}

	/**
	 * The no-results row goes through reinitializeListAdapter, so the link decorations still apply
	 * to it.
	 */
	private void showNoResultWarningInList(String clean) {
		List<DefinitionHolder> definitions = new ArrayList<>();
		DefinitionHolder definitionHolder = new DefinitionHolder();
		definitionHolder.id = DefinitionId.NO_DEFINITIONS_FOUND_ID;
		definitionHolder.word = clean;
		definitions.add(definitionHolder);
		
		reinitializeListAdapter(definitions);
	}

	private List<DefinitionHolder> buildListOfDefinitionsAndInitializeListFromOfflineDatabase(String clean, final String word_with_diacritics
		, List<DefinitionHolder> cacheResults) throws Exception {

		// Returns null when there is no local database and no cache result, and
		// buildListFromOfflineOrShowWarning treats that like an empty list.
		if ( (existsDatabase = existsDatabase()) == false && cacheResults == null) return null;

		List<DefinitionHolder> definitions = null;
		final String copyOfWord = Formatter.cleanWordForSearch(word_with_diacritics, true);
		
		if (cacheResults == null) {
			definitions = buildListOfDefinitionsFromCursor(sql, copyOfWord);
		} else {
			definitions = cacheResults;
		}

		Common.getFormatter(getActivity()).readSourcesFromLocalDatabaseIfRequired(getActivity());

		// An empty result leaves the adapter untouched. A non-empty one records the word, clears
		// the web flag, schedules the delayed history task and shows the rows.
		if (definitions.size() != 0) {

			recordLastSearchedWithDiacritics(word_with_diacritics);
			textChangedFromAutocompleteSelection = false;

			TimerTask tt = new TimerTask() {

				@Override
				public void run() {
					// add to searched only if words don't change in 3 seconds so
					// records in history will not be dirty when pressing the "add" button
					handler.post(() -> {
						// Example: typing "cas" and then "casa" within 3 s means the "cas" task
						// finds "casa" as the last word and writes nothing to history.
						if (word_with_diacritics.equals(lastSearchedWordWithDiacritics)) {
							addWordToHistory(word_with_diacritics);
							recordLastSearched(copyOfWord);
						}
					});

				}
			};
			timer.schedule(tt, 3000);

			reinitializeListAdapter(definitions);
		}
		return definitions;
	}

	/**
	 * Builds one row per cursor row, taking the id, text and source columns. Any exception becomes
	 * a single suggestions row holding the exception text, added after any rows already read. The
	 * cursor is always closed in finally.
	 */
	private List<DefinitionHolder> buildListOfDefinitionsFromCursor(SQL sql, final String word) throws Exception {
		List<DefinitionHolder> definitions = new ArrayList<>();
		Cursor c = null;
		try {
			c = sql.getCursorForDefinitions(word);
			if (c != null) {

				while (c.moveToNext()) {

					DefinitionHolder definitionHolder = new DefinitionHolder();
					definitionHolder.id = c.getInt(c.getColumnIndexOrThrow("_id"));
					definitionHolder.definition = c.getString(c.getColumnIndexOrThrow("definition"));
					definitionHolder.source = c.getString(c.getColumnIndexOrThrow("source_id"));
					definitionHolder.word = word;
					definitions.add(definitionHolder);
				}
			}
		} catch (Exception e) {

			DefinitionHolder definitionHolder = new DefinitionHolder();
			definitionHolder.id = DefinitionId.SUGGESTIONS_ID;
			definitionHolder.definition = e.toString();
			definitionHolder.word = word;
			definitions.add(definitionHolder);

		} finally {

			if (c != null) c.close();
		}
		return definitions;
	}

	@Override
	public void performAutocompletionListener(String word) {

		// Only sets the flag; the text change caused by the selection then searches with the web
		// allowed.
		textChangedFromAutocompleteSelection = true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		Out.d("in onTextChanged");

		// Every text change searches, but it goes to the web only when the one-shot flag is set.
		search(s, textChangedFromAutocompleteSelection);

	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * The adapter starts with no cursor and gets one from the query provider for each constraint.
	 * The provider returns null when suggestions are off or the constraint is null.
	 */
	protected void configureAutoComplete() {

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
				R.layout.layout_autocomplete_hints,
				null,
				HintCursor.columnNames, new int[] { R.id.text1 });

		adapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {

				if (shouldShowSuggestions == false) {
					Out.d("shouldShowSuggestions = " + shouldShowSuggestions);
					return null;
				} 

				if (constraint == null) return null;

				String clean1 = Formatter.cleanWordForSearch(constraint.toString(), true);
				Cursor cursor = hintsHandler.getCursor(clean1);

				return cursor;
			}
		});

		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {

				((TextView) view).setTextSize( pref_font_family_size_hints );

				// Returning false lets SimpleCursorAdapter still bind the text after the font size
				// is set.
				return false;
			}
		});

		etSearchWord.setAdapter(adapter);

		etSearchWord.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Acts only on key-up of Enter or D-pad center. With the dropdown open and no item
				// highlighted, Enter counts as a selection and searches; with an item highlighted,
				// nothing happens here. With the dropdown closed, Enter applies the same new-word
				// check as onNewIntent, searches, and reopens the soft keyboard only when no
				// hardware keyboard is out. Returning false passes the event on.
				if ( event.getAction() == KeyEvent.ACTION_UP ) {

					if ( (keyCode == KeyEvent.KEYCODE_ENTER)
							|| (keyCode == KeyEvent.KEYCODE_DPAD_CENTER )) {

						if ( etSearchWord.isPopupShowing() ) {

							if ( etSearchWord.getListSelection() == ListView.INVALID_POSITION ) {

								performAutocompletionListener(null);
								etSearchWord.dismissDropDown();
								keyboardHide();
								redoSearch();
							}
						} else {
							if (etSearchWord.getText() != null) {

								String etSearchWord_text = Formatter.cleanWordForSearch(etSearchWord.getText().toString()); 
								if (etSearchWord_text != null && etSearchWord_text.length() > 0) {
									
									boolean first_time = false;
									if (list.getAdapter() == null || list.getAdapter().getCount() == 0) {
										first_time = true;
									}

									if (!etSearchWord_text.equals(lastSearchedWord) || first_time) {
										lastSearchedWord = "";
										textChangedFromAutocompleteSelection = true;
									}
								}
							}
							redoSearch();
							Out.d("show soft keyboard");
							etSearchWord.requestFocus();
							// Do not open the keyboard if the hardware keyboard is open.
							if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
								Out.d("HARDKEYBOARDHIDDEN_YES");
								keyboardToggle();
							} else {
								Out.d("HARDKEYBOARDHIDDEN_NO");
							}
						}
					}
				}

				return false;
			}
		});

	}

	@Override
	public void setViewValueForHolder(int position, View view, DefinitionHolder holder) {
		// Wraps the position in a Position before delegating to the shared row renderer.
		Position position1 = new Position();
		position1.position = position;
		setViewValueForDefinition.setViewValueForDefinition(position1, view, holder);
	}

	/**
	 * Ignores the result when the row's text saved before translation no longer equals
	 * definition1, which means the row changed since the request. Otherwise each segment's first
	 * string is appended on a new line; a leading "@ " in the first segment loses its space. The
	 * visible row is found at position minus the first visible position, for example 12 - 9 =
	 * child 3. If the row is scrolled off, only the data changes.
	 */
	@Override
	public void updateDefinitionWithTranslation(final int position, final ObjectAnimator oa, final String definition1, String stringJSON) {
		try {
			// e.g.: [[["Programare","Programing","","Programare"]]]
			final DefinitionHolder definitionHolder = (DefinitionHolder) list.getAdapter().getItem(position);
			if (!definitionHolder.definitionCopyBeforeTranslation.equals(definition1)) return;
			JSONArray jSONArrayAll = new JSONArray(stringJSON);
			JSONArray jSONArray = (JSONArray) jSONArrayAll.get(0);
			String definitionAppended = "";
			String leftOver = "";
			for (int i = 0; i < jSONArray.length(); i++) {
				JSONArray jSONArray1 = (JSONArray) jSONArray.get(i);
				definitionAppended = jSONArray1.getString(0);
				if (i == 0 && definitionAppended.startsWith("@ ") == true) {
					leftOver = definitionAppended.substring(2);
					definitionAppended = "@" + leftOver;
				}
				definitionHolder.definition = definitionHolder.definition + "\n" + definitionAppended;
			}
			final ListView listView = list;    
			final View viewOfTranslation = listView.getChildAt(position - listView.getFirstVisiblePosition());
			if (viewOfTranslation != null) {
				viewOfTranslation.findViewById(R.id.ivListItemDefinitionTranslate1).clearAnimation();
				viewOfTranslation.findViewById(R.id.ivListItemDefinitionTranslate2).clearAnimation();
				viewOfTranslation.findViewById(R.id.ivListItemDefinitionTranslate3).clearAnimation();
				listView.post(new Runnable() {
					@Override
					public void run() {
						final Position position1 = new Position();
						position1.position = position;
						setViewValueForDefinition.setViewValueForDefinition(position1, viewOfTranslation, definitionHolder);
					}
				});
			}
			if (oa != null) {
				// Listeners are removed before cancel, so the animator's end callbacks do not run
				// on a row that was just rebound.
				oa.removeAllListeners();
				oa.cancel();
			}
			iCommunicationWithFragments.trackEventMainListDefinitionTranslation(definitionHolder.word);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setListBackgroundDependingOnTheme() {
	}
}
