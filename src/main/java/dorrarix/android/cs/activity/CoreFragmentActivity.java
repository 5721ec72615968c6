/*
 * Wraps every screen's layout in a SlidingMenu: onCreate builds the menu, and both setContentView
 * forms route the layout into it and install the menu as the real content, so subclasses must call
 * setContentView after super.onCreate. A receiver registered in onCreate and removed in onDestroy
 * calls the subclass's applyPrimeChanges on each PRIME_STATE_CHANGED broadcast.
 */
package dorrarix.android.cs.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import dorrarix.android.cs.util.CloudskipperUtil;
import dorrarix.cloudskipper.R;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Base of the app's screens: support action bar and fragments, a left sliding menu whose behind view
 * holds the FrameLayout menu_frame, and applyPrimeChanges() whenever the prime state changes.
 */
public abstract class CoreFragmentActivity extends ActionBarActivity {

	/** CloudSkipperIAPHelper.PRIME_STATE_CHANGED */
	public static final String PRIME_STATE_CHANGED = "dorrarix.android.cs.PRIME_STATE_CHANGED";

	protected Activity mActivity;
	protected SlidingMenu mSlidingMenu;

	protected BroadcastReceiver mPrimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			applyPrimeChanges();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mActivity = this;
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setMenu(View.inflate(this, R.layout.menu_frame, null));
		registerReceiver(mPrimeReceiver, new IntentFilter(PRIME_STATE_CHANGED));
	}

	// The screen's layout becomes the content above the sliding menu.
	@Override
	public void setContentView(int layoutResID) {
		// Inflating against the menu with attach false gives the layout the menu's layout
		// parameters without adding it; the View form then places it.
		setContentView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	@Override
	public void setContentView(View v) {
		mSlidingMenu.setContent(v);
		// The activity's window holds the sliding menu, with the given view as its content.
		super.setContentView(mSlidingMenu);
	}

	@Override
	protected void onDestroy() {
		CloudskipperUtil.unregisterReceiverSafe(this, mPrimeReceiver);
		super.onDestroy();
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void closeSideMenu() {
		// Toggles only when the menu is open, so this never opens it.
		if (mSlidingMenu.isMenuShowing()) mSlidingMenu.toggle();
	}

	public void onSettingsClick() {
		startActivity(new Intent(this, PrefsActivity.class));
	}

	public abstract void applyPrimeChanges();

	public void sendFeedback() {
	}

	protected void onNewsClick() {
	}

	protected void onSiteClick() {
	}

	protected void onStoreClick() {
	}

	protected void onRateAppClick() {
	}
}
