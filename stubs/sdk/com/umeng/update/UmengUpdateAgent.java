// Stand-in for the Umeng auto-update SDK (UmengUpdateAgent): checking for an update only
// logs the request; no update is ever offered.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	private static final String TAG = "UmengUpdateAgent";

	private static boolean sUpdateOnlyWifi = true;

	private UmengUpdateAgent() { }

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		sUpdateOnlyWifi = onlyWifi;
	}

	public static void update(Context context) {
		Log.d(TAG, "update check (onlyWifi=" + sUpdateOnlyWifi + "): no update available");
	}
}
