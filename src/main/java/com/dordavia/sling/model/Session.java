/*
 * Holds a session's id, participant names, trend name, timestamp and rating as fixed values set in
 * the constructor and read through getters. SessionManager keeps one of these as the active
 * session.
 */
package com.dordavia.sling.model;

/**
 * A tutoring session of the signed-in user: a row of the session table.
 */
public class Session {

    private long sessionId;
    private String studentName;
    private String tutorName;
    private String trendName;
    private long timestamp;
    private int rating;

    /**
     * The three names are all strings, so student, tutor and trend must be passed in this order.
     */
    public Session(long sessionId, String studentName, String tutorName, String trendName, long timestamp, int rating) {
        this.sessionId = sessionId;
        this.studentName = studentName;
        this.tutorName = tutorName;
        this.trendName = trendName;
        this.timestamp = timestamp;
        this.rating = rating;
    }

    public long getSessionId() {
        return sessionId;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getTutorName() {
        return tutorName;
    }

    public String getTrendName() {
        return trendName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getRating() {
        return rating;
    }
}
