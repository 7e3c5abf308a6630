/*
 * Two static maintenance routines for the search cache, each opening its own DbSearchCache: one
 * caps the table by deleting the lowest-id rows, the other empties it. Errors in either are logged
 * and not rethrown.
 */
package com.raltarex.database;

import android.content.Context;
import android.database.Cursor;

import com.selnerix.Debug;
import com.selnerix.Out;

import java.util.ArrayList;
import java.util.List;

public class DbSearchCleaner {

    public static void removeOldEntriesFromDatabase(Context context) {
        try {
            DbSearchCache db = new DbSearchCache(context);
            Cursor cursor = db.getCursorSortByIdAsc();
            int rows = cursor.getCount();
            // Once over 10000 rows, trim the oldest down to 9800.
            int deleteRowsIfGreaterThanMe = 10000;
            int keeperRowCount = 9800;
            // Example: 10050 rows gives 10050 - 9800 = 250 deletions; at exactly 10000 rows
            // nothing is removed, since the test is strictly greater.
            if (rows > deleteRowsIfGreaterThanMe) {
                int numberToDelete = rows - keeperRowCount;
                int idIndex = cursor.getColumnIndex(DbSearchCache.COLUMN_ID);
                int wordIndex = cursor.getColumnIndex(DbSearchCache.COLUMN_WORD);
                List<Integer> ids = new ArrayList<>();
                // Ids are gathered first and deleted afterwards, so the cursor is only read before
                // any row is removed.
                while (numberToDelete > 0 && cursor.moveToNext()) {
                    numberToDelete--;
                    int id = cursor.getInt(idIndex);
                    String word = cursor.getString(wordIndex);
                    ids.add(id);
                    Debug.d(DbSearchCleaner.class.getSimpleName() + ".removeOldEntriesFromDatabase Will delete " + id + " word " + word);
                }
                // have the ids, lets delete them now.
                for (int i = 0; i < ids.size(); i++) {
                    int id = ids.get(i);
                    Out.d(DbSearchCleaner.class.getSimpleName() + ".removeOldEntriesFromDatabase Will delete " + id);
                    db.deleteById(context, id);
                }
            }
            cursor.close();
            db.close();
        } catch (Exception ex) {
            Debug.ex(ex);
        }
    }

    /**
     * Deletes every cached row and logs the count that deleteAll returns.
     */
    public static void clearAllEntriesFromDatabase(Context context) {
        try {
            DbSearchCache db = new DbSearchCache(context);
            int result = db.deleteAll(context);
            Debug.d(DbSearchCleaner.class.getSimpleName() + ".clearAllEntriesFromDatabase  deleted " + result + " rows.");
            db.close();
        } catch (Exception ex) {
            Debug.ex(ex);
        }
    }
}
