/*
 * Writes a Facebook session's access token and expiry time into the app's internal shared
 * preferences, and later puts them back on a session object. The restore step reports whether the
 * session is usable.
 */
package dorrarix.android.cs.share;

import android.content.Context;
import android.content.SharedPreferences;

import dorrarix.android.cs.data.InternalPrefsUtil;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook access token and its expiry in the internal prefs.
 */
public class FBSessionStore {
	private static final String TOKEN = "fb-access-token";
	private static final String EXPIRES = "fb-access-expires";

	public static boolean save(Facebook session, Context context) {
		// commit writes at once and returns false if the values did not reach storage.
		return prefs(context).edit().putString(TOKEN, session.getAccessToken())
				.putLong(EXPIRES, session.getAccessExpires()).commit();
	}

	/**
	 * Returns true when the restored session is valid.
	 */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences prefs = prefs(context);
		// If nothing was saved, the token is null and the expiry is 0, and isSessionValid then
		// decides the result.
		session.setAccessToken(prefs.getString(TOKEN, null));
		session.setAccessExpires(prefs.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		// Removes both keys in one commit and leaves the other internal prefs alone.
		prefs(context).edit().remove(TOKEN).remove(EXPIRES).commit();
	}

	private static SharedPreferences prefs(Context context) {
		// Mode 0 is MODE_PRIVATE, and this is the same file InternalPrefsUtil uses.
		return context.getSharedPreferences(InternalPrefsUtil.PREFS_NAME, 0);
	}
}
