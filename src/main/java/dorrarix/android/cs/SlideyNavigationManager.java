/*
 * Routes navigation requests for the music browser, sent as broadcast intents, into a stack of
 * browser views held by a BrowserSliderView, with all state kept in static fields shared across
 * the app. initialize must run first: it stores the activity, slider and mini player, registers a
 * receiver for the browse actions and broadcasts a starting action. Each received intent goes to
 * startIntent, which picks a handler from its action and extras; each handler builds a view with
 * getBrowserView and adds it to the slider, scrolling once the view is attached. The play stack is
 * a list of intents saved through InternalPrefsUtil that showNowPlaying uses to rebuild the views
 * behind current playback. Menu handlers turn a chosen item into an intent and either broadcast it
 * or start an activity with it.
 */
package dorrarix.android.cs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import dorrarix.android.cs.AudioPlayerActivity;
import dorrarix.android.cs.eq.EQActivity;
import dorrarix.android.cs.data.InternalPrefsUtil;
import dorrarix.android.cs.dialogs.ShareDialog;
import dorrarix.android.cs.player.MiniPlayer;
import dorrarix.android.cs.util.CloudskipperUtil;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.android.cs.view.AlbumBrowserView;
import dorrarix.android.cs.view.AlbumsBrowserView;
import dorrarix.android.cs.view.ArtistsBrowserView;
import dorrarix.android.cs.view.BrowserSearchView;
import dorrarix.android.cs.view.BrowserSliderView;
import dorrarix.android.cs.view.BrowserSliderView.OnAddedToViewListener;
import dorrarix.android.cs.view.BrowserView;
import dorrarix.android.cs.view.FoldersBrowserView;
import dorrarix.android.cs.view.GenresBrowserView;
import dorrarix.android.cs.view.LibraryBrowserView;
import dorrarix.android.cs.view.PlaylistBrowserView;
import dorrarix.android.cs.view.PlaylistsBrowserView;
import dorrarix.android.cs.view.TracksBrowserView;
import dorrarix.cloudskipper.R;
import dorrarix.util.L;
import dorrarix.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SlideyNavigationManager {
	public final static String TAG = "SlideyNavigationManager";
	
	
	public final static String SEND_FEEDBACK = "TODO";
	/**
	 * These action strings are both the broadcast actions registered in initialize and the keys
	 * getBrowserView matches to choose a view class.
	 */
	public final static String BROWSE_GENRES_VIEW = "dorrarix.android.cs.browse.GENRES";
	public final static String BROWSE_MIXES_VIEW = "dorrarix.android.cs.browse.MIXES";
	public final static String BROWSE_ARTISTS_VIEW = "dorrarix.android.cs.browse.ARTISTS";
	public final static String BROWSE_ALBUMS_VIEW = "dorrarix.android.cs.browse.ALBUMS";
	public final static String BROWSE_ALBUM_VIEW = "dorrarix.android.cs.browse.ALBUM";
	public final static String BROWSE_TRACKS_VIEW = "dorrarix.android.cs.browse.TRACKS";
	public final static String BROWSE_PLAYLISTS_VIEW = "dorrarix.android.cs.browse.PLAYLISTS";
	public final static String BROWSE_PLAYLIST_VIEW = "dorrarix.android.cs.browse.PLAYLIST";
	public final static String BROWSE_PODCASTS_VIEW = "dorrarix.android.cs.browse.PODCASTS";
	public final static String BROWSE_FOLDERS_VIEW = "dorrarix.android.cs.browse.FOLDERS";
	public final static String BROWSE_LIBRARY_VIEW = "dorrarix.android.cs.browse.LIBRARY";
	/**
	 * startIntent treats this action the same as GOTO_NOW_PLAYING: both rebuild the now playing
	 * stack.
	 */
	public final static String BROWSE_LIBRARY_VIEW_FROM_WIDGET = "dorrarix.android.cs.browse.LIBRARY_FROM_WIDGET";
	public final static String BROWSE_QUEUE_VIEW = "dorrarix.android.cs.browse.QUEUE";
	public final static String BROWSER_SEARCH_VIEW = "dorrarix.android.cs.browse.SEARCH";
	public final static String GOTO_NOW_PLAYING = "dorrarix.android.cs.browse.NOW_PLAYING";
	// Only senders holding this signature permission (this app) reach the navigation receiver.
	public final static String NAVIGATE_PERMISSION = "dorrarix.cloudskipper.permission.NAVIGATE";
	
	/**
	 * Set by initialize, this activity owns the navigation receiver and is the default for menu
	 * handlers called without an activity.
	 */
	protected static Activity mActivity;

	/**
	 * startIntent sets both fields before dispatching, and handleNavItemClick compares against
	 * mWaitingIntent to drop an intent that is not the latest one received.
	 */
	protected static boolean mDirty = false;
	protected static Intent mWaitingIntent = null;

	/**
	 * Kept from an earlier initialize call when a later call passes null.
	 */
	protected static MiniPlayer mMiniPlayer;
	protected static int mViewIndex;
	protected static List<Intent> mViewStack;

	protected static boolean mIsFirstPlaylistRecentlyAdded;
	protected static boolean mIsFirstTimePlayed;
	protected static Intent mLastIntent;

	protected static long mLastIntentTime = 0;
	/**
	 * Intents for the views that make up the now playing screen, ordered first to last; the last
	 * entry is treated as the playing view. It is loaded in initialize and replaced by
	 * setPlayStack or setFirstTimePlayStack.
	 */
	protected static List<Intent> mPlayStack;

	/**
	 * startIntent checks EXTRA_FROM_OPTIONS_MENU before EXTRA_FROM_SEARCH, so an intent carrying
	 * both goes to handleOptionsMenu.
	 */
	public final static String EXTRA_FROM_OPTIONS_MENU = "fromOptionsMenu";
	public final static String EXTRA_FROM_SEARCH = "fromSearch";
	/**
	 * getBrowserView puts this flag on BROWSE_MIXES_VIEW intents, which are otherwise built into
	 * the same PlaylistsBrowserView as BROWSE_PLAYLISTS_VIEW.
	 */
	public final static String IS_MIXES = "isMixes";

	public final static String EXTRA_SELECTED_FOLDER_PATH = "selected_folder_path";

	/**
	 * The receiver registered for a previous activity is unregistered first, so calling initialize
	 * again for a recreated activity does not leave a second registration behind.
	 */
	public static void initialize(Activity activity, BrowserSliderView stackView, MiniPlayer miniplayer) {
		if (mActivity != null && onNavigationIntentReceived != null) {
			CloudskipperUtil.unregisterReceiverSafe(mActivity, onNavigationIntentReceived);
		}

		mActivity = activity;
		mSliderView = stackView;
		if (miniplayer != null) mMiniPlayer = miniplayer;

		// The slider must be bound to the activity before the broadcast below causes views to be
		// added to it.
		mSliderView.initialize(mActivity);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SlideyNavigationManager.BROWSE_MIXES_VIEW);
		intentFilter.addAction(SlideyNavigationManager.BROWSE_ARTISTS_VIEW);
		intentFilter.addAction(SlideyNavigationManager.BROWSE_ALBUMS_VIEW);
		intentFilter.addAction(SlideyNavigationManager.BROWSE_ALBUM_VIEW);
		intentFilter.addAction(SlideyNavigationManager.BROWSE_TRACKS_VIEW);
		intentFilter.addAction(SlideyNavigationManager.BROWSE_PLAYLISTS_VIEW);
		intentFilter.addAction(SlideyNavigationManager.BROWSE_PLAYLIST_VIEW);
		intentFilter.addAction(SlideyNavigationManager.BROWSE_GENRES_VIEW);
		intentFilter.addAction(SlideyNavigationManager.BROWSE_FOLDERS_VIEW);
		intentFilter.addAction(SlideyNavigationManager.BROWSE_LIBRARY_VIEW);
		intentFilter.addAction(SlideyNavigationManager.BROWSE_QUEUE_VIEW);
		intentFilter.addAction(SlideyNavigationManager.BROWSE_LIBRARY_VIEW_FROM_WIDGET);
		intentFilter.addAction(SlideyNavigationManager.GOTO_NOW_PLAYING);
		intentFilter.addAction(SlideyNavigationManager.BROWSER_SEARCH_VIEW);

		// With a permission argument, only broadcasters holding NAVIGATE_PERMISSION are delivered;
		// the null handler means onReceive runs on the main thread.
		mActivity.registerReceiver(onNavigationIntentReceived, intentFilter, NAVIGATE_PERMISSION, null);

		// Forward the launching intent's action, otherwise go to now playing.
		try {
			// For example, a launcher start with ACTION_MAIN sends GOTO_NOW_PLAYING, while a start
			// with BROWSE_ALBUMS_VIEW sends that action again; any exception here falls back to
			// the library view.
			if (mActivity.getIntent() != null && mActivity.getIntent().getAction() != null
					&& !mActivity.getIntent().getAction().equals("") 
					&& !mActivity.getIntent().getAction().equals(Intent.ACTION_MAIN)) {

				// Only the action is copied, so extras on the launching intent do not reach the
				// handlers.
				mActivity.sendBroadcast(new Intent(mActivity.getIntent().getAction()));
			} else {
				L.d(TAG, "Go to now playing");
				mActivity.sendBroadcast(new Intent(SlideyNavigationManager.GOTO_NOW_PLAYING));
			}
		} catch (Exception ex) {
			mActivity.sendBroadcast(new Intent(SlideyNavigationManager.BROWSE_LIBRARY_VIEW));
		}

		// Broadcast delivery is queued, so when initialize runs on the main thread the receiver
		// runs after this line and finds the loaded play stack.
		mPlayStack = InternalPrefsUtil.getPlayStack(mActivity);
	}

	/**
	 * Passes every matching broadcast straight to startIntent.
	 */
	protected static BroadcastReceiver onNavigationIntentReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			L.d(TAG, "onReceive - Action : " + intent.getAction());
			startIntent(intent);
		};
	};

	public static void onSearch(Activity activity, long mid, String type, int position) {
	}

	/**
	 * Dispatch order: the now playing and widget actions come first, then the options menu flag,
	 * then the search flag; anything else, including an intent without extras, goes to
	 * handleNavItemClick.
	 */
	public static void startIntent(Intent intent) {

		// Used to disable user input streams until the intent has been 
		// completed. This way if the user hits a line too quickly they 
		// don't get a series of intents that are really old.
		final Bundle extras = intent.getExtras();

		// Records this intent as the latest one, so a handler can tell it apart from an older
		// intent.
		mDirty = true;
		mWaitingIntent = intent;

		if (intent.getAction().equals(SlideyNavigationManager.GOTO_NOW_PLAYING) 
				|| intent.getAction().equals(SlideyNavigationManager.BROWSE_LIBRARY_VIEW_FROM_WIDGET)) {
			showNowPlaying();
		} else if (extras != null) {
			if (extras.getBoolean(SlideyNavigationManager.EXTRA_FROM_OPTIONS_MENU, false)) {
				handleOptionsMenu(intent);
			} else if (extras.getBoolean(SlideyNavigationManager.EXTRA_FROM_SEARCH, false)) {
				handleSearch(intent);
			} else {
				handleNavItemClick(intent);
			}
		} else {
			handleNavItemClick(intent);			
		}
	}

	/**
	 * Clears the whole slider, so a menu choice starts a fresh stack that holds only the chosen
	 * view, then scrolls to it once attached.
	 */
	protected static void handleOptionsMenu(Intent intent) {
		mSliderView.removeAllBrowserViews();
		final BrowserView view = getBrowserView(intent);

		if (view != null) {
			mSliderView.addBrowserView(view, new OnAddedToViewListener() {
				@Override
				public void onAddedToView() {
					mSliderView.scrollToNext();
				}
			});
		}
	}

	/**
	 * Keeps the views up to the active one, drops those in front of it and appends the new view.
	 * For example, with Library, Artists, Albums and Artists active, choosing an artist drops
	 * Albums and appends the new view after Artists.
	 */
	protected static void handleNavItemClick(Intent intent) {

		// Called from startIntent, mWaitingIntent is this same intent, so it returns early only
		// when handed an intent other than the latest one received.
		if (mDirty && mWaitingIntent != intent) {
			return;
		}		

		BrowserView view = getBrowserView(intent);

		if (view != null) {
			mSliderView.removeBrowserViewsInFronOfActive();
			mSliderView.addBrowserView(view, new OnAddedToViewListener() {
				@Override
				public void onAddedToView() {
					mSliderView.scrollToNext();
				}
			});		
		}
	}

	/**
	 * Assigned in initialize; every handler dereferences it without a null check, so initialize
	 * must have run.
	 */
	public static BrowserSliderView mSliderView;

	/**
	 * Rebuilds the slider for a search result: the target view is added last, then for albums or
	 * for tracks with an album extra a parent list is inserted at position 0. For example, an
	 * albums result gives Artists followed by Albums.
	 */
	protected static void handleSearch(final Intent intent) {
		final Bundle extras = intent.getExtras();
		mSliderView.removeAllBrowserViews();

		final BrowserView view = getBrowserView(intent);
		if (view != null) {
			mSliderView.removeBrowserViewsInFronOfActive();
			mSliderView.addBrowserView(view, new OnAddedToViewListener() {
				@Override
				public void onAddedToView() {
					// Only a tracks result carrying a selectedTrack id is scrolled to and played;
					// gotoLast then shows the result view.
					if (intent.getAction().equals(BROWSE_TRACKS_VIEW) && extras != null && extras.containsKey("selectedTrack")) view.scrollToAndPlaySelection((extras.getLong("selectedTrack")));
					mSliderView.gotoLast();
				}
			});
		}

		// Check if we need to add a second view to get to this one
		if (intent.getAction().equals(BROWSE_ALBUMS_VIEW)) {
			final ArtistsBrowserView aview = new ArtistsBrowserView(mActivity, new Intent(BROWSE_ARTISTS_VIEW));
			// Index 0 places the artists list before the albums view added above.
			mSliderView.addBrowserView(aview,0,new OnAddedToViewListener() {
				@Override
				public void onAddedToView() {
					// The artist id is stored as a string and parsed with Long.valueOf, so a
					// non-numeric value throws NumberFormatException inside this callback.
					if (extras != null && extras.containsKey("artist")) aview.scrollToSelection(Long.valueOf(extras.getString("artist")));
				}
			});
		} else if (intent.getAction().equals(BROWSE_TRACKS_VIEW) && extras != null && extras.containsKey("album")) {
			final AlbumsBrowserView albview = new AlbumsBrowserView(mActivity, new Intent(BROWSE_ALBUMS_VIEW));
			mSliderView.addBrowserView(albview,0,new OnAddedToViewListener() {
				@Override
				public void onAddedToView() {
					// As with artists, the album id is read as a string and parsed to a long
					// before scrolling to it.
					if (extras != null && extras.containsKey("album")) albview.scrollToSelection(Long.valueOf(extras.getString("album")));
				}
			});
		}
	}

	/**
	 * Same as getBrowserView(intent, false).
	 */
	protected static BrowserView getBrowserView(Intent intent) {
		return getBrowserView(intent, false);
	}
	
	/**
	 * Maps an action to a new view built from the intent and returns null for any action not
	 * listed, such as GOTO_NOW_PLAYING, so callers add nothing. BROWSE_QUEUE_VIEW and
	 * BROWSE_PLAYLIST_VIEW both yield a PlaylistBrowserView that is given the intent with its
	 * action.
	 */
	protected static BrowserView getBrowserView(Intent intent, boolean isFirst) {
		
		final String action = intent.getAction();
		BrowserView view = null;

		if (BROWSE_ARTISTS_VIEW.equals(action)) {
			view = new ArtistsBrowserView(mActivity, intent);
		} else if (BROWSE_ALBUMS_VIEW.equals(action)) {
			view = new AlbumsBrowserView(mActivity, intent);
		} else if (BROWSE_ALBUM_VIEW.equals(action)) {
			view = new AlbumBrowserView(mActivity, intent);
		} else if (BROWSE_TRACKS_VIEW.equals(action)) {
			view = new TracksBrowserView(mActivity, intent);
		} else if (BROWSE_PLAYLISTS_VIEW.equals(action)) {
			view = new PlaylistsBrowserView(mActivity, intent);
		} else if (BROWSE_QUEUE_VIEW.equals(action)) {
			view = new PlaylistBrowserView(mActivity, intent);
		} else if (BROWSE_PLAYLIST_VIEW.equals(action)) {
			view = new PlaylistBrowserView(mActivity, intent);
		} else if (BROWSE_GENRES_VIEW.equals(action)) {
			view = new GenresBrowserView(mActivity, intent);
		} else if (BROWSE_FOLDERS_VIEW.equals(action)) {
			L.d(TAG, "getBrowserView - BROWSE_FOLDERS_VIEW selected");
			
			// With neither storage available no view is returned and the play stack is reset to a
			// plain tracks list.
			if (Util.getExternalStorage(mActivity) != null || Util.getInternalStorage(mActivity) != null) {
				view = new FoldersBrowserView(mActivity, intent);
			} else {
				// Forcing no playlist to begin with
				setFirstTimePlayStack(false);
			}
		} else if (BROWSER_SEARCH_VIEW.equals(action)) {
			view = new BrowserSearchView(mActivity, intent);
		} else if (BROWSE_LIBRARY_VIEW.equals(action)) {
			view = new LibraryBrowserView(mActivity, intent);
		} else if (BROWSE_MIXES_VIEW.equals(action)) {
			// The passed intent itself is changed, so a copy later saved in the play stack keeps
			// the flag.
			intent.putExtra(IS_MIXES, true);
			view = new PlaylistsBrowserView(mActivity, intent);
		}

		return view;
	}

	/**
	 * Method iterates through view stack and builds an arraylist to save for possible restore
	 * 
	 */
	public static void setPlayStack() {
		// The existing list is emptied in place rather than replaced, then refilled from the
		// slider's current view intents. For example, a slider showing Artists, Albums, Tracks
		// saves those three intents in that order.
		if (mPlayStack==null){
			mPlayStack = new ArrayList<Intent>();
		} else {
			// Need to clear all the old stuff out so we don't go all wacky when we
			// try to restore it.
			for (int i = mPlayStack.size()-1; i>=0; i--) {
				mPlayStack.remove(i);
			}
		}

		mPlayStack.addAll(mSliderView.getViewStack());

		// Save PlayStack to internal storage
		InternalPrefsUtil.savePlayStack(mActivity, mPlayStack);
	}

	/**
	 * Within the managed activity the stack is rebuilt in place; from any other activity an
	 * activity matching GOTO_NOW_PLAYING is started and the caller is finished.
	 */
	public static void sendNowPlayingIntent(Activity activity, boolean overrideTransition) {
		if (activity == mActivity) {
			showNowPlaying();
		} else {
			// Start new activity with out playstack
			Intent i = new Intent(SlideyNavigationManager.GOTO_NOW_PLAYING);
			activity.startActivity(i);

			// When requested, the default transition is swapped for the slide animations.
			if (overrideTransition) activity.overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);

			// Don't need that old activity anymore
			activity.finish();
		}
	}

	/**
	 * With no play stack, a default single tracks view of recently added items is used. Otherwise,
	 * if the last play stack intent matches the last slider view, the slider just scrolls to it;
	 * an exception such as an empty list falls through to a full rebuild.
	 */
	public static void showNowPlaying() {
		if (mPlayStack == null) {
			Log.e("cs", "Cannot show now playing, playstack is null");
			mPlayStack = new ArrayList<Intent>();
			setFirstTimePlayStack(true);
		} else {
			// See if the now playing screen is already showing
			try{
				// For example, play stack Artists, Albums, Tracks against a slider ending in the
				// same Tracks intent skips the rebuild.
				if (CloudskipperUtil.areIntentsTheSame(mPlayStack.get(mPlayStack.size()-1), mSliderView.getBrowserViewAt(mSliderView.getBrowserViewCount()-1).intent)) {
					Log.d("cs", "Same as current playstack, skipping");
					mSliderView.scrollToLast();
					return;
				}
			} catch (Exception ex) {}
		}

		// clear all the old everything, and restore the playStack
		mSliderView.removeAllBrowserViews();
		addPlaystStackToBrowserView();
	}

	/**
	 * true gives a tracks intent with playlist set to recentlyadded; false gives plain tracks. The
	 * new list is not saved to storage here.
	 */
	public static void setFirstTimePlayStack(boolean recentlyAdded) {
		// Forcing no playlist to begin with
		Intent i = new Intent(BROWSE_TRACKS_VIEW);
		if (recentlyAdded) i.putExtra("playlist", "recentlyadded");
		mPlayStack = new ArrayList<Intent>();
		mPlayStack.add(i);	
	}
	
	// Adds the play stack views from last to first, each one after the previous was added.
	protected static void addPlaystStackToBrowserView() {
		addPlaystStackToBrowserView(mPlayStack.size()-1);
	}

	/**
	 * Each view is inserted at position 0 only after the previous one is attached. For a stack of
	 * three, index 2, then 1, then 0 go to the front, so the slider ends in play stack order
	 * before gotoLast runs. A null view stops the chain early without calling gotoLast.
	 */
	protected static void addPlaystStackToBrowserView(final int index) {
		// An empty play stack starts at index -1 and adds nothing.
		if (index < 0) return;
		
		View view = null;
		if (mPlayStack != null && index < mPlayStack.size()) {
			L.d(TAG, "addPlaystStackToBrowserView - index : " + index);
			view = getBrowserView(mPlayStack.get(index), true);
		}

		if (view == null) {
			L.d(TAG, "addPlaystStackToBrowserView - view == null - return");
			return;
		}

		mSliderView.addBrowserView(view, 0, new OnAddedToViewListener() {
			@Override
			public void onAddedToView() {
				if (index > 0) {
					// recurrsion for next item on playstack
					L.d(TAG, "addPlaystStackToBrowserView - onAddedToView - index : " + index);
					addPlaystStackToBrowserView(index - 1);					
				} else {
					mSliderView.gotoLast();
				}
			}
		});
	}


	/**
	 * Returns true only when a non-empty play stack ends with an intent that
	 * CloudskipperUtil.areIntentsEqual matches; null or empty gives false.
	 */
	public static boolean isIntentNowPlaying(Intent intent){
		if (mPlayStack !=null){
			if (mPlayStack.size()>0){
				Intent playingIntent = mPlayStack.get(mPlayStack.size()-1);
				return CloudskipperUtil.areIntentsEqual(intent, playingIntent);
			}
		}

		return false;
	}

	public static void onLibraryItemSelected(int id) {
		onLibraryItemSelected(id, null);
	}

	/**
	 * With no activity passed, the intent is broadcast to the managed activity's receiver; with
	 * one passed, it starts an activity and brings it to the front. The eq, share, now playing and
	 * player items act directly and return, and unknown ids do nothing.
	 */
	public static void onLibraryItemSelected(int id, Activity myActivity) {
		Intent intent = new Intent();

		Activity activity;

		if (myActivity==null) {
			activity = mActivity;
		} else {
			activity = myActivity;
		}

		switch (id) {
		case R.id.eq:
			// The equalizer screen opens only on Gingerbread or later; older devices get a toast.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				Intent eqIntent = new Intent(activity, EQActivity.class);				
				activity.startActivity(eqIntent);
			} else {
				CloudskipperUtil.makeToast(activity,
						R.string.gingerbread_warning,
						Toast.LENGTH_LONG);
			}

			return;
		case R.id.share:
			intent = new Intent();
			intent.setClass(activity, ShareDialog.class);
			try {
				// Artist and track come from the playback service; a RemoteException leaves the
				// share dialog unopened.
				intent.putExtra("artist", MusicUtils.sService.getArtistName());
				intent.putExtra("trackName", MusicUtils.sService.getTrackName());
				activity.startActivity(intent);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return;
		case R.id.search:
			intent = new Intent(SlideyNavigationManager.BROWSER_SEARCH_VIEW);
			break;
		case R.id.nowPlaying:
			sendNowPlayingIntent(activity, false);
			return;
		case R.id.queue:
			intent = new Intent(SlideyNavigationManager.BROWSE_QUEUE_VIEW);
			break;
		case R.id.recentlyAdded:
			// Reuses the empty intent: a tracks view narrowed by the playlist extra, as the
			// podcasts case also does.
			intent.setAction(SlideyNavigationManager.BROWSE_TRACKS_VIEW);
			intent.putExtra("playlist", "recentlyadded");
			break;
		case R.id.artists:
			intent = new Intent(SlideyNavigationManager.BROWSE_ARTISTS_VIEW);
			break;
		case R.id.albums:
			intent = new Intent(SlideyNavigationManager.BROWSE_ALBUMS_VIEW);
			break;
		case R.id.songs:
			intent = new Intent(SlideyNavigationManager.BROWSE_TRACKS_VIEW);
			break;
		case R.id.playlists:
			intent = new Intent(SlideyNavigationManager.BROWSE_PLAYLISTS_VIEW);
			break;
		case R.id.genres:
			intent = new Intent(SlideyNavigationManager.BROWSE_GENRES_VIEW);
			break;
		case R.id.podcasts:
			intent.setAction(SlideyNavigationManager.BROWSE_TRACKS_VIEW);
			intent.putExtra("playlist", "podcasts");
			break;
		case R.id.folders:
			intent = new Intent(SlideyNavigationManager.BROWSE_FOLDERS_VIEW);
			break;
		case R.id.player:
			Intent playerIntent = new Intent(activity, AudioPlayerActivity.class);
			playerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(playerIntent);
			activity.overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
			return;
		default:
			return;
		}

		// This flag makes startIntent route to handleOptionsMenu, which replaces the whole slider
		// stack.
		intent.putExtra(SlideyNavigationManager.EXTRA_FROM_OPTIONS_MENU, true);
		if (myActivity==null) {
			activity.sendBroadcast(intent);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);
		}
	}

	/**
	 * Works like onLibraryItemSelected but keys on string resource ids used as menu item ids.
	 * Returns true when the item is handled, including folders and new playlist, which do nothing,
	 * and false for unknown ids so the caller can handle them.
	 */
	public static boolean onOptionsItemSelected(MenuItem item, Activity myActivity) {
		Intent intent = new Intent();

		Activity activity;

		if (myActivity==null) {
			activity = mActivity;
		} else {
			activity = myActivity;
		}

		switch (item.getItemId()) {
		case R.string.artists_title:
			intent = new Intent(SlideyNavigationManager.BROWSE_ARTISTS_VIEW);
			break;
		case R.string.recentlyadded_title:
			intent.setAction(SlideyNavigationManager.BROWSE_TRACKS_VIEW);
			intent.putExtra("playlist", "recentlyadded");
			break;
		case R.string.podcasts_title:
			intent.setAction(SlideyNavigationManager.BROWSE_TRACKS_VIEW);
			intent.putExtra("playlist", "podcasts");
			break;
		case dorrarix.lib.R.string.folders:
			return true;
		case R.string.genres_title:
			intent = new Intent(SlideyNavigationManager.BROWSE_GENRES_VIEW);
			break;
		case R.string.new_playlist:
			return true;
		case R.string.eq_title:
			intent = new Intent(activity, EQActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);			
			activity.startActivity(intent);
			return true;
		case R.string.refresh_library:
			if (activity != null) {
				// Asks the media scanner to scan the external storage root path, with no mime
				// types or completion callback, then shows a toast.
				MediaScannerConnection.scanFile(activity, new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() }, null, null);
				CloudskipperUtil.makeToast(activity, R.string.refreshing_library, Toast.LENGTH_LONG);
			} else {
				MediaScannerConnection.scanFile(mActivity, new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() }, null, null);
				CloudskipperUtil.makeToast(mActivity, R.string.refreshing_library, Toast.LENGTH_LONG);				
			}
			return true;
		case R.string.nowplaying_title:
			sendNowPlayingIntent(activity, false);
			return true;
		case R.string.audio_player:
			Intent playerIntent = new Intent(activity, AudioPlayerActivity.class);
			playerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(playerIntent);
			activity.overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);	
			return true;
		default:
			return false;
		}

		intent.putExtra(SlideyNavigationManager.EXTRA_FROM_OPTIONS_MENU, true);
		if (myActivity==null) {
			activity.sendBroadcast(intent);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);			
			activity.startActivity(intent);
		}
		
		return true;
	}

	/**
	 * Unregisters the receiver from the stored activity; a later initialize registers it again.
	 */
	public static void onDestroy() {
		CloudskipperUtil.unregisterReceiverSafe(mActivity, onNavigationIntentReceived);	
	}

	/**
	 * A null activity selects the broadcast path to the managed activity.
	 */
	public static boolean onOptionsItemSelected(MenuItem item) {
		return onOptionsItemSelected(item, null);
	}
}
