/*
 * Wraps android.util.Log: one-argument debug logs under the tag Pretend, and the others log any
 * object's string form.
 */
package com.duowan.pretendbaselibrary;

import android.util.Log;

public class LogPrint {
	private static final String TAG = "Pretend";

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void debug(String tag, Object obj) {
		Log.d(tag, String.valueOf(obj));
	}

	public static void error(String tag, Object obj) {
		Log.e(tag, String.valueOf(obj));
	}
}
