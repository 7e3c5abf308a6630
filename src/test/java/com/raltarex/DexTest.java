/*
 * Drives the main search screen end to end under Robolectric against the StubServer: each test
 * starts the server, starts Dex_Main through AppHost, types words with enter and reads back the
 * result list, row views and search history through the static helpers at the end. Row lookups go
 * by definition id, and ids(main) is recomputed on every call, so the helpers only see what the
 * current adapter holds. Tests that change Remote Config through remoteConfig restore the defaults
 * in a finally block, so later steps run with default values even when an assertion fails.
 */
package com.raltarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltarex.database.DbHistory;
import com.raltarex.definitions_download.SearchType;
import com.raltarex.formatter.Common;
import com.raltarex.preferences.PreferencesHelper2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The search page, through the program as it starts, with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DexTest {

    @Test
    public void aNewUserSearchesKnownAndUnknownWordsAndEmptiesTheBox() throws Exception {
        stubserver.StubServer.start();
        // A null intent starts Dex_Main as the launcher does; the controller is kept so the test
        // can check that this first instance finishes.
        ActivityController<Dex_Main> first = AppHost.start(null);
        // first start: the language chooser; a choice restarts the program
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the item at position 1, the second language in the chooser, with 1 as the id too.
        languages.performItemClick(languages.getChildAt(1), 1, 1);
        assertTrue(first.get().isFinishing());
        // The restarted program is a fresh Dex_Main, and every later step uses this instance.
        Dex_Main main = AppHost.start(null).get();

        enter(main, "pădure");
        // Ids come in adapter order: 998877670 and 998877668 come before the two definitions
        // 502924 and 513624, so a change in the rows placed ahead of the definitions fails here.
        assertEquals(List.of(998877670L, 998877668L, 502924L, 513624L), ids(main));
        // row() only finds rows that are among the list's child views, so this definition must be
        // on screen; the first child of the dynamic layout holds the headword line.
        ViewGroup lines = row(main, 502924L).findViewById(R.id.llListItemDefinitionDynamic);
        assertEquals("PĂDURE, păduri, s. f.", ((TextView) lines.getChildAt(0)).getText().toString());
        assertEquals("DEX '09", ((TextView) row(main, 502924L).findViewById(R.id.tvListItemDefinitionSource)).getText().toString());
        // history() returns the saved searches oldest first, so the order asserted is the order of
        // entry.
        assertEquals(List.of("pădure"), history(main));

        enter(main, "xyzqw");
        // An unknown word still gets the leading 998877670 row, followed by 998877665, whose
        // one-row text quotes the searched word.
        assertEquals(List.of(998877670L, 998877665L), ids(main));
        assertTrue(((TextView) row(main, 998877665L).findViewById(R.id.tvListItemDefinitionOneRow)).getText().toString().contains("xyzqw"));

        // the server answered, with nothing: that search too goes into the history
        assertEquals(List.of("pădure", "xyzqw"), history(main));

        // An empty word clears the list and brings back the shortcuts layout; the unchanged
        // history below shows nothing was saved for it.
        enter(main, "");
        assertEquals(List.of(), ids(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutDexShortcuts).getVisibility());
        assertEquals(List.of("pădure", "xyzqw"), history(main));

        // the install date, stored at the first start, reads back as today: the first week's tip shows
        AutoCompleteTextView box = main.findViewById(R.id.etSearchWord);
        // getCompletionHint returns a CharSequence, so String.valueOf turns it into a String
        // before comparing with the resource.
        assertEquals(main.getString(R.string.autocomplete_hint), String.valueOf(box.getCompletionHint()));
        // typed diacritics find the hints as the plain letters do
        box.setText("plăc");
        // AutoCompleteTextView filters asynchronously through its Filter, so the test waits until
        // the adapter has at least one row.
        AppHost.settleUntil(() -> box.getAdapter().getCount() > 0);
        // Column 0 of the first suggestion row must be the full word plăcintă.
        assertEquals("plăcintă", ((Cursor) box.getAdapter().getItem(0)).getString(0));
    }

    @Test
    public void withoutNetworkTheSearchCacheAndThenDexDictAnswer() throws Exception {
        stubserver.StubServer.start();
        // dex.dict goes at the root of external storage; mkdirs creates the directory first,
        // because Files.copy fails when the parent is missing.
        File dict = new File(Environment.getExternalStorageDirectory(), "dex.dict");
        dict.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/data/dex.dict").toPath(), dict.toPath());
        Dex_Main main = AppHost.start(null).get();
        // Dismisses the dialog shown at the first start without choosing anything in it.
        ShadowDialog.getLatestDialog().dismiss();
        // This first search runs online and leaves the server's answer for stea in the cache that
        // the offline search reads.
        enter(main, "stea");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the program sees no network, so the next searches go
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        // the cached server text keeps the server's source names
        enter(main, "stea");
        assertEquals(List.of(998877668L, 117706L, 128406L), ids(main));
        // item() reads the DefinitionHolder itself; its source keeps the leading underscore the
        // server's text carries.
        assertEquals("_DEX '09", item(main, 117706L).source);

        // dex.dict gives source ids, shown by their names
        enter(main, "lună");
        assertEquals(List.of(998877668L, 96305L, 107005L), ids(main));
        // lună was never searched online, so it comes from dex.dict: the holder stores source 1
        // while the row shows DEX '09.
        assertEquals("1", item(main, 96305L).source);
        assertEquals("DEX '09", ((TextView) row(main, 96305L).findViewById(R.id.tvListItemDefinitionSource)).getText().toString());
    }

    @Test
    public void serverFailureJsonIndexSynthesisTextSearchAndFilterRules() throws Exception {
        stubserver.StubServer.start();
        Dex_Main main = AppHost.start(null).get();
        ShadowDialog.getLatestDialog().dismiss();
        try {
            // Points the definitions server at a page the server answers with 404; &amp; is
            // written escaped because remoteConfig pastes values into XML as they are, and parsing
            // turns it back into &.
            remoteConfig("DEX_REMOTE_SERVER_DEFINITIONS_1", "https://definitions.example/none.aspx?word={0}&amp;type={1}");
            enter(main, "om");
            // falls back to the offline search (no dex.dict: the no-result row) and shows the error
            assertEquals(List.of(998877670L, 998877665L), ids(main));
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            // The error dialog's message must end with the HTTP status followed by NOT_FOUND.
            assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString().endsWith("404 Not Found NOT_FOUND"));
            error.dismiss();

            // the JSON server finds nothing for "cas": its suggestions page gives one row
            remoteConfig("DEX_REMOTE_SERVER_INDEX", "2");
            enter(main, "cas");
            // 123321 is the single row built from the suggestions page, after the leading
            // 998877670 row.
            assertEquals(List.of(998877670L, 123321L), ids(main));
        } finally {
            // With no pairs, remoteConfig writes an empty defaultsMap, fetches and activates it,
            // which returns every key to its default; it also sets the property again, which the
            // next line clears.
            remoteConfig();
            System.clearProperty("standin.remoteconfig.file");
        }

        enter(main, "om");
        // The leading 998877670 row carries the search-type buttons; this one switches the results
        // to the synthesis view.
        row(main, 998877670L).findViewById(R.id.tvSearchTypeSynthesis).performClick();
        AppHost.settle(20);
        assertEquals(SearchType.SYNTHESIS, main.getSearchType());
        // The synthesis page sits in the third list child's WebView; Robolectric records the HTML
        // passed to loadDataWithBaseURL instead of rendering it.
        WebView synthesis = ((ListView) main.findViewById(R.id.lvMain)).getChildAt(2).findViewById(R.id.wvListItemDefinitionHtml);
        assertTrue(shadowOf(synthesis).getLastLoadDataWithBaseURL().data.contains("<h3 class=\"tree-heading\"><div>om</div></h3>"));

        // in the definitions' text, a tonic accent (zăp'adă) does not hide the word
        enter(main, "zăpadă");
        // Switches the same word to a search inside the definitions' text.
        row(main, 998877670L).findViewById(R.id.tvSearchTypeDefinitionsText).performClick();
        AppHost.settle(20);
        assertEquals(List.of(998877670L, 998877668L, 524325L, 535025L, 802538L), ids(main));

        // a filter that hides every definition says so, then shows them after a divider
        main.setSearchType(SearchType.DEFINITIONS);
        // The filter set holds only DLRLC; the expected list then has 998877666 and 998877667
        // ahead of the definitions 160508 and 171208.
        PreferencesHelper2.setStringSet(main, R.string.pref_dictionaries_filter_key, Set.of("DLRLC"));
        enter(main, "om");
        assertEquals(List.of(998877670L, 998877668L, 998877666L, 998877667L, 160508L, 171208L), ids(main));
    }

    @Test
    public void theParadigmPageFromIndex2HasTheUsersFontSizeAndNoFixedColours() throws Exception {
        stubserver.StubServer.start();
        Dex_Main main = AppHost.start(null).get();
        ShadowDialog.getLatestDialog().dismiss();
        try {
            remoteConfig("DEX_REMOTE_SERVER_INDEX", "2");
            // as the paradigm row of the results opens it
            Paradigm paradigm = Robolectric.buildActivity(Paradigm.class, new Intent(main, Paradigm.class).putExtra("WORD", "casă")).setup().get();
            WebView page = paradigm.findViewById(R.id.wvParadigm);
            // The HTML arrives asynchronously, so the test waits until a loadDataWithBaseURL call
            // has been recorded.
            AppHost.settleUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
            String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
            assertTrue(html, html.contains("<td class=\"form\">casele</td>"));
            // The expected size is the user's font size minus 2: with a preference of 18 the page
            // must contain font-size: 16px;.
            assertTrue(html, html.contains("font-size: " + (Common.getFormatter(main).getPreferences().getFontSize() - 2) + "px;"));
            // No fixed yellow colour may remain in the page's styles.
            assertFalse(html, html.contains("yellow"));
        } finally {
            remoteConfig();
            System.clearProperty("standin.remoteconfig.file");
        }
    }

    /** Types the word into the search box and presses Enter, as a user does. */
    static void enter(Dex_Main main, String word) {
        TextView box = main.findViewById(R.id.etSearchWord);
        box.setText(word);
        // A short settle lets the program react to the text change before Enter arrives.
        AppHost.settle(2);
        // Key-down and key-up are both sent, as a real key press delivers them, so a listener
        // acting on either one sees Enter.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The longer settle gives the search with its network and database work time to finish
        // before the caller reads the list.
        AppHost.settle(20);
    }

    /**
     * Collects each adapter item's id in adapter order; an item that is not a DefinitionHolder
     * fails the cast.
     */
    static List<Long> ids(Dex_Main main) {
        ListView list = main.findViewById(R.id.lvMain);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((DefinitionHolder) list.getAdapter().getItem(i)).id);
        }
        return ids;
    }

    /**
     * Looks the item up by its index in ids(); an id that is not listed gives index -1.
     */
    static DefinitionHolder item(Dex_Main main, long id) {
        ListView list = main.findViewById(R.id.lvMain);
        return (DefinitionHolder) list.getAdapter().getItem(ids(main).indexOf(id));
    }

    /**
     * Adapter position minus the first visible position gives the child index; getChildAt returns
     * null for a row off screen or a missing id, so the caller then fails on findViewById.
     */
    static View row(Dex_Main main, long id) {
        ListView list = main.findViewById(R.id.lvMain);
        return list.getChildAt(ids(main).indexOf(id) - list.getFirstVisiblePosition());
    }

    /**
     * Opens DbHistory over main.global() and returns the saved words in cursor order;
     * try-with-resources closes the cursor.
     */
    static List<String> history(Dex_Main main) {
        List<String> words = new ArrayList<>();
        try (Cursor c = new DbHistory(main, main.global()).getCursorSortByDate(true)) {
            while (c.moveToNext()) {
                words.add(c.getString(c.getColumnIndexOrThrow(DbHistory.COLUMN_WORD)));
            }
        }
        return words;
    }

    /** Remote Config values as the server would send them (none: back to the defaults), fetched and activated. */
    static void remoteConfig(String... keysAndValues) throws Exception {
        StringBuilder xml = new StringBuilder("<defaultsMap>");
        // Keys and values alternate, so an odd count makes keysAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException; values go in unescaped, so callers pass XML-escaped
        // text.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            xml.append("<entry><key>").append(keysAndValues[i]).append("</key><value>").append(keysAndValues[i + 1]).append("</value></entry>");
        }
        File file = File.createTempFile("remoteconfig", ".xml");
        Files.writeString(file.toPath(), xml.append("</defaultsMap>"));
        System.setProperty("standin.remoteconfig.file", file.getPath());
        // fetch(0) asks for fresh values with zero cache age, and activate makes the fetched
        // values the ones the program reads.
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activate();
    }
}
