package dorrarix.android.cs.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.android.cs.SlideyNavigationManager;
import dorrarix.android.cs.activity.MainActivity;
import dorrarix.android.cs.data.InternalPrefsUtil;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.cloudskipper.R;
import dorrarix.test.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The panes as MainActivity shows them, over the test music. */
@RunWith(RobolectricTestRunner.class)
public class PanesTest {
	public MainActivity a;

	@Before
	public void start() {
		Host.install(RuntimeEnvironment.getApplication(), new File("src/test/resources/music"));
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	public static void idle() {
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	public BrowserView pane() {
		return ((BrowserSliderView) a.findViewById(R.id.browserSlider)).getCurrentBrowserView();
	}

	/** The first line of each row of the pane now showing (waiting for a list loaded off the UI thread). */
	public List<String> rows() throws InterruptedException {
		ListAdapter ad = null;
		for (int i = 0; i < 100 && (ad = pane().mList.getAdapter()) == null; i++) {
			Thread.sleep(20);
			idle();
		}
		List<String> out = new ArrayList<String>();
		for (int i = 0; ad != null && i < ad.getCount(); i++)
			out.add(((TextView) ad.getView(i, null, pane().mList).findViewById(R.id.line1)).getText().toString());
		return out;
	}

	public void click(String row) throws InterruptedException {
		int i = rows().indexOf(row);
		assertTrue(row, i >= 0);
		pane().mList.performItemClick(null, i, pane().mList.getAdapter().getItemId(i));
		idle();
	}

	public void open(int drawerRow) {
		a.findViewById(drawerRow).performClick();
		idle();
	}

	public long id(String title) {
		Cursor c = a.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "title=?", new String[] { title }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	public long[] ids(String... titles) {
		long[] ids = new long[titles.length];
		for (int i = 0; i < ids.length; i++) ids[i] = id(titles[i]);
		return ids;
	}

	void assertPlaying(long[] queue, String title) throws Exception {
		assertEquals(id(title), MusicUtils.getCurrentAudioId());
		assertTrue(Arrays.equals(queue, MusicUtils.sService.getQueue()));
	}

	// Songs, podcasts, genres -> tracks, albums -> one album; a tap plays that list from that track
	@Test
	public void trackListsShowTheirTracksAndATapPlaysThem() throws Exception {
		open(R.id.songs);
		assertEquals(Arrays.asList("Evening Rain", "Long Drive", "Morning Light"), rows());
		open(R.id.podcasts);
		assertEquals(Arrays.asList("Episode One"), rows());
		open(R.id.genres);
		assertEquals(Arrays.asList("Jazz", "Podcast", "Rock"), rows());
		click("Rock");
		assertEquals(Arrays.asList("Long Drive"), rows());
		open(R.id.albums);
		click("Blue Hours");
		assertEquals(Arrays.asList("Morning Light", "Evening Rain"), rows());
		click("Evening Rain");
		assertPlaying(ids("Morning Light", "Evening Rain"), "Evening Rain");
	}

	// recently added: only what came in the last two weeks, newest first
	@Test
	public void recentlyAddedIsTheLastTwoWeeksNewestFirst() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.DATE_ADDED, now - 15 * 24 * 3600);
		a.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v, "title=?", new String[] { "Long Drive" });
		v.put(MediaStore.Audio.Media.DATE_ADDED, now + 10);
		a.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v, "title=?", new String[] { "Evening Rain" });
		open(R.id.recentlyAdded);
		assertEquals(Arrays.asList("Evening Rain", "Morning Light"), rows());
	}

	// The playlists, one playlist in play order, the queue
	@Test
	public void playlistsOnePlaylistAndTheQueue() throws Exception {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Playlists.NAME, "Road trip");
		long pl = MusicUtils.getPlaylistId(a.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v));
		MusicUtils.addToPlaylist(a, ids("Long Drive", "Morning Light"), pl);
		open(R.id.playlists);
		assertEquals(Arrays.asList("Road trip"), rows());
		click("Road trip");
		assertEquals(PlaylistBrowserView.class, pane().getClass());
		assertEquals(Arrays.asList("Long Drive", "Morning Light"), rows());
		click("Morning Light");
		assertPlaying(ids("Long Drive", "Morning Light"), "Morning Light");
		// while it plays, the playlist's shuffle button is lit
		pane().onResume();
		assertEquals(R.drawable.ic_player_shuffle_on, shadowOf(((PlaylistBrowserView) pane()).mShuffleButton.getDrawable()).getCreatedFromResId());
		open(R.id.queue);
		assertEquals(Arrays.asList("Long Drive", "Morning Light"), rows());
	}

	// The Music folder's folders, then a folder's files; a tap plays that file
	@Test
	public void foldersOpenAndATapPlaysTheFile() throws Exception {
		open(R.id.folders);
		assertEquals(Arrays.asList("Ada Lane", "Bo Reed", "Podcasts"), rows());
		click("Ada Lane");
		click("Blue Hours");
		assertEquals(Arrays.asList("Morning Light", "Evening Rain"), rows());
		click("Evening Rain");
		assertTrue(MusicUtils.sService.getPath().endsWith("Ada Lane/Blue Hours/02 Evening Rain.mp3"));
	}

	// A search lists its hits, a track hit opens its album and plays it; no match or podcast shows nothing
	@Test
	public void searchFindsAndAMissShowsNothing() throws Exception {
		open(R.id.search);
		EditText text = ((BrowserSearchView) pane()).mSearchText;
		text.setText("e");
		assertTrue(rows().containsAll(Arrays.asList("Ada Lane", "Blue Hours", "Long Drive")));
		text.setText("rain");
		assertEquals(Arrays.asList("Evening Rain"), rows());
		click("Evening Rain");
		idle();
		assertEquals(Arrays.asList("Morning Light", "Evening Rain"), rows());
		assertPlaying(ids("Morning Light", "Evening Rain"), "Evening Rain");
		open(R.id.search);
		((BrowserSearchView) pane()).mSearchText.setText("no such song");
		assertEquals(0, rows().size());
		// a podcast is no hit: a track hit opens its album's tracks, which are music only
		((BrowserSearchView) pane()).mSearchText.setText("episode");
		assertEquals(0, rows().size());
	}

	// Each row of the library home list opens its pane
	@Test
	public void libraryRowsOpenTheirPanes() throws Exception {
		a.sendBroadcast(new Intent(SlideyNavigationManager.BROWSE_LIBRARY_VIEW));
		idle();
		assertEquals(LibraryBrowserView.class, pane().getClass());
		String[] rows = { "Folders", "Mixes", "Playlists", "Artists", "Albums", "Songs", "Genres", "Podcasts" };
		Class<?>[] panes = { FoldersBrowserView.class, PlaylistsBrowserView.class, PlaylistsBrowserView.class, ArtistsBrowserView.class,
				AlbumsBrowserView.class, TracksBrowserView.class, GenresBrowserView.class, TracksBrowserView.class };
		for (int i = 0; i < rows.length; i++) {
			click(rows[i]);
			assertEquals(rows[i], panes[i], pane().getClass());
			a.onBackPressed();
			idle();
		}
	}

	// The long-click menu adds a track to the current mix, which the mixes row lists; clear
	// deletes it and the next track starts a new mix
	@Test
	public void addToMixAndClear() throws Exception {
		open(R.id.songs);
		longClickMenu("Long Drive", 2);
		long mix = InternalPrefsUtil.getCurrentMixId(a);
		a.sendBroadcast(new Intent(SlideyNavigationManager.BROWSE_MIXES_VIEW));
		idle();
		assertEquals(Arrays.asList("Mix 1"), rows());
		click("Mix 1");
		assertEquals(Arrays.asList("Long Drive"), rows());

		MixesManager.deactivate(a);
		assertEquals(-1, InternalPrefsUtil.getCurrentMixId(a));
		assertEquals(0, InternalPrefsUtil.getMixIds(a).size());
		Cursor c = a.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, "_id=" + mix, null, null);
		assertEquals(0, c.getCount());
		c.close();
		open(R.id.songs);
		longClickMenu("Morning Light", 2);
		assertEquals(Arrays.asList(InternalPrefsUtil.getCurrentMixId(a)), InternalPrefsUtil.getMixIds(a));
	}

	/** Long-clicks a track row and picks a row of the menu that opens. */
	public void longClickMenu(String track, int item) throws InterruptedException {
		pane().mList.getOnItemLongClickListener().onItemLongClick(pane().mList, null, rows().indexOf(track), 0);
		Dialog d = ShadowDialog.getLatestDialog();
		((ListView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, item, item);
		idle();
	}
}
