/*
 * Lets the user pick a playlist for a track, an artist's songs or an album's songs, as named by
 * the launching Intent's extras. onCreate reads those ids, builds rows from getPlaylists, shows
 * them through PlaylistAdapter and dispatches a tap on the row's itemId. The New playlist row
 * opens CreatePlaylist with the same extras, and any other row adds the chosen songs through
 * MusicUtils.addToPlaylist. Either path then finishes the activity.
 */
package dorrarix.android.cs.contextmenu;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dorrarix.android.cs.util.MusicUtils;
import dorrarix.cloudskipper.R;

import java.util.ArrayList;

public class AddToPlaylist extends ListActivity implements MusicUtils.Defs {
    /**
     * -1 marks an id absent from the extras, and at tap time these sentinels are checked in the
     * order track, artist, album.
     */
    private long mSelectedTrackId = -1;
    private long mSelectedArtistId = -1;
    private long mSelectedAlbumId = -1;
    private ArrayList<Playlist> playlists;
    private PlaylistAdapter plistAdapter;
    
    /**
     * Row kinds stored in Playlist.itemId and switched on in the click handler; they are not list
     * positions.
     */
    final private static int PLAYLIST_SELECTED = 3;
    final private static int NEW_PLAYLIST = 4;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Held final so the click listener can re-check which keys were present when forwarding
        // them to CreatePlaylist.
        final Bundle extras = getIntent().getExtras();
        if(extras != null){
            if(extras.containsKey("selectedId")) {
                mSelectedTrackId = extras.getLong("selectedId");
            }
            if(extras.containsKey("artistId")) {
                mSelectedArtistId = extras.getLong("artistId");
            }
            if(extras.containsKey("albumId")) {
                mSelectedAlbumId = extras.getLong("albumId");
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Must come before setContentView, since Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.dialog_add_to_playlist);
        // Set after setContentView so the window spans the full width and sizes its height to the
        // list.
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        this.playlists = getPlaylists();
        this.plistAdapter = new PlaylistAdapter(this, R.layout.list_item_dialog, this.playlists);
        getListView().setAdapter(plistAdapter);
        getListView().setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Playlist plist = playlists.get(position);
                switch (plist.itemId) {
                    case NEW_PLAYLIST: {
                        Intent intent = new Intent();
                        intent.setClass(v.getContext(), CreatePlaylist.class);
                        // Only keys that were actually passed are forwarded, so CreatePlaylist
                        // sees the same set of extras rather than the -1 sentinels.
                        if(extras != null && extras.containsKey("selectedId")) {
                            intent.putExtra("selectedId", mSelectedTrackId);
                        }
                        if(extras != null && extras.containsKey("artistId")) {
                            intent.putExtra("artistId", mSelectedArtistId);
                        }
                        if(extras != null && extras.containsKey("albumId")) {
                            intent.putExtra("albumId", mSelectedAlbumId);
                        }
                        v.getContext().startActivity(intent);
                        done();
                        break;
                    }
                    case PLAYLIST_SELECTED: {
                        // Precedence is track, then artist, then album: with both artistId and
                        // albumId set, only the artist's songs are added. If none was passed, list
                        // stays null when handed on.
                        long [] list = null;
                        if (mSelectedTrackId != -1) {
                            list = new long[] { mSelectedTrackId };
                        } else if (mSelectedArtistId != -1) {
                            list = MusicUtils.getSongListForArtist(getApplicationContext(), mSelectedArtistId);
                        } else if (mSelectedAlbumId != -1) {
                            list = MusicUtils.getSongListForAlbum(getApplicationContext(), mSelectedAlbumId);
                        }
                        MusicUtils.addToPlaylist(v.getContext(), list, plist.playlistId);
                        done();
                    }
                }
            }});
    }

    
    public void done() {
        finish();
    }
    
    /**
     * Builds the rows shown: a New playlist entry first, then every playlist with a non-empty name
     * from external storage. If the resolver is null the list comes back empty, so no rows appear.
     */
    public ArrayList<Playlist> getPlaylists() {
        ArrayList<Playlist> playlists = new ArrayList<Playlist>();
        final String[] cols = new String[] { "_id", "name" };
        ContentResolver resolver = getContentResolver();
        if (resolver == null) {
            System.out.println("resolver = null");
        } else {
            String whereclause = "name != ''";
            
            // Sorted by lower(name) so ordering ignores case; column 0 is _id and column 1 is
            // name, matching the getters below.
            Cursor cur = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cols, whereclause,
                    null, "lower(name)");
            // Added before the cursor rows so it sits at position 0 whenever the resolver exists,
            // with playlistId -1 since it names no real playlist.
            playlists.add(new Playlist(NEW_PLAYLIST, getString(R.string.new_playlist), -1));
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    playlists.add(new Playlist(PLAYLIST_SELECTED,cur.getString(1), cur.getLong(0)));
                    cur.moveToNext();
                }
            }
            // Closed whether or not rows were read; a null cursor from the query leaves only the
            // New playlist row.
            if (cur != null) {
                cur.close();
            }
        }
        return playlists;
    }
    
    public class Playlist {
        public int itemId;
        public String name;
        public long playlistId;
        public Playlist(int id, String playlistName, long plistId) {
            this.name = playlistName;
            this.itemId = id;
            this.playlistId = plistId;
        }
    }
    
    /**
     * Renders each row with only the playlist name; items is the same list the activity indexes on
     * click.
     */
    private class PlaylistAdapter extends ArrayAdapter<Playlist>
    {
        private ArrayList<Playlist> items;
        private Context ctx;

        public PlaylistAdapter(Context context, int layout, ArrayList<Playlist> items) {
            super(context, layout, items);
            this.items = items;
            this.ctx = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Inflates a fresh row only when no recycled view is offered, and otherwise reuses
            // convertView.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_dialog, null);
            }
            Playlist plist = items.get(position);
            if (plist != null) {
                TextView line1 = (TextView) v.findViewById(R.id.line1);
                if (line1 != null) {
                    line1.setText(plist.name);
                }
                TextView line2 = (TextView) v.findViewById(R.id.line2);
                if (line2 != null) {
                    line2.setVisibility(View.GONE);
                }
            }
            return v;
        }
    }
}
