/*
 * Reports throwables to Crashlytics outside development mode and caps repeats. log(Throwable)
 * counts throwables by their top stack frame, and from the fifth one with the same frame on it
 * writes them only to the local log. If the running total has also reached MAX_NUM_EXCEPTIONS by
 * then, it switches off the final report step for every later throwable. init must run first to
 * set the mode and start Crashlytics; the string overloads forward to Crashlytics directly.
 */
package dorrarix.util;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

public class ExceptionLogger {
	public static final String TAG = ExceptionLogger.class.getSimpleName();
	public static final int MAX_NUM_EXCEPTIONS_PER_TYPE = 5;
	public static final int MAX_NUM_EXCEPTIONS = 100;
	
	/**
	 * Keyed by the text of the first stack frame, so throwables of any type raised at the same
	 * source line share one count.
	 */
	protected static Map<String, Integer> mExceptionCountMap = new HashMap<String, Integer>();
	protected static int mExceptionCount = 0;
	protected static boolean mDisabled = false;
	protected static boolean mDevMode = false;
	
	public static final void init(Context ctx) {
		mDevMode = Util.isInDevelopmentMode(ctx);
		if (!mDevMode) {
			Crashlytics.start(ctx);
		}
	}
	
	public static void log(Throwable e) {
		if (e != null) {
			if (mDevMode) {
				Log.e(TAG, "*** Exception ***", e);
			} else {
				e.printStackTrace();
			}
			
			try {
				// Throwables with no stack frames are not counted and go straight to the report
				// check below.
				if (e.getStackTrace() != null && e.getStackTrace().length > 0) {
					String key = e.getStackTrace()[0].toString();
					
					int numExceptions = 0;
					if (mExceptionCountMap.containsKey(key)) {
						numExceptions = mExceptionCountMap.get(key);
					}
					
					numExceptions++;
					mExceptionCount++;
					
					mExceptionCountMap.put(key, numExceptions);
					
					if (numExceptions >= MAX_NUM_EXCEPTIONS_PER_TYPE) {
						L.e("Max number of exceptions reached for: " + key);
						
						// This check runs only on a capped repeat: once 100 or more throwables
						// have been counted in total, the fifth repeat of any frame sets
						// mDisabled.
						if (mExceptionCount >= MAX_NUM_EXCEPTIONS) {
							// stop this damned madness!
							mDisabled = true;
						}
						
						return;
					}
				}
			} catch (Exception e1) {
				Crashlytics.logException(e);
			}
			
			if (!mDisabled && !mDevMode) {
				Crashlytics.logException(e);
			}
		} else {
			L.e("tried to log null exception");
		}
	}
	
	public static void log(String message) {
		Crashlytics.log(message);
	}
	
	public static void log(String key, String value) {
		Crashlytics.setString(key, value);
	}
	
	public static void log(String key, int value) {
		Crashlytics.setInt(key, value);
	}
}
