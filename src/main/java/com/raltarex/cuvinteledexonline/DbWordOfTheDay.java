/*
 * Day-kind view of the shared word table: is_wotd_not_wotm returns 1, so base-class queries and
 * writes touch only day rows. getMostRecentWordOfTheDay copies the newest such row into a
 * WordOfThe_DTO.
 */
package com.raltarex.cuvinteledexonline;

import android.content.Context;
import android.database.Cursor;

public class DbWordOfTheDay extends DbWordOfThe_Base {

    public DbWordOfTheDay(Context context) {
        super(context);
    }

    @Override
    int is_wotd_not_wotm() {
        return 1;
    }

    /**
     * getCursor sorts by year, month and day descending, so the first row is the latest stored
     * day. Returns null for no rows and closes the cursor on both paths.
     */
    public WordOfThe_DTO getMostRecentWordOfTheDay(){
        Cursor cursor = getCursor();
        if(cursor == null)
            return null;
        if(!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        WordOfThe_DTO w = new WordOfThe_DTO();
        w.word = cursor.getString(cursor.getColumnIndex(COLUMN_WORD_WITH_DIA));
        w.definition = cursor.getString(cursor.getColumnIndex(COLUMN_DEFINITION_DB_TEXT));
        w.description = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION_TEXT));
        w.imageName = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_NAME));
        w.imageCopyLink = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_COPY_LINK));
        w.imageCopyName = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_COPY_NAME));
        cursor.close();

        return w;
    }
}
