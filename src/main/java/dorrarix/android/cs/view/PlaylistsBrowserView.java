/*
 * Lists playlists by name and sends a tap to a tracks pane with the playlist id in the "playlist"
 * extra. By default every playlist with a non-empty name is shown. The IS_MIXES extra replaces
 * that filter with an IN clause over the stored mix ids, bound as parameters. Inside
 * BrowserViewActivity the tap goes to BROWSE_TRACKS_VIEW, and elsewhere to BROWSE_PLAYLIST_VIEW.
 */
package dorrarix.android.cs.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import dorrarix.android.cs.SlideyNavigationManager;
import dorrarix.android.cs.data.InternalPrefsUtil;
import dorrarix.android.cs.lists.BrowserViewActivity;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.cloudskipper.R;

import java.util.List;

/**
 * The MediaStore playlists, or with the isMixes extra the mixes; a tap opens that playlist's
 * tracks (the PLAYLIST pane where the navigator has one).
 */
public class PlaylistsBrowserView extends BrowserView {

	public PlaylistsBrowserView(Activity a, Intent i) {
		super(a, i);
	}

	public PlaylistsBrowserView(Activity a, Intent i, boolean delayed) {
		super(a, i, delayed);
	}

	@Override
	public void onCreate(Bundle params) {
		super.onCreate(params);
		if ($delayOnCreate) return;
		String where = MediaStore.Audio.Playlists.NAME + "!=''";
		String[] args = null;
		mTitle = mActivity.getString(R.string.playlists_menu);
		if (params != null && params.getBoolean(SlideyNavigationManager.IS_MIXES)) {
			List<Long> mixes = InternalPrefsUtil.getMixIds(mActivity);
			// One ? is added per mix id, and a trailing -1 closes the list so the last comma needs
			// no special case. No ids give "_id IN (-1)", and two give "_id IN (?,?,-1)".
			args = new String[mixes.size()];
			where = MediaStore.Audio.Playlists._ID + " IN (";
			for (int i = 0; i < args.length; i++) {
				args[i] = mixes.get(i).toString();
				where += "?,";
			}
			where += "-1)";
			mTitle = mActivity.getString(R.string.mixes);
		}
		showCurrentTitle();
		// The selection may be the default non-empty-name filter with null args, or the IN clause
		// with one arg per ?.
		TracksBrowserView.showList(this, MusicUtils.query(mActivity, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME }, where, args, MediaStore.Audio.Playlists.NAME),
				mActivity instanceof BrowserViewActivity ? SlideyNavigationManager.BROWSE_TRACKS_VIEW : SlideyNavigationManager.BROWSE_PLAYLIST_VIEW, "playlist");
	}
}
