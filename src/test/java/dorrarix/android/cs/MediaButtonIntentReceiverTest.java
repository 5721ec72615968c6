/*
 * Robolectric tests of MediaButtonIntentReceiver while an album plays from its first track:
 * headset and media keys, sent as explicit broadcasts, must toggle playback or skip to the next
 * track, and becoming noisy must pause.
 */
package dorrarix.android.cs;

import static dorrarix.android.cs.util.MusicUtilsTest.playAlbum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import dorrarix.android.cs.data.PrefsUtil;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.test.Host;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonIntentReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.install(app, new File("src/test/resources/music"));
		playAlbum("Morning Light", 0);
		// Sets up the headset-control preference before any key is sent.
		PrefsUtil.initHeadsetControls(app);
	}

	private void send(Intent intent) {
		// setClass makes the broadcast explicit, so it reaches this receiver directly; idling lets
		// whatever it posts run before the asserts.
		app.sendBroadcast(intent.setClass(app, MediaButtonIntentReceiver.class));
		ShadowLooper.idleMainLooper();
	}

	private void press(int key) {
		// Sends a key down and then a key up, as a hardware button does, each as its own
		// broadcast.
		send(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
		send(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key)));
	}

	@Test
	public void theHeadsetButtonTogglesPlayback() throws Exception {
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		assertFalse(MusicUtils.sService.isPlaying());
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(MusicUtils.sService.isPlaying());
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		// The next key moves the queue from position 0 to position 1.
		assertEquals(1, MusicUtils.sService.getQueuePosition());
	}

	@Test
	public void pullingOutTheHeadphonesPauses() throws Exception {
		send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		assertFalse(MusicUtils.sService.isPlaying());
	}
}
