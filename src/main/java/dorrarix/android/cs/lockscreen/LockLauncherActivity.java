/*
 * Shows the lock-screen layout over the keyguard and controls when LockScreenService's wake lock
 * is let go. onResume posts a task that releases it after five seconds. onPause cancels that task
 * and releases the lock at once, and onDestroy releases it again. The lock is therefore held only
 * while the screen stays in front, for at most five seconds.
 */
package dorrarix.android.cs.lockscreen;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import dorrarix.cloudskipper.R;

public class LockLauncherActivity extends Activity {
	private Handler wakeHandler;
	private PowerManager powerManager;

	/**
	 * Posted with a delay in onResume and removed in onPause, so it only runs if the activity
	 * stays resumed for the full delay.
	 */
	private Runnable wakeOffTask = new Runnable() {
		@Override
		public void run() {
			LockScreenService.releaseWakeLock();
		}};

	@Override
		public void onCreate(Bundle icicle) {
			Log.d("lock","create");
			super.onCreate(icicle);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// These flags let this window appear above the lock screen and dismiss a keyguard that
			// is not secure.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			setContentView(R.layout.activity_lock_screen);
		} 

	@Override
		public void onResume() {
			Log.d("lock","resume");
			super.onResume();		

			// release the wake lock after five seconds on screen
			wakeHandler = new Handler();
			wakeHandler.postDelayed(wakeOffTask, 5000);

		}

	@Override
		public void onPause() {
			Log.d("lock","pause");
			// Removing the task before dropping the handler stops it from running after pause;
			// this step depends on onResume having created wakeHandler.
			wakeHandler.removeCallbacks(wakeOffTask);
			wakeHandler = null;
			LockScreenService.releaseWakeLock();
			super.onPause();
		}

	@Override
		public void onDestroy() {
			LockScreenService.releaseWakeLock();
			super.onDestroy();
		}
	/**
	 * Sets this window's brightness; per WindowManager.LayoutParams, 0 to 1 sets a level and a
	 * negative value uses the system default.
	 */
	public void setBright(float value)
	{
		Window mywindow = getWindow();
		WindowManager.LayoutParams lp = mywindow.getAttributes();
		lp.screenBrightness =  value;
		mywindow.setAttributes(lp);
	}

}
