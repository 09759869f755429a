/*
 * Maps UtterUser objects to and from rows of the "user" table. loadAll reads every row into a map
 * keyed by id, and save writes one user with replace. toContentValues and fromCursor hold the
 * column mapping and are static so the migration can reuse them. migrateUserTable renames the old
 * table to tempUser and creates the new schema keyed by id. It then copies each old row using
 * fromCursorWithName, which takes the id from a "name" column, and finally drops the temp table.
 */
package com.dordavia.sling.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.common.framework.logging.Logger;
import com.dordavia.sling.model.UtterUser;

import java.util.HashMap;

public class UserDao extends BaseDao{
	
	public UserDao(){
	}
	
	/**
	 * Returns an empty map, never null, when the table is empty or the cursor is null. If two rows
	 * share an id, the later one overwrites the earlier one in the map.
	 */
	public HashMap<String, UtterUser> loadAll(){
		HashMap<String, UtterUser> users = new HashMap<>();
		Cursor cursor = db.query(false, "user", null, null, null, null, null, null, null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				do{
					UtterUser u = fromCursor(cursor);
					users.put(u.getId(), u);
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		return users;
	}
	
	public boolean save(UtterUser u){
		// replace keys on the id PRIMARY KEY of the migrated schema, so saving a user again
		// overwrites their row instead of adding one.
		long res =db.replace("user", null, toContentValues(u));
		return res != -1;
	}
	
	public static ContentValues toContentValues(UtterUser u) {
		ContentValues vals = new ContentValues();
		vals.put("id" , u.getId());
		vals.put("fullName" , u.getFullName());
		vals.put("presence", u.getPresence());
		vals.put("email" , u.getUserEmail());
		vals.put("role", u.getUserRole());
		vals.put("statusMessage", u.getStatusMessage());
		vals.put("contactNo" , u.getContactNo());
		vals.put("rating" , u.getRating());
		// The boolean is stored as 1 or 0, which fromCursor turns back into a boolean by testing >
		// 0.
		vals.put("isProfileFetched" , u.isProfileFetched());
		vals.put("profilePicPath" , u.getProfilePhotoPath());
		vals.put("countryISOCode", u.getCountryISOCode());
		vals.put("displayName" , u.getDisplayName());
		return vals;
	}
	
	public static UtterUser fromCursor(Cursor c)
	{
		// Reads only the row the cursor is on and never moves it, so callers such as loadAll do
		// the iteration.
		UtterUser u = new UtterUser(c.getString(c.getColumnIndex("id")), 
				c.getString(c.getColumnIndex("fullName")), 
				c.getInt(c.getColumnIndex("presence")),
				c.getString(c.getColumnIndex("email")),
				c.getString(c.getColumnIndex("role")),
				c.getString(c.getColumnIndex("statusMessage")),
				c.getString(c.getColumnIndex("contactNo")),
				c.getFloat(c.getColumnIndex("rating")),
				c.getInt(c.getColumnIndex("isProfileFetched"))>0,
				c.getString(c.getColumnIndex("profilePicPath")),
				c.getString(c.getColumnIndex("countryISOCode")),
				c.getString(c.getColumnIndex("displayName")));

		return u;
	}

	public static UtterUser fromCursorWithName(Cursor c) {
		// Same mapping as fromCursor, except the id comes from the "name" column of the rows read
		// from tempUser during migration.
		UtterUser u = new UtterUser(c.getString(c.getColumnIndex("name")),
				c.getString(c.getColumnIndex("fullName")),
				c.getInt(c.getColumnIndex("presence")),
				c.getString(c.getColumnIndex("email")),
				c.getString(c.getColumnIndex("role")),
				c.getString(c.getColumnIndex("statusMessage")),
				c.getString(c.getColumnIndex("contactNo")),
				c.getFloat(c.getColumnIndex("rating")),
				c.getInt(c.getColumnIndex("isProfileFetched"))>0,
				c.getString(c.getColumnIndex("profilePicPath")),
				c.getString(c.getColumnIndex("countryISOCode")),
				c.getString(c.getColumnIndex("displayName")));

		return u;
	}

	public static void migrateUserTable(SQLiteDatabase database) {

		String originalTableName = "user";
		String tempTableName = "tempUser";

		try {
			// Moves the old rows aside so "user" can be recreated with the new columns; a failure
			// is only logged.
			database.execSQL("ALTER TABLE " + originalTableName + " RENAME TO " + tempTableName);
			Logger.log(3, "UserData", "migrateUserTable : Original table renamed : ");
		} catch (Exception e) {
			Logger.log(6, "UserData", "migrateUserTable : Original table rename failed:" + e
					.getMessage());
		}

		try {
			// create user table
			String TABLE_CREATE_SQL = "CREATE TABLE " + originalTableName + " ("
					+ "    id TEXT PRIMARY KEY,"
                    + "    displayName TEXT,"  // the name which is used for display
                    + "    fullName TEXT," // full name
					+ "    contactNo TEXT,"
					+ "    email TEXT,"
					+ "    role TEXT,"
					+ "    presence NUMERIC,"
					+ "    countryISOCode TEXT,"
					+ "    statusMessage TEXT,"
					+ "    rating NUMERIC,"
                    + "    isProfileFetched NUMERIC,"
                    + "    profilePicPath TEXT"
					+ ");";
			database.execSQL(TABLE_CREATE_SQL);
			Logger.log(3, "UserData", "migrateUserTable : Created new table : ");
		} catch (Exception e) {
			Logger.log(6, "UserData", "migrateUserTable : Created new table failed :" + e
					.getMessage());
		}

		Cursor cursor = database.rawQuery("SELECT * FROM " + tempTableName, null);
		if (cursor != null) {
			// The do-while below runs only when getCount is above zero, so an empty old table
			// copies nothing.
			cursor.moveToFirst();
			int count = 0, oldCount = 0;
			if (cursor.getCount() > 0) {
				oldCount = cursor.getCount();
				Logger.log(3, "UserData", "migrateUserTable : old table row count : " + oldCount);
			do {
				// Each row has its own try, so a failing row is logged and dumped while the loop
				// continues. count tallies only successful inserts: 10 old rows with one failure
				// give 9.
				try {
						final UtterUser utterUser = UserDao.fromCursorWithName(cursor);
						long result = database.insert(originalTableName, null, UserDao.toContentValues(utterUser));
						if(result != -1) {
							count++;
						}
				} catch (Exception e) {
					Logger.log(3, "UserData", "migrateUserTable : error inserting value : ");
					DatabaseUtils.dumpCurrentRow(cursor);
				}
			} while (cursor.moveToNext());

			Logger.log(3, "UserData", "migrateUserTable : new table rows added : " + count);
			}
			cursor.close();
		}
		try {
			// The temp table is dropped whether or not every row was copied, so rows that failed
			// to insert are not kept.
			database.execSQL("DROP TABLE " + tempTableName);
			Logger.log(6, "UserData", "migrateUserTable : Dropping temp table succeeded :");
		} catch (Exception e) {
			Logger.log(6, "UserData", "migrateUserTable : Dropping temp table failed  :" + e.getMessage());
		}
	}
}
