-- assets/databases/search_cache.db for SQLiteAssetHelper, opened by com.raltarex.database.DbSearchCache with version 3
-- (user_version is set to it, so the helper neither creates nor upgrades). Built by ../make-assets.sh.
PRAGMA user_version = 3;
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE search_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, created_date TEXT, word TEXT, word_with_dia TEXT,
    definition_db_text TEXT, search_type INTEGER);
