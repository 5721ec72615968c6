package dorrarix.android.cs.view;

import android.app.Activity;
import android.content.Intent;

/**
 * The tracks of the album the "album" extra names.
 */
public class AlbumBrowserView extends TracksBrowserView {

	public AlbumBrowserView(Activity a, Intent i) {
		super(a, i);
	}

	public AlbumBrowserView(Activity a, Intent i, boolean delayed) {
		super(a, i, delayed);
	}
}
