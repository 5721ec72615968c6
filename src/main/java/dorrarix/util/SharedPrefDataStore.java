/*
 * Wraps one SharedPreferences file, opened by name in private mode. Each put method writes a
 * single key and commits with apply, which updates memory at once and writes to disk in the
 * background.
 */
package dorrarix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named private SharedPreferences file.
 */
public class SharedPrefDataStore {
	protected SharedPreferences mPrefs;

	public SharedPrefDataStore(Context ctx, String name) {
		mPrefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public void putLong(String key, long value) {
		mPrefs.edit().putLong(key, value).apply();
	}

	public void putBoolean(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).apply();
	}

	public void putInt(String key, int value) {
		mPrefs.edit().putInt(key, value).apply();
	}

	/**
	 * The getters return defValue when the key is absent.
	 */
	public int getInt(String key, int defValue) {
		return mPrefs.getInt(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPrefs.getBoolean(key, defValue);
	}
}
