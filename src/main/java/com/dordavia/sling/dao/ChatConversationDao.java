/*
 * Reads per-session statistics and rows from the chat_conversation table through the
 * MasterDatabase instance. Most methods run one count(_id) query filtered by session_id plus a
 * type or correctIncorrectStatus value, and return that single integer, or 0 when the cursor is
 * null or empty. Other methods walk every matching row and add up a per-row result: they parse the
 * updateActionString JSON into a Conversation, open the mediaPath with MediaMetadataRetriever, or
 * split chat_text into words. Row readers map each cursor row to a ChatConversation through
 * fromCursor. Each method that opens a cursor closes it before returning.
 */
package com.dordavia.sling.dao;

import com.common.framework.logging.Logger;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;

import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.Conversation;
import com.dordavia.sling.util.DateUtils;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ChatConversationDao {
	/**
	 * Obtained from MasterDatabase.getInstance() when the DAO is constructed, and used by every
	 * query below.
	 */
	protected MasterDatabase db = MasterDatabase.getInstance();
	
	/**
	 * Counts the session's rows whose msg_id is non-zero and whose type is not 5. The session id
	 * is concatenated into the SQL text, not bound as an argument.
	 */
	public int countMessages(long sessionId){

		String queryTemplate =
				"select count(_id) from chat_conversation "+"where msg_id!=0 and type!=5 and session_id="+sessionId;

		Cursor cursor = db.rawQuery(queryTemplate, null);

		int numberOfMessages = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				numberOfMessages = cursor.getInt(0);
			}
			cursor.close();
		}
		return numberOfMessages;
	}
	
	/**
	 * Returns the number of the session's rows with type 1, or 0 if the cursor is null or has no
	 * row. countType2, countType3 and countType4 follow the same pattern for their type values.
	 */
	public int countType1(long sessionId){

		String queryTemplate = 
				"select count(_id) from chat_conversation "+"where "+
				"type=1"+" "+
				"and session_id="+sessionId;

		Cursor cursor = db.rawQuery(queryTemplate, null);

		int numberOfMessages = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				numberOfMessages = cursor.getInt(0);
			}
			cursor.close();
		}
		return numberOfMessages;
	}
	public int countType3(long sessionId){

		String queryTemplate = 
				"select count(_id) from chat_conversation "+
				"where type =3"+
				" and session_id="+sessionId;

		Cursor cursor = db.rawQuery(queryTemplate, null);

		int numberOfMessages = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				numberOfMessages = cursor.getInt(0);
			}
			cursor.close();
		}
		return numberOfMessages;
	}
	public int countType4(long sessionId){

		String queryTemplate =
				"select count(_id) from chat_conversation "+
                        "where type =4"+ " and "+
                        "session_id="+sessionId;

		Cursor cursor = db.rawQuery(queryTemplate, null);

		int numberOfMessages = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				numberOfMessages = cursor.getInt(0);
			}
			cursor.close();
		}
		return numberOfMessages;
	}
	public int countType2(long sessionId){

		String queryTemplate = 
				"select count(_id) from chat_conversation "+
                        "where type=2"+" "+
						"and session_id="+sessionId;

		Cursor cursor = db.rawQuery(queryTemplate, null);

		int numberOfMessages = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				numberOfMessages = cursor.getInt(0);
			}
			cursor.close();
		}
		return numberOfMessages;
	}
	/**
	 * Counts rows with correctIncorrectStatus 1 or 4 as correct. Status 4 rows are counted here
	 * and also on their own by countCorrectionStatus4.
	 */
	public int countCorrectAnswers(long sessionId){
		String query ="select count(_id) from "
				+ "chat_conversation "+"where (correctIncorrectStatus =1" +" "
				+ "or correctIncorrectStatus =4"
				+" ) and session_id="+sessionId;
		
		Cursor cursor = db.rawQuery(query, null);

		int numberOfRightAnswers = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				numberOfRightAnswers = cursor.getInt(0);
			}
			cursor.close();
		}
		return numberOfRightAnswers;
	}
	public int countWrongAnswers(long sessionId){
		// Query to get count of wrong answers.
		String query ="select count(_id) from "
				+ "chat_conversation "+"where correctIncorrectStatus =2" +" and session_id="+sessionId;
		
		Cursor cursor = db.rawQuery(query, null);

		int numberOfWrongAnswers = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				numberOfWrongAnswers = cursor.getInt(0);
			}
			cursor.close();
		}
		return numberOfWrongAnswers;		
	}
	/**
	 * Counts statuses 1, 4 and 2 together. These sets do not overlap, so the result equals
	 * countCorrectAnswers plus countWrongAnswers for the same session: 5 correct and 2 wrong give
	 * 7.
	 */
	public int countAnswered(long sessionId){

		String query ="select count(_id) from "
				+ "chat_conversation "+"where (correctIncorrectStatus =1" +" or "+
				"correctIncorrectStatus =4 "+"or "+
				"correctIncorrectStatus =2) and session_id="+sessionId;
		Cursor cursor = db.rawQuery(query, null);
		int numberOfAnswers = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				numberOfAnswers = cursor.getInt(0);
			}
			cursor.close();
		}
		return numberOfAnswers;		
	}
	
	/**
	 * For the session's rows whose updateActionString is neither empty nor NULL, adds up the size
	 * of the parsed sentence's word list. A row with no sentence or no word list adds 0.
	 */
	public int countCorrectedWords(long sessionId){

		String queryTemplate = 
				"select updateActionString from chat_conversation"+
				" where updateActionString!=" 
				+"\"\"" + " and session_id=" + sessionId;

		Cursor cursor = db.rawQuery(queryTemplate, null);

		int correctedWordCount = 0;
		if(cursor != null){
			if(cursor.moveToFirst()){
				do {

					String updateActionJson = cursor.getString(0);
					int wordCount=0;

					Conversation conversationObject = null;
					try{
						conversationObject = JsonUtils.fromJson(updateActionJson, Conversation.class);
						if(conversationObject.getSentence()!=null && conversationObject.getSentence().getWords()!=null){
							wordCount = conversationObject.getSentence().getWords().size();
						}

						correctedWordCount+=wordCount;

					} catch(JsonSyntaxException jse){
						Logger.log(6,"Exception while parsing string for word correction report"+jse.getMessage());
						// Stops reading at the first row whose JSON fails to parse, so the total
						// covers only earlier rows. For example, rows with 2 words, then bad JSON,
						// then 4 words return 2.
						break;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return correctedWordCount;		
	}



	/**
	 * Counts only correctIncorrectStatus 4 rows, which are a subset of what countCorrectAnswers
	 * returns.
	 */
	public int  countCorrectionStatus4(long sessionId){

		String queryTemplate =
				"select count(_id) from chat_conversation "+
						"where correctIncorrectStatus =4"+
						" and session_id="+sessionId;
		

		Cursor cursor = db.rawQuery(queryTemplate, null);

		int numberOfTranslatedWords = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				numberOfTranslatedWords = cursor.getInt(0);
			}
			cursor.close();
		}
		return numberOfTranslatedWords;
	}

	/**
	 * Same walk as countCorrectedWords, but adds up the size of each sentence's translation list.
	 * A parse failure likewise ends the loop and returns the partial sum.
	 */
	public int countTranslatedWords(long sessionId){

		String queryTemplate = 
				"select updateActionString from chat_conversation"+
				" where updateActionString!=" 
				+"\"\"" + " and session_id=" + sessionId;
		

		Cursor cursor = db.rawQuery(queryTemplate, null);

		int translatedWordCount = 0;
		if(cursor != null){
			if(cursor.moveToFirst()){
				do {

					String updateActionJson = cursor.getString(0);
					int translationCount=0;

					Conversation conversationObject = null;
					try{
						conversationObject = JsonUtils.fromJson(updateActionJson, Conversation.class);
						if(conversationObject.getSentence()!=null && conversationObject.getSentence().getTranslation()!=null){
							translationCount = conversationObject.getSentence().getTranslation().size();
						}

						translatedWordCount+=translationCount;

					} catch(JsonSyntaxException jse){
						Logger.log(6,"Exception while parsing " + updateActionJson + " for word correction report" + jse.getMessage());
						break;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return translatedWordCount;
	}
	
	/**
	 * Collects chat_text from the session's rows with type 6 and correctIncorrectStatus 3, both
	 * bound as query arguments. Returns an empty list, never null, when nothing matches or the
	 * cursor is null.
	 */
	public ArrayList<String> getChatTexts(long sessionId){
		ArrayList<String> chatTexts = new ArrayList<String>();

		Cursor cursor = db.query(false, "chat_conversation", new String[]{"chat_text"},
				"session_id= ? and type = ? and "+
						"correctIncorrectStatus = ?",
						new String[]{""+sessionId, "6", "3"},
						null, null, null, null);

		if(cursor != null){
			if(cursor.moveToFirst()){
				do {
					chatTexts.add(cursor.getString(cursor.
							getColumnIndex("chat_text")));
				} while (cursor.moveToNext());
				cursor.close();
			}
			else {
				cursor.close();
			}
		}

		return chatTexts;
	}
	
	/**
	 * Returns every column of the rows matching status, chatFrom and session, each mapped by
	 * fromCursor. The list is created only once a first row exists, so callers get null rather
	 * than an empty list when nothing matches.
	 */
	public ArrayList<ChatConversation> getConversations(long sessionId, int status, int chatFrom){
		ArrayList<ChatConversation> chatConversations = null;

		Cursor cursor = db.query(false, "chat_conversation", null, 
				"status = ? and chatFrom= ?"+
						" and session_id= ?",
						new String[]{""+status, ""+chatFrom, ""+sessionId},
						null, null, null, null);


		if(cursor != null){
			if(cursor.moveToFirst()){
				chatConversations = new ArrayList<ChatConversation>();
				do {
					ChatConversation chatConversationObject = fromCursor(cursor);
					chatConversations.add(chatConversationObject);
				} while (cursor.moveToNext());
				cursor.close();
			}
			else {
				cursor.close();
			}
		}
		
		return chatConversations;
	}
	
	/**
	 * Works like getConversations with chatFrom fixed to 2. It keeps only rows that have a
	 * non-empty updateActionString or a correctIncorrectStatus other than 3, and it also returns
	 * null when nothing matches.
	 */
	public ArrayList<ChatConversation> getPendingConversations(long sessionId, int status){
		ArrayList<ChatConversation> chatConversations = null;

		String selection = "status = ? and "+
				"chatFrom= ? and "+
				"session_id= ? and ("+
				"updateActionString"+
				"!=\"\" or "+
				"correctIncorrectStatus"+
				" !=3)";
		
		Cursor cursor = db.query(false, "chat_conversation", null, 
				selection,
						new String[]{""+status, "2", ""+sessionId},
						null, null, null, null);


		if(cursor != null){
			if(cursor.moveToFirst()){
				chatConversations = new ArrayList<ChatConversation>();
				do {
					ChatConversation chatConversationObject = fromCursor(cursor);
					
					chatConversations.add(chatConversationObject);
				} while (cursor.moveToNext());
				cursor.close();
			}
			else {
				cursor.close();
			}
		}
		
		
		return chatConversations;
	}
	
	/**
	 * Adds up the audio duration of chatFrom 2 media files. A sessionId of -1 selects all
	 * sessions: the raw query joins session to chat_conversation and keeps rows whose session's
	 * student_id equals the current user name. Any other id reads only that session.
	 */
	public int getAudioDuration(long sessionId){

		int duration = 0;
		
		Cursor cursor;
		
		String selection;
		
		if(sessionId == -1){
			selection = " where " +
						"session.student_id" + 
						"=?" + " AND " +
						"session.session_id" + "=" +
						"chat_conversation.session_id" + " AND " +
						"chatFrom" + "=" + "2";
			
			String queryTemplate = 
					"select chat_conversation.mediaPath from " +
					"session, " +
					"chat_conversation" + selection;
			
			cursor = db.rawQuery(queryTemplate, new String[]{String.valueOf(UserManager.getInstance().getSelfUserName())});
			
		} else {
			cursor = db.query(false,
					"chat_conversation",
					new String[]{"mediaPath"},
					"chatFrom= ?" + " and "+ "session_id= ? ", 
					new String[]{"2", ""+sessionId}, 
					null, null, null, null);
		}

		if(cursor != null){
			if(cursor.moveToFirst()){
				
				do{

					// Creates a new retriever for each row. It is released either in the catch or
					// at the end of the iteration, whichever path runs.
					MediaMetadataRetriever mmr = new MediaMetadataRetriever();
					String mediaPath = cursor.getString(
							cursor.getColumnIndex("mediaPath"));
					
					if(!StringUtils.isEmpty(mediaPath)){
						File mediaFile = new File(mediaPath);
						String durationStr;
						
						// If setDataSource or extractMetadata throws, the retriever is released
						// and the row is skipped. In a do-while, continue still evaluates
						// moveToNext, so the loop goes on to the next row.
						try{
							mmr.setDataSource(mediaPath);
							durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
						} catch(Exception e) {
							releaseRetriever(mmr);
							continue;
						}
						
						// Only files that report an audio track add to the total.
						// METADATA_KEY_DURATION is in milliseconds, and each file's value goes
						// through DateUtils.toSeconds before it is added. The result is therefore
						// a sum of per-file conversions, not a conversion of the summed
						// milliseconds.
						if(durationStr != null && durationStr.equalsIgnoreCase("yes")){
							duration = duration 
									+ DateUtils.toSeconds(Long.parseLong(
											mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
						}
					}
					releaseRetriever(mmr);
				
				} while (cursor.moveToNext());
				
				cursor.close();
			}
			cursor.close();
		}
		
		return duration;
	}

	/**
	 * release() declares IOException. The exception is logged and swallowed so that a failed
	 * release does not end the caller's loop.
	 */
	private static void releaseRetriever(MediaMetadataRetriever mmr) {
		try {
			mmr.release();
		} catch (IOException e) {
			Logger.log(6, "Exception while releasing the media retriever" + e.getMessage());
		}
	}
	
	/**
	 * Counts words written by chatFrom 2 in rows whose type is not 5. A sessionId of -1 selects
	 * all of the current user's sessions, as in getAudioDuration. For each row it counts
	 * whitespace-separated tokens, drops tokens that begin with a symbol, and subtracts the words
	 * covered by corrections in updateActionString.
	 */
	public int countChatWords(long sessionId){

		Cursor cursor;
		String selection;
		
		if(sessionId == -1){
			selection = " where " +
						"session.student_id" + 
						"=?" + " AND " +
						"session.session_id" + "=" +
						"chat_conversation.session_id" + " AND " +
						"type" + "!=" + "5" + " AND " +
						"chatFrom" + "=" + "2";
			
			String queryTemplate = 
					"select " + 
					"chat_conversation.chat_text" + ", " + 
					"chat_conversation.updateActionString" + 
					" from " +
					"session, " +
					"chat_conversation" + selection;
			
			cursor = db.rawQuery(queryTemplate, new String[]{String.valueOf(UserManager.getInstance().getSelfUserName())});
		} else {
			cursor = db.query(false,
					"chat_conversation",
					new String[]{"chat_text", "updateActionString"},
					"type!= ?" + " and "+ 
					"chatFrom= ?" + " and "+ 
					"session_id= ? ", 
					new String[]{"5", "2", ""+sessionId}, 
					null, null, null, null);
		}
		
		int chatWordsCount=0, globalCount;

		if(cursor != null){
			if(cursor.moveToFirst()){
				do {
					
					String chatText = cursor.
							getString(cursor.getColumnIndex("chat_text"));
					
					// A NULL chat_text is treated as empty. Trimming first means leading
					// whitespace cannot produce an empty first token from split.
					if(chatText!=null)
						chatText = chatText.trim();
					else
						chatText = "";

					int noSpecialCharacterswordCount = 0;
					
					String array[] = chatText.split("\\s+");
					
					/******************* Calculation to Neglect Special Characters ****************/
					int symbolCnt=0;
					// The isEmpty check is needed because splitting an empty string yields one
					// empty token. That token would count as a word and make charAt(0) throw.
					int wordsCount = chatText.isEmpty() ? 0 : array.length;
					for(int j=0; j<wordsCount; j++){
						
						char firstLetter = array[j].charAt(0);
						// Only the first char of each token is checked. For "Hello 😀 world", split
						// gives 3 tokens; the emoji token starts with a surrogate char, so
						// symbolCnt is 1 and 2 words remain.
						int type = Character.getType(firstLetter);
						
						if(type == Character.SURROGATE || type == Character.OTHER_SYMBOL){
							/*
							 * Type 19 is SURROGATE (e.g. the first half of an emoji)
							 * Type 28 is OTHER_SYMBOL
							 * */
							symbolCnt++;
						}
					}
					
					noSpecialCharacterswordCount = wordsCount - symbolCnt;
					/******************** CALCULATION TO NEGLECT SPECIAL CHARACTERS *****************/

					
					/****************** CALCULATION FOR NEGLECTING CORRECTED WORDS *******************/
					String updateActionJson = cursor.
							getString(cursor.getColumnIndex("updateActionString"));
					
					Conversation conversationObject = null;
					
					int correctedWordCount = 0;

					if(!StringUtils.isEmpty(updateActionJson)){

						try{
							conversationObject = JsonUtils.fromJson(updateActionJson, Conversation.class);
							if(conversationObject.getSentence()!=null && conversationObject.getSentence().getWords()!=null){
								ArrayList<Conversation.Word> wordList = conversationObject.getSentence().getWords();
								int wordListSize = wordList.size();
								String correctedWord;
								for(int i=0; i<wordListSize; i++) {

									Conversation.Word.Correction correction = wordList.get(i).getCorrection();

									int startIndex = correction.getCorrect().getStartIndex();
									int endIndex = correction.getCorrect().getEndIndex();

									if(UiUtils.isAtLeastOneApart(startIndex, endIndex)){

										correctedWord = chatText.substring(startIndex, endIndex).trim(); 
										// array is reused here because the token loop above has
										// already finished with it.
										array = correctedWord.isEmpty() ? new String[0] : correctedWord.split("\\s+");
										correctedWordCount = correctedWordCount + (correctedWord.isEmpty() ? 0 : array.length);
									}
								}
							}
						} catch(JsonSyntaxException jse){
							Logger.log(6,"Exception while parsing string for word correction count"+ jse.getMessage());
							
							// A parse failure breaks out of the whole row loop, so neither this
							// row nor any later row adds to the total.
							break;
						}
					}

					/**************** CALCULATION FOR NEGLECTING CORRECTED WORDS *******************/
					chatWordsCount = chatWordsCount + (noSpecialCharacterswordCount - correctedWordCount);
					
				} while (cursor.moveToNext());
				
				cursor.close();
				// globalCount stays 0 when the cursor is null or has no rows.
				globalCount = chatWordsCount;
			}else{
				globalCount = 0;
			}
			cursor.close();
		}else{
			globalCount = 0;
		}

		return
		globalCount;
	}
	
	/**
	 * Builds a ChatConversation from the current row by column name. The cursor must be positioned
	 * on a row and must include all sixteen columns, as the null projections in getConversations
	 * and getPendingConversations do.
	 */
	public ChatConversation fromCursor(Cursor cursor){
		
		return new ChatConversation(
				cursor.getLong(cursor.getColumnIndex("_id")),
				cursor.getLong(cursor.getColumnIndex("session_id")),
				cursor.getLong(cursor.getColumnIndex("timestamp")),
				cursor.getLong(cursor.getColumnIndex("msg_id")),
				cursor.getInt(cursor.getColumnIndex("chatFrom")),
				cursor.getString(cursor.getColumnIndex("fromId")),
				cursor.getString(cursor.getColumnIndex("toId")),
				cursor.getInt(cursor.getColumnIndex("type")),
				cursor.getInt(cursor.getColumnIndex("correctIncorrectStatus")),
				cursor.getString(cursor.getColumnIndex("updateActionString")),
				cursor.getString(cursor.getColumnIndex("chat_text")),
				cursor.getString(cursor.getColumnIndex("mediaPath")),
				cursor.getLong(cursor.getColumnIndex("mediaResourceId")),
				cursor.getString(cursor.getColumnIndex("mediaResourcePath")),
				cursor.getInt(cursor.getColumnIndex("status")),
				cursor.getInt(cursor.getColumnIndex("mediaStatus"))
				);
	}
	
	/**
	 * Reads the type column of the cursor's current row.
	 */
	public int getType(Cursor cursor) {
		
		return cursor.getInt(cursor.getColumnIndex("type"));
	}


	/**
	 * Counts the rows that carry this msg_id and returns true when there is at least one. A
	 * duplicated msg_id still yields true.
	 */
	public boolean hasMessage(long msgId) {

		boolean hasMessage = false;
		
		Cursor cursor = db.query(
				false,
				"chat_conversation",
				new String[]{"count (msg_id)"},
				"msg_id=?",
				new String[]{Long.toString(msgId)},
				null, null, null, null);
		
		if(cursor!=null){
			if(cursor.moveToFirst() && cursor.getInt(0) > 0){
				hasMessage = true;
				cursor.close();
			}else{
				cursor.close();
			}
		}
		
		return hasMessage;
	}
}
