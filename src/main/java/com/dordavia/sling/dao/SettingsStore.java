/*
 * Stores settings as string key/value rows in the "setting" table through the inherited db handle:
 * getSetting reads one value, putSetting writes one with replace, and deleteSetting removes one.
 * migrateSettingsTable converts an older layout, in which one row's "settings" column held every
 * setting as a JSON object, into one row per key. It renames the old table to tempSetting, creates
 * the keyed table, copies each JSON entry into it as a row and then drops the temp table. Rename,
 * create and drop failures are only logged, so the method carries on past them.
 */
package com.dordavia.sling.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.common.framework.logging.Logger;
import com.dordavia.sling.util.JsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

public class SettingsStore extends BaseDao {

    public SettingsStore() {

    }

    /**
     * Gets settings from the settings store if present
     *
     * @return null if no such setting exists
     */
    public String getSetting(String key) {
        String value = null;
        // The key is bound as a parameter and only the first matching row is read. A missing key
        // or a null cursor leaves value null, and the cursor is closed before returning.
        Cursor cursor = db.query(false, "setting", new String[]{"settings_value"}, "? = settings_key", new String[]{key}, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex("settings_value"));
            }
            cursor.close();
        }
        return value;
    }

    /**
     * Puts settings in the settings store.
     */
    public boolean putSetting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("settings_key", key);
        values.put("settings_value", value);
        // replace first removes any row whose settings_key clashes under the PRIMARY KEY that
        // migrateSettingsTable creates. So putSetting("a","1") followed by putSetting("a","2")
        // leaves one row holding "2"; the result is false only when replace returns -1.
        return db.replace("setting", null, values) != -1;
    }

    public boolean deleteSetting(String key) {
        // Deletes the row for key; as in putSetting, false is returned only when the call returns
        // -1.
        return db.delete("setting", "?= settings_key", new String[]{key}) != -1;
    }

    public static void migrateSettingsTable(SQLiteDatabase database)
    {
        String originalTableName = "setting";
        String tempTableName = "tempSetting";

        try {
            // Renaming the old table frees the name "setting" for the keyed layout. A failure is
            // only logged, so the steps below still run.
            database.execSQL("ALTER TABLE " + originalTableName + " RENAME TO " + tempTableName);
            Logger.log(4, "SettingsData", "migrateForSettingsOptimization : " + originalTableName + " Original table renamed : ");
        } catch (Exception e) {
            Logger.log(6, "SettingsData", "migrateForSettingsOptimization : " + originalTableName + " Original table rename failed:" + e
                    .getMessage());
        }

        try {
            // IF NOT EXISTS makes this a no-op when the rename failed and the old table still
            // holds the name.
            database.execSQL("CREATE TABLE IF NOT EXISTS " + originalTableName +
                " ( settings_key TEXT  PRIMARY KEY  , settings_value TEXT );");
            Logger.log(4, "SettingsData", "migrateForSettingsOptimization : " + originalTableName + " Created new table : ");
        } catch (Exception e) {
            Logger.log(6, "SettingsData", "migrateForSettingsOptimization : " + originalTableName + " Created new table failed :" + e
                    .getMessage());
        }

        Cursor cursor = database.rawQuery("SELECT * FROM " + tempTableName, null);
        if (cursor != null) {
            JsonObject settingsJsonObject = null;

            // Only the first row of the old table is read; its "settings" column is parsed as one
            // JSON object that carries every setting.
            if (cursor.moveToFirst()) {
                final String SETTINGS_KEY="settings";
                String settingsJSON = cursor.getString(cursor.getColumnIndex(SETTINGS_KEY));
                settingsJsonObject = JsonUtils.fromJson(settingsJSON, JsonObject.class);
            }
            
            cursor.close();

            // settingsJsonObject stays null when the old table has no rows, and then nothing is
            // copied.
            if (settingsJsonObject != null) {
                final Set<Map.Entry<String, JsonElement>> entries = settingsJsonObject.entrySet();

                // Go through each row of setting json object and put it back in the new table.
                for (Map.Entry<String, JsonElement> entry : entries) {
                    Logger.log(3, "SettingsData", "migrateForSettingsOptimization  Key | " + entry.getKey() +
                            " | Value : " + entry.getValue().getAsString() + "\n");

                    ContentValues values = new ContentValues();
                    values.put("settings_key", entry.getKey());
                    // Each value is stored as the string from getAsString, so a JSON number 5
                    // becomes the text "5".
                    values.put("settings_value", entry.getValue().getAsString());
                    long rowId = database.replace(originalTableName, null, values);

                    Logger.log(3, "SettingsData", "migrateForSettingsOptimization replace | " + (rowId != -1));

                }
            }
            // Drop temporary settings table.
            final String DROP_TEMP_TABLE_SQL = "DROP TABLE " + tempTableName;
            try {
                // The temp table is dropped once copying ends; this step is reached only when the
                // query returned a cursor.
                database.execSQL(DROP_TEMP_TABLE_SQL);
                Logger.log(6, "SettingsData", "migrateForSettingsOptimization : Dropping " + tempTableName + " table succeeded :");
            } catch (Exception e) {
                Logger.log(3, "SettingsData", "migrateForSettingsOptimization Error Dropping " + tempTableName + " table");
            }

        } else {
            Logger.log(3, "SettingsData", "migrateForSettingsOptimization Error getting settings JSON object");
        }
    }
}
