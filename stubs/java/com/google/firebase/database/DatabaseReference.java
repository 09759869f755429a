// Stand-in for the Firebase Realtime Database SDK: a location in FirebaseDatabase's in-process tree.
package com.google.firebase.database;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DatabaseReference {

    private static final Gson gson = new Gson();
    private static long lastPushTime;
    private static int pushCount;

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** A child location; the path may hold several keys separated by "/". */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<String>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                childPath.add(key);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    /** A child with a new key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        long now = System.currentTimeMillis();
        synchronized (DatabaseReference.class) {
            pushCount = now == lastPushTime ? pushCount + 1 : 0;
            lastPushTime = now;
            // The key is a dash, the 13-digit millisecond time and a 4-digit counter, unlike the
            // SDK's random-suffixed push id: time 1234 and the third push in that millisecond give
            // -00000000012340002.
            return child(String.format(Locale.US, "-%013d%04d", now, pushCount));
        }
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Not in the SDK: the value here at once, for the server side (backend replacement) in this process. */
    public DataSnapshot snapshot() {
        return new DataSnapshot(database.get(path));
    }

    /** The tree is local, so every location is always in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    /** Writes a value (a bean, map, list, string, number or boolean); null removes the location. */
    public void setValue(Object value) {
        database.set(path, value == null ? null : gson.toJsonTree(value));
    }

    /** Writes each value at its path relative to this location. */
    public void updateChildren(Map<String, Object> update) {
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            // Each entry is a separate write with its own round of listener calls, unlike the
            // SDK's single atomic update.
            child(entry.getKey()).setValue(entry.getValue());
        }
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }
}
