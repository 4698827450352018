/*
 * Shows the splash screen and sets up the application. A background task installs the bundled
 * question database on first run, queues the switch to the home screen, then fetches question
 * updates from a remote file. The task posts a message to mHandler, which starts HomeActivity and
 * closes the splash. A first-run flag in the default shared preferences decides whether the
 * database is inflated from assets. Two test helpers build tables from JSON files on external
 * storage and compress the live database back into the asset format.
 */
package com.syvitra.fkdt;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.syvitra.fkdt.question.QuestionsDbManager;
import com.syvitra.fkdt.question.XqmDatabase;
import com.syvitra.fkdt.question.XqmTableDefine;
import com.syvitra.fkdt.tools.XqmHttpClient;
import com.syvitra.fkdt.tools.XqmUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
	/**
	 * Message code that mHandler turns into the switch to HomeActivity.
	 */
	private static final int START_HOM = 101;
	private static final String UPDATE_URL = "http://www.quizupdate.example/updateqq/update.txt";

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there even
	 * though UpdateTask posts from a worker thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case START_HOM:
				Intent intent = new Intent(SplashActivity.this,HomeActivity.class);
				SplashActivity.this.startActivity(intent);
                SplashActivity.this.finish();
				break;
			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		XqmApplication xqm = (XqmApplication)getApplication();
		xqm.init();

		// Runs after xqm.init(), so the task's database and preference work starts only once init
		// has returned.
		UpdateTask updateTask = new UpdateTask();
		updateTask.execute(new String[]{UPDATE_URL});
	}
	
	public void onResume() {
		super.onResume();
		// Reports resume to the Umeng analytics agent; each call is paired with the onPause call
		// below.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	class UpdateTask extends AsyncTask<String,Integer,String>{

		@Override
		protected String doInBackground(String... params) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			boolean  isFirstIn = prefs.getBoolean("first_time", true);
			// A failed install leaves the first-run flag set, so the next start tries again.
			if(isFirstIn && unzipDatabase()){
				prefs.edit().putBoolean("first_time", false).commit();
				prefs.edit().putInt("mian", 30).commit();
				prefs.edit().putInt("qu", 30).commit();
				// On a successful first install the home screen opens at once; on every other
				// start it opens after 1000 ms.
				mHandler.sendEmptyMessage(START_HOM);
			}else{
				mHandler.sendEmptyMessageDelayed(START_HOM,1000);
			}
			// The download starts only after the navigation message is queued, so the splash may
			// finish before the update is applied.
			XqmHttpClient xqmHttpClient = new XqmHttpClient();
			try {
				String body = xqmHttpClient.getBodyString(params[0]);
				Log.v("devlog","get from server:"+body);
				// A null body skips the update; network failures are only logged and the method
				// still returns null.
				if(body != null){
					QuestionsDbManager.getInstance().updateQuestions(body);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
	}

	private boolean unzipDatabase() {
		// Inflates a raw zlib stream from the asset, not a ZIP archive; try-with-resources closes
		// both streams on success or failure.
		try (InflaterInputStream in = new InflaterInputStream(getAssets().open("xqmdb.zip"))) {
			File dbFile = getDatabasePath(XqmDatabase.DEFAULT_DATABASE);
			// Has no effect if the file exists; the FileOutputStream below truncates it before
			// writing.
			dbFile.createNewFile();
			try (FileOutputStream out = new FileOutputStream(dbFile)) {
				byte[] buf = new byte[1024];
				int len;
				while((len = in.read(buf)) != -1){
					out.write(buf,0,len);
				}
			}
			return true;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Start for test module
	 */
	private synchronized void testInitDatabase(SQLiteDatabase db) {
		// Month 0 never matches a parsed month, so the first file always starts a new month and is
		// the only one unlocked.
		boolean firstTime = true;
		int testLastMonth = 0;
		int testCurMonth;
		int testCurPeople = 3;
		// Table creation and all inserts share one transaction, committed only when the directory
		// exists.
		db.beginTransaction();
		
		File file = new File("/sdcard/tiku");
		db.execSQL("CREATE TABLE IF NOT EXISTS programmelist (_id INTEGER PRIMARY KEY,value INTEGER,date DATE,state INTEGER,people_to_next INTEGER,progress INTEGER DEFAULT 0);");
		db.execSQL("CREATE TABLE IF NOT EXISTS question (_id INTEGER PRIMARY KEY,question TEXT,a TEXT,b TEXT,c TEXT,d TEXT,right TEXT,level INTEGER,category INTEGER,type INTEGER,season INTEGER,date DATE,owner INTEGER DEFAULT -1);");
		
		if(file.isDirectory()){
	        String[] fList=file.list();
	        for (int i = 0; i < fList.length; i++) {
	        	File monthFile = new File("/sdcard/tiku/"+fList[i]);
	        	// The first 8 characters of each name serve as the date, and characters 4–5 as the
	        	// month: "20140315.json" gives date "20140315" and month 3.
	        	String fName = monthFile.getName().substring(0,8);
	        	Log.v("devlog",monthFile.getName());
	        	ContentValues values = new ContentValues();
	        	testCurMonth = Integer.parseInt(fName.substring(4, 6));
	        	values.put("value", testCurMonth);
	        	values.put("date", fName);
	        	if(testCurMonth != testLastMonth ){
	        		if(firstTime){
		        		values.put("state", XqmTableDefine.PROGRAMME_LIST_STATE_UNLOCK);
		        		firstTime = false;
	        		}else{
	        			values.put("state", XqmTableDefine.PROGRAMME_LIST_STATE_LOCK);
	        		}
	        		// each new month restarts the people count
	        		testCurPeople = 3;
	        		values.put("people_to_next", testCurPeople);
	        		testCurPeople++;
	        	}else{
	        		values.put("state", XqmTableDefine.PROGRAMME_LIST_STATE_LOCK);
	        		// Within a month people_to_next climbs 3, 4, 5, 6, 7 and then stays at 8.
	        		if(testCurPeople<8){
	        			values.put("people_to_next", testCurPeople);
	        			testCurPeople++;
	        		}else{
	        			values.put("people_to_next", 8);
	        		}
	        	}
	        	testLastMonth = testCurMonth;
	        	// The programme row is inserted before its file is parsed, so a JSON error still
	        	// leaves the row.
	        	db.insert("programmelist", null, values);
	        	
				try {
					String content = XqmUtils.stream2String(new FileInputStream(monthFile));
					JSONObject jobj = new JSONObject(content);
					for (int owner = 0; owner < 10; owner++) {
						// Expects keys "0" through "9"; a missing key throws JSONException, which
						// skips the rest of that file.
						JSONArray jArray = jobj.getJSONArray(""+owner);
						for (int j = 0; j < jArray.length(); j++) {
							JSONObject json = jArray.getJSONObject(j);
							ContentValues questionValues = new ContentValues();
							questionValues.put("question", json.getString("title"));	
							questionValues.put("a", json.getString("a"));
							questionValues.put("b", json.getString("b"));
							questionValues.put("c", json.getString("c"));
							questionValues.put("d", json.getString("d"));
							questionValues.put("right",json.getString("right"));
							questionValues.put("date", fName);
							questionValues.put("owner", owner);
							db.insert("question", null, questionValues);
						}
					}
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        	
	        }
	        db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
	
	private void zipDatabase() {
		File dbFile = new File(XqmDatabase.getInstance().getDb().getPath());
		File zipFile = new File("/sdcard/xqmdb.zip");
		try {
			// Writes a zlib stream in the same format unzipDatabase reads, so the output can
			// replace the xqmdb.zip asset.
			DeflaterOutputStream out = new DeflaterOutputStream(new FileOutputStream
					(zipFile));
			FileInputStream in = new FileInputStream(dbFile);
			byte[] buf = new byte[1024];
			int len;
			while((len = in.read(buf)) != -1){
				out.write(buf, 0, len);
			}
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
/*End Test module*/

}
