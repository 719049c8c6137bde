/*
 * Stand-in for the AR renderer's debug logger (part of a device library): it keeps nothing and
 * writes its messages to the Android log under the tag "Unifeye".
 */
package com.metaio.unifeye;

import android.util.Log;

public class UnifeyeDebug {
	private static final String TAG = "Unifeye";

	public static void log(String message) {
		log(Log.DEBUG, message);
	}

	public static void log(int priority, String message) {
		Log.println(priority, TAG, String.valueOf(message));
	}

	public static void printStackTrace(int priority, Throwable throwable) {
		Log.println(priority, TAG, Log.getStackTraceString(throwable));
	}
}
