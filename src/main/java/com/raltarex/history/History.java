/*
 * Shows the stored history words in a list that can be sorted by date, by count or alphabetically,
 * lets the user delete single rows or the whole history, and opens a tapped word in the host
 * activity's search. fillList must run before anything that queries, because it is the only place
 * dbHistory is created. It then calls search, which picks a cursor by the stored sort key, copies
 * the rows into HistoryHolder objects and installs a new HistoryAdapter. The adapter calls back
 * into setViewValueForHistory for each row. The shared flag isInDeleteHistoryItemsState decides
 * whether rows show their delete icon, so it must be set before a search rebuilds the rows.
 */
package com.raltarex.history;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.selnerix.Debug;
import com.selnerix.Out;
import com.selnerix.UserException;
import com.raltarex.R;
import com.raltarex.UEB;
import com.raltarex.app.FragmentBase;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.database.DbHistory;
import com.raltarex.formatter.Common;
import com.raltarex.theme.ThemeUtil;
import com.torrazo.tracking.TrackingKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class History extends FragmentBase implements ISetViewValueForHistory {

	/**
	 * The three values stored under the R.string.history_sort_key preference; toggleSorting cycles
	 * through them and search maps each one to a DbHistory query.
	 */
	public static final String history_sort_key_date = "date";
	public static final String history_sort_key_alphabetically = "alphabetically";
	public static final String history_sort_key_count = "count";
	private static final int MENU_ITEM_DELETE_HISTORY_ITEM = Menu.FIRST;
	private ListView listView;
	private ImageView btnHistoryDelete;
	private ImageView btnHistorySort;
	private ICommunicationWithFragments iCommunicationWithFragments;
	private DbHistory dbHistory;
	/**
	 * False means rows have no delete icon. The first tap on the delete button sets it to true.
	 * Either dialog answer and every fillList set it back to false.
	 */
	private boolean isInDeleteHistoryItemsState;
	/**
	 * Row count of the last successful query; zero shows the empty message and hides both buttons.
	 */
	private int wordCount;
	private HistoryAdapter historyAdapter;
	/**
	 * Each flag is set on tap and cleared in onAnimationEnd, so taps during the press animation
	 * are ignored and the action runs once per animation.
	 */
	private boolean buttonHistoryDeleteIsDisabled;
	private boolean buttonHistorySortIsDisabled;
	/**
	 * One listener is shared by every word and count view; it finds its row through the
	 * HistoryHolder stored as the view's tag.
	 */
	private OnClickListenerHistoryHolder onClickListenerHistoryHolderOneInstance = new OnClickListenerHistoryHolder();
	class OnClickListenerHistoryHolder implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			HistoryHolder historyHolder = (HistoryHolder) view.getTag();
			// Map.of rejects null values, so a holder whose word is null throws here before
			// navigation happens.
			iCommunicationWithFragments.trackEvent(TrackingKey.historyItemTap, Map.of("word", historyHolder.word));
			iCommunicationWithFragments.gotoDexAndSearchWordFromFragment(historyHolder.word);
		}
	};
	/**
	 * Used by deleteWordInDatabase to show error dialogs after the current click handling has
	 * returned.
	 */
	private final Handler handler = new Handler();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_history, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must implement ICommunicationWithFragments, otherwise creation fails
		// with a ClassCastException.
		iCommunicationWithFragments = ((ICommunicationWithFragments) getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Reloads the formatter from preferences so the fonts and accent colours applied below
		// match the current settings.
		Common.setFormatter(Common.readPreferencesIntoFormatter(getActivity(), Pref, true));

		// Views are looked up through the activity rather than this fragment's view, so these ids
		// must be unique in the activity's layout.
		TextView tv = ((TextView) getActivity().findViewById(R.id.tvHistoryTitle));
		tv.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);

		listView = (ListView) getActivity().findViewById(R.id.lvHistory);

		btnHistoryDelete = (ImageView) getActivity().findViewById(R.id.btnHistoryDelete);
		btnHistorySort = (ImageView) getActivity().findViewById(R.id.btnHistorySort);

		// The list itself is not loaded here; it stays empty until fillList is called.
		setButtonHistoryDeleteOnClickListener();
		setButtonHistorySortOnClickListener();
	}

	private void setButtonHistoryDeleteOnClickListener() {
		btnHistoryDelete.setColorFilter(Common.getFormatter(getActivity()).getPreferences().getThemeAccentColor());
		btnHistoryDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (buttonHistoryDeleteIsDisabled) return;
				buttonHistoryDeleteIsDisabled = true;
				// The action is deferred to onAnimationEnd so the press animation plays before
				// anything changes.
				Animation a = AnimationUtils.loadAnimation(History.this.getActivity(), R.anim.scale_down_and_up_small);
				a.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						// The list refresh below clears this animation, which would end it (and
						// call here) a second time.
						arg0.setAnimationListener(null);
						deleteDialog();
						// The dialog does not block, so the button is enabled again while the
						// confirmation may still be open.
						buttonHistoryDeleteIsDisabled = false;
					}
				});
				view.startAnimation(a);
			}
		});
	}

	private void setButtonHistorySortOnClickListener() {
		btnHistorySort.setColorFilter(Common.getFormatter(getActivity()).getPreferences().getThemeAccentColor());
		btnHistorySort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (buttonHistorySortIsDisabled) return;
				buttonHistorySortIsDisabled = true;
				Animation a = AnimationUtils.loadAnimation(History.this.getActivity(), R.anim.scale_down_and_up_small);
				a.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						arg0.setAnimationListener(null);
						// toggleSorting stores the next key and reloads through fillList, which
						// also leaves delete mode.
						toggleSorting();
						buttonHistorySortIsDisabled = false;
					}
				});
				v.startAnimation(a);
			}
		});
	}

	/**
	 * Cycle: alphabetical or unset goes to date, date goes to count, count goes to alphabetical.
	 * search already treats an unset key as date, so starting from unset the first tap stores date
	 * and the visible order stays the same; the next tap moves to count.
	 */
	private void toggleSorting() {
		String sortKey = Pref.get(R.string.history_sort_key);
		if (sortKey == null || sortKey.length() == 0 || history_sort_key_alphabetically.equals(sortKey)) {
			Pref.setPreference(R.string.history_sort_key, history_sort_key_date);
			Toast.makeText(getActivity(), R.string.history_sort_by_date, Toast.LENGTH_SHORT).show();
		} else if (history_sort_key_date.equals(sortKey)) {
			Pref.setPreference(R.string.history_sort_key, history_sort_key_count);
			Toast.makeText(getActivity(), R.string.history_sort_by_count, Toast.LENGTH_SHORT).show();
		} else if (history_sort_key_count.equals(sortKey)) {
			Pref.setPreference(R.string.history_sort_key, history_sort_key_alphabetically);
			Toast.makeText(getActivity(), R.string.history_sort_alphabetically, Toast.LENGTH_SHORT).show();
		} else {
			// An unrecognised stored value is left unchanged, and search then falls through to
			// sorting by count.
			Toast.makeText(getActivity(), "How are we sorting? - Please send email to developer!", Toast.LENGTH_SHORT).show();
		}
		fillList();
	}

	/**
	 * Two-step behaviour: the first call only enters delete mode, shows a hint and re-runs search
	 * so the rows rebuild with delete icons. The next call, made while still in delete mode, asks
	 * whether to delete the whole history.
	 */
	private void deleteDialog() {
		if (isInDeleteHistoryItemsState == false) {
			Toast.makeText(getActivity(), R.string.history_delete_item_to_list_title, Toast.LENGTH_LONG).show();
			isInDeleteHistoryItemsState = true;
			search();
			return;
		}

		final AlertDialog dialog = ThemeUtil.createAlertDialog(getActivity());
		dialog.setMessage(this.getResources().getString(R.string.menu_item_history_delete_ask_text));
		dialog.setIconAttribute(android.R.attr.alertDialogIcon);
		dialog.setTitle(this.getResources().getString(R.string.menu_item_history_delete_ask_title));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getResources().getString(R.string.global_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both answers leave delete mode before the refresh, so the rows redraw without
				// delete icons.
				isInDeleteHistoryItemsState = false;
				try {
					dbHistory.deleteAll(getActivity(), true);
					// After deleteAll the refresh finds no rows, so the empty message shows and
					// both buttons are hidden.
					search();
				} catch (Exception e) {
					e.printStackTrace();
					Out.ex(e);
					UserException userException = UEB.ex_unexpected(e, getActivity());
					UEB.showUserException(getActivity(), global(), userException);
				}
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getResources().getString(R.string.global_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isInDeleteHistoryItemsState = false;
				try {
					search();
				} catch (Exception e) {
					e.printStackTrace();
					Out.ex(e);
					UserException userException = UEB.ex_unexpected(e, getActivity());
					UEB.showUserException(getActivity(), global(), userException);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Copies every row into a HistoryHolder. A null cursor gives an empty list. Column indexes are
	 * resolved once, before the loop. The cursor is read forward from its current position and is
	 * not closed here; search closes it.
	 */
	private List<HistoryHolder> buildListOfHistoryItemsFromCursor(Cursor historyCursor) {
		List<HistoryHolder> list = new ArrayList<HistoryHolder>();
		if (historyCursor == null) {
			return list;
		}

		int idx_id = historyCursor.getColumnIndex("_id");
		int idx_word = historyCursor.getColumnIndex("word");
		int idx_count = historyCursor.getColumnIndex("count");
		int idx_hash = historyCursor.getColumnIndex("hash");
		int idx_update_date = historyCursor.getColumnIndex("update_date");
		int idx_synced = historyCursor.getColumnIndex("synced");

		while (historyCursor.moveToNext()) {
			HistoryHolder holder = new HistoryHolder();
			holder.id = historyCursor.getLong(idx_id);
			holder.word = historyCursor.getString(idx_word);
			holder.count = historyCursor.getLong(idx_count);
			holder.hash = historyCursor.getString(idx_hash);
			holder.update_date = historyCursor.getString(idx_update_date);
			holder.synced = historyCursor.getLong(idx_synced);

			list.add(holder);
		}
		return list;
	}

	private void initAdapter(Cursor historyCursor) {
		final List<HistoryHolder> list = buildListOfHistoryItemsFromCursor(historyCursor);

		reinitializeListAdapter(list);
	}

	/**
	 * A new adapter is built on each refresh. The list becomes its backing store, so
	 * historyAdapter.remove in a row's delete handler shrinks this same list.
	 */
	private void reinitializeListAdapter(final List<HistoryHolder> list) {
		historyAdapter = new HistoryAdapter(getActivity(), R.layout.layout_list_history, list, this);
		listView.setAdapter(historyAdapter);
	}

	@Override
	public void setViewValueForHistory(int position, View view, HistoryHolder holder) {

		TextView wordTextView = (TextView) view.findViewById(R.id.tvHistoryItemWord);
		wordTextView.setText(holder.word);
		setTextViewAppearance(wordTextView);
		setTextViewTagAndOnClick(wordTextView, holder);

		TextView countTextView = (TextView) view.findViewById(R.id.tvHistoryItemCount);
		countTextView.setText(holder.count + " ");
		countTextView.setTextColor(ThemeUtil.getColorTextGrey());
		setTextViewAppearance(countTextView);
		// This overrides the size set by setTextViewAppearance, so the count is 2 smaller than the
		// word; with a font size of 16 the word is 18 and the count 16.
		countTextView.setTextSize(Common.getFormatter(getActivity()).getPreferences().getFontSize());
		setTextViewTagAndOnClick(countTextView, holder);

		ImageView ivDeleteWord = (ImageView) view.findViewById(R.id.ivHistoryItemDelete);
		if (isInDeleteHistoryItemsState) {
			ivDeleteWord.setColorFilter(Common.getFormatter(getActivity()).getPreferences().getThemeAccentColor());
			ivDeleteWord.setVisibility(View.VISIBLE);
			// The tag carries this row's holder to the shared click code below, because the view
			// may be reused for another row later.
			ivDeleteWord.setTag(holder);
			ivDeleteWord.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					HistoryHolder historyHolder = (HistoryHolder) view.getTag();
					// The row is removed from the adapter before the database delete. If that
					// delete fails, the error is shown but the row stays gone from the list until
					// the next search.
					historyAdapter.remove(historyHolder);
					deleteWordInDatabase(historyHolder.id);
					getActivity().runOnUiThread(() -> historyAdapter.notifyDataSetChanged());
				}
			});
		} else {
			ivDeleteWord.setOnClickListener(null);
			ivDeleteWord.setVisibility(View.GONE);
		}

		if (Debug.isEnabledFromAbout()) {
			TextView tvHashAndUpdateDate = view.findViewById(R.id.tvHistoryItemHash);
			// Shows at most the first 10 characters of the hash: "abc" stays "abc", a 40-character
			// hash is cut to 10, and a null hash gives "".
			String hashShort = holder.hash != null ? holder.hash.substring(0, Math.min(10, holder.hash.length())) : "";
			tvHashAndUpdateDate.setText(holder.update_date + " " + hashShort);
			tvHashAndUpdateDate.setVisibility(View.VISIBLE);

			TextView tvSynced = view.findViewById(R.id.tvHistoryItemSynced);
			// Only rows whose synced value is above zero show the synced marker.
			tvSynced.setVisibility(holder.synced > 0 ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * The holder is stored as the tag so the single shared listener can tell which word was
	 * tapped.
	 */
	private void setTextViewTagAndOnClick(TextView textview, HistoryHolder holder) {
		textview.setTag(holder);
		textview.setOnClickListener(onClickListenerHistoryHolderOneInstance);
	}

	private void setTextViewAppearance(TextView textview) {
		// Word text is drawn 2 units larger than the configured font size.
		textview.setTextSize(Common.getFormatter(getActivity()).getPreferences().getFontSize() + 2);
		textview.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
	}

	/**
	 * Queries the history in the stored order, rebuilds the adapter, records the row count, closes
	 * the cursor, and then updates the empty message and buttons. An unset key or date sorts by
	 * date; alphabetical sorts alphabetically; any other value sorts by count.
	 */
	private void search() {
		String sortKey = Pref.get(R.string.history_sort_key);
		wordCount = 0;
		Cursor historyCursor;
		try {

			if (sortKey == null || sortKey.length() == 0 || history_sort_key_date.equals(sortKey)) {
				historyCursor = dbHistory.getCursorSortByDate(false);
			} else if (history_sort_key_alphabetically.equals(sortKey)) {
				historyCursor = dbHistory.getCursorSortAlphabetically();
			} else {
				historyCursor = dbHistory.getCursorSortByCount();
			}
		} catch (UserException ue) {
			showUserException(ue);
			return;
		} catch (SQLException e) {
			showUserException(UEB.ex_unexpected_sql(e, getActivity()));
			return;
		} catch (Exception e) {
			showUserException(UEB.ex_unexpected(e, getActivity()));
			return;
		}
		initAdapter(historyCursor);
		// getCount gives the total number of rows even though initAdapter already moved the cursor
		// to the end. Closing afterwards is fine because the holders keep their own copies of the
		// values.
		wordCount = historyCursor.getCount();
		historyCursor.close();

		TextView tvNoHistory = (TextView) getActivity().findViewById(R.id.tvNoHistory);
		if (wordCount != 0) {
			tvNoHistory.setVisibility(View.GONE);
		} else {
			tvNoHistory.setText(getResources().getString(R.string.history_no_words_added));
			tvNoHistory.setTextSize(Common.getFormatter(getActivity()).getPreferences().getFontSize());
			tvNoHistory.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());
			tvNoHistory.setVisibility(View.VISIBLE);
		}

		// With no rows, both the delete and sort buttons are hidden, since neither action has
		// anything to work on.
		showHideOnScreenButtons(wordCount == 0);
	}

	private void showHideOnScreenButtons(boolean hide) {
		int va;
		if (hide == true) {
			va = View.GONE;
		} else {
			va = View.VISIBLE;
		}
		// Clearing runs even when the buttons stay visible, and it ends any press animation that
		// is still running.
		btnHistoryDelete.clearAnimation();
		btnHistoryDelete.setVisibility(va);
		btnHistorySort.clearAnimation();
		btnHistorySort.setVisibility(va);
	}

	/**
	 * Deletes one row by id. A UserException is shown as it is; any other exception is logged and
	 * wrapped as unexpected. In both cases the dialog is posted to the handler, not shown
	 * directly.
	 */
	private void deleteWordInDatabase(final long id) {
		try {
			this.dbHistory.deleteById(getActivity(), id);
		} catch (final UserException ufe) {
			handler.post(new Runnable() {
				public void run() {
					UEB.showUserException(History.this.getActivity(), global(), ufe);
				}
			});
		} catch (Exception e) {
			Out.ex(e);
			final UserException _ufe = UEB.ex_unexpected(e, getActivity());
			handler.post(new Runnable() {
				public void run() {
					UEB.showUserException(History.this.getActivity(), global(), _ufe);
				}
			});
		}
	}

	protected void showUserException(UserException ue) {
		UEB.showUserException(getActivity(), global(), ue);
	}

	/**
	 * Public entry point that reloads everything: it closes any previous DbHistory before opening
	 * a new one, so only one stays open, and it leaves delete mode before searching.
	 */
	public void fillList() {
		initializeInstanceVariables();
		Common.setFormatter(Common.readPreferencesIntoFormatter(getActivity(), Pref, true));
		if (dbHistory != null) {
			dbHistory.close();
		}
		dbHistory = new DbHistory(getActivity(), global());
		isInDeleteHistoryItemsState = false;
		search();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// dbHistory exists only if fillList ran at least once.
		if (this.dbHistory != null) {
			dbHistory.close();
		}
		Out.d("in onDestroy()");
		super.onDestroy();
	}
}
