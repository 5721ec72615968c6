package dorrarix.test;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the system's running of started services, which the host only records: as on a
 * phone, an app's service is created once and then gets each started intent in onStartCommand on
 * the main thread, and stopService destroys it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServices extends ShadowContextImpl {
	private static final Map<String, Service> sRunning = new HashMap<String, Service>();
	private static Application sApp;
	private static int sStartId;

	/** The running services by class name; each application (test) starts with none. */
	static Map<String, Service> running() {
		if (sApp != RuntimeEnvironment.getApplication()) {
			sRunning.clear();
			sApp = RuntimeEnvironment.getApplication();
		}
		return sRunning;
	}

	@Implementation
	@Override
	protected ComponentName startService(final Intent intent) {
		ComponentName started = super.startService(intent);
		new Handler(Looper.getMainLooper()).post(() -> {
			String name = intent.getComponent().getClassName();
			Service s = running().get(name);
			try {
				if (s == null) s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			running().put(name, s);
			s.onStartCommand(intent, 0, ++sStartId);
		});
		return started;
	}

	@Implementation
	@Override
	protected boolean stopService(final Intent intent) {
		boolean stopped = super.stopService(intent);
		new Handler(Looper.getMainLooper()).post(() -> {
			Service s = running().remove(intent.getComponent().getClassName());
			if (s != null) s.onDestroy();
		});
		return stopped;
	}
}
