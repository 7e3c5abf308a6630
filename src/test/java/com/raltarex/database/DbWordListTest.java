/*
 * Covers DbWordList, the table of saved definitions. Rows seeded with overwrite are mixed with
 * rows added through insert, and getCursorSortByDate orders them newest first. One test checks
 * that inserting a definition already stored keeps a single row and moves it to the top. The other
 * checks that the "add" change list drops only the entries confirmed by
 * processEntriesAfterSuccessfulUpload. Each test builds its own Global and closes the database.
 */
package com.raltarex.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import com.raltarex.definitions_download.SearchType;
import com.torrazo.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DbWordListTest {

    @Test
    public void theSameDefinitionAddedAgainStaysOneRowAndBecomesTheNewest() {
        Application app = RuntimeEnvironment.getApplication();
        Global global = Global.getNewInstance(app, false, "test");
        DbWordList db = new DbWordList(app, global);
        // The seeded rows carry fixed old creation times, so anything inserted now sorts ahead of
        // them.
        db.overwrite(row("zi", "2026-01-01 10:00:00"));
        db.overwrite(row("casă", "2026-01-02 10:00:00"));
        db.insert(app, "apă", "apă", "apă", "@APĂ@, ape, s. f. Lichid.", "_DEX '09", SearchType.DEFINITIONS);
        // the same definition added again stays one row and moves to the newest place
        db.insert(app, "zi", "zi", "zi", "@ZI@ text of zi", "_DEX '09", SearchType.DEFINITIONS);
        // Three rows, not four: the repeated insert did not add a row.
        assertEquals(3, db.count());
        // "zi" is now the newest, "apă" comes next, and "casă" is the older seed.
        assertEquals(Arrays.asList("zi", "apă", "casă"), words(db.getCursorSortByDate()));
        db.close();
    }

    @Test
    public void aFavouriteAddedWhileAnUploadIsOnItsWayStaysQueued() {
        Application app = RuntimeEnvironment.getApplication();
        Global global = Global.getNewInstance(app, false, "test");
        DbWordList db = new DbWordList(app, global);
        db.insert(app, "apă", "apă", "apă", "@APĂ@, ape, s. f. Lichid.", "_DEX '09", SearchType.DEFINITIONS);
        // Taken before "zi" is inserted, so it holds only "apă".
        List<Map<String, Object>> uploading = global.wordlistLocalDatabase.getChangesList("add");
        db.insert(app, "zi", "zi", "zi", "@ZI@ text of zi", "_DEX '09", SearchType.DEFINITIONS);
        // the server took the first upload; the favourite added meanwhile waits for the next one
        global.wordlistLocalDatabase.processEntriesAfterSuccessfulUpload(app, "add", uploading);
        List<Map<String, Object>> queued = global.wordlistLocalDatabase.getChangesList("add");
        assertEquals(1, queued.size());
        assertEquals("zi", queued.get(0).get(DbWordList.COLUMN_WORD));
        db.close();
    }

    /**
     * The hash is computed from the exact definition text that the insert calls use, which is what
     * lets insert find the seeded row; changing one without the other breaks the duplicate test.
     */
    private static Map<String, Object> row(String word, String date) {
        return Map.of(DbWordList.COLUMN_WORD, word, DbWordList.COLUMN_WORD_WITH_DIA, word, DbWordList.COLUMN_FIRST_FORMATTED_LINE, word,
                DbWordList.COLUMN_DEFINITION_DB_TEXT, "@" + word.toUpperCase() + "@ text of " + word, DbWordList.COLUMN_SOURCE, "_DEX '09",
                DbWordList.COLUMN_CREATED_DATE, date, DbWordList.COLUMN_HASH, com.selnerix.CodecUtil.getSha1Hex("@" + word.toUpperCase() + "@ text of " + word));
    }

    private static List<String> words(Cursor cursor) {
        List<String> words = new ArrayList<>();
        while (cursor.moveToNext()) {
            words.add(cursor.getString(cursor.getColumnIndexOrThrow(DbWordList.COLUMN_WORD)));
        }
        cursor.close();
        return words;
    }
}
