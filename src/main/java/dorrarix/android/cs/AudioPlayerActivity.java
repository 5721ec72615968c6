/*
 * Full-screen now-playing screen that shows and drives the playback service held in
 * MusicUtils.sService. onStart applies display preferences, binds the service, registers for
 * play-state, metadata and completion broadcasts, and starts a self-rescheduling REFRESH loop on
 * mHandler; onStop undoes each of these. onServiceConnected starts any playback the launching
 * intent asks for, then either sets up the controls or hands off to the library. Transport
 * buttons, the position and volume bars and the held rewind/fast-forward buttons call the service
 * and share mPosOverride, mFromTouch and mLastSeekEventTime so the shown position follows a drag
 * or scan. When the preference is on, controls fade after ten idle seconds, and a rightward fling
 * closes the screen.
 */
package dorrarix.android.cs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import dorrarix.android.cs.albumart.AlbumArtFetcher;
import dorrarix.android.cs.data.PrefsUtil;
import dorrarix.android.cs.eq.CSEqualizer;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.android.cs.eq.EQActivity;
import dorrarix.android.cs.lists.SlideyNavigationManager;
import dorrarix.android.cs.lockscreen.LockScreenService;
import dorrarix.android.cs.share.ShareActivity;
import dorrarix.android.cs.util.AnalyticsUtil;
import dorrarix.android.cs.util.Util;
import dorrarix.android.cs.widgets.BasicWidget;
import dorrarix.cloudskipper.R;
import dorrarix.util.Version;

import org.acra.ErrorReporter;

/**
 * Serves as the touch listener for the player frame and as a long-click listener whose handler
 * consumes every long click.
 */
public class AudioPlayerActivity extends Activity implements MusicUtils.Defs,
    OnTouchListener, OnLongClickListener {
    /**
     * Used two ways: by the seek and volume bars as the elapsed-real-time of the last applied
     * change (throttled to one per 100 ms), and during a held scan as the scroll distance at which
     * the last seek was issued.
     */
    private long mLastSeekEventTime;
    /**
     * When true the opened item plays as a single one-shot: it is stopped in onStop, and playback
     * completion keeps the screen open instead of closing it. Set from the intent extra, saved
     * state, or any URI that is not a MediaStore content URI.
     */
    private boolean mOneShot = false;
    private boolean mSeeking = false;
    /**
     * Track position in ms when a held rewind/fast-forward began; every scan offset is measured
     * from it.
     */
    private long mStartSeekPos = 0;
    /**
     * Position in ms to display instead of the service's own position; -1 means none, so
     * refreshNow asks the service.
     */
    private long mPosOverride = -1;
    /**
     * Set in onStop and cleared in onStart; while true queueNextRefresh schedules nothing, which
     * ends the refresh loop.
     */
    private boolean paused;
    /**
     * True while the user drags either bar; refreshNow then leaves the position bar alone and
     * flings are ignored.
     */
    private boolean mFromTouch = false;
    /**
     * Current track length in ms from updateTrackInfo, used to map between position and the
     * 0..1000 seek bar.
     */
    private long mDuration;
    private int seekmethod;
    private boolean mDeviceHasDpad;
    
	private Button nowPlayingButton;
	private Button eqButton;

    /**
     * Message codes for mHandler: REFRESH drives the position-update loop, QUIT shows the service
     * error dialog, ALBUM_ART_DECODED installs artwork.
     */
    private static final int REFRESH = 1;
    private static final int QUIT = 2;
    private static final int GET_ALBUM_ART = 3;
    private static final int ALBUM_ART_DECODED = 4;
    private FrameLayout playerControls;
	private View miniPlayer;
	private View player;
	private String mPlaylist = "nowplaying";
	private SeekBar volumeSeekBar;
	private AudioManager audioManager;

    private RepeatingImageButton mRwdButton;
    private RepeatingImageButton mFFwdButton;
    protected AlbumArtFetcher $albumArtFetcher;
	private static final int USE_AS_RINGTONE = 20;

	private SeekBar mSeekBar;
	private TextView mCurrentTime;
	private TextView mTotalTime;
	private TextView mTrackName;
	private TextView mAlbumName;
	private TextView mArtistName;
	private ImageView mAlbum;
	private ImageButton mPauseButton;
	private ImageButton mRepeatButton;
	private ImageButton mShuffleButton;
	private ImageButton mSearchButton;
	private ImageButton mShareButton;
	private ImageButton mLibraryButton;
	private ImageButton mSettingsButton;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	Activity $activity = this;
	private int lastX;
	private int lastY;
	int mInitialX = -1;
	int mLastX = -1;
	int mTextWidth = 0;
	int mViewWidth = 0;
	boolean mDraggingLabel = false;
	
    /**
     * Fling limits for MyGestureDetector: horizontal travel (px) and velocity (px/s) must exceed
     * 80, and vertical drift must stay within 150 px.
     */
    protected static final int SWIPE_MIN_DISTANCE = 80;
    protected static final int SWIPE_MAX_OFF_PATH = 150;
    protected static final int SWIPE_THRESHOLD_VELOCITY = 80;
    private Toast mToast;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Before Honeycomb the screen is locked to portrait.
        if (!Version.isHoneycomb()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		Intent i = getIntent();
		// Replaces the default with the intent extra, which is null when the extra is absent.
		mPlaylist = i.getStringExtra("playlist");

        // The fetcher is given mHandler, the handler whose ALBUM_ART_DECODED case shows artwork;
        // it is quit in onDestroy.
        $albumArtFetcher = new AlbumArtFetcher(getApplicationContext(), mHandler);
        
        // No title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Must come after requestWindowFeature, since Android rejects window features once content
        // has been set.
        setContentView(R.layout.audio_player);

        AnalyticsUtil.initBugSense(this);
        
        // This frame hosts both inflated layouts; touches on it go to onTouch below.
        FrameLayout playerFrame = (FrameLayout)findViewById(R.id.playerFrame);
        playerFrame.setOnTouchListener(this);
        
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("cs", "Screen height = " + metrics.heightPixels);
        RelativeLayout audioPlayerText = null;
        // Screens taller than 480 px get the full layouts and smaller ones the tiny_ variants; the
        // text layout is added second so it draws above the controls.
        if (metrics.heightPixels > 480) {
        	playerControls = (FrameLayout)inflater.inflate(R.layout.main_player, null);
        	audioPlayerText = (RelativeLayout)inflater.inflate(R.layout.audio_player_text, null);
        }
        else {
        	playerControls = (FrameLayout)inflater.inflate(R.layout.tiny_main_player, null);
        	audioPlayerText = (RelativeLayout)inflater.inflate(R.layout.tiny_audio_player_text, null);
        }
        
        playerControls.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        audioPlayerText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        playerFrame.addView(playerControls);
        playerFrame.addView(audioPlayerText);
        
        // Library and settings buttons may be absent from the inflated layout, so they are looked
        // up defensively and left unbound when missing.
        try {
        	mLibraryButton = (ImageButton)findViewById(R.id.library);
        	if (mLibraryButton != null) {
        		mLibraryButton.setOnClickListener(mLibraryListener);
        	}
        } catch (Exception e) {}
        try {
        	mSettingsButton = (ImageButton)findViewById(R.id.settings);
        	if (mSettingsButton != null) {
        		mSettingsButton.setOnClickListener(mSettingsListener);
        	}
        } catch (Exception e) {}

        nowPlayingButton = (Button)findViewById(R.id.alt_playlistBtn);
        nowPlayingButton.setOnClickListener($nowPlayingListener);
        mShuffleButton = ((ImageButton)findViewById(R.id.shuffle));
        mShuffleButton.setOnClickListener(mShuffleListener);
        mRepeatButton = ((ImageButton)findViewById(R.id.repeat));
        mRepeatButton.setOnClickListener(mRepeatListener);
        eqButton = (Button)findViewById(R.id.eqBtn);
        // The equalizer screen needs Gingerbread or later; older devices get a warning toast
        // instead.
        eqButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			        Intent i = new Intent(v.getContext(), EQActivity.class);
			        startActivity(i);
			    }
			    else {
			        Util.makeToast($activity, R.string.gingerbread_warning, Toast.LENGTH_LONG);
			    }
			}
        });

		mCurrentTime = (TextView)findViewById(R.id.currenttime);
		mTotalTime = (TextView)findViewById(R.id.totaltime);
		mSeekBar = (SeekBar)findViewById(android.R.id.progress);
		mAlbum = (ImageView)findViewById(R.id.album);
		// Tapping the album art fades the controls out at once.
		mAlbum.setOnClickListener(mAlbumListener);
		miniPlayer = findViewById(R.id.miniPlayer);
		miniPlayer.setOnClickListener(mControlsListener);
		mArtistName = (TextView)findViewById(R.id.artist);
		mAlbumName = (TextView)findViewById(R.id.title);
		mTrackName = (TextView)findViewById(R.id.track);
		mPauseButton = (ImageButton)findViewById(R.id.pause);
		mPauseButton.requestFocus();
		mPauseButton.setOnClickListener(mPauseListener);
		mRwdButton = (RepeatingImageButton)findViewById(R.id.rwd);
		mRwdButton.setOnClickListener(mPrevListener);
		// Holding rewind or fast-forward calls the repeat listeners every 260 ms, while a plain
		// click goes to previous or next.
		mRwdButton.setRepeatListener(mRewListener, 260);
		mFFwdButton = (RepeatingImageButton)findViewById(R.id.ffwd);
		mFFwdButton.setOnClickListener(mNextListener);
		mFFwdButton.setRepeatListener(mFfwdListener, 260);
		seekmethod = 1;
		
		mShareButton = (ImageButton)findViewById(R.id.share);
		mShareButton.setOnClickListener(mShareListener);

		mSearchButton = (ImageButton)findViewById(R.id.search);
		mSearchButton.setOnClickListener(mSearchListener);
		
		// The bar uses the music stream's own volume scale, so its progress passes straight to
		// setStreamVolume.
		volumeSeekBar = (SeekBar)findViewById(R.id.volumeSeekBar);
		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setOnSeekBarChangeListener(mVolumeListener);
    	
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);
        // Position bar counts in thousandths of the track: progress 500 means halfway.
        mSeekBar.setMax(1000);

        // Restore one-shot mode from the saved state or the launching intent
        if (icicle != null) {
            mOneShot = icicle.getBoolean("oneshot");
        } else {
        	mOneShot = getIntent().getBooleanExtra("oneshot", false);
        }

        // Gesture detection
        gestureDetector = new GestureDetector(new MyGestureDetector());        

        // Touches on the controls layer feed the gesture detector; returning its result lets
        // unhandled touches reach the buttons.
        playerControls.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
	            if (gestureDetector.onTouchEvent(event)) {
	                return true;
	            }
	            else {
	                return false;
	            }
			}
		});

        // Does nothing while MusicUtils.sService is still null; onServiceConnected repeats it once
        // the service is bound.
        updateTrackInfo();        
        // Arms the first ten-second fade-out timer if fading is enabled.
        initFadeOut();

    }

    /**
     * Runs from onStart, so preference changes made on other screens apply each time the player
     * becomes visible.
     */
    protected void checkSettings() {
		// Shows or hides the status bar by clearing one of the two fullscreen window flags before
		// setting the other.
		if (PrefsUtil.getShowStatus(this)) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		LinearLayout volumeControlBar = (LinearLayout)findViewById(R.id.volumeControlBar);
		if (PrefsUtil.getShowMainVol(this)) {
			volumeControlBar.setVisibility(View.VISIBLE);
		}
		else {
			volumeControlBar.setVisibility(View.GONE);
		}
				
		Resources res = $activity.getResources();
		BitmapDrawable eqIcon;
		
		// Icon and label cover three states: equalizer on, off, or unavailable before Gingerbread;
		// a null equalizer instance counts as off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	CSEqualizer eq = CSEqualizer.getInstance($activity);
        	if (eq != null && eq.isOn()) {
        		eqIcon = (BitmapDrawable)res.getDrawable(R.drawable.ic_mp_eq_on_btn);
        		eqButton.setText("EQ: on");
        	}
        	else {
        		eqIcon = (BitmapDrawable)res.getDrawable(R.drawable.ic_mp_eq_btn);
        		eqButton.setText("EQ: off");
        	}
    	}
    	else {
    		eqIcon = (BitmapDrawable)res.getDrawable(R.drawable.ic_mp_no_eq_btn);
    		eqButton.setText("No EQ");
    		eqButton.setTextColor(0xFF607284);
    	}
		
		// Places the chosen icon above the button text.
		eqButton.setCompoundDrawablesWithIntrinsicBounds(null, eqIcon, null, null);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed here and the volume bar is resynced to the stream's new level;
        // all other keys get the default handling.
        boolean handled = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			break;
        default:
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }    
    
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
        // When faded, the first touch only fades the controls back in and returns false without
        // dispatching, so it cannot press a hidden button; otherwise each touch restores full
        // opacity and restarts the fade timer. Every event also reaches the gesture detector.
        Boolean wasFaded = faded;
        if (faded) {
        	fadeInPlayerControls();
        }
        else {
        	restorePlayerControls();
        }
        
        if (gestureDetector != null) {
        	gestureDetector.onTouchEvent(ev);
        }
        
        return wasFaded ? false : super.dispatchTouchEvent(ev);
	}
	
	//**--------------------------------------------**//
	// Fading UI controls methods
	//**--------------------------------------------**//

    protected Handler $handler = new Handler();
    /**
     * Runs once per scheduled fade; removing itself first drops any duplicate pending post.
     */
    protected Runnable $fadeOutRunnable = new Runnable() {
		public void run() {
			$handler.removeCallbacks($fadeOutRunnable);
			fadeOutControls();
		}
    };
    
    public void restorePlayerControls() {

    	// A zero-length 1-to-1 animation with fillAfter replaces the transparency kept by a
    	// finished fade-out, making the controls opaque immediately.
    	AlphaAnimation animation = new AlphaAnimation(1,1);
    	animation.setDuration(0);
    	animation.setFillAfter(true);
    	playerControls.startAnimation(animation);
    	faded = false;
    	resetFadeOut();
    }

    public void fadeInPlayerControls() {
    	// 200 ms fade from invisible to opaque; like restorePlayerControls it clears faded and
    	// restarts the ten-second timer.
    	AlphaAnimation animation = new AlphaAnimation(0, 1);
    	animation.setDuration(200);
    	animation.setFillAfter(true);
    	playerControls.startAnimation(animation);
    	faded = false;
    	resetFadeOut();
    }
    
    /**
     * True after fadeOutControls has run, until a touch or onResume restores the controls.
     */
    private Boolean faded = false;

    /**
     * Touches on the player frame go to the Activity's own onTouchEvent.
     */
    public boolean onTouch(View view, MotionEvent event) {
        return super.onTouchEvent(event);
    }
    
    @Override
    public boolean onLongClick(View view) {
        return true;
    }
    /**
     * Toggles the service between play and pause, then redraws position and the button icon; does
     * nothing while unbound.
     */
    private void doPauseResume() {
        try {
            if(MusicUtils.sService != null) {
                if (MusicUtils.sService.isPlaying()) {
                    MusicUtils.sService.pause();
                } else {
                    MusicUtils.sService.play();
                }
                refreshNow();
                setPauseButtonImage();
            }
        } catch (RemoteException ex) {
        }
    }

    /**
     * Ignores cancelled or failed results. Request code 4 expects a URI whose last path segment is
     * the numeric playlist id, and adds the current track to that playlist.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case 4:
        	// The returned URI names a playlist to add the current track to
            Uri playlistUri = intent.getData();
            if (playlistUri != null) {
                long[] list = new long[1];
                list[0] = MusicUtils.getCurrentAudioId();
                int playlist = Integer.parseInt(playlistUri.getLastPathSegment());
                MusicUtils.addToPlaylist(this, list, playlist);
            }
                break;
        }
    }

    private OnClickListener mLibraryListener = new OnClickListener() {
        public void onClick(View v) {
        	// Sends the BROWSE_LIBRARY_VIEW action as a broadcast rather than starting an activity
        	// directly.
        	$activity.sendBroadcast(new Intent(SlideyNavigationManager.BROWSE_LIBRARY_VIEW));    
        }        
    };

    private OnClickListener mSettingsListener = new OnClickListener() {
        public void onClick(View v) {
        	Intent i = new Intent($activity, Preferences.class);
        	$activity.startActivity(i);
        }        
    };

    private OnClickListener $nowPlayingListener = new OnClickListener() {
        public void onClick(View v) {
        	SlideyNavigationManager.sendNowPlayingIntent($activity,true);
        }        
    };

    private OnClickListener mShuffleListener = new OnClickListener() {
        public void onClick(View v) {
        	toggleShuffle();
        }        
    };

    private OnClickListener mRepeatListener = new OnClickListener() {
        public void onClick(View v) {
        	cycleRepeat();
        }        
    };

    private OnClickListener mShareListener = new OnClickListener() {
        public void onClick(View v) {
            // Artist and track name go to ShareActivity as extras; if the service call fails the
            // screen still opens without them.
            Intent fintent = new Intent();
            fintent.setClass(v.getContext(), ShareActivity.class);
            try {
				fintent.putExtra("artist",MusicUtils.sService.getArtistName());
				fintent.putExtra("trackName", MusicUtils.sService.getTrackName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
            startActivity(fintent);
        } 
    };

    private OnClickListener mSearchListener = new OnClickListener() {
        public void onClick(View v) {
        	$activity.onSearchRequested();
        }        
    };

    private OnClickListener mPauseListener = new OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
        }        
    };
    
    private OnClickListener mAlbumListener = new OnClickListener() {
        public void onClick(View v) {
        	fadeOutControls();
        }        
    };

    private OnClickListener mControlsListener = new OnClickListener() {
        public void onClick(View v) {
        	Log.d("cs", v.toString());
        }        
    };

    private OnClickListener mPrevListener = new OnClickListener() {
        public void onClick(View v) {
            try {
                if(MusicUtils.sService != null) {
                    // Within the first two seconds previous goes to the prior track, later it
                    // restarts the current one: at 1500 ms prev() is called, at 45000 ms it seeks
                    // to 0 and plays.
                    if (MusicUtils.sService.position() < 2000) {
                        MusicUtils.sService.prev();
                    } else {
                        MusicUtils.sService.seek(0);
                        MusicUtils.sService.play();
                    }
                }
            } catch (RemoteException e) {
            }  
        }
    };
    
    private OnClickListener mNextListener = new OnClickListener() {
        public void onClick(View v) {
            try {
                if(MusicUtils.sService != null) {
                    MusicUtils.sService.next();
                }
            } catch (RemoteException e) {
            }
        }
    };
    
    private RepeatingImageButton.RepeatListener mRewListener =
        new RepeatingImageButton.RepeatListener() {
        // The held duration arrives as howlong and sets the scan speed in scanBackward.
        public void onRepeat(View v, long howlong, int repcnt) {
            scanBackward(repcnt, howlong);
        }
    };

    private RepeatingImageButton.RepeatListener mFfwdListener =
        new RepeatingImageButton.RepeatListener() {
        public void onRepeat(View v, long howlong, int repcnt) {
            scanForward(repcnt, howlong);
        }
    };

    /**
     * The first call (repcnt 0) records the start position; later calls compute an offset from it,
     * so each seek is absolute rather than cumulative.
     */
    private void scanBackward(int repcnt, long delta) {
        if(MusicUtils.sService == null) return;
        try {
            if(repcnt == 0) {
               mStartSeekPos = MusicUtils.sService.position();
               mLastSeekEventTime = 0;
               mSeeking = false;
            } else {
            	mSeeking = true;
            	long scrollby;
                if(delta < 5000) {
                    // seek at 10x speed for the first 5 seconds
                	scrollby = delta * 10;
                } else {
                    // seek at 40x after that
                	scrollby = 50000 + (delta - 5000) * 40;
                }
                // Example: start at 20000 ms, held 4000 ms gives scrollby 40000 and newpos -20000,
                // so prev() is called and that track's length, say 200000, is added to both,
                // landing at 180000.
                long newpos = mStartSeekPos - scrollby;
                if (newpos < 0) {
                    // move to previous track
                    MusicUtils.sService.prev();
                    long duration = MusicUtils.sService.duration();
                    mStartSeekPos += duration;
                    newpos += duration;
                }
                // Seeks only once the scan has moved more than 250 ms past the last issued seek,
                // here compared as scroll distance, not time. A negative repcnt forces the seek
                // and clears the override so the service's real position shows again.
                if (((scrollby - mLastSeekEventTime) > 250) || repcnt < 0){
                    MusicUtils.sService.seek(newpos);
                    mLastSeekEventTime = scrollby;
                }
                if (repcnt >= 0) {
                    mPosOverride = newpos;
                } else {
                    mPosOverride = -1;
                }
                refreshNow();
            }
        } catch (RemoteException ex) {
        }            
    }

    /**
     * Forward counterpart of scanBackward: held 7000 ms gives scrollby 50000 + 2000 * 40 = 130000.
     */
    private void scanForward(int repcnt, long delta) {
        if (MusicUtils.sService == null) return;
        try {
            if(repcnt == 0) {
                mStartSeekPos = MusicUtils.sService.position();
                mLastSeekEventTime = 0;
                mSeeking = false;
            } else {
            	mSeeking = true;
            	long scrollby;
                if(delta < 5000) {
                    // seek at 10x speed for the first 5 seconds
                	scrollby = delta * 10;
                } else {
                    // seek at 40x after that
                	scrollby = 50000 + (delta - 5000) * 40;
                }
                long newpos = mStartSeekPos + scrollby;
                long duration = MusicUtils.sService.duration();
                // Example: start 60000 in a 180000 ms track with scrollby 130000 gives newpos
                // 190000, so next() is called and both values drop by 180000, leaving newpos 10000
                // and a start of -120000.
                if (newpos >= duration) {
                    // move to next track
                    MusicUtils.sService.next();
                    mStartSeekPos -= duration; // is OK to go negative
                    newpos -= duration;
                }
                if (((scrollby - mLastSeekEventTime) > 250) || repcnt < 0){
                    MusicUtils.sService.seek(newpos);
                    mLastSeekEventTime = scrollby;
                }
                if (repcnt >= 0) {
                    mPosOverride = newpos;
                } else {
                    mPosOverride = -1;
                }
                refreshNow();
            }
        } catch (RemoteException ex) {
        }
    }

    /**
     * Applies at most one setStreamVolume per 100 ms of a drag; it shares mLastSeekEventTime,
     * mFromTouch and mPosOverride with the position bar.
     */
    private OnSeekBarChangeListener mVolumeListener = new OnSeekBarChangeListener() {

		public void onStartTrackingTouch(SeekBar bar) {
            mLastSeekEventTime = 0;
            mFromTouch = true;
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            long now = SystemClock.elapsedRealtime();
            if ((now - mLastSeekEventTime) > 100) {
                mLastSeekEventTime = now;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI);
            }
		}

		public void onStopTrackingTouch(SeekBar arg0) {
			mPosOverride = -1;
			mFromTouch = false;
			// The last change of a quick drag may have come within 100 ms, so the final position is
			// applied on release.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, arg0.getProgress(), AudioManager.FLAG_SHOW_UI);
		}
    };

    /**
     * Only user changes seek, at most once per 100 ms: with mDuration 180000 ms, progress 500
     * seeks to 90000. During a touch drag mPosOverride stays set, so refreshNow keeps showing the
     * dragged position rather than the service's.
     */
    private OnSeekBarChangeListener mSeekListener = new OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            mLastSeekEventTime = 0;
            mFromTouch = true;
        }
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser || (MusicUtils.sService == null)) return;
            long now = SystemClock.elapsedRealtime();
            if ((now - mLastSeekEventTime) > 100) {
                mLastSeekEventTime = now;
                mPosOverride = mDuration * progress / 1000;
                try {
                    MusicUtils.sService.seek(mPosOverride);
                } catch (RemoteException ex) {
                }
                // trackball event, allow progress updates
                if (!mFromTouch) {
                    refreshNow();
                    mPosOverride = -1;
                }
            }
        }
        public void onStopTrackingTouch(SeekBar bar) {
            // Release clears the override so the periodic refresh takes over again.
            mPosOverride = -1;
            mFromTouch = false;
        }
    };
    
    
    /**
     * Opens the intent's URI, if any, in the service in place of whatever was playing, then
     * reloads track info and restarts the refresh loop; file URIs pass their path, others the
     * whole URI string.
     */
    private void startPlayback() {
        
        if(MusicUtils.sService == null) return;
        Intent intent = getIntent();
        String filename = "";
        Uri uri = intent.getData();
        if (uri != null && uri.toString().length() > 0) {
            // For a file:// URI use the path directly
            String scheme = uri.getScheme();
            if ("file".equals(scheme)) {
                filename = uri.getPath();
            } else {
                filename = uri.toString();
            }
            try {
                // Anything but a MediaStore content URI is played one-shot.
                if (!"content".equals(scheme) || !MediaStore.AUTHORITY.equals(uri.getAuthority())) {
                    mOneShot = true;
                }
                MusicUtils.sService.stop();
                MusicUtils.sService.openFile(filename, mOneShot);
                MusicUtils.sService.play();
                // Clears the consumed intent so a later service connection does not reopen the
                // same item.
                setIntent(new Intent());
            } catch (Exception ex) {
                Log.d("AudioPlayerActivity", "couldn't start playback: " + ex);
            }
        }
        
        updateTrackInfo();
        long next = refreshNow();
        queueNextRefresh(next);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Each connection stores the service proxy globally and starts pending playback. If the
        // service has a track (valid id, playing, or a path), the controls are set up and the
        // screen stays; otherwise, with no intent data, it hands off to the library and closes.
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            MusicUtils.sService = IMediaPlaybackService.Stub.asInterface(obj);
            startPlayback();
            try {
                // Assume something is playing when the service says it is,
                // but also if the audio ID is valid but the service is paused.
                if (MusicUtils.sService.getAudioId() >= 0 || MusicUtils.sService.isPlaying()
                        || MusicUtils.sService.getPath() != null) {
                    // something is playing now, we're done
                    if (mOneShot || MusicUtils.sService.getAudioId() < 0) {
                        // this is something other than music playback, so secondary screen
                        // should be disabled.
                        mRepeatButton.setVisibility(View.INVISIBLE);
                        mShuffleButton.setVisibility(View.INVISIBLE);
                        nowPlayingButton.setVisibility(View.INVISIBLE);
                    } else {
	                    mRepeatButton.setVisibility(View.VISIBLE);
	                    mShuffleButton.setVisibility(View.VISIBLE);
	                    nowPlayingButton.setVisibility(View.VISIBLE);
	                    setRepeatButtonImage();
	                    setShuffleButtonImage();
                    }
                    setPauseButtonImage();
                    updateTrackInfo();
                    return;
                }
            } catch (RemoteException ex) {
            }
            
            // Nothing is playing and the service didn't autoload
            // previous music
            // Are we trying to play something?
            if(getIntent().getData() == null) {
            	// Brings an existing library activity to the front rather than stacking a new one,
            	// with a slide transition.
            	Intent i = new Intent(SlideyNavigationManager.BROWSE_LIBRARY_VIEW);
            	i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            	startActivity(i);
            	overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
            	finish();
            }
        }
        
        public void onServiceDisconnected(ComponentName classname) {
            // Losing the service closes the screen.
            finish();
        }
    };
    
    /**
     * Loads artwork for an album/song pair on the looper it is given, with ids carried in an
     * AlbumSongIdWrapper. A request for the song already shown is skipped unless albumid is
     * negative.
     */
    public class AlbumArtHandler extends Handler {
        private long mAlbumId = -1;
        protected long mSongId = -1;
        
        public AlbumArtHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg)
        {
            long albumid = ((AlbumSongIdWrapper) msg.obj).albumid;
            long songid = ((AlbumSongIdWrapper) msg.obj).songid;
            if (msg.what == GET_ALBUM_ART && (mSongId != songid || albumid < 0)) {
                // clear the album art unless the new image is decoded within 300 ms
                Message numsg = mHandler.obtainMessage(ALBUM_ART_DECODED, null);
                mHandler.removeMessages(ALBUM_ART_DECODED);
                mHandler.sendMessageDelayed(numsg, 300);
                Bitmap bm = MusicUtils.getGoodArtwork(getApplicationContext(), songid, albumid);
                if (bm != null) {
                    numsg = mHandler.obtainMessage(ALBUM_ART_DECODED, bm);
                    mHandler.removeMessages(ALBUM_ART_DECODED);
                    mHandler.sendMessage(numsg);
                }
                // Records the shown ids so a repeat request for the same song is skipped.
                mAlbumId = albumid;
                mSongId = songid;
            }
        }
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise, including while unbound.
     */
    public void setPauseButtonImage() {
        try {
            if (MusicUtils.sService != null && MusicUtils.sService.isPlaying()) {
                mPauseButton.setImageResource(R.drawable.ic_cbar_pause_normal);
            } else {
                mPauseButton.setImageResource(R.drawable.ic_cbar_play_normal);
            }
        } catch (RemoteException ex) {
        }
    }

    /**
     * Main-thread handler that runs the refresh loop, shows the service error dialog and installs
     * artwork.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long next;
            switch (msg.what) {
                case REFRESH:
                    next = refreshNow();
                    queueNextRefresh(next);
                    break;
                    
                case QUIT:
                    // The dialog cannot be cancelled, so its button, which finishes the activity,
                    // is the only way out.
                    new AlertDialog.Builder(AudioPlayerActivity.this)
                        .setTitle(R.string.service_start_error_title)
                        .setMessage(R.string.service_start_error_msg)
                        .setPositiveButton(R.string.service_start_error_button,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    finish();
                                                }
                                            })
                        .setCancelable(false)
                        .show();
                    break;
                    
                case GET_ALBUM_ART:
                    break;
                    
                case ALBUM_ART_DECODED:
                    // A null bitmap here hides the album image.
                    createReflection((Bitmap)msg.obj);
                    break;

            }
        }
    };

    /**
     * Updates elapsed time and the position bar and returns the delay in ms to the next whole
     * second: at pos 61250 it returns 750, and with mDuration 180000 the bar shows 1000 * 61250 /
     * 180000 = 340. Returns 500 when unbound or when the service call fails.
     */
    private long refreshNow() {
        if(MusicUtils.sService == null)
            return 500;
        try {
            long pos = mPosOverride < 0 ? MusicUtils.sService.position() : mPosOverride;
            long remaining = 1000 - (pos % 1000);
            // A negative position or unknown duration shows --:-- and an empty bar, which also
            // keeps mDuration zero out of the division.
            if ((pos >= 0) && (mDuration > 0)) {
                mCurrentTime.setText(MusicUtils.makeTimeString(this, pos / 1000));
                if (!mFromTouch) {
                    mSeekBar.setProgress((int) (1000 * pos / mDuration));
                }
            } else {
                mCurrentTime.setText("--:--");
                mSeekBar.setProgress(0);
            }
            return remaining;
        }
        catch (RemoteException ex) 
        {
        }
        
        return 500;
    }

    /**
     * Metadata changes reload track info and schedule a refresh after 1 ms; completion closes the
     * screen unless playback is one-shot; play-state changes only redraw the pause button.
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BasicWidget.META_CHANGED)) {
                updateTrackInfo();
                setPauseButtonImage();
                queueNextRefresh(1);
            } else if(action.equals(BasicWidget.PLAYBACK_COMPLETE)) {
                if(mOneShot) {
                    setPauseButtonImage();
                } else {
                    finish();
                }
            } else if(action.equals(BasicWidget.PLAYSTATE_CHANGED)) {
                setPauseButtonImage();    
            }
        }
    };

    /**
     * Hides the album view, then shows the bitmap with a reflection and fades it in over 300 ms.
     * If the reflection throws, the plain bitmap is shown and the error is reported silently with
     * the track path. A null bitmap leaves the view hidden.
     */
    private void createReflection(Bitmap originalImage) {
		mAlbum.setVisibility(View.GONE);
		if (originalImage != null) {
	        try {
	        	Bitmap bitmapWithReflection = MusicUtils.createReflection(originalImage);
	        	mAlbum.setVisibility(View.VISIBLE);
    			mAlbum.setImageBitmap(bitmapWithReflection);
	        } 
	        catch (Exception e) {
	        	mAlbum.setVisibility(View.VISIBLE);
	        	mAlbum.setImageBitmap(originalImage);
	        	ErrorReporter.getInstance().putCustomData("silent", "true");
	        	ErrorReporter.getInstance().putCustomData("bitmap toobig", "true");
	        	try {
	        		ErrorReporter.getInstance().putCustomData("path", MusicUtils.sService.getPath());
	        	} catch (Exception ex) {
	        		// ignore
	        	}
	        	ErrorReporter.getInstance().handleSilentException(e);
	        }
        	
			AlphaAnimation animation = new AlphaAnimation(0f, 1);
			animation.setDuration(300);
			animation.setFillAfter(true);		
			mAlbum.startAnimation(animation);
		}
    }

    
    
    
    @Override
    public void onStop() {
        paused = true;
        // One-shot playback stops with the screen, but not during a configuration change such as
        // rotation, when getChangingConfigurations is non-zero.
        if (MusicUtils.sService != null && mOneShot && getChangingConfigurations() == 0) {
            try {
                MusicUtils.sService.stop();
            } catch (RemoteException e) {
            }
            
        }
        // Undoes onStart: stops the refresh loop, unregisters the receiver registered there and
        // unbinds the service.
        mHandler.removeMessages(REFRESH);
        unregisterReceiver(mStatusListener);
        MusicUtils.unbindFromService(this);
        
        super.onStop();

        AnalyticsUtil.endSessions(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outcicle) {
        // Keeps one-shot mode across recreation; onCreate reads it back.
        outcicle.putBoolean("oneshot", mOneShot);
        super.onSaveInstanceState(outcicle);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Must be cleared before queueNextRefresh below, which does nothing while paused is true.
        paused = false;

        checkSettings();
        // If binding cannot start, QUIT shows the error dialog, whose button closes the screen.
        if (!MusicUtils.bindToService(this, serviceConnection)) { mHandler.sendEmptyMessage(QUIT); }
        
        IntentFilter f = new IntentFilter();
        f.addAction(BasicWidget.PLAYSTATE_CHANGED);
        f.addAction(BasicWidget.META_CHANGED);
        f.addAction(BasicWidget.PLAYBACK_COMPLETE);
        registerReceiver(mStatusListener, new IntentFilter(f));
        // If the service is not yet connected, refreshNow returns 500, so the loop polls every
        // half second until it is.
        updateTrackInfo();
        long next = refreshNow();
        queueNextRefresh(next);

        AnalyticsUtil.startSession(this);
    }

    /**
     * Starts or stops the lock screen service to match the preference.
     */
    protected void addLockscreenService() {
		if (PrefsUtil.getShowLockscreen(this)) {
			startService(new Intent(this, LockScreenService.class));
		}
		else {
			stopService(new Intent(this, LockScreenService.class));
		}    
    }

    @Override
    public void onNewIntent(Intent intent) {
    	// Replaces the stored intent so startPlayback, run on each service connection, reads the
    	// new data.
    	setIntent(intent);
    	mOneShot = intent.getBooleanExtra("oneshot", false);
    }
    
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
    @Override
    public void onResume() {
    	super.onResume(); 
    
    	updateTrackInfo();
        setPauseButtonImage();
        // Every resume shows the controls fully and restarts the fade timer.
        restorePlayerControls();
    }
    
    @Override
    public void onDestroy() {
    	// Drops any pending fade so it cannot run after destruction, and stops the art fetcher.
    	$handler.removeCallbacks($fadeOutRunnable);
        $albumArtFetcher.quit();
        super.onDestroy();
    }

    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
		// Rebuilds the menu items only when they are flagged stale, then clears the flag.
		if (PrefsUtil.isAudioPlayerOptionsMenuDirty) {    		
			SlideyNavigationManager.updateOptionsMenu(menu,getApplicationContext());
			PrefsUtil.isAudioPlayerOptionsMenuDirty = false;
		}
		return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	SlideyNavigationManager.createOptionsMenu(menu, getApplicationContext());	
    	return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The navigation manager handles the item first; an item whose id equals R.string.quit
    	// also finishes this screen.
    	SlideyNavigationManager.onOptionsItemSelected(item, this);
		if (item.getItemId() == R.string.quit) {
			finish();
		}
		return super.onOptionsItemSelected(item);
    }

    // Shuffle modes: 0 = none, 1 = normal, 2 = auto; repeat modes: 0 = none, 1 = current, 2 = all
    private void toggleShuffle() {
        if (MusicUtils.sService == null) {
            return;
        }
        try {
            int shuffle = MusicUtils.sService.getShuffleMode();
            // Turning shuffle on while repeating the current track switches repeat to all; turning
            // it off works from either normal or auto.
            if (shuffle == 0) {
                MusicUtils.sService.setShuffleMode(1);
                if (MusicUtils.sService.getRepeatMode() == 1) {
                    MusicUtils.sService.setRepeatMode(2);
                    setRepeatButtonImage();
                }
            } else if (shuffle == 1 ||
                    shuffle == 2) {
                MusicUtils.sService.setShuffleMode(0);
            } else {
                Log.e("AudioPlayerActivity", "Invalid shuffle mode: " + shuffle);
            }
            setShuffleButtonImage();
        } catch (RemoteException ex) {
        }
    }

    private void cycleRepeat() {
        if (MusicUtils.sService == null) {
            return;
        }
        try {
            int mode = MusicUtils.sService.getRepeatMode();
            // Cycles none, all, current, then none; entering repeat-current turns shuffle off, the
            // counterpart of toggleShuffle.
            if (mode == 0) {
                MusicUtils.sService.setRepeatMode(2);
            } else if (mode == 2) {
                MusicUtils.sService.setRepeatMode(1);
                if (MusicUtils.sService.getShuffleMode() != 0) {
                    MusicUtils.sService.setShuffleMode(0);
                    setShuffleButtonImage();
                }
            } else {
                MusicUtils.sService.setRepeatMode(0);
            }
            setRepeatButtonImage();
        } catch (RemoteException ex) {
        }        
    }

    private void setRepeatButtonImage() {
        try {
            // Any mode other than 1 or 2 shows the repeat-off icon.
            switch (MusicUtils.sService.getRepeatMode()) {
            case 2:
                mRepeatButton.setImageResource(R.drawable.ic_mp_repeat_all_btn);
                break;
            case 1:
                mRepeatButton.setImageResource(R.drawable.ic_mp_repeat_once_btn);
                break;
            default:
                mRepeatButton.setImageResource(R.drawable.ic_mp_repeat_off_btn);
                break;
            }
        } catch (RemoteException ex) {
        }
    }

    private void setShuffleButtonImage() {
        try {
            // Any non-zero shuffle mode, normal or auto, shows the on icon.
            switch (MusicUtils.sService.getShuffleMode()) {
            case 0:
                mShuffleButton.setImageResource(R.drawable.ic_mp_shuffle_off_btn);
                break;
            default:
                mShuffleButton.setImageResource(R.drawable.ic_mp_shuffle_on_btn);
                break;
            }
        } catch (RemoteException ex) {
        }        
    }
    
    
    /**
     * Removing pending REFRESH first keeps at most one queued, so callers such as onStart,
     * startPlayback and the broadcast receiver never run parallel loops.
     */
    private void queueNextRefresh(long delay) {
        if(!paused) {
            Message msg = mHandler.obtainMessage(REFRESH);
            mHandler.removeMessages(REFRESH);
            mHandler.sendMessageDelayed(msg, delay);
        }
    }
    
    /**
     * Pairs the album and song ids carried in a message's obj for AlbumArtHandler.
     */
    private static class AlbumSongIdWrapper {
        public long albumid;
        public long songid;
        AlbumSongIdWrapper(long aid, long sid) {
            albumid = aid;
            songid = sid;
        }
    }
    
    // A rightward swipe closes the player
    class MyGestureDetector extends SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
        	// Ignored while a bar is being dragged, so a fast drag cannot close the screen.
        	if (mFromTouch) {
            	return true;
        	}
            try {
                // Example: a 120 px drag right at 300 px/s with 40 px vertical drift closes the
                // screen; 200 px vertical drift is rejected.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                return false;
                }
                
                if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                	overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
                    finish();
                }
            } catch (Exception e) {
                // nothing
            }
            // Returns false even after closing; any exception from reading the events is
            // swallowed.
            return false;
        }

    }

    
    /**
     * Reloads labels, the artwork request, queue position and duration from the service. Does
     * nothing while unbound; a null path or any failure closes the screen.
     */
    private void updateTrackInfo() {
        if (MusicUtils.sService == null) {
            return;
        }
        try {
            String path = MusicUtils.sService.getPath();
            if (path == null) {
                finish();
                return;
            }
            
            long songid = MusicUtils.sService.getAudioId();
            if (songid < 0 && path.toLowerCase().startsWith("http://")) {
                // A stream without a media id: show its path instead of track info
                mAlbum.setVisibility(View.GONE);
                mTrackName.setText(path);
                $albumArtFetcher.getAlbumArt(-1, -1);
            } else {
                String artistName = MusicUtils.sService == null ? "" : MusicUtils.sService.getArtistName();
                // MediaStore's unknown marker and the words unknown artist or unknown, in any
                // case, are shown as blank.
                if (MediaStore.UNKNOWN_STRING.equals(artistName) ||
                	artistName.toLowerCase().equals("unknown artist") ||
                	artistName.toLowerCase().equals("unknown")) {
                    artistName = "";
                }
                mArtistName.setText(artistName);
                mArtistName.setSelected(true);
                String albumName = MusicUtils.sService.getAlbumName();
                long albumid = MusicUtils.sService.getAlbumId();
				if (albumName == null || MediaStore.UNKNOWN_STRING.equals(albumName) ||
					albumName.toLowerCase().equals("unknown album") ||
					albumName.toLowerCase().equals("unknown") ||
					albumName.toLowerCase().equals("")) {
                	// Unknown album: show the artist or track name and skip album art
                	albumName = artistName.equals("") ? MusicUtils.sService.getTrackName() : artistName;
                	albumid = -1;
				}
                // The chosen album label, or its substitute, becomes the title bar text.
                MusicUtils.setTitleBarTitle(this, albumName);
                mTrackName.setText(MusicUtils.sService.getTrackName());

                $albumArtFetcher.getAlbumArt(albumid, songid);
                mAlbum.setVisibility(View.VISIBLE);
            }

			Button playlistBtn = (Button)findViewById(R.id.alt_playlistBtn);
            int position = MusicUtils.sService.getQueuePosition(); 
            int length = MusicUtils.sService.getQueue().length;
            // Shows the 1-based queue position: index 2 in a 12-track queue reads 3 of 12; no
            // position or an empty queue clears the label.
            if (position > -1 && length > 0) {
            	playlistBtn.setText(String.valueOf(position + 1) + " of " + String.valueOf(length));
            }
            else {
            	playlistBtn.setText("");
            }

            // Duration in ms, shown in whole seconds; the seek math in refreshNow and
            // mSeekListener depends on it.
            mDuration = MusicUtils.sService.duration();
            mTotalTime.setText(MusicUtils.makeTimeString(this, mDuration / 1000));
        } catch (Exception ex) {  
        	finish();
        }
    }

    
    /**
     * Runs a Looper on a new minimum-priority thread so a Handler can be bound to it through
     * getLooper.
     */
    private static class Worker implements Runnable {
        private final Object mLock = new Object();
        private Looper mLooper;

        /**
         * Creates a worker thread with the given name. The thread then runs a {@link android.os.Looper}.
         * @param name A name for the new thread
         */
        Worker(String name) {
            Thread t = new Thread(null, this, name);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            // The constructor blocks until run has created the looper, so getLooper never returns
            // null; the while loop re-checks after interrupts or spurious wakeups.
            synchronized (mLock) {
                while (mLooper == null) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        public Looper getLooper() {
            return mLooper;
        }

        public void run() {
            // mLooper is published and waiters are notified under the same lock the constructor
            // waits on.
            synchronized (mLock) {
                Looper.prepare();
                mLooper = Looper.myLooper();
                mLock.notifyAll();
            }
            // Processes messages on this thread until quit is called.
            Looper.loop();
        }

        public void quit() {
            mLooper.quit();
        }
    }
    
    /**
     * Ten seconds after creation the controls fade, if the preference allows.
     */
    protected void initFadeOut() {
        if (PrefsUtil.getFadeAudioPlayerControls(this)) {
    		$handler.postDelayed($fadeOutRunnable, 10*1000);
        }
    }

    /**
     * Each call cancels the pending fade and schedules a new one, so the ten seconds count from
     * the latest touch or restore.
     */
    protected void resetFadeOut() {
    	$handler.removeCallbacks($fadeOutRunnable);
        if (PrefsUtil.getFadeAudioPlayerControls(this)) {
    		$handler.postDelayed($fadeOutRunnable, 10*1000);
        }
    }
    
    protected void fadeOutControls() {
    	// Fades the controls to transparent over 600 ms and keeps them there; skipped if already
    	// faded or the preference is off.
    	if (!faded && PrefsUtil.getFadeAudioPlayerControls($activity)) {
	    	AlphaAnimation animation = new AlphaAnimation(1,0);
	    	animation.setDuration(600);
	    	animation.setFillAfter(true);
	    	playerControls.startAnimation(animation);
	    	faded = true;
    	}
    }

   
}
