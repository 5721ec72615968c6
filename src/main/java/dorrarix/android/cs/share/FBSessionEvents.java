/*
 * Keeps one process-wide list of sign-in listeners and passes each login success or failure to
 * every listener in it, in the order they were added.
 */
package dorrarix.android.cs.share;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered listeners how a Facebook sign-in ended.
 */
public class FBSessionEvents {
	/**
	 * Shared by all callers and guarded by the class lock of the synchronized methods. A listener
	 * added twice is called twice, and each remove takes out one copy.
	 */
	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();

	public static synchronized void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static synchronized void removeAuthListener(AuthListener listener) {
		authListeners.remove(listener);
	}

	public static synchronized void onLoginSuccess() {
		// Loops over a copy, so a listener that adds or removes listeners during its callback does
		// not break the loop. The class lock stays held while the callbacks run.
		for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
			listener.onAuthSucceed();
		}
	}

	public static synchronized void onLoginError(String error) {
		for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
			listener.onAuthFail(error);
		}
	}

	public static interface AuthListener {
		public void onAuthSucceed();
		public void onAuthFail(String error);
	}

	public static interface LogoutListener {
		public void onLogoutBegin();
		public void onLogoutFinish();
	}
}
