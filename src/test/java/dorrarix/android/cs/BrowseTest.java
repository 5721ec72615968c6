/*
 * Robolectric tests that drive the app's browsing screens against a music library that is
 * installed from test resources before each test. The screens covered are the slider of list panes
 * inside MainActivity and the older BrowserViewActivity. Small static helpers start an activity,
 * drain the main looper, read the first text line of each row in the pane now showing, click a row
 * by its text, and drag synthetic touches across the window. The tests chain these helpers to
 * check drawer navigation, paging by drag, the saved play stack, options-menu shortcuts, search
 * hits and library rescans. Each helper that triggers UI work idles the looper before returning,
 * so the assertions that follow see the posted work already done.
 */
package dorrarix.android.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.android.cs.activity.MainActivity;
import dorrarix.android.cs.data.InternalPrefsUtil;
import dorrarix.android.cs.lists.BrowserViewActivity;
import dorrarix.android.cs.util.CloudskipperUtil;
import dorrarix.android.cs.util.Util;
import dorrarix.android.cs.view.AlbumsBrowserView;
import dorrarix.android.cs.view.ArtistsBrowserView;
import dorrarix.android.cs.view.BrowserSearchView;
import dorrarix.android.cs.view.BrowserSliderView;
import dorrarix.android.cs.view.BrowserView;
import dorrarix.android.cs.view.FoldersBrowserView;
import dorrarix.android.cs.view.GenresBrowserView;
import dorrarix.android.cs.view.LibraryBrowserView;
import dorrarix.android.cs.view.PlaylistBrowserView;
import dorrarix.android.cs.view.PlaylistsBrowserView;
import dorrarix.android.cs.view.TracksBrowserView;
import dorrarix.cloudskipper.R;
import dorrarix.test.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * Reinstalls the music fixture before every test; the tests depend on its titles, such as the
	 * artist "Ada Lane", the album "Blue Hours" and the tracks "Morning Light", "Evening Rain" and
	 * "Long Drive".
	 */
	@Before
	public void install() {
		Host.install(RuntimeEnvironment.getApplication(), new File("src/test/resources/music"));
	}

	/**
	 * Runs the tasks posted to the main looper up to two seconds of looper time ahead, so delayed
	 * posts finish before a test reads the views; every helper below that changes the UI calls
	 * this.
	 */
	static void idle() {
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	static <T extends Activity> T start(Class<T> c) {
		// setup() carries the activity through create, start, resume and visible, and idling
		// afterwards lets the work it posts on startup finish before the caller looks at its
		// panes.
		T a = Robolectric.buildActivity(c).setup().get();
		idle();
		return a;
	}

	static BrowserSliderView slider(Activity a) {
		return (BrowserSliderView) a.findViewById(R.id.browserSlider);
	}

	/** The first line of each row of the pane now showing. */
	static List<String> rows(Activity a) {
		// Reads the list of the pane the slider now shows; each row is built fresh through getView
		// with a null convert view, so rows scrolled out of sight or not yet laid out are still
		// read, and a null adapter gives an empty list.
		ListView list = (ListView) slider(a).getCurrentBrowserView().findViewById(R.id.list);
		ListAdapter ad = list.getAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			out.add(((TextView) ad.getView(i, null, list).findViewById(R.id.line1)).getText().toString());
		}
		return out;
	}

	static void click(Activity a, String row) {
		ListView list = (ListView) slider(a).getCurrentBrowserView().findViewById(R.id.list);
		// Finds the row by its text rather than its position, and fails with the row text as the
		// message when the pane does not show it.
		int i = rows(a).indexOf(row);
		assertTrue(row, i >= 0);
		// Passing a null view still hands the position and adapter id to the list's item-click
		// listener, which is what a tap on that row would reach.
		list.performItemClick(null, i, list.getAdapter().getItemId(i));
		idle();
	}

	static Class<?> pane(Activity a) {
		return slider(a).getCurrentBrowserView().getClass();
	}

	// The launcher opens on the first-run play stack (recently added), with mini player and drawer
	@Test
	public void startShowsPanesMiniPlayerAndDrawer() {
		// A first run opens on the recently-added play stack, so the fixture's three tracks are
		// compared as a set because their order is not asserted.
		MainActivity a = start(MainActivity.class);
		assertEquals(TracksBrowserView.class, pane(a));
		assertEquals(new HashSet<String>(Arrays.asList("Morning Light", "Evening Rain", "Long Drive")), new HashSet<String>(rows(a)));
		assertNotNull(a.findViewById(R.id.miniPlayer));
		assertNotNull(a.findViewById(R.id.menu_frame).findViewById(R.id.search));
	}

	// Each drawer row opens its pane and closes the drawer; artist -> albums -> tracks; back steps left
	@Test
	public void drawerOpensEachPaneAndBackStepsLeft() {
		MainActivity a = start(MainActivity.class);
		// ids and panes are parallel arrays: podcasts also opens a tracks pane and the queue opens
		// a single-playlist pane; artists comes last so the loop ends on the artists pane that the
		// drill-down below starts from.
		int[] ids = { R.id.songs, R.id.albums, R.id.genres, R.id.playlists, R.id.podcasts, R.id.queue, R.id.folders, R.id.search, R.id.artists };
		Class<?>[] panes = { TracksBrowserView.class, AlbumsBrowserView.class, GenresBrowserView.class, PlaylistsBrowserView.class,
				TracksBrowserView.class, PlaylistBrowserView.class, FoldersBrowserView.class, BrowserSearchView.class, ArtistsBrowserView.class };
		for (int i = 0; i < ids.length; i++) {
			// Opening the drawer before each pick lets the next assertions show that the pick
			// itself closed it and replaced the slider's contents with a single pane.
			a.getSlidingMenu().toggle();
			a.findViewById(ids[i]).performClick();
			idle();
			assertFalse(a.getSlidingMenu().isMenuShowing());
			assertEquals(panes[i], pane(a));
			assertEquals(1, slider(a).getBrowserViewCount());
		}
		assertEquals(Arrays.asList("Ada Lane", "Bo Reed"), rows(a));
		click(a, "Ada Lane");
		assertEquals(AlbumsBrowserView.class, pane(a));
		click(a, "Blue Hours");
		assertEquals(Arrays.asList("Morning Light", "Evening Rain"), rows(a));
		// Pages count from the left: artists is page 0, albums page 1 and the album's tracks page
		// 2, so one back press lands on page 1 and leaves the activity open.
		assertEquals(2, slider(a).getCurrentPage());
		a.onBackPressed();
		idle();
		assertEquals(1, slider(a).getCurrentPage());
		assertFalse(a.isFinishing());
	}

	/** Drags a finger across a's screen at height y, from x to toX in 4 px steps. */
	static void drag(Activity a, float x, float toX, float y) {
		// Events go to the decor view so the sliding menu and the slider both see them the way
		// they would see a real finger.
		View root = a.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves come every 4 px with event times 10 ms apart, so a drag is slow, at 0.4 px per ms;
		// the loop runs only while f is below toX, so only left-to-right drags send moves, and a
		// drag from 4 to 3w/4 sends about 3w/16 of them.
		for (float f = x; f < toX; f += 4)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, f, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, toX, y, 0));
		idle();
	}

	// The pager settles on a new pane without drawn frames; then, and after a swipe between
	// panes, a slow drag from the left margin opens the drawer; one from mid-screen pages the lists
	@Test
	public void dragFromTheMarginOpensTheDrawerAndFromMidScreenPages() {
		MainActivity a = start(MainActivity.class);
		// Read after setup, so the window has been measured and laid out and the drag coordinates
		// fall inside it.
		int w = a.getWindow().getDecorView().getWidth(), h = a.getWindow().getDecorView().getHeight();
		a.findViewById(R.id.artists).performClick();
		idle();
		click(a, "Ada Lane");
		assertEquals(1, slider(a).getCurrentPage());
		// A scroll that equals exactly one page width shows the pager reached page 1 through
		// idling alone, without any frames being drawn.
		assertEquals(slider(a).getPageWidth(), slider(a).getScrollX());
		// Starts 4 px from the left edge, inside the margin that belongs to the drawer, so the
		// drawer opens instead of the pane paging.
		drag(a, 4, w * 3 / 4, h / 2);
		assertTrue(a.getSlidingMenu().isMenuShowing());
		a.getSlidingMenu().toggle();
		// Starts a tenth of the width in, outside the margin, so this drag scrolls the slider back
		// one page and leaves the drawer closed.
		drag(a, w / 10, w - 4, h / 2);
		assertEquals(0, slider(a).getCurrentPage());
		assertEquals(0, slider(a).getScrollX());
		assertFalse(a.getSlidingMenu().isMenuShowing());
		// Repeating the margin drag after the swipe shows that the drawer still opens once the
		// slider has moved to page 0.
		drag(a, 4, w * 3 / 4, h / 2);
		assertTrue(a.getSlidingMenu().isMenuShowing());
	}

	// The older screen shows the library list and the default options-menu shortcuts;
	// playing there saves its own play stack, which its "now playing" shortcut goes back to;
	// "refresh library" has the media scanner find a new track
	@Test
	public void libraryScreenListsAndOptionsMenuShortcuts() throws Exception {
		// Page 0 of this older screen is the library list, and the four clicks below drill to page
		// 3, the album's tracks, where clicking a track plays it.
		BrowserViewActivity a = start(BrowserViewActivity.class);
		assertEquals(LibraryBrowserView.class, pane(a));
		assertTrue(rows(a).containsAll(Arrays.asList("Now playing", "Playlists", "Artists", "Albums", "Songs", "Genres", "Podcasts")));
		click(a, "Artists");
		click(a, "Ada Lane");
		click(a, "Blue Hours");
		click(a, "Morning Light");
		assertEquals(3, slider(a).getCurrentPage());
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// The expected menu items in order, by item id; most ids are string resources, while the
		// item with id 6 is the one whose selection below returns the slider to page 0.
		int[] ids = { R.string.audio_player, 6, R.string.nowplaying_title, R.string.eq_title, R.string.new_playlist,
				R.string.feedback, R.string.preferences, R.string.refresh_library, R.string.news_updates, R.string.quit };
		assertEquals(ids.length, menu.size());
		for (int i = 0; i < ids.length; i++) assertEquals(ids[i], menu.getItem(i).getItemId());
		a.onOptionsItemSelected(menu.findItem(6));
		idle();
		assertEquals(0, slider(a).getCurrentPage());
		a.onOptionsItemSelected(menu.findItem(R.string.nowplaying_title));
		idle();
		// The now-playing item rebuilds the saved play stack out to page 3 and shows the album's
		// two tracks again.
		assertEquals(3, slider(a).getCurrentPage());
		assertEquals(Arrays.asList("Morning Light", "Evening Rain"), rows(a));
		File added = newTrack();
		a.onOptionsItemSelected(menu.findItem(R.string.refresh_library));
		// Checked without idling, so the rescan has to reach the media store within the
		// item-selection call itself.
		assertTrue(inLibrary(a, added));
	}

	/** A copy of a test track put on the storage outside the music folder, not yet scanned. */
	static File newTrack() throws Exception {
		// Placed outside the installed music folder, so only a rescan of the storage can add it to
		// the media store.
		File f = new File(Environment.getExternalStorageDirectory(), "New/01 Long Drive.mp3");
		f.getParentFile().mkdirs();
		// Files.copy fails if the target already exists, so this helper works once per fresh
		// storage.
		Files.copy(new File("src/test/resources/music/Bo Reed/Red Roads/01 Long Drive.mp3").toPath(), f.toPath());
		// Confirms the file is not yet indexed, so a later positive check can only come from the
		// rescan.
		assertFalse(inLibrary(RuntimeEnvironment.getApplication(), f));
		return f;
	}

	static boolean inLibrary(Context c, File f) {
		// Matches on the _data column, which holds the file path; the file counts as present only
		// when exactly one row comes back.
		Cursor cur = c.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[] { f.getPath() }, null);
		boolean in = cur.getCount() == 1;
		cur.close();
		return in;
	}

	// playing from a list saves the play stack; now playing rebuilds it, after a restart too, and
	// leaves the panes alone when they already show it
	@Test
	public void playStackIsSavedAndRestored() {
		// Kept as a controller so the test can later pause, stop and destroy this activity and
		// then start a new one from the saved state.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		idle();
		a.findViewById(R.id.albums).performClick();
		idle();
		click(a, "Blue Hours");
		click(a, "Evening Rain");
		List<Intent> saved = InternalPrefsUtil.getPlayStack(a);
		// Playing "Evening Rain" saved two intents, the albums pane and then that album's tracks
		// pane, in left-to-right order.
		assertEquals(2, saved.size());
		assertEquals(SlideyNavigationManager.BROWSE_TRACKS_VIEW, saved.get(1).getAction());

		// Moving to the artists pane takes the slider away from the play stack, so the now-playing
		// button has something to rebuild.
		a.findViewById(R.id.artists).performClick();
		idle();
		a.findViewById(R.id.nowPlaying).performClick();
		idle();
		assertEquals(Arrays.asList("Morning Light", "Evening Rain"), rows(a));
		BrowserView shown = slider(a).getCurrentBrowserView();
		a.sendBroadcast(new Intent(SlideyNavigationManager.GOTO_NOW_PLAYING));
		idle();
		// The same view instance after the broadcast shows that the panes were left alone because
		// they already matched the play stack.
		assertSame(shown, slider(a).getCurrentBrowserView());

		// Destroying and starting a new MainActivity shows that the play stack persists in
		// preferences and is rebuilt as the new activity's first panes.
		c.pause().stop().destroy();
		MainActivity b = start(MainActivity.class);
		assertEquals(2, slider(b).getBrowserViewCount());
		assertEquals(AlbumsBrowserView.class, slider(b).getBrowserViewAt(0).getClass());
		assertEquals(Arrays.asList("Morning Light", "Evening Rain"), rows(b));
	}

	// the now playing match takes null intents and intents without an action, and compares every
	// extra's value
	@Test
	public void nowPlayingMatchComparesAnyIntent() {
		// The two intents differ only in the value of a double extra, so only a comparison that
		// checks extra values can tell them apart.
		Intent a = new Intent(SlideyNavigationManager.BROWSE_TRACKS_VIEW).putExtra("gain", 1.5);
		Intent b = new Intent(SlideyNavigationManager.BROWSE_TRACKS_VIEW).putExtra("gain", 2.5);
		// Each check runs both helpers, CloudskipperUtil's and Util's, so they must agree on null
		// pairs, actionless intents and extra values.
		assertTrue(CloudskipperUtil.areIntentsEqual(null, null) && Util.areIntentsEqual(null, null));
		assertFalse(CloudskipperUtil.areIntentsEqual(new Intent(), a) || Util.areIntentsEqual(new Intent(), a));
		assertFalse(CloudskipperUtil.areIntentsEqual(a, b) || Util.areIntentsEqual(a, b));
	}

	// the mixes pane is still the mixes pane, and an empty extra still empty, when the play stack
	// comes back after a restart
	@Test
	public void restoredPlayStackKeepsTheMixesPane() {
		Context app = RuntimeEnvironment.getApplication();
		// Saves a two-intent stack straight through InternalPrefsUtil and reads it back, covering
		// a boolean extra and a string extra holding the empty string.
		InternalPrefsUtil.savePlayStack(app, Arrays.asList(new Intent(SlideyNavigationManager.BROWSE_PLAYLISTS_VIEW)
				.putExtra(SlideyNavigationManager.IS_MIXES, true), new Intent(SlideyNavigationManager.BROWSE_TRACKS_VIEW).putExtra("playlist", "")));
		List<Intent> back = InternalPrefsUtil.getPlayStack(app);
		assertTrue(back.get(0).getBooleanExtra(SlideyNavigationManager.IS_MIXES, false));
		assertEquals("", back.get(1).getStringExtra("playlist"));
	}

	// the older screens' history: after going back below the play stack and drilling down another
	// branch, the screens the user went through stay
	@Test
	public void olderScreensKeepHistoryOutsideThePlayStack() {
		MainActivity a = start(MainActivity.class);
		// NavigationManager keeps its history in static state, so the test begins a new history
		// and then drives it directly with intents instead of through panes.
		NavigationManager.startNewHistory();
		NavigationManager.startFirstActivity(a);
		NavigationManager.startActivity(a, new Intent(SlideyNavigationManager.BROWSE_ARTISTS_VIEW));
		NavigationManager.startActivity(a, new Intent(SlideyNavigationManager.BROWSE_ALBUMS_VIEW).putExtra("artist", "1"));
		NavigationManager.startActivity(a, new Intent(SlideyNavigationManager.BROWSE_TRACKS_VIEW).putExtra("album", "1"));
		// Marks the history at this point, artists then albums then tracks, as the play stack
		// before the test steps back below it.
		NavigationManager.setPlayStack(a);
		NavigationManager.back(a);
		NavigationManager.back(a);
		for (int i = 2; i < 6; i++)
			NavigationManager.startActivity(a, new Intent(SlideyNavigationManager.BROWSE_ALBUMS_VIEW).putExtra("artist", "" + i));
		// Three screens are pushed after the first, two back calls leave first and artists, and
		// the four albums screens make six; the artists entry must remain at index 1.
		assertEquals(6, NavigationManager.$viewStack.size());
		assertEquals(SlideyNavigationManager.BROWSE_ARTISTS_VIEW, NavigationManager.$viewStack.get(1).getAction());
	}

	// "feedback" in the drawer and in the library screen's options menu opens a mail app
	@Test
	public void feedbackOpensAMailApp() throws Exception {
		// A made-up mail app; registering its ACTION_SEND filter for text/plain in the shadow
		// package manager gives the feedback intents an activity to resolve to.
		ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataType("text/plain");
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, f);
		MainActivity a = start(MainActivity.class);
		a.findViewById(R.id.feedback).performClick();
		BrowserViewActivity b = start(BrowserViewActivity.class);
		b.onOptionsItemSelected(new RoboMenuItem(R.string.feedback));
		// Each activity records the activities it started, so the next started activity of b and
		// of a is the feedback intent that each of them sent.
		for (Activity x : new Activity[] { b, a }) {
			Intent sent = Shadows.shadowOf(x).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals("mail.app.Compose", a.getPackageManager().resolveActivity(sent, 0).activityInfo.name);
		}
	}

	// a track hit from search rebuilds albums -> tracks, shows the album's tracks and plays the hit
	@Test
	public void searchHitRebuildsParentsAndPlays() {
		MainActivity a = start(MainActivity.class);
		a.findViewById(R.id.albums).performClick();
		idle();
		// Looks up the fixture's album and track ids for "Long Drive" in the media store instead
		// of hard-coding them.
		long album = track(a, "album_id", "Long Drive");
		// The broadcast imitates a track hit from search: the album id goes as a string extra and
		// the track id as selectedTrack.
		a.sendBroadcast(new Intent(SlideyNavigationManager.BROWSE_TRACKS_VIEW).putExtra(SlideyNavigationManager.EXTRA_FROM_SEARCH, true)
				.putExtra("album", String.valueOf(album)).putExtra("selectedTrack", track(a, "_id", "Long Drive")));
		idle();
		assertEquals(2, slider(a).getBrowserViewCount());
		assertEquals(AlbumsBrowserView.class, slider(a).getBrowserViewAt(0).getClass());
		// Only "Long Drive" shows, so the tracks pane was filtered to the hit's album, and the
		// albums pane was rebuilt to its left.
		assertEquals(Arrays.asList("Long Drive"), rows(a));
		List<Intent> saved = InternalPrefsUtil.getPlayStack(a);
		// The last intent of the saved play stack carries the hit's album, so playing the hit
		// saved the rebuilt panes.
		assertEquals(String.valueOf(album), saved.get(saved.size() - 1).getStringExtra("album"));
	}

	static long track(Activity a, String column, String title) {
		android.database.Cursor c = a.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { column }, "title=?", new String[] { title }, null);
		// Reads the given column of the first track with that title as a long; the tests pass only
		// titles that the fixture contains.
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}
}
