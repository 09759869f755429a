/*
 * Keeps each user's progress through a bot script in the user_bot_script table, where a row is
 * found by its userName and scriptName pair rather than by _id. save creates the table if needed,
 * then asks getSessionId whether the pair exists and inserts a new row or updates the existing
 * one. markStarted and markCompleted write a status along with a subset of fields, and findScript
 * reads a row back into a UserBotScript. The count methods count a user's rows for topics other
 * than the one given, and delete also removes the script from BotScriptCache.
 */
package com.dordavia.sling.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.UserBotScript;
import com.dordavia.sling.util.StringUtils;

public class UserBotScriptDao extends BaseDao {
    public UserBotScriptDao(){

    }

    /**
     * Upserts by user and script name. The first save for a pair inserts a row with a new
     * sessionId and the current time as botStartedTimeStamp; later saves update the other fields
     * and leave those two untouched.
     */
    public void save(UserBotScript userBotScript){
        String TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS user_bot_script ( "
                + "_id integer primary key autoincrement  , "
                + "sessionId INTEGER  , "
                + "userName TEXT  , "
                + "scriptName TEXT  , "
                + "topicId INTEGER  , "
                + "progressStatus INTEGER  , "
                + "botStartedTimeStamp INTEGER  , "
                + "botCompletionTimeStamp INTEGER  , "
                + "resetsCount INTEGER  , "
                + "resumableBubbles TEXT  , "
                + "filesDownloaded TEXT"
                + " );";

        // Among the methods here, only save creates the table.
        db.execSql(TABLE_CREATE_SQL);

        ContentValues values = new ContentValues();
        values.put("userName", userBotScript.getUsername());
        values.put("scriptName" , userBotScript.getScriptName());
        values.put("topicId", userBotScript.getTopicId());
        values.put("progressStatus" , userBotScript.getProgressStatus());
        values.put("botCompletionTimeStamp" , userBotScript.getBotCompletionTimeStamp());
        values.put("resumableBubbles" , userBotScript.getResumableBubbles());
        values.put("filesDownloaded" , userBotScript.getFilesDownloaded());

        // getSessionId returns -1 when no row matches the pair, which selects the insert path.
        final long sessionId = getSessionId(userBotScript);
        if(sessionId == -1) {
            values.put("sessionId", StringUtils.generateUniqueId());
            values.put("botStartedTimeStamp" , System.currentTimeMillis());
            db.insert("user_bot_script", null, values);
        }
        else {
            String whereClause = "userName=? and scriptName=? ";
            String selectionArgs[] = {userBotScript.getUsername(),userBotScript.getScriptName()};
            // The update matches by userName and scriptName, not _id, so every row with that pair
            // gets the same values.
            db.updateRows("user_bot_script", values, whereClause ,selectionArgs );
        }

    }


    /**
     * Reads sessionId from the first distinct row that matches the pair. It returns -1 when no row
     * matches or the cursor is null.
     */
    public long getSessionId(UserBotScript userBotScript){
        long value = -1;
        String column[] = {"sessionId"};
        String whereClause = "userName=? and scriptName=? ";
        String selectionArgs[] = {userBotScript.getUsername(),userBotScript.getScriptName()};
        Cursor cursor = db.query(true,"user_bot_script",column,whereClause, selectionArgs , null , null , null , null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getLong(cursor.getColumnIndex("sessionId"));
            }
            cursor.close();
        }
        return value;
    }
    public UserBotScript findScript(String username , String scriptName){
        UserBotScript userBotScript = null;
        Cursor cursor = null;


        String whereClause = "userName=? and scriptName=? ";
        String selectionArgs[] = {username,scriptName};
        // Null columns select every column, so UserBotScript can build itself from the cursor
        // positioned on the first match. No match leaves the result null.
        cursor = db.query(true,"user_bot_script",null,whereClause, selectionArgs , null , null , null , null);

        if (cursor != null) {

        	if (cursor.moveToFirst()) {
        		userBotScript = new UserBotScript(cursor);
        	}
            cursor.close();
        }
        return userBotScript;
    }
    /**
     * Only updates an existing row: unlike markStarted it has no insert path, and it leaves
     * botStartedTimeStamp unchanged.
     */
    public void markCompleted(UserBotScript userBotScript){
    	String whereClause = "userName=? and scriptName=? ";
		String selectionArgs[] = {userBotScript.getUsername(),userBotScript.getScriptName()};
		
		ContentValues values = new ContentValues();
		values.put("userName", userBotScript.getUsername());
		values.put("scriptName" , userBotScript.getScriptName());
		values.put("topicId", userBotScript.getTopicId());
		// The status is set to 3 whatever the object's own progressStatus holds.
		values.put("progressStatus" , 3);
		values.put("botCompletionTimeStamp" , userBotScript.getBotCompletionTimeStamp());
		values.put("resumableBubbles" , userBotScript.getResumableBubbles());
		// files downloaded are not updated here
		
		
		db.updateRows("user_bot_script", values, whereClause, selectionArgs);
		
    }
    public void delete(UserBotScript userBotScript){
    	// The cached copy is removed before the row is deleted, so the cache is cleared even if no
    	// row matches.
    	BotScriptCache.getInstance().removeScript(userBotScript);
    	String whereClause = "userName=? and scriptName=? ";
		String selectionArgs[] = {userBotScript.getUsername(),userBotScript.getScriptName()};
		db.delete("user_bot_script", whereClause, selectionArgs);
    }
    /**
     * Sets progressStatus to 1 and takes botStartedTimeStamp from the object rather than the
     * clock, unlike the insert in save. An insert here stores no completion time and no
     * filesDownloaded.
     */
    public void markStarted(UserBotScript userBotScript){
    	String whereClause = "userName=? and scriptName=? ";
		String selectionArgs[] = {userBotScript.getUsername(),userBotScript.getScriptName()};
		
		ContentValues values = new ContentValues();
		values.put("userName", userBotScript.getUsername());
		values.put("scriptName" , userBotScript.getScriptName());
		values.put("topicId", userBotScript.getTopicId());
		values.put("progressStatus" , 1);
		values.put("botStartedTimeStamp" , userBotScript	.getBotStartedTimeStamp());
		values.put("resumableBubbles" , userBotScript.getResumableBubbles());
		
		final long sessionId = getSessionId(userBotScript);
		if(sessionId == -1) {
		    values.put("sessionId", StringUtils.generateUniqueId());
		    db.insert("user_bot_script",null,values);
		}
		else{
		    db.updateRows("user_bot_script", values, whereClause, selectionArgs);
		}
    }

    /**
     * True when the user has any row for a different topic. For example, with rows for topics 2
     * and 5 and topicId 5, the topic-2 row matches and the result is true.
     */
    public boolean hasOtherTopics(String username, int topicId) {
        String whereClause = "userName=? and topicId!=? ";
        String selectionArgs[] = {username, topicId + ""};
        Cursor cursor = db.query(false, "user_bot_script", null, whereClause, selectionArgs, null, null, null, null);

        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count > 0;
        }
        return false;
    }

    public int countStarted(String username, int topicId) {
        String whereClause = "userName=? and " +
                "topicId!=? and " + "botStartedTimeStamp!=?";
        String selectionArgs[] = {username, topicId + "", "0"};
        Cursor cursor = db.query(false, "user_bot_script", null, whereClause, selectionArgs, null, null, null, null);

        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        return 0;
    }

    public int countCompleted(String username, int topicId) {
        String whereClause = "userName=? and " +
                "topicId!=? and " + "botCompletionTimeStamp!=?";
        String selectionArgs[] = {username, topicId + "", "0"};
        Cursor cursor = db.query(false, "user_bot_script", null, whereClause, selectionArgs, null, null, null, null);

        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        return 0;
    }
}
