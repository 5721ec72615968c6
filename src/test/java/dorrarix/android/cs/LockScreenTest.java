/*
 * Robolectric tests of the lock screen that appears on ACTION_SCREEN_ON: it must show the time,
 * the date and the playing track, and it appears only when the two lock-screen settings allow it.
 * The helper screenOn clears the starts recorded before, broadcasts screen-on and returns the
 * intent of the lock screen it started, or null when none was started.
 */
package dorrarix.android.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import dorrarix.android.cs.activity.MainActivity;
import dorrarix.android.cs.data.PrefsUtil;
import dorrarix.android.cs.lockscreen.LockScreenActivity;
import dorrarix.android.cs.lockscreen.LockScreenService;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.android.cs.util.MusicUtilsTest;
import dorrarix.cloudskipper.R;
import dorrarix.test.Host;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void install() {
		Host.install(app, new File("src/test/resources/music"));
		EqTest.resetEq();
	}

	/** Turns the screen on and gives the lock screen that was started, if any. */
	Intent screenOn() {
		while (shadowOf(app).getNextStartedActivity() != null);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		EqTest.idle();
		Intent i = shadowOf(app).getNextStartedActivity();
		// Any activity started by screen-on must be the lock screen.
		assertTrue(i == null || LockScreenActivity.class.getName().equals(i.getComponent().getClassName()));
		return i;
	}

	static String text(LockScreenActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void screenOnShowsTimeAndTrack() throws Exception {
		PrefsUtil.saveShowLockscreen(app, true);
		MusicUtilsTest.playAlbum("Morning Light", 0);
		Robolectric.buildActivity(MainActivity.class).setup();
		// Idling lets the lock-screen service that MainActivity starts run, so its screen
		// receivers are registered before the broadcasts are sent.
		EqTest.idle(); // the host runs the lock-screen service that MainActivity starts
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Intent started = screenOn();
		assertNotNull(started);

		LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, started).setup().get();
		EqTest.idle();
		// The hours and minutes texts, joined, must read as H:MM or HH:MM, so the colon comes from
		// one of the two views.
		assertTrue((text(lock, R.id.clock_hours) + text(lock, R.id.clock_mins)).matches("\\d{1,2}:\\d\\d"));
		assertFalse(text(lock, R.id.lock_date).isEmpty());
		// The track text must equal the name the playback service reports for the track now
		// playing.
		assertEquals(MusicUtils.sService.getTrackName(), text(lock, R.id.track));
	}

	@Test
	public void showsOnlyWhenTheSettingsSaySo() throws Exception {
		MusicUtilsTest.playAlbum("Morning Light", 0);
		MusicUtils.sService.pause();
		// Created directly so the screen receivers exist without MainActivity; playback is paused
		// first to test the only-when-playing setting.
		Robolectric.buildService(LockScreenService.class).create();
		PrefsUtil.saveShowLockOnlyWhenPlaying(app, true);
		assertEquals(null, screenOn());
		PrefsUtil.saveShowLockOnlyWhenPlaying(app, false);
		// With only-when-playing off, the lock screen shows even though playback is paused.
		assertTrue(screenOn() != null);
		PrefsUtil.saveShowLockscreen(app, false);
		assertEquals(null, screenOn());
		PrefsUtil.saveShowLockscreen(app, true);
		PrefsUtil.saveShowLockOnlyWhenPlaying(app, true);
		MusicUtils.sService.play();
		// With both settings on, playing again lets the lock screen show.
		assertTrue(screenOn() != null);
	}
}
