/*
 * Keeps a window of MAX_WORDS random definitions read from a local SQL database and lets a caller
 * step back and forth through it. setContext must run before setupDatabaseIfPossible, because the
 * latter copies the context and path into a new SQL helper and records whether the database can be
 * read. getWord builds the window lazily and rebuilds it whenever a step would leave the array.
 * Each build queries batches of random ids and keeps rows whose text yields a headword through
 * is_definition_fit. A failed build clears databaseFileExists, so later getWord calls return null
 * without touching the database.
 */
package com.raltarex.widget;

import android.content.Context;
import android.database.Cursor;

import com.selnerix.Out;
import com.raltarex.DefinitionHolder;
import com.raltarex.SQL;

import java.util.Random;

/**
 * Holds state between calls, so one instance serves one caller; shutdown releases the SQL helper
 * it owns.
 */
public class BO {

    //
    //
    // FIELDS
    //
    //

    private int widget_definition_index;
    /**
     * Size of the window and of definitionsHolder; set to 10 in the constructor and also used to
     * pick the starting index MAX_WORDS / 2.
     */
    private int MAX_WORDS;

    /**
     * Filled slot by slot by create_words_from_local; getWord only reads it after a build has
     * returned true, so every read slot is non-null.
     */
    private DefinitionHolder[] definitionsHolder;

    public Context context;

    /**
     * Starts false and is set by setupDatabaseIfPossible; create_words also sets it false after a
     * failed build, which stops further database attempts until setup runs again.
     */
    private boolean databaseFileExists;
    private String databaseFilePath;


    /**
     * Exclusive upper bound for the random ids, so ids range from 0 to this value minus one.
     */
    private int definitionMaxId;

    private SQL sql;


    //
    //
    // GETTERS / SETTERS
    //
    //
    public void setContext(Context context, String dbPath) {
        this.context = context;
        this.databaseFilePath = dbPath;
    }

    //
    //
    // CONSTRUCTORS / INIT
    //
    //

    public BO() {
        widget_definition_index = -1;
        databaseFileExists = false;
        MAX_WORDS = 10;
    }

    /**
     * Shuts down any previous helper before replacing it, so calling setup twice does not leave
     * two open. Returns false and leaves definitionMaxId unset when the database check fails.
     */
    public boolean setupDatabaseIfPossible() {
        if(this.sql!=null){
            this.sql.shutDown();
        }
        this.sql = new SQL(this.context);
        this.sql.databaseFilePath = this.databaseFilePath;
        this.databaseFileExists = sql.isDatabaseAvailable_Heavy_DontThrow();

        if (this.databaseFileExists) {
            // Only assigned when the database is reachable; Random.nextInt needs a positive bound,
            // so a build must never run before this line.
            this.definitionMaxId = 866102;
            return true;
        }
        return false;
    }

    //
    //
    // BO METHODS
    //
    //
    public DefinitionHolder getWord(int nextPreviousOrNewWordsIndicator) {
        // Stays null when a build fails, which is what callers receive in that case.
        DefinitionHolder definitionHolder = null;
        // A rebuild happens when no window exists yet (-1), when stepping back from slot 0, or
        // when stepping forward from slot 9. Example: index 9 with indicator 1 rebuilds and lands
        // on slot 5 rather than slot 10.
        if (widget_definition_index == -1 || (widget_definition_index == 0 && nextPreviousOrNewWordsIndicator == -1) || (widget_definition_index == MAX_WORDS - 1 && nextPreviousOrNewWordsIndicator == 1)) {
            boolean result = create_words();
            if (!result) {
                Out.d("Could not create words from database.");
                return definitionHolder;
            }
        } else {
            // Passing 0 keeps the current slot; 1 and -1 move one slot, and the bounds test above
            // keeps these moves inside the array.
            this.widget_definition_index += nextPreviousOrNewWordsIndicator;
        }
        definitionHolder = this.definitionsHolder[this.widget_definition_index];
        return definitionHolder;
    }

    //
    //
    // PRIVATE METHODS
    //
    //

    private boolean create_words() {
        // Without a readable database no query runs and the result stays false.
        boolean result = false;
        if (this.databaseFileExists) {
            Out.d("Trying to create words from the database.");
            result = create_words_from_local();
            this.databaseFileExists = result; // if it failed, don't try to read it again
            if (!result) {
                return false;
            }
        }
        return result;
    }

    private boolean create_words_from_local() {
        int valid_definitions = 0;
        this.widget_definition_index = -1;
        this.definitionsHolder = new DefinitionHolder[MAX_WORDS]; // random word definitions from the database

        Random randomGenerator = new Random();

        // Keeps drawing 10 random ids at a time until MAX_WORDS definitions pass
        // is_definition_fit. A set with no rows (a null cursor) draws another set; a failed query
        // is logged and the build returns false.
        while (valid_definitions < MAX_WORDS) {
            // Batch size is fixed at 10 ids per query, independent of MAX_WORDS.
            int vRandomIdsLength = 10;
            int[] vRandomIds = new int[vRandomIdsLength]; // generate 10 random ids
            for (int i = 0; i < vRandomIdsLength; i++) {
                // Ids are drawn independently, so a batch may repeat an id or hit ids with no row;
                // both just yield fewer usable rows.
                vRandomIds[i] = randomGenerator.nextInt(definitionMaxId);
            }

            try {
                // Builds a comma list such as "17,4052,88," with a trailing comma after the last
                // id, which is the form handed to the SQL helper.
                StringBuilder sb = new StringBuilder(80);
                for (int i = 0; i < vRandomIdsLength; i++) {
                    sb.append(vRandomIds[i]);
                    sb.append(",");
                }
                // read the definition details from DEX database (dex_db)
                Cursor cursor = sql.getDefinitionsFromDefinitionIdsCSV(sb, true);

                // Stops reading rows as soon as the window is full, so surplus rows in the last
                // batch are skipped.
                while (cursor != null && cursor.moveToNext() && valid_definitions < MAX_WORDS) {
                    String id = cursor.getString(0);
                    String definitionText = cursor.getString(1);
                    String source = cursor.getString(2);

                    // Empty or null text cannot hold a headword, so the row is skipped before
                    // parsing.
                    if (definitionText == null || definitionText.equals("")){
                        continue;
                    }

                    // One-slot array that acts as an out parameter; is_definition_fit writes the
                    // headword into slot 0.
                    String[] word = new String[1];

                    boolean good_definition = is_definition_fit(id, definitionText, source, word);

                    if (good_definition == true) {
                        // The slot index is passed as the first argument, and the remaining
                        // arguments are fixed placeholder values.
                        DefinitionHolder dh = new DefinitionHolder(valid_definitions, word[0], definitionText, null, -1L, null);
                        this.definitionsHolder[valid_definitions] = dh;
                        valid_definitions++;
                    }
                }
                if (cursor != null) {
                    // Closed on the normal path only; if a row read throws, the catch below
                    // returns false.
                    cursor.close();
                }
            } catch (Exception e) {
                Out.ex(e);
                return false;
            }

        } // while


        if (valid_definitions == MAX_WORDS) {
            // Starting in the middle (slot 5 of 10) lets the caller step back five times and
            // forward four before a rebuild.
            this.widget_definition_index = MAX_WORDS / 2;
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns true and writes the headword into definition_out[0] only when every check passes;
     * every rejection path returns false.
     */
    private boolean is_definition_fit(String id, String definitionText, String source, String[] definition_out) {

        String word;
        try {
            // Texts under 100 characters are rejected before any parsing.
            if (definitionText.length() < 100) {
                return eliminateDef(definitionText, " TOO SHORT");
            }

            // Takes the text between index 1 and the next '@', e.g. "@abc, @..." gives "abc,".
            // With no later '@', indexOf returns -1, substring throws, and the catch returns
            // false.
            word = definitionText.substring(1, definitionText.indexOf('@', 1)).trim();
            if (word.endsWith(",")) {
                word = word.substring(0, word.length() - 1);
            }
            word =word.trim();

            // if there are 2 or more spaces in the HEADER (i.e. dex id header) then do not use it
            int numberOfSpaces = 0;
            // Spaces are counted before the " -" replacement below, so the hyphen form does not
            // add to this count.
            for (int i = 0; i < word.length(); i++) {
                char ch = word.charAt(i);
                if (ch == ' ') {
                    numberOfSpaces++;
                }
            }
            if (numberOfSpaces > 1) {
                return eliminateDef(word," spaces = " + numberOfSpaces);
            }

            // if there is a math symbol the test fails
            if (word.contains("^")) {
                return eliminateDef(word, " contains ^");
            }

            // if there are 2 or more tilde characters in the HEADER (i.e. dex id header) then do not use it
            word = word.replace(" -", " ~");
            int numberOfTildeChars = 0;
            for (int i = 0; i < word.length(); i++) {
                char ch = word.charAt(i);
                if (ch == '~') {
                    numberOfTildeChars++;
                }
            }
            if (numberOfTildeChars > 1) {
                return eliminateDef(word, " tilde = " + numberOfTildeChars);
            }


            // if there is 1 tilde character then reduce the HEADER substring before it
            if (numberOfTildeChars == 1) {
                int endIndex = word.indexOf('~');
                // Keeps only the text before the single tilde: "abc ~x" becomes "abc ", which the
                // trim below reduces to "abc".
                word = word.substring(0, endIndex);
            }

            word = word.trim();

            if (word.endsWith(",")) {
                word = word.substring(0, word.length() - 1);
            }

            if (word == null || word.isEmpty()) {
                // A header that was only a separator, such as "~x", leaves an empty word and is
                // rejected.
                return false;
            }

        } catch (Exception ex) {
            Out.ex(ex);
            return false;
        }

        definition_out[0] = word;
        return true;
    }

    public void shutdown(){
        if (sql != null) {
            sql.shutDown();
        }
    }

    /**
     * Returns false no matter what, so each check can reject with a single return statement.
     */
    private boolean eliminateDef(String definitionText, String reason){
        return false;
    }

}
