// Stand-in for the Umeng analytics SDK (MobclickAgent): page/event/error reports are only
// written to the log, and online config parameters are read from JVM system properties.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";
	private static final String ONLINE_PREFIX = "umeng.online.";

	private MobclickAgent() { }

	public static void onResume(Context context) {
		Log.d(TAG, "onResume: " + name(context));
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause: " + name(context));
	}

	public static void onEvent(Context context, String eventId) {
		Log.d(TAG, "onEvent: " + eventId);
	}

	public static void onError(Context context) {
		Log.d(TAG, "onError: " + name(context));
	}

	public static void updateOnlineConfig(Context context) {
		Log.d(TAG, "updateOnlineConfig: " + name(context));
	}

	/** Online parameter from system property "umeng.online.<key>", "" for an unknown key. */
	public static String getConfigParams(Context context, String key) {
		if (key == null) {
			return "";
		}
		String value = System.getProperty(ONLINE_PREFIX + key);
		return value == null ? "" : value;
	}

	private static String name(Context context) {
		return context == null ? "null" : context.getClass().getSimpleName();
	}
}
