/*
 * Shows the saved word history from DbHistory in a list and lets the user pick, delete or clear
 * entries. search fetches a fresh cursor, creates the adapter on first use and swaps the cursor
 * in. Every change, whether a single delete on a worker thread or a clear-all from a confirmation
 * dialog, ends by calling search again on the UI thread. Tapping a row returns its word to the
 * caller in the WORD extra and finishes the activity. Font, size and colour choices are copied
 * from Formatter in onCreate and applied as each row is bound.
 */
package com.raltarex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selnerix.ActivityBase;
import com.selnerix.Out;
import com.selnerix.UserException;
import com.raltarex.app.DbHistory;
import com.raltarex.app.Formatter;

public class History extends ActivityBase implements SimpleCursorAdapter.ViewBinder {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.history);
		setTitle(this.getResources().getString(R.string.menu_item_history));

		list = (ListView) this.findViewById(R.id.ListView01);

		// These values are copied once here, so later changes in Formatter do not reach this
		// screen.
		shouldShowInvertedColors = Formatter.shouldShowInvertedColors;

		pref_font_family = Formatter.pref_font_family;
		pref_font_family_size = Formatter.pref_font_family_size;

		dbHistory = new DbHistory(this);
		// On its first run, search builds the adapter through initAdapter. If the history is
		// empty, it also replaces the layout with the empty message.
		search();

		configureList();

	}

	private Typeface pref_font_family;
	private int pref_font_family_size;

	protected EditText etSearchWord;

	protected ImageButton btnDeleteWord;

	protected ListView list;

	private boolean shouldShowInvertedColors;

	protected SimpleCursorAdapter la;
	private DbHistory dbHistory;
	private static final int MENU_ITEM_DELETE_HISTORY_ITEM = Menu.FIRST;

	/**
	 * Row count from the last successful search; 0 hides the options menu.
	 */
	private int wordCount;

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {

		case R.id.MENU_ITEM_DELETE_HISTORY:
			delete();
			result = true;

			break;
		}

		result = result || super.onOptionsItemSelected(item);

		return result;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is rebuilt each time it opens, so the clear-history item appears only while
		// wordCount is non-zero.
		menu.clear();

		if (wordCount != 0) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.history_menu, menu);
		}

		return true;
	}

	/**
	 * For the view bound to cursor column 0 this shows column 1, and for column 1 it shows column
	 * 2. Text uses the copied font at size plus 2, black in inverted mode and white otherwise.
	 * Other columns return false so the adapter binds them itself.
	 */
	public boolean setViewValue(View view, Cursor scursor, int columnIndex) {

		String value = null;

		if (columnIndex == 0) {

			value = scursor.getString(1);

		} else if (columnIndex == 1) {
			value = scursor.getString(2);
		} else {
			return false;
		}

		TextView tv = ((TextView) view);
		tv.setText(value);
		tv.setTextSize(pref_font_family_size + 2);

		Typeface tf = pref_font_family;
		tv.setTypeface(tf);

		if (shouldShowInvertedColors == true) {
			tv.setTextColor(Color.BLACK);
		} else {
			tv.setTextColor(Color.WHITE);
		}

		return true;
	}

	private final Handler handler = new Handler();

	private Cursor cursor;

	private void configureList() {

		list.setFocusable(true);
		list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		list.setClickable(true);
		list.setFocusableInTouchMode(true);

		if (shouldShowInvertedColors == true) {

			list.setBackgroundColor(Color.WHITE);
			// The cache colour hint matches the white background so the list keeps that colour
			// while scrolling.
			list.setCacheColorHint(Color.WHITE);

		}

		list.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				{

					Out.d("position = " + position + " id = " + id + " view = " + view + " parent = " + parent + " adapter = "
							+ (parent == null ? "<null>" : parent.getAdapter()));

					if (parent != null) {
						Intent caller = getIntent();

						// The adapter item is the cursor moved to this row; its column 1 is the
						// word sent back.
						String word = ((Cursor) parent.getAdapter().getItem(position)).getString(1);

						// The word goes into the intent that started this activity and is returned
						// with RESULT_OK.
						caller.putExtra("WORD", word);

						setResult(RESULT_OK, caller);

						finish();
					}

				}
			}
		});



		registerForContextMenu(list);
		list.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

				try {

					AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

					Cursor item = (Cursor) (la.getItem(info.position));
					// Reads the row's _id before adding the entry. If that throws, the error is
					// shown and no delete entry is offered.
					item.getString(item.getColumnIndex("_id"));

					 menu.add(Menu.NONE, MENU_ITEM_DELETE_HISTORY_ITEM, Menu.NONE,
					 R.string.menu_item_history_delete_item);

				} catch (Exception e) {
					Out.ex(e);
					UserException ue = UEB.ex_unexpected(e, History.this);
					UEB.showUserException(ue, History.this);
				}

			}

		});

	}

	public boolean onContextItemSelected(MenuItem item) {

		boolean isFound = false;

		final AdapterView.AdapterContextMenuInfo info;
		switch (item.getItemId()) {

		case MENU_ITEM_DELETE_HISTORY_ITEM:

			isFound = true;

			try {

				info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

				Cursor itemCursor = (Cursor) la.getItem(info.position);
				// Column 0 is used as the key passed to deleteWord.
				final String _id = itemCursor.getString(0);
				Out.d("_id = " + _id);

				// The delete runs off the UI thread; runOperation posts the refresh or the error
				// back through handler.
				Thread t = new Thread(new Runnable() {

					public void run() {
						runOperation("DELETE_WORD", _id);
					}
				});

				t.start();

			} catch (UserException ue) {
				showUserException(ue);
			} catch (Exception e) {
				Out.ex(e);
				UserException ue = UEB.ex_unexpected(e, this);
				showUserException(ue);
			}

			break;

		}

		// Only the delete entry is handled here; other ids go to the superclass.
		if (isFound) {
			return true;
		}

		else {
			return super.onContextItemSelected(item);
		}

	}

	/**
	 * Asks for confirmation; Yes clears all history and then reloads the list through search.
	 */
	private void delete() {
		final AlertDialog a = new AlertDialog.Builder(this).create();
		a.setMessage(Res.get(R.string.menu_item_history_delete_ask_text));
		a.setIcon(android.R.drawable.ic_dialog_alert);
		a.setTitle(Res.get(R.string.menu_item_history_delete_ask_title));
		a.setButton(AlertDialog.BUTTON_POSITIVE, Res.get(R.string.global_yes), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				try {
					dbHistory.deleteAll();
					search();
				} catch (Exception e) {
					e.printStackTrace();
					Out.ex(e);
					UserException ue = UEB.ex_unexpected(e, History.this);
					UEB.showUserException(ue, History.this);
				}
			}
		});

		a.setButton(AlertDialog.BUTTON_NEGATIVE, Res.get(R.string.global_no), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				a.dismiss();
			}
		});

		a.show();

	}

	/**
	 * Builds the empty-history message with the same font and colour rules as the rows, but at the
	 * base size without the +2. Inverted mode also gives it a white background.
	 */
	private View getViewForEmptyHistory() {

		LayoutInflater layoutInflater = this.getLayoutInflater();
		View empty_scrollable = layoutInflater.inflate(R.layout.empty_scrollable, null);
		TextView tv = (TextView) empty_scrollable.findViewById(R.id.tvMessage);
		String christmasMessage = Res.get(R.string.history_no_words_added);

		tv.setText(christmasMessage);
		tv.setTextSize(pref_font_family_size);

		Typeface tf = pref_font_family;
		tv.setTypeface(tf);

		if (shouldShowInvertedColors == true) {
			tv.setTextColor(Color.BLACK);
		} else {
			tv.setTextColor(Color.WHITE);
		}

		if (shouldShowInvertedColors) {
			tv.setBackgroundColor(Color.WHITE);
		}

		return empty_scrollable;

	}

	private void initAdapter() {

		// Creates the adapter only once, with no cursor; search supplies cursors later through
		// changeCursor.
		if (list.getAdapter() == null) {

			la = new SimpleCursorAdapter(History.this, R.layout.layout_list_history, null,
					DbHistory.COLUMNS_FOR_CURSOR, new int[] { R.id.tvWordRow, R.id.tvCount });

			la.setViewBinder(History.this);

			list.setAdapter(la);
			configureList();

		}
	}

	private void search() {
		// Reset first, so a failed query leaves wordCount at 0 and the options menu hidden.
		wordCount = 0;
		Cursor temp = null;

		// The current cursor is kept so it can be closed after the new one replaces it.
		if (la != null) {
			temp = la.getCursor();

		}

		try {
			cursor = dbHistory.getCursor();
		} catch (UserException ue) {
			showUserException(ue);
			return;
		} catch (SQLException sqle) {
			UserException ue = UEB.ex_unexpected_sql(sqle, this);
			showUserException(ue);
			return;
		}

		catch (Exception e) {
			UserException ue = UEB.ex_unexpected(e, this);
			showUserException(ue);
			return;
		}

		initAdapter();

		la.changeCursor(cursor);

		if (temp != null) {
			temp.close();
		}

		// An empty result replaces the whole content view with the message, so the list is no
		// longer on screen.
		wordCount = cursor.getCount();

		if (wordCount == 0) {
			setContentView(getViewForEmptyHistory());
		}

	}

	private void showUserException(UserException ue) {
		// Error dialog with a single Cancel button; the null listener means the button only
		// dismisses the dialog.
		final AlertDialog a = new AlertDialog.Builder(this).create();
		a.setMessage(ue.getMessage());

		a.setIcon(android.R.drawable.ic_dialog_alert);
		a.setTitle(Res.get(R.string.error_dialog_title));

		Out.d("showUserException msg=" + ue.getMessage() + " getResourceIdForLink=" + ue.getResourceIdForLink() + ".");

		a.setButton(AlertDialog.BUTTON_NEGATIVE, Res.get(R.string.global_dialog_cancel),
				(DialogInterface.OnClickListener) null);

		a.show();
	}

	/**
	 * Runs on a worker thread. Every outcome, success or failure, is posted to handler, so search
	 * and the error dialogs run on the UI thread where handler was created.
	 */
	private void runOperation(String operation, final String updateConstraint) {
		try {

			if (operation.equals("DELETE_WORD")) {

				dbHistory.deleteWord(updateConstraint);

			}
			// in any case research

			handler.post(new Runnable() {
				public void run() {
					search();
				}
			});

		} catch (final UserException ue) {

			handler.post(new Runnable() {

				public void run() {
					UEB.showUserException(ue, History.this);
				}
			});

		} catch (Exception e) {

			Out.ex(e);
			final UserException ue = UEB.ex_unexpected(e, this);

			handler.post(new Runnable() {

				public void run() {
					UEB.showUserException(ue, History.this);
				}
			});

		}

	}

	@Override
	protected void onDestroy() {
		// Closes the last cursor and dbHistory before the base class finishes teardown.
		if (cursor != null) {
			cursor.close();
		}

		dbHistory.close();
		Out.d("in onDestroy()");
		super.onDestroy();
	}

}
