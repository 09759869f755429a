/*
 * Calls goOnline on the default Firebase Realtime Database instance so its connection is open
 * before reads and writes.
 */
package com.dordavia.sling.util;

import com.google.firebase.database.FirebaseDatabase;

/**
 * Set-up before the remote configuration database is used.
 */
public class SyncUtils {

    /** Brings the database connection online (it may have been taken offline). */
    public static void prepare() {
        FirebaseDatabase.getInstance().goOnline();
    }
}
