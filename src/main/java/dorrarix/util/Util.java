/*
 * Static helpers with no shared state: HTTP client settings with one timeout and UTF-8, the
 * storage root split into removable or built-in, an array prepend, the app's version string, and
 * an HTTP response body read into a string. getHttpResponseBody asks getContentCharSet for the
 * charset named in the Content-Type header and falls back to HTTP.DEFAULT_CONTENT_CHARSET when
 * there is none. getExternalStorage and getInternalStorage both go through getStorageRoot and
 * differ only in how they read the removable check.
 */
package dorrarix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Helpers shared by the dorrarix apps; dorrarix.android.cs.util.Util extends it.
 */
public class Util {
	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout, so either wait
	 * gives up after 12 seconds.
	 */
	public static final int TIMEOUT = 12000;

	/** A debuggable build counts as development. */
	public static boolean isInDevelopmentMode(Context ctx) {
		return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static HttpParams getDefaultHttpParams() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return params;
	}

	/** Root of a removable SD card, or null when there is none. */
	public static File getExternalStorage(Context ctx) {
		// Both storage getters test the same flag against the same root, so at most one of them
		// returns a directory on a given device.
		return Environment.isExternalStorageRemovable() ? getStorageRoot() : null;
	}

	/** Root of the device's own (not removable) storage, or null when there is none. */
	public static File getInternalStorage(Context ctx) {
		return Environment.isExternalStorageRemovable() ? null : getStorageRoot();
	}

	protected static File getStorageRoot() {
		File root = Environment.getExternalStorageDirectory();
		// Also null when the path exists but is not a directory, for example when storage is not
		// mounted.
		return root != null && root.isDirectory() ? root : null;
	}

	/** Returns a new array: first, then args. */
	public static Object[] prepend(Object[] args, Object first) {
		// For args {a, b} and first x the result is {x, a, b}; a null args throws
		// NullPointerException.
		Object[] all = new Object[args.length + 1];
		all[0] = first;
		System.arraycopy(args, 0, all, 1, args.length);
		return all;
	}

	/** The version as getAppVersion gives it, then whether the app is licensed. */
	public static String getAppVersionStringLong(Context ctx, boolean licensed) {
		return getAppVersion(ctx) + (licensed ? " - licensed" : " - unlicensed");
	}

	public static String getAppVersion(Context ctx) {
		// Stays empty when the package lookup fails, because both catch blocks only print the
		// exception.
		String strVersion = "";
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			// A versionName of "2.1" and a versionCode of 34 give "2.1 - r34".
			strVersion = packageInfo.versionName + " - r" + packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strVersion;
	}

	public static String getHttpResponseBody(HttpResponse response) throws IOException, ParseException {
	    HttpEntity entity = response.getEntity( );
	    if ( entity == null ) {
	        throw new IllegalArgumentException("HTTP entity may not be null");
	    }

	    InputStream instream = entity.getContent();
	    // A missing entity is an error, but a missing content stream is read as an empty body.
	    if ( instream == null ) {
	        return "";
	    }
	    // An unknown length is reported as -1 and passes this check; only a declared length above
	    // the int range is refused.
	    if ( entity.getContentLength() > Integer.MAX_VALUE ) {
	        throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
	    }
	    String charset = getContentCharSet( entity );
	    if ( charset == null ) {
	        charset = HTTP.DEFAULT_CONTENT_CHARSET;
	    }
	    Reader reader = new InputStreamReader( instream, charset );
	    StringBuilder buffer = new StringBuilder();
	    try {
	        char[] tmp = new char[1024];
	        int l;
	        // Reads 1024 chars at a time until end of stream; closing the reader in finally also
	        // closes the entity's stream.
	        while ( ( l = reader.read( tmp ) ) != -1 ) {
	            buffer.append( tmp, 0, l );
	        }
	    } finally {
	        reader.close();
	    }
	    return buffer.toString();
	}

	protected static String getContentCharSet( final HttpEntity entity ) throws ParseException {
	    if ( entity == null ) {
	        throw new IllegalArgumentException("HTTP entity may not be null");
	    }

	    String charset = null;
	    if ( entity.getContentType() != null ) {
	        HeaderElement values[] = entity.getContentType().getElements();
	        if ( values.length > 0 ) {
	            // Only the first element's charset parameter counts, so "text/html; charset=UTF-8"
	            // gives "UTF-8", and a header without one leaves null.
	            NameValuePair param = values[0].getParameterByName("charset");
	            if ( param != null ) {
	                charset = param.getValue();
	            }
	        }
	    }
	    return charset;
	}
}
