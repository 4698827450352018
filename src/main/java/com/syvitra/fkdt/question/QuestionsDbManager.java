/*
 * Keeps a local SQLite store of quiz programmes and their questions, and reads questions back from
 * it. A JSON list of programmes becomes rows: each new date gets a programmelist row. That row's
 * lock state and people threshold come from rows already stored. Its questions, fetched from the
 * programme's url, go into the question table in the same transaction. updateProgress raises a
 * programme's progress and, once its threshold is reached, unlocks the row with the next id. All
 * methods use the handle set by init, so init must run first, after XqmDatabase.setupDataBase has
 * registered the database.
 */
package com.syvitra.fkdt.question;

import static com.syvitra.fkdt.question.XqmTableDefine.PROGRAMME_LIST;
import static com.syvitra.fkdt.question.XqmTableDefine.PROGRAMME_LIST_STATE_LOCK;
import static com.syvitra.fkdt.question.XqmTableDefine.PROGRAMME_LIST_STATE_UNLOCK;
import static com.syvitra.fkdt.question.XqmTableDefine.QUESTION;
import static com.syvitra.fkdt.question.XqmTableDefine.QUESTION_PROJECTION;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvitra.fkdt.question.XqmTableDefine.ProgrammeListColumns;
import com.syvitra.fkdt.question.XqmTableDefine.QuestionColumns;
import com.syvitra.fkdt.tools.XqmHttpClient;
import com.syvitra.fkdt.tools.XqmUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsDbManager {
	/**
	 * Created on the first getInstance call, with no locking around the null check.
	 */
	private static QuestionsDbManager mInstance = null;
	/**
	 * Null until init runs; every other method uses it directly.
	 */
	private SQLiteDatabase mDatabase;
	
	private QuestionsDbManager(){
	}
	public static QuestionsDbManager getInstance(){
		if(mInstance == null){
			mInstance = new QuestionsDbManager();
		}
		return mInstance;
	}
	/**
	 * Opens or reuses the default database through XqmDatabase; getDataBase throws
	 * IllegalStateException if setupDataBase has not registered it yet.
	 */
	public void init(){
		mDatabase = XqmDatabase.getInstance().getDb();
	}
	/**
	 * Expects an object whose "jiemu" array holds programmes with "date", "value" and "url"
	 * strings. Dates already stored are skipped, so running again with the same JSON adds nothing.
	 */
	public void updateQuestions(String json){
		try{
			XqmHttpClient client = new XqmHttpClient();
			JSONObject jsonObj = new JSONObject(json);
			JSONArray jsonArray = jsonObj.getJSONArray("jiemu");
			for(int i = 0; i < jsonArray.length(); i++){
				//programme
				JSONObject program = jsonArray.getJSONObject(i);
				// Date is the duplicate key: an existing row with this date means the programme
				// and its questions are already stored.
				Cursor mCursor = mDatabase.query(PROGRAMME_LIST, null,  ProgrammeListColumns.DATE + " = ?", new String[]{program.getString("date")}, null, null, null);
				boolean entryExists = mCursor.moveToFirst();
				mCursor.close();
				if (entryExists) {
					continue;
				}
				ContentValues values = new ContentValues();
				values.put(ProgrammeListColumns.VALUE, program.getString("value"));
				values.put(ProgrammeListColumns.DATE, program.getString("date"));
				Log.v("jinwei", program.getString("date"));
				// valueNumber counts stored programmes that share this value; it sets the
				// threshold further down.
				Cursor valueCursor = mDatabase.query(PROGRAMME_LIST, null,  ProgrammeListColumns.VALUE + " = ?", new String[]{program.getString("value")}, null, null, null);
				int valueNumber = valueCursor.getCount();
				valueCursor.close();
				// The row with the highest _id among those whose value is not above this one
				// decides the state. If that row's progress has reached its own threshold, the new
				// row starts unlocked; otherwise it starts locked. With no such row, STATE is not
				// put at all.
				valueCursor = mDatabase.query(PROGRAMME_LIST, null,  ProgrammeListColumns.VALUE + " <= ?", new String[]{program.getString("value")}, null, null, ProgrammeListColumns._ID + " desc");
				if(valueCursor.moveToFirst()){
					int progress = valueCursor.getInt(valueCursor.getColumnIndex(ProgrammeListColumns.PROGRESS));
					int peopleNumberToNext = valueCursor.getInt(valueCursor.getColumnIndex(ProgrammeListColumns.PEOPLE_TO_NEXT));
					if(progress >= peopleNumberToNext){//people number match
						values.put(ProgrammeListColumns.STATE, PROGRAMME_LIST_STATE_UNLOCK);//unlock
					}else{
						values.put(ProgrammeListColumns.STATE, PROGRAMME_LIST_STATE_LOCK);//lock
					}
				}
				valueCursor.close();
				// The threshold grows with how many programmes already share the value: 0 gives 3,
				// 2 gives 5 and 4 gives 7. Five or more gives 8.
				if(valueNumber == 0){
					values.put(ProgrammeListColumns.PEOPLE_TO_NEXT, 3);
				}else if(valueNumber < 5){
					values.put(ProgrammeListColumns.PEOPLE_TO_NEXT, 3 + valueNumber);
				}else{
					values.put(ProgrammeListColumns.PEOPLE_TO_NEXT, 8);
				}
				// A failed download skips the programme, which is tried again on a later run.
				String content = client.getBodyString(program.getString("url"));
				if (content == null) {
					continue;
				}
				// The programme row and all its questions go in one transaction; an exception
				// rolls them back and the next programme follows.
				mDatabase.beginTransaction();
				try{
					JSONObject questions = new JSONObject(content);
					// The programme row is inserted before its questions. If any question group
					// fails to parse, endTransaction runs without setTransactionSuccessful and
					// discards this row too. The date then stays unstored, so a later run retries
					// it.
					mDatabase.insert(PROGRAMME_LIST, null, values);
					//questions of each programme are grouped under the keys "0".."9"
					for(int j = 0; j < 10; j++){
						// getJSONArray throws if any of the ten groups is missing.
						JSONArray questionGroup = questions.getJSONArray("" + j);
						for(int k = 0; k < questionGroup.length(); k++){
							JSONObject questionObj = questionGroup.getJSONObject(k);
							ContentValues questionInfo = new ContentValues();
							questionInfo.put(QuestionColumns.CONTENT, questionObj.getString("title"));
							
							questionInfo.put(QuestionColumns.OPTION_A, questionObj.getString("a"));
							questionInfo.put(QuestionColumns.OPTION_B, questionObj.getString("b"));
							questionInfo.put(QuestionColumns.OPTION_C, questionObj.getString("c"));
							questionInfo.put(QuestionColumns.OPTION_D, questionObj.getString("d"));
		
							questionInfo.put(QuestionColumns.ANSWER, questionObj.getString("right"));
							questionInfo.put(QuestionColumns.TV_DATE, program.getString("date"));
							// owner records which of the ten groups, 0 to 9, the question came
							// from.
							questionInfo.put(QuestionColumns.OWNER, j);
		
							
							mDatabase.insert(QUESTION, null, questionInfo);
		
						}
					}
					// Reached only when all ten groups parsed; endTransaction then commits the
					// programme row and its questions together.
					mDatabase.setTransactionSuccessful();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					mDatabase.endTransaction();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Progress only grows: a peopleNumber not above the stored progress changes nothing, and an
	 * unknown date does nothing. Example: with stored progress 2 and threshold 4, peopleNumber 4
	 * writes progress 4. Since 4 >= 4, it also unlocks the row with the next _id.
	 */
	public void updateProgress(String date, int peopleNumber){
		Cursor mCursor = mDatabase.query(PROGRAMME_LIST, null,  ProgrammeListColumns.DATE + " = ?", new String[]{String.valueOf(date)}, null, null, null);
		if(mCursor.moveToFirst()){
			int oldProgress = mCursor.getInt(mCursor.getColumnIndex(ProgrammeListColumns.PROGRESS));
			if(oldProgress < peopleNumber){
				ContentValues values = new ContentValues();
				values.put(ProgrammeListColumns.PROGRESS, peopleNumber);
				mDatabase.update(PROGRAMME_LIST, values, ProgrammeListColumns.DATE + " = ?", new String[]{String.valueOf(date)});
				if(peopleNumber >= mCursor.getInt(mCursor.getColumnIndex(ProgrammeListColumns.PEOPLE_TO_NEXT))){
					//unlock next
					int curId = mCursor.getInt(mCursor.getColumnIndex(ProgrammeListColumns._ID));
					curId++;
					// The first cursor is closed before being replaced; the close after the if
					// blocks closes whichever cursor is current.
					mCursor.close();
					mCursor = mDatabase.query(PROGRAMME_LIST, null,  ProgrammeListColumns._ID + " = " + curId, null, null, null, null);
					if(mCursor.moveToFirst()){
						int state = mCursor.getInt(mCursor.getColumnIndex(ProgrammeListColumns.STATE));
						if(state == PROGRAMME_LIST_STATE_LOCK){
							ContentValues curIdValues = new ContentValues();
							curIdValues.put(ProgrammeListColumns.STATE, PROGRAMME_LIST_STATE_UNLOCK);
							mDatabase.update(PROGRAMME_LIST, curIdValues, ProgrammeListColumns._ID + " = " + curId, null);
						}
					}
				}
			}
		}
		mCursor.close();
	}
	
	/**
	 * Draws ids from XqmUtils.getRandom using the current row count and loads each one as a
	 * question, in draw order. Ids with no matching row are skipped, so the list can be shorter
	 * than questionNumber.
	 */
	public ArrayList<QuestionInfo> getRandomQuestionList(int questionNumber){
		ArrayList<QuestionInfo> list = new ArrayList<QuestionInfo>();
		
		Cursor mCursor = mDatabase.rawQuery("select count(*) from question",null);
		// Fallback, used only when the count query returns no row.
		int count = 6588;
	    if(mCursor.moveToFirst()) { 
	    	count = mCursor.getInt(0);
	    }
	    mCursor.close();
	    ArrayList<Integer> order = XqmUtils.getRandom(questionNumber, count, false);
	    for(int i = 0; i < order.size(); i++){
	    	mCursor = mDatabase.query(QUESTION, QUESTION_PROJECTION, QuestionColumns._ID + " = " + String.valueOf(order.get(i)), null, null, null, null);
	    	if(mCursor.moveToFirst()){
	    		QuestionInfo info = new QuestionInfo();
	    		info.question = mCursor.getString(mCursor.getColumnIndex(QuestionColumns.CONTENT));
	    		info.answerA = mCursor.getString(mCursor.getColumnIndex(QuestionColumns.OPTION_A));
	    		info.answerB = mCursor.getString(mCursor.getColumnIndex(QuestionColumns.OPTION_B));
	    		info.answerC = mCursor.getString(mCursor.getColumnIndex(QuestionColumns.OPTION_C));
	    		info.answerD = mCursor.getString(mCursor.getColumnIndex(QuestionColumns.OPTION_D));
	    		info.right = mCursor.getString(mCursor.getColumnIndex(QuestionColumns.ANSWER));
	    		list.add(info);
	    	}
	    	mCursor.close();
	    }
	    return list;
	}	
	/**
	 * Loads questions for the given _id values in array order; ids without a row are left out
	 * rather than added as null entries.
	 */
	public ArrayList<QuestionInfo> getQuestionList(int order[]){
		ArrayList<QuestionInfo> list = new ArrayList<QuestionInfo>();
		Cursor mCursor;
	    for(int i = 0; i < order.length; i++){
	    	mCursor = mDatabase.query(QUESTION, QUESTION_PROJECTION, QuestionColumns._ID + " = " + order[i], null, null, null, null);
	    	if(mCursor.moveToFirst()){
	    		QuestionInfo info = new QuestionInfo();
	    		info.question = mCursor.getString(mCursor.getColumnIndex(QuestionColumns.CONTENT));
	    		info.answerA = mCursor.getString(mCursor.getColumnIndex(QuestionColumns.OPTION_A));
	    		info.answerB = mCursor.getString(mCursor.getColumnIndex(QuestionColumns.OPTION_B));
	    		info.answerC = mCursor.getString(mCursor.getColumnIndex(QuestionColumns.OPTION_C));
	    		info.answerD = mCursor.getString(mCursor.getColumnIndex(QuestionColumns.OPTION_D));
	    		info.right = mCursor.getString(mCursor.getColumnIndex(QuestionColumns.ANSWER));
	    		list.add(info);
	    	}
	    	mCursor.close();
	    }
	    return list;
	}
	
	/**
	 * Draws random ids as getRandomQuestionList does, but returns only the first eight, whatever
	 * questionNumber is. The drawn list must hold at least eight entries, or list.get throws
	 * IndexOutOfBoundsException. The result suits getQuestionList.
	 */
	public  int[] getIntList(int questionNumber){
		Cursor mCursor = mDatabase.rawQuery("select count(*) from question",null);
		int count = 6588;
	    if(mCursor.moveToFirst()) { 
	    	count = mCursor.getInt(0);
	    }
	    mCursor.close();
	    ArrayList<Integer> list = XqmUtils.getRandom(questionNumber, count, false);
	    int[] arr = new int[8];
	    for(int i = 0; i < 8; i++){
	    	arr[i] = list.get(i);
	    }
	    return arr;
	}
}
