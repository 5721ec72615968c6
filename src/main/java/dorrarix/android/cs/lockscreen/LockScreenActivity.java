/*
 * Replaces the device keyguard with a full-screen activity that shows a clock, buttons for unlock,
 * flashlight, camera, ringer, mute and volume, and a mini music player. onCreate builds the whole
 * screen: window flags to appear over and dismiss the keyguard, a receiver for the close
 * broadcast, a clock task that reschedules itself, button listeners chosen by a long-click
 * preference, and a fling detector that unlocks. onResume takes LockScreenService's wake lock and
 * schedules its release after five seconds, plus a delayed re-add of the dismiss-keyguard flag;
 * onPause cancels both and clears the flag. onDestroy stops the clock, turns the flashlight off,
 * releases both wake locks and unregisters the receiver. Mute, the volume keys and the volume seek
 * listener all write STREAM_MUSIC through one AudioManager and share mIsMuted and the saved
 * volume.
 */
package dorrarix.android.cs.lockscreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import dorrarix.android.cs.data.PrefsUtil;
import dorrarix.android.cs.player.MiniPlayer;
import dorrarix.android.cs.util.CloudskipperUtil;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.android.flashlight.FlashLightFactory;
import dorrarix.android.flashlight.IFlashLight;
import dorrarix.cloudskipper.R;

import java.util.Date;

/**
 * Displays the lock screen
 */
public class LockScreenActivity extends ActionBarActivity {

    /**
     * Its lifecycle is driven from this activity: onStart, onStop, onPause and onDestroy each
     * forward to the matching MiniPlayer method.
     */
    protected MiniPlayer miniPlayer;
    protected ImageButton unlockBtn;
    protected ImageButton flashlightBtn;
    /**
     * Stays null when the factory returns none. In that case no listener is attached to
     * flashlightBtn, so toggleFlashLight never runs against a null flashlight.
     */
    protected IFlashLight flashlight;
    protected ImageButton cameraBtn;
    protected ImageButton ringerBtn;
    protected TextView mClockText;
    protected TextView mDateText;
    /**
     * Always the same object as this. It is set first in onCreate so the anonymous listeners and
     * receivers can call finish on it.
     */
    protected Activity activity;
    protected Handler clockHandler;
    protected Runnable clockTask;
    private AudioManager audioManager;
    /**
     * Screen-dim lock that is acquired when a flashlight toggle reports the light on and released
     * when it reports it off. It is separate from the lock LockScreenService manages.
     */
    protected PowerManager.WakeLock wakeLock;
    /**
     * Long extra "created" from the launching intent, or 0 when the extra is absent.
     */
    protected long created;

    protected ImageButton muteBtn;
    protected ImageButton mVolumeButton;

    /**
     * These start as raw numbers and are overwritten in onCreate with pixel values converted from
     * dp. Because they are static, the converted values are shared by every instance.
     */
    protected static int SWIPE_MIN_DISTANCE = 80;
    protected static int SWIPE_MAX_OFF_PATH = 150;
    protected static int SWIPE_THRESHOLD_VELOCITY = 80;

    private long mPosOverride = -1;
    /**
     * True while a finger is dragging the volume seek bar. onFling checks it and returns early, so
     * a drag can't unlock the screen.
     */
    private boolean mFromTouch = false;
    private long mLastSeekEventTime;
    /**
     * Set only by toggleMute and the volume-up key. volume holds the level saved at the moment of
     * muting.
     */
    protected boolean mIsMuted = false;
    protected int volume = 0;
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;

    private SeekBar.OnSeekBarChangeListener mVolumeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Resetting to 0 makes now minus 0 exceed 40, so the first progress change after a
            // touch always writes. For example, with now at 5000 the write happens; a later event
            // at 5020 gives 20 and is dropped.
            mLastSeekEventTime = 0;
            mFromTouch = true;
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            long now = SystemClock.elapsedRealtime();

            // Volume writes are throttled to at most one per 40 ms, so progress events arriving
            // closer together are dropped. FLAG_SHOW_UI shows the system volume panel.
            if ((now - mLastSeekEventTime) > 40) {
                mLastSeekEventTime = now;

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            mPosOverride = -1;
            mFromTouch = false;
        }

    };

    @Override
    public void onCreate(Bundle icicle) {
        Log.d("cs", "Creating LockScreen");
        activity = this;
        // The extra is read before super.onCreate and before any view exists.
        created = this.getIntent().getLongExtra("created", 0);
        super.onCreate(icicle);

        // With a density factor of 2, 80 dp becomes 160 px and 150 dp becomes 300 px, so a swipe
        // must cover the same density-independent distance on any screen.
        SWIPE_MIN_DISTANCE = CloudskipperUtil.dpToPx(this, 80);
        SWIPE_MAX_OFF_PATH = CloudskipperUtil.dpToPx(this, 150);
        SWIPE_THRESHOLD_VELOCITY = CloudskipperUtil.dpToPx(this, 80);

        // Tablets follow the sensor, phones stay in portrait
        boolean large = ((getBaseContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        // Only the size bits of screenLayout are compared. SMALL and NORMAL sizes therefore fall
        // to the portrait branch.
        boolean xlarge = ((getBaseContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

        if (large || xlarge) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Setup window display
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window win = getWindow();
        // FLAG_DISMISS_KEYGUARD removes a non-secure keyguard, and FLAG_SHOW_WHEN_LOCKED lets this
        // window draw above a secure one.
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        overridePendingTransition(R.anim.lock_fade_in, R.anim.lock_fade_out);

        // requestWindowFeature must run before setContentView, which is why all window setup comes
        // first.
        setContentView(R.layout.activity_lock_screen);

        /*
         * Listen for and react to the close lock screen broadcast
         */
        closeLockScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(LockScreenService.CLOSE_LOCK_SCREEN)) {
                    Log.i("lock", "Closing LockScreen instance");

                    activity.finish();
                }
            }
        };
        // The receiver is registered here and unregistered in onDestroy, so it lives exactly as
        // long as this instance.
        registerReceiver(closeLockScreenReceiver, new IntentFilter(LockScreenService.CLOSE_LOCK_SCREEN));


        /*
         * Setup Clock
         */
        final TextView mClockHours = (TextView) findViewById(R.id.clock_hours);
        final TextView mClockMins = (TextView) findViewById(R.id.clock_mins);
        mDateText = (TextView) findViewById(R.id.lock_date);
        clockHandler = new Handler();
        clockTask = new Runnable() {

            public void run() {

                Date d = new Date();
                long time = d.getTime();

                // The preference is checked on every tick, so a change shows at the next minute.
                // "kk" gives the hour as 01 to 24; "h" gives 1 to 12 with no leading zero.
                if (PrefsUtil.getUse24Hr(LockScreenActivity.this.activity)) {
                    mClockHours.setText(DateFormat.format("kk", time));
                } else {
                    mClockHours.setText(DateFormat.format("h", time));
                }

                mClockMins.setText(DateFormat.format(":mm", time));
                mDateText.setText(DateFormat.format("EEEE, MMMM d", time));

                //repeat but on whole minute
                long timeTilMinuteChange = 60000 - (d.getSeconds() * 1000);
                clockHandler.postDelayed(this, timeTilMinuteChange);

            }
        };
        // The first update runs as soon as the looper is free. The task then keeps rescheduling
        // itself until onDestroy removes it.
        clockHandler.post(clockTask);


        /*
         * Unlock button
         */
        unlockBtn = (ImageButton) findViewById(R.id.unlock_btn);

        // The preference is read once per creation. Each button gets either a long-click or a
        // click listener, never both, so a change applies only to the next instance.
        if (PrefsUtil.getLockScreenLongClick(this)) {
            unlockBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so no click event follows it.
                    unlockBtn.setImageResource(R.drawable.btn_unlock_pressed);
                    activity.finish();
                    return true;
                }
            });
        } else {
            unlockBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    unlockBtn.setImageResource(R.drawable.btn_unlock_pressed);
                    activity.finish();
                }
            });
        }

        /*
         * FlashLight setup
         */
        flashlight = FlashLightFactory.getFlashLight(activity);
        flashlightBtn = (ImageButton) findViewById(R.id.flashlight_btn);

        // Without a flashlight, only the image is set and no listener is attached.
        if (flashlight == null) {
            //show the no-flashlight image
            flashlightBtn.setImageResource(R.drawable.btn_flashlight_none);
        } else {
            flashlightBtn.setImageResource(R.drawable.btn_flashlight_off);

            // The flashlight follows the same long-click rule as the unlock button.
            if (PrefsUtil.getLockScreenLongClick(this)) {
                flashlightBtn.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        toggleFlashLight();
                        return true;
                    }
                });
            } else {
                flashlightBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleFlashLight();
                    }
                });
            }
        }

        /*
         * Camera setup
         */
        cameraBtn = (ImageButton) findViewById(R.id.camera_btn);

        if (PrefsUtil.getLockScreenLongClick(this)) {
            cameraBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    openCamera();
                    return true;
                }
            });
        } else {
            cameraBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openCamera();
                }
            });
        }

        /*
         * Ringer setup
         */
        ringerBtn = (ImageButton) findViewById(R.id.ringer_btn);

        if (PrefsUtil.getLockScreenLongClick(this)) {
            ringerBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    toggleRinger();
                    return true;
                }
            });
        } else {
            ringerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleRinger();
                }
            });
        }

        // mute setup
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        muteBtn = (ImageButton) findViewById(R.id.mute);

        // Mute always uses a plain click, whatever the long-click preference says.
        muteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMute();
            }
        });

        mVolumeButton = (ImageButton) findViewById(R.id.volume);
        mVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the current level again changes nothing except showing the volume panel,
                // through FLAG_SHOW_UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_SHOW_UI);
            }
        });

        // Makes the ringer icon match the current ringer mode before the user sees the screen.
        setRingerState();

        /*
         * Mini player setup, using the view from the layout
         */
        View view = findViewById(R.id.miniPlayer);
        miniPlayer = new MiniPlayer(activity, true, view);
        miniPlayer.showLockScreenView();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on but allows it to dim. Only toggleFlashLight
        // acquires it.
        final int WAKE_LOCK_FLAGS = PowerManager.SCREEN_DIM_WAKE_LOCK;

        // wake lock held while the flashlight is on
        wakeLock = powerManager.newWakeLock(WAKE_LOCK_FLAGS, "cs");

        final View touchView = findViewById(R.id.touchView);
        gestureDetector = new GestureDetector(new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        // Touches on touchView go to the gesture detector. Only onFling is overridden, so every
        // other gesture is ignored.
        touchView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });


    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {

            Log.d("radley", "onFling");

            // While the volume bar is being dragged, a fling is consumed without checking for an
            // unlock.
            if (mFromTouch) {
                return true;
            }

            try {
                // a fast horizontal swipe to the right unlocks
                if (!(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                        && e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    activity.finish();
                }
            } catch (Exception e) {

            }
            // The result is false whether or not the activity finished. Any exception thrown by
            // the test is swallowed and leaves the screen in place.
            return false;
        }
    }

    @Override
    public void onStart() {
        Log.d("lock", "Starting LockScreen");
        miniPlayer.onStart();
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d("cs", "Stopping LockScreen");
        miniPlayer.onStop();
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("cs", "handling down key: " + keyCode);
        boolean handled = false;
        switch (keyCode) {
            // Raising the volume always clears the mute flag and icon, even if the level was 0.
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                muteBtn.setImageResource(R.drawable.ic_lockscreen_mute);
                mIsMuted = false;
                handled = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:

                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

                // If the volume reached zero, display an updated
                // mute icon:
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    muteBtn.setImageResource(R.drawable.ic_lockscreen_mute_on);
                }
                handled = true;
                break;
            default:
                // Keys other than the two volume keys get default handling.
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;
    }

    /**
     * Changes brightness for this window only. The value goes directly into screenBrightness,
     * where 0 to 1 sets a level and a negative value defers to the system setting.
     */
    public void setBright(float value) {
        Window mywindow = getWindow();
        WindowManager.LayoutParams lp = mywindow.getAttributes();
        lp.screenBrightness = value;
        mywindow.setAttributes(lp);
    }

    /**
     * Left empty so the back key cannot dismiss the lock screen.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    /*
     * Broadcast receiver for the close lock screen event
     **/
    BroadcastReceiver closeLockScreenReceiver;

    /**
     * Shows the pressed image first, then launches the camera 100 ms later and finishes the lock
     * screen. FLAG_ACTIVITY_NEW_TASK lets the capture activity start in its own task.
     */
    protected void openCamera() {

        cameraBtn.setImageResource(R.drawable.btn_camera_pressed);

        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(i);
                activity.finish();

            }
        }, 100);
    }

    /**
     * The image is first flipped to the expected new state. After 100 ms, the boolean returned by
     * toggle, which is read as "now on", sets the final image and decides whether the dim wake
     * lock is acquired or released.
     */
    protected void toggleFlashLight() {
        //need to reset the toggled state
        if (flashlight.isOn()) {
            flashlightBtn.setImageResource(R.drawable.btn_flashlight_off);
        } else {
            flashlightBtn.setImageResource(R.drawable.btn_flashlight_on);
        }


        Log.d("cs", "switched flashllight state");

        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (flashlight.toggle()) {
                    Log.d("cs", "toggled flashlight");
                    //need to reset the toggled state
                    flashlightBtn.setImageResource(R.drawable.btn_flashlight_on);

                    //keep the device awake while the flashlight is on
                    wakeLock.acquire();
                } else {
                    //need to reset the toggled state
                    flashlightBtn.setImageResource(R.drawable.btn_flashlight_off);

                    // Release happens only when the lock is held, so a toggle to off without a
                    // prior acquire does not touch the lock.
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }
        }, 100);
    }

    /**
     * For example, at volume 9 a tap saves 9 and sets the stream to 0; the next tap restores 9.
     * Each write shows the system volume panel.
     */
    protected void toggleMute() {
        // volume is written only when muting, so unmuting restores the level saved at that moment.
        // Volume up also clears mIsMuted; volume down only changes the icon.
        if (mIsMuted) {
            mIsMuted = false;
            muteBtn.setImageResource(R.drawable.ic_lockscreen_mute);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        } else {
            mIsMuted = true;
            volume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            muteBtn.setImageResource(R.drawable.ic_lockscreen_mute_on);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);

        }
    }

    /**
     * Silent and vibrate both move to normal, and normal moves to vibrate, so this button never
     * selects silent mode.
     */
    protected void toggleRinger() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT || am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            //change the icon
            ringerBtn.setImageResource(R.drawable.btn_ringer_on);

            //set the ringer to on
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        } else {

            //set the ringer to vib
            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

            //change the icon
            ringerBtn.setImageResource(R.drawable.btn_ringer_vib);

        }
    }

    /**
     * Silent mode shares the vibrate icon, because toggleRinger treats the two the same way.
     */
    protected void setRingerState() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT || am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            ringerBtn.setImageResource(R.drawable.btn_ringer_vib);
        } else {
            ringerBtn.setImageResource(R.drawable.btn_ringer_on);
        }

    }

    //suppress search on this screen
    @Override
    public boolean onSearchRequested() {
        // Returning true reports the request as handled without starting any search.
        return true;
    }

    /**
     * Non-null only between onResume and onPause. onPause uses that to decide whether to cancel
     * the timer and release the service's wake lock.
     */
    private Handler wakeHandler;
    private Runnable wakeOffTask = new Runnable() {

        @Override
        public void run() {
            // Runs five seconds after onResume, unless onPause removes it first.
            LockScreenService.releaseWakeLock();

        }
    };

    private Handler dismissHandler;
    /**
     * Reverses the clearFlags call in onPause, 500 ms after each resume.
     */
    private Runnable dismissRunnable = new Runnable() {

        @Override
        public void run() {
            /**
             * Add the dismiss keyguard flag again
             * once our lock screen shows
             */
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Log.d("lock", "Resuming LockScreen");

        // Acquired on every resume. It is released by wakeOffTask after 5000 ms, by onPause, or by
        // onDestroy, whichever comes first.
        LockScreenService.acquireWakeLock(this);

        // Static flag on the service, set here each time the lock screen resumes.
        LockScreenService.screenOn = true;

        /**
         * Add the dismiss keyguard flag again
         * shortly after our lock screen shows
         */
        dismissHandler = new Handler();
        dismissHandler.postDelayed(dismissRunnable, 500);

        //five second timer to release the wake lock used for turning the screen ON
        wakeHandler = new Handler();
        wakeHandler.postDelayed(wakeOffTask, 5000);
    }

    @Override
    public void onRestart() {
        Log.d("cs", "Restarting LockScreen");
        super.onRestart();
    }

    @Override
    public void onPause() {
        Log.d("lock", "Pausing LockScreen");

        // The check skips the cancel and release when onPause runs without a matching onResume.
        if (wakeHandler != null) {
            wakeHandler.removeCallbacks(wakeOffTask);
            wakeHandler = null;
            //make sure the wake lock is fully released
            LockScreenService.releaseWakeLock();
        }

        overridePendingTransition(R.anim.lock_fade_in, R.anim.lock_fade_out);

        miniPlayer.onPause();
        // The dismiss flag stays off while paused, until dismissRunnable adds it back after the
        // next resume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // dismissHandler is set in onResume, which always runs before onPause; removing the
        // callback keeps the flag from coming back while paused.
        dismissHandler.removeCallbacks(dismissRunnable);
        dismissHandler = null;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d("cs", "Destroying LockScreen");
        // The service's wake lock is released again here, covering a destroy that follows a resume
        // before the five-second timer has run.
        LockScreenService.releaseWakeLock();
        MusicUtils.unbindFromService(this);

        try {
            if (clockHandler != null) {
                // Stops the self-rescheduling clock task so the activity's views are not updated
                // after destroy.
                clockHandler.removeCallbacks(clockTask);
            }
        } catch (Exception e) {
            //ignored
        }

        // Turns the light off so it does not stay lit once the lock screen is gone.
        if (flashlight != null && flashlight.isOn()) {
            flashlight.toggle();
        }

        // The dim lock is released only if a flashlight toggle left it held.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        miniPlayer.onDestroy();

        // Pairs with the registerReceiver call in onCreate.
        CloudskipperUtil.unregisterReceiverSafe(activity, closeLockScreenReceiver);

        super.onDestroy();
    }

}
