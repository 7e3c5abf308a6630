/*
 * Key names of the message map, shared by MessageDto and the stored JSON. The Reply keys carry the
 * same fields for the message being answered. ChatLocalDatabase adds rowId when reading a message.
 * isDebugMessage holds a number, where any positive value marks a debug message.
 */
package com.torrazo.models.message;

public class MessageJson {
    public static final String json = "json";
    public static final String type = "type";
    public static final String rowId = "rowId";
    public static final String id = "id";
    public static final String idFrom = "idFrom";
    public static final String nickname = "nickname";
    public static final String photoUrl = "photoUrl";
    public static final String content = "content";
    public static final String timestamp = "timestamp";
    public static final String serverDate = "serverDate";

    public static final String idReply = "idReply";
    public static final String nicknameReply = "nicknameReply";
    public static final String photoUrlReply = "photoUrlReply";
    public static final String contentReply = "contentReply";
    public static final String timestampReply = "timestampReply";
    public static final String serverDateReply = "serverDateReply";

    public static final String isDebugMessage = "isDebugMessage";
    public static final String channel = "channel";
}
