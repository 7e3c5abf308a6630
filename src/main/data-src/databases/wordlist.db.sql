-- assets/databases/wordlist.db for SQLiteAssetHelper, opened by com.raltarex.database.DbWordList with version 3
-- (user_version is set to it, so the helper neither creates nor upgrades). Built by ../make-assets.sh.
PRAGMA user_version = 3;
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE wordlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, created_date TEXT, word TEXT, word_with_dia TEXT,
    first_formatted_line TEXT, definition_db_text TEXT, source TEXT, first_formatted_line_norm TEXT, hash TEXT,
    synced INTEGER DEFAULT 0, search_type INTEGER);
