/*
 * Runs the history page end to end inside Dex_Main, with StubServer answering the searches. Three
 * searches are sent as ACTION_SEARCH intents, and a separate DbHistory handle is polled until each
 * word is stored. The drawer then opens the history list, whose rows are read as "word count"
 * strings. The test steps through the sort button, searches again by tapping a row, deletes one
 * row by its mark and the rest through the confirm dialog, and checks the empty state. Every UI
 * step is followed by AppHost.settle so that queued work runs before the assertions.
 */
package com.raltarex.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.selnerix.PreferencesHelper;
import com.raltarex.AppHost;
import com.raltarex.Dex_Main;
import com.raltarex.R;
import com.raltarex.database.DbHistory;
import com.torrazo.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void searchedWordsShowSortSearchAgainAndDelete() throws Exception {
        stubserver.StubServer.start();
        ActivityController<Dex_Main> c = AppHost.start(null);
        Dex_Main main = c.get();
        DbHistory db = new DbHistory(main, Global.getNewInstance(main, false, "test"));
        // words no other test searches: the app adds a word to the history once per process
        String[] words = {"ghiocel", "mărțișor", "plăcintă"};
        for (int i = 0; i < words.length; i++) {
            // newIntent delivers the search to the running activity, as a second launch would.
            c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, words[i]).setClassName(main, Dex_Main.class.getName()));
            // Waits up to 100 settle steps for row i+1 to appear, since the word is stored by
            // background work.
            for (int wait = 0; wait < 100 && db.count() <= i; wait++) {
                AppHost.settle(1);
            }
            AppHost.settle(10); // the next search a second later: the dates hold seconds
        }
        NavigationView nav = main.findViewById(R.id.nav_view_left);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_history));
        AppHost.settle(5);
        ListView list = main.findViewById(R.id.lvHistory);
        // The newest search comes first.
        assertEquals(Arrays.asList("plăcintă 1", "mărțișor 1", "ghiocel 1"), rows(list));

        // one step a tap: the first stores date (the order shown while nothing is stored), then
        // count (equal counts fall back to the word), alphabetical and date again
        String[] sorts = {"date", "count", "alphabetically", "date"};
        for (int i = 0; i < sorts.length; i++) {
            // Each tap moves the stored sort key one step, and the rows are read again after each
            // tap.
            main.findViewById(R.id.btnHistorySort).performClick();
            AppHost.settle(5);
            assertEquals("tap " + i, sorts[i], new PreferencesHelper(main).get(R.string.history_sort_key));
            // Taps 1 and 2 (count, with all counts equal to 1, then alphabetical) both give
            // alphabetical order; taps 0 and 3 give newest first.
            assertEquals(i == 1 || i == 2 ? Arrays.asList("ghiocel 1", "mărțișor 1", "plăcintă 1")
                    : Arrays.asList("plăcintă 1", "mărțișor 1", "ghiocel 1"), rows(list));
        }

        // Child 1 is "mărțișor" in the newest-first order left by the last tap.
        list.getChildAt(1).findViewById(R.id.tvHistoryItemWord).performClick();
        AppHost.settle(20);
        // The pager moves to item 6 and the search box holds the tapped word, showing that the tap
        // ran a new search.
        assertEquals(6, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        assertEquals("mărțișor", ((TextView) main.findViewById(R.id.etSearchWord)).getText().toString());

        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_history));
        AppHost.settle(5);
        // the first tap only shows a delete mark on each row
        Dialog shown = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.btnHistoryDelete).performClick();
        AppHost.settle(5);
        assertSame(shown, ShadowDialog.getLatestDialog());
        // Row 2 is "ghiocel", the oldest search.
        list.getChildAt(2).findViewById(R.id.ivHistoryItemDelete).performClick();
        AppHost.settle(2);
        assertEquals(Arrays.asList("plăcintă 1", "mărțișor 1"), rows(list));
        assertEquals(2, db.count());

        // With delete marks already showing, this second tap opens the confirm dialog, whose
        // positive button deletes every row.
        main.findViewById(R.id.btnHistoryDelete).performClick();
        AppHost.settle(5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(2);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, db.count());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoHistory).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnHistorySort).getVisibility());
        db.close();
    }

    /**
     * Reads only the child views laid out on screen, not the whole adapter; the count text is
     * trimmed before it is joined to the word.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tvHistoryItemWord)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvHistoryItemCount)).getText().toString().trim());
        }
        return rows;
    }
}
