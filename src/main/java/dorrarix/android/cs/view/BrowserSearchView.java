package dorrarix.android.cs.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import dorrarix.android.cs.SlideyNavigationManager;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.cloudskipper.R;

/**
 * A query box over artist, album and track hits. A hit is sent on with fromSearch, so the
 * navigator rebuilds its parents: an artist opens its albums, an album its tracks, a track its
 * album's tracks and plays it.
 */
public class BrowserSearchView extends BrowserView {
	protected EditText mSearchText;

	public BrowserSearchView(Activity a, Intent i) {
		super(a, i);
	}

	public BrowserSearchView(Activity a, Intent i, boolean delayed) {
		super(a, i, delayed);
	}

	@Override
	public void onCreate(Bundle params) {
		super.onCreate(params);
		if ($delayOnCreate) return;
		mTitle = mActivity.getString(R.string.drawer_search);
		showCurrentTitle();
		mSearchText = new EditText(mActivity);
		mSearchText.setSingleLine();
		mView.addView(mSearchText, mView.indexOfChild(mList));
		mSearchText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				search(s.toString().trim());
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mItemCursor.moveToPosition(position);
				String kind = mItemCursor.getString(3);
				Intent i = new Intent(SlideyNavigationManager.BROWSE_TRACKS_VIEW);
				if (MediaStore.Audio.Artists.ARTIST.equals(kind)) {
					i = new Intent(SlideyNavigationManager.BROWSE_ALBUMS_VIEW).putExtra("artist", String.valueOf(id));
				} else {
					i.putExtra("album", mItemCursor.getString(4));
					if (MediaStore.Audio.Media.TITLE.equals(kind)) i.putExtra("selectedTrack", id);
				}
				mActivity.sendBroadcast(i.putExtra(SlideyNavigationManager.EXTRA_FROM_SEARCH, true));
			}
		});
	}

	/** Lists the artists, albums and tracks whose name holds text; none for an empty text. */
	protected void search(String text) {
		MatrixCursor hits = new MatrixCursor(new String[] { "_id", "line1", "line2", "kind", "album" });
		if (text.length() > 0) {
			String[] arg = new String[] { "%" + text + "%" };
			add(hits, MusicUtils.query(mActivity, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST },
					MediaStore.Audio.Artists.ARTIST + " LIKE ?", arg, MediaStore.Audio.Artists.ARTIST), MediaStore.Audio.Artists.ARTIST);
			add(hits, MusicUtils.query(mActivity, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST },
					MediaStore.Audio.Albums.ALBUM + " LIKE ?", arg, MediaStore.Audio.Albums.ALBUM), MediaStore.Audio.Albums.ALBUM);
			add(hits, MusicUtils.query(mActivity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID },
					MediaStore.Audio.Media.TITLE + " LIKE ? AND " + MediaStore.Audio.Media.IS_MUSIC + "!=0", arg, MediaStore.Audio.Media.TITLE),
					MediaStore.Audio.Media.TITLE);
		}
		TracksBrowserView.showList(this, hits, null, null);
	}

	/**
	 * Adds cursor c's rows (id, line1[, line2[, album id]]) as hits of the given kind, and closes
	 * c. Without an album id column the row's own id is the album.
	 */
	protected void add(MatrixCursor hits, Cursor c, String kind) {
		if (c == null) return;
		int n = c.getColumnCount();
		while (c.moveToNext())
			hits.addRow(new Object[] { c.getLong(0), c.getString(1), n > 2 ? c.getString(2) : null, kind, c.getString(n > 3 ? 3 : 0) });
		c.close();
	}
}
