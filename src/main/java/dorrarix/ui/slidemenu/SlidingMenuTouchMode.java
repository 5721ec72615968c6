package dorrarix.ui.slidemenu;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Touch modes for opening the sliding menu, as SlidingMenu's TOUCHMODE_* values.
 */
public enum SlidingMenuTouchMode {
	MARGIN(SlidingMenu.TOUCHMODE_MARGIN);

	private final int mMode;

	SlidingMenuTouchMode(int mode) {
		mMode = mode;
	}

	public int getMode() {
		return mMode;
	}
}
