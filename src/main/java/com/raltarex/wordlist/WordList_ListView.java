/*
 * Loads every saved definition from the word-list database into an expandable list, and shows a
 * no-words message and hides the toolbar buttons when there are none. onViewCreated finds the
 * views, builds the context-menu helper and the child-row renderer, then calls fillList; each
 * fillList reopens DbWordList, queries in the preferred sort order, copies the rows into
 * DefinitionHolder objects and installs a new adapter. The adapter calls back into this fragment
 * for both header rows and child rows, and a click on a child row hands the current adapter to the
 * context-menu helper. SQL is created lazily on resume, and SQL and DbWordList are both released
 * in onDestroy.
 */
package com.raltarex.wordlist;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnerix.Debug;
import com.selnerix.Out;
import com.selnerix.UserException;
import com.raltarex.DefinitionHolder;
import com.raltarex.R;
import com.raltarex.SQL;
import com.raltarex.UEB;
import com.raltarex.app.FragmentBase;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.database.DbWordList;
import com.raltarex.formatter.Common;
import com.raltarex.formatter.Formatter;
import com.raltarex.formatter.Synthesis;
import com.raltarex.renderdefinition.Position;
import com.raltarex.renderdefinition.SetViewValueForDefinition;
import com.torrazo.screens.Leaderboard;

import java.util.ArrayList;
import java.util.List;

/**
 * show all definitions saved
 */
public class WordList_ListView extends FragmentBase implements ISetViewValueForDefinitionHeaderWordList,
	ISetViewValueForDefinitionWordList {

	private ExpandableListView list;
	protected ImageView btnWordListDelete;
	protected ImageView btnWordListSendAll;
	protected ImageView btnWordListSort;
	protected ImageView btnWordlistLeaderboard;
	protected SQL sql;
	protected DbWordList dbWordList;
	protected ExpandableListAdapterWordList expandableListAdapterWordList;
	private ICommunicationWithFragments iCommunicationWithFragments;
	private WordList_ListView_ContextMenu instanceWordList_ListView_ContextMenu;
	private SetViewValueForDefinition setViewValueForDefinition;

	/**
	 * Null if not yet populated
	 */
	protected List<DefinitionHolder> listODefinitionHolder;

	/**
	 * Set up the UI for the word list screen.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Views are looked up through the activity rather than the fragment's own view, so these
		// ids must already be in the activity's hierarchy when this runs.
		list = getActivity().findViewById(R.id.lvWordListExp);
		btnWordListDelete = getActivity().findViewById(R.id.btnWordListDelete);
		btnWordListSendAll = getActivity().findViewById(R.id.btnWordListSendAll);
		btnWordListSort = getActivity().findViewById(R.id.btnWordListSort);
		btnWordlistLeaderboard = getActivity().findViewById(R.id.btnWordlistLeaderboard);

		// The cast throws ClassCastException if the host activity does not implement
		// ICommunicationWithFragments.
		iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();
		instanceWordList_ListView_ContextMenu = new WordList_ListView_ContextMenu(global());
		// Must run before fillList, because the adapter's child rows are drawn through
		// setViewValueForDefinition; it also needs list and iCommunicationWithFragments assigned
		// first.
		initializeValueForDefinition();
		fillList();
	}

	private void initializeValueForDefinition() {
		setViewValueForDefinition = new SetViewValueForDefinition(getActivity(), iCommunicationWithFragments,
			list, new View.OnClickListener() {

				// opens the context popup menu for a definition
				// delete, send to, etc
				@Override
				public void onClick(View view) {
					// The adapter field is read at click time, so after fillList replaces the
					// adapter the menu acts on the new one.
					instanceWordList_ListView_ContextMenu.onSelection(getActivity(),
						iCommunicationWithFragments, list, expandableListAdapterWordList, view);
				}
			}, null, null
		);
	}

	/**
	 * Reload the saved definitions into the list.
	 */
	public void fillList() {

		initializeInstanceVariables();
		// The formatter is rebuilt from preferences on every reload, so font changes reach the
		// headers the next time the list is filled.
		Common.setFormatter(Common.readPreferencesIntoFormatter(getActivity(), Pref, true));
		// The previous database helper is closed before being replaced, so repeated fillList calls
		// do not leave one open.
		if (dbWordList != null) {
			dbWordList.close();
		}
		dbWordList = new DbWordList(getActivity(), global());

		// load the saved definitions
		search();

		configureList();
	}

	/**
	 * Query the saved definitions in the preferred sort order and show them.
	 */
	private void search() {
		Cursor cursor = null;
		int cnt = 0;

		String word_list_sort_key = Pref.get(R.string.word_list_sort_key);
		try {
			// A missing preference and "alphabetically" both choose alphabetical order; any other
			// stored value takes the date branch.
			if (word_list_sort_key == null || word_list_sort_key.compareTo("alphabetically") == 0) {
				cursor = dbWordList.getCursorSortAlphabetically();
			}
			else {
				// any other value sorts by date
				cursor = dbWordList.getCursorSortByDate();
			}
		}
		catch (UserException e) {
			// Each failure path returns before initAdapter, leaving the previous adapter, message
			// and button visibility as they were; configureList still runs afterwards.
			showUserException(e);
			return;
		}
		catch (SQLException e) {
			showUserException(UEB.ex_unexpected_sql(e, getActivity()));
			return;
		}
		catch (Exception e) {
			showUserException(UEB.ex_unexpected(e, getActivity()));
			return;
		}

		// The rows are copied into holders before the cursor closes, so the adapter does not
		// depend on the cursor; getCount is not affected by having iterated it.
		initAdapter(cursor);

		cnt = cursor.getCount();
		cursor.close();

		TextView tvNothingMsg = getActivity().findViewById(R.id.tvWordListNoWords);
		if (cnt == 0) {
			Common.setPreferredTextSizeAndPreference(getActivity(), tvNothingMsg);
			tvNothingMsg.setVisibility(View.VISIBLE);
		}
		else
			tvNothingMsg.setVisibility(View.GONE);

		// hide the toolbar buttons when the list is empty
		showHideOnScreenButtons(cnt == 0);
	}

	/**
	 * show or hide the toolbar buttons
	 */
	private void showHideOnScreenButtons(boolean isHide) {
		// isHide true maps to GONE, false to VISIBLE.
		int visibility = isHide ? View.GONE : View.VISIBLE;
		// Clearing any running or retained animation first lets the new visibility take effect on
		// screen.
		btnWordListDelete.clearAnimation();
		btnWordListDelete.setVisibility(visibility);

		btnWordListSendAll.clearAnimation();
		btnWordListSendAll.setVisibility(visibility);

		btnWordListSort.clearAnimation();
		btnWordListSort.setVisibility(visibility);

		btnWordlistLeaderboard.clearAnimation();

		// The leaderboard button needs both a non-empty list and shouldShowIcon to be visible;
		// otherwise it is GONE.
		if (Leaderboard.shouldShowIcon(global())) {
			btnWordlistLeaderboard.setVisibility(visibility);
		}
		else {
			btnWordlistLeaderboard.setVisibility(View.GONE);
		}

	}

	/**
	 * Populates the list from the cursor results.
	 */
	private void initAdapter(Cursor dbResults) {
		reinitializeListAdapter(buildListOfDefinitionsFromCursor(dbResults));
	} // initAdapter

	/**
	 * go through results and build global definition list
	 */
	private List<DefinitionHolder> buildListOfDefinitionsFromCursor(Cursor dbResults) {
		// The field is replaced on each reload, so the context-menu listener's group lookup
		// indexes the latest list.
		listODefinitionHolder = new ArrayList<DefinitionHolder>();
		// A null cursor yields an empty list.
		if (dbResults == null) {
			return listODefinitionHolder;
		}
		DefinitionHolder definitionHolder;

		while (dbResults.moveToNext()) {

			definitionHolder = new DefinitionHolder();
			// getColumnIndexOrThrow throws IllegalArgumentException if the query lacks a column;
			// nothing in this method catches it.
			definitionHolder.id = dbResults.getInt(dbResults.getColumnIndexOrThrow("_id"));
			definitionHolder.definition = dbResults.getString(dbResults.getColumnIndexOrThrow("definition_db_text"));
			definitionHolder.source = dbResults.getString(dbResults.getColumnIndexOrThrow("source"));
			// The displayed word comes from the word_with_dia column.
			definitionHolder.word = dbResults.getString(dbResults.getColumnIndexOrThrow("word_with_dia"));
			definitionHolder.hash = dbResults.getString(dbResults.getColumnIndexOrThrow("hash"));
			definitionHolder.synced = dbResults.getLong(dbResults.getColumnIndexOrThrow("synced"));
			definitionHolder.created = dbResults.getString(dbResults.getColumnIndexOrThrow("created_date"));
			listODefinitionHolder.add(definitionHolder);
		}
		return listODefinitionHolder;
	}

	private void reinitializeListAdapter(List<DefinitionHolder> listODefinitionHolder) {
		// This fragment is passed twice, as the header renderer and as the child renderer.
		this.expandableListAdapterWordList = new ExpandableListAdapterWordList(getActivity(),
			listODefinitionHolder, this, this);
		list.setAdapter(expandableListAdapterWordList);
	}


	// from ISetViewValueForDefinitionHeaderWordList
	@Override
	public void setViewValueForDefinitionHeaderWordList(int groupPosition, View convertView, DefinitionHolder definition) {
		Formatter formatter = Common.getFormatter(getActivity());
		TextView tvWordRow = convertView.findViewById(R.id.tvWordRowWordList);

		// Synthesis definitions build their header from the raw definition text and word; all
		// others go through the formatter.
		if (Synthesis.isSynthesis(convertView.getContext(), definition)) {
			String header = Synthesis.getDefinitionHeader(definition.definition, definition.word);
			tvWordRow.setText(header);
		}
		else {
			tvWordRow.setText(formatter.getDefinitionHeader(definition));
		}

		// Headers are two sizes above the preferred font size, for example 16 becomes 18.
		tvWordRow.setTextSize(formatter.getPreferences().getFontSize() + 2);
		tvWordRow.setTypeface(formatter.getPreferences().getFontFamilyTypeface());
		if (Debug.isEnabledFromAbout()) {
			TextView tvWordRowHash = convertView.findViewById(R.id.tvWordRowWordListHash);
			// Shows at most the first 10 characters of the hash: a 6-character hash appears whole,
			// a 40-character one is cut to 10, and a null hash shows nothing after the date.
			String sPrintHash = definition.hash != null ? definition.hash.substring(0, Math.min(10, definition.hash.length())) : "";
			tvWordRowHash.setText(definition.created + " " + sPrintHash);
			tvWordRowHash.setVisibility(View.VISIBLE);

			TextView tvWordRowSynced = convertView.findViewById(R.id.tvWordRowWordListSynced);
			// Any positive synced value shows the synced marker.
			tvWordRowSynced.setVisibility(definition.synced > 0 ? View.VISIBLE : View.GONE);
		}
	}

	// from ISetViewValueForDefinitionWordList
	@Override
	public void setViewValueForDefinitionWordList(int groupPosition, int childPosition, View convertView, DefinitionHolder definition) {

		// The click handler in WordList_ListView_ContextMenu later reads a Position back from the
		// clicked view's tag to find this row.
		Position position = new Position();
		position.groupPosition = groupPosition;
		position.childPosition = childPosition;
		setViewValueForDefinition.setViewValueForDefinition(position, convertView, definition);
	}

	private void configureList() {
		// FOCUS_AFTER_DESCENDANTS lets the row's child views take focus before the list itself.
		list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);


		list.setClickable(true);
		list.setFocusable(true);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setFocusableInTouchMode(true);
		registerForContextMenu(list);
		list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// group stays -1 when the long-pressed row is a header.
				int group = -1;

				try {
					ExpandableListView.ExpandableListContextMenuInfo info =
						(ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

					// Only for a child row is the group index taken; it indexes
					// listODefinitionHolder directly, which assumes one holder per group in list
					// order.
					if (ExpandableListView.getPackedPositionType(info.packedPosition) ==
						ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

						group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
						long rowId = listODefinitionHolder.get(group).id;
					}
				}
				catch (Exception e) {
					// Any failure, including menu info that is not ExpandableListContextMenuInfo,
					// is logged and shown to the user.
					Out.ex(e);
					UserException instance = UEB.ex_unexpected(e, getActivity());
					UEB.showUserException(getActivity(), global(), instance);
				}
			}
		});
	}


	protected void showUserException(UserException ex) {
		UEB.showUserException(getActivity(), global(), ex);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Created once and kept across later resumes.
		if (sql == null) {
			sql = new SQL(getActivity());
		}
	}

	@Override
	public void onDestroy() {
		// Null checks cover destruction before onResume or fillList has run.
		if (sql != null) {
			sql.shutDown();
		}
		if (dbWordList != null) {
			dbWordList.close();
		}
		Out.d("in onDestroy()");
		super.onDestroy();
	}

}
