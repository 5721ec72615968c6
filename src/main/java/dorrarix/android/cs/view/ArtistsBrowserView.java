/*
 * Lists MediaStore artists sorted by name. showList binds the artist column and, on a tap,
 * broadcasts BROWSE_ALBUMS_VIEW with the artist's row id, as a String, in the "artist" extra.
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
 * The artists in MediaStore; a tap opens that artist's albums.
 */
public class ArtistsBrowserView extends BrowserView {

	public ArtistsBrowserView(Activity a, Intent i) {
		super(a, i);
	}

	public ArtistsBrowserView(Activity a, Intent i, boolean delayed) {
		super(a, i, delayed);
	}

	@Override
	public void onCreate(Bundle params) {
		super.onCreate(params);
		// A delayed instance stops here after the base setup, leaving the title and the list
		// unset.
		if ($delayOnCreate) return;
		mTitle = mActivity.getString(R.string.artists_title);
		showCurrentTitle();
		TracksBrowserView.showList(this, MusicUtils.query(mActivity, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST }, null, null, MediaStore.Audio.Artists.ARTIST),
				SlideyNavigationManager.BROWSE_ALBUMS_VIEW, "artist");
	}
}
