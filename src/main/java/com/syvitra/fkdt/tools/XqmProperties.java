/*
 * Keeps the four PK chat messages and the application context in one shared instance. init must
 * run first: it stores the context used by getConnectonType and allocates the array. It fills each
 * slot from the preferences keys pk_msg0 to pk_msg3, or from the built-in default when a key is
 * absent.
 */
package com.syvitra.fkdt.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class XqmProperties {

	private static final int PK_MSG_SIZE=4;
	
	private static XqmProperties mInstance = null;
	
	private String[] mMsgsDefault = {
					"来，与我大战三百回合！",
					"这题都答错，你太笨了！",
					"你不是我的对手，哈哈！",
					"看我如何绝处逢生，反败为胜！"
			};
	private String[] mMsgs; //对话列表
	private Context mContext;
	
	public static XqmProperties getInstance() {
		if (mInstance == null) {
			mInstance = new XqmProperties();
		}
		return mInstance;
	}
	
	private XqmProperties(){}
	
	public void init(Context context) {
		mContext = context;
		SharedPreferences s = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		mMsgs = new String[PK_MSG_SIZE];
		for (int i = 0; i < PK_MSG_SIZE; i++) {
			mMsgs[i] = s.getString("pk_msg" + i, mMsgsDefault[i]);
		}
	}
	
	public String[] getMsgs() {
		return mMsgs;
	}
	
	/**
	 * Copies the first four entries of msgs, so the array must hold at least four. getMsgs returns
	 * this same array, so edits a caller makes change it in memory without saving it.
	 */
	public void setMsgs(String[] msgs, Context context) {
		SharedPreferences s = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		for (int i = 0; i < PK_MSG_SIZE; i++) {
			mMsgs[i] = msgs[i];
			s.edit().putString("pk_msg" + i, mMsgs[i]).commit();
		}
	}

	public String getConnectonType() {
		String connType = null;
		if (mContext.getSystemService(Context.CONNECTIVITY_SERVICE) != null) {
			ConnectivityManager connManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager.getActiveNetworkInfo();
			// connType stays null when there is no active network or the network carries no extra
			// info.
			if (info != null)
				connType = info.getExtraInfo();
		}
		return connType;
	}

}
