/*
 * Builds the main screen: a swipeable slider of browser panes above a mini player whose layout is
 * chosen by screen height, both handed to SlideyNavigationManager, which then receives new
 * intents, menu building and item selection. Lifecycle events are forwarded to the mini player and
 * slider, and back presses step the slider toward page 0 before leaving. After onCreate, a handler
 * polls until the slider has a real height and then fixes it. onDestroy uses both fields without
 * null checks, so it relies on onCreate having finished.
 */
package dorrarix.android.cs.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import dorrarix.android.cs.player.MiniPlayer;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.android.cs.data.PrefsUtil;
import dorrarix.android.cs.dialogs.TrackLongClickDialog;
import dorrarix.android.cs.lockscreen.LockScreenService;
import dorrarix.android.cs.notifications.UpdateManager;
import dorrarix.android.cs.util.AnalyticsUtil;
import dorrarix.android.cs.view.BrowserSliderView;
import dorrarix.android.cs.view.BrowserView;
import dorrarix.cloudskipper.R;
import dorrarix.util.Version;

/* Activity hosting the browser slider and the mini player */
public class BrowserViewActivity extends Activity
	implements MusicUtils.Defs, ServiceConnection {

	protected Activity $activity;

	protected BrowserSliderView $browserSliderView;
	protected MiniPlayer $miniPlayer;
	protected GestureDetector $gestureDetector;
	public static boolean isOptionsMenuDirty = false;

	private ServiceConnection autoshuffle = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder obj) {
		}

		public void onServiceDisconnected(ComponentName classname) {
			finish();
		}
	};
	
    @Override
    public void onCreate(Bundle icicle) {
    	Log.d("cs", "BrowserViewActivity create");
        $activity = this;
        super.onCreate(icicle);
        
        // Before Honeycomb the screen is locked to portrait; later versions may rotate.
        if (!Version.isHoneycomb()) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // Window features must be requested before setContentView, or Android throws, so both
        // requests come first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC); 
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        
        setContentView(R.layout.browser_view_activity);

        AnalyticsUtil.initBugSense(this);
       
        FrameLayout playerFrame = (FrameLayout) findViewById(R.id.playerFrame);
        
        LayoutInflater layoutInflater= (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout playerView = null;
        
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("cs", "Screen height = " + metrics.heightPixels);
        
        // small screens get the compact player
        if (metrics.heightPixels > 480) {
        	// The cutoff is strict: a 480-pixel-tall screen gets the tiny layout, while 481 and up
        	// get the full mini player.
        	playerView = (LinearLayout)layoutInflater.inflate(R.layout.mini_player, null);
        }
        else {
        	playerView = (LinearLayout)layoutInflater.inflate(R.layout.tiny_mini_player, null);
        }
	        
    	// The player spans the frame's width and takes only the height its content needs.
    	playerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        playerFrame.addView(playerView);        
	        	
        $browserSliderView = (BrowserSliderView)findViewById(R.id.browserSlider);
        $miniPlayer = new MiniPlayer(this);
        
        // The navigation manager gets the slider and player here; onServiceConnected repeats this
        // with a new player.
        SlideyNavigationManager.initialize(this, $browserSliderView, $miniPlayer);
        
        // ensure start service
        if (PrefsUtil.getShowLockscreen(this)) {
        	// The service is only started here; addLockscreenService also stops it when the
        	// preference is off.
        	startService(new Intent(this, LockScreenService.class));
        }
        

        PrefsUtil.initHeadsetControls(this);

        setLibraryHeight();
    }
    
    @Override
    public void onServiceConnected(ComponentName classname, IBinder obj) {
        // The new player replaces the field, so lifecycle forwarding below reaches it and not the
        // one made in onCreate.
        $miniPlayer = new MiniPlayer(this);
        SlideyNavigationManager.initialize(this, $browserSliderView, $miniPlayer);
    }

    public void onServiceDisconnected(ComponentName classname) {
        finish();
    }
    
    /**
     * Counts polls of the slider height; polling stops after 100 retries.
     */
    private int $librarySizeCount = 0;
    private Handler $librarySizeHandler;
    private Runnable $librarySizeTask;

    // polls until the slider has been measured, then pins its height
    private void setLibraryHeight() {
        // Created in onCreate, so the handler posts to the main thread.
        $librarySizeHandler = new Handler();
        $librarySizeTask = new Runnable() {
                public void run() {
                        Log.d("cs", "checking library height");
                        // The height reads 0 until the first layout pass has measured the slider.
                        final int height = $browserSliderView.getHeight();
                        if (height > 0) {
                        	// The task already runs on the UI thread, so this block runs at once.
                        	runOnUiThread (new Runnable() {
                        	     public void run() {             
					        		Log.d("cs", "Setting library static height " + height);                                
					            	// A fixed pixel height with zero weight keeps the slider at
					            	// its measured size instead of sharing leftover space.
					            	$browserSliderView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height, 0.0f));
                        	 }});
                        }
                        else if ($librarySizeCount < 100) {
                                // The first check comes after 1 ms, then up to 100 more every 20
                                // ms, about 2 seconds; after that the layout's own height stays.
                                $librarySizeCount++;
                                $librarySizeHandler.postDelayed($librarySizeTask, 20);
                        }
                }
        };
        
        $librarySizeHandler.postDelayed($librarySizeTask, 1);
    }
    
    protected void addLockscreenService() {
    	// Brings the lock screen service in line with the current preference.
    	if (PrefsUtil.getShowLockscreen(this)) {
    		startService(new Intent(this, LockScreenService.class));
    	} 
    	else {
    		stopService(new Intent(this, LockScreenService.class));
    	}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// Only the navigation manager sees the new intent; getIntent still returns the launch
		// intent.
		SlideyNavigationManager.startIntent(intent);
	}
	
	///////////////// LIFECYCLE ///////////////////////////////////////////////////////////////////

	@Override
	public void onStart() {
		Log.d("cs", "BrowserViewActivity start");
		super.onStart();
		// The analytics session started here is closed in onStop.
		AnalyticsUtil.startSession(this);
		
		// The mini player is null only if onCreate did not reach its creation.
		if ($miniPlayer != null) {
			$miniPlayer.onStart();		
		}
	}
	
	@Override
	public void onStop() {
		if ($miniPlayer != null) {
			$miniPlayer.onStop();
		}
		AnalyticsUtil.endSessions(this);
		super.onStop();
    }
	
	@Override
	public void onPause() {
		if ($miniPlayer != null) {
			$miniPlayer.onPause();		
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		Log.d("cs", "BrowserViewActivity resume");
		super.onResume();
		
		if ($browserSliderView != null) {
			$browserSliderView.onResume();
		}
		
		// Checked on every resume, not just at startup.
		UpdateManager.checkServerForUpdates(this);
	}
	
	///////////////// OPTIONS MENU ///////////////////////////////////////////////////////////////////

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt only when the flag is set; clearing it lets later prepares reuse the
		// existing items.
		if (PrefsUtil.isLibraryOptionsMenuDirty) {
			SlideyNavigationManager.updateOptionsMenu(menu, getApplicationContext());
			PrefsUtil.isLibraryOptionsMenuDirty = false;
		}
		// Returning true lets the menu show.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		SlideyNavigationManager.createOptionsMenu(menu, getApplicationContext());
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Id 0 opens the track long-click dialog, whose listener only logs; any other id goes to
		// the default handling.
		if (id == 0) {
			return new TrackLongClickDialog(this, new TrackLongClickDialog.TrackLongClickDialogListener() {
		           public void onClose(int returnVal) {
		        	   Log.d("cs", "dialog closed");
		           }
		    });
		}
		return (super.onCreateDialog(id));
	}
	
	/**
	 * Called when a menu item is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// The manager sees every item first; the default result decides whether the selection
		// counts as handled.
		SlideyNavigationManager.onOptionsItemSelected(item);
		return super.onOptionsItemSelected(item);
	}
	
	///////////////////// MISC /////////////////////////////////////////////////////////////////////

	@Override
	public void onBackPressed() {
    	// On the first page the default back action leaves the activity; on any later page it
    	// slides one page back.
    	if ($browserSliderView.getCurrentPage() == 0) {
    		super.onBackPressed();
    	}
    	else {
        	$browserSliderView.scrollToPrev();
    	}
    }
	
	@Override
	public void onDestroy() {
		
		// The slider's onDestroy also tears down the navigation manager and destroys every browser
		// pane.
		$miniPlayer.onDestroy();
		$browserSliderView.onDestroy();
		
		super.onDestroy();
	}

	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Options panel items go through onOptionsItemSelected; other features, such as context
		// menus, go to the current pane, which returns false unless a subclass handles them.
		if (featureId == Window.FEATURE_OPTIONS_PANEL) {
			return onOptionsItemSelected(item);
		}

	    if ($browserSliderView != null) {
	    	BrowserView ba = $browserSliderView.getCurrentBrowserView();
	    	if (ba != null) {
	    		// The pane's answer is returned as is, so the default handling is skipped whenever
	    		// a current pane exists.
	    		return ba.onMenuItemSelected(featureId, item);
	    	}
	    }

		return super.onMenuItemSelected(featureId, item);
	}

	
}
