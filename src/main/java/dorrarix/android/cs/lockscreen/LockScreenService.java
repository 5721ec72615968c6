/*
 * Shows the lock screen activity each time the screen turns on, unless the preferences, a phone
 * call or a ringing alarm rule it out. The receivers and call listener registered in onCreate keep
 * the screenOn, inCall and alarmOn flags current, and the screen-on receiver calls startLock,
 * which weighs those flags against playback state and the preferences. Calls and alarms also
 * broadcast CLOSE_LOCK_SCREEN so that a lock screen already on top is closed. A screen-bright wake
 * lock lives in a static field shared by the whole process, and onDestroy removes the
 * registrations.
 */
package dorrarix.android.cs.lockscreen;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import dorrarix.android.cs.data.PrefsUtil;
import dorrarix.android.cs.util.MusicUtils;

import java.util.Date;

public class LockScreenService extends Service {

  /**
   * Sent by this service when a call or an alarm starts, asking the lock screen to close.
   */
  public static String CLOSE_LOCK_SCREEN = "dorrarix.intent.action.CLOSE_LOCK_SCREEN";
  /**
   * All of these alarm-start actions go into one filter in onCreate; only this first one is
   * followed by an ALARM_DONE broadcast, and a timer clears the others.
   */
  public static String FROYO_ALARM_ALERT = "com.android.deskclock.ALARM_ALERT";
  public static String PRE_FROYO_ALARM_ALERT = "com.android.alarmclock.ALARM_ALERT";
  public static String MOTO_ALARM_ALERT = "com.motorola.blur.alarmclock.ALARM_ALERT";
  public static String HTC1_ALARM_ALERT = "com.htc.android.worldclock.ALARM_ALERT";
  public static String HTC2_ALARM_ALERT = "com.htc.android.worldclock.AlarmAlert";
  public static String SAMSUNG_ALARM_ALERT = "com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT";
  public static String SAMSUNG2_ALARM_ALERT = "com.sec.android.app.clockpackage.alarm.AlarmAlert";
  
  /**
   * Lets the anonymous receivers send broadcasts and start the activity through this instance.
   */
  protected Service service;
  /**
   * While true, startLock shows nothing; only the call listener sets it.
   */
  protected boolean inCall = false;
  public static boolean screenOn = false;
  public static long lastShown = 0; // last time we showed the lockscreen
  /**
   * Static, so the process holds at most one lock through this field; it is null when none is
   * held.
   */
  private static PowerManager.WakeLock wakeLock = null;
  /**
   * Cached from the first context given to acquireWakeLock.
   */
  private static PowerManager powerManager;
  /**
   * Kept so that onDestroy can unregister this same listener with LISTEN_NONE.
   */
  private PhoneStateListener callListener;
  
  // this is record screen off and on event
  @Override
  public void onCreate() {
    super.onCreate();
    service = this;
    registerReceiver(screenOffReceiver,  new IntentFilter(Intent.ACTION_SCREEN_OFF));
    registerReceiver(screenOnReceiver,  new IntentFilter(Intent.ACTION_SCREEN_ON));
    IntentFilter alarmAlertFilter = new IntentFilter(FROYO_ALARM_ALERT);
    alarmAlertFilter.addAction(PRE_FROYO_ALARM_ALERT);
    alarmAlertFilter.addAction(MOTO_ALARM_ALERT);
    alarmAlertFilter.addAction(HTC1_ALARM_ALERT);
    alarmAlertFilter.addAction(HTC2_ALARM_ALERT);
    alarmAlertFilter.addAction(SAMSUNG_ALARM_ALERT);
    alarmAlertFilter.addAction(SAMSUNG2_ALARM_ALERT);
    registerReceiver(alarmAlertReceiver,  alarmAlertFilter);
    registerReceiver(alarmDoneReceiver,  new IntentFilter("com.android.deskclock.ALARM_DONE"));
    // listen for incoming calls so we don't show lockscreen
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
    // The assignment inside the call stores the listener that is actually registered.
    telephony.listen(callListener = new PhoneStateListener() {
      public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
          case TelephonyManager.CALL_STATE_IDLE:
            inCall = false;
            break;
          case TelephonyManager.CALL_STATE_RINGING:
            inCall = true;
            // if in call, close lock screen, app will reopen this if need be when it changes orientation
            sendBroadcast(new Intent(CLOSE_LOCK_SCREEN));
            break;
          case TelephonyManager.CALL_STATE_OFFHOOK:
            inCall = true;
            // if in call, close lock screen, app will reopen this if need be when it changes orientation
            sendBroadcast(new Intent(CLOSE_LOCK_SCREEN));
            break;
          default:
            inCall = false;
            break;
        }
      }
    }, PhoneStateListener.LISTEN_CALL_STATE);
  }
  
  public static void acquireWakeLock(Context ctx) {
    // Without this, a second call would overwrite the field and the earlier lock would stay held
    // with no way to release it.
    releaseWakeLock(); // have to verify their isn't already one held
    Log.d("lock", "acquiring lock");
    if (powerManager == null) {
      powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    }
    // While held, this keeps the screen on at full brightness so the lock screen stays visible.
    wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "cs");
    wakeLock.acquire();
  }
  
  public static void releaseWakeLock() {
    // Only a held lock is released and cleared; a lock that is not held stays in the field and the
    // call only logs.
    if (wakeLock != null && wakeLock.isHeld()) {
      Log.d("lock", "releasing wakelock");
      wakeLock.release();
      wakeLock = null;
    } else {
      Log.d("lock", "wakelock release skipped");
    }
  }

  BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      
      if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        Log.d("lock", "Screen OFF");
        screenOn = false;
      }
    }
  };
  BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      
      if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
        screenOn = true;
        Log.d("lock", "Screen ON");
        // This receiver is the only caller of startLock, so each screen-on event is one chance to
        // show the lock screen.
        startLock(context);
      }
    }
  };
  
  // prevent screen lock show when alarm is firing...
  private boolean alarmOn = false;
  /**
   * Any of the alarm actions sets alarmOn, which blocks startLock until alarmDoneReceiver or the
   * 5000 ms timer clears it.
   */
  BroadcastReceiver alarmAlertReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d("cs", "Closing lockscreen because alarm is ringing");
      service.sendBroadcast(new Intent(CLOSE_LOCK_SCREEN));
      alarmOn = true;
      if (!FROYO_ALARM_ALERT.equals(intent.getAction())) {
        // no alarm-done broadcast is expected for these actions,
        // so say the alarm isn't on anymore after a delay
        Handler h = new Handler();
        // The Handler binds to the thread running onReceive, which is the main thread for
        // receivers registered this way, so the reset runs there.
        h.postDelayed(new Runnable() {
          @Override
          public void run() {
            Log.d("cs", "setting alarm boolean to off after delay, must be < 2.3");
            alarmOn = false;
          }
        }, 5000);
      }
    }
  };
  /**
   * Registered only for the ALARM_DONE action, so it ends the block that FROYO_ALARM_ALERT
   * started.
   */
  BroadcastReceiver alarmDoneReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d("cs", "Alarm is done");
      alarmOn = false;
    }
  };
  
  @Override
  public IBinder onBind(Intent arg0) {
    return null;
  }

  private void startLock(Context context) {
    try {
      Date now = new Date();
      boolean showLock = false;
      boolean dontshowLock = false;
      boolean isPlaying = false;
      
      if (MusicUtils.sService != null && MusicUtils.sService.isPlaying()) {
        isPlaying = true;
      }
      
      // Worked cases: playing with only-when-playing on shows the lock screen; not playing with it
      // on sets dontshowLock below, which overrides getShowLockscreen; with it off,
      // getShowLockscreen alone decides.
      if (isPlaying && PrefsUtil.getShowLockOnlyWhenPlaying(context)) {
        showLock = true;
      } else if (PrefsUtil.getShowLockscreen(context)) {
        showLock = true;
      }
      
      if ((isPlaying == false) && (PrefsUtil.getShowLockOnlyWhenPlaying(context))) {
        dontshowLock = true;
      }
      
      if (showLock && !dontshowLock && !inCall && !alarmOn) {
        Log.d("cs", "Starting lock screen from service...");
        // startLock runs only after screenOn has been set true, so in practice a lock is acquired
        // only when none is held.
        if (screenOn == false || wakeLock == null) {
          acquireWakeLock(getApplicationContext());
        }
        // reuse the lock screen if it's already on top
        Intent i = new Intent(service, LockScreenActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_FROM_BACKGROUND);
        // Creation time handed to the activity; lastShown records the same value.
        i.putExtra("created", now.getTime());
        service.startActivity(i);
        lastShown = now.getTime();
      } else {
        Log.d("cs", "Skipped starting lock screen from service...");
      }
    } catch (RemoteException e) {
      Log.e("cs", "Problem getting player state");
      e.printStackTrace();
    }
  }
  
  @Override
  public void onDestroy() {
    try {
      unregisterReceiver(screenOffReceiver);
      unregisterReceiver(screenOnReceiver);
      unregisterReceiver(alarmAlertReceiver);
      unregisterReceiver(alarmDoneReceiver);
    } catch (IllegalArgumentException e) {
      Log.w("cs", "Cannot unregister receiver for lockscreen, never registered");
    }
    ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);
  }
}
