/*
 * Keeps a SQLite table of looked-up words, each with a use count, a favourite flag and creation
 * and update timestamps. The constructor opens a writable database at once, and close releases it.
 * addWord either bumps an existing row's count and update time or inserts a new row. getCursor
 * lists rows newest-updated first. Timestamps are stored as zero-padded "yyyy-MM-dd HH:mm:ss"
 * strings, so text order matches time order.
 */
package com.raltarex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selnerix.Out;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DbHistory {

    private static final int DATABASE_VERSION = 1;
    private static final String _TABLE_NAME = "history";
    private static final String DATABASE_NAME = "history.db";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_WORD = "word";
    public static final String COLUMN_COUNT = "count";
    public static final String COLUMN_FAVORITE = "favorite";
    public static final String COLUMN_CREATED_DATE = "created_date";
    public static final String COLUMN_UPDATE_DATE = "update_date";

    /**
     * These are the columns getCursor returns, in this order.
     */
    public static final String[] COLUMNS_FOR_CURSOR = new String[]{COLUMN_ID, COLUMN_WORD, COLUMN_COUNT, COLUMN_FAVORITE, COLUMN_CREATED_DATE, COLUMN_UPDATE_DATE};

    private final OpenHelper openHelper;
    private final SQLiteDatabase db;
    private final Context context;


    /**
     * The schema is created on first open. onUpgrade runs only when DATABASE_VERSION is raised
     * above the version stored in the file.
     */
    @SuppressWarnings("unused")
    private static class OpenHelper extends SQLiteOpenHelper {


        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + _TABLE_NAME + "(" +
                    COLUMN_ID
                    + " integer primary key autoincrement, "
                    + COLUMN_CREATED_DATE + " date, "
                    + COLUMN_WORD + " text, "
                    + COLUMN_UPDATE_DATE + " date, "
                    + COLUMN_COUNT + " int, "
                    + COLUMN_FAVORITE + " int)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Out.d("Upgrading database, this will drop tables and recreate. Old version = " + oldVersion + " New Version = " + newVersion);
            // An upgrade drops the table and recreates it, so all stored history is lost.
            db.execSQL("DROP TABLE IF EXISTS " + _TABLE_NAME);
            onCreate(db);
        }
    }

    public DbHistory(Context context) {
        this.context = context;
        openHelper = new OpenHelper(this.context);
        // Opening here means construction fails at once if the database can't be opened, and every
        // method shares this one handle.
        db = openHelper.getWritableDatabase();
    }

    /**
     * Returns the id of the word's row. A repeat lookup keeps its id: a word seen twice has count
     * 2 and a newer update_date. Matching is exact, so "Casa" and "casa" get separate rows.
     */
    public long addWord(String word) {
        Cursor c = db.query(_TABLE_NAME,
                new String[]{COLUMN_ID, COLUMN_COUNT}, //columns needed
                COLUMN_WORD + " = ?",                 //rows
                new String[]{word},                   //args for rows
                null,                                 //don't group
                null,                                 //don't filter
                null);                                //no order
        long result;
        // If several rows share the word, only the first returned row is updated.
        if (c.moveToFirst()) {
            String id_string = c.getString(0);
            result = Long.parseLong(id_string);
            int count = Integer.parseInt(c.getString(1));
            c.close();
            count++;
            update(id_string, count);
        } else {
            c.close();
            // For a new word this is the new row id, or -1 when SQLiteDatabase.insert fails.
            result = insert(word);
        }
        return result;
    }

    public void close() {
        Out.d("Closing history database.");
        openHelper.close();
    }

    public void deleteAll() {
        String whereClause = null;
        String[] whereArgs = null;
        // A null where clause deletes every row.
        db.delete(_TABLE_NAME, whereClause, whereArgs);
    }

    public void deleteWord(String id) {
        String whereClause = COLUMN_ID + " = ?";
        String[] whereArgs = new String[]{id};
        db.delete(_TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getCursor() {
        String table = _TABLE_NAME;
        String[] columns = COLUMNS_FOR_CURSOR;
        String selection = null;
        String[] selectionArgs = null;
        // Ordering by the formatted update_date string works because the zero-padded format sorts
        // in time order, for example "2024-01-09 10:00:00" before "2024-01-10 09:00:00".
        String sortOrder = COLUMN_UPDATE_DATE + " desc";
        String groupBy = null;
        String having = null;

        Cursor c = db.query(
                table,      //from where
                columns,    //columns needed
                selection,  //where clause
                selectionArgs, //args for where clause
                groupBy,
                having,
                sortOrder);

        return c;
    }


    private String getNowForSql() {
        // This uses the device's local time, and "HH" gives a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = new Date();
        String now = sdf.format(d);
        return now;
    }

    private long insert(String word) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_WORD, word);
        String now = getNowForSql();
        values.put(COLUMN_UPDATE_DATE, now);
        values.put(COLUMN_CREATED_DATE, now);
        values.put(COLUMN_COUNT, 1);
        // New words start with count 1 and are not favourites.
        values.put(COLUMN_FAVORITE, 0);
        long result = db.insert(_TABLE_NAME, null, values);
        return result;
    }

    private void update(String id, int count) {
        ContentValues values = new ContentValues();
        String now = getNowForSql();
        values.put(COLUMN_UPDATE_DATE, now);
        values.put(COLUMN_COUNT, count);
        String whereClause = COLUMN_ID + " = ?";
        String[] whereArgs = new String[]{id};
        // Only update_date and count change, so created_date and favorite keep their values.
        db.update(_TABLE_NAME, values, whereClause, whereArgs);
    }
}
