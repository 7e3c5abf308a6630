/*
 * Exercises DbHistory in a Robolectric application. overwrite seeds rows directly with set counts
 * and times, addWord records a search, and getCursorSortByDate(false) lists the newest first. The
 * first test follows a repeated search and then the trim done by DbHistoryCleaner, which reads its
 * limit from preferences. The second test checks the "add" change list used for uploads when a
 * word arrives between taking the list and confirming it. Each test builds its own Global and
 * closes the database at the end.
 */
package com.raltarex.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import com.selnerix.PreferencesHelper;
import com.raltarex.R;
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
public class DbHistoryTest {

    @Test
    public void aWordSearchedAgainCountsOnceMoreAndTheTrimKeepsTheNewest() {
        Application app = RuntimeEnvironment.getApplication();
        Global global = Global.getNewInstance(app, false, "test");
        DbHistory db = new DbHistory(app, global);
        db.overwrite(row("casă", "2026-01-01 10:00:00", 5));
        db.overwrite(row("zi", "2026-01-02 10:00:00", 2));
        db.overwrite(row("apă", "2026-01-03 10:00:00", 2));
        // searched again in other letter case: the same row, counted once more and now the newest
        long id = db.addWord(app, "Zi");
        assertEquals(3L, db.getById(id).get(DbHistory.COLUMN_COUNT));
        assertEquals(Arrays.asList("zi", "apă", "casă"), words(db.getCursorSortByDate(false)));

        // the daily trim keeps the preference's number of rows, dropping the least recently searched
        new PreferencesHelper(app).setPreference(R.string.history_messages_max_count, "2");
        DbHistoryCleaner.removeOldEntriesFromDatabase(app, global);
        assertEquals(Arrays.asList("zi", "apă"), words(db.getCursorSortByDate(false)));
        db.close();
    }

    @Test
    public void aWordSearchedWhileTheHistoryUploadRunsStaysQueued() {
        Application app = RuntimeEnvironment.getApplication();
        Global global = Global.getNewInstance(app, false, "test");
        DbHistory db = new DbHistory(app, global);
        db.addWord(app, "casă");
        // Snapshot of the pending additions as they would be sent; "zi" is added only after it is
        // taken.
        List<Map<String, Object>> uploading = global.historyLocalDatabase.getChangesList("add");
        db.addWord(app, "zi");
        // Only the snapshot is confirmed, so "casă" leaves the queue while "zi" has to remain in
        // it.
        global.historyLocalDatabase.processEntriesAfterSuccessfulUpload(app, "add", uploading);
        List<Map<String, Object>> queued = global.historyLocalDatabase.getChangesList("add");
        assertEquals(1, queued.size());
        assertEquals("zi", queued.get(0).get(DbHistory.COLUMN_WORD));
        db.close();
    }

    /**
     * Map.of rejects null values and duplicate keys, so every column here needs a non-null value;
     * the word doubles as its own hash.
     */
    private static Map<String, Object> row(String word, String date, long count) {
        return Map.of(DbHistory.COLUMN_WORD, word, DbHistory.COLUMN_UPDATE_DATE, date, DbHistory.COLUMN_CREATED_DATE, date,
                DbHistory.COLUMN_COUNT, count, DbHistory.COLUMN_FAVORITE, 0L, DbHistory.COLUMN_HASH, word);
    }

    private static List<String> words(Cursor cursor) {
        List<String> words = new ArrayList<>();
        while (cursor.moveToNext()) {
            words.add(cursor.getString(cursor.getColumnIndexOrThrow(DbHistory.COLUMN_WORD)));
        }
        cursor.close();
        return words;
    }
}
