/*
 * Shows a four-entry category menu and, when one is tapped, starts the matching browser through
 * NavigationManager with an ACTION_PICK intent typed by category. The activity is its own
 * ServiceConnection: onCreate binds to the playback service, a connection refreshes the shared
 * mini player (as does onResume), a disconnect closes the screen, and onDestroy unbinds. Entries
 * are matched by their localized label text, so the list and activateActivity must read the same
 * string resources.
 */
package dorrarix.android.cs.depricated;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dorrarix.android.cs.util.MusicUtils;
import dorrarix.android.cs.NavigationActivity;
import dorrarix.android.cs.NavigationManager;
import dorrarix.android.cs.widgets.BasicWidget;
import dorrarix.cloudskipper.R;

/**
 * Main menu activity listing the playlists, artists, tracks and albums
 * categories.
 */

public class TopMenuActivity extends NavigationActivity implements
        View.OnCreateContextMenuListener, MusicUtils.Defs, ServiceConnection {

    private ListView mTrackList;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Updates a shared view id via MusicUtils using the goto_start string resource.
        MusicUtils.updateViewId(this, R.string.goto_start);

        mTrackList = getListView();

        // The order here is only the display order; clicks are resolved by label text, not by
        // position.
        String[] topics = { getString(R.string.playlists_menu),
                getString(R.string.browse_menu),
                getString(R.string.tracks_menu),
                getString(R.string.albums_menu) };

        setListAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, topics));

        MusicUtils.setTitleBarTitle(this, "Cloudskipper");

        IntentFilter f = new IntentFilter();
        f.addAction(BasicWidget.PLAYSTATE_CHANGED);
        f.addAction(BasicWidget.META_CHANGED);
        f.addAction(BasicWidget.PLAYBACK_COMPLETE);
        // Listens for play-state, metadata and playback-complete broadcasts through
        // mStatusListener.
        registerReceiver(mStatusListener, new IntentFilter(f));

        // Passes this activity as the connection, so onServiceConnected and onServiceDisconnected
        // below receive the binding events.
        MusicUtils.bindToService(this, this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        MusicUtils.miniPlayer.updateView();
    }

    @Override
    public void onResume() {
        super.onResume();
        MusicUtils.miniPlayer.updateView();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Determine which activity should be activated for the chosen entry

        Object o = this.getListAdapter().getItem(position);

        // Adapter items are the topic strings themselves, so toString returns the tapped label.
        String menu = o.toString();

        activateActivity(this, menu);
    }

    /**
     * Starts the browser matching the given menu entry.
     * 
     * @param a
     *            a {@link android.app.Activity} object.
     * @param menu
     *            a {@link java.lang.String} object.
     */
    public void activateActivity(Activity a, String menu) {
        Intent intent = new Intent(Intent.ACTION_PICK);

        // Each label is compared with the same resource string used to build the list, so the
        // match holds in any locale.
        if (menu.equals(a.getString(R.string.browse_menu))) {
            intent.setDataAndType(Uri.EMPTY, "dorrarix.android.cs/artist");
        } else if (menu.equals(a.getString(R.string.albums_menu))) {
            intent.setDataAndType(Uri.EMPTY, "dorrarix.android.cs/album");
        } else if (menu.equals(a.getString(R.string.tracks_menu))) {
            intent.setDataAndType(Uri.EMPTY, "dorrarix.android.cs/track");
        } else if (menu.equals(a.getString(R.string.playlists_menu))) {
            intent.setDataAndType(Uri.EMPTY, "dorrarix.android.cs/playlist");
        } else {
            // An unrecognised label starts nothing.
            return;
        }
        // Starts from this activity even when a different Activity was passed in as a.
        NavigationManager.startActivity(this, intent);
    }

    @Override
    public void onDestroy() {
        MusicUtils.unbindFromService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Without the service the screen cannot work, so it closes.
        finish();
    }

}
