-- assets/databases/history.db for SQLiteAssetHelper, opened by com.raltarex.database.DbHistory with version 2
-- (user_version is set to it, so the helper neither creates nor upgrades). Built by ../make-assets.sh.
PRAGMA user_version = 2;
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, word TEXT, count INTEGER, favorite INTEGER,
    created_date TEXT, update_date TEXT, hash TEXT, synced INTEGER DEFAULT 0);
