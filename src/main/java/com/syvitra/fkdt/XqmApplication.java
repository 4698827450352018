/*
 * Runs one-time startup work when init is called: it starts the push SDK, sets up the question
 * database and its manager, and loads properties, in that order.
 */
package com.syvitra.fkdt;

import android.app.Application;

import com.igexin.slavesdk.MessageManager;
import com.syvitra.fkdt.question.QuestionsDbManager;
import com.syvitra.fkdt.question.XqmDatabase;
import com.syvitra.fkdt.tools.XqmProperties;

public class XqmApplication extends Application {
	
	private boolean mHasInit = false;
	
	public void init() {
		if (!mHasInit) {
			//初始化个推SDK  
			MessageManager.getInstance().initialize(this.getApplicationContext());  
			// 建立数据库
			XqmDatabase.getInstance().setupDataBase(this);
			QuestionsDbManager.getInstance().init();
			XqmProperties.getInstance().init(this);
			// Set last, so if any step throws, the flag stays false and a later init call runs
			// every step again.
			mHasInit = true;
		}
	}

}
