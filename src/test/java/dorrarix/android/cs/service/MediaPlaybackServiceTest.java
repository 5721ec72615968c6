/*
 * Calls the installed playback service in-process through its AIDL interface, using the song ids
 * of the "Morning Light" album as the queue. A receiver records PLAYBACK_COMPLETE and
 * UPDATE_WIDGET broadcasts in arrival order. A track's end is reached by advancing the main looper
 * past its duration. The tests cover repeat modes, shuffled prev, reloading the queue after a
 * restart, and the answer to a widget update request.
 */
package dorrarix.android.cs.service;

import static dorrarix.android.cs.util.MusicUtilsTest.id;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import dorrarix.android.cs.IMediaPlaybackService;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.android.cs.widgets.BasicWidget;
import dorrarix.test.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The receiver runs on the main looper, so entries appear only after it is idled.
	 */
	private final List<Intent> sent = new ArrayList<Intent>();
	private IMediaPlaybackService s;
	private long[] album;

	@Before
	public void setUp() {
		Host.install(app, new File("src/test/resources/music"));
		// Stub.asInterface returns the local binder for an in-process service, so calls run
		// directly on it.
		s = IMediaPlaybackService.Stub.asInterface(Host.service.onBind(null));
		album = MusicUtils.getSongListForAlbum(app, id("Morning Light", "album_id"));
		IntentFilter f = new IntentFilter(BasicWidget.PLAYBACK_COMPLETE);
		f.addAction(BasicWidget.UPDATE_WIDGET);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, f);
	}

	private void playToEnd() throws Exception {
		// Moves the looper clock 10 ms past the current track's duration so that its completion
		// fires.
		ShadowLooper.idleMainLooper(s.duration() + 10, TimeUnit.MILLISECONDS);
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
		s.open(album, 1);
		s.play();
		// Mode 1 replays the track, leaving the position at 1; mode 2 wraps from the last track to
		// 0 and keeps playing. Mode 0 after next stops at the end of the last track.
		s.setRepeatMode(1);
		playToEnd();
		assertEquals(1, s.getQueuePosition());
		s.setRepeatMode(2);
		playToEnd();
		assertEquals(0, s.getQueuePosition());
		assertTrue(s.isPlaying());
		s.setRepeatMode(0);
		s.next();
		playToEnd();
		assertFalse(s.isPlaying());
		// The first recorded broadcast must be PLAYBACK_COMPLETE, with no UPDATE_WIDGET before it.
		assertEquals(BasicWidget.PLAYBACK_COMPLETE, sent.get(0).getAction());
		// a user's next at the end starts over
		s.next();
		assertEquals(0, s.getQueuePosition());
		assertTrue(s.isPlaying());
	}

	@Test
	public void shuffledPrevGoesBackToTheTrackPlayedBefore() throws Exception {
		// Starts on Long Drive at position 2. prev after a shuffled next must return to it by play
		// history, not to position 1.
		s.open(new long[] { album[0], album[1], id("Long Drive", "_id") }, 2);
		s.setShuffleMode(1);
		s.next();
		assertTrue(s.getQueuePosition() != 2);
		s.prev();
		assertEquals("Long Drive", s.getTrackName());
	}

	@Test
	public void aNewStartReloadsTheLastQueue() throws Exception {
		s.open(album, 1);
		s.play();
		s.pause();
		s.seek(1000);
		ShadowLooper.idleMainLooper();
		// The service is paused 1000 ms in and the looper is idled before onDestroy. A newly
		// created service must then bring back the queue, the track and the position.
		Host.service.onDestroy();
		IMediaPlaybackService again = IMediaPlaybackService.Stub.asInterface(
				Robolectric.buildService(MediaPlaybackService.class).create().get().onBind(null));
		ShadowLooper.idleMainLooper();
		assertArrayEquals(album, again.getQueue());
		assertEquals("Evening Rain", again.getTrackName());
		assertEquals(1000, again.position());
	}

	@Test
	public void aWidgetUpdateRequestIsAnsweredWithTheTrack() throws Exception {
		s.open(album, 0);
		s.play();
		app.sendBroadcast(new Intent(BasicWidget.WIDGET_ON_UPDATE));
		ShadowLooper.idleMainLooper();
		Intent update = sent.get(0);
		assertEquals(BasicWidget.UPDATE_WIDGET, update.getAction());
		// The defaults -1 and false make an absent extra fail its assertion.
		assertEquals(album[0], update.getLongExtra("id", -1));
		assertEquals("Morning Light", update.getStringExtra("track"));
		assertEquals("Ada Lane", update.getStringExtra("artist"));
		assertTrue(update.getBooleanExtra("playing", false));
	}
}
