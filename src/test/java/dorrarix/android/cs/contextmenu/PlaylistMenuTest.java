/*
 * Walks the song list's long-click menu through PanesTest. Row 0 plays the track, and row 1 starts
 * AddToPlaylist, whose first row opens CreatePlaylist and whose later rows add to existing
 * playlists. Each started activity is built from the intent the shadow recorded, so it receives
 * the menu's extras. Playlist contents are read back from MediaStore by playlist name, in
 * play_order.
 */
package dorrarix.android.cs.contextmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import dorrarix.android.cs.util.MusicUtils;
import dorrarix.android.cs.view.PanesTest;
import dorrarix.cloudskipper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The track long-click menu, add to playlist and new playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistMenuTest {

	/** The activity the menu row started, run as the system would. */
	static <T extends Activity> T started(PanesTest p, Class<T> c) {
		// getNextStartedActivity removes the intent it returns, so two calls to started read two
		// different starts.
		Intent i = Shadows.shadowOf(p.a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static String members(PanesTest p, String playlist) {
		Cursor c = p.a.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "name=?", new String[] { playlist }, null);
		// The named playlist must exist: moveToFirst's result is not checked, and getLong reads
		// the first row.
		c.moveToFirst();
		Cursor m = p.a.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", c.getLong(0)),
				new String[] { "title" }, null, null, "play_order");
		String titles = "";
		while (m.moveToNext()) titles += m.getString(0) + ";";
		c.close();
		m.close();
		return titles;
	}

	@Test
	public void longClickMenuPlaysAndAddsToNewAndExistingPlaylists() throws Exception {
		PanesTest p = new PanesTest();
		p.start();
		p.open(R.id.songs);
		p.longClickMenu("Long Drive", 0);
		assertEquals(p.id("Long Drive"), MusicUtils.getCurrentAudioId());

		p.longClickMenu("Long Drive", 1);
		AddToPlaylist add = started(p, AddToPlaylist.class);
		ListView list = add.getListView();
		// Row 0 is the new-playlist entry, which is why the playlist created here shows up at row
		// 1 in the second pass.
		assertEquals("New playlist", ((AddToPlaylist.Playlist) list.getAdapter().getItem(0)).name);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		CreatePlaylist create = Robolectric.buildActivity(CreatePlaylist.class, Shadows.shadowOf(add).getNextStartedActivity()).setup().get();
		// Choosing the new-playlist row finishes the picker. Creating "Drive" then finishes
		// CreatePlaylist and puts the long-clicked track in it.
		assertTrue(add.isFinishing());
		((EditText) create.findViewById(R.id.playlist)).setText("Drive");
		create.findViewById(R.id.create).performClick();
		assertTrue(create.isFinishing());
		assertEquals("Long Drive;", members(p, "Drive"));

		p.longClickMenu("Evening Rain", 1);
		add = started(p, AddToPlaylist.class);
		list = add.getListView();
		assertEquals("Drive", ((AddToPlaylist.Playlist) list.getAdapter().getItem(1)).name);
		// Picking an existing playlist appends the track to it, giving "Long Drive;Evening Rain;".
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("Long Drive;Evening Rain;", members(p, "Drive"));
	}

	// opened with no extras, the picker's new-playlist row still opens new playlist
	@Test
	public void newPlaylistRowWorksWithoutExtras() {
		AddToPlaylist add = Robolectric.buildActivity(AddToPlaylist.class).setup().get();
		ListView list = add.getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(CreatePlaylist.class.getName(), Shadows.shadowOf(add).getNextStartedActivity().getComponent().getClassName());
		assertTrue(add.isFinishing());
	}
}
