package com.dalvirel.util;

import android.util.Log;

import com.quamedor.flightchat.BuildConfig;

/**
 * Debug log over android.util.Log; silent when BuildConfig.DEBUG is off.
 */
public class MyLog {
	private static final String TAG = "MyLog";

	public static void d(String tag, String msg) {
		// The caller builds the message string even when nothing is logged.
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.v(tag, msg);
		}
	}

	// Logs the stack trace of a caught exception.
	public static void p(Throwable t) {
		if (BuildConfig.DEBUG) {
			// Empty message; Log.e adds the throwable's stack trace.
			Log.e(TAG, "", t);
		}
	}
}
