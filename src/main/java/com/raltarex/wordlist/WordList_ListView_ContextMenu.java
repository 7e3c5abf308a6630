/*
 * Context menu for one saved definition in the word list. onSelection stores the activity, list,
 * adapter and the group and child indices read from the clicked view's Position tag, then runs the
 * base setup and shows the dialog. populateList fills the dialog with six items whose clicks come
 * back to onClick, which lets the base class handle shared actions and handles deletion itself.
 * The stored fields are shared between onSelection and the later onClick, so onSelection must run
 * first.
 */
package com.raltarex.wordlist;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.selnerix.Out;
import com.selnerix.UserException;
import com.selnerix.list.GenericAdapter;
import com.raltarex.DefinitionHolder;
import com.raltarex.R;
import com.raltarex.UEB;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.contextmenu.DefinitionsContextMenuAbstract;
import com.raltarex.contextmenu.MenuItemHolder;
import com.raltarex.database.DbWordList;
import com.raltarex.formatter.Common;
import com.raltarex.renderdefinition.Position;
import com.torrazo.Global;
import com.torrazo.tracking.TrackingKey;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WordList_ListView_ContextMenu extends DefinitionsContextMenuAbstract {
	protected Activity activity;

	protected View callerView;

	// ExpandableView
	protected ExpandableListView list;
	/**
	 * Captured in onSelection and used by getDefinitionHolderFromAdapter to find the chosen row.
	 */
	protected int adapterPositionGroupPosition;
	protected int adapterPositionChildPosition;

	protected ExpandableListAdapterWordList adapter;


	public WordList_ListView_ContextMenu(Global global) {
		super(global);
	}

	public void onSelection(Activity activity,
	                        ICommunicationWithFragments iCommunicationWithFragments,
	                        ExpandableListView list,
	                        ExpandableListAdapterWordList adapter,
	                        View view
	                        ) {

		this.activity = activity;
		this.list = list;
		this.adapter = adapter;

		// The view's tag must be a Position: another type throws ClassCastException and a null tag
		// throws NullPointerException.
		Position position = (Position)view.getTag();
		adapterPositionGroupPosition = position.groupPosition;
		adapterPositionChildPosition = position.childPosition;
		// The fields are set before the base setup and the dialog so that menu actions resolve the
		// right definition.
		super.onSelection(iCommunicationWithFragments, view);
		showMenuDialog(view);
	}

	/**
	 * all parts needed for Menu dialog setup
	 */
	@Override
	protected void populateList(Context context, ListView menuDialogListView) {
		// Items appear in the dialog in the order they are added here.
		List<MenuItemHolder> listOMenuItemHolder = new ArrayList<MenuItemHolder>();
		// copy
		listOMenuItemHolder.add(new MenuItemHolder(
			MENU_ITEM_COPY,
			R.drawable.ic_content_copy,
			R.string.menu_item_copy)
		);
		// speak
		listOMenuItemHolder.add(new MenuItemHolder(MENU_ITEM_TEXT_TO_SPEECH, R.drawable.speak, R.string.text_to_speech_menu_item));


		// email
		listOMenuItemHolder.add(new MenuItemHolder(
			MENU_ITEM_SHARE_HTML,
			R.drawable.ic_share,
			R.string.menu_item_email)
		);

		// share
		listOMenuItemHolder.add(new MenuItemHolder(
			MENU_ITEM_SHARE_PLAIN,
			R.drawable.ic_share,
			R.string.menu_item_share)
		);

		// share as image
		listOMenuItemHolder.add(new MenuItemHolder(
			MENU_ITEM_SHARE_AS_BITMAP,
			R.drawable.outline_photo,
			R.string.menu_item_share_as_image)
		);

		// delete from word list
		listOMenuItemHolder.add(new MenuItemHolder(
			MENU_ITEM_DELETE_ITEM,
			R.drawable.ic_clear,
			R.string.menu_item_wordlist_delete)
		);

		// Passing this makes taps on the menu rows reach onClick.
		ListAdapter adapter = new GenericAdapter(
			context,
			R.layout.layout_image_menu,
			listOMenuItemHolder,
			this
		);
		menuDialogListView.setAdapter(adapter);
	}

	@Override
	protected DefinitionHolder getDefinitionHolderFromAdapter() {

		DefinitionHolder definition = adapter.getChild(adapterPositionGroupPosition, adapterPositionChildPosition);
		return definition;
	}

	/**
	 * when user clicks a menu item
	 */
	@Override
	public void onClick(View v) {
		// The base returns true when it handled the item, for example copy or share; only the rest
		// reach the code below.
		if(super.handleMenuItem(v)) {
			return;
		}

		Context context = v.getContext();
		MenuItemHolder menuItemHolder = (MenuItemHolder)v.getTag();
		// The holder is resolved before deletion, so its id and header stay available for the
		// removal, toast and tracking.
		DefinitionHolder definitionHolder = getDefinitionHolderFromAdapter();
		// delete from word list
		if (menuItemHolder.id == MENU_ITEM_DELETE_ITEM) {

			try {
				// The group is collapsed before its row is removed from the adapter.
				list.collapseGroup(adapterPositionGroupPosition);
				DbWordList dbWordList = new DbWordList(context, global);
				// The inner finally closes the database even if the delete throws; the exception
				// then reaches the catches below.
				try {
					dbWordList.deleteById(context, definitionHolder.id);
				}
				finally {
					dbWordList.close();
				}
				// Both posts run in order on the UI thread, so the row is removed before the list
				// is notified.
				activity.runOnUiThread(() -> adapter.removeById(definitionHolder.id));
				activity.runOnUiThread(() -> adapter.notifyDataSetChanged());

				String definitionHeader = Common.getFormatter(context).getDefinitionHeader(definitionHolder).toString();
				String message = context.getString(R.string.wordlist_item_deleted);
				// The definition header is substituted into the message's placeholder.
				String formattedMessage = MessageFormat.format(message, definitionHeader);
				Toast.makeText(context, formattedMessage, Toast.LENGTH_SHORT).show();
				// The removal is tracked with the header text under the key "word".
				this.global.trackingService.capture(TrackingKey.favoritesRemove, Map.of("word", definitionHeader));
			}
			catch (UserException e) {
				showUserException(context, this.global, e);
			}

			catch (Exception e) {
				Out.ex(e);
				UserException instance = UEB.ex_unexpected(e, context);
				showUserException(context, this.global, instance);
			}
		}
		else {
			// Any item not handled by the base class and not delete shows its numeric id.
			Toast.makeText(context, "Unknown menu id " + menuItemHolder.id, Toast.LENGTH_LONG).show();
		}
	}
}
