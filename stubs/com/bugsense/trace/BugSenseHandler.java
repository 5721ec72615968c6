// Stand-in for the BugSense crash-report SDK (not served): logs to logcat what it is given.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	public static final String TAG = "BugSenseHandler";

	public static void setup(Context ctx, String apiKey) {
		Log.i(TAG, "setup " + ctx.getClass().getSimpleName());
	}
}
