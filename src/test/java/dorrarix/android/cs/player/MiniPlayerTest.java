/*
 * Starts the album at its second track, opens MainActivity and reads the mini player bar: track,
 * artist, and queue position as "2 of 2". The service's next is then called, and after the main
 * looper is idled the bar must show the first track, since next from the last of two tracks lands
 * on the first.
 */
package dorrarix.android.cs.player;

import static dorrarix.android.cs.util.MusicUtilsTest.playAlbum;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import dorrarix.android.cs.activity.MainActivity;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.cloudskipper.R;
import dorrarix.test.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MiniPlayerTest {

	private static String text(View bar, int id) {
		return ((TextView) bar.findViewById(id)).getText().toString();
	}

	@Test
	public void showsThePlayingTrackAndFollowsIt() throws Exception {
		Host.install(RuntimeEnvironment.getApplication(), new File("src/test/resources/music"));
		// The index is zero-based, so 1 starts at Evening Rain.
		playAlbum("Morning Light", 1);
		View bar = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.miniPlayer);
		assertEquals("Evening Rain", text(bar, R.id.track));
		assertEquals("Ada Lane", text(bar, R.id.artist));
		assertEquals("2 of 2", text(bar, R.id.current_playlistBtn));
		MusicUtils.sService.next();
		ShadowLooper.idleMainLooper();
		assertEquals("Morning Light", text(bar, R.id.track));
	}
}
