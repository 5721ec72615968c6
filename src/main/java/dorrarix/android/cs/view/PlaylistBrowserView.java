/*
 * A tracks browser for a playlist that installs its own title bar layout. It also shows the
 * shuffle button as on when this playlist's tracks are what the player is playing.
 */
package dorrarix.android.cs.view;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import dorrarix.android.cs.util.MusicUtils;
import dorrarix.cloudskipper.R;

import java.util.Arrays;

public class PlaylistBrowserView extends TracksBrowserView implements MusicUtils.Defs {	
	
	public PlaylistBrowserView(Activity a, Intent i) {
		super(a, i);
	}
	
	@Override
	protected void initTitleBar() {
		// mHeader is created only once, so repeated calls do not add a second header to the title
		// bar.
		if (mHeader == null) {
			mHeader = View.inflate(getContext(), R.layout.view_list_titlebar_tracks, null);
			mHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));	
			mTitleBar=  (RelativeLayout) mView.findViewById(R.id.titleBar);
			mTitleBar.addView(mHeader);		
		}
	}	
	
	@Override
	protected void updateShuffleButton() {		
		try {
			// On while this playlist's tracks are the playing queue. Null skips the service call.
			if (mPlaylist != null && MusicUtils.sService.isPlaying() && Arrays.equals(MusicUtils.sService.getQueue(), MusicUtils.getSongListForCursor(mItemCursor)))
				mShuffleButton.setImageResource(R.drawable.ic_player_shuffle_on);
			else
				mShuffleButton.setImageResource(R.drawable.ic_player_shuffle);
		} catch (RemoteException e) {
			// A failed service call is printed and leaves the button image as it was.
			e.printStackTrace();
		}
	}	
}
