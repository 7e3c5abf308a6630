/*
 * Supplies random words from a SQLite database bundled with the app, which holds one table per
 * difficulty level. The constructor opens the database through an SQLiteAssetHelper subclass and
 * keeps it open until close is called. getRandomWord counts the rows in the chosen table, then
 * draws random _id values. It stops at the first row whose word passes isValidWord, which allows
 * only short, lowercase, single-token words.
 */
package com.raltarex.spanzuratoarea;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selnerix.Out;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.Random;

public class DbSpanzuratorea {
    private static final String DATABASE_NAME = "spanzuratoare_lexeme.sqlite";
    private static final int DATABASE_VERSION = 1;
    private final Context context;
    private final SQLiteDatabase db;
    private final OpenHelper openHelper;

    public DbSpanzuratorea(Context context) {
        this.context = context;
        openHelper = new OpenHelper(context);
        db = openHelper.getReadableDatabase();
    }

    public void close() {
        Out.d("Closing spanzuratoarea database.");
        openHelper.close();
    }

    public String getRandomWord(int difficulty) {
        String tableName = null;
        switch (difficulty) {
            case 0:
                tableName = "easy";
                break;
            case 1:
                tableName = "medium";
                break;
            case 2:
                tableName = "hard";
                break;
            case 3:
                tableName = "expert";
                break;
            default:
                // Only difficulties 0 to 3 map to a table; any other value throws before the
                // database is touched.
                throw new RuntimeException("getRandomWord: unknown difficulty " + difficulty);
        }

        SQLiteStatement stmt = db.compileStatement("select count(*) from " + tableName);
        long maxId;
        try {
            // The row count serves as the exclusive upper bound for the random _id values drawn
            // below.
            maxId = stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }

        String word = "";

        while (true) {
            // Draws ids 0 to maxId-1; e.g. a count of 500 yields ids 0 to 499. A count of 0 makes
            // nextInt throw outside the inner try, and the loop has no retry limit, ending only
            // when a valid word is read.
            long number = new Random().nextInt((int) maxId);

            try {
                stmt = db.compileStatement("select lexem from " + tableName + " where _id = " + number);
                // When no row has that _id, simpleQueryForString throws and the catch logs it;
                // word then keeps its earlier value, which already failed validation, so the loop
                // draws again.
                try {
                    word = stmt.simpleQueryForString();
                } finally {
                    stmt.close();
                }
            } catch (Exception e) {
                Out.ex(e);
            }

            if(isValidWord(word)){
                break;
            }
        }

        return word;
    }

    /**
     * Accepts only non-empty words of at most 15 characters, with no space and no trailing hyphen,
     * made of a to z or the letters ț, ș, ă, â, î; e.g. "mașină" passes, while "Ana" fails on the
     * uppercase A.
     */
    private boolean isValidWord(String word) {
        if(word==null
                || word.equals("")
                || word.contains(" ")
                || word.endsWith("-")
                || word.length()>15){
            return false;
        }

        for(int i=0; i<word.length(); i++){
            char c = word.charAt(i);

            if( (c<'a' || c>'z')
                && (c!='\u021b')
                && (c!='\u0219')
                && (c!='\u0103')
                && (c!='\u00e2')
                && (c!='\u00ee') ){
                return false;
            }
        }

        return true;
    }

    /**
     * SQLiteAssetHelper provides the database from the app's assets under DATABASE_NAME at version
     * 1.
     */
    private static class OpenHelper extends SQLiteAssetHelper {
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
    }
}
