/*
 * Holds one chat message: sender id, nickname, photo, text, a server-set time, an optional copy of
 * the message it replies to, a payload and a debug flag. Its local key comes from hashing sender,
 * current time and text. The public no-argument constructor and get/set pairs give it the bean
 * shape that Firestore's object mapping reads and writes. DbChat.insert copies each getter into a
 * column.
 */
package com.raltarex.chat;

import com.selnerix.CodecUtil;
import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

public class ChatMessage {

    private String idFrom;
    String isComingFrom;

    private String nickname;
    private String photoUrl;
    private String content;
    @ServerTimestamp private Date timestamp;

    /**
     * Identifies the message on this device; DbChat stores it and can delete rows by it.
     */
    private String localKey;

    //replyingTo
    private String idReplyTo;
    private String nicknameReply;
    private String photoUrlReply;
    private String contentReply;
    /**
     * Only the full constructor and the setter set this; the reply constructor leaves it null.
     */
    private Date timestampReply;

    private String payload;

    /**
     * Stored by DbChat as 1 or 0.
     */
    private boolean isDebugMessage;

    /**
     * Used when mapping a stored document back to an object; localKey stays null here unless set
     * afterwards.
     */
    public ChatMessage() {
    }

    public ChatMessage(String idFrom, String nickname, String photoUrl, String content) {
        this.idFrom = idFrom;
        this.nickname = nickname;
        this.photoUrl = photoUrl;
        this.content = content;
        // Must come after idFrom and content are set, because createLocalKey reads them; called
        // earlier it would hash "null" for both.
        this.localKey = createLocalKey();
    }

    /**
     * When replyChatMessage is null the four reply fields stay null, so a plain message and a
     * reply share this constructor.
     */
    public ChatMessage(String idFrom, String nickname, String photoUrl, String content, ChatMessage replyChatMessage, String payload) {
        this.idFrom = idFrom;
        this.nickname = nickname;
        this.photoUrl = photoUrl;
        this.content = content;
        this.payload = payload;

        //reply
        if (replyChatMessage != null) {
            this.idReplyTo = replyChatMessage.idFrom;
            this.nicknameReply = replyChatMessage.nickname;
            this.photoUrlReply = replyChatMessage.photoUrl;
            this.contentReply = replyChatMessage.content;
        }

        // Last for the same reason as in the simpler constructor: the key depends on idFrom and
        // content.
        this.localKey = createLocalKey();
    }

    /**
     * Takes every field, so a message can be rebuilt field by field, for example from a stored
     * row.
     */
    public ChatMessage(
            String localKey,
            String idFrom, String nickname, String photoUrl, String content, Date timestamp,
            String idReplyTo, String nicknameReply, String photoUrlReply, String contentReply, Date timestampReply,
            String payload,
            boolean isDebugMessage) {

        this.idFrom = idFrom;
        this.nickname = nickname;
        this.photoUrl = photoUrl;
        this.content = content;
        this.timestamp = timestamp;
        this.payload = payload;

        //reply
        this.idReplyTo = idReplyTo;
        this.nicknameReply = nicknameReply;
        this.photoUrlReply = photoUrlReply;
        this.contentReply = contentReply;
        this.timestampReply = timestampReply;

        this.isDebugMessage = isDebugMessage;

        // A null key gets a fresh one, so every object made here ends up with a key.
        this.localKey = (localKey == null) ? createLocalKey() : localKey; //not always provided
    }

    public String getIdFrom() {
        return idFrom;
    }

    public void setIdFrom(String idFrom) {
        this.idFrom = idFrom;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String text) {
        this.content = text;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getLocalKey() {
        return localKey;
    }

    public void setLocalKey(String localKey) {
        this.localKey = localKey;
    }

    //replyingTo
    public String getIdReplyTo() {
        return idReplyTo;
    }

    public void setIdReplyTo(String idReplyTo) {
        this.idReplyTo = idReplyTo;
    }

    public String getNicknameReply() {
        return nicknameReply;
    }

    public void setNicknameReply(String nicknameReply) {
        this.nicknameReply = nicknameReply;
    }

    public String getPhotoUrlReply() {
        return photoUrlReply;
    }

    public void setPhotoUrlReply(String photoUrlReply) {
        this.photoUrlReply = photoUrlReply;
    }

    public String getContentReply() {
        return contentReply;
    }

    public void setContentReply(String contentReply) {
        this.contentReply = contentReply;
    }

    public Date getTimestampReply() {
        return timestampReply;
    }

    public void setTimestampReply(Date timestampReply) {
        this.timestampReply = timestampReply;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * The getter name makes the bean property "isDebugMessage", matching the field.
     */
    public boolean getIsDebugMessage() {
        return isDebugMessage;
    }

    public void setIsDebugMessage(boolean debugMessage) {
        isDebugMessage = debugMessage;
    }

    /**
     * Builds the input as idFrom, a space, the current Date's toString and content, and passes it
     * to CodecUtil.getSha1Hex; for idFrom "u1" and content "hi" the input is "u1 <date text>hi".
     * Date.toString only goes down to seconds, so two such messages in the same second give the
     * same input.
     */
    public String createLocalKey() {
        return CodecUtil.getSha1Hex(idFrom + " " + new Date() + content);
    }

    @Override
    public String toString() {
        // Leaves out photoUrl, photoUrlReply and payload.
        return "localKey " + localKey
                + " idFrom " + idFrom
                + " nickname " + nickname
                + " content " + content
                + " timestamp " + timestamp
                + " idReplyTo " + idReplyTo
                + " nicknameReply " + nicknameReply
                + " contentReply " + contentReply
                + " timestampReply " + timestampReply
                + " isDebugMessage " + isDebugMessage;
    }
}
