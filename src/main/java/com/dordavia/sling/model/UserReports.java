/*
 * Holds one immutable report row. The constructor sets all eight fields in one call and there are
 * no setters, so a changed result needs a new object.
 */
package com.dordavia.sling.model;

/**
 * A row of the user_reports table: the result of one test session on a topic.
 */
public class UserReports {

    private String userName;
    private int topicId;
    private long sessionId;
    private int sessionType;
    private int rightCount;
    private int wrongCount;
    /**
     * Stored exactly as the caller computed it; this class never derives it from rightCount and
     * wrongCount or checks that they agree.
     */
    private float rightCountNormalized;
    private long reportTS;

    /**
     * Argument order matters here: rightCount comes before wrongCount and both are plain ints, so
     * swapping them compiles without any error.
     */
    public UserReports(String userName, int topicId, long sessionId, int sessionType, int rightCount,
                       int wrongCount, float rightCountNormalized, long reportTS) {
        this.userName = userName;
        this.topicId = topicId;
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.rightCount = rightCount;
        this.wrongCount = wrongCount;
        this.rightCountNormalized = rightCountNormalized;
        this.reportTS = reportTS;
    }

    public String getUserName() {
        return userName;
    }

    public int getTopicId() {
        return topicId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getSessionType() {
        return sessionType;
    }

    public int getRightCount() {
        return rightCount;
    }

    public int getWrongCount() {
        return wrongCount;
    }

    public float getRightCountNormalized() {
        return rightCountNormalized;
    }

    public long getReportTS() {
        return reportTS;
    }
}
