/*
 * Context menu for one entry in a word list. onSelection stores the adapter, the row position and
 * the word-of-the-day flag, then opens the dialog. populateList fills the dialog with six items
 * and makes this class their click listener. onClick dismisses the dialog and dispatches the
 * chosen item. The stored fields must be set by onSelection before populateList,
 * getDefinitionHolderFromAdapter or onClick run. Share-as-bitmap is handled here. Every other id
 * goes to the base handleMenuItem, and a toast shows any id that nothing handles.
 */
package com.raltarex.cuvinteledexonline;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.selnerix.list.GenericAdapter;
import com.raltarex.DefinitionHolder;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.contextmenu.DefinitionsContextMenuAbstract;
import com.raltarex.contextmenu.MenuItemHolder;
import com.raltarex.library.R;
import com.raltarex.renderdefinition.Position;
import com.torrazo.Global;

import java.util.ArrayList;
import java.util.List;

public class WordOfThe_Base_ContextMenu extends DefinitionsContextMenuAbstract {
    private WordOfThe_Adapter adapter;
    private int adapterPosition;
    private boolean isWordOfTheDay;

    public WordOfThe_Base_ContextMenu(Global global) {
        super(global);
    }

    /**
     * The clicked view's tag must be a Position, and its position indexes into this adapter. The
     * base onSelection runs before the dialog is shown.
     */
    void onSelection(final ICommunicationWithFragments communication, WordOfThe_Adapter adapter, View view, boolean isWordOfTheDay) {
        this.adapter = adapter;
        Position holder = (Position) view.getTag();
        adapterPosition = holder.position;
        this.isWordOfTheDay = isWordOfTheDay;
        super.onSelection(communication, view);

        showMenuDialog(view);
    }

    @Override
    protected void populateList(Context context, ListView listMenuDialog) {
        List<MenuItemHolder> menuItems = new ArrayList<>();
        // The bookmark icon and label come from the library R; the other five items use the
        // cuvinteledexonline R.
        menuItems.add(new MenuItemHolder(MENU_ITEM_ADD_TO_WORD_LIST, R.drawable.ic_bookmark, R.string.menu_item_add_to_word_list));
        menuItems.add(new MenuItemHolder(MENU_ITEM_COPY, com.raltarex.library.cuvinteledexonline.R.drawable.ic_content_copy, com.raltarex.library.cuvinteledexonline.R.string.menu_item_copy));
        menuItems.add(new MenuItemHolder(MENU_ITEM_TEXT_TO_SPEECH, com.raltarex.library.cuvinteledexonline.R.drawable.speak, com.raltarex.library.cuvinteledexonline.R.string.text_to_speech_menu_item));
        menuItems.add(new MenuItemHolder(MENU_ITEM_SHARE_HTML, com.raltarex.library.cuvinteledexonline.R.drawable.ic_share, com.raltarex.library.cuvinteledexonline.R.string.menu_item_email));
        menuItems.add(new MenuItemHolder(MENU_ITEM_SHARE_PLAIN, com.raltarex.library.cuvinteledexonline.R.drawable.ic_share, com.raltarex.library.cuvinteledexonline.R.string.menu_item_share));
        menuItems.add(new MenuItemHolder(MENU_ITEM_SHARE_AS_BITMAP, com.raltarex.library.cuvinteledexonline.R.drawable.outline_photo, com.raltarex.library.cuvinteledexonline.R.string.menu_item_share_as_image));
        // Passing this as the listener routes every item click in the dialog to onClick.
        listMenuDialog.setAdapter(new GenericAdapter(context, com.raltarex.library.cuvinteledexonline.R.layout.layout_image_menu, menuItems, WordOfThe_Base_ContextMenu.this));
    }

    @Override
    protected DefinitionHolder getDefinitionHolderFromAdapter() {
        return adapter.getItem(adapterPosition);
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        Context context = view.getContext();
        // Each item view's tag must be the MenuItemHolder that populateList created for it.
        MenuItemHolder menuItem = (MenuItemHolder) view.getTag();
        // The returned holder is not used here.
        getDefinitionHolderFromAdapter();
        switch (menuItem.id) {
            default:
                // handleMenuItem returns true when the base class handled the id. Otherwise the
                // toast reports it as unknown.
                if (super.handleMenuItem(view))
                    return;
                Toast.makeText(context, "Unknown menu id " + menuItem.id, Toast.LENGTH_LONG).show();
                break;
            case MENU_ITEM_SHARE_AS_BITMAP:
                // isWordOfTheDay, stored in onSelection, tells the bitmap share which word list
                // the item came from.
                new WordOfTheBase_ShareAsBitmap(context).shareAsBitmap(callerView, isWordOfTheDay);
        }

    }

    @Override
    protected int getParentLayoutId() {
        return -1;
    }

}
