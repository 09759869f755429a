/*
 * Uses ProductTables.addColumns, so an existing column is logged and skipped in the same way.
 */
package com.dordavia.sling.dao;

import android.database.sqlite.SQLiteDatabase;

/**
 * Brings the per-user tables (user_catalogue, user_prefs, device_progress_tracker_response) of an
 * older database to the current columns.
 */
public class UserTables {

    /**
     * Under SQLite's affinity rules, the type long gets NUMERIC affinity, which still stores whole
     * numbers as integers.
     */
    private static final String[][] COLUMNS = {
            {"user_catalogue", "isCatalogueLocked INTEGER DEFAULT 1"},
            {"user_prefs", "catalogueDataTS long DEFAULT 0"},
            {"user_prefs", "translationLanguagePos INTEGER DEFAULT -1"},
            {"device_progress_tracker_response", "sessionId long"},
    };

    public static void migrate(SQLiteDatabase db) {
        ProductTables.addColumns(db, COLUMNS);
    }
}
