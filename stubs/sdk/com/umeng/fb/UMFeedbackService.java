// Stand-in for the Umeng feedback SDK (UMFeedbackService): there is no feedback UI or
// reply service, so enabling notifications and opening feedback are only logged.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class UMFeedbackService {

	private static final String TAG = "UMFeedbackService";

	private UMFeedbackService() { }

	public static void enableNewReplyNotification(Context context, NotificationType type) {
		Log.d(TAG, "enableNewReplyNotification: " + type);
	}

	public static void openUmengFeedbackSDK(Context context) {
		Log.d(TAG, "openUmengFeedbackSDK: feedback UI not available");
	}
}
