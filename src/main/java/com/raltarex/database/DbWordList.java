/*
 * Keeps the user's word list in a local SQLite table named "wordlist", opened once in the
 * constructor through an asset-backed helper and held for the object's lifetime. Every query,
 * insert, update and delete runs inside a synchronized block on one private lock. Helpers called
 * from an already locked method take the lock again, which Java's reentrant monitors allow. The
 * user-facing changes (insert, deleteById, and deleteAll with sync) queue an "add" or "delete"
 * verb on global.wordlistLocalDatabase and then request a server sync, while overwrite,
 * deleteByHash, setSynced and setHash touch only the local table. insert deduplicates rows by a
 * hash computed from the definition text, and that hash column also keys setSynced and
 * deleteByHash.
 */
package com.raltarex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selnerix.CodecUtil;
import com.selnerix.DateUtil;
import com.selnerix.Debug;
import com.selnerix.Out;
import com.raltarex.definitions_download.SearchType;
import com.torrazo.Global;
import com.torrazo.models.Json;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

public class DbWordList {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CREATED_DATE = "created_date";
    public static final String COLUMN_WORD = "word";
    public static final String COLUMN_WORD_WITH_DIA = "word_with_dia";
    public static final String COLUMN_FIRST_FORMATTED_LINE = "first_formatted_line";
    public static final String COLUMN_DEFINITION_DB_TEXT = "definition_db_text";
    public static final String COLUMN_SOURCE = "source";
    public static final String COLUMN_FIRST_FORMATTED_LINE_NORM = "first_formatted_line_norm";
    public static final String COLUMN_HASH = "hash";
    public static final String COLUMN_SYNCED = "synced";
    public static final String COLUMN_SEARCH_TYPE = "search_type";
    /**
     * Projection used by every full-row query; _mapFromCursor looks up each of these names, so a
     * column dropped here makes getColumnIndexOrThrow throw there.
     */
    public static final String[] COLUMNS_FOR_CURSOR = {
            COLUMN_ID,
            COLUMN_CREATED_DATE,
            COLUMN_WORD,
            COLUMN_WORD_WITH_DIA,
            COLUMN_FIRST_FORMATTED_LINE,
            COLUMN_DEFINITION_DB_TEXT,
            COLUMN_SOURCE,
            COLUMN_FIRST_FORMATTED_LINE_NORM,
            COLUMN_HASH,
            COLUMN_SYNCED,
            COLUMN_SEARCH_TYPE
    };
    private static final String _TABLE_NAME = "wordlist";
    private final String _className = "DbWordList";
    private static final String DATABASE_NAME = "wordlist.db";
    /**
     * Passed to SQLiteAssetHelper as the schema version of wordlist.db.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * Writable handle obtained once in the constructor and shared by every method; it is closed
     * together with openHelper in close().
     */
    private final SQLiteDatabase db;
    private final OpenHelper openHelper;
    private final Global global;

    // Lock used for synchronization when there can be collision between concurrent threads.
    private final Object lock = new Object();
    
    /**
     * SQLiteAssetHelper opens wordlist.db, copying the prebuilt database packaged in the app's
     * assets on first open; no create or upgrade logic is overridden here.
     */
    private static class OpenHelper extends SQLiteAssetHelper {
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
    }
    
    public DbWordList(Context context, Global global) {
        // 1. open
        openHelper = new OpenHelper(context);
        this.global = global;
        // Opening here means the first open, including any asset copy, runs on the thread that
        // constructs this object.
        db = openHelper.getWritableDatabase();
    }
    
    public void close()
    {
        Out.d("Closing wordlist database.");
        // Closing the helper also closes the shared db, so any later call on this object works on
        // a closed database.
        openHelper.close();
    }
    
    /**
     * Removes every row. With sync true, each row's id is first queued as a "delete" verb and a
     * server sync is requested afterwards; with sync false only the local rows go.
     */
    public void deleteAll(Context context, boolean sync)
    {
        synchronized (lock) {
            if (sync)
            {
                // Query wordlist
                Cursor query_result = db.query(_TABLE_NAME, COLUMNS_FOR_CURSOR, null, null, null, null, null);

                if (query_result != null) {


                    // The ids must be collected before the delete below, because afterwards no
                    // rows are left to enumerate.
                    while (query_result.moveToNext()) {
                        int id = query_result.getInt(query_result.getColumnIndexOrThrow(COLUMN_ID));

                        global.wordlistLocalDatabase.addVerb(context, "delete", id);
                    }

                    query_result.close(); query_result = null;
                }
            }


            // No WHERE clause, so all rows go; result is the number of rows removed.
            int result = db.delete(_TABLE_NAME, null, null);
            Debug.d("DbWordList.deleteAll result: " + result);
            // Reset to 0 whether or not sync is set.
            global.wordlistLocalDatabase.setUpdateIndex(0L);
            if (sync) global.wordlistServerDatabase.syncWithServerViaThread(context, true);
        }
    }
    
    /**
     * Queues a "delete" verb for the id before removing the row, then requests a server sync. The
     * verb is queued even when no row has that id, since total is only logged.
     */
    public void deleteById(Context context, long id)
    {

        synchronized (lock) {

            global.wordlistLocalDatabase.addVerb(context, "delete", id);

            long total = db.delete(_TABLE_NAME, COLUMN_ID + " = ?", new String[]{id + ""});

            Debug.d("DbWordList.deleteById id: " + id + " result: " + total);

            global.wordlistServerDatabase.syncWithServerViaThread(context, true);
        }
    }
    
    /**
     * Local-only delete of every row whose hash matches, with no verb and no sync; overwrite calls
     * it to clear the row it is about to replace.
     */
    public void deleteByHash(String hash)
    {
        synchronized (lock) {
            // delete locally
            long total = db.delete(_TABLE_NAME, COLUMN_HASH + " = ?", new String[]{hash});

            Debug.d("DbWordList.deleteByHash hash: " + hash + " result: " + total);
        }
    }

    /**
     * Returns an open cursor over all rows ordered by first_formatted_line using the UNICODE
     * collation that Android's SQLite provides; the caller owns the cursor and must close it.
     */
    public Cursor getCursorSortAlphabetically() {
        synchronized (lock) {
            Cursor query_result = db.query(_TABLE_NAME, COLUMNS_FOR_CURSOR, null, null, null, null, COLUMN_FIRST_FORMATTED_LINE + "  COLLATE UNICODE");
            return query_result;
        }
    }

    /**
     * Newest first, ordered by created_date descending; the caller closes the cursor.
     */
    public Cursor getCursorSortByDate() {
        synchronized (lock) {
            Cursor query_result = db.query(_TABLE_NAME, COLUMNS_FOR_CURSOR, null, null, null, null, COLUMN_CREATED_DATE + " desc");
            return query_result;
        }
    }

    /**
     * Selects rows whose hash is SQL NULL, newest first; the caller closes the cursor.
     */
    public Cursor getCursorHashIsNull() {
        synchronized (lock) {
            Cursor query_result = db.query(_TABLE_NAME, COLUMNS_FOR_CURSOR, COLUMN_HASH + " is null", null, null, null, COLUMN_CREATED_DATE + " desc");
            return query_result;
        }

    }

    /**
     * Returns the row with this _id as a map keyed by column name, or null when no row matches or
     * the query returns no cursor.
     */
    public Map<String, Object> getById (long _id)
    {

        synchronized (lock) {
            Cursor query_result = db.query(_TABLE_NAME, COLUMNS_FOR_CURSOR, COLUMN_ID + " = ?", new String[]{_id + ""}, null, null, null);

            if (query_result != null) {
                Map<String, Object> item = null;

                // Reads at most one row: the loop breaks after its first pass.
                while (query_result.moveToNext()) {
                    item = _mapFromCursor(query_result);
                    break;
                }

                query_result.close();
                query_result = null;

                return item;
            } else {
                return null;
            }
        }
    }

    /**
     * Copies the cursor's current row into a map keyed by column name. _id, synced and search_type
     * are stored as Integer (a NULL reads as 0), and the rest are stored as String (a NULL reads
     * as null). Every name in COLUMNS_FOR_CURSOR must be in the cursor's projection.
     */
    private Map<String, Object> _mapFromCursor(Cursor cursor) {
        if (cursor == null) return null;

        Map<String, Object> wordMap = new HashMap<String, Object>();
                                    
        wordMap.put(COLUMN_ID, cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)));
        wordMap.put(COLUMN_CREATED_DATE, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CREATED_DATE)));
        wordMap.put(COLUMN_WORD, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_WORD)));
        wordMap.put(COLUMN_WORD_WITH_DIA, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_WORD_WITH_DIA)));
        wordMap.put(COLUMN_FIRST_FORMATTED_LINE, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FIRST_FORMATTED_LINE)));
        wordMap.put(COLUMN_DEFINITION_DB_TEXT, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DEFINITION_DB_TEXT)));
        wordMap.put(COLUMN_SOURCE, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SOURCE)));
        wordMap.put(COLUMN_FIRST_FORMATTED_LINE_NORM, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FIRST_FORMATTED_LINE_NORM)));
        wordMap.put(COLUMN_HASH, cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_HASH)));
        wordMap.put(COLUMN_SYNCED, cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SYNCED)));
        wordMap.put(COLUMN_SEARCH_TYPE, cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SEARCH_TYPE)));
                            
        return wordMap;
    }
    
    /**
     * @param context Context
     * @param word_provided major column
     * @param word_raw_with_dia_provided major column
     * @param first_formatted_line_provided major column
     * @param definition_db_text_provided major column
     * @param source_provided source of the definition
     * @return the new row id, -1 for error, or the existing id if the hash is already present.
     */
    public long insert(Context context, 
        String word_provided, 
        String word_raw_with_dia_provided, 
        String first_formatted_line_provided, 
        String definition_db_text_provided, 
        String source_provided,
        SearchType search_type
    )
    {
        // The lock spans both the duplicate check and the insert, so two concurrent inserts of the
        // same definition cannot both pass the check.
        synchronized (lock) {
            long result = -1;       

            // The hash depends only on the definition text, so the same definition saved under
            // another word or source still counts as a duplicate.
            String hash = CodecUtil.getSha1Hex(definition_db_text_provided);


            {
                // Any existing row with this hash short-circuits the insert.
                Cursor query_result = db.query(_TABLE_NAME, new String[]{COLUMN_ID}, COLUMN_HASH + " = ?", new String[]{hash}, null, null, null);
                if (query_result != null) {

                    while (query_result.moveToNext()) {
                        Debug.d("DbWordList.insert Will not insert duplicate word: " + word_provided);

                        int existing_id = query_result.getInt(query_result.getColumnIndexOrThrow(COLUMN_ID));

                        // a word came for insert, but the word is already in the wordlist
                        // in this case we simply update the created date
                        query_result.close(); query_result = null;


                        // A duplicate is moved to now and marked unsynced through _setCreatedDate,
                        // but no verb is queued and no sync is requested; its existing id becomes
                        // the result.
                        _setCreatedDate(existing_id, DateUtil.getNowForSql());

                        return existing_id;
                    }

                    query_result.close();
                    query_result = null;
                }
            }


            String created_date = DateUtil.getNowForSql();

            ContentValues values = new ContentValues();
            values.put(COLUMN_CREATED_DATE, created_date);
            values.put(COLUMN_WORD, word_provided);
            values.put(COLUMN_WORD_WITH_DIA, word_raw_with_dia_provided);
            values.put(COLUMN_FIRST_FORMATTED_LINE, first_formatted_line_provided);
            // Accent-stripped copy of the first line. NFD splits accented letters into a base
            // letter plus combining marks, and the regex drops every non-ASCII character, so
            // "Mâine" becomes "Maine". Characters with no ASCII base are removed entirely, and a
            // null first line throws NullPointerException in Normalizer.
            values.put(COLUMN_FIRST_FORMATTED_LINE_NORM, Normalizer.normalize(first_formatted_line_provided, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
            values.put(COLUMN_DEFINITION_DB_TEXT, definition_db_text_provided);
            values.put(COLUMN_SOURCE, source_provided);
            values.put(COLUMN_HASH, hash);
            // search_type must be non-null; its value field goes into the integer column. synced
            // is not written on this path.
            values.put(COLUMN_SEARCH_TYPE, search_type.value);

            // db.insert returns the new row id, or -1 if the insert failed.
            result = db.insert(_TABLE_NAME, null, values);

            // The verb is queued with whatever id insert returned, and then a server sync is
            // requested.
            global.wordlistLocalDatabase.addVerb(context, "add", result);

            global.wordlistServerDatabase.syncWithServerViaThread(context, true);
            
            return result;
        }
    }

    /**
     * Replaces the local row that carries the map's hash with a row built from the map, marked
     * synced=1 and keeping the map's own created_date, with no verb and no server sync. Returns
     * the new row id, or -1 for a null or empty map or when any step throws.
     */
    public long overwrite(Map<String, Object> map) {

        synchronized (lock) {
            if (map == null || map.size() == 0) {
                Debug.d(_className + ".overwrite map is empty.");
                return -1;
            }
            String s = null;

            try {

                {
                    // The map is serialized first so the catch block can log all of it.
                    s = Json.toString(map);
                    String hash = (String) map.get(DbWordList.COLUMN_HASH);

                    // Deleting first keeps a single row per hash: an entry that is already present
                    // gets replaced instead of duplicated.
                    deleteByHash(hash);

                    String word = (String) map.get(DbWordList.COLUMN_WORD);
                    String word_raw_with_dia = (String) map.get(DbWordList.COLUMN_WORD_WITH_DIA);
                    String first_formatted_line = (String) map.get(DbWordList.COLUMN_FIRST_FORMATTED_LINE);
                    String definition_db_text = (String) map.get(DbWordList.COLUMN_DEFINITION_DB_TEXT);
                    String source = (String) map.get(DbWordList.COLUMN_SOURCE);
                    String created_date = (String) map.get(DbWordList.COLUMN_CREATED_DATE);

                    // A missing search_type defaults to SearchType.DEFINITIONS. A present value
                    // must be a Long, because any other type throws ClassCastException, which the
                    // catch turns into -1.
                    long search_type =
                            map.get(DbWordList.COLUMN_SEARCH_TYPE) == null
                                    ? SearchType.DEFINITIONS.value
                                    : (Long) map.get(DbWordList.COLUMN_SEARCH_TYPE);

                    ContentValues values = new ContentValues();
                    values.put(DbWordList.COLUMN_CREATED_DATE, created_date);
                    values.put(DbWordList.COLUMN_WORD, word);
                    values.put(DbWordList.COLUMN_WORD_WITH_DIA, word_raw_with_dia);
                    values.put(DbWordList.COLUMN_FIRST_FORMATTED_LINE, first_formatted_line);
                    // Same accent stripping as in insert, recomputed here rather than read from
                    // the map.
                    values.put(DbWordList.COLUMN_FIRST_FORMATTED_LINE_NORM, Normalizer.normalize(first_formatted_line, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
                    values.put(DbWordList.COLUMN_DEFINITION_DB_TEXT, definition_db_text);
                    values.put(DbWordList.COLUMN_SOURCE, source);
                    values.put(DbWordList.COLUMN_HASH, hash);
                    values.put(DbWordList.COLUMN_SYNCED, 1);        // entry comes already synced
                    values.put(DbWordList.COLUMN_SEARCH_TYPE, search_type);

                    // The row gets a fresh _id from insert; any _id in the map is ignored.
                    long entry_id = db.insert(_TABLE_NAME, null, values);
                    return entry_id;
                }
            } catch (Exception ex) {
                Debug.ex("DbWordList.map: " + s, ex);
            }

            return -1;
        }
    }

    /**
     * Marks the entry with the given hash as synced.
     * @param hash
     */
    public void setSynced(String hash)
    {
        synchronized (lock) {
            ContentValues values = new ContentValues();
            values.put(DbWordList.COLUMN_SYNCED, 1);

            // Updates every row carrying this hash; result is the number of rows changed, 0 when
            // none matches.
            int result = db.update(_TABLE_NAME, values, COLUMN_HASH + " = ?", new String[]{hash});

            Debug.d("DbWordList.setSynced hash: " + hash + " result:" + result);
        }
    }

    /**
     * Stores a hash on the row with this id, after which insert's duplicate check, setSynced and
     * deleteByHash can find the row by that hash.
     */
    public void setHash(int id, String hash)
    {
        synchronized (lock) {
            ContentValues values = new ContentValues();
            values.put(DbWordList.COLUMN_HASH, hash);

            int result = db.update(_TABLE_NAME, values, COLUMN_ID + " = ?", new String[]{id + ""});

            Debug.d("DbWordList.setHash (" + id + ", " + hash + ") result:" + result);
        }
    }

    
    /**
     * Sets a row's created_date and resets synced to 0, so a re-added word sorts as newest in
     * getCursorSortByDate and is flagged as not synced.
     */
    private void _setCreatedDate(int id, String createdDate)
    {
        synchronized (lock) {
            ContentValues values = new ContentValues();
            values.put(DbWordList.COLUMN_CREATED_DATE, createdDate);
            values.put(DbWordList.COLUMN_SYNCED, 0);

            int result = db.update(_TABLE_NAME, values, COLUMN_ID + " = ?", new String[]{id + ""});

            Debug.d("setCreatedDate (" + id + ", " + createdDate + ") result:" + result);
        }
    }

    /**
     * Counts rows with count(1); the result stays -1 only when the query returns no cursor.
     */
    public long count() {
        long count = -1;
        synchronized (lock) {
            Cursor query_result = db.query(
                    _TABLE_NAME,
                    new String[]{"count(1)"},
                    null, null, null, null, null);

            if (query_result != null) {
                while (query_result.moveToNext()) {
                    count = query_result.getInt(0);
                    break;      // This should return one single row anyway
                }

                query_result.close();
                query_result = null;
            }
        }
        // Logged after the lock is released, since only the query needs it.
        Debug.d("DbWordList.count count: " + count);

        return count;
    }
}
