/*
 * Defines the table and column names, projections and CREATE statements for the programmelist and
 * question tables, plus the two lock states kept in the state column. QuestionsDbManager builds
 * its queries and rows from these names.
 */
package com.syvitra.fkdt.question;

import android.provider.BaseColumns;

public class XqmTableDefine {
	public static final String PROGRAMME_LIST = "programmelist";
	public static interface ListColumns extends BaseColumns {
		public static final String VALUE = "value";
	}
	/**
	 * state holds PROGRAMME_LIST_STATE_LOCK or PROGRAMME_LIST_STATE_UNLOCK. progress is the
	 * highest people count recorded, and reaching people_to_next unlocks the row with the next
	 * _id.
	 */
	public static interface ProgrammeListColumns extends ListColumns {
		public static final String DATE = "date";
		public static final String STATE = "state";
	
		public static final String PEOPLE_TO_NEXT = "people_to_next";
		public static final String PROGRESS = "progress";
		
	}
	public static final String[] PROGRAMME_LIST_PROJECTION = new String[] {
		ProgrammeListColumns._ID,
		ProgrammeListColumns.VALUE,
		ProgrammeListColumns.DATE,
		ProgrammeListColumns.STATE,
		ProgrammeListColumns.PEOPLE_TO_NEXT,
		ProgrammeListColumns.PROGRESS
	};
	/**
	 * IF NOT EXISTS lets the statement run on an existing database without error; progress starts
	 * at 0 for new rows.
	 */
	public static final String SQL_CREATE_TABLE_PROGRAMME_LIST = "CREATE TABLE IF NOT EXISTS " + PROGRAMME_LIST + " ("
			+ ProgrammeListColumns._ID + " INTEGER PRIMARY KEY,"
			+ ProgrammeListColumns.VALUE + " INTEGER,"
			+ ProgrammeListColumns.DATE + " DATE,"
			+ ProgrammeListColumns.STATE + " INTEGER,"
			+ ProgrammeListColumns.PEOPLE_TO_NEXT + " INTEGER,"
			+ ProgrammeListColumns.PROGRESS + " INTEGER DEFAULT 0"
			+ ");";
	public static final int PROGRAMME_LIST_STATE_LOCK = 0;
	public static final int PROGRAMME_LIST_STATE_UNLOCK = 1;
	
	public static final String QUESTION = "question";
	public static interface QuestionColumns extends BaseColumns {
		/**
		 * The question text column has the same name as its table.
		 */
		public static final String CONTENT = "question";
		public static final String OPTION_A = "a";
		public static final String OPTION_B = "b";
		public static final String OPTION_C = "c";
		public static final String OPTION_D = "d";
		public static final String ANSWER = "right";
		public static final String TV_DATE = "date";
		public static final String LEVEL = "level";
		public static final String CATEGORY = "category";
		public static final String TYPE = "type";
		public static final String SEASON = "season";
		/**
		 * Defaults to -1; rows inserted by QuestionsDbManager set it to their group index, 0 to 9.
		 */
		public static final String OWNER = "owner";		
	}
	/**
	 * Lists all thirteen columns, though the lookup methods read only the text, the four options
	 * and the answer.
	 */
	public static final String[] QUESTION_PROJECTION = new String[] {
		QuestionColumns._ID,
		QuestionColumns.CONTENT,
		QuestionColumns.OPTION_A,
		QuestionColumns.OPTION_B,
		QuestionColumns.OPTION_C,
		QuestionColumns.OPTION_D,
		QuestionColumns.ANSWER,
		QuestionColumns.LEVEL,
		QuestionColumns.CATEGORY,
		QuestionColumns.TYPE,
		QuestionColumns.SEASON,
		QuestionColumns.TV_DATE,
		QuestionColumns.OWNER
	};
	/**
	 * updateQuestions does not fill level, category, type or season, so they stay null in the rows
	 * it inserts.
	 */
	public static final String SQL_CREATE_TABLE_QUESTION = "CREATE TABLE IF NOT EXISTS " + QUESTION + " ("
			+ QuestionColumns._ID + " INTEGER PRIMARY KEY,"
			+ QuestionColumns.CONTENT + " TEXT,"
			+ QuestionColumns.OPTION_A + " TEXT,"
			+ QuestionColumns.OPTION_B + " TEXT,"
			+ QuestionColumns.OPTION_C + " TEXT,"
			+ QuestionColumns.OPTION_D + " TEXT,"
			+ QuestionColumns.ANSWER + " TEXT,"
			+ QuestionColumns.LEVEL + " INTEGER,"
			+ QuestionColumns.CATEGORY + " INTEGER,"
			+ QuestionColumns.TYPE + " INTEGER,"
			+ QuestionColumns.SEASON + " INTEGER,"
			+ QuestionColumns.TV_DATE + " DATE,"
			+ QuestionColumns.OWNER + " INTEGER DEFAULT -1"
			+ ");";
}
