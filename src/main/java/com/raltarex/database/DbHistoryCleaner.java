/*
 * Trims the history table to a size set in preferences by deleting the rows with the oldest update
 * dates. It opens its own DbHistory, takes the date-ascending cursor, and collects the surplus ids
 * before deleting each through deleteById, which also queues a delete verb. Any failure, including
 * an unparsable limit, is logged, and the cursor and database are closed in finally.
 */
package com.raltarex.database;

import android.content.Context;
import android.database.Cursor;

import com.selnerix.Debug;
import com.selnerix.Out;
import com.selnerix.PreferencesHelper;
import com.raltarex.library.R;
import com.torrazo.Global;

import java.util.ArrayList;
import java.util.List;

public class DbHistoryCleaner {
    public static void removeOldEntriesFromDatabase(Context context, Global global) {
        DbHistory db = null;
        Cursor cursor = null;
        try {
            db = new DbHistory(context, global);
            cursor = db.getCursorSortByDate(true);
            int rows = cursor.getCount();
            PreferencesHelper preferences = new PreferencesHelper(context);
            String maxCountString = preferences.get(R.string.history_messages_max_count);
            // The limit is stored as a string; a null or non-numeric value throws
            // NumberFormatException into the catch.
            int rowMax = Integer.parseInt(maxCountString);
            // Example: 105 rows with a limit of 100 gives 5, so the first five rows of the
            // ascending cursor are removed.
            int numberToDelete = rows - rowMax;
            if (numberToDelete > 0) {
                int idIndex = cursor.getColumnIndex(DbHistory.COLUMN_ID);
                int wordIndex = cursor.getColumnIndex(DbHistory.COLUMN_WORD);
                List<Integer> ids = new ArrayList<>();
                while (numberToDelete > 0 && cursor.moveToNext()) {
                    numberToDelete--;
                    int id = cursor.getInt(idIndex);
                    String word = cursor.getString(wordIndex);
                    ids.add(id);
                    Debug.d(DbHistoryCleaner.class.getSimpleName() + ".removeOldEntriesFromDatabase Will delete " + id + " word " + word);
                }
                // have the ids, lets delete them now.
                for (int i = 0; i < ids.size(); i++) {
                    int id = ids.get(i);
                    Out.d(DbHistoryCleaner.class.getSimpleName() + ".removeOldEntriesFromDatabase Will delete " + id);
                    db.deleteById(context, id);
                }
            }
        } catch (Exception ex) {
            Debug.ex(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }
}
