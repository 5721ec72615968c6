/*
 * On the create button it inserts a playlist row with the trimmed name, resolves the track list
 * from the extras, adds those tracks to the new playlist and finishes.
 */
package dorrarix.android.cs.contextmenu;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import dorrarix.android.cs.util.MusicUtils;
import dorrarix.cloudskipper.R;

/**
 * Asks a name, makes that MediaStore playlist and adds the passed tracks: the long extra
 * selectedId (one track), else artistId or albumId (their songs).
 */
public class CreatePlaylist extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.create_playlist);
		findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = ((EditText) findViewById(R.id.playlist)).getText().toString().trim();
				// An empty or all-space name does nothing and leaves the screen open.
				if (name.length() == 0) return;
				ContentValues values = new ContentValues(1);
				values.put(MediaStore.Audio.Playlists.NAME, name);
				long id = MusicUtils.getPlaylistId(getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
				Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
				long[] list = null;
				// Checked in this order, so selectedId wins over artistId, which wins over
				// albumId; with none of them, or no extras at all, the playlist is made empty.
				if (extras.containsKey("selectedId")) {
					list = new long[] { extras.getLong("selectedId") };
				} else if (extras.containsKey("artistId")) {
					list = MusicUtils.getSongListForArtist(CreatePlaylist.this, extras.getLong("artistId"));
				} else if (extras.containsKey("albumId")) {
					list = MusicUtils.getSongListForAlbum(CreatePlaylist.this, extras.getLong("albumId"));
				}
				if (list != null) MusicUtils.addToPlaylist(CreatePlaylist.this, list, id);
				finish();
			}
		});
	}
}
