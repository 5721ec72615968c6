/*
 * Sends analytics events to FlurryAgent and sets up BugSenseHandler crash reporting, both skipped
 * in development builds as reported by CSEnvironment.inDevelopment. The session methods read that
 * flag once through setMode and cache it in static fields. The event loggers only read the cached
 * flag, so before any session call they log, because the flag starts out enabled.
 */
package dorrarix.android.cs.util;

import android.app.Activity;
import android.content.Context;

import dorrarix.android.cs.global.CSEnvironment;

import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;

import java.util.Map;

public class AnalyticsUtil {

	private static boolean flurryEnabled = true;	
	/**
	 * Makes setMode run the environment check only once; later calls keep the first answer for the
	 * life of the process.
	 */
	private static boolean firstTime = true;
	
	public static void startSession(Activity activity) {
		setMode(activity);
		if (flurryEnabled) {
			FlurryAgent.onStartSession(activity, "YOUR_FLURRY_API_KEY");
		}
	}

	public static void endSessions(Activity activity) {
		setMode(activity);
		if (flurryEnabled) {
			FlurryAgent.onEndSession(activity);
		}
	}

	public static void logEvent(String eventName) {
		if (flurryEnabled) {
			FlurryAgent.logEvent(eventName);
		}
	}

	public static void logEvent(String eventName, Map<String, String> params) {
		if(flurryEnabled){
			FlurryAgent.logEvent(eventName, params);
		}
	}

	// Reads the development flag once; analytics stay off in development builds.
	// Returns true when in development mode.
	private static boolean setMode(Activity activity) {
		if (firstTime) {
			flurryEnabled = !CSEnvironment.inDevelopment(activity);
			firstTime = false;
		}
		return !flurryEnabled;
	}

	public static void initBugSense(Context ctx) {
		if (!CSEnvironment.inDevelopment(ctx)) {
			BugSenseHandler.setup(ctx, "YOUR_BUGSENSE_API_KEY");
		}
	}
}
