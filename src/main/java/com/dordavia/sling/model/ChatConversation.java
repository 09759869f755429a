/*
 * Holds one stored chat message as a plain value: its ids, sender and receiver, text, correction
 * data, media references and statuses.
 */
package com.dordavia.sling.model;

/**
 * A row of the chat_conversation table (a message of a bot or tutor session).
 */
public class ChatConversation {

    private long _id;
    private long sessionId;
    private long timestamp;
    private long msgId;
    private int chatFrom;
    private String fromId;
    private String toId;
    private int type;
    private int correctIncorrectStatus;
    private String updateActionString;
    private String chatText;
    private String mediaPath;
    private long mediaResourceId;
    private String mediaResourcePath;
    private int status;
    private int mediaStatus;

    /**
     * Parameters follow the field order exactly. Swapping two neighbours of the same type, such as
     * the longs or the ints, still compiles, so callers must keep this order.
     */
    public ChatConversation(long _id, long sessionId, long timestamp, long msgId, int chatFrom, String fromId,
                            String toId, int type, int correctIncorrectStatus, String updateActionString,
                            String chatText, String mediaPath, long mediaResourceId, String mediaResourcePath,
                            int status, int mediaStatus) {
        this._id = _id;
        this.sessionId = sessionId;
        this.timestamp = timestamp;
        this.msgId = msgId;
        this.chatFrom = chatFrom;
        this.fromId = fromId;
        this.toId = toId;
        this.type = type;
        this.correctIncorrectStatus = correctIncorrectStatus;
        // updateActionString holds the JSON text that Conversation parses into a correction.
        this.updateActionString = updateActionString;
        this.chatText = chatText;
        this.mediaPath = mediaPath;
        this.mediaResourceId = mediaResourceId;
        this.mediaResourcePath = mediaResourcePath;
        this.status = status;
        this.mediaStatus = mediaStatus;
    }
}
