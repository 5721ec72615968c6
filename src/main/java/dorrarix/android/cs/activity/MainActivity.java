/*
 * Hosts the main screen, made of a sliding side menu, a paged browser slider, and a player frame
 * that holds an inflated mini-player layout. onCreate builds these pieces and hands the slider and
 * mini player to SlideyNavigationManager, which also receives later intents. Lifecycle callbacks
 * forward start, stop, pause, resume and destroy to the mini player and slider. Back presses step
 * back through the slider pages, and menu selections go first to the current browser view. The
 * other handlers open external URIs or a feedback send intent, and a service connection rebuilds
 * the mini player or finishes the activity.
 */
package dorrarix.android.cs.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import dorrarix.android.cs.SlideyNavigationManager;
import dorrarix.android.cs.data.PrefsUtil;
import dorrarix.android.cs.global.CloudskipperConstants;
import dorrarix.android.cs.lockscreen.LockScreenService;
import dorrarix.android.cs.player.MiniPlayer;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.android.cs.view.BrowserSliderView;
import dorrarix.android.cs.view.BrowserView;
import dorrarix.cloudskipper.R;
import dorrarix.ui.slidemenu.SlidingMenuTouchMode;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.crashlytics.android.Crashlytics;

public class MainActivity extends CoreFragmentActivity implements MusicUtils.Defs, ServiceConnection {
	
	protected SlidingMenuHelper mMenuHelper ;
    protected FrameLayout mPlayerFrame ;
    protected View mMiniPlayerView ;
    protected MiniPlayer mMiniPlayer ;
	protected BrowserSliderView mBrowserSliderView ;
	protected GestureDetector mGestureDetector ;
	
	/**
	 * Does nothing on connect, and finishes the activity when its service disconnects.
	 */
	private ServiceConnection autoshuffle = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder obj) {
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the field already holds this instance while the
		// superclass's onCreate runs.
		mActivity = this;
		super.onCreate(savedInstanceState);
        L.d();
		Crashlytics.start(this);
		// Volume keys adjust the music stream even when no sound is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Typed keys with no other handler start a local search.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		setContentView(R.layout.activity_browser_view);
    	getSupportActionBar().hide();
		
		mMenuHelper = new SlidingMenuHelper(getSlidingMenu(), getSupportFragmentManager(), getMenuInflater());
		mMenuHelper.onCreate(savedInstanceState);
		mMenuHelper.setTouchMode(SlidingMenuTouchMode.MARGIN);		
		
        mPlayerFrame = (FrameLayout) findViewById(R.id.playerFrame);
        LayoutInflater infla = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        
        // full screen pixels for the device, not just for this view.
        DisplayMetrics dm = new DisplayMetrics();        
        // The metrics are only logged below.
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Log.d("cs", "Screen height = " + dm.heightPixels) ;
        
        // Inflated without a parent, so no layout params come from a container; the next line sets
        // full width and content height explicitly.
        LinearLayout lv =  (LinearLayout) infla.inflate(R.layout.player_mini, null);
        lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mPlayerFrame.addView(lv) ;

        mBrowserSliderView = (BrowserSliderView) findViewById(R.id.browserSlider);
        mMiniPlayerView = findViewById(R.id.miniPlayer);
        mMiniPlayer = new MiniPlayer(this, mMiniPlayerView) ;

        // Needs both the slider and the mini player, so it runs only after both are built.
        SlideyNavigationManager.initialize(this, mBrowserSliderView, mMiniPlayer) ;
        // Only starts the lock screen service; addLockscreenService also stops it when the
        // preference is off.
        if(PrefsUtil.getShowLockscreen(this)) this.startService(new Intent(this, LockScreenService.class));
        PrefsUtil.initHeadsetControls(this);
    }

    public void showMiniPlayer() { showMiniPlayer(true) ; }
    public void hideMiniPlayer() { showMiniPlayer(false) ; }

    public void showMiniPlayer(boolean show) {
        // GONE, unlike INVISIBLE, also frees the space the frame took in the layout.
        mPlayerFrame.setVisibility(show? View.VISIBLE: View.GONE);
    }

	@Override
	public void applyPrimeChanges() {
		// Rebuilds the left menu's prime entries after a change in prime status.
		mMenuHelper.getLeftMenuFragment().initPrimeMenus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent is not called, so getIntent still returns the intent that created the
		// activity.
		SlideyNavigationManager.startIntent(intent) ;
	}

	@Override
	public void onStart() {
        Log.d("cs", "BrowserViewActivity start") ;
		super.onStart();
    	if(mMiniPlayer != null) mMiniPlayer.onStart();
	}

	@Override
	public void onStop() {
    	// The mini player is stopped before the superclass finishes stopping the activity.
    	if(mMiniPlayer != null) mMiniPlayer.onStop();
		super.onStop();
	}

	@Override
	public void onPause() {
    	if(mMiniPlayer != null) mMiniPlayer.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
        Log.d("cs", "BrowserViewActivity resume") ;
		super.onResume();
        if(mBrowserSliderView != null) mBrowserSliderView.onResume() ;
	}


	
	@Override
	public void onBackPressed() {
		// On page 0 the default back handling runs; for example, from page 2 scrollToPrev moves to
		// page 1 and the activity stays open.
		int page = mBrowserSliderView.getCurrentPage() ;		
		if(page == 0) {
			super.onBackPressed();
		} else {			
			mBrowserSliderView.scrollToPrev() ;
		}

	}

	@Override
	public void onDestroy() {
        mMiniPlayer.onDestroy() ;
        mBrowserSliderView.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    if (mBrowserSliderView != null) {	    
		    BrowserView bview = mBrowserSliderView.getCurrentBrowserView() ;
		    if(bview != null) {
		    	// The browser view's result is returned with feature id 0, so super is reached
		    	// only when there is no slider or no current view.
		    	return bview.onMenuItemSelected(0, item) ;	    	
		    }
	    }	
 	
	    return super.onOptionsItemSelected(item);
 }

	@Override
	public void sendFeedback(){
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        final String[] aEmailList = { "feedback@mail.example" };
        
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);

        // Always true here, so the version string is always built in its licensed form.
        final boolean licensed = true ;
        // Gives a subject such as "feedback (via <model> / <Android release> / <app version>)".
        final String text = "feedback " + "(via " + Build.MODEL + " / " + Build.VERSION.RELEASE + " / " + Util.getAppVersionStringLong(this, licensed) + ")";
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, text);

        // The plain-text type lets any app that handles plain-text sends be offered.
        emailIntent.setType("text/plain");

        this.startActivity(emailIntent);
	}

	@Override
	protected void onNewsClick() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(CloudskipperConstants.BLOG_DORRARIX_URI);
		startActivity(i);
	}

	@Override
	protected void onSiteClick() {
		Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(CloudskipperConstants.DORRARIX_URI);
        startActivity(i);					
	}
	
	@Override
	protected void onStoreClick() {
		Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(CloudskipperConstants.MARKET_CLOUDSKIPPER_URI);
        startActivity(i);					
	}

	protected void onHDWClick() {
		Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(CloudskipperConstants.MARKET_HDWIDGETS_URI);
        startActivity(i);					

	}


	protected void onDayframeClick() {
		Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(CloudskipperConstants.MARKET_DAYFRAME_URI);
        startActivity(i);					
	}

	@Override
	protected void onRateAppClick() {
		// Opens the market page for this app so the user can rate it.
		Uri uri = CloudskipperConstants.MARKET_APP_URI ;
		Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(uri);
        startActivity(i);					
	}


    @Override 
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Replaces the mini player built in onCreate, and the navigation manager is re-initialized
        // so it uses the new instance.
        mMiniPlayer = new MiniPlayer(this, mMiniPlayerView) ;
        SlideyNavigationManager.initialize(this, mBrowserSliderView, mMiniPlayer) ;

    }

    @Override public void onServiceDisconnected(ComponentName name) {
        // Losing the bound service closes the activity rather than leaving it without a player.
        finish() ;
    }

    /**
     * Brings the lock screen service in line with the current preference, starting it when enabled
     * and stopping it otherwise.
     */
    protected void addLockscreenService() {
        if(PrefsUtil.getShowLockscreen(this)) {
            startService(new Intent(this, LockScreenService.class));
        }  else {
            stopService(new Intent(this, LockScreenService.class));
        }     
    }

}
