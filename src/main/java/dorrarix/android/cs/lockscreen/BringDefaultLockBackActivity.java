/*
 * Undoes the lock-screen override: it clears the dismiss-keyguard and show-when-locked flags,
 * re-enables the keyguard through a KeyguardLock, and finishes inside onCreate, so it shows no
 * screen of its own.
 */
package dorrarix.android.cs.lockscreen;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

public class BringDefaultLockBackActivity extends Activity{

	@Override
	public void onCreate(Bundle icicle) {
		Log.d("cs","Creating BringDefaultLockBack");
		super.onCreate(icicle);
		// These flags are cleared before the keyguard is re-enabled, so this window no longer asks
		// to appear over the lock screen or to dismiss it.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		Log.d("cs","Reenabling keyguard");
	    KeyguardLock kl = ((KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("cs");
	    kl.reenableKeyguard();
		// Finishing here ends the activity before it is resumed, so no UI is shown.
		finish();

	}

}
