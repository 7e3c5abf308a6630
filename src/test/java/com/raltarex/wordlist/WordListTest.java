/*
 * Drives the favourites screen end to end against the stub server. Two searched words go into the
 * list through each result's row menu. The list is then opened from the drawer and checked for its
 * default and date order, for expanding a row, and for the copy, speak and three share items of
 * the row menu. It also checks deleting one entry, the leaderboard button and clearing the whole
 * list behind a dialog. Each share check takes the next started activity, so each one must follow
 * its own tap.
 */
package com.raltarex.wordlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.R;
import com.raltarex.database.DbWordList;
import com.selnerix.PreferencesHelper;
import com.torrazo.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WordListTest {

    @Test
    public void addedDefinitionsShowSortExpandShareAndDelete() throws Exception {
        stubserver.StubServer.start();
        ActivityController<Dex_Main> c = AppHost.start(null);
        Dex_Main main = c.get();
        for (String word : new String[] {"floare", "munte"}) {
            // Each search reaches the running activity as a new ACTION_SEARCH intent rather than
            // through the search box.
            c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, word).setClassName(main, Dex_Main.class.getName()));
            // Polls up to 100 settle steps until a shown text starts with the upper-cased word and
            // a comma, e.g. "FLOARE,", so the row menu below opens on a loaded result and not on
            // an empty list.
            for (int wait = 0; wait < 100 && texts(main.findViewById(R.id.lvMain), word.toUpperCase() + ",").isEmpty(); wait++) {
                AppHost.settle(1);
            }
            // Menu item 2 of the first shown result adds it to the favourites, as the titles
            // checked below bear out.
            rowMenu(main.findViewById(R.id.lvMain), 2);
            Thread.sleep(1000); // stored dates hold seconds: the date order is fixed
        }
        NavigationView nav = main.findViewById(R.id.nav_view_left);
        // Opens the favourites screen as if it were picked in the left drawer.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_wordlist));
        AppHost.settle(5);
        ExpandableListView list = main.findViewById(R.id.lvWordListExp);
        // Before the sort button is pressed, the group titles come in alphabetical order.
        assertEquals(Arrays.asList("floare", "munte"), texts(list, ""));

        // One press switches the stored sort key to "date", which puts munte, the later-added
        // word, first.
        main.findViewById(R.id.btnWordListSort).performClick();
        AppHost.settle(5);
        assertEquals("date", new PreferencesHelper(main).get(R.string.word_list_sort_key));
        assertEquals(Arrays.asList("munte", "floare"), texts(list, ""));

        // After the re-sort group 0 is munte; tapping it expands it, so its definition text
        // starting with "MUNTE," is now shown.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.settle(2);
        assertEquals(Arrays.asList("MUNTE, munți, s. m."), texts(list, "MUNTE,"));

        // Item ids used from here: 3 copies to the clipboard, 4 speaks, 6 shares plain text, 5
        // shares HTML, 7 shares a PNG image and 8 deletes the entry.
        rowMenu(list, 3);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("MUNTE, munți"));
        rowMenu(list, 4);
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().startsWith("MUNTE, munți"));
        rowMenu(list, 6);
        assertTrue(shared(main).getStringExtra(Intent.EXTRA_TEXT).startsWith("MUNTE, munți"));
        rowMenu(list, 5);
        assertTrue(shared(main).getStringExtra(Intent.EXTRA_HTML_TEXT).startsWith("<p dir=\"ltr\"><b>M</b>"));
        rowMenu(list, 7);
        assertEquals("image/png", shared(main).getType());
        rowMenu(list, 8);
        assertEquals(Arrays.asList("floare"), texts(list, ""));
        // A separate database handle shows that the delete reached storage and not only the
        // adapter; it is closed at the end of the test.
        DbWordList db = new DbWordList(main, Global.getNewInstance(main, false, "test"));
        assertEquals(1, db.count());

        // The leaderboard button starts an activity whose "screen" extra is "wordlist".
        main.findViewById(R.id.btnWordlistLeaderboard).performClick();
        AppHost.settle(2);
        assertEquals("wordlist", shadowOf(main).getNextStartedActivity().getStringExtra("screen"));

        // The clear needs the dialog's positive button. After it, the adapter, the table and the
        // no-words label all show an empty list.
        main.findViewById(R.id.btnWordListDelete).performClick();
        AppHost.settle(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(2);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        assertEquals(0, db.count());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvWordListNoWords).getVisibility());
        db.close();
    }

    /** Opens the row menu from the first shown share mark under root and taps the item with this id. */
    private static void rowMenu(View root, int itemId) {
        // Takes the first shown share mark, so the menu belongs to the topmost shown row; the
        // assert fails early when no row is shown.
        View share = AppHost.firstShown(root, R.id.ivListItemDefinitionShare);
        assertNotNull(share);
        share.performClick();
        AppHost.settle(1);
        AppHost.tapMenuItem(itemId);
        AppHost.settle(2);
    }

    /** The intent handed to the share chooser. */
    private static Intent shared(Dex_Main main) {
        // The next started activity must be a chooser; the intent wrapped in its EXTRA_INTENT is
        // what the share targets receive.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }


    /** The shown texts under view starting with prefix: with "" the group titles of the favourites. */
    private static List<String> texts(View view, String prefix) {
        // Walks the view tree depth first, so texts come back in layout order. An empty prefix
        // matches only shown word-row title views. Any other prefix matches any shown TextView
        // starting with it, e.g. "MUNTE," matches "MUNTE, munți, s. m.".
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && (prefix.isEmpty() ? view.getId() == R.id.tvWordRowWordList
                : ((TextView) view).getText().toString().startsWith(prefix))) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), prefix));
            }
        }
        return texts;
    }
}
