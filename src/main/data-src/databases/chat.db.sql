-- assets/databases/chat.db for SQLiteAssetHelper, opened by com.raltarex.chat.database.DbChat with version 3
-- (user_version is set to it, so the helper neither creates nor upgrades). Built by ../make-assets.sh.
PRAGMA user_version = 3;
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE chat (_id INTEGER PRIMARY KEY AUTOINCREMENT, localKey TEXT, created_date TEXT, idFrom TEXT, nickname TEXT,
    photoUrl TEXT, content TEXT, timestamp TEXT, idReplyTo TEXT, nicknameReply TEXT, photoUrlReply TEXT,
    contentReply TEXT, timestampReply TEXT, payload TEXT, isDebugMessage INTEGER, banned INTEGER);
