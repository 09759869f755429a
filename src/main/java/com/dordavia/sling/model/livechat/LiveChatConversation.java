/*
 * Holds one message as a mutable bean: most fields have setters, so a message can be filled in
 * field by field and its mediaStatus updated as an upload moves on. The sender id is written
 * through setFromUser and read only by isMine.
 */
package com.dordavia.sling.model.livechat;

import com.dordavia.sling.dao.UserManager;

/**
 * One message of a live chat. type: 1 text, 2 audio, 3 image, 4 video, 5 other media;
 * mediaStatus: 1 failed, 2 uploading, 3 uploaded.
 */
public class LiveChatConversation {

    private String id;
    private String fromUser;
    private String fromUserName;
    private String text;
    private int type;
    private String mediaPath;
    private String mediaResource;
    /**
     * Holds one of the media status codes listed above. setMediaStatus does not check the range,
     * so it accepts any int.
     */
    private int mediaStatus;
    private long duration;
    private long timestamp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public int getMediaStatus() {
        return mediaStatus;
    }

    public void setMediaStatus(int mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Compares the sender with UserManager's current user name by exact equality, read on every
     * call, so the result follows whoever is signed in at that moment. A null sender is never
     * counted as mine.
     */
    public boolean isMine() {
        return fromUser != null && fromUser.equals(UserManager.getInstance().getSelfUserName());
    }
}
