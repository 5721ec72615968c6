// Stand-in for the Crashlytics crash-report SDK (not served): logs to logcat what it is given.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	public static final String TAG = "Crashlytics";

	public static void start(Context ctx) {
		Log.i(TAG, "start " + ctx.getPackageName());
	}

	public static void logException(Throwable e) {
		Log.e(TAG, "logException", e);
	}

	public static void log(String msg) {
		Log.i(TAG, "log " + msg);
	}

	public static void setString(String key, String value) {
		Log.i(TAG, "setString " + key + "=" + value);
	}

	public static void setInt(String key, int value) {
		Log.i(TAG, "setInt " + key + "=" + value);
	}
}
