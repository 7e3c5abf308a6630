-- assets/databases/wot.sqlite for SQLiteAssetHelper, opened by com.raltarex.cuvinteledexonline.DbWordOfThe_Base with version 4
-- (user_version is set to it, so the helper neither creates nor upgrades). Built by ../make-assets.sh.
PRAGMA user_version = 4;
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
-- Words of the day (is_wotd_not_wotm 1) and of the month (0, day 1); month 1-12. Filled from the web.
CREATE TABLE wot (_id INTEGER PRIMARY KEY AUTOINCREMENT, created_date TEXT, word_with_dia TEXT, definition_db_text TEXT,
    description TEXT, source TEXT, image_src_dexonline TEXT, image_name TEXT, image_copy_link TEXT,
    image_copy_name TEXT, year INTEGER, month INTEGER, day INTEGER, is_wotd_not_wotm INTEGER,
    first_formatted_line TEXT, first_formatted_line_norm TEXT);
