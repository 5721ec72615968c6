/*
 * Checks the rules a sync depends on. FileListParser must turn the XML file list into playlists
 * that hold their own tracks and attributes, and must throw on a size that is not a number.
 * RequestGateway must give null rather than write a track or m3u file whose path climbs out with
 * "..". SimpleCrypto.encrypt must give the same lowercase hex for the same input.
 */
package dorrarix.android.cs.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dorrarix.android.cs.data.Playlist;
import dorrarix.android.cs.data.Track;
import dorrarix.android.cs.util.SimpleCrypto;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules a sync rests on: the file list, the folders it may write to, the device id. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

	@Test
	public void fileListGivesEachPlaylistItsTracksAndABadSizeAbortsTheList() {
		List<Playlist> playlists = new FileListParser("<playlists><playlist name=\"A\" persistentId=\"1\" path=\"/\">"
				+ "<track name=\"t1\" persistentId=\"2\" devicePath=\"/a/t1.mp3\" serverPath=\"/f/t1.mp3\" size=\"12\"/></playlist>"
				+ "<playlist name=\"B\" persistentId=\"3\" path=\"/x/\"><track name=\"t2\" size=\"7\"/><track name=\"t3\" size=\"8\"/>"
				+ "</playlist></playlists>").parse();
		assertEquals(2, playlists.size());
		assertEquals(1, playlists.get(0).tracks.size());
		assertEquals(2, playlists.get(1).tracks.size());
		Track t1 = playlists.get(0).tracks.get(0);
		// Attributes are copied unchanged: device path, server path, and size 12 as a number.
		assertEquals("/a/t1.mp3 /f/t1.mp3 12", t1.devicePath + " " + t1.serverPath + " " + t1.size);
		assertEquals("t3", playlists.get(1).tracks.get(1).name);
		// Playlist B has no source or togo attributes, yet it reads "itunes" and true, so those
		// are the parser's defaults.
		assertEquals("/x/ itunes true", playlists.get(1).path + " " + playlists.get(1).source + " " + playlists.get(1).togo);
		try {
			// size="big" cannot be parsed as a number, so the parse must throw instead of skipping
			// the track.
			new FileListParser("<playlists><playlist name=\"A\" path=\"/\"><track name=\"t\" size=\"big\"/></playlist></playlists>").parse();
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void tracksAndPlaylistsOutsideTheirFoldersAreNotWritten() throws Exception {
		RequestGateway gateway = new RequestGateway(RuntimeEnvironment.getApplication());
		Track track = new Track();
		// Two ".." steps from the root would leave the music folder.
		track.devicePath = "/../../escape.mp3";
		assertNull(gateway.downloadMediaFile(track));
		Playlist playlist = new Playlist();
		playlist.path = "/../";
		playlist.name = "escape";
		// The m3u write is refused for the same reason even though the content is valid.
		assertNull(gateway.writeM3uFile(playlist, RequestGateway.M3U_HEADER + "\n"));
	}

	@Test
	public void deviceIdIsStableHexSafeInAQueryString() throws Exception {
		String id = SimpleCrypto.encrypt("serial-1 &?=");
		// Only blocks of 32 lowercase hex characters, so the "&?=" in the input cannot break a
		// query string.
		assertTrue(id, id.matches("([0-9a-f]{32})+"));
		assertEquals(id, SimpleCrypto.encrypt("serial-1 &?="));
		// A different serial must give a different id.
		assertNotEquals(id, SimpleCrypto.encrypt("serial-2 &?="));
	}
}
