/*
 * Runs the sync listener that the app starts on a known free port and drives it from
 * DesktopSyncServer over HTTP. The port is chosen once per class and passed through a system
 * property. Each test installs fresh phone storage in a temporary folder. The main test copies the
 * test music to a server folder, writes two m3u lists, and starts a sync twice. After each sync it
 * checks the copied bytes, the phone's playlists, the persistence records and MediaStore. Other
 * tests check replies to unknown requests and that a media scan lets go of its connection.
 */
package dorrarix.android.cs.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import dorrarix.android.cs.data.Persistence;
import dorrarix.android.cs.data.SyncedFile;
import dorrarix.test.Host;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syncserver.DesktopSyncServer;

/** The desktop server (stand-in) starts a sync through the listener the app starts. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Shared by every test in the class and by bare, which connects to it directly.
	 */
	static int phonePort;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setPort() throws Exception {
		// A socket on port 0 takes a free port and is closed at once, so the listener can bind
		// that port later.
		try (ServerSocket s = new ServerSocket(0)) {
			phonePort = s.getLocalPort();
		}
		// Set before any test runs so the listener the app starts uses this port.
		System.setProperty(SyncListener.PORT_PROPERTY, String.valueOf(phonePort));
	}

	@AfterClass
	public static void clearPort() {
		// Cleared so later test classes do not inherit the port.
		System.clearProperty(SyncListener.PORT_PROPERTY);
	}

	private DesktopSyncServer startServer(File music) throws Exception {
		// A new phone folder on each call gives every test empty storage.
		Host.install(RuntimeEnvironment.getApplication(), tmp.newFolder("phone"));
		DesktopSyncServer server = new DesktopSyncServer(music, 0);
		server.start();
		return server;
	}

	@Test
	public void syncDownloadsWritesPlaylistsSkipsSameSizeAndRemovesLeftTracks() throws Exception {
		File music = tmp.newFolder("server");
		Path src = Paths.get("src/test/resources/music");
		try (Stream<Path> files = Files.walk(src)) {
			// Walk is pre-order, so each directory is copied, as an empty directory, before its
			// files. The root maps to the existing server folder and is skipped because it is
			// already a directory.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = music.toPath().resolve(src.relativize(p).toString());
				if (!Files.isDirectory(to)) Files.copy(p, to);
			}
		}
		// Jazz has an #EXTM3U header and Mixed has none, and Mixed lists Morning Light again, so a
		// track can belong to two lists.
		write(new File(music, "Jazz.m3u"), "#EXTM3U\nAda Lane/Blue Hours/01 Morning Light.mp3\nAda Lane/Blue Hours/02 Evening Rain.mp3\n");
		File mixed = new File(music, "Mixed.m3u");
		write(mixed, "Bo Reed/Red Roads/01 Long Drive.mp3\nPodcasts/Episode One.mp3\nAda Lane/Blue Hours/01 Morning Light.mp3\n");
		DesktopSyncServer server = startServer(music);

		// The hello call comes before the sync start and must also answer "ok".
		assertEquals("ok", server.callPhone(phonePort, "/test/hi-from-server"));
		assertEquals("ok", server.callPhone(phonePort, "/sync/start"));

		File ext = Environment.getExternalStorageDirectory();
		String lib = ext + "/Music/Library/";
		String[] tracks = { "Ada Lane/Blue Hours/01 Morning Light.mp3", "Ada Lane/Blue Hours/02 Evening Rain.mp3",
				"Bo Reed/Red Roads/01 Long Drive.mp3", "Podcasts/Episode One.mp3" };
		for (String t : tracks) {
			// Each of the four tracks must match the server's copy byte for byte.
			assertArrayEquals(t, Files.readAllBytes(new File(music, t).toPath()), Files.readAllBytes(Paths.get(lib + t)));
		}
		// Phone playlists start with "#cs" and list absolute library paths in the order of the
		// source list.
		assertEquals("#cs\n" + lib + tracks[0] + "\n" + lib + tracks[1] + "\n", read(new File(ext, "Music/Playlist/Jazz.m3u")));
		assertEquals("#cs\n" + lib + tracks[2] + "\n" + lib + tracks[3] + "\n" + lib + tracks[0] + "\n",
				read(new File(ext, "Music/Playlist/Mixed.m3u")));
		// Four paths even though Morning Light is in both lists, because the records are compared
		// as a set.
		assertEquals(paths(lib, tracks), syncedPaths());
		// the rescan brings the synced tracks and playlists into MediaStore
		assertEquals(4, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data LIKE ?", lib + "%"));
		assertEquals(Arrays.asList(lib + tracks[0], lib + tracks[1]), members("Jazz"));
		assertEquals(Arrays.asList(lib + tracks[2], lib + tracks[3], lib + tracks[0]), members("Mixed"));

		// next sync: a same-size local copy is kept, a track that left the list is removed
		File morning = new File(lib + tracks[0]);
		// Zeroes of the same length: if the next sync downloaded the file again, its real bytes
		// would return.
		Files.write(morning.toPath(), new byte[(int) morning.length()]);
		// Episode One now leaves every list, while Morning Light stays because it is still in
		// Jazz.
		write(mixed, "Bo Reed/Red Roads/01 Long Drive.mp3\n");
		assertEquals("ok", server.callPhone(phonePort, "/sync/start"));
		assertArrayEquals(new byte[(int) morning.length()], Files.readAllBytes(morning.toPath()));
		// The track that left every list is deleted from the phone and from the records.
		assertFalse(new File(lib + tracks[3]).exists());
		assertEquals(paths(lib, tracks[0], tracks[1], tracks[2]), syncedPaths());
		assertEquals("#cs\n" + lib + tracks[2] + "\n", read(new File(ext, "Music/Playlist/Mixed.m3u")));
		assertEquals(Arrays.asList(lib + tracks[2]), members("Mixed"));
		server.stop();
	}

	@Test
	public void unknownUriGetsActionNotFoundAndListenerKeepsRunning() throws Exception {
		DesktopSyncServer server = startServer(tmp.newFolder("server"));
		// Only the server's own calls and known paths get an answer; an unknown path with the
		// query gets "Action not found".
		assertEquals("Action not found", server.callPhone(phonePort, "/sync/stop"));
		assertEquals("Action not found", bare("/nothing"));
		// Without the server's query even the hello path is refused, and the next call shows the
		// listener still answers.
		assertEquals("Action not found", bare("/test/hi-from-server"));
		assertEquals("ok", server.callPhone(phonePort, "/test/hi-from-server"));
		server.stop();
	}

	@Test
	public void aMediaScanLetsGoOfTheScannerWhenDone() throws Exception {
		Host.install(RuntimeEnvironment.getApplication(), tmp.newFolder("phone"));
		RequestGateway gateway = new RequestGateway(RuntimeEnvironment.getApplication());
		gateway.scanMediaFile(new File("src/test/resources/music/Podcasts/Episode One.mp3"));
		// Polls up to 50 times, 100 ms apart, for the scanner connection to close.
		for (int i = 0; i < 50 && gateway.$mediaScannerConn.isConnected(); i++) Thread.sleep(100);
		assertFalse(gateway.$mediaScannerConn.isConnected());
	}

	/** The body of the answer to a request without the server's query, on a connection of its own. */
	private static String bare(String path) throws Exception {
		// readAllBytes ends only when the listener closes the connection after its answer.
		try (java.net.Socket s = new java.net.Socket(DesktopSyncServer.HOST, phonePort)) {
			s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			String answer = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// The body starts after the first blank line, four characters past the "\r\n\r\n".
			return answer.substring(answer.indexOf("\r\n\r\n") + 4);
		}
	}

	/** The paths of a MediaStore playlist's members, in play order. */
	private static List<String> members(String playlist) {
		android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		android.database.Cursor c = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, "name=?", new String[] { playlist }, null);
		// Exactly one playlist must have this name.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		long id = c.getLong(c.getColumnIndexOrThrow("_id"));
		c.close();
		// Sorted by play_order, so the list reflects play order and not insertion.
		c = cr.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id), new String[] { "_data" }, null, null, "play_order");
		List<String> paths = new ArrayList<String>();
		while (c.moveToNext()) paths.add(c.getString(0));
		c.close();
		return paths;
	}

	private static int count(android.net.Uri uri, String where, String arg) {
		android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, new String[] { arg }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

		/**
		 * A set, so a file recorded twice would collapse to one entry.
		 */
		private static Set<String> syncedPaths() throws Exception {
		Set<String> paths = new HashSet<String>();
		for (SyncedFile f : new Persistence(RuntimeEnvironment.getApplication()).getSyncedFiles()) {
			paths.add(f.getAbsolutePath());
		}
		return paths;
	}

	private static Set<String> paths(String lib, String... tracks) {
		Set<String> paths = new HashSet<String>();
		for (String t : tracks) paths.add(lib + t);
		return paths;
	}

	private static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
