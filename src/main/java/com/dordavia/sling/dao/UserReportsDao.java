/*
 * Stores per-session report rows in the user_reports table and reads them back keyed by topic.
 * toContentValues and fromCursor map between UserReports and the table's columns. saveReport
 * writes with replace, and getAllReports joins to topic and chapter to keep only the current
 * product. migrateForUserReports rebuilds the table from an older layout in a fixed order: it
 * renames user_reports, creates the new table, copies each old row through cursorToContentValues,
 * then drops the renamed copy.
 */
package com.dordavia.sling.dao;

import com.common.framework.logging.Logger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.Preferences;
import com.dordavia.sling.util.StringUtils;
import com.google.gson.JsonObject;

import java.util.HashMap;

public class UserReportsDao extends BaseDao {

	private static ContentValues toContentValues(UserReports userReport) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("userName", userReport.getUserName());
		contentValues.put("sessionId", userReport.getSessionId());
		contentValues.put("sessionType", userReport.getSessionType());
		contentValues.put("reportTS", userReport.getReportTS());
		contentValues.put("topicId", userReport.getTopicId());
		contentValues.put("rightCount", userReport.getRightCount());
		contentValues.put("wrongCount", userReport.getWrongCount());
		contentValues.put("rightCountNormalized", userReport.getRightCountNormalized());
		
		return contentValues;
	}
	
	/**
	 * The column names must match those written by toContentValues and created in
	 * migrateForUserReports.
	 */
	private static UserReports fromCursor(Cursor cursor){
		
		return new UserReports(
				cursor.getString(cursor.getColumnIndex("userName")),
				cursor.getInt(cursor.getColumnIndex("topicId")),
				cursor.getLong(cursor.getColumnIndex("sessionId")),
				cursor.getInt(cursor.getColumnIndex("sessionType")),
				cursor.getInt(cursor.getColumnIndex("rightCount")),
				cursor.getInt(cursor.getColumnIndex("wrongCount")),
				cursor.getFloat(cursor.getColumnIndex("rightCountNormalized")),
				cursor.getLong(cursor.getColumnIndex("reportTS"))
				);
	}
	
	/**
	 * Returns the current user's reports for the product id stored under CURRENT_PRODUCT_ID, which
	 * defaults to -1, and excludes sessionType 2. Rows whose rightCountNormalized is -1, the value
	 * the migration assigns to "NA", are left out. The map is keyed by topicId, so when two
	 * sessions share a topic the row read later replaces the earlier one. When nothing matches,
	 * the result is an empty map, not null.
	 */
	public HashMap<Integer, UserReports> getAllReports(){

		HashMap<Integer, UserReports> usersReports = new HashMap<Integer, UserReports>();
        int courseId = Preferences.getInstance().getInt("CURRENT_PRODUCT_ID", -1);
        String query = "SELECT user_reports.* FROM user_reports, topic, chapter" + " " +
                "WHERE " + "user_reports.userName =?" + " " +
                " AND user_reports.topicId = topic.trendId" + " " +
                "AND topic.chapterId = chapter.chapterId" + " " +
                "AND " + "productId = " + courseId + " " +
                "AND sessionType != 2";
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(UserManager.getInstance().getSelfUserName())});

		if (cursor != null) {
			if (cursor.moveToFirst()) {
                usersReports = new HashMap<Integer, UserReports>();
				do{

                    UserReports userReports = fromCursor(cursor);
                    if(userReports.getRightCountNormalized() != -1)
					    usersReports.put(userReports.getTopicId(), userReports);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return usersReports;
	}
	
	/**
	 * replace inserts the row, first deleting any row that conflicts under the UNIQUE (userName,
	 * sessionId) constraint created in migrateForUserReports. Returns true unless the write failed
	 * with -1.
	 */
	public boolean saveReport(UserReports userReport){
		return db.replace("user_reports", null, toContentValues(userReport)) != -1;
	}
	
	public static void migrateForUserReports(SQLiteDatabase db){

		//Renaming current table
		String renameTableQuery = "ALTER TABLE user_reports RENAME TO " + 
					"tempReports";
		// A rename failure is logged and the migration continues with the next step.
		try {
			db.execSQL(renameTableQuery);
			Logger.log(4, "UserReportsData", "migrateForUserReports : user_reports Original table renamed : ");
		} catch (Exception e) {
			Logger.log(6, "UserReportsData", "migrateForUserReports : user_reports Original table rename failed:" + e.getMessage());
		}

		try {
			//Creating new table
			String createUserReportsTable = "CREATE TABLE IF NOT EXISTS user_reports ( "
					+ "userName TEXT  , "
					+ "sessionId long  , "
					+ "sessionType INTEGER  , "
					+ "reportTS long  , "
					+ "topicId INTEGER  , "
					+ "rightCount INTEGER  DEFAULT 0 , "
					+ "wrongCount INTEGER  DEFAULT 0 , "
					+ "rightCountNormalized REAL  DEFAULT 0 , "
					+ " UNIQUE  (userName , sessionId)"
					+ ");";

			db.execSQL(createUserReportsTable);
			Logger.log(4, "UserReportsData", "migrateForUserReports : user_reports Created new table : ");
		} catch (Exception e) {
			Logger.log(6, "UserReportsData", "migrateForUserReports : user_reports Created new table failed :" + e.getMessage());
		}

		ContentValues userReportValues;
		String selectQuery = "SELECT * FROM " + "tempReports";
		// Reads every row of the renamed table and copies it into the new one. A row that fails to
		// convert is logged and skipped.
		Cursor cursor = db.rawQuery(selectQuery, null);
		int insertedRows = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				Logger.log(4, "UserReportsData", "migrateForUserReports :  user_reports Old table rows : " + cursor.getCount());

				do {

					try {
						userReportValues = cursorToContentValues(cursor);

						// insert returns -1 on failure, for example when the UNIQUE constraint
						// rejects a second row with the same userName and sessionId. Such rows are
						// not counted in insertedRows.
						long newRowAdded = db.insert("user_reports", null, userReportValues);
						if (newRowAdded != -1) {
							insertedRows += 1;
						}
					} catch (Exception e) {
						Logger.log(6, "UserReportsData", "migrateForUserReports : user_reports Error in getting user_reports row : " + e.getMessage());
					}
				} while (cursor.moveToNext());

				Logger.log(4, "UserReportsData", "migrateForUserReports : user_reports new table rows added : " + insertedRows);
			}
			cursor.close();

			// The renamed table is dropped only when the select returned a cursor, and only after
			// all of its rows have been processed.
			String dropTableQuery = "DROP TABLE " + "tempReports";
			try {
				db.execSQL(dropTableQuery);
				Logger.log(6, "UserReportsData", "migrateForUserReports : Dropping tempReports table succeeded :");
			} catch (Exception e) {
				Logger.log(3, "UserReportsData", "migrateForUserReports Error Dropping tempReports table");
			}
		} else {
			Logger.log(3, "UserReportsData", "migrateForUserReports Error getting settings JSON object");
		}
	}

	/**
	 * Copies the identifying columns unchanged and derives the three counts from the old
	 * reportsJson column. When fromJson returns null, rightCount, wrongCount and
	 * rightCountNormalized all stay 0.
	 */
	private static ContentValues cursorToContentValues(Cursor cursor) {

		int rightCount = 0, wrongCount = 0;
		float rightCountNormalized = 0f;

		ContentValues contentValues = new ContentValues();
		contentValues.put("userName", cursor.getString(cursor.getColumnIndex("userName")));
		contentValues.put("sessionId", cursor.getLong(cursor.getColumnIndex("sessionId")));
		contentValues.put("sessionType", cursor.getInt(cursor.getColumnIndex("sessionType")));
		contentValues.put("reportTS", cursor.getLong(cursor.getColumnIndex("reportTS")));
		contentValues.put("topicId", cursor.getInt(cursor.getColumnIndex("topicId")));

		String json = cursor.getString(cursor.getColumnIndex("reportsJson"));
		JsonObject reportsJson = JsonUtils.fromJson(json, JsonObject.class);

		if(reportsJson != null){
			rightCount = reportsJson.get("rightAnswersCount").getAsInt();
			wrongCount = reportsJson.get("wrongAnswersCount").getAsInt();
			// The normalised value is read as a string: "NA" becomes -1, an empty string keeps 0,
			// and any other text is parsed, so "0.75" gives 0.75f.
			String rightAnswersCountNormalised = reportsJson.get("rightAnswersCountNormalised").getAsString();

			if(StringUtils.isNotEmpty(rightAnswersCountNormalised)){
				if(rightAnswersCountNormalised.equals("NA")){
					rightCountNormalized = -1f;
				}else {
					rightCountNormalized = Float.valueOf(rightAnswersCountNormalised);
				}
			}
		}
		contentValues.put("rightCount", rightCount);
		contentValues.put("wrongCount", wrongCount);
		contentValues.put("rightCountNormalized", rightCountNormalized);

		return contentValues;
	}
}
