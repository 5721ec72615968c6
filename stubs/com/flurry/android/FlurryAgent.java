// Stand-in for the Flurry analytics SDK (not served): logs to logcat what it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
	public static final String TAG = "FlurryAgent";

	public static void onStartSession(Context ctx, String apiKey) {
		Log.i(TAG, "onStartSession " + ctx.getClass().getSimpleName());
	}

	public static void onEndSession(Context ctx) {
		Log.i(TAG, "onEndSession " + ctx.getClass().getSimpleName());
	}

	public static void logEvent(String eventName) {
		Log.i(TAG, "logEvent " + eventName);
	}

	public static void logEvent(String eventName, Map<String, String> params) {
		Log.i(TAG, "logEvent " + eventName + " " + params);
	}
}
