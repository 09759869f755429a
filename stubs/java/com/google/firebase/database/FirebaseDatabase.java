// Stand-in for the Firebase Realtime Database SDK (com.google.firebase:firebase-database, not served):
// one in-process JSON tree, seeded from /stubs/firebase_seed.json, with value listeners that are
// called on the main thread once when attached and again whenever the value under their path changes.
// goOnline hands listeners the value they have not had yet (a delivery that never ran, as when a
// test's main looper is reset before it ran).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private JsonObject root = new JsonObject();
    private final List<Registration> registrations = new ArrayList<Registration>();

    private FirebaseDatabase() {
        try (InputStreamReader in = new InputStreamReader(
                FirebaseDatabase.class.getResourceAsStream("/stubs/firebase_seed.json"), "UTF-8")) {
            root = JsonParser.parseReader(in).getAsJsonObject();
        } catch (Exception e) {
            android.util.Log.e("FirebaseDatabase", "seed not loaded: " + e);
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** There is one tree whatever the database URL. */
    public static FirebaseDatabase getInstance(String url) {
        return getInstance();
    }

    /** The tree lives as long as the process; there is nothing to persist or connect. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public synchronized void goOnline() {
        for (Registration registration : registrations) {
            deliver(registration);
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    synchronized JsonElement get(List<String> path) {
        JsonElement node = root;
        for (String key : path) {
            if (node == null || !node.isJsonObject()) {
                return null;
            }
            node = node.getAsJsonObject().get(key);
        }
        return node == null || node.isJsonNull() ? null : node.deepCopy();
    }

    /** Writes (or with null removes) the value at path, then tells the listeners whose value changed. */
    void set(List<String> path, JsonElement value) {
        synchronized (this) {
            if (path.isEmpty()) {
                // A value at the root that is not an object empties the tree, whereas the SDK
                // would store that value.
                root = value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
            } else {
                put(root, path, 0, value);
            }
            for (Registration registration : registrations) {
                if (isPrefix(registration.path, path) || isPrefix(path, registration.path)) {
                    deliver(registration);
                }
            }
        }
    }

    /** Returns whether parent became empty (Firebase keeps no empty nodes). */
    private static boolean put(JsonObject parent, List<String> path, int index, JsonElement value) {
        String key = path.get(index);
        if (index == path.size() - 1) {
            if (value == null || value.isJsonNull()) {
                parent.remove(key);
            } else {
                parent.add(key, value);
            }
        } else {
            JsonElement child = parent.get(key);
            if (child == null || !child.isJsonObject()) {
                if (value == null || value.isJsonNull()) {
                    return parent.size() == 0;
                }
                child = new JsonObject();
                parent.add(key, child);
            }
            if (put(child.getAsJsonObject(), path, index + 1, value)) {
                parent.remove(key);
            }
        }
        return parent.size() == 0;
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    synchronized void addListener(List<String> path, ValueEventListener listener) {
        Registration registration = new Registration(path, listener);
        registrations.add(registration);
        deliver(registration);
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).listener == listener && registrations.get(i).path.equals(path)) {
                registrations.remove(i);
            }
        }
    }

    /** Posts the value under the listener's path; it is handed on unless the listener has it already. */
    private void deliver(final Registration registration) {
        final JsonElement value = get(registration.path);
        final String json = String.valueOf(value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    if (!registrations.contains(registration) || json.equals(registration.deliveredJson)) {
                        return;
                    }
                    registration.deliveredJson = json;
                }
                // onCancelled is never called here, whereas the SDK calls it when the server
                // refuses a read, for instance under security rules.
                registration.listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    private static class Registration {
        final List<String> path;
        final ValueEventListener listener;
        /** The value last handed to the listener; null before the first. */
        String deliveredJson;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
