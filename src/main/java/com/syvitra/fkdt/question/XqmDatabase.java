/*
 * Supplies the app's single database, xqm_default.db at version 2, by registering itself with
 * SqliteDbManager as the create and upgrade callback. setupDataBase must run first: it stores the
 * context and registers the name. getDb and getDatabase then open the database through the
 * manager.
 */
package com.syvitra.fkdt.question;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvitra.fkdt.question.SqliteDbManager.DbInitCallBack;
import com.syvitra.fkdt.question.XqmTableDefine.QuestionColumns;

public final class XqmDatabase implements DbInitCallBack{

    public static final String DEFAULT_DATABASE = "xqm_default.db";
    public static final int DATABASE_VERSION = 2;

    private String mCurrentDbName = DEFAULT_DATABASE;
    private static XqmDatabase mDataBase = null;
    private Context mContext = null;

    public static XqmDatabase getInstance() {
        if (mDataBase == null) {
            mDataBase = new XqmDatabase();
        }

        return mDataBase;
    }

    @Override
    public void onCreate(String database, SQLiteDatabase db) {
    	Log.v("jinwei", "db onCreate:" + database);
    }

    @Override
    public void onUpgrade(String database, SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.v("jinwei", "db onUpgrade:" + oldVersion + " " + newVersion);
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE programme RENAME TO question");
            db.execSQL("ALTER TABLE question ADD COLUMN " + QuestionColumns.LEVEL + " INTEGER");
            db.execSQL("ALTER TABLE question ADD COLUMN " + QuestionColumns.CATEGORY + " INTEGER");
            db.execSQL("ALTER TABLE question ADD COLUMN " + QuestionColumns.TYPE + " INTEGER");
            db.execSQL("ALTER TABLE question ADD COLUMN " + QuestionColumns.SEASON + " INTEGER");
        }

    }

    /**
     * A second registration keeps the first one, but the stored context is replaced on each call.
     */
    public void setupDataBase(Context context) {
        mContext = context;
        SqliteDbManager.getInstance().registerAppDataBase(mCurrentDbName, DATABASE_VERSION,this);
    }

    public SQLiteDatabase getDatabase(String dbName) {
        return SqliteDbManager.getInstance().getDataBase(mContext, dbName);
    }

    /**
     * Closes and unregisters every database in the manager, so setupDataBase must run again before
     * getDb.
     */
    public void closeDatabase() {
        SqliteDbManager.getInstance().closeAll();
    }

    public String getDbName() {
        return mCurrentDbName;
    }

    public SQLiteDatabase getDb(){
    	return SqliteDbManager.getInstance().getDataBase(mContext, mCurrentDbName);
    }
}
