/*
 * Represents one progress row, built either fresh when a topic starts or from a cursor when it is
 * read back. The start constructor leaves progressStatus, the completion time stamp and both text
 * columns at their defaults (0 or null). Only the completion time stamp can change afterwards,
 * through its setter.
 */
package com.dordavia.sling.model;

import android.database.Cursor;

/**
 * A row of the user_bot_script table: a user's progress on one bot script.
 */
public class UserBotScript {

    private String userName;
    private String scriptName;
    private int topicId;
    private int progressStatus;
    /**
     * Both time stamps are longs stored as given. The start constructor takes its time from the
     * caller and does not read the clock.
     */
    private long botStartedTimeStamp;
    private long botCompletionTimeStamp;
    private String resumableBubbles;
    private String filesDownloaded;

    /** A topic the user starts now. */
    public UserBotScript(String userName, String scriptName, int topicId, long botStartedTimeStamp) {
        this.userName = userName;
        this.scriptName = scriptName;
        this.topicId = topicId;
        this.botStartedTimeStamp = botStartedTimeStamp;
    }

    /**
     * Reads the cursor's current row by column name, so the cursor must already sit on a row and
     * the query must select all eight columns. A missing column makes getColumnIndex return -1
     * instead of a usable index.
     */
    public UserBotScript(Cursor cursor) {
        userName = cursor.getString(cursor.getColumnIndex("userName"));
        scriptName = cursor.getString(cursor.getColumnIndex("scriptName"));
        topicId = cursor.getInt(cursor.getColumnIndex("topicId"));
        progressStatus = cursor.getInt(cursor.getColumnIndex("progressStatus"));
        botStartedTimeStamp = cursor.getLong(cursor.getColumnIndex("botStartedTimeStamp"));
        botCompletionTimeStamp = cursor.getLong(cursor.getColumnIndex("botCompletionTimeStamp"));
        resumableBubbles = cursor.getString(cursor.getColumnIndex("resumableBubbles"));
        filesDownloaded = cursor.getString(cursor.getColumnIndex("filesDownloaded"));
    }

    public String getUsername() {
        return userName;
    }

    public String getScriptName() {
        return scriptName;
    }

    public int getTopicId() {
        return topicId;
    }

    /** 1 started, 3 completed. */
    public int getProgressStatus() {
        return progressStatus;
    }

    public long getBotStartedTimeStamp() {
        return botStartedTimeStamp;
    }

    public long getBotCompletionTimeStamp() {
        return botCompletionTimeStamp;
    }

    public void setBotCompletionTimeStamp(long botCompletionTimeStamp) {
        this.botCompletionTimeStamp = botCompletionTimeStamp;
    }

    public String getResumableBubbles() {
        return resumableBubbles;
    }

    public String getFilesDownloaded() {
        return filesDownloaded;
    }
}
