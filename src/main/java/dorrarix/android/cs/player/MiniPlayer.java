/*
 * onStart registers for the service's meta, play-state and completion broadcasts and binds to the
 * service; onStop undoes both, so the owning activity must call them in pairs. Every broadcast and
 * the service connection end in updateView from NowPlaying. Each constructor sets the new instance
 * as MusicUtils.miniPlayer, so the last one built is the one kept there.
 */
package dorrarix.android.cs.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;

import dorrarix.android.cs.NowPlaying;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.android.cs.widgets.BasicWidget;
import dorrarix.cloudskipper.R;

/**
 * The now-playing bar of a screen: a NowPlaying that, while its activity is started, stays bound
 * to the playback service and redraws on the service's broadcasts.
 */
public class MiniPlayer extends NowPlaying implements ServiceConnection {
    private final BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any action other than the first two is handled as playback complete, the only other
            // action in the filter.
            if (BasicWidget.META_CHANGED.equals(action)) onMetaChanged();
            else if (BasicWidget.PLAYSTATE_CHANGED.equals(action)) onPlaystateChanged();
            else onPlaybackComplete();
        }
    };

    /** Uses the activity's view with id miniPlayer. */
    public MiniPlayer(Activity activity) {
        this(activity, activity.findViewById(R.id.miniPlayer));
    }

    public MiniPlayer(Activity activity, View view) {
        this(activity, false, view);
    }

    /** The lock-screen form opens the now-playing list in a new task. */
    public MiniPlayer(Activity activity, boolean lock, View view) {
        super(activity);
        if (lock) onLockCreate(view); else onCreate(view);
        MusicUtils.miniPlayer = this;
    }

    public void onStart() {
        IntentFilter f = new IntentFilter(BasicWidget.META_CHANGED);
        f.addAction(BasicWidget.PLAYSTATE_CHANGED);
        f.addAction(BasicWidget.PLAYBACK_COMPLETE);
        $activity.registerReceiver(mStatusListener, f);
        MusicUtils.bindToService($activity, this);
        // Redrawn at once, as broadcasts sent while stopped were not received.
        updateView();
    }

    public void onStop() {
        // Unregistering a receiver that is not registered throws, so onStop without a matching
        // onStart fails.
        $activity.unregisterReceiver(mStatusListener);
        MusicUtils.unbindFromService($activity);
    }

    public void onPause() {
    }

    public void showLockScreenView() {
        $view.setVisibility(View.VISIBLE);
        updateView();
    }

    public void onMetaChanged() {
        updateView();
    }

    public void onPlaybackComplete() {
        updateView();
    }

    public void onPlaystateChanged() {
        updateView();
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        // Redraws once the binding is up.
        updateView();
    }

    public void onServiceDisconnected(ComponentName name) {
    }
}
