/*
 * Checks the update check, the prime-state broadcast and the crash-report and analytics logging
 * inside Robolectric, installing the same music folder before every test. The update tests point
 * the update URL preference at a local HttpServer on a free port and count its requests in hits.
 * shown() waits for the checker threads and then reads the shadow NotificationManager. Pausing and
 * resuming the activity controller starts a further check, so each hits assertion follows how many
 * resumes actually reached a server.
 */
package dorrarix.android.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import dorrarix.android.cs.activity.CoreFragmentActivity;
import dorrarix.android.cs.activity.MainActivity;
import dorrarix.android.cs.data.InternalPrefsUtil;
import dorrarix.android.cs.data.PrefsUtil;
import dorrarix.android.cs.lists.BrowserViewActivity;
import dorrarix.android.cs.lists.SlideyNavigationManager;
import dorrarix.android.cs.notifications.UpdateManager;
import dorrarix.android.cs.util.CloudskipperUtil;
import dorrarix.test.Host;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.acra.ErrorReporter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Update check, prime state, logging and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
	Application app;
	/**
	 * Null until serve runs, and tearDown stops only the server assigned last, so a test that
	 * calls serve twice stops the first server itself before replacing it.
	 */
	HttpServer server;
	/**
	 * Counts requests across every server a test starts, because each handler increments this same
	 * field from the server's own thread.
	 */
	int hits;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.install(app, new File("src/test/resources/music"));
	}

	@After
	public void tearDown() {
		// stop(0) closes at once without waiting for open exchanges, and it is skipped in tests
		// that never call serve.
		if (server != null) server.stop(0);
	}

	/** The update URL setting points at a local server that answers status and body. */
	void serve(final int status, final String body) throws Exception {
		// Port 0 lets the system choose a free port, which is read back from getAddress to build
		// the URL, and backlog 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/update.json", x -> {
			hits++;
			byte[] b = body.getBytes("UTF-8");
			// The length is the byte count rather than the char count, so the header matches the
			// body written next; for "oops" it is 4.
			x.sendResponseHeaders(status, b.length);
			x.getResponseBody().write(b);
			// Closing the exchange ends the response, so the checker's read can return.
			x.close();
		});
		server.start();
		// setUrl uses commit, which writes synchronously, so the URL is stored before the
		// activity's check reads it.
		setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/update.json");
	}

	void setUrl(String url) {
		app.getSharedPreferences(PrefsUtil.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(UpdateManager.URL_PREF, url).commit();
	}

	/** Waits for the update checks started so far, then lists the notifications shown. */
	List<Notification> shown() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Joins every thread whose class name has the checker prefix, for up to 20 seconds
			// each. Finished threads return at once, and if none match, the notifications are read
			// immediately.
			if (t.getClass().getName().startsWith("dorrarix.notifications.Notifier$")) t.join(20000);
		}
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	void resumeAgain(ActivityController<?> c) {
		// The pause and resume rerun the activity's resume path, which is where the tests expect a
		// fresh update check.
		c.pause().resume();
	}

	@Test
	public void libraryTellsOfNewerVersionOncePerVersionWithoutReminders() throws Exception {
		// versionCode 7 is newer, so the first resume posts one notification whose text is the
		// version name "2.0".
		serve(200, "{\"versionCode\": 7, \"versionName\": \"2.0\"}");
		ActivityController<BrowserViewActivity> c = Robolectric.buildActivity(BrowserViewActivity.class).setup();
		List<Notification> n = shown();
		assertEquals(1, n.size());
		assertEquals("2.0", n.get(0).extras.getString(Notification.EXTRA_TEXT));

		PrefsUtil.saveUpdatesReminder(app, false);
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		resumeAgain(c);
		// With reminders off and the first notification cancelled, the second resume still asks
		// the server (hits reaches 2) but shows nothing, so one version is announced only once.
		assertEquals(0, shown().size());
		assertEquals(2, hits);
	}

	@Test
	public void updateCheckStaysQuietWhenNothingNewerOffOrFailing() throws Exception {
		// versionCode 0 is not newer, so nothing is shown even though the server was asked once.
		serve(200, "{\"versionCode\": 0, \"versionName\": \"0.9\"}");
		ActivityController<BrowserViewActivity> c = Robolectric.buildActivity(BrowserViewActivity.class).setup();
		assertEquals(0, shown().size());
		assertEquals(1, hits);

		// With update notifications off, resuming makes no request at all, which keeps hits at 1.
		PrefsUtil.saveUpdatesNotification(app, false);
		resumeAgain(c);
		assertEquals(0, shown().size());
		assertEquals(1, hits);

		PrefsUtil.saveUpdatesNotification(app, true);
		server.stop(0);
		// The replacement server answers 500, and the first resume reaches it, taking hits to 2.
		// Port 1 is then refused without reaching any server, so hits stays 2, the activity keeps
		// running and the failure lands in the Crashlytics log.
		serve(500, "oops");
		resumeAgain(c);
		setUrl("http://127.0.0.1:1/update.json");
		resumeAgain(c);
		assertEquals(0, shown().size());
		assertEquals(2, hits);
		assertFalse(c.get().isFinishing());
		assertTrue(logged("Crashlytics", "logException"));
	}

	@Test
	public void oneCheckerKeepsCheckingAfterErrorAnswers() throws Exception {
		serve(500, "oops");
		// A single checker is built with the URL directly, and the loop proves that an error
		// answer does not stop it: three calls take hits through 1, 2 and 3.
		UpdateManager m = new UpdateManager(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json");
		for (int i = 1; i <= 3; i++) {
			m.checkForUpdate(app, null);
			shown();
			assertEquals(i, hits);
		}
	}

	/**
	 * Counts applyPrimeChanges calls before delegating, so the test can see that the broadcast
	 * reached the activity.
	 */
	static class PrimeProbe extends MainActivity {
		int applied;

		@Override
		public void applyPrimeChanges() {
			applied++;
			super.applyPrimeChanges();
		}
	}

	@Test
	public void primeIsOffAndStateBroadcastAppliesIt() {
		assertFalse(CloudskipperUtil.isPrimeEnabled(app));
		PrimeProbe a = Robolectric.buildActivity(PrimeProbe.class).setup().get();
		app.sendBroadcast(new Intent(CoreFragmentActivity.PRIME_STATE_CHANGED));
		// The receiver runs only once the main looper is idled. Afterwards prime is still
		// disabled, because applying the change does not switch it on.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, a.applied);
		assertFalse(CloudskipperUtil.isPrimeEnabled(app));
	}

	@Test
	public void libraryScreenReachesCrashReportsAndAnalytics() throws Exception {
		// Sends the update check to port 1, so it reaches no server during this test.
		setUrl("http://127.0.0.1:1/update.json");
		// a saved play stack whose pane can't be built is reported silently on "now playing"
		InternalPrefsUtil.savePlayStack(app, Arrays.asList(new Intent(SlideyNavigationManager.BROWSE_MIXES_VIEW)));
		ActivityController<BrowserViewActivity> c = Robolectric.buildActivity(BrowserViewActivity.class).setup();
		app.sendBroadcast(new Intent(SlideyNavigationManager.GOTO_NOW_PLAYING));
		shadowOf(Looper.getMainLooper()).idle();
		// The pane that cannot be built is recorded as ACRA custom data with the value "true", and
		// a silent report is logged.
		assertEquals("true", ErrorReporter.getInstance().getCustomData("playstack view is null"));
		assertTrue(logged("ACRA", "ACRA sent Silent report"));
		c.pause().stop().destroy();
		// shown() is called here only for its wait on checker threads, and its list is ignored.
		shown();
		assertTrue(logged("Crashlytics", "start"));
		assertTrue(logged("BugSenseHandler", "setup"));
		assertTrue(logged("FlurryAgent", "onStartSession"));
		assertTrue(logged("FlurryAgent", "onEndSession"));
	}

	static boolean logged(String tag, String start) {
		// Matches by message prefix among the entries logged under exactly this tag, and returns
		// false when the tag has none.
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag)) {
			if (i.msg.startsWith(start)) return true;
		}
		return false;
	}
}
