/*
 * Trims the chat table to the maximum message count set in preferences, deleting the oldest rows
 * by insert time. It opens its own DbChat, reads all rows oldest first, collects the surplus ids,
 * deletes them, and closes the cursor and database whatever happens.
 */
package com.raltarex.chat.database;

import android.content.Context;
import android.database.Cursor;

import com.selnerix.Debug;
import com.selnerix.Out;
import com.selnerix.PreferencesHelper;
import com.raltarex.library.chat.R;

import java.util.ArrayList;
import java.util.List;

public class DbChatCleaner {

    public static void removeOldEntriesFromDatabase(Context context) {
        DbChat db = null;
        Cursor cursor = null;
        try {
            // db
            db = new DbChat(context); //must be closed

            // cursor - sort by date
            cursor = db.getCursorSortByDate(true); //oldest first
            // Counts every row, since the cursor has no filter.
            int rows = cursor.getCount();

            // count allowed
            int max_count = Integer.parseInt(new PreferencesHelper(context).get(R.string.community_messages_max_count));

            // Example: 120 rows with a maximum of 100 gives limit 20, so the first 20 rows (the
            // oldest) are deleted. A maximum that does not parse as an integer throws and nothing
            // is deleted.
            if (rows > max_count) {
                // "_id" is the same name as DbChat.COLUMN_ID.
                int index_id = cursor.getColumnIndex("_id");
                int index_content = cursor.getColumnIndex(DbChat.COLUMN_CONTENT);

                // Ids are gathered first and deleted in a second loop, so no row is removed while
                // the cursor is still being walked.
                List<Integer> idsToDelete = new ArrayList<>();
                int limit = rows - max_count;
                while (limit > 0 && cursor.moveToNext()) {
                    int id = cursor.getInt(index_id);
                    String content = cursor.getString(index_content);

                    idsToDelete.add(id);
                    Debug.d("DbChatCleaner.removeOldEntriesFromDatabase Will delete " + id + " content " + content);
                    limit--;
                }

                // delete
                for (int i = 0; i < idsToDelete.size(); i++) {
                    int id = idsToDelete.get(i);
                    Out.d("DbChatCleaner.removeOldEntriesFromDatabase Will delete " + id);
                    db.deleteById(id);
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and swallowed; the finally block still releases resources.
            Debug.ex(ex);
        } finally {
            //finish
            if (cursor != null) {
                // The cursor is closed before the database it came from.
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }
}
