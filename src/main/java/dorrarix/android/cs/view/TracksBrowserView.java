/*
 * Builds a tracks pane from a single cursor chosen by the intent action and the extras, binds it
 * with showList, and turns taps into playback through the song list MusicUtils derives from that
 * cursor. The sources are tested in order: queue action, album, artist, genre, then the playlist
 * extra's special names or a numeric id, else all music. When initTitleBar sets mHeader, its
 * shuffle button is wired. showList is also the binder the other browser panes call, and onDestroy
 * closes the cursor it last stored.
 */
package dorrarix.android.cs.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;

import dorrarix.android.cs.SlideyNavigationManager;
import dorrarix.android.cs.dialogs.TrackLongClickDialog;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.cloudskipper.R;

/**
 * Tracks from MediaStore: all songs, or those of the album, artist or genre the extras name, or
 * of "playlist" (a playlist id, recentlyadded or podcasts); the play queue for QUEUE. A tap plays
 * the list from that track, a long-click opens the track menu.
 */
public class TracksBrowserView extends BrowserView {
	/**
	 * Projection for track rows: the id, then the two columns showList binds to line1 and line2.
	 */
	protected static final String[] COLS = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST };
	protected View mHeader;
	protected RelativeLayout mTitleBar;
	protected ImageView mShuffleButton;
	/**
	 * Raw "playlist" extra: a numeric playlist id, "recentlyadded", "podcasts" or null.
	 */
	protected String mPlaylist;

	public TracksBrowserView(Activity a, Intent i) {
		super(a, i);
	}

	public TracksBrowserView(Activity a, Intent i, boolean delayed) {
		super(a, i, delayed);
	}

	@Override
	public void onCreate(Bundle params) {
		super.onCreate(params);
		if ($delayOnCreate) return;
		// An empty Bundle makes every getString below return null, so control falls through to the
		// later branches.
		if (params == null) params = new Bundle();
		mPlaylist = params.getString("playlist");
		mTitle = mActivity.getString(R.string.tracks_title);
		String music = MediaStore.Audio.Media.IS_MUSIC + "!=0 AND ";
		Cursor c;
		// The action is checked before any extra, so a queue pane ignores album, artist and
		// playlist extras.
		if (SlideyNavigationManager.BROWSE_QUEUE_VIEW.equals(intent.getAction())) {
			mTitle = mActivity.getString(R.string.drawer_queue);
			c = getQueueCursor();
		} else if (params.getString("album") != null) {
			// Album, artist and genre ids arrive as Strings and are bound as the single ?
			// argument. Album tracks sort by TRACK number, the others by title.
			c = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLS, music + MediaStore.Audio.Media.ALBUM_ID + "=?", params.getString("album"), MediaStore.Audio.Media.TRACK);
		} else if (params.getString("artist") != null) {
			c = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLS, music + MediaStore.Audio.Media.ARTIST_ID + "=?", params.getString("artist"), MediaStore.Audio.Media.TITLE);
		} else if (params.getString("genre") != null) {
			c = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLS, music + MediaStore.Audio.Media.GENRE_ID + "=?", params.getString("genre"), MediaStore.Audio.Media.TITLE);
		} else if ("recentlyadded".equals(mPlaylist)) {
			// added in the last two weeks, newest first
			mTitle = mActivity.getString(R.string.recentlyadded_title);
			// DATE_ADDED is in seconds, so the cutoff is now in seconds minus 14 * 24 * 3600 =
			// 1209600. At now = 2000000 s, only tracks added after 790400 pass.
			c = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLS, music + MediaStore.Audio.Media.DATE_ADDED + ">?",
					String.valueOf(System.currentTimeMillis() / 1000 - 14 * 24 * 3600), MediaStore.Audio.Media.DATE_ADDED + " DESC");
		} else if ("podcasts".equals(mPlaylist)) {
			mTitle = mActivity.getString(R.string.podcasts_title);
			// Unlike the other branches, this one does not require IS_MUSIC; it filters on
			// IS_PODCAST alone.
			c = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLS, MediaStore.Audio.Media.IS_PODCAST + "!=0", null, MediaStore.Audio.Media.TITLE);
		} else if (mPlaylist != null) {
			// Any other playlist value must parse as a long, or parseLong throws
			// NumberFormatException. Member rows come in PLAY_ORDER with a fourth AUDIO_ID column,
			// and their _id is the membership row, not the track.
			c = query(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(mPlaylist)),
					new String[] { MediaStore.Audio.Playlists.Members._ID, MediaStore.Audio.Playlists.Members.TITLE, MediaStore.Audio.Playlists.Members.ARTIST, MediaStore.Audio.Playlists.Members.AUDIO_ID },
					null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		} else {
			c = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLS, MediaStore.Audio.Media.IS_MUSIC + "!=0", null, MediaStore.Audio.Media.TITLE);
		}
		showCurrentTitle();
		// No action is passed, so showList leaves item clicks to the listeners set next.
		showList(this, c, null, null);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Maps the position through the id array MusicUtils derives from mItemCursor,
				// instead of the adapter id, which for playlist members is the membership row.
				scrollToAndPlaySelection(MusicUtils.getSongListForCursor(mItemCursor)[position]);
			}
		});
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The track id goes into TrackLongClickDialog's static sTrackId before either
				// dialog path runs.
				TrackLongClickDialog.sTrackId = MusicUtils.getSongListForCursor(mItemCursor)[position];
				// showDialog(int, Bundle) returns false when the activity creates no dialog for id
				// 0. A TrackLongClickDialog is then built and shown directly.
				if (!mActivity.showDialog(0, null))
					new TrackLongClickDialog(mActivity, null).show();
				return true;
			}
		});
		initTitleBar();
		if (mHeader != null) {
			mShuffleButton = (ImageView) mHeader.findViewById(R.id.shuffle);
			mShuffleButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// plays the whole list in shuffle order
					try {
						long[] list = MusicUtils.getSongListForCursor(mItemCursor);
						// Returning here also skips updateShuffleButton, so an empty list or an
						// unbound service leaves the button untouched.
						if (list.length == 0 || MusicUtils.sService == null) return;
						// The start index is uniform over the list: with 8 tracks, Math.random() *
						// 8 truncates to 0 through 7.
						MusicUtils.playAll(mActivity, list, (int) (Math.random() * list.length));
						MusicUtils.sService.setShuffleMode(1);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					updateShuffleButton();
				}
			});
			updateShuffleButton();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a pane whose header was wired has a button to refresh.
		if (mShuffleButton != null) updateShuffleButton();
	}

	/** A header for mTitleBar (mHeader); this list has none. */
	protected void initTitleBar() {
	}

	protected void updateShuffleButton() {
	}

	/**
	 * Wraps the single optional selection argument; a null arg passes no argument array at all.
	 */
	protected Cursor query(Uri uri, String[] cols, String where, String arg, String sort) {
		return MusicUtils.query(mActivity, uri, cols, where, arg == null ? null : new String[] { arg }, sort);
	}

	/** The service's queue, in play order. */
	protected Cursor getQueueCursor() {
		MatrixCursor q = new MatrixCursor(COLS);
		try {
			// Without a bound service the queue is empty. Each queued id is looked up with its own
			// query, and ids with no MediaStore row are dropped, so the cursor can be shorter than
			// the queue.
			long[] queue = MusicUtils.sService == null ? new long[0] : MusicUtils.sService.getQueue();
			for (long id : queue) {
				Cursor c = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLS, MediaStore.Audio.Media._ID + "=?", String.valueOf(id), null);
				// The row keeps the queue's own id, with title and artist taken from the lookup.
				if (c != null && c.moveToFirst()) q.addRow(new Object[] { id, c.getString(1), c.getString(2) });
				if (c != null) c.close();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return q;
	}

	/**
	 * Shows a cursor's second and third columns in pane v. With an action, a tap broadcasts it with
	 * the row's id as a String in extra key.
	 */
	static void showList(final BrowserView v, Cursor c, final String action, final String key) {
		// The cursor is stored even when null, replacing whatever the pane held before.
		v.mItemCursor = c;
		if (c == null) return;
		// Cursors with three or more columns get title and artist lines; two-column ones, such as
		// genres or playlists, fill only line1. Column 0 must be _id, as SimpleCursorAdapter
		// requires.
		boolean two = c.getColumnCount() > 2;
		String[] from = two ? new String[] { c.getColumnName(1), c.getColumnName(2) } : new String[] { c.getColumnName(1) };
		int[] to = two ? new int[] { R.id.line1, R.id.line2 } : new int[] { R.id.line1 };
		v.mList.setAdapter(new SimpleCursorAdapter(v.mActivity, R.layout.list_item_track, c, from, to, 0));
		if (action != null) {
			v.mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// id is the row's _id from the adapter, sent as a String under key.
					v.mActivity.sendBroadcast(new Intent(action).putExtra(key, String.valueOf(id)));
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the cursor last stored in mItemCursor, whichever branch produced it.
		if (mItemCursor != null) mItemCursor.close();
	}
}
