/*
 * Keeps a registry of SQLite databases by name, each with a version and a callback, and opens them
 * on demand. A name must be registered before getDataBase is called. The first call builds an
 * SQLiteOpenHelper that forwards create and upgrade events to the callback, and later calls reuse
 * it. Closing a name closes its helper and drops the registration. Neither the singleton nor the
 * map has any synchronization.
 */
package com.syvitra.fkdt.question;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SqliteDbManager {
	
	public interface DbInitCallBack {

        public void onCreate(String database, SQLiteDatabase db);
        public void onUpgrade(String database, SQLiteDatabase db,
                int oldVersion, int newVersion);

    }
	
	private static SqliteDbManager mDbManager = null;

    /**
     * Maps each name to its registration; an entry lives from registerAppDataBase until
     * closeDataBase.
     */
    HashMap<String, DbInfo> mAllDatabases = new HashMap<String, DbInfo>();

    public static SqliteDbManager getInstance() {
        if (mDbManager == null) {
            mDbManager = new SqliteDbManager();
        }

        return mDbManager;
    }

    /**
     * A name already registered is left unchanged, so a second call with a different version or
     * callback has no effect.
     */
    public void registerAppDataBase(String dbName, int ver, DbInitCallBack callBack) {
        if (mAllDatabases.get(dbName) != null) {
            return;
        }

        DbInfo info = new DbInfo(dbName, ver, callBack);
        mAllDatabases.put(dbName, info);
    }

    /**
     * True for any registered name, even one never opened through getDataBase.
     */
    public boolean isOpenDatabase(String dbName) {
        return mAllDatabases.containsKey(dbName);
    }

    public SQLiteDatabase getDataBase(Context context, final String dbName) {

        final DbInfo info = mAllDatabases.get(dbName);
        if (info == null) {
            throw new IllegalStateException("dbName:[" + dbName +"] not registered or has already closed");
        }

        // The helper is built once per registration. getWritableDatabase then opens the file,
        // calling onCreate for a new file or onUpgrade when the stored version is lower than mVer.
        if (info.mOpenHelper == null) {
            SQLiteOpenHelper openHelper = new SQLiteOpenHelper(context, dbName, null, info.mVer) {

                @Override
                public void onCreate(SQLiteDatabase db) {
                    info.mCallBack.onCreate(dbName, db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    info.mCallBack.onUpgrade(dbName, db, oldVersion, newVersion);
                }

            };

            info.mOpenHelper = openHelper;
        }

        return info.mOpenHelper.getWritableDatabase();
    }

    /**
     * Closing removes the registration, so the name must be registered again before reuse. A name
     * never opened via getDataBase has no helper to close.
     */
    public void closeDataBase(String dbName) {

        DbInfo info = mAllDatabases.get(dbName);
        if (info == null) {
            throw new IllegalStateException("dbName: [" + dbName + "] not open or has closed");
        }

        if (info.mOpenHelper != null) {
            info.mOpenHelper.close();
        }
        mAllDatabases.remove(dbName);
    }

    public void closeAll() {
        // iterate over a copy, closeDataBase removes entries from the map
        Iterator<String> i = new ArrayList<String>(mAllDatabases.keySet()).iterator();
        while (i.hasNext()) {
            String dbName = i.next();
            closeDataBase(dbName);
        }

    }

    private class DbInfo {

        DbInfo(String dbName, int ver, DbInitCallBack callBack) {
           this.mDbName = dbName;
           this.mVer = ver;
           this.mCallBack = callBack;
        }

        public String mDbName;
        public int mVer;
        public DbInitCallBack mCallBack;
        /**
         * Null until the first getDataBase call for this name.
         */
        public SQLiteOpenHelper mOpenHelper;
    }
}
