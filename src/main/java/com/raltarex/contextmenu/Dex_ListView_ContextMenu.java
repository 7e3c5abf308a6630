/*
 * Context menu for definitions shown in a list. onSelection records the adapter, the row position
 * from the caller view's tag and the search words, then opens the dialog. populateList offers six
 * actions. The base handler resolves the selected definition by reading the adapter at the stored
 * position. Ids the base does not handle end in a toast.
 */
package com.raltarex.contextmenu;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.selnerix.list.GenericAdapter;
import com.raltarex.DefinitionHolder;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.library.R;
import com.raltarex.renderdefinition.Position;
import com.torrazo.Global;

import java.util.ArrayList;
import java.util.List;

public class Dex_ListView_ContextMenu extends DefinitionsContextMenuAbstract {

// ************ Variables

    private GenericAdapter<DefinitionHolder> adapter;
    private int adapterPosition;
    private String lastSearchedWord;
    private String lastSearchedWordWithDiacritics;

    // ************ Construct
    public Dex_ListView_ContextMenu(final Global global) {
        super(global);
    }

    // ************ Methods
    public void onSelection(ICommunicationWithFragments iCommunicationWithFragments, final GenericAdapter<DefinitionHolder> adapter, final View callerView, final String lastSearchedWord, final String lastSearchedWordWithDiacritics) {

        this.adapter = adapter;
        // The caller view's tag must be a Position; the index is captured now and used later, when
        // an item is clicked.
        this.adapterPosition = ((Position) callerView.getTag()).position;
        this.lastSearchedWord = lastSearchedWord;
        this.lastSearchedWordWithDiacritics = lastSearchedWordWithDiacritics;

        // State is stored before the dialog opens, so clicks read this selection's adapter,
        // position and view.
        super.onSelection(iCommunicationWithFragments, callerView);
        showMenuDialog(callerView);
    }

    @Override
    protected void populateList(Context context, ListView listView) {
        // Six entries in display order; the lookup and delete ids are not offered in this menu.
        final List<MenuItemHolder> objects = new ArrayList<>();
        objects.add(new MenuItemHolder(MENU_ITEM_ADD_TO_WORD_LIST, R.drawable.ic_bookmark, R.string.menu_item_add_to_word_list));
        objects.add(new MenuItemHolder(MENU_ITEM_COPY, R.drawable.ic_content_copy, R.string.menu_item_copy));
        objects.add(new MenuItemHolder(MENU_ITEM_TEXT_TO_SPEECH, R.drawable.speak, R.string.text_to_speech_menu_item));
        objects.add(new MenuItemHolder(MENU_ITEM_SHARE_HTML, R.drawable.ic_share, R.string.menu_item_email));
        objects.add(new MenuItemHolder(MENU_ITEM_SHARE_PLAIN, R.drawable.ic_share, R.string.menu_item_share));
        objects.add(new MenuItemHolder(MENU_ITEM_SHARE_AS_BITMAP, R.drawable.outline_photo, R.string.menu_item_share_as_image));

        final GenericAdapter<MenuItemHolder> _adapter = new GenericAdapter<>(context, R.layout.layout_image_menu, objects, this);
        listView.setAdapter(_adapter);
    }

    @Override
    protected DefinitionHolder getDefinitionHolderFromAdapter() {
        final DefinitionHolder definitionHolder;
        // If the adapter's contents change between selection and click, this returns whatever item
        // now sits at the stored position.
        definitionHolder = adapter.getItem(adapterPosition);
        return definitionHolder;
    }

    @Override
    public void onClick(View view) {
        // Base handling covers every id added in populateList; only other ids fall through to the
        // toast.
        if (super.handleMenuItem(view))
            return;
        final Context context = view.getContext();
        final MenuItemHolder data = (MenuItemHolder) view.getTag();

        getDefinitionHolderFromAdapter();
        Toast.makeText(context, "Unknown menu id " + data.id, Toast.LENGTH_LONG).show();
    }


}
