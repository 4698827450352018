// Stand-in for the Umeng feedback SDK: the ways a new feedback reply may be announced
// (only the constant the app uses).
package com.umeng.fb;

public enum NotificationType {
	AlertDialog
}
