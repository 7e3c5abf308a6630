/*
 * Tests the word of the day and word of the month pages inside the main activity against a stub
 * server. Native graphics make downloaded pictures decode as they would on a device. The day test
 * checks today's row, its picture file and alarm, the copy and share menu, loading older words,
 * deleting and downloading again, and the message shown when the server cannot be reached. The
 * month test checks the first download and loading older months. menuItem and findList locate the
 * row menu's list inside the latest dialog.
 */
package com.raltarex.cuvinteledexonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raltarex.AppHost;
import com.raltarex.DefinitionHolder;
import com.raltarex.Dex_Main;
import com.raltarex.library.cuvinteledexonline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
// real image decoding: a picture still being downloaded decodes to null, as on a phone
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordOfTheDayTest {

    @Test
    public void pageShowsTodaysWordLoadsOlderOnesDeletesAndDownloadsAgain() throws Exception {
        stubserver.StubServer.start();
        Dex_Main main = AppHost.signIn(AppHost.start(null), "wotd@example.com").get();
        View page = AppHost.openPage(main, com.raltarex.R.id.nav_wotd);
        ListView list = page.findViewById(R.id.lvWordOfThe_);
        LocalDate today = LocalDate.now();

        // today's word, stored by the silent download at start
        assertEquals(1, list.getAdapter().getCount());
        DefinitionHolder word = (DefinitionHolder) list.getAdapter().getItem(0);
        assertEquals(today.getDayOfMonth(), word.day);
        View row = list.getChildAt(0);
        assertEquals(word.description, ((TextView) row.findViewById(R.id.tvListItemDescription)).getText().toString());
        // The first line of the dynamic definition must start with the word in capitals and
        // contain no @ markers.
        String firstLine = ((TextView) ((ViewGroup) row.findViewById(R.id.llListItemDefinitionDynamic)).getChildAt(0)).getText().toString();
        assertTrue(firstLine, firstLine.startsWith(word.word.toUpperCase()) && !firstLine.contains("@"));
        // The row's picture must exist in the files folder and be non-empty, so the image download
        // finished.
        assertTrue(new File(CuvinteCommon.getFilesFolder(main), word.image_name).length() > 0);
        // Opening the page must leave an alarm scheduled whose intent has request code 1004.
        assertTrue(shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .anyMatch(a -> shadowOf(a.operation).getSavedIntent().getIntExtra(WordOfThe_AlarmService.REQUEST_CODE, 0) == 1004));

        row.findViewById(R.id.tvWordOfThe_Copy).performClick();
        // The copy button opens the word's image copy link.
        assertEquals(word.image_copy_link, shadowOf(main).getNextStartedActivity().getDataString());

        row.findViewById(R.id.ivListItemDefinitionShare).performClick();
        // Menu item 3 puts the text on the clipboard, starting with the word in capitals.
        menuItem(3).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(word.word.toUpperCase()));
        // Items 5 to 7 each reopen the menu and must start a chooser.
        for (int item = 5; item <= 7; item++) {
            row.findViewById(R.id.ivListItemDefinitionShare).performClick();
            menuItem(item).performClick();
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        }

        page.findViewById(R.id.btnWordOfThe_More).performClick();
        AppHost.settle(30);
        // More appends seven older words to today's: 8 rows, and the last one is dated seven days
        // back.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals(today.minusDays(7).getDayOfMonth(), ((DefinitionHolder) list.getAdapter().getItem(7)).day);

        // The first Delete click asks for confirmation, and the positive button empties the list.
        page.findViewById(R.id.btnWordOfThe_Delete).performClick();
        AppHost.settle(10);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(1);
        assertEquals(0, list.getAdapter().getCount());
        // With the list empty, the same button downloads again, giving 7 rows.
        page.findViewById(R.id.btnWordOfThe_Delete).performClick();
        AppHost.settle(30);
        assertEquals(7, list.getAdapter().getCount());

        // with the server unreachable (through a proxy that refuses), a download ends in the error message
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
        page.findViewById(R.id.btnWordOfThe_More).performClick();
        AppHost.settle(30);
        // The proxy properties are cleared only after settling, so that only this download sees
        // the refusing proxy.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        // The failure shows the message view and leaves the 7 rows as they were.
        assertEquals(View.VISIBLE, page.findViewById(R.id.tvWordOfThe_MessageToUser).getVisibility());
        assertEquals(7, list.getAdapter().getCount());
    }

    @Test
    public void monthPageDownloadsWhenEmptyAndLoadsOlderMonths() throws Exception {
        stubserver.StubServer.start();
        Dex_Main main = AppHost.signIn(AppHost.start(null), "wotm@example.com").get();
        View page = AppHost.openPage(main, com.raltarex.R.id.nav_wotm);
        ListView list = page.findViewById(R.id.lvWordOfThe_);

        // The first visit to the month page downloads 6 entries. The first is dated in the current
        // month and has a non-empty definition.
        assertEquals(6, list.getAdapter().getCount());
        DefinitionHolder first = (DefinitionHolder) list.getAdapter().getItem(0);
        assertEquals(LocalDate.now().getMonthValue(), first.month);
        assertFalse(first.definition.isEmpty());

        page.findViewById(R.id.btnWordOfThe_More).performClick();
        AppHost.settle(30);
        // More loads 6 older entries, for 12 in total.
        assertEquals(12, list.getAdapter().getCount());
    }

    /** The row menu's item with the given id (2 favourites, 3 copy, 4 speak, 5 share HTML, 6 share, 7 share as image). */
    private static View menuItem(int id) {
        // Settles so the menu dialog is shown. Item ids start at 2, so id 3 is child index 1. Only
        // rows that are laid out count as children.
        AppHost.settle(1);
        ListView menu = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        return menu.getChildAt(id - 2);
    }

    /**
     * Depth-first search for the first ListView under v; returns null if there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
