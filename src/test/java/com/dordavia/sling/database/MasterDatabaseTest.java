/*
 * Checks the database singleton on first start and the helper's upgrade path from schema version
 * 1. The first test expects version 14, seven named tables and a seeded country row. The second
 * writes a version-1 file with old-style settings, user and report rows and opens it through the
 * private nested DatabaseHelper so the upgrade runs. It then checks that each row was carried into
 * the new columns.
 */
package com.dordavia.sling.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MasterDatabaseTest {

    @Test
    public void firstStartBuildsTheSchemaOnTheSeedAndInsertsCountries() {
        SQLiteDatabase db = MasterDatabase.getInstance().getDatabase();

        assertEquals(14, db.getVersion());
        for (String table : new String[]{"user", "session", "chat_conversation", "setting", "country", "topic", "user_reports"}) {
            // The table name is the assertion message, so a failure names the missing table.
            assertEquals(table, 1, count(db, "select count(*) from sqlite_master where type='table' and name=?", table));
        }
        assertEquals(1, count(db, "select count(*) from country where isoCode=? and callingCode='+880'", "BD"));
    }

    @Test
    public void upgradeFromVersion1RunsEveryMigration() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath("old.db");
        // mkdirs creates the databases directory in case the test runner has not made it yet.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE setting (settings TEXT)");
        old.execSQL("INSERT INTO setting VALUES ('{\"SOUND\":\"off\"}')");
        old.execSQL("CREATE TABLE user (name TEXT, fullName TEXT, presence NUMERIC, email TEXT, role TEXT, statusMessage TEXT,"
                + " contactNo TEXT, rating NUMERIC, isProfileFetched NUMERIC, profilePicPath TEXT, countryISOCode TEXT, displayName TEXT)");
        old.execSQL("INSERT INTO user (name, displayName) VALUES ('u1', 'Asha')");
        old.execSQL("CREATE TABLE user_reports (userName TEXT, sessionId long, sessionType INTEGER, reportTS long, topicId INTEGER, reportsJson TEXT)");
        old.execSQL("INSERT INTO user_reports VALUES ('u1', 7, 1, 0, 3,"
                + " '{\"rightAnswersCount\":4,\"wrongAnswersCount\":1,\"rightAnswersCountNormalised\":\"NA\"}')");
        // With version 1 stored, the helper sees an upgrade from 1 to its current version rather
        // than a fresh create.
        old.setVersion(1);
        old.close();

        // Reflection reaches the non-public helper and gives it its own file name, so the shared
        // singleton database is not touched.
        Constructor<?> helperClass = Class.forName("com.dordavia.sling.database.MasterDatabase$DatabaseHelper")
                .getDeclaredConstructor(Context.class, String.class);
        helperClass.setAccessible(true);
        SQLiteDatabase db = ((SQLiteOpenHelper) helperClass.newInstance(context, "old.db")).getWritableDatabase();

        assertEquals(14, db.getVersion());
        // The single JSON settings value must become one key/value row, and the old name column
        // must become id.
        assertEquals(1, count(db, "select count(*) from setting where settings_key=? and settings_value='off'", "SOUND"));
        assertEquals(1, count(db, "select count(*) from user where id=? and displayName='Asha'", "u1"));
        // rightAnswersCount must move to rightCount, and the NA normalised value must become -1.
        assertEquals(1, count(db, "select count(*) from user_reports where userName=? and rightCount=4 and rightCountNormalized=-1", "u1"));
        assertEquals(1, count(db, "select count(*) from country where isoCode=?", "IN"));
        db.close();
    }

    /**
     * Runs a count query with one bound argument and returns the first column of its single row,
     * closing the cursor before returning.
     */
    private static int count(SQLiteDatabase db, String sql, String arg) {
        Cursor cursor = db.rawQuery(sql, new String[]{arg});
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        return n;
    }
}
