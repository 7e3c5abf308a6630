/*
 * Keeps words of the day and words of the month in one SQLite table, wot, opened from a packaged
 * asset database through SQLiteAssetHelper. Each subclass answers is_wotd_not_wotm with 1 or 0,
 * and every query, insert and delete here filters on that flag. Rows are keyed by date:
 * getIdForDate finds the row for a year, month and day, and hasWot_, getWordOfTheDay and
 * insertUpdate use it to decide between reading, updating and inserting. The database is opened in
 * the constructor and stays open until close.
 */
package com.raltarex.cuvinteledexonline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selnerix.DateUtil;
import com.selnerix.Out;
import com.raltarex.DefinitionHolder;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class DbWordOfThe_Base {
    // Database fields
    private final OpenHelper openHelper;
    /**
     * Opened once by the constructor and shared by every method, and it can no longer be used
     * after close.
     */
    private final SQLiteDatabase db;
    private final Context context;

    /**
     * Both kinds share this table, and the is_wotd_not_wotm column keeps them apart.
     */
    public String TABLE_NAME = "wot";

    public static final String COLUMN_ID = "_id";

    /**
     * The date when the record was inserted in the database.
     */
    public static final String COLUMN_CREATED_DATE = "created_date";

    public static final String COLUMN_WORD_WITH_DIA = "word_with_dia";

    public static final String COLUMN_DEFINITION_DB_TEXT = "definition_db_text";

    public static final String COLUMN_DESCRIPTION_TEXT = "description";

    public static final String COLUMN_SOURCE = "source";

    public static final String COLUMN_IMAGE_SRC_DEXONLINE = "image_src_dexonline";

    public static final String COLUMN_IMAGE_NAME = "image_name";

    public static final String COLUMN_IMAGE_COPY_LINK = "image_copy_link";

    public static final String COLUMN_IMAGE_COPY_NAME = "image_copy_name";

    public static final String COLUMN_YEAR = "year";
    public static final String COLUMN_MONTH = "month";
    public static final String COLUMN_DAY = "day";
    public static final String COLUMN_IS_WOTD_NOT_WOTM = "is_wotd_not_wotm";
    public static final String COLUMN_FIRST_FORMATTED_LINE = "first_formatted_line";
    public static final String COLUMN_FIRST_FORMATTED_LINE_NORM = "first_formatted_line_norm";



    /**
     * SQLiteAssetHelper copies the database of this name from the app's assets when it does not
     * exist yet.
     */
    private String DATABASE_NAME =  "wot.sqlite";
    private int DATABASE_VERSION = 4;

    public DbWordOfThe_Base(Context context) {
        this.context = context;
        openHelper = new OpenHelper(context);
        db = openHelper.getReadableDatabase();
    }

    private class OpenHelper extends SQLiteAssetHelper {
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
    }

    /**
     * Returns the _id of the first row of this kind for the date, or null if none. Month rows are
     * matched on year and month only, so d is ignored for them. Any failure is rethrown as a
     * RuntimeException carrying the date and the database file's path, existence and size. The
     * cursor is closed in finally.
     */
    private String getIdForDate(int y, int m, int d) {
        Cursor c = null;
        try {
            if (is_wotd_not_wotm() == 1) {
                c = db.query(TABLE_NAME, new String[]{COLUMN_ID},
                        COLUMN_YEAR + " = ? AND " + COLUMN_MONTH + " = ? AND " + COLUMN_DAY + " = ? AND " + COLUMN_IS_WOTD_NOT_WOTM + " = " + is_wotd_not_wotm(),
                        new String[]{"" + y, "" + m, "" + d}, null, null, null);
            } else {
                // the day is not needed because there is only one per month.
                c = db.query(TABLE_NAME, new String[]{COLUMN_ID},
                        COLUMN_YEAR + " = ? AND " + COLUMN_MONTH + " = ? AND " + COLUMN_IS_WOTD_NOT_WOTM + " = " + is_wotd_not_wotm(),
                        new String[]{"" + y, "" + m}, null, null, null);
            }
            String id = null;
            if (c.moveToFirst()) {
                id = c.getString(0);
            }
            return id;
        } catch(Exception e) {
            String exMsg = "DbWordOfThe_Base " + y + "/" + m + "/" + d;
            exMsg += "\n<br>path=" + db.getPath();

            File f = new File(db.getPath());
            exMsg += "\n<br>exists=" + f.exists();
            if(f.exists())
                exMsg += "\n<br>len=" + f.length();

            throw new RuntimeException(exMsg + e.toString());
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * @return true if the app has the word of today
     */
    public boolean hasWot_() {
        // Work on today's date.
        Calendar now = Calendar.getInstance();
        // Calendar months count from 0, so one is added to match stored months 1 to 12. A March
        // date asks for month 3.
        String id = getIdForDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        return id != null;
    }

    Cursor getWordOfTheDay() {
        // Only the day kind has an entry per day, so the month subclass gets null. A returned
        // cursor must be closed by the caller.
        if(is_wotd_not_wotm() != 1) return null;

        // Work on today's date.
        Calendar now = Calendar.getInstance();
        String id = getIdForDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));

        if (id == null || id.equals("")) {
            return null; // not having data for today.
        } else {
            // id comes from the _id column through getIdForDate.
            String query = "select * from " + TABLE_NAME + " where " + COLUMN_ID + " = " + id;
            return db.rawQuery(query, null);
        }
    }

    /**
     * Inserts or updates the given entries in the database.
     *
     * @param arr entries to store
     * @return result of the last insert or update
     *
     */
    long insertUpdate(ArrayList<DefinitionHolder> arr) {

        // Insert yields a row id and update yields a changed-row count, and only the last entry's
        // value is returned. For an existing entry followed by a new one stored as row 57, the
        // result is 57. Null or empty input returns 0 without touching the database.
        long result = 0;

        if (arr == null || arr.size() == 0)
            return 0;

        for (DefinitionHolder dh : arr) {
            // Each entry is looked up by its own date, so a repeated date updates the row instead
            // of adding another.
            String id = getIdForDate(dh.year, dh.month, dh.day);
            if (id != null) {
                result = update(id, dh);
            } else {
                result = insert(dh);
            }
        }

        return result;
    }

    /**
     * @param dh DefinitionHolder
     * @return lastInsertRowId
     */
    private long insert(DefinitionHolder dh) {
        // Only insert sets the created date, so it keeps the time the row was first stored.
        String createdDate = DateUtil.getNowForSql();
        ContentValues values = new ContentValues();

        values.put(COLUMN_CREATED_DATE, createdDate);
        values.put(COLUMN_WORD_WITH_DIA, dh.word);
        values.put(COLUMN_DEFINITION_DB_TEXT, dh.definition);
        values.put(COLUMN_DESCRIPTION_TEXT, dh.description);
        values.put(COLUMN_SOURCE, dh.source);
        values.put(COLUMN_IMAGE_SRC_DEXONLINE, dh.image_src_dexonline);
        values.put(COLUMN_IMAGE_NAME, dh.image_name);
        values.put(COLUMN_IMAGE_COPY_LINK, dh.image_copy_link);
        values.put(COLUMN_IMAGE_COPY_NAME, dh.image_copy_name);
        values.put(COLUMN_YEAR, dh.year);
        values.put(COLUMN_MONTH, dh.month);
        if (is_wotd_not_wotm() == 1) {
            values.put(COLUMN_DAY, dh.day);
        } else {
            // Month rows always store day 1, and their lookups ignore the day.
            values.put(COLUMN_DAY, 1);
        }
        values.put(COLUMN_IS_WOTD_NOT_WOTM, is_wotd_not_wotm());

        // SQLiteDatabase.insert returns -1 if the row could not be inserted.
        return db.insert(TABLE_NAME, null, values);
    }

    /**
     * @param id string id to be found
     * @param dh a wotd or wotm object
     * @return count
     */
    private int update(String id, DefinitionHolder dh) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_WORD_WITH_DIA, dh.word);
        values.put(COLUMN_DEFINITION_DB_TEXT, dh.definition);
        values.put(COLUMN_DESCRIPTION_TEXT, dh.description);
        values.put(COLUMN_SOURCE, dh.source);
        values.put(COLUMN_IMAGE_SRC_DEXONLINE, dh.image_src_dexonline);
        values.put(COLUMN_IMAGE_NAME, dh.image_name);
        values.put(COLUMN_IMAGE_COPY_LINK, dh.image_copy_link);
        values.put(COLUMN_IMAGE_COPY_NAME, dh.image_copy_name);

        // Date columns, flag and created date are left unchanged, so the row stays matched to the
        // same date.
        return db.update(TABLE_NAME, values, COLUMN_ID + " = ?", new String[]{id});
    }

    public void close() {
        Out.d("Closing " + TABLE_NAME + " database.");
        openHelper.close();
    }

    abstract int is_wotd_not_wotm();

    Cursor getCursor() {
        // Newest first by year, month and day, and the caller must close the cursor.
        String query = "select * from " + TABLE_NAME + " where " + COLUMN_IS_WOTD_NOT_WOTM + " = " + is_wotd_not_wotm() + " order by " + COLUMN_YEAR + " desc, " + COLUMN_MONTH + " desc, " + COLUMN_DAY + " desc";
        return db.rawQuery(query, null);
    }

    int deleteAll() {
        int r = db.delete(TABLE_NAME, COLUMN_IS_WOTD_NOT_WOTM + " = " + is_wotd_not_wotm(), null);
        // VACUUM rebuilds the file to free the space of the deleted rows. The returned count comes
        // from the delete.
        db.execSQL("vacuum");
        return r;
    }
}
