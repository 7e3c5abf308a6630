-- assets/databases/spanzuratoare_lexeme.sqlite for SQLiteAssetHelper, opened by
-- com.raltarex.spanzuratoarea.DbSpanzuratorea with version 1. The hangman draws _id = random(0..count-1)
-- from the level's table, so _id is dense from 0. ../make-assets.sh adds the rows from ../words.csv.
PRAGMA user_version = 1;
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE easy (_id INTEGER PRIMARY KEY, lexem TEXT);
CREATE TABLE medium (_id INTEGER PRIMARY KEY, lexem TEXT);
CREATE TABLE hard (_id INTEGER PRIMARY KEY, lexem TEXT);
CREATE TABLE expert (_id INTEGER PRIMARY KEY, lexem TEXT);
