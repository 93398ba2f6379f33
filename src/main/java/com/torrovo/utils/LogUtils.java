/*
 * Writes debug lines to the system log under one constant tag.
 */
package com.torrovo.utils;

import android.util.Log;

public class LogUtils {
	private static final String TAG = "LogUtils";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
