package com.raltarex.wordlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.R;
import com.raltarex.contextmenu.MenuItemHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WordListTest {

    private static Intent search(String word) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, word).setClassName("com.raltarex", "com.raltarex.Dex_Main");
    }

    /** Opens the row menu from the first visible share icon under root and taps the item with this id. */
    private static void rowMenu(View root, int itemId) {
        View share = firstShown(root, R.id.ivListItemDefinitionShare);
        assertNotNull(share);
        share.performClick();
        AppHost.settle(1);
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = menu.findViewById(R.id.lvImageMenu);
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItemHolder) adapter.getItem(i)).id == itemId) {
                adapter.getView(i, null, items).findViewById(R.id.llImageMenu).performClick();
            }
        }
        AppHost.settle(2);
    }

    private static View firstShown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstShown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void addedDefinitionsShowSortExpandAndDelete() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        stubserver.StubServer.start();
        ActivityController<Dex_Main> c = AppHost.start(null);
        Dex_Main main = c.get();
        for (String word : new String[] {"floare", "munte"}) {
            c.newIntent(search(word));
            AppHost.settle(20);
            rowMenu(main.findViewById(R.id.lvMain), 2);
        }
        NavigationView nav = main.findViewById(R.id.nav_view_left);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_wordlist));
        AppHost.settle(5);
        ExpandableListView list = main.findViewById(R.id.lvWordListExp);
        System.out.println("EXPLORE groups " + list.getExpandableListAdapter().getGroupCount());
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            System.out.println("EXPLORE group " + ((com.raltarex.DefinitionHolder) list.getExpandableListAdapter().getGroup(i)).word);
        }
        list.expandGroup(0);
        AppHost.settle(2);
        print(list);
        rowMenu(list, 3);
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("EXPLORE clip " + clip.getPrimaryClip());
        rowMenu(list, 6);
        System.out.println("EXPLORE started " + shadowOf(main).getNextStartedActivity());
        rowMenu(list, 5);
        System.out.println("EXPLORE started " + shadowOf(main).getNextStartedActivity());
        rowMenu(list, 7);
        System.out.println("EXPLORE started " + shadowOf(main).getNextStartedActivity());
        rowMenu(list, 4);
        rowMenu(list, 8);
        System.out.println("EXPLORE groups " + list.getExpandableListAdapter().getGroupCount());
        main.findViewById(R.id.btnWordlistLeaderboard).performClick();
        AppHost.settle(5);
        System.out.println("EXPLORE started " + shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.btnWordListSort).performClick();
        AppHost.settle(5);
        main.findViewById(R.id.btnWordListDelete).performClick();
        AppHost.settle(5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(2);
        System.out.println("EXPLORE groups " + list.getExpandableListAdapter().getGroupCount());
        print(main.findViewById(R.id.tvWordListNoWords));
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("EXPLORE " + ((TextView) view).getText() + " shown=" + view.isShown());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
