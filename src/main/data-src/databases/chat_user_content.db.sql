-- assets/databases/chat_user_content.db for SQLiteAssetHelper, opened by com.torrazo.models.message.chat.ChatLocalDatabase with version 3
-- (user_version is set to it, so the helper neither creates nor upgrades). Built by ../make-assets.sh.
PRAGMA user_version = 3;
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
-- A rowid table: the code reads chat.rowid as rowId and keeps rows with equal message ids, so id is
-- no key.
CREATE TABLE chat (id INTEGER, idFrom TEXT, channel TEXT, json TEXT, isDebugMessage INTEGER);
