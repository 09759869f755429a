/*
 * migrate hands its column list to addColumns, which UserTables reuses. Each entry pairs a table
 * name with a column definition for ALTER TABLE ADD COLUMN.
 */
package com.dordavia.sling.dao;

import android.database.sqlite.SQLiteDatabase;

import com.common.framework.logging.Logger;

/**
 * Brings the product tables (catalogue, category, product, chapter, topic) of an older database to
 * the current columns.
 */
public class ProductTables {

    private static final String[][] COLUMNS = {
            {"catalogue", "sortKey INTEGER DEFAULT 0"},
            {"category", "sortKey INTEGER DEFAULT 0"},
            {"product", "sortKey INTEGER DEFAULT 0"},
            {"product", "productStatus INTEGER"},
            {"chapter", "sortKey INTEGER DEFAULT 0"},
            {"topic", "sortKey INTEGER DEFAULT 0"},
    };

    public static void migrate(SQLiteDatabase db) {
        addColumns(db, COLUMNS);
    }

    /** Adds each column; one that already exists is logged and skipped. */
    static void addColumns(SQLiteDatabase db, String[][] columns) {
        for (String[] column : columns) {
            try {
                // For example, the second product entry runs ALTER TABLE product ADD COLUMN
                // productStatus INTEGER. SQLite rejects a column that already exists, and the
                // catch lets a rerun go on to the next entry.
                db.execSQL("ALTER TABLE " + column[0] + " ADD COLUMN " + column[1]);
            } catch (Exception e) {
                Logger.log(3, "ProductTables", "addColumns : " + column[0] + " : " + e.getMessage());
            }
        }
    }
}
