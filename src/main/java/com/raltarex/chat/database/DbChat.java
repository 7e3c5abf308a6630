/*
 * Wraps the "chat" table in chat.db, opened through SQLiteAssetHelper, which creates the database
 * from a file packaged in the app's assets rather than by SQL. The constructor opens a writable
 * connection at once and keeps it until close, so each instance must be closed. Messages are
 * written by insert from a ChatMessage, read back through a cursor sorted by insert time, and
 * deleted by row id or local key.
 */
package com.raltarex.chat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selnerix.DateUtil;
import com.selnerix.Out;
import com.raltarex.chat.ChatMessage;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DbChat {

    /**
     * Android's cursor adapters require a column named _id.
     */
    public static final String COLUMN_ID = "_id";

    /**
     * The time the row was inserted on this device, not the message's timestamp; sorting and
     * cleanup use it.
     */
    public static final String COLUMN_CREATED_DATE = "created_date";

    public static final String COLUMN_ID_FROM = "idFrom";
    public static final String COLUMN_NICKNAME = "nickname";
    public static final String COLUMN_PHOTO_URL = "photoUrl";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_ID_REPLY_TO = "idReplyTo";
    public static final String COLUMN_NICKNAME_REPLY = "nicknameReply";
    public static final String COLUMN_PHOTO_URL_REPLY = "photoUrlReply";
    public static final String COLUMN_CONTENT_REPLY = "contentReply";
    public static final String COLUMN_TIMESTAMP_REPLY = "timestampReply";
    public static final String COLUMN_PAYLOAD = "payload";
    public static final String COLUMN_IS_DEBUG_MESSAGE = "isDebugMessage";

    public static final String COLUMN_BANNED = "banned";
    public static final String COLUMN_LOCAL_KEY = "localKey";

    /**
     * Projection for getCursorSortByDate; readers should look columns up by name.
     */
    public static final String[] COLUMNS_FOR_CURSOR = {COLUMN_ID, COLUMN_LOCAL_KEY, COLUMN_CREATED_DATE, COLUMN_ID_FROM, COLUMN_NICKNAME, COLUMN_PHOTO_URL, COLUMN_CONTENT, COLUMN_TIMESTAMP, COLUMN_ID_REPLY_TO, COLUMN_NICKNAME_REPLY, COLUMN_PHOTO_URL_REPLY, COLUMN_CONTENT_REPLY, COLUMN_TIMESTAMP_REPLY, COLUMN_PAYLOAD, COLUMN_IS_DEBUG_MESSAGE};

    private static final String _TABLE_NAME = "chat";

    private static final String DATABASE_NAME = "chat.db";
    /**
     * Passed to the helper, which compares it with the version of the database on the device.
     */
    private static final int DATABASE_VERSION = 3;

    private final OpenHelper openHelper;
    /**
     * Opened once in the constructor and shared by every method until close.
     */
    private final SQLiteDatabase db;

    public DbChat(Context context) {
        this.openHelper = new OpenHelper(context);
        this.db = openHelper.getWritableDatabase();
    }

    /**
     * Closes both the helper and the connection; the instance cannot be used afterwards.
     */
    public void close() {
        Out.d("Closing community database.");
        openHelper.close();
        db.close();
    }

    ////// Delete ////////////////////////////////////////////////
    private void deleteAll() {
        db.delete(_TABLE_NAME, null, null);
    }

    public void deleteById(int id) {
        db.delete(_TABLE_NAME, COLUMN_ID + " = ?", new String[]{Integer.toString(id)});
    }

    /**
     * If several rows share the key, all of them are deleted.
     */
    public void deleteByLocalKey(String localKey) {
        db.delete(_TABLE_NAME, DbChat.COLUMN_LOCAL_KEY + " = ?", new String[]{localKey});
    }

    public Cursor getCursorSortByDate(boolean ascending) {
        // Rows with the same created_date come back in no defined order.
        return db.query(_TABLE_NAME, COLUMNS_FOR_CURSOR, null, null, null, null, COLUMN_CREATED_DATE + (ascending ? " asc" : " desc"));
    }

    ////// Insert ////////////////////////////////////////////////
    public long insert(ChatMessage msg) {

        // Null fields are left out, so their columns take the table's defaults instead of an
        // explicit null.
        ContentValues values = new ContentValues();

        //localKey
        values.put(COLUMN_LOCAL_KEY, msg.getLocalKey());

        //created_date
        values.put(COLUMN_CREATED_DATE, DateUtil.getNowForSql());

        //idFrom
        if (msg.getIdFrom() != null) {
            values.put(COLUMN_ID_FROM, msg.getIdFrom());
        }

        //nickname
        if (msg.getNickname() != null) {
            values.put(COLUMN_NICKNAME, msg.getNickname());
        }

        //photoUrl
        if (msg.getPhotoUrl() != null) {
            values.put(COLUMN_PHOTO_URL, msg.getPhotoUrl());
        }

        //content
        if (msg.getContent() != null) {
            values.put(COLUMN_CONTENT, msg.getContent());
        }

        //timestamp
        if (msg.getTimestamp() != null) {
            // Dates are stored as text from DateUtil.formatForSql, not as numbers.
            values.put(COLUMN_TIMESTAMP, DateUtil.formatForSql(msg.getTimestamp()));
        }

        //idReplyTo
        if (msg.getIdReplyTo() != null) {
            values.put(COLUMN_ID_REPLY_TO, msg.getIdReplyTo());
        }

        //nicknameReply
        if (msg.getNicknameReply() != null) {
            values.put(COLUMN_NICKNAME_REPLY, msg.getNicknameReply());
        }

        //photoUrlReply
        if (msg.getPhotoUrlReply() != null) {
            values.put(COLUMN_PHOTO_URL_REPLY, msg.getPhotoUrlReply());
        }

        //contentReply
        if (msg.getContentReply() != null) {
            values.put(COLUMN_CONTENT_REPLY, msg.getContentReply());
        }

        //timestampReply
        if (msg.getTimestampReply() != null) {
            values.put(COLUMN_TIMESTAMP_REPLY, DateUtil.formatForSql(msg.getTimestampReply()));
        }

        //payload
        if (msg.getPayload() != null) {
            values.put(COLUMN_PAYLOAD, msg.getPayload());
        }

        //isDebugMessage
        values.put(COLUMN_IS_DEBUG_MESSAGE, msg.getIsDebugMessage() ? 1 : 0);

        // Returns the new row id, or -1 if SQLite could not insert the row.
        return db.insert(_TABLE_NAME, null, values);
    }

    /**
     * Takes its name and version from DbChat's constants; the null argument means the default
     * cursor factory.
     */
    private static class OpenHelper extends SQLiteAssetHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
    }
}
