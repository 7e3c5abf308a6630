/*
 * Looks up dictionary definitions for a word typed by the user through three chained read-only
 * queries: lexem ids whose inflection equals the word, then the distinct definition ids linked to
 * those lexems, then the definition rows with several source ids left out. Each stage joins its
 * ids into a comma-separated list and puts it into the next query's IN clause with String.format.
 * A single SQLiteDatabase is cached in the database field and opened on demand by
 * getDatabaseHeavy, which checks the file and the lexem table first; shutDown closes it. A stage
 * that yields no rows makes the public lookups return null rather than an empty cursor.
 */
package com.raltarex;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.selnerix.Out;
import com.selnerix.UserException;

import java.io.File;
import java.util.HashMap;

public final class SQL {

    private Cursor cursorDefinitions;
    private SQLiteDatabase database;
    public String databaseFilePath;
    private final Context context;

    private final String getInflectionsOfLexemsCSV = "select inflection from lexem where id in (%s)";

    /**
     * The %s takes a comma-separated id list, so it must be non-empty and have no trailing comma,
     * or the IN clause is invalid SQL; the callers trim the last comma first.
     */
    private final String getDefinitionIds = "select distinct d.id as _id from definition d, lexem_definition ld where ld.lexem_id in (%s) and d.id = ld.definition_id";
    /**
     * Appended after the IN clause, so it filters both definition queries below by source id.
     */
    private final String excludeDictionariesForWidget =  " and source_id not in (6,8,11,18,19,28,33,35,63,45,47,48,49,50,51,52,53,56,59,60,63,64)";
    private final String getDefinitionsForWidget = "select d.id as _id, d.definition, d.source_id from definition d where d.id in (%s)" + excludeDictionariesForWidget;
    private final String getDefinitionsAllDictionaries = "select d.id as _id, d.definition, d.source_id from definition d where d.id in (%s) " + excludeDictionariesForWidget + " order by d.source_id, d.definition";
    private final String getLexemCount = "select count (l.id) from lexem l";
    /**
     * The typed word is bound as a ? parameter, so it is never put into the SQL text the way the
     * id lists are.
     */
    private final String getLexemIds = "select distinct l.id from lexem l where inflection = ? order by inflection";
    private final String getLexemIntegrity = "select 1 from lexem limit 1";
    private final String getSources = "select id, shortname from source";

    public SQL(Context context) {
        this.context = context;
    }


    /**
     * databaseFilePath must be set before this call, since new File(null) throws a
     * NullPointerException.
     */
    public boolean databaseFileExistsAndIsReadable() {
        File dbfile = new File(this.databaseFilePath);
        boolean databaseFileExists = dbfile.exists();
        boolean canRead = dbfile.canRead();
        if(!(databaseFileExists && canRead)) Out.d("databaseFileExists = " + databaseFileExists + " canRead = " + canRead + " db path = " + databaseFilePath);
        return databaseFileExists & canRead;
    }

    /**
     * Example: lexem ids 3 and 7 build "3,7,", the next stage trims this to "3,7" and runs "where
     * ld.lexem_id in (3,7)". The lexem cursor is closed here once it has been read.
     */
    public Cursor getCursorForDefinitions(String userString) throws Exception {
        Cursor cursorLexemsIds = getCursorForLexemIds(userString);
        if (null == cursorLexemsIds) return null;
        StringBuilder lexemidscsv = new StringBuilder();
        while (cursorLexemsIds.moveToNext()) {
            lexemidscsv.append(cursorLexemsIds.getString(0));
            lexemidscsv.append(",");
        }
        cursorLexemsIds.close();
        return getCursorForDefinitionsFromLexemIdsCSV(lexemidscsv);
    }

    /**
     * Returns null when the typed word matched no lexem, which also keeps an empty IN list out of
     * the SQL.
     */
    private Cursor getCursorForDefinitionsFromLexemIdsCSV(StringBuilder lexemidscsv) throws Exception {
        if (lexemidscsv.length() == 0) {
            Out.d("no results1");
            return null;
        }
        if(lexemidscsv.toString().endsWith(",")) {
            lexemidscsv = lexemidscsv.delete(lexemidscsv.length() - 1, lexemidscsv.length());
        }
        Cursor cursorDefnIds = getCursorForDefinitionIds(lexemidscsv.toString());
        if (null == cursorDefnIds) return null;
        // The same buffer is cleared and reused to collect definition ids for the last stage.
        lexemidscsv.setLength(0);
        while (cursorDefnIds.moveToNext()) {
            lexemidscsv.append(cursorDefnIds.getString(0));
            lexemidscsv.append(",");
        }
        cursorDefnIds.close();
        return getDefinitionsFromDefinitionIdsCSV(lexemidscsv, false);
    }

    /**
     * The caller owns the returned cursor and must close it; an empty result is closed here and
     * null is returned instead.
     */
    public Cursor getDefinitionsFromDefinitionIdsCSV(StringBuilder sb, boolean isWidget) throws Exception {
        if (sb.length() == 0) {
            Out.d("no results2");
            return null;
        }
        if(sb.toString().endsWith(",")) {
            sb = sb.delete(sb.length() - 1, sb.length());
        }

        // isWidget chooses the query without ordering; the other sorts by source id and then by
        // definition text.
        String q = String.format(isWidget ? getDefinitionsForWidget : getDefinitionsAllDictionaries, sb.toString());
        SQLiteDatabase db = getDatabaseHeavy();
        Cursor cursor = db.rawQuery(q, null);
        if (null != cursor && cursor.getCount() == 0) cursor.close();
        return (null == cursor || cursor.getCount() == 0) ? null : cursor;
    }


    public Cursor getCursorForSources() throws Exception {
        SQLiteDatabase db = getDatabaseHeavy();
        return db.rawQuery(getSources, null);
    }

    /**
     * A connection opened here stays cached for later queries.
     */
    public boolean isDatabaseAvailable_Heavy() throws Exception {
        SQLiteDatabase db = getDatabaseHeavy(false);
        return db != null;
    }

    /**
     * On success the cached connection is closed, so the next getDatabaseHeavy call reopens the
     * file and repeats the integrity check.
     */
    public boolean isDatabaseAvailable_Heavy_DontThrow(){
        try {
            SQLiteDatabase db = getDatabaseHeavy(false);
            if (null == db) return false;
            db.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }




    /**
     * Closes the cached cursor and database; any later query reopens the database through
     * getDatabaseHeavy.
     */
    public void shutDown() {
        if (null != cursorDefinitions) {
            try {
                cursorDefinitions.close();
                cursorDefinitions = null;
            } catch (Exception e) {Out.ex(e);}
        }
        closeDatabase();
    }



    private void closeDatabase() {
        try {
            if(null != database) if(database.isOpen()) database.close();
        } catch (SQLiteException e) {Out.ex(e);}
    }




    private Cursor getCursorForDefinitionIds(String commaSeparatedLexemIds) throws Exception {
        Cursor definitionIdsCursor;
        String q = String.format(getDefinitionIds, commaSeparatedLexemIds);
        definitionIdsCursor = getDatabaseHeavy().rawQuery(q, null);
        return definitionIdsCursor;
    }

    private Cursor getCursorForLexemIds(String userString) throws Exception {
        SQLiteDatabase db = getDatabaseHeavy();
        return db.rawQuery(getLexemIds, new String[]{userString});
    }


    private SQLiteDatabase getDatabaseHeavy() throws Exception {
        return getDatabaseHeavy(true);
    }
    /**
     * Returns the cached connection while it is open. Otherwise it checks that the file exists,
     * opens it read-only and runs a probe query on lexem. With throwUserException false, each
     * failure gives null instead of an exception.
     */
    public SQLiteDatabase getDatabaseHeavy(boolean throwUserException) throws Exception {

        try {
            if (null == database || !database.isOpen()) {

                if(!(new File(this.databaseFilePath).exists())) {
                    if(throwUserException) throw UEB.ex_database_file_does_not_exist(this.databaseFilePath, this.context);
                    else return null;// file does not exist
                }

                try {
                    // OPEN_READONLY means that nothing here writes to the file.
                    database = SQLiteDatabase.openDatabase(this.databaseFilePath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                } catch (SQLiteException ex1) {
                    Out.d("openOrCreateDatabase ex = " + ex1.toString() +" db path = " + this.databaseFilePath);
                    if(throwUserException) throw UEB.ex_database_file_cannot_be_opened(this.databaseFilePath, ex1, this.context);
                    return null;
                }
                try {
                    // integrity check: the lexem table must be queryable
                    database.rawQuery(getLexemIntegrity, null).close();
                } catch (SQLiteException ex1) {
                    Out.d("rawQuery ex = " + ex1.toString() +" db path = " + this.databaseFilePath);
                    try {
                        database.close();
                    } catch (Exception e) {
                        Out.d("WARNING: Exception on closing corrupt database." + e);
                    }
                    // Clearing the field after a failed probe makes the next call retry the open
                    // instead of reusing a broken connection.
                    database = null;
                    if(throwUserException) throw UEB.ex_database_file_integrity_fail(this.databaseFilePath, ex1, this.context);
                    return null;
                }
            }
        } catch (Exception ex) {
            // Any Exception thrown inside the block, including those from UEB above, is logged
            // here as well and rethrown only when the flag is set.
            Out.d("getDatabase ex = " + ex.toString() +" db path = " + this.databaseFilePath);
            if(throwUserException) throw ex;
            return null;
        }
        return database;
    }


    /**
     * Builds a map of source id to short name; errors are logged through Out.ex and give an empty
     * or partly filled map.
     */
    public HashMap<String, String> readSourcesFromLocalDatabase() {
        HashMap<String, String> sources = new HashMap<>();
        Cursor cr = null;
        try {
            cr = getCursorForSources();
            if (null == cr) return sources;
            while (cr.moveToNext()) {
                // When an id repeats, the later row replaces the earlier one in the map.
                sources.put(cr.getString(0), cr.getString(1));
            }
            cr.close();
        } catch (UserException e) {Out.ex(e);
        } catch (SQLException e) {Out.ex(e);
        } catch (Exception e) {Out.ex(e);
        } finally {
            if(null != cr) cr.close();
        }
        return sources;
    }

}
