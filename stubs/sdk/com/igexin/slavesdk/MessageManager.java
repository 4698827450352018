// Stand-in for the Getui push SDK (MessageManager): pushes reach the app as HomeActivity's
// intent extra "data", so initializing the push service only logs.
package com.igexin.slavesdk;

import android.content.Context;
import android.util.Log;

public class MessageManager {

	private static final String TAG = "MessageManager";

	private static MessageManager sInstance;

	private MessageManager() { }

	public static synchronized MessageManager getInstance() {
		if (sInstance == null) {
			sInstance = new MessageManager();
		}
		return sInstance;
	}

	public void initialize(Context context) {
		Log.d(TAG, "initialize: push messages arrive as intent extra \"data\"");
	}
}
