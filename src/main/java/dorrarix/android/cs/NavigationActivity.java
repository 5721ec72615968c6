/*
 * Base list screen that shows the mini player bar and turns horizontal flings on that bar into
 * history navigation through NavigationManager. onCreate sets window features, inflates the
 * layout, wraps the bar in a MiniPlayer, and attaches two listeners: a long press opens
 * AudioPlayerActivity, and touches are fed to a GestureDetector. Back presses and flings move
 * through NavigationManager's shared static history. Status broadcasts reach MusicUtils.miniPlayer
 * through protected hooks that subclasses may override.
 */
package dorrarix.android.cs;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import dorrarix.android.cs.player.MiniPlayer;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.android.cs.widgets.BasicWidget;
import dorrarix.cloudskipper.R;

public class NavigationActivity extends ListActivity {
    public View miniPlayer;
    protected Activity $activity;
    
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;

    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	$activity = this;
    	// Both window features must be requested before setContentView below, because the platform
    	// refuses feature requests after content is set.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// Routes the hardware volume keys to the music stream while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.media_picker_activity);
    	miniPlayer = findViewById(R.id.miniPlayer);
    	// The bar's MiniPlayer becomes MusicUtils.miniPlayer, which the status listener updates.
    	new MiniPlayer(this, miniPlayer);

        // Gesture detection
        gestureDetector = new GestureDetector(new MyGestureDetector());

        addViewListeners();
    }
    
	@Override
	public void onBackPressed(){
    	NavigationManager.back(this);
	}


    protected void onMetaChanged(Context context, Intent intent) {
        MusicUtils.miniPlayer.onMetaChanged();
    }
    protected void onPlaybackComplete(Context context, Intent intent) {
    	MusicUtils.miniPlayer.onPlaybackComplete();
    }
    protected void onPlaystateChanged(Context context, Intent intent) {
    	MusicUtils.miniPlayer.onPlaystateChanged();
    }
    
    public BroadcastReceiver mStatusListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BasicWidget.META_CHANGED))
            	onMetaChanged(context, intent);
            else if (action.equals(BasicWidget.PLAYBACK_COMPLETE))
            	onPlaybackComplete(context, intent);
            else if (action.equals(BasicWidget.PLAYSTATE_CHANGED))
            	onPlaystateChanged(context, intent);
        }
    };

    public void addViewListeners() {
        miniPlayer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            	Intent intent = new Intent(getApplicationContext(), AudioPlayerActivity.class);
            	startActivity(intent);
            	// Returning true consumes the long press, so it is not also handled as a click.
            	return true;
            }
            
        });
		miniPlayer.setOnTouchListener (new View.OnTouchListener(){
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            // Passes each touch on the bar to the detector, which needs the whole down-move-up
	            // sequence before it can report onFling.
	            return gestureDetector.onTouchEvent(event);
	        }
		});
    }
    
    @Override
    public void onDestroy() {
        unregisterReceiverSafe(mStatusListener);
        super.onDestroy();
    }

    /**
     * Swallows the IllegalArgumentException that unregisterReceiver throws when the receiver is
     * not registered, so onDestroy still reaches super.onDestroy.
     */
    private void unregisterReceiverSafe(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    /**
     * Treats a fling on the mini player as history navigation: a rightward fling goes back and a
     * leftward one goes forward.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling needs more than 120 px of horizontal travel and more than 200 px/s of
                // horizontal speed. For example, going from x=100 to x=300 (200 px) at 500 px/s
                // goes back, while the same move at 150 px/s does nothing.
                if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // left-right
                	overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
                	NavigationManager.back($activity);
                	
                } else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // right-left
                	NavigationManager.forward($activity);
                }
            } catch (Exception e) {
            	// Any exception here is only printed, and the current screen stays in place.
            	e.printStackTrace();
            }
            // Returns false whether or not navigation happened.
            return false;
        }
    }
}
