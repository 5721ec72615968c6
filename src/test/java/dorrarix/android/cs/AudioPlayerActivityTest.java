/*
 * Robolectric tests of the audio player screen against the fixture music folder installed with
 * Host.install before each test. Each test drives the player's views (buttons, the seek bar, a
 * long press) and then checks what MusicUtils.sService reports: play state, queue position,
 * shuffle and repeat modes, and position. Small helpers open the player on a data Uri, read
 * TextViews by id, and pause and then seek to the middle. Fixture rows are found through the
 * MusicUtilsTest helpers get and playAlbum.
 */
package dorrarix.android.cs;

import static dorrarix.android.cs.util.MusicUtilsTest.get;
import static dorrarix.android.cs.util.MusicUtilsTest.playAlbum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import dorrarix.android.cs.activity.MainActivity;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.cloudskipper.R;
import dorrarix.test.Host;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

	@Before
	public void setUp() {
		// Runs before every test, so each one starts from the same fixture folder.
		Host.install(RuntimeEnvironment.getApplication(), new File("src/test/resources/music"));
	}

	private static Activity open(Uri data) {
		// setup() carries the activity through create, start and resume, so its views are built
		// and visible.
		return Robolectric.buildActivity(AudioPlayerActivity.class, new Intent(Intent.ACTION_VIEW, data)).setup().get();
	}

	private static String text(Activity a, int id) {
		// Searches from the content root, so an id is found anywhere in the activity's layout.
		return text(a.findViewById(android.R.id.content), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void playsTheFileItIsOpenedOn() throws Exception {
		// The _data column of the Long Drive row serves as the file path behind the file Uri.
		Activity a = open(Uri.fromFile(new File(get("Long Drive", "_data"))));
		assertTrue(MusicUtils.sService.isPlaying());
		assertEquals("Long Drive", text(a, R.id.track));
		assertEquals("Bo Reed", text(a, R.id.artist));
		assertEquals("Red Roads", text(a, R.id.title));
	}

	/** Pauses with the player's button, then drags its seek bar halfway. */
	private static void pauseAndSeekHalfway(Activity a, IMediaPlaybackService s) throws Exception {
		// The same pause button pauses here and resumes playback later in the calling test.
		a.findViewById(R.id.pause).performClick();
		assertFalse(s.isPlaying());
		// Runs one second of queued main-looper tasks before the seek bar is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		SeekBar bar = (SeekBar) a.findViewById(android.R.id.progress);
		// The listener is called directly as a user drag (fromUser true). Since the check expects
		// half the duration, progress 500 must be the bar's midpoint.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
		ShadowLooper.idleMainLooper();
		assertEquals(s.duration() / 2, s.position());
	}

	@Test
	public void buttonsChangeWhatTheServiceReports() throws Exception {
		// Queues the album from index 0; open(null) passes no data Uri, so the player shows what
		// is already queued.
		playAlbum("Morning Light", 0);
		Activity a = open(null);
		IMediaPlaybackService s = MusicUtils.sService;
		// The counter is the one-based position over the queue length: index 0 of 2 reads "1 of
		// 2".
		assertEquals("1 of 2", text(a, R.id.alt_playlistBtn));
		pauseAndSeekHalfway(a, s);
		a.findViewById(R.id.pause).performClick();
		assertTrue(s.isPlaying());
		// ffwd moves to queue index 1, and idling lets the view update the track name and the
		// counter.
		a.findViewById(R.id.ffwd).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, s.getQueuePosition());
		assertEquals("Evening Rain", text(a, R.id.track));
		assertEquals("2 of 2", text(a, R.id.alt_playlistBtn));
		a.findViewById(R.id.rwd).performClick();
		assertEquals(0, s.getQueuePosition());
		a.findViewById(R.id.shuffle).performClick();
		assertEquals(1, s.getShuffleMode());
		// Each repeat click steps the mode; from this start the first click gives 2 and the second
		// gives 1.
		a.findViewById(R.id.repeat).performClick();
		assertEquals(2, s.getRepeatMode());
		a.findViewById(R.id.repeat).performClick();
		// repeat current turns shuffle off
		assertEquals(1, s.getRepeatMode());
		assertEquals(0, s.getShuffleMode());
	}

	// The player opened from the drawer works on once the list screen stops, and the list
	// screen plays again when it comes back
	@Test
	public void playerAndListScreenWorkAfterTheOtherStops() throws Exception {
		// After setup, BrowseTest.idle lets the list screen load its rows before the first row is
		// clicked.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		BrowseTest.idle();
		IMediaPlaybackService s = MusicUtils.sService;
		BrowseTest.click(main.get(), BrowseTest.rows(main.get()).get(0));
		main.get().findViewById(R.id.player).performClick();
		// Robolectric records the intent the list screen tried to start instead of launching it,
		// and the player is built from that intent.
		ActivityController<AudioPlayerActivity> player =
				Robolectric.buildActivity(AudioPlayerActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		// The list screen is paused and stopped before any player button is used.
		main.pause().stop();
		Activity a = player.get();
		a.findViewById(R.id.ffwd).performClick();
		assertEquals(1, s.getQueuePosition());
		pauseAndSeekHalfway(a, s);

		// The roles swap: the player stops, the list screen restarts and resumes, and a tap on a
		// title row must start that track and show it in the mini player.
		player.pause().stop();
		main.restart().resume();
		BrowseTest.click(main.get(), "Long Drive");
		assertEquals("Long Drive", s.getTrackName());
		assertTrue(s.isPlaying());
		assertEquals("Long Drive", text(main.get().findViewById(R.id.miniPlayer), R.id.track));
	}

	@Test
	public void holdingFastForwardScansIntoTheNextTrack() throws Exception {
		playAlbum("Morning Light", 0);
		View ffwd = open(null).findViewById(R.id.ffwd);
		// The button is marked pressed before the long click, the two together standing for
		// holding it.
		ffwd.setPressed(true);
		ffwd.performLongClick();
		// each step of the scan moves at most one track on, so look after each 10 ms
		for (int ms = 0; ms < 1000 && MusicUtils.sService.getQueuePosition() == 0; ms += 10)
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		// The loop ends after 1000 ms or once the position leaves 0; landing on exactly 1 shows
		// the scan crossed a single track boundary.
		assertEquals(1, MusicUtils.sService.getQueuePosition());
	}

	@Test
	public void aMissingFileClosesThePlayer() throws Exception {
		// The Uri names a file that does not exist in the fixture folder. The player must finish
		// itself and leave the service with no path and not playing.
		Activity a = open(Uri.fromFile(new File("src/test/resources/music/gone.mp3")));
		assertTrue(a.isFinishing());
		assertNull(MusicUtils.sService.getPath());
		assertFalse(MusicUtils.sService.isPlaying());
	}
}
