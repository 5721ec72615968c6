/*
 * Lists MediaStore albums, every album or only those whose artist id is in the "artist" param,
 * sorted by album name. The cursor goes to TracksBrowserView.showList along with
 * BROWSE_TRACKS_VIEW and the key "album".
 */
package dorrarix.android.cs.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import dorrarix.android.cs.SlideyNavigationManager;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.cloudskipper.R;

/**
 * The albums in MediaStore, or those of the "artist" extra; a tap opens that album's tracks.
 */
public class AlbumsBrowserView extends BrowserView {

	public AlbumsBrowserView(Activity a, Intent i) {
		super(a, i);
	}

	public AlbumsBrowserView(Activity a, Intent i, boolean delayed) {
		super(a, i, delayed);
	}

	@Override
	public void onCreate(Bundle params) {
		super.onCreate(params);
		// When $delayOnCreate is set, only the base setup runs and the list is not built here.
		if ($delayOnCreate) return;
		// Missing params or a missing key shows every album.
		String artist = params == null ? null : params.getString("artist");
		mTitle = mActivity.getString(R.string.albums_title);
		showCurrentTitle();
		// The artist id is bound as the argument of ARTIST_ID=?, and a null cursor from query is
		// passed on as it is.
		TracksBrowserView.showList(this, MusicUtils.query(mActivity, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST },
				artist == null ? null : MediaStore.Audio.Albums.ARTIST_ID + "=?", artist == null ? null : new String[] { artist },
				MediaStore.Audio.Albums.ALBUM), SlideyNavigationManager.BROWSE_TRACKS_VIEW, "album");
	}
}
