/*
 * Caches definition text in a SQLite table keyed by the pair of word_with_dia and search type,
 * alongside the plain word and a creation timestamp. addWord stores a definition only when it is
 * non-empty and no row with that key exists, and getByWordWithDia reads it back as a map.
 * Id-ordered and alphabetical cursors plus single-row and whole-table deletes complete the access,
 * with most methods held under one per-instance lock.
 */
package com.raltarex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selnerix.DateUtil;
import com.selnerix.Debug;
import com.selnerix.Out;
import com.raltarex.definitions_download.SearchType;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.HashMap;
import java.util.Map;

public class DbSearchCache {
    // The name of the database table.
    private static final String _TABLE_NAME = "search_cache";
    private static final String DATABASE_NAME = "search_cache.db";
    private static final int DATABASE_VERSION = 3;

    public static final String
            COLUMN_ID = "_id",
            COLUMN_CREATED_DATE = "created_date",
            COLUMN_WORD = "word",
            COLUMN_WORD_WITH_DIA = "word_with_dia",
            COLUMN_DEFINITION_DB_TEXT = "definition_db_text",
            COLUMN_SEARCH_TYPE = "search_type";

    /**
     * Projection for every full-row query; _mapFromCursor reads all six columns by name.
     */
    public static final String [] COLUMNS_FOR_CURSOR = {
            COLUMN_ID,
            COLUMN_CREATED_DATE,
            COLUMN_WORD,
            COLUMN_WORD_WITH_DIA,
            COLUMN_DEFINITION_DB_TEXT,
            COLUMN_SEARCH_TYPE
    };


    private final String _className = "DbSearchCache";
    private final OpenHelper openHelper;
    private final SQLiteDatabase db;
    /**
     * Guards the synchronized methods of this instance only; DbSearchCleaner builds separate
     * instances, each with its own lock.
     */
    private final Object lock = new Object();

    /**
     * Opens the writable database at once and keeps it until close(), which the caller must
     * invoke.
     */
    public DbSearchCache(Context context) {
        openHelper = new OpenHelper(context);
        db = openHelper.getWritableDatabase();
    }

    public void close () {
        Out.d("Closing search cache database.");
        openHelper.close();
    }

    /**
     * Removes all rows and returns how many were deleted.
     */
    public int deleteAll(Context context) {
        synchronized (lock) {
            int result = db.delete(_TABLE_NAME, null, null);
            Debug.d(_className + ".deleteAll result: " + result);
            return result;
        }
    }

    public void deleteById(Context context, long id) {
        synchronized (lock) {
            int result = db.delete(_TABLE_NAME, COLUMN_ID + " = ?", new String[] { "" + id });
            Debug.d(_className + ".deleteById id: " + id + " result: " + result);
        }
    }


    /**
     * Returned cursors stay open and belong to the caller to close.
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
     * Ascending _id puts the lowest ids first; DbSearchCleaner deletes from the front of this
     * cursor.
     */
    public Cursor getCursorSortByIdAsc() {
        synchronized (lock) {
            Cursor cursor = db.query(
                    _TABLE_NAME,
                    COLUMNS_FOR_CURSOR,         /* columns */
                    null,                       /* selection */
                    null,                       /* selectionArgs */
                    null,                       /* groupBy */
                    null,                       /* having */
                    COLUMN_ID + " asc"          /* orderBy */
            );
            return cursor;
        }
    }

    /**
     * Finds the row matching both wordWithDia and searchType.value, the latter bound as a string;
     * returns null when nothing matches and the first row when several do.
     */
    public Map<String, Object> getByWordWithDia(String wordWithDia, SearchType searchType) {
        synchronized (lock) {
            Cursor cursor = db.query(
                    _TABLE_NAME,
                    COLUMNS_FOR_CURSOR,
                    COLUMN_WORD_WITH_DIA + " = ? and " + COLUMN_SEARCH_TYPE + " = ?",
                    new String[] {wordWithDia, String.valueOf(searchType.value)},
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
     * Same map lookup by _id, with null when no row has that id.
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
     * Id and search type come out as Integer and the other four columns as String; the cursor must
     * sit on a row containing all six.
     */
    private Map<String, Object> _mapFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        Map<String, Object> row = new HashMap<>();
        row.put(COLUMN_ID, cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)));
        row.put(COLUMN_CREATED_DATE, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CREATED_DATE)));
        row.put(COLUMN_WORD, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_WORD)));
        row.put(COLUMN_WORD_WITH_DIA, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_WORD_WITH_DIA)));
        row.put(COLUMN_DEFINITION_DB_TEXT, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DEFINITION_DB_TEXT)));
        row.put(COLUMN_SEARCH_TYPE, cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SEARCH_TYPE)));
        return row;
    }

    /**
     * Returns -1 without touching the table when the definition is null or empty. If a row with
     * the same wordWithDia and search type exists, its id is returned and its stored definition is
     * left unchanged; otherwise a new row is inserted and its id, or -1 from a failed insert, is
     * returned. Example: adding the same word twice with one search type returns the first row's
     * id both times.
     */
    public long addWord(Context context, String word, String wordWithDia, String definitionDbText, SearchType searchType) {
        if (definitionDbText == null || definitionDbText.length() == 0) {
            Debug.d(_className + ".addWord definition_db_text is empty. Will not add word: " + word + " word_with_dia: " + wordWithDia);
            return -1;
        }
        Cursor cursor = db.query(_TABLE_NAME, COLUMNS_FOR_CURSOR, COLUMN_WORD_WITH_DIA + " = ? and " + COLUMN_SEARCH_TYPE + " = ?", new String[]{wordWithDia, String.valueOf(searchType.value)}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                Debug.d(_className + ".addWord Will not insert duplicate word: " + word);
                int columnIndex = cursor.getColumnIndexOrThrow(COLUMN_ID);
                int id = cursor.getInt(columnIndex);
                cursor.close();
                return id;
            }
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_WORD, word);
        values.put(COLUMN_WORD_WITH_DIA, wordWithDia);
        values.put(COLUMN_DEFINITION_DB_TEXT, definitionDbText);
        values.put(COLUMN_SEARCH_TYPE, searchType.value);
        String now = DateUtil.getNowForSql();
        values.put(COLUMN_CREATED_DATE, now);
        long id = db.insert(_TABLE_NAME, null, values);
        return id;
    }


    /**
     * SQLiteAssetHelper opens search_cache.db from the app's assets at version 3.
     */
    private static class OpenHelper extends SQLiteAssetHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

    }
}
