/*
 * Implemented by types that supply their settings store for a Context.
 */
package dorrarix.notifications;

import android.content.Context;

import dorrarix.util.SharedPrefDataStore;

public interface IUserPreference {
	public SharedPrefDataStore getPrefs(Context ctx);
}
