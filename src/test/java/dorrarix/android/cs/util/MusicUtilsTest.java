/*
 * Exercises MusicUtils over the test music, which is installed again before each test: playing an
 * album from a bound service, choosing artwork, closing the cursors of an art lookup, and adding
 * to and deleting playlists. The public static helpers id, get and playAlbum find tracks by title
 * and start playback, so other test classes can use them. Keeping records every cursor the media
 * provider hands out so a test can check that each one was closed.
 */
package dorrarix.android.cs.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import dorrarix.standin.MediaProvider;
import dorrarix.test.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MusicUtilsTest {
	static final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.install(app, new File("src/test/resources/music"));
	}

	/** Column col (_id, _data, album_id) of the track with this title. */
	public static long id(String title, String col) {
		// Parses the column's string value, so it only suits numeric columns.
		return Long.parseLong(get(title, col));
	}

	public static String get(String title, String col) {
		Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { col }, "title=?", new String[] { title }, null);
		// Assumes a track with this title exists.
		c.moveToFirst();
		return c.getString(0);
	}

	/** Binds as the screens do and plays an album's tracks from position. */
	public static long[] playAlbum(String title, int position) {
		// Idling the main looper delivers the pending bind before playAll needs the service.
		MusicUtils.bindToService(app, null);
		ShadowLooper.idleMainLooper();
		long[] list = MusicUtils.getSongListForAlbum(app, id(title, "album_id"));
		MusicUtils.playAll(app, list, position);
		return list;
	}

	@Test
	public void playAllPlaysTheQueue() throws Exception {
		// The album has two tracks, and position 1 starts on the second track, Evening Rain.
		long[] list = playAlbum("Morning Light", 1);
		assertEquals(2, list.length);
		assertTrue(MusicUtils.sService.isPlaying());
		assertArrayEquals(list, MusicUtils.sService.getQueue());
		assertEquals("Evening Rain", MusicUtils.sService.getTrackName());
		assertEquals("Ada Lane", MusicUtils.sService.getArtistName());
	}

	@Test
	public void artworkIsTheEmbeddedArtElseTheAlbumsArt() {
		// The size overload with no album (-1) must still find art in the track's own file.
		assertNotNull(MusicUtils.getGoodArtwork(app, id("Morning Light", "_id"), -1, 50, 50));
		// no art in its own file, but its album has some
		assertNotNull(MusicUtils.getGoodArtwork(app, id("Evening Rain", "_id"), id("Evening Rain", "album_id")));
		// Neither the file nor its album has art, so the result is null.
		assertNull(MusicUtils.getGoodArtwork(app, id("Long Drive", "_id"), id("Long Drive", "album_id")));
	}

	/** The media provider, keeping the cursors it hands out. */
	public static class Keeping extends MediaProvider {
		final List<Cursor> cursors = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			Cursor c = super.query(uri, projection, selection, args, order);
			cursors.add(c);
			return c;
		}
	}

	@Test
	public void artLookupClosesItsCursor() {
		// Registers Keeping for the MediaStore authority, then scan fills it from the Music
		// folder, because the new provider starts empty.
		Keeping media = Robolectric.buildContentProvider(Keeping.class).create(MediaStore.AUTHORITY).get();
		media.scan(new File(Environment.getExternalStorageDirectory(), "Music"));
		long song = id("Morning Light", "_id");
		// Cleared so only the cursors opened by the two lookups are counted.
		media.cursors.clear();
		assertNotNull(MusicUtils.getGoodArtwork(app, song, -1));
		assertNull(MusicUtils.getGoodArtwork(app, song + 100, -1)); // no such track
		// One cursor per lookup, found or not, and each must be closed.
		assertEquals(2, media.cursors.size());
		for (Cursor c : media.cursors) assertTrue(c.isClosed());
	}

	@Test
	public void addToPlaylistAppendsAndDeletePlaylistRemovesIt() {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Playlists.NAME, "Mix 1");
		// The insert returns the new playlist's URI, from which getPlaylistId reads its id.
		long pl = MusicUtils.getPlaylistId(app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v));
		long[] ids = { id("Long Drive", "_id"), id("Morning Light", "_id"), id("Evening Rain", "_id") };
		MusicUtils.addToPlaylist(app, new long[] { ids[0] }, pl);
		// The second call must append after Long Drive, so the play order is exactly ids: Long
		// Drive, Morning Light, Evening Rain.
		MusicUtils.addToPlaylist(app, new long[] { ids[1], ids[2] }, pl);
		Cursor c = MusicUtils.query(app, MediaStore.Audio.Playlists.Members.getContentUri("external", pl),
				new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID }, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		assertArrayEquals(ids, MusicUtils.getSongListForCursor(c));
		MusicUtils.deletePlaylist(app, pl);
		// After deletion, no playlist row with that id is left.
		assertEquals(0, MusicUtils.query(app, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Playlists._ID + "=" + pl, null, null).getCount());
	}
}
