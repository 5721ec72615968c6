/*
 * Drives a single-activity music browser in which views slide in from the right, routing
 * navigation intents, options-menu picks and search results into a stack of browser panes held by
 * a BrowserSliderView. All state is static and tied to the activity last passed to initialize,
 * which must run before any other method here. Navigation actions arrive through a broadcast
 * receiver that calls startIntent, which picks a handler by action and extras. A separate play
 * stack of intents records the panes the current playback came from. It is persisted, rebuilt into
 * panes by showNowPlaying, and mapped to a library menu position.
 */
package dorrarix.android.cs.lists;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import dorrarix.android.cs.AudioPlayerActivity;
import dorrarix.android.cs.player.MiniPlayer;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.android.cs.Preferences;
import dorrarix.android.cs.data.InternalPrefsUtil;
import dorrarix.android.cs.data.PrefsUtil;
import dorrarix.android.cs.eq.EQActivity;
import dorrarix.android.cs.util.Util;
import dorrarix.android.cs.view.AlbumsBrowserView;
import dorrarix.android.cs.view.ArtistsBrowserView;
import dorrarix.android.cs.view.BrowserSliderView;
import dorrarix.android.cs.view.BrowserView;
import dorrarix.android.cs.view.GenresBrowserView;
import dorrarix.android.cs.view.LibraryBrowserView;
import dorrarix.android.cs.view.PlaylistsBrowserView;
import dorrarix.android.cs.view.TracksBrowserView;
import dorrarix.cloudskipper.R;

import java.util.ArrayList;
import java.util.List;

import org.acra.ErrorReporter;

public class SlideyNavigationManager {
	public static final String BROWSE_PODCASTS_VIEW = "dorrarix.android.cs.browse.PODCASTS";

	public static final String BROWSE_MIXES_VIEW = "dorrarix.android.cs.browse.MIXES";

	/**
	 * Boolean extra on a playlist intent; getLibraryPlayIndex reads it to map the intent to
	 * "mixes" instead of "playlists".
	 */
	public static final String IS_MIXES = "isMixes";

	public static final String BROWSE_LIBRARY_VIEW_FROM_WIDGET = "dorrarix.android.cs.browse.LIBRARY_FROM_WIDGET";

	public static final String BROWSE_LIBRARY_VIEW = "dorrarix.android.cs.browse.LIBRARY";

	public static final String GOTO_NOW_PLAYING = "dorrarix.android.cs.browse.NOW_PLAYING";

	// Only senders holding this signature permission (this app) reach the navigation receiver.
	public static final String NAVIGATE_PERMISSION = "dorrarix.cloudskipper.permission.NAVIGATE";

	public static final String BROWSE_PLAYLIST_VIEW = "dorrarix.android.cs.browse.PLAYLISTS";

	public static final String BROWSE_ARTIST_VIEW = "dorrarix.android.cs.browse.ARTISTS";

	public static final String BROWSE_ALBUM_VIEW = "dorrarix.android.cs.browse.ALBUMS";

	public static final String BROWSE_TRACK_VIEW = "dorrarix.android.cs.browse.TRACKS";

	public static final String BROWSE_GENRES_VIEW = "dorrarix.android.cs.browse.GENRES";

	/**
	 * Boolean extra that makes startIntent reset the pane stack instead of pushing onto it; it is
	 * checked before EXTRA_FROM_SEARCH, so an intent carrying both is treated as a menu pick.
	 */
	public static final String EXTRA_FROM_OPTIONS_MENU = "fromOptionsMenu";

	public static final String EXTRA_FROM_SEARCH = "fromSearch";

	public static final String SEND_FEEDBACK = "TODO";

	/**
	 * Slider that holds the browser panes; every navigation handler adds, removes or scrolls panes
	 * on it.
	 */
	protected static BrowserSliderView $view;

	protected static List<Intent> $viewStack;

	protected static int $viewIndex;

	/**
	 * Position in the R.array.library_menu_values array of the library entry the playback came
	 * from, or -1 when no play stack has yet mapped to an entry.
	 */
	public static int libraryPlayIndex = -1;

	/**
	 * Intents from the root pane to the pane being played, in order; element 0 is the library in
	 * every stack this class builds itself, and element 1 decides libraryPlayIndex.
	 */
	protected static List<Intent> $playStack;

	protected static boolean $isFirstTimePlayed;

	protected static boolean $isFirstPlaylistRecentlyAdded;

	protected static MiniPlayer $miniPlayer;

	protected static Intent $lastIntent;

	/**
	 * Forwards every navigation broadcast registered in initialize to startIntent, so broadcasts
	 * and direct calls share one path.
	 */
	protected static BroadcastReceiver $onNavigationIntentReceived = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			startIntent(intent);

		}

	};

	/**
	 * Host activity; it supplies the Context for new panes, resources and broadcasts, and it owns
	 * the receiver registration.
	 */
	protected static Activity $activity;

	/**
	 * Set by startIntent together with $waitingIntent; handleNavItemClick compares against them so
	 * that only the latest intent is turned into a pane.
	 */
	protected static boolean $dirty = false;

	protected static Intent $waitingIntent = null;

	protected static long $lastIntentTime = 0;

	/**
	 * Binds the manager to a new host, then feeds the launch intent's action back through the
	 * receiver so the first pane is built like any other navigation. Only the action is
	 * rebroadcast, so extras on the launch intent are dropped; a missing, empty or MAIN action, or
	 * any exception while reading it, opens the library instead.
	 */
	public static void initialize(Activity activity,
			BrowserSliderView browserSliderView,
			MiniPlayer miniPlayer) {
		// Drops the receiver from the previous host so that calling initialize again leaves only
		// one registration live.
		if (($activity != null) && ($onNavigationIntentReceived != null)) {
			Util.unregisterReceiverSafe($activity,
					$onNavigationIntentReceived);
		}

		$activity = activity;
		$view = browserSliderView;
		$miniPlayer = miniPlayer;
		$view.initialize($activity);

		IntentFilter f = new IntentFilter();
		f.addAction(BROWSE_MIXES_VIEW);
		f.addAction(BROWSE_ARTIST_VIEW);
		f.addAction(BROWSE_ALBUM_VIEW);
		f.addAction(BROWSE_TRACK_VIEW);
		f.addAction(BROWSE_PLAYLIST_VIEW);
		f.addAction(BROWSE_GENRES_VIEW);
		f.addAction(BROWSE_LIBRARY_VIEW);
		f.addAction(BROWSE_LIBRARY_VIEW_FROM_WIDGET);
		f.addAction(GOTO_NOW_PLAYING);
		// The permission argument restricts which senders can reach this receiver.
		$activity.registerReceiver($onNavigationIntentReceived, f, NAVIGATE_PERMISSION, null);

		try {
			if (($activity.getIntent() == null)
					|| ($activity.getIntent().getAction() == null)
					|| $activity.getIntent().getAction().equals("")
					|| $activity.getIntent().getAction().equals(
							Intent.ACTION_MAIN)) {
				$activity.sendBroadcast(new Intent(BROWSE_LIBRARY_VIEW));
			} else {
				$activity.sendBroadcast(new Intent($activity
						.getIntent().getAction()));
			}
		} catch (Exception e) {
			// if we can't parse the intent, don't worry about it
			$activity.sendBroadcast(new Intent(BROWSE_LIBRARY_VIEW));
		}
		// Restores the saved play stack before computing the library index from its second
		// element.
		$playStack = InternalPrefsUtil.getPlayStack($activity);

		setLibraryPlayIndex();

	}
	
	public static void onSearch(Activity searchActivity, long currentArtistId,
			String searchText, int searchMode) {
	}


	/**
	 * Routes one navigation intent: now-playing and widget intents rebuild the play stack, menu
	 * and search intents reset the panes, and anything else pushes a single pane. Recording
	 * $waitingIntent first is what lets handleNavItemClick tell whether it is still handling the
	 * most recent request.
	 */
	public static void startIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		$dirty = true;
		$waitingIntent = intent;

		if (intent.getAction().equals(SlideyNavigationManager.GOTO_NOW_PLAYING)
				|| intent.getAction().equals(
						SlideyNavigationManager.BROWSE_LIBRARY_VIEW_FROM_WIDGET)) {
			showNowPlaying();
		} else {
			if (extras != null) {

				if (extras.getBoolean(
						SlideyNavigationManager.EXTRA_FROM_OPTIONS_MENU, false)) {
					handleOptonsMenu(intent);
					return;
				}

				if (extras.getBoolean(
						SlideyNavigationManager.EXTRA_FROM_SEARCH, false)) {
					handleSearch(intent);
					return;
				}
			}

			handleNavItemClick(intent);
		}

	}

	/**
	 * Pushes one pane for the intent, dropping any panes to the right of the active one first, so
	 * going back and then choosing another item replaces the old branch instead of stacking after
	 * it. The scroll waits for the add callback, because the new pane must exist before the slider
	 * can move to it.
	 */
	protected static void handleNavItemClick(final Intent intent) {

		// only handle the most recently started intent
		if ($dirty && ($waitingIntent != intent)) {
			return;
		}

		// Actions with no case in getBrowserView, for example BROWSE_MIXES_VIEW, give null, and
		// nothing is added.
		BrowserView view = getBrowserView(intent);
		if (view != null) {
			SlideyNavigationManager.$view
					.removeBrowserViewsInFronOfActive();
			SlideyNavigationManager.$view
					.addBrowserView(view, new BrowserSliderView.OnAddedToViewListener() {
						@Override
						public void onAddedToView() {
							SlideyNavigationManager.$view
									.scrollToNext();
						}
					});

		}

	}

	/**
	 * Resets the pane stack for an options-menu pick so it becomes Library followed by the chosen
	 * pane. A library pick while at least one page exists only scrolls back to the first pane and
	 * keeps the rest.
	 */
	protected static void handleOptonsMenu(final Intent intent) {

		if (intent.getAction().equals(
				SlideyNavigationManager.BROWSE_LIBRARY_VIEW)
				&& $view.getPageCount() >= 1) {

			// Only going to the library, scroll to first panel
			$view.scrollToFirst();

		} else {

			// The target is added first and the library is then inserted at index 0; that order
			// yields Library, target.
			$view.removeAllBrowserViews();
			View view = getBrowserView(intent);
			if (view != null) {
				$view.addBrowserView((BrowserView) view,
						new BrowserSliderView.OnAddedToViewListener() {
							@Override
							public void onAddedToView() {
								SlideyNavigationManager.$view
										.scrollToNext();
							}
						});

			}

			// set the first pane to be the library if it's not
			if (!intent.getAction().equals(
					SlideyNavigationManager.BROWSE_LIBRARY_VIEW)) {
				$view.addBrowserView(new LibraryBrowserView(
						$activity, new Intent(
								SlideyNavigationManager.BROWSE_LIBRARY_VIEW),
						false), 0);
			}
		}
	}

	/**
	 * Rebuilds the panes as a path to a search result: Library, an optional parent pane, then the
	 * result pane. The result is added first and each later pane is inserted at index 0, so the
	 * final order is the reverse of the add order. Example: an album search adds Albums, then
	 * Artists at 0, then Library at 0, giving Library, Artists, Albums.
	 */
	protected static void handleSearch(final Intent intent) {

		final Bundle extras = intent.getExtras();

		$view.removeAllBrowserViews();

		final BrowserView view = getBrowserView(intent);
		if (view != null) {
			$view.removeBrowserViewsInFronOfActive();
			$view
					.addBrowserView(view, new BrowserSliderView.OnAddedToViewListener() {
						@Override
						public void onAddedToView() {
							if (intent.getAction().equals(
									BROWSE_TRACK_VIEW)
									&& (extras != null)
									&& (extras
											.containsKey("selectedTrack"))) {
								view.scrollToAndPlaySelection(extras
										.getLong("selectedTrack"));
							}
							// Runs after the result pane is attached, so a selected track is
							// scrolled to and played before the slider jumps to the last pane.
							SlideyNavigationManager.$view.gotoLast();
						}
					});
		}
		// For album results, the parent Artists pane is scrolled to the "artist" extra;
		// Long.valueOf needs it as a decimal string and throws NumberFormatException otherwise.
		if (intent.getAction().equals(BROWSE_ALBUM_VIEW)) {
			final ArtistsBrowserView aview = new ArtistsBrowserView(
					$activity, new Intent(BROWSE_ARTIST_VIEW), false);
			$view.addBrowserView(aview, 0, new BrowserSliderView.OnAddedToViewListener() {
				@Override
				public void onAddedToView() {
					if ((extras != null)
							&& extras
									.containsKey("artist")) {
						aview.scrollToSelection(Long.valueOf(extras
								.getString("artist")));
					}
				}
			});

		} else if (intent.getAction().equals(BROWSE_TRACK_VIEW)
				&& (extras != null)
				&& extras.containsKey("album")) {
			final AlbumsBrowserView albview = new AlbumsBrowserView($activity,
					new Intent(BROWSE_ALBUM_VIEW), false);
			$view.addBrowserView(albview, 0, new BrowserSliderView.OnAddedToViewListener() {
				@Override
				public void onAddedToView() {
					if ((extras != null)
							&& (extras
									.containsKey("album"))) {
						albview.scrollToSelection(Long.valueOf(extras
								.getString("album")));
					}
				}
			});

		}

		$view.addBrowserView(new LibraryBrowserView($activity,
				new Intent(SlideyNavigationManager.BROWSE_LIBRARY_VIEW), false),
				0);

	}

	protected static BrowserView getBrowserView(Intent intent) {
		return getBrowserView(intent, false);
	}

	/**
	 * Builds the pane type that matches the intent's action and passes the intent to it, returning
	 * null for any other action. The delayed flag is handed to the pane;
	 * addPlaystStackToBrowserView sets it and later calls delayedOnCreate on every pane once the
	 * whole stack is attached.
	 */
	protected static BrowserView getBrowserView(Intent intent,

	boolean delayed) {

		BrowserView view = null;

		String action = intent.getAction();

		if (BROWSE_LIBRARY_VIEW.equals(action)) {

			view = new LibraryBrowserView($activity, intent, delayed);

		} else if (BROWSE_ARTIST_VIEW.equals(action)) {

			view = new ArtistsBrowserView($activity, intent, delayed);

		} else if (BROWSE_ALBUM_VIEW.equals(action)) {

			view = new AlbumsBrowserView($activity, intent, delayed);

		} else if (BROWSE_TRACK_VIEW.equals(action)) {

			view = new TracksBrowserView($activity, intent, delayed);

		} else if (BROWSE_PLAYLIST_VIEW.equals(action)) {

			view = new PlaylistsBrowserView($activity, intent, delayed);

		} else if (BROWSE_GENRES_VIEW.equals(action)) {
			view = new GenresBrowserView($activity, intent, delayed);
		}
		return view;
	}

	/**
	 * Makes the current pane stack the play stack. The list is emptied in place rather than
	 * replaced, so any holder of the old list reference sees the new contents. The library index
	 * is recomputed and the stack is saved through InternalPrefsUtil.
	 */
	public static void setPlayStack() {

		if ($playStack == null) {
			$playStack = new ArrayList<Intent>();
		} else {
			// empty it
			for (int i = $playStack.size() - 1; i >= 0; i--) {
				$playStack.remove(i);
			}
		}
		$playStack.addAll($view.getViewStack());
		setLibraryPlayIndex();
		InternalPrefsUtil.savePlayStack($activity, $playStack);

	}

	/**
	 * Uses element 1 because element 0 is the library pane. With fewer than two entries
	 * libraryPlayIndex keeps its previous value instead of being reset.
	 */
	protected static void setLibraryPlayIndex() {
		if (($playStack != null) && ($playStack.size() > 1)) {
			libraryPlayIndex = getLibraryPlayIndex($playStack.get(1));
		}
	}

	/**
	 * Maps an intent to a library menu code and returns that code's position in
	 * R.array.library_menu_values, or -1 if the code is not found. Example: a TRACK_VIEW intent
	 * with "playlist" set to "podcasts" yields "podcasts", and the result is that string's index
	 * in the array. A TRACK_VIEW intent without a "playlist" extra yields "songs".
	 */
	protected static int getLibraryPlayIndex(Intent intent) {
		int index = -1;
		String action = intent.getAction();
		String itemSelection = "";
		Bundle extras = intent.getExtras();
		if (action.equals(BROWSE_PLAYLIST_VIEW)) {
			if (extras != null && extras.getBoolean(IS_MIXES)) {
				itemSelection = "mixes";
			} else {
				itemSelection = "playlists";
			}
		} else if (action.equals(BROWSE_ARTIST_VIEW)) {
			itemSelection = "artists";
		} else if (action.equals(BROWSE_ALBUM_VIEW)) {
			itemSelection = "albums";
		} else if (action.equals(BROWSE_TRACK_VIEW)) {
			if (extras != null && extras.containsKey("playlist")) {
				// one of the playlists
				if (extras.getString("playlist").equals("recentlyadded")) {
					itemSelection = "recentlyadded";
				} else if (extras.getString("playlist").equals("podcasts")) {
					itemSelection = "podcasts";
				}
			} else {
				itemSelection = "songs";
			}
		} else if (action.equals(BROWSE_GENRES_VIEW)) {
			itemSelection = "genres";
		}

		// A linear search that takes the first match; the order of the resource array therefore
		// defines the returned numbers.
		String[] menuItemValues = $activity.getResources()
				.getStringArray(R.array.library_menu_values);

		for (int i = 0; i < menuItemValues.length; i++) {
			if (itemSelection.equals(menuItemValues[i])) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * From the host activity the panes are rebuilt in place. From any other activity, the host is
	 * started with GOTO_NOW_PLAYING and brought forward, and the caller finishes.
	 */
	public static void sendNowPlayingIntent(Activity activity, boolean isNpv) {

		if (activity == $activity) {

			showNowPlaying();

		} else {
			// Go to now playing
			Intent intent = new Intent(SlideyNavigationManager.GOTO_NOW_PLAYING);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);

			if (isNpv) {
				// overridePendingTransition only takes effect when it is called right after
				// startActivity, so it has to stay in this position.
				activity.overridePendingTransition(R.anim.left_slide_in,
						R.anim.right_slide_out);
			}

			activity.finish();
		}

	}

	/**
	 * Shows the panes of the play stack. A null stack is replaced by one holding only the library.
	 * If the last play-stack intent matches the last pane's intent, the method only scrolls there;
	 * otherwise every pane is removed and rebuilt from the stack.
	 */
	public static void showNowPlaying() {

		if ($playStack == null) {
			Log.e("cs", "Cannot show now playing, playstack is null");
			$playStack = new ArrayList<Intent>();
			$playStack.add(new Intent(SlideyNavigationManager.BROWSE_LIBRARY_VIEW));
			setLibraryPlayIndex();
		} else {
			try {
				// Any exception while comparing, such as one from an empty slider, is swallowed,
				// and control falls through to the full rebuild.
				if (Util.areIntentsTheSame($playStack.get($playStack.size() - 1),
						$view.getBrowserViewAt(
								$view.getBrowserViewCount() - 1).intent)) {
					// showing the same as the playstack, don't need to do
					// anything
					Log.d("cs", "Same as current playstack, skipping");
					$view.scrollToLast();
					return;
				}
			} catch (Exception e) {
			}
		}

		$view.removeAllBrowserViews();
		addPlaystStackToBrowserView();

	}

	/**
	 * Starts the rebuild at the top of the stack; each pane is then inserted in front of the ones
	 * already added.
	 */
	protected static void addPlaystStackToBrowserView() {
		addPlaystStackToBrowserView($playStack.size() - 1);

	}

	/**
	 * Rebuilds the play stack one pane at a time, from index down to 0. Each pane is inserted at
	 * position 0, and the next call runs only from the add callback, so adds never overlap and the
	 * final order matches the stack. Example: for [Library, Artists, Albums] it adds Albums, then
	 * Artists at 0, then Library at 0. Panes are created delayed, and their delayedOnCreate runs
	 * only after index 0 has been attached.
	 */
	protected static void addPlaystStackToBrowserView(final int index) {

		if (index >= 0) {
			View view = null;
			if ($playStack != null && index < $playStack.size()) {
				view = getBrowserView($playStack.get(index), true);
			}

			// A null pane means an index outside the stack or an action with no pane type; it is
			// reported silently through ErrorReporter, and the recursion ends at that point.
			if (view == null) {
				ErrorReporter.getInstance().putCustomData("silent", "true");
				ErrorReporter.getInstance().putCustomData(
						"playstack view is null", "true");

				ErrorReporter.getInstance().handleSilentException(
						new NullPointerException());
			} else {
				$view.addBrowserView(view, 0, new BrowserSliderView.OnAddedToViewListener() {

					@Override
					public void onAddedToView() {
						if (index <= 0) {
							$view.gotoLast();

							// Call onCreate for all the views
							for (int i = $view.getBrowserViewCount() - 1; i >= 0; i--) {
								BrowserView aview = $view
										.getBrowserViewAt(i);
								aview.delayedOnCreate();
							}
							$view.gotoLast();
						} else {
							addPlaystStackToBrowserView(index - 1);
						}

					}
				});

			}

		}
	}

	/**
	 * True only when the play stack is non-empty and its last intent equals the given one
	 * according to Util.areIntentsEqual.
	 */
	public static boolean isIntentNowPlaying(Intent intent) {

		if (($playStack != null) && ($playStack.size() > 0)) {
			Intent playingIntent = $playStack.get($playStack.size() - 1);
			return Util.areIntentsEqual(intent, playingIntent);
		} else {
			return false;
		}

	}

	/**
	 * Clearing first stops a rebuild from duplicating entries already in the menu.
	 */
	public static void updateOptionsMenu(Menu menu, Context ctx) {

		menu.clear();
		createOptionsMenu(menu, ctx);

	}

	/**
	 * Adds up to five shortcut items chosen in preferences, then the fixed items. Each item id is
	 * its string resource id, which is what onOptionsItemSelected switches on. A null context
	 * falls back to the host activity.
	 */
	public static void createOptionsMenu(Menu menu, Context ctx) {

		if (ctx == null) {
			ctx = $activity;
		}
		addShortcut(menu, PrefsUtil.getOptionsMenuShortcut1(ctx));
		addShortcut(menu, PrefsUtil.getOptionsMenuShortcut2(ctx));
		addShortcut(menu, PrefsUtil.getOptionsMenuShortcut3(ctx));
		addShortcut(menu, PrefsUtil.getOptionsMenuShortcut4(ctx));
		addShortcut(menu, PrefsUtil.getOptionsMenuShortcut5(ctx));

		menu
				.add(0, R.string.feedback, 0, R.string.feedback)
				.setIcon(R.drawable.ic_menu_feedback);

		menu
				.add(0, R.string.preferences, 0, R.string.preferences)
				.setIcon(R.drawable.ic_menu_preferences);

		menu
				.add(0, R.string.refresh_library, 0, R.string.refresh_library)
				.setIcon(R.drawable.ic_menu_refresh_lib);

		menu.add(0, R.string.news_updates, 0, R.string.news_updates).setIcon(
				R.drawable.ic_menu_news);

		menu.add(0, R.string.quit, 0, R.string.quit).setIcon(
				R.drawable.ic_menu_quit);

	}

	/**
	 * Codes are compared without regard to case. "none" and any unrecognised code add nothing, so
	 * a shortcut slot can be left empty.
	 */
	protected static void addShortcut(Menu menu, String code) {
		if (!"none".equalsIgnoreCase(code)) {
			if ("audioplayer".equalsIgnoreCase(code)) {
				menu
						.add(0, R.string.audio_player, 0, R.string.audio_player)
						.setIcon(R.drawable.ic_menu_audio_player);
			} else if ("newplaylist".equalsIgnoreCase(code)) {
				menu
						.add(0, R.string.new_playlist, 0,
								R.string.new_playlist).setIcon(
								R.drawable.ic_menu_new_playlist);
			} else if ("eq".equalsIgnoreCase(code)) {
				menu.add(0, R.string.eq_title, 0, R.string.eq_title).setIcon(
						R.drawable.ic_menu_eq);
			} else if ("library".equalsIgnoreCase(code)) {
				// The library item uses the literal id 6 instead of its string resource id;
				// onOptionsItemSelected handles 6 in the same case as R.string.library.
				menu.add(0, 6, 0, R.string.library)
						.setIcon(R.drawable.ic_menu_library);
			} else if ("nowplaying".equalsIgnoreCase(code)) {
				menu
						.add(1, R.string.nowplaying_title, 0,
								R.string.nowplaying_title).setIcon(
								R.drawable.ic_menu_now_playing);
			} else if ("recentlyadded".equalsIgnoreCase(code)) {
				menu
						.add(0, R.string.recentlyadded_title, 0,
								R.string.recentlyadded_title).setIcon(
								R.drawable.ic_menu_recentlyadded);
			} else if ("folders".equalsIgnoreCase(code)) {
				menu.add(0, R.string.folders, 0, R.string.folders).setIcon(
						R.drawable.ic_menu_folders);
			} else if ("playlists".equalsIgnoreCase(code)) {
				menu
						.add(0, R.string.playlists_menu, 0,
								R.string.playlists_menu).setIcon(
								R.drawable.ic_menu_playlists);
			} else if ("artists".equalsIgnoreCase(code)) {
				menu.add(0, R.string.artists_title, 0, R.string.artists_title)
						.setIcon(R.drawable.ic_menu_artists);
			} else if ("albums".equalsIgnoreCase(code)) {
				menu.add(0, R.string.albums_title, 0, R.string.albums_title)
						.setIcon(R.drawable.ic_menu_albums);
			} else if ("songs".equalsIgnoreCase(code)) {
				menu.add(0, R.string.tracks_title, 0, R.string.tracks_title)
						.setIcon(R.drawable.ic_menu_songs);
			} else if ("genres".equalsIgnoreCase(code)) {
				menu.add(0, R.string.genres_title, 0, R.string.genres_title)
						.setIcon(R.drawable.ic_menu_genres);
			} else if ("podcasts".equalsIgnoreCase(code)) {
				menu
						.add(0, R.string.podcasts_title, 0,
								R.string.podcasts_title).setIcon(
								R.drawable.ic_menu_podcasts);
			}
		}
	}

	/**
	 * Carries out a menu pick. With a null activity, navigation is broadcast to the host's
	 * receiver. Otherwise the same intent is started as an activity with REORDER_TO_FRONT, which
	 * brings an existing instance forward instead of stacking a new one. Returns false only for
	 * unknown ids, so the caller can pass those on.
	 */
	public static boolean onOptionsItemSelected(MenuItem item,
			Activity myActivity) {
		Intent intent = new Intent();

		Activity activity = $activity;
		if (myActivity == null) {
			activity = $activity;
		} else {
			activity = myActivity;
		}

		switch (item.getItemId()) {

		case 6:
		case R.string.library:
			intent.setAction(SlideyNavigationManager.BROWSE_LIBRARY_VIEW);
			intent.putExtra(
					SlideyNavigationManager.EXTRA_FROM_OPTIONS_MENU, true);
			if (myActivity == null) {
				activity.sendBroadcast(intent);
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);
			}
			break;

		case R.string.nowplaying_title:
			sendNowPlayingIntent(activity, false);
			break;

		case R.string.artists_title:
			intent = new Intent(SlideyNavigationManager.BROWSE_ARTIST_VIEW);
			intent.putExtra(
					SlideyNavigationManager.EXTRA_FROM_OPTIONS_MENU, true);
			if (myActivity == null) {
				activity.sendBroadcast(intent);
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);
			}
			break;
		case R.string.albums_title:
			intent = new Intent(SlideyNavigationManager.BROWSE_ALBUM_VIEW);
			intent.putExtra(
					SlideyNavigationManager.EXTRA_FROM_OPTIONS_MENU, true);
			if (myActivity == null) {
				activity.sendBroadcast(intent);
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);
			}
			break;
		case R.string.tracks_title:
			intent = new Intent(SlideyNavigationManager.BROWSE_TRACK_VIEW);
			intent.putExtra(
					SlideyNavigationManager.EXTRA_FROM_OPTIONS_MENU, true);
			if (myActivity == null) {
				activity.sendBroadcast(intent);
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);
			}
			break;
		case R.string.playlists_menu:
			intent = new Intent(SlideyNavigationManager.BROWSE_PLAYLIST_VIEW);
			intent.putExtra(
					SlideyNavigationManager.EXTRA_FROM_OPTIONS_MENU, true);
			if (myActivity == null) {
				activity.sendBroadcast(intent);
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);
			}
			break;
		case R.string.eq_title:
			intent = new Intent(activity, EQActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);
			break;

		case R.string.audio_player:
			Intent audiointent = new Intent(activity,
					AudioPlayerActivity.class);
			audiointent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(audiointent);
			break;

		// Recently added and podcasts open the track pane with a "playlist" extra, which
		// getLibraryPlayIndex later maps to its own menu entry.
		case R.string.recentlyadded_title:
			intent.setAction(SlideyNavigationManager.BROWSE_TRACK_VIEW);
			intent.putExtra("playlist", "recentlyadded");
			intent.putExtra(
					SlideyNavigationManager.EXTRA_FROM_OPTIONS_MENU, true);
			if (myActivity == null) {
				activity.sendBroadcast(intent);
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);
			}
			break;

		case R.string.podcasts_title:
			intent.setAction(SlideyNavigationManager.BROWSE_TRACK_VIEW);
			intent.putExtra("playlist", "podcasts");
			intent.putExtra(
					SlideyNavigationManager.EXTRA_FROM_OPTIONS_MENU, true);
			if (myActivity == null) {
				activity.sendBroadcast(intent);
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);
			}
			break;

		case R.string.genres_title:
			intent = new Intent(SlideyNavigationManager.BROWSE_GENRES_VIEW);
			intent.putExtra(
					SlideyNavigationManager.EXTRA_FROM_OPTIONS_MENU, true);
			if (myActivity == null) {
				activity.sendBroadcast(intent);
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);
			}
			break;

		// Folders and new playlist are consumed without any action.
		case R.string.folders:
			return true;

		case R.string.new_playlist:
			return true;

		case R.string.preferences:
			intent = new Intent(activity, Preferences.class);
			activity.startActivity(intent);
			break;

		// News, feedback and quit receive myActivity unchanged, even when it is null; each of
		// those methods chooses between it and the host itself.
		case R.string.news_updates:
			visitBlog(myActivity);
			break;

		case R.string.feedback:
			sendFeedback(myActivity);
			break;

		case R.string.refresh_library:
			if (activity != null) {
				// Asks the media scanner to rescan external storage.
				MediaScannerConnection.scanFile(activity, new String[] {
						Environment.getExternalStorageDirectory().getAbsolutePath() }, null, null);
				Util.makeToast(activity, R.string.refreshing_library,
						Toast.LENGTH_LONG);
			} else {
				MediaScannerConnection.scanFile($activity, new String[] {
						Environment.getExternalStorageDirectory().getAbsolutePath() }, null, null);
				Util.makeToast($activity, R.string.refreshing_library,
						Toast.LENGTH_LONG);
			}
			break;

		case R.string.quit:
			quitApp(myActivity);
			break;

		default:
			return false;

		}
		return true;
	}

	public static void visitBlog(Activity activity) {
		String url = "http://blog.example";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		if ($activity != null) {
			$activity.startActivity(i);
		} else if (activity != null) {
			activity.startActivity(i);
		}
	}

	/**
	 * Pauses playback if the service is bound and playing, and only logs any failure so that
	 * quitting still continues. The host and the given activity are then each detached from the
	 * receiver, sent the playback-complete broadcast and finished.
	 */
	public static void quitApp(Activity activity) {
		if (MusicUtils.sService != null) {
			try {
				if (MusicUtils.sService.isPlaying()) {
					MusicUtils.sService.pause();
				}
			} catch (Exception e) {
				Log.e("SlideyNavigation", "Can't stop music: " + e);
			}
		}

		Intent playbackCompleteIntent = new Intent("fm.last.android.playbackcomplete");

		if ($activity != null) {
			Util.unregisterReceiverSafe($activity,
					$onNavigationIntentReceived);

			$activity.sendBroadcast(playbackCompleteIntent);

			$activity.finish();
		}
		if (activity != null) {
			Util.unregisterReceiverSafe(activity, $onNavigationIntentReceived);

			activity.sendBroadcast(playbackCompleteIntent);

			activity.finish();
		}
	}

	/**
	 * Detaches the navigation receiver from the host, since the registration is tied to that
	 * activity's lifetime.
	 */
	public static void onDestroy() {
		Util.unregisterReceiverSafe($activity, $onNavigationIntentReceived);
	}

	/**
	 * Opens a plain-text send chooser addressed to the feedback list, using the host when there is
	 * one. The subject carries the device model, the OS release and the app version.
	 */
	public static void sendFeedback(Activity activity) {

		Activity feedbackActivity;

		if ($activity == null) {
			feedbackActivity = activity;
		} else {
			feedbackActivity = $activity;
		}

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String[] aEmailList = { "feedback@support.example" };

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);

		String phone = Build.MODEL;
		String version = Build.VERSION.RELEASE;
		String csVersion = Util.getAppVersion(feedbackActivity);

		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "feedback"
				+ " (via " + phone + ", " + version + ", " + csVersion + ")");

		emailIntent.setType("text/plain");

		feedbackActivity.startActivity(emailIntent);
	}

	/**
	 * Convenience form for the host activity: a null activity makes navigation go out as
	 * broadcasts.
	 */
	public static boolean onOptionsItemSelected(MenuItem item) {
		return onOptionsItemSelected(item, null);
	}

	/**
	 * Seeds a two-entry play stack: the library, then the track pane. On first run that pane shows
	 * recently added items, so libraryPlayIndex becomes the "recentlyadded" entry; otherwise it
	 * becomes the "songs" entry.
	 */
	public static void setFirstTimePlayStack(boolean isFirstTime) {
		Intent i = new Intent(BROWSE_TRACK_VIEW);
		if (isFirstTime) {
			i.putExtra("playlist", "recentlyadded");
		}
		$playStack = new ArrayList<Intent>();
		$playStack.add(new Intent(BROWSE_LIBRARY_VIEW));
		$playStack.add(i);
		setLibraryPlayIndex();

	}


}
