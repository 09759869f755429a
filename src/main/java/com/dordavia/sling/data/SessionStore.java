package com.dordavia.sling.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.model.Session;

import java.util.ArrayList;

/**
 * The live tutoring sessions of the session table. The seed table has only session_id and
 * student_id; the partner, topic, time and rating columns are added here when missing.
 */
public class SessionStore {

    private static final String[] COLUMNS = {"tutor_id", "trend_name", "timestamp", "rating"};
    /**
     * Paired by index with COLUMNS, so both arrays must keep the same length and order.
     */
    private static final String[] TYPES = {"TEXT", "TEXT", "INTEGER", "INTEGER DEFAULT 0"};

    private static SessionStore instance;

    private MasterDatabase db = MasterDatabase.getInstance();

    private SessionStore() {
        ArrayList<String> present = new ArrayList<String>();
        // Each table_info row describes one column, and its name field holds the column name.
        Cursor cursor = db.rawQuery("PRAGMA table_info(session)", null);
        while (cursor.moveToNext()) {
            present.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        for (int i = 0; i < COLUMNS.length; i++) {
            // Only missing columns are added, so the check can run on every process start. Rows
            // that existed before get NULL in the new columns, or 0 for rating.
            if (!present.contains(COLUMNS[i])) {
                db.execSql("ALTER TABLE session ADD COLUMN " + COLUMNS[i] + " " + TYPES[i]);
            }
        }
    }

    public static synchronized SessionStore getInstance() {
        if (instance == null) {
            instance = new SessionStore();
        }
        return instance;
    }

    public void saveSession(Session session) {
        ContentValues values = new ContentValues();
        values.put("session_id", session.getSessionId());
        // student_id and tutor_id hold the user names given by the Session, which getSessions
        // compares with its userName.
        values.put("student_id", session.getStudentName());
        values.put("tutor_id", session.getTutorName());
        values.put("trend_name", session.getTrendName());
        values.put("timestamp", session.getTimestamp());
        values.put("rating", session.getRating());
        db.replace("session", null, values);
    }

    /** Null when no session has this id. */
    public Session getSession(long sessionId) {
        ArrayList<Session> sessions = query("session_id = ?", String.valueOf(sessionId));
        // Only the first row, the newest by query's order, is returned when several share the id.
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    /** The sessions the user took part in, as learner or tutor, newest first. */
    public ArrayList<Session> getSessions(String userName) {
        return query("student_id = ? OR tutor_id = ?", userName, userName);
    }

    public void saveRating(long sessionId, int rating) {
        ContentValues values = new ContentValues();
        values.put("rating", rating);
        // An unknown id updates no row and adds none.
        db.updateRows("session", values, "session_id = ?", new String[]{String.valueOf(sessionId)});
    }

    private ArrayList<Session> query(String selection, String... args) {
        ArrayList<Session> sessions = new ArrayList<Session>();
        // A tie in timestamp puts the higher session id first. For example, (id 5, time 100), (id
        // 7, time 100) and (id 3, time 200) come out as 3, 7, 5.
        Cursor cursor = db.query(false, "session", null, selection, args, null, null, "timestamp DESC, session_id DESC", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                sessions.add(new Session(cursor.getLong(cursor.getColumnIndex("session_id")),
                        cursor.getString(cursor.getColumnIndex("student_id")),
                        cursor.getString(cursor.getColumnIndex("tutor_id")),
                        cursor.getString(cursor.getColumnIndex("trend_name")),
                        cursor.getLong(cursor.getColumnIndex("timestamp")),
                        cursor.getInt(cursor.getColumnIndex("rating"))));
            }
            cursor.close();
        }
        return sessions;
    }
}
