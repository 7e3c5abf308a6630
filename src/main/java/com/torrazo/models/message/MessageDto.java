/*
 * Holds one chat or stats message as a string-keyed map, the same shape it has as JSON, with typed
 * getters and setters over fixed keys from MessageJson. Getters return null when a key is missing
 * or maps to null and otherwise cast the stored value, so a value of another type throws
 * ClassCastException. ChatLocalDatabase builds instances from stored JSON and writes them back
 * through toJsonString. isComingFrom sits outside the map and is never serialized.
 */
package com.torrazo.models.message;

import android.content.Context;

import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.userstats.UserStats;
import com.torrazo.Global;
import com.torrazo.models.Json;

import java.util.HashMap;
import java.util.Map;

public class MessageDto {

    static String debugString = "debug666";

    //region Member variables

    Map<String, Object> _map = new HashMap<>();

    /**
     * This is a temporary variable, which is not part of the json.
     * It is not saved or shared with the user. Just used for temporary debug purposes.
     */
    public String isComingFrom;

    //endregion

    //region Constructors & Init

    public MessageDto() {}

    /**
     * Copies the entries into this object's own map, so later puts on the argument map do not
     * reach it; the values themselves are shared.
     */
    public MessageDto(Map<String, Object> map) {
        this();
        _map.putAll(map);
    }

    //endregion

    //region Get & set

    public Object getFromMap(String key) {
        return _map.get(key);
    }

    /**
     * Returns the value previously stored under the key, or null, as Map.put does.
     */
    public Object setToMap(String key, Object value) {
        return _map.put(key, value);
    }

    public Long getType() {
        Long result = _getLong(MessageJson.type);
        return result;
    }

    public void setType(Long type) {
        _map.put(MessageJson.type, type);
    }

    public Long getRowId() {
        return _getLong(MessageJson.rowId);
    }

    public Long getId() {
        return _getLong(MessageJson.id);
    }

    public void setId(Long id) {
        _map.put(MessageJson.id, id);
    }

    public String getIdFrom() {
        String result = _getString(MessageJson.idFrom);
        return result;
    }

    public void setIdFrom(String idFrom) {
        _map.put(MessageJson.idFrom, idFrom);
    }

    public String getNickname() {
        return _getString(MessageJson.nickname);
    }

    public String getPhotoUrl() {
        return _getString(MessageJson.photoUrl);
    }

    public String getContent() {
        String result = _getString(MessageJson.content);
        return result;
    }

    public void setContent(String content) {
        _map.put(MessageJson.content, content);
    }

    public Long getTimestamp() {
        // Goes through the generic _get, so the cast to Long happens here; a stored Integer or
        // Double throws.
        return (Long) _get(MessageJson.timestamp);
    }

    public String getServerDate() {
        return (String) _get(MessageJson.serverDate);
    }

    public void setServerDate(String serverDate) {
        _map.put(MessageJson.serverDate, serverDate);
    }

    public String getIdReply() {
        return _getString(MessageJson.idReply);
    }

    public String getNicknameReply() {
        return _getString(MessageJson.nicknameReply);
    }

    public String getPhotoUrlReply() {
        return _getString(MessageJson.photoUrlReply);
    }

    public String getContentReply() {
        return _getString(MessageJson.contentReply);
    }

    public Long getTimestampReply() {
        return _getLong(MessageJson.timestampReply);
    }

    public String getServerDateReply() {
        return _getString(MessageJson.serverDateReply);
    }

    public void setServerDateReply(String serverDate) {
        _map.put(MessageJson.serverDateReply, serverDate);
    }

    /**
     * Three outcomes: null when the key is missing or null, true for any positive number, false
     * otherwise. Example: 1 gives true, while 0 and -1 give false.
     */
    public Boolean getIsDebugMessageViaFlagYesNull() {
        if (_map.containsKey(MessageJson.isDebugMessage) == false) {
            return null;
        }
        Long flagAsLong = (Long) _get(MessageJson.isDebugMessage);
        if (flagAsLong == null) {
            return null;
        }
        return flagAsLong > 0;
    }

    /**
     * Treats an absent flag as not debug.
     */
    public Boolean getIsDebugMessageViaFlagNoNull() {
        Boolean isDebug = getIsDebugMessageViaFlagYesNull();
        if (isDebug == null) { return false; }
        return isDebug;
    }

    public void setIsDebugMessage(Long flag) {
        _map.put(MessageJson.isDebugMessage, flag);
    }

    public String getChannel() {
        return _getString(MessageJson.channel);
    }

    /**
     * Returns the live map, not a copy; changes made through it change this message and its JSON.
     */
    public Map<String, Object> getMap() {
        return _map;
    }
    //endregion

    //region Json

    public String toJsonString() {
        return Json.toJson(_map);
    }

    //endregion

    //region Public methods

    public void addUserStats(Context context, Global global, ICommunicationWithFragments iCommunicationWithFragments) {
        // Converting the stats to JSON and back yields a plain map of JSON values to merge; stats
        // keys that match existing message keys overwrite them.
        String userStatsJson = Json.toJson(UserStats.getUserStats(context, global));
        Map<String, Object> mapUserStats = Json.getMap(userStatsJson);
        _map.putAll(mapUserStats);
    }

    //endregion

    //region Map access

    /**
     * @return null if json property is missing.
     */
    public Long _getLong(String propertyName) {
        // An explicit null value also gives null; a non-Long value throws ClassCastException.
        if (_map.containsKey(propertyName) == false) {
            return null;
        }
        Object object = _map.get(propertyName);
        if (object == null) {
            return null;
        }
        Long result = (Long) object;
        result.longValue();
        return result;
    }

    public String _getString(String name) {
        if (_map.containsKey(name) == false) {
            return null;
        }
        Object object = _map.get(name);
        if (object == null) {
            return null;
        }
        String result = (String)object;
        return result;
    }

    public Boolean _getBoolean(String name) {
        if (_map.containsKey(name) == false) {
            return null;
        }
        Object object = _map.get(name);
        if (object == null) {
            return null;
        }
        Boolean result = (Boolean) object;
        return result;
    }

    /**
     * Unchecked generic cast: no type is checked here, and a wrong type only fails where the
     * caller assigns the result.
     */
    public <T> T _get(String propertyName) {
        if (_map.containsKey(propertyName) == false) {
            return null;
        }
        Object object = _map.get(propertyName);
        if (object == null) {
            return null;
        }
        T result = (T)object;
        return result;
    }

    //endregion

    //region Override methods

    @Override
    public String toString() {
        // Serializes only the map, so isComingFrom does not appear.
        return Json.toString(_map);
    }

    //endregion
}
