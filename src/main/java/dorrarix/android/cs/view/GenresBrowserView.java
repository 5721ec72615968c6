/*
 * Lists MediaStore genres sorted by name. showList binds the name column and, on a tap, broadcasts
 * BROWSE_TRACKS_VIEW with the genre row id, as a String, in the "genre" extra, which
 * TracksBrowserView filters on GENRE_ID.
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
 * The genres in MediaStore; a tap opens that genre's tracks.
 */
public class GenresBrowserView extends BrowserView {

	public GenresBrowserView(Activity a, Intent i) {
		super(a, i);
	}

	public GenresBrowserView(Activity a, Intent i, boolean delayed) {
		super(a, i, delayed);
	}

	@Override
	public void onCreate(Bundle params) {
		super.onCreate(params);
		// A delayed instance returns here, before any title or list exists.
		if ($delayOnCreate) return;
		mTitle = mActivity.getString(R.string.genres_title);
		showCurrentTitle();
		TracksBrowserView.showList(this, MusicUtils.query(mActivity, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME }, null, null, MediaStore.Audio.Genres.NAME),
				SlideyNavigationManager.BROWSE_TRACKS_VIEW, "genre");
	}
}
