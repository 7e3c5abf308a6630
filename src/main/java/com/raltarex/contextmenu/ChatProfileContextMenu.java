/*
 * Profile context menu with two entries, profile and then sign-out, which passes the clicked row
 * to the handler given at construction and then closes the dialog.
 */
package com.raltarex.contextmenu;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.selnerix.list.GenericAdapter;
import com.raltarex.library.R;

import java.util.ArrayList;
import java.util.List;

public class ChatProfileContextMenu extends ContextMenuAbstract {

    public static final int MENU_ITEM_SIGN_OUT = 1;
    public static final int MENU_ITEM_PROFILE = 2;

    IHandleMenuItem iHandleMenuItem;

    public ChatProfileContextMenu(IHandleMenuItem iHandleMenuItem) {
        this.iHandleMenuItem = iHandleMenuItem;
    }

    public void showDialog(View view) {
        showMenuDialog(view);
    }

    @Override
    protected void populateList(Context context, ListView listView) {
        List<MenuItemHolder> menuItemList = new ArrayList<>();
        menuItemList.add(new MenuItemHolder(MENU_ITEM_PROFILE, R.drawable.outline_perm_identity, R.string.menu_item_chat_profile));
        menuItemList.add(new MenuItemHolder(MENU_ITEM_SIGN_OUT, R.drawable.outline_link_off, R.string.menu_item_chat_sign_out));

        // Passing this as the value setter routes each row through the base class, which tags the
        // row with its holder and makes this menu its click listener.
        listView.setAdapter(new GenericAdapter<MenuItemHolder>(context, R.layout.layout_image_menu, menuItemList, this));
    }

    @Override
    protected boolean handleMenuItem(View view) {
        // The clicked view's tag is the MenuItemHolder built above with MENU_ITEM_PROFILE or
        // MENU_ITEM_SIGN_OUT.
        iHandleMenuItem.handleMenuItem(view);
        dialog.dismiss();
        return true;
    }
}
