/*
 * Keeps chat messages in a local SQLite database that SQLiteAssetHelper opens, copying it from the
 * app's assets. Each row holds the message id, sender id, channel and debug flag in their own
 * columns for filtering, plus the full MessageDto as JSON. Reads rebuild messages from that JSON
 * and add SQLite's rowid. getAllSortByDate filters and sorts rows, removes duplicate ids from both
 * the result and the table, and narrows to replies in memory. insert, update and the delete
 * methods each catch their own failures and return -1.
 */
package com.torrazo.models.message.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selnerix.Debug;
import com.selnerix.Out;
import com.torrazo.models.Json;
import com.torrazo.models.message.MessageDto;
import com.torrazo.models.message.MessageJson;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatLocalDatabase {
    private final static String _className = "ChatLocalDatabase";

    private static class OpenHelper extends SQLiteAssetHelper {
        OpenHelper(Context context) {
            super(context, _DATABASE_NAME, null, _DATABASE_VERSION);
        }
    }

    /**
     * Stays null if opening fails; each method that touches it then throws NullPointerException
     * into its own catch and returns an empty list or -1.
     */
    private SQLiteDatabase _db;

    private final OpenHelper _openHelper;

    public ChatLocalDatabase(Context context) {
        _openHelper = new OpenHelper(context);
        try {
            _db = _openHelper.getWritableDatabase();
        } catch (Exception ex) {
            Debug.ex(ex);
            Out.d("Opening community database failed.");
        }

        Out.d("Opening community database.");
    }

    public void close() {
        Out.d("Closing community database.");
        _openHelper.close();
    }

    public List<MessageDto> getAllSortByDate(String channel, String idFrom, String idReply, boolean orderAscendingByTimestamp, boolean showDebugMessages) {
        List<MessageDto> result = new ArrayList<>();

        try {
            List<String> conditions = new ArrayList<>();
            List<String> args = new ArrayList<>();

            // Each condition with a ? placeholder adds its argument in the same order, since
            // rawQuery binds arguments by position; the debug condition has no placeholder and
            // adds none.
            if (channel != null) {
                conditions.add(_COLUMN_ID_CHANNEL + " = ?");
                args.add(channel);
            }
            if (showDebugMessages == false) {
                // Rows with no value in the debug column count as normal messages, which matches
                // insert leaving that column unset when the flag is absent.
                conditions.add("(" + _COLUMN_ID_IS_DEBUG_MESSAGE + " is null or " + _COLUMN_ID_IS_DEBUG_MESSAGE + " == 0)");
            }
            if (idFrom != null) {
                conditions.add(_COLUMN_ID_FROM + " = ?");
                args.add(idFrom);
            }

            // The rowid is selected under the alias rowId so _fromCursor can copy it into the
            // message for deleteByRowId.
            String sql = "select *, " + _TABLE_NAME + ".rowid as " + _COLUMN_ROW_ID + " from " + _TABLE_NAME + " ";
            if (conditions.size() > 0) {
                sql = "select *, " + _TABLE_NAME + ".rowid as " + _COLUMN_ROW_ID + " from " + _TABLE_NAME + " ";
                sql += " where ";
                for (int i = 0; i < conditions.size(); i++) {
                    String condition = conditions.get(i);
                    if (i > 0) {
                        sql += " and ";
                    }
                    sql += " " + condition + " ";
                }
            }
            // Sorts by the message id column; the flag only picks ascending or descending. Sorting
            // by id puts equal ids next to each other for the duplicate check below.
            sql += " order by " + _COLUMN_ID + " " + (orderAscendingByTimestamp ? " asc" : " desc");

            Cursor cursor = _db.rawQuery(sql, args.toArray(new String[0]));
            while (cursor.moveToNext()) {
                MessageDto messageDto = this._fromCursor(cursor);
                if (messageDto == null) {
                    continue;
                }
                result.add(messageDto);
            }
            cursor.close();
        } catch (Exception ex) {
            Debug.ex(ex);
        }

        List<MessageDto> listDuplicates = new ArrayList<>();
        List<MessageDto> listRemovedDueToReplies = new ArrayList<>();
        // Duplicates are found by comparing each id with the previous one. Example: ids 5, 5, 7
        // mark the second 5, which is removed from the list and deleted from the table by its
        // rowid, while the first stays.
        if (result.size() > 0) {
            long idLastMessage = -1;
            for (MessageDto messageDto : result) {
                messageDto.isComingFrom = "loc";
                if (idLastMessage == messageDto.getId()) {
                    listDuplicates.add(messageDto);
                }
                idLastMessage = messageDto.getId();

                // Reply filtering runs after the duplicate check, so a duplicate is still deleted
                // from the table even when it would be filtered out; a null idReply keeps every
                // message.
                if (idReply != null) {
                    if (idReply.equals(messageDto.getIdReply()) == false) {
                        listRemovedDueToReplies.add(messageDto);
                    }
                }
            }

            // Removal runs in separate loops because removing inside the for-each above would
            // throw ConcurrentModificationException; remove matches the exact instance, since
            // MessageDto does not override equals.
            for (MessageDto messageDto : listDuplicates) {
                Debug.d("getAllSortByDate removed duplicate " + messageDto.getId());
                result.remove(messageDto);
                deleteByRowId(messageDto.getRowId());
            }

            for (MessageDto messageDto : listRemovedDueToReplies) {
                result.remove(messageDto);
            }
        }

        return result;
    }

    /**
     * A row whose JSON fails to parse yields null and is skipped by the caller. The rowId goes
     * into the parsed map, so it becomes part of the message and of its JSON if the message is
     * written back.
     */
    private MessageDto _fromCursor(Cursor cursor) {
        String mapInnerAsString = cursor.getString(cursor.getColumnIndex(_COLUMN_ID_JSON));

        Map<String, Object> mapInner;
        try {
            mapInner = Json.getMap(mapInnerAsString);
        } catch (Exception ex) {
            Debug.ex("_fromCursor.mapInnerAsString: " + mapInnerAsString, ex);
            return null;
        }
        mapInner.put(MessageJson.rowId, cursor.getLong(cursor.getColumnIndex(_COLUMN_ROW_ID)));

        return new MessageDto(mapInner);
    }

    /**
     * @return row id
     */
    public long insert(MessageDto userMessageDto) {

        try {
            ContentValues cv = new ContentValues();
            // Getters return null for missing keys, and ContentValues then stores SQL NULL in that
            // column.
            cv.put(_COLUMN_ID, userMessageDto.getId());
            cv.put(_COLUMN_ID_FROM, userMessageDto.getIdFrom());
            cv.put(_COLUMN_ID_CHANNEL, userMessageDto.getChannel());
            cv.put(_COLUMN_ID_JSON, userMessageDto.toJsonString());

            // The debug flag column is only set when the message carries the flag.
            Integer isDebugMessageInteger = null;
            if (userMessageDto.getIsDebugMessageViaFlagYesNull() != null) {
                isDebugMessageInteger = userMessageDto.getIsDebugMessageViaFlagYesNull() ? 1 : 0;
            }
            if (isDebugMessageInteger != null) {
                cv.put(_COLUMN_ID_IS_DEBUG_MESSAGE, isDebugMessageInteger);
            }

            // Returns the new rowid, or -1 when SQLite rejects the row or an exception is caught.
            long result = _db.insert(_TABLE_NAME, null, cv);

            return result;
        } catch (Exception ex) {
            Debug.ex(_className + ".insert failed messageDto: " + userMessageDto, ex);
            return -1;
        }
    }

    /**
     * @return Number of rows affected
     */
    public int update(MessageDto userMessageDto) {
        Debug.d("update " + userMessageDto.toString());
        try {
            ContentValues cv = new ContentValues();
            // Only the JSON and the debug column change; the id, sender and channel columns keep
            // their inserted values.
            cv.put(_COLUMN_ID_JSON, userMessageDto.toJsonString());

            // The debug flag column is only set when the message carries the flag.
            Integer isDebugMessageInteger = null;
            if (userMessageDto.getIsDebugMessageViaFlagYesNull() != null) {
                isDebugMessageInteger = userMessageDto.getIsDebugMessageViaFlagYesNull() ? 1 : 0;
            }
            if (isDebugMessageInteger != null) {
                cv.put(_COLUMN_ID_IS_DEBUG_MESSAGE, isDebugMessageInteger);
            }

            // Matches on the message id, not the rowid, so every row with that id is updated.
            return _db.update(_TABLE_NAME, cv, _COLUMN_ID + " = ?", new String[]{userMessageDto.getId() + ""});

        } catch (Exception ex) {
            Debug.ex(_className + ".update failed messageDto: " + userMessageDto, ex);
            return -1;
        }
    }

    /**
     * @return Number of rows affected
     */
    public int deleteByRowId(long rowid) {
        try {
            // Expects a rowid as read back under rowId by getAllSortByDate.
            return _db.delete(_TABLE_NAME, _COLUMN_ROW_ID + " = ?", new String[]{rowid + ""});
        } catch (Exception ex) {
            Debug.ex(_className + ".deleteByRowId failed.", ex);
            return -1;
        }
    }

    public int deleteAllDebug() {
        Debug.d("deleteAllDebug");
        try {
            // A null where clause deletes every row in the table, debug or not.
            return _db.delete(_TABLE_NAME, null, null);
        } catch (Exception ex) {
            Debug.ex(_className + ".deleteAllDebug failed.", ex);
            return -1;
        }
    }

    public void onLogout() {
        // Only closes the helper; stored messages stay in the database file.
        this.close();
    }

    private static final String _DATABASE_NAME = "chat_user_content.db";
    private static final String _TABLE_NAME = "chat";
    /**
     * Passed to SQLiteAssetHelper as the schema version of the bundled database.
     */
    private static final int _DATABASE_VERSION = 3;
    private static final String _COLUMN_ROW_ID = "rowId";
    private static final String _COLUMN_ID = "id";
    private static final String _COLUMN_ID_FROM = "idFrom";
    private static final String _COLUMN_ID_CHANNEL = "channel";
    private static final String _COLUMN_ID_JSON = "json";
    private static final String _COLUMN_ID_IS_DEBUG_MESSAGE = "isDebugMessage";
}
