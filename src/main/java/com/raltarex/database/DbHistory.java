/*
 * Keeps a local SQLite table of looked-up words with a lookup count, favorite flag, created and
 * updated timestamps, a hash and a synced flag, and reports each local add or delete to
 * global.historyLocalDatabase as a verb keyed by row id. Reads return cursors in alphabetical,
 * date or count order, or single rows as maps built by _mapFromCursor. Externally built row maps
 * go through overwrite, which replaces any row sharing the hash and marks the new one synced,
 * while setHash and setSynced adjust those fields later. Most public methods run under one
 * per-instance lock, and every method needs the database opened by the constructor and not yet
 * closed.
 */
package com.raltarex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selnerix.DateUtil;
import com.selnerix.Debug;
import com.selnerix.Out;
import com.torrazo.Global;
import com.torrazo.models.Json;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.HashMap;
import java.util.Map;

public class DbHistory {
    private static final String DATABASE_NAME = "history.db";
    private static final int DATABASE_VERSION = 2;
    private static final String _TABLE_NAME = "history";
    public static final String
        COLUMN_ID = "_id",
        COLUMN_CREATED_DATE = "created_date",
        COLUMN_UPDATE_DATE = "update_date",
        COLUMN_WORD = "word",
        COLUMN_COUNT = "count",
        COLUMN_FAVORITE = "favorite",
        COLUMN_HASH = "hash",
        COLUMN_SYNCED = "synced";
    /**
     * Projection used by every full-row query here; _mapFromCursor reads all eight columns by
     * name, so a column dropped from this list makes getColumnIndexOrThrow throw.
     */
    public static final String [] COLUMNS_FOR_CURSOR = {
            COLUMN_ID,
            COLUMN_WORD,
            COLUMN_COUNT,
            COLUMN_FAVORITE,
            COLUMN_CREATED_DATE,
            COLUMN_UPDATE_DATE,
            COLUMN_HASH,
            COLUMN_SYNCED
    };

    private final String _className = "DbHistory";
    private final OpenHelper openHelper;
    private final SQLiteDatabase db;
    /**
     * Serializes the synchronized methods of this instance only; another DbHistory object, such as
     * the one DbHistoryCleaner creates, has its own lock.
     */
    private final Object lock = new Object();
    /**
     * Supplies historyLocalDatabase, which records add and delete verbs and the update index, and
     * historyServerDatabase, which deleteAll uses to start a sync.
     */
    private final Global global;

    /**
     * Opens the writable database right away and keeps it for the object's lifetime, so
     * construction may create or upgrade the file through SQLiteAssetHelper; each instance needs a
     * matching close().
     */
    public DbHistory(Context context, Global global) {
        openHelper = new OpenHelper(context);
        this.global = global;
        db = openHelper.getWritableDatabase();
    }

    /**
     * Closing the helper closes the database held in db, so the object can't be used afterwards.
     */
    public void close () {
        Out.d("Closing history database.");
        openHelper.close();
    }

    /**
     * Empties the table and resets the local update index to 0. With addToServerQueue true it
     * first queues a delete verb for each existing id and afterwards starts a server sync; the
     * queuing has to come before the delete, while the ids can still be read.
     */
    public void deleteAll(Context context, boolean addToServerQueue) {
        synchronized (lock) {
            if (addToServerQueue) {
                Cursor cursor = db.query(_TABLE_NAME, COLUMNS_FOR_CURSOR, null, null, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int columnIndex = cursor.getColumnIndexOrThrow(COLUMN_ID);
                        int id = cursor.getInt(columnIndex);
                        global.historyLocalDatabase.addVerb(context, "delete", id);
                    }
                    cursor.close();
                }
            }
            int result = db.delete(_TABLE_NAME, null, null);
            Debug.d(_className + ".deleteAll result: " + result);
            // The index is reset whether or not any verbs were queued.
            global.historyLocalDatabase.setUpdateIndex(0L);
            if (addToServerQueue) {
                global.historyServerDatabase.syncWithServerViaThread(context, true);
            }
        }
    }

    /**
     * Queues the delete verb before removing the row, so a verb is recorded even when no row has
     * that id; the id is bound as a string argument.
     */
    public void deleteById(Context context, long id) {
        synchronized (lock) {
            global.historyLocalDatabase.addVerb(context, "delete", id);
            int result = db.delete(_TABLE_NAME, COLUMN_ID + " = ?", new String[] { "" + id });
            Debug.d(_className + ".deleteById id: " + id + " result: " + result);
        }
    }

    /**
     * Removes every row whose hash equals the argument, without queuing a verb; overwrite calls it
     * to clear the slot it then refills.
     */
    public void deleteByHash(String hash) {
        synchronized (lock) {
            int result = db.delete(_TABLE_NAME, COLUMN_HASH + " = ?", new String[] { hash });
            Debug.d(_className + ".deleteByHash hash: " + hash + " result: " + result);
        }
    }

    /**
     * Cursors from these getters stay open and belong to the caller, who must close them.
     */
    public Cursor getCursorSortAlphabetically() {
        synchronized (lock) {
            /* Return a cursor with rows sorted by word in ascending order. */
            Cursor cursor = db.query(
                    _TABLE_NAME,
                    COLUMNS_FOR_CURSOR,         /* columns */
                    null,                       /* selection */
                    null,                       /* selectionArgs */
                    null,                       /* groupBy */
                    null,                       /* having */
                    COLUMN_WORD + " COLLATE UNICODE"      /* orderBy */
            );
            return cursor;
        }
    }

    /**
     * Orders by update_date in the given direction and breaks ties by word; with asc true the
     * oldest-updated rows come first, which is the order DbHistoryCleaner deletes from.
     */
    public Cursor getCursorSortByDate(boolean asc) {
        synchronized (lock) {
            Cursor cursor = db.query(
                    _TABLE_NAME,
                    COLUMNS_FOR_CURSOR,              /* columns */
                    null,             /* selection */
                    null,             /* selectionArgs */
                    null,             /* groupBy */
                    null,             /* having */
                    COLUMN_UPDATE_DATE + (asc ? " asc" : " desc") + ", " + COLUMN_WORD + " COLLATE UNICODE"   /* orderBy */
            );
            return cursor;
        }
    }

    /**
     * Highest count first; equal counts fall back to word order under the UNICODE collator.
     */
    public Cursor getCursorSortByCount() {
        synchronized (lock) {
            Cursor cursor = db.query(
                    _TABLE_NAME,
                    COLUMNS_FOR_CURSOR,              /* columns */
                    null,             /* selection */
                    null,             /* selectionArgs */
                    null,             /* groupBy */
                    null,             /* having */
                    COLUMN_COUNT + " desc, " + COLUMN_WORD + " COLLATE UNICODE"      /* orderBy */
            );
            return cursor;
        }
    }

    /**
     * Only rows whose hash is null, newest created first.
     */
    public Cursor getCursorHashIsNull() {
        synchronized (lock) {
            Cursor cursor = db.query(
                    _TABLE_NAME,
                    COLUMNS_FOR_CURSOR,              /* columns */
                    COLUMN_HASH + " is null",   /* selection */
                    null,                              /* selectionArgs */
                    null,                              /* groupBy */
                    null,                              /* having */
                    COLUMN_CREATED_DATE + " desc"    /* orderBy */
            );
            return cursor;
        }
    }

    /**
     * Returns the row for id as a map, or null when no row matches or the query yields no cursor;
     * the cursor is closed before returning.
     */
    public Map<String, Object> getById(long id) {
        synchronized (lock) {
            Cursor cursor = db.query(
                    _TABLE_NAME,
                    COLUMNS_FOR_CURSOR,
                    COLUMN_ID + " = ?",
                    new String[] {"" + id},
                    null,                                      /* groupBy */
                    null,                                      /* having */
                    null                                       /* orderBy */
            );
            if (cursor != null) {
                Map<String, Object> row = null;
                if (cursor.moveToNext()) {
                    row = _mapFromCursor(cursor);
                }
                cursor.close();
                return row;
            } else {
                return null;
            }
        }
    }

    /**
     * Copies the cursor's current row into a map keyed by column name: id, favorite and synced
     * come out as Integer, count as Long, and dates, word and hash as String. The cursor must be
     * positioned on a row that includes all eight columns.
     */
    private Map<String, Object> _mapFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        Map<String, Object> row = new HashMap<>();
        row.put(COLUMN_ID, cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)));
        row.put(COLUMN_CREATED_DATE, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CREATED_DATE)));
        row.put(COLUMN_UPDATE_DATE, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_UPDATE_DATE)));
        row.put(COLUMN_WORD, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_WORD)));
        row.put(COLUMN_COUNT, cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_COUNT)));
        row.put(COLUMN_FAVORITE, cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_FAVORITE)));
        row.put(COLUMN_HASH, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_HASH)));
        row.put(COLUMN_SYNCED, cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SYNCED)));
        return row;
    }

    /**
     * Records a lookup of word, lowercased first so "Hello" and "hello" share one row; a null word
     * throws NullPointerException. An existing row gets its count raised by one and its update
     * date renewed, otherwise a new row starts with count 1, favorite 0 and the word as its hash.
     * Either way an add verb is queued with the row id, which is returned. Example: with "hello"
     * at count 3, addWord(ctx, "HELLO") sets count to 4 and returns that row's id.
     */
    public long addWord(Context context, String word) {
        word = word.toLowerCase();
        Cursor cursor = db.query(_TABLE_NAME, new String[]{COLUMN_ID, COLUMN_COUNT}, "word = ?", new String[]{word}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                Debug.d(_className + ".addWord Will not insert duplicate word: " + word);
                int columnIndex = cursor.getColumnIndexOrThrow(COLUMN_ID);
                int id = cursor.getInt(columnIndex);

                columnIndex = cursor.getColumnIndexOrThrow(COLUMN_COUNT);
                long count = cursor.getLong(columnIndex);

                cursor.close();

                // increment the count
                _setCountAndUpdateDate(id, count + 1);

                global.historyLocalDatabase.addVerb(context, "add", id);

                cursor.close();

                return id;
            }
            cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_WORD, word);
        // Created and update dates receive the same timestamp on insert.
        String now = DateUtil.getNowForSql();
        values.put(COLUMN_UPDATE_DATE, now);
        values.put(COLUMN_CREATED_DATE, now);
        values.put(COLUMN_COUNT, 1);
        values.put(COLUMN_FAVORITE, 0);
        values.put(COLUMN_HASH, word);
        // insert gives the new row id, or -1 when SQLite rejects the row; that value is what gets
        // queued and returned.
        long id = db.insert(_TABLE_NAME, null, values);

        global.historyLocalDatabase.addVerb(context, "add", id);
        return id;
    }

    // Use the hash as the delete key.
    public long overwrite(Map<String, Object> map) {
        // Replaces the row carrying the map's hash with one built from the map and marked synced,
        // returning the new id or -1. The map must hold word and dates as String and count and
        // favorite as Long; any other type throws ClassCastException inside the try.
        synchronized (lock) {
            // A null or empty map writes nothing and returns -1.
            if (map == null || map.size() == 0) {
                Debug.d(_className + ".overwrite map is empty.");
                return -1;
            }
            String mapString = null;
            try {
                // Serialized only so the catch block can log the map contents.
                mapString = Json.toString(map);

                String hash = (String) map.get(COLUMN_HASH);
                // deleteByHash takes the same lock again, which Java's reentrant monitors allow.
                deleteByHash(hash);

                String word = (String) map.get(COLUMN_WORD);
                String updateDate = (String) map.get(COLUMN_UPDATE_DATE);
                String createdDate = (String) map.get(COLUMN_CREATED_DATE);
                Long count = (Long) map.get(COLUMN_COUNT);
                // Unboxing here throws NullPointerException when count or favorite is absent,
                // sending control to the catch, which logs and returns -1.
                count.longValue();
                Long favorite = (Long) map.get(COLUMN_FAVORITE);
                favorite.longValue();
                ContentValues values = new ContentValues();
                values.put(COLUMN_WORD, word);
                values.put(COLUMN_UPDATE_DATE, updateDate);
                values.put(COLUMN_CREATED_DATE, createdDate);
                values.put(COLUMN_COUNT, count);
                values.put(COLUMN_FAVORITE, favorite);
                values.put(COLUMN_HASH, hash);
                values.put(COLUMN_SYNCED, 1);
                long id = db.insert(_TABLE_NAME, null, values);
                return id;
            } catch (Exception ex) {
                Debug.ex(_className + ".map: " + mapString, ex);
                return -1;
            }
        }
    }

    /**
     * Sets synced to 1 on every row with this hash and logs how many rows changed.
     */
    public void setSynced(String hash) {
        synchronized (lock) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_SYNCED, 1);
            int result = db.update(_TABLE_NAME, values, COLUMN_HASH + " = ?", new String [] {hash});
            Debug.d(_className + ".setSynced hash: " + hash + " result:" + result);
        }
    }

    /**
     * Stores hash on the row with this id; nothing is returned, only the number of updated rows is
     * logged.
     */
    public void setHash(int id, String hash) {
        synchronized (lock) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_HASH, hash);
            int result = db.update(_TABLE_NAME, values, COLUMN_ID + " = ?", new String [] {"" + id});
            Debug.d(_className + ".setHash (" + id + ", " + hash + ") result:" + result);
        }
    }

    /**
     * Writes the new count, a fresh update date, and synced 0 so the row reads as unsynced again;
     * it takes no lock itself and is called only from addWord.
     */
    private void _setCountAndUpdateDate(int id, long newCount) {
        ContentValues values = new ContentValues();
        String now = DateUtil.getNowForSql();
        values.put(COLUMN_UPDATE_DATE, now);
        values.put(COLUMN_COUNT, newCount);
        values.put(COLUMN_SYNCED, 0);
        db.update(_TABLE_NAME, values, COLUMN_ID + " = ?", new String [] {"" + id});
    }

    /**
     * Returns the row total from count(1), or -1 if the query yields no cursor or no row.
     */
    public long count() {
        synchronized (lock) {
            long count = -1;
            Cursor cursor = db.query(_TABLE_NAME,
                    new String[] {"count(1)"},
                    null,                                      /* selection */
                    null,                                      /* selectionArgs */
                    null,                                      /* groupBy */
                    null,                                      /* having */
                    null                                       /* orderBy */
            );
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    // getInt narrows the total to int before it widens to the long result.
                    count = cursor.getInt(0);
                }
                cursor.close();
            }
            Debug.d(_className + ".count count: " + count);
            return count;
        }
    }

    /**
     * SQLiteAssetHelper opens history.db from the app's assets at version 2; no extra hooks are
     * added.
     */
    private static class OpenHelper extends SQLiteAssetHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

    }
}
