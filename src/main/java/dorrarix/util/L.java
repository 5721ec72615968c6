/*
 * Writes Android log lines tagged and prefixed with the calling code's location. Each priority (d,
 * w, e, i) has a core method taking tag, level, message and args. That method drops the message
 * when level exceeds maxLogLevel, finds the caller through buidLogCallerObj, picks the tag with
 * createTag and builds the text with createMessage. The other overloads fill in a null tag or
 * DEFAULT_LOG_LEVEL and forward to that core method. init sets the shared tag and maxLogLevel;
 * until it runs maxLogLevel is 0, so calls at DEFAULT_LOG_LEVEL 1 print nothing.
 */
package dorrarix.util;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

public class L {
	public static int DEFAULT_LOG_LEVEL = 1;
	
	public static String tag = "ctv";

	public static int maxLogLevel = 0;
	
	/**
	 * Caller location found by buidLogCallerObj; lineNumber stays -1 and the names hold
	 * placeholder text when no frame outside L exists.
	 */
	protected static class LogCaller {
		public LogCaller(String callingClass, String callingMethod, int lineNumber) {
			this.calllingClass = callingClass;
			this.callingMethod = callingMethod;
			this.lineNumber = lineNumber;
		}
		public String calllingClass;
		public String callingMethod;
		public int lineNumber;
	}
	
	/**
	 * Gives level 2 when Util.isInDevelopmentMode is true and 0 otherwise, so default-level calls
	 * print only in development mode.
	 */
	public static void init(Context ctx, String tag) {
		if (Util.isInDevelopmentMode(ctx)) {
			init(tag, 2);
		} else {
			init(tag, 0);
		}
	}
	
	public static void init(String tag, int maxLogLevel) {
		L.tag = tag;
		L.maxLogLevel = maxLogLevel;
	}
	
	/**
	 * Core debug method. Example: with maxLogLevel 2, levels 0 to 2 print and level 3 is dropped,
	 * as is any null message.
	 */
	public static void d(String tag, int level, String message, Object... args) {
		if ((level <= maxLogLevel) &&
				(message != null)) {
			LogCaller logCaller = buidLogCallerObj(message);	
			Log.d(createTag(tag, logCaller), createMessage(logCaller, message, args));
		} 
	}
	
	/**
	 * Java picks this overload for any call whose first two arguments are Strings. If tag contains
	 * "%s", it is taken as the format and message becomes its first argument, ahead of
	 * messageArgs, so L.d("Saving %s", key) becomes d(null, 1, "Saving %s", [key]). A null tag
	 * throws NullPointerException at contains.
	 */
	public static void d(String tag, String message, Object... messageArgs) {
		if (maxLogLevel <= maxLogLevel) {
			// swap params
			if (tag.contains("%s")) {
				Object[] args = (messageArgs == null || messageArgs.length == 0) ? 
						new String[]{message} : 
						Util.prepend(messageArgs, message);
				d(null, DEFAULT_LOG_LEVEL, tag, args);
			} else {
				d(tag, DEFAULT_LOG_LEVEL, message, messageArgs);
			}
		}
	}
	
	public static void d(int logLevel, String message, Object... messageArgs) {
		d(null, logLevel, message, messageArgs);
	}
	
	public static void d(String message, Object... messageArgs) {
		d(null, DEFAULT_LOG_LEVEL, message, messageArgs);
	}

	/**
	 * Logs only the caller prefix with an empty message; the null varargs make createMessage skip
	 * formatting.
	 */
	public static void d() {
		d(null, DEFAULT_LOG_LEVEL, "", null);
	}
	
	public static void w(String tag, int level, String message, Object... args) {
		if ((level <= maxLogLevel) &&
				(message != null)) {
			LogCaller logCaller = buidLogCallerObj(message);	
			Log.w(createTag(tag, logCaller), createMessage(logCaller, message, args));
		} 
	}

	/**
	 * Same swap as the two-string d, but any "%" in the first string triggers it; e and i behave
	 * the same way.
	 */
	public static void w(String tag, String message, Object... messageArgs) {
		if (maxLogLevel <= maxLogLevel) {
			// swap params
			if (tag.contains("%")) {
				Object[] args = (messageArgs == null || messageArgs.length == 0) ? 
						new String[]{message} : 
						Util.prepend(messageArgs, message);
				w(null, DEFAULT_LOG_LEVEL, tag, args);
			} else {
				w(tag, DEFAULT_LOG_LEVEL, message, messageArgs);
			}
		}
	}
	public static void w(int logLevel, String message, Object... messageArgs) {
		w(null, logLevel, message, messageArgs);
	}
	
	public static void w(String message, Object... messageArgs) {
		w(null, DEFAULT_LOG_LEVEL, message, messageArgs);
	}

	public static void w() {
		w(null, DEFAULT_LOG_LEVEL, "", null);
	}		
	
	public static void e(String tag, int level, String message, Object... args) {
		if ((level <= maxLogLevel) &&
				(message != null)) {
			LogCaller logCaller = buidLogCallerObj(message);			
			Log.e(createTag(tag, logCaller), createMessage(logCaller, message, args));
		} 
	}
	
	public static void e(String tag, String message, Object... messageArgs) {
		if (maxLogLevel <= maxLogLevel) {
			// swap params
			if (tag.contains("%")) {
				Object[] args = (messageArgs == null || messageArgs.length == 0) ? 
						new String[]{message} : 
						Util.prepend(messageArgs, message);
				e(null, DEFAULT_LOG_LEVEL, tag, args);
			} else {
				e(tag, DEFAULT_LOG_LEVEL, message, messageArgs);
			}
		}
	}
	public static void e(int logLevel, String message, Object... messageArgs) {
		e(null, logLevel, message, messageArgs);
	}
	
	public static void e(String message, Object... messageArgs) {
		e(null, DEFAULT_LOG_LEVEL, message, messageArgs);
	}

	public static void e() {
		e(null, DEFAULT_LOG_LEVEL, "", null);
	}	
	
	public static void i(String tag, int level, String message, Object... args) {
		if ((level <= maxLogLevel) &&
				(message != null)) {
			LogCaller logCaller = buidLogCallerObj(message);
			Log.i(createTag(tag, logCaller), createMessage(logCaller, message, args));
		} 
	}
	
	public static void i(String tag, String message, Object... messageArgs) {
		if (maxLogLevel <= maxLogLevel) {
			// swap params
			if (tag.contains("%")) {
				Object[] args = (messageArgs == null || messageArgs.length == 0) ? 
						new String[]{message} : 
						Util.prepend(messageArgs, message);
				i(null, DEFAULT_LOG_LEVEL, tag, args);
			} else {
				i(tag, DEFAULT_LOG_LEVEL, message, messageArgs);
			}
		}
	}
	public static void i(int logLevel, String message, Object... messageArgs) {
		i(null, logLevel, message, messageArgs);
	}
	
	public static void i(String message, Object... messageArgs) {
		i(null, DEFAULT_LOG_LEVEL, message, messageArgs);
	}

	public static void i() {
		i(null, DEFAULT_LOG_LEVEL, "", null);
	}	
	
	/**
	 * Two spaces for each level above 1: level 3 gives four spaces, and level 1, 0 or a negative
	 * level gives an empty string.
	 */
	protected static String getSpacing(int level) {
	   String space = "";
	   for (int i = 1; i < level; i++)
	      space += "  ";
	   return space;
	}
	
	/**
	 * Walks the current stack from index 2, past this method and the core level method that called
	 * it. It returns the first frame whose class name is not L's, so frames of L's forwarding
	 * overloads are skipped too. Example: the L.d call inside PrefsUtil.putString yields class
	 * PrefsUtil, method putString and that call's source line.
	 */
	private static LogCaller buidLogCallerObj(String format) {
		StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();
		int lineNumber = -1;
		
		String returnCallingClass = "<unknown>";
		String returnCallingMethod = "<unkown>";
		for (int i = 2; i < trace.length; i++) {
			Class<?> clazz = trace[i].getClass();
			
			String callingClass = trace[i].getClassName();
			// ensure we're not picking up the calling method
			if (clazz.equals(L.class) ||
					callingClass.equals(L.class.getCanonicalName())) {
				continue;
			}
			
			// Keeps the text after the last dot, so "dorrarix.util.PrefsUtil" becomes "PrefsUtil".
			callingClass = callingClass.substring(callingClass.lastIndexOf('.') + 1);
			
			returnCallingClass = callingClass;
			returnCallingMethod = trace[i].getMethodName();
			lineNumber = trace[i].getLineNumber();
			
			break;
		}
		
		return new LogCaller(returnCallingClass, returnCallingMethod, lineNumber);
	}
	
	/**
	 * A non-null tag is returned unchanged. For null, the caller's simple class name is used, and
	 * L.tag only when that name is null.
	 */
	protected static String createTag(String tag, LogCaller logCaller) {
		String returnTag = tag;
		
		if (tag == null) { 
			if (tag == null &&
					logCaller.calllingClass != null) {
				returnTag = logCaller.calllingClass;
			} else {
				returnTag = L.tag;
			}
		}
		
		return returnTag;
	}
	
	/**
	 * With args null the message is used verbatim, so percent signs in it need no escaping.
	 * Otherwise it is formatted with Locale.US, which keeps a dot as decimal separator. The result
	 * looks like "[onCreate:42] started"; the ":line" part is left out when lineNumber is not
	 * positive.
	 */
	protected static String createMessage(LogCaller logCaller, String message, Object... args) {
		String msg;
		if (args == null) {
			msg = message;
		} else {
			msg = String.format(Locale.US, message, args);
		}
		
		String s = logCaller.lineNumber > 0 ? ":" + logCaller.lineNumber : "";
		
		return String.format(Locale.US, "[%s%s] %s", logCaller.callingMethod, s, msg);
	}
}
