package dorrarix.android.cs.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.widget.LinearLayout;

import dorrarix.android.cs.lists.BrowserViewActivity;
import dorrarix.android.cs.util.Util;
import dorrarix.android.cs.widgets.BasicWidget;

import java.util.ArrayList;
import java.util.List;

import uk.co.jasonfry.android.tools.ui.SwipeView;

/**
 * A container for switching between the navigation views used in Slidey
 */
public class BrowserSliderView extends SwipeView {
	/**
	 * Static, so every instance shares these values, and scaling in adjustSwipeAccuracy changes
	 * them for all of them.
	 */
	protected static int swipeMinDistance = 50;
	protected static int swipeMaxOffPath = 160;
	protected static int swipeThresholdVelocity = 50;

	protected ArrayList $items = null;
	protected LinearLayout $internalWrapper;
	protected GestureDetector $gestureDetector;
	protected Activity $activity;
	protected int $activeFeature = 0;
	protected int $addCount;
	protected Handler $addHandler;
	protected Runnable $addTask;

	public interface OnAddedToViewListener {
		void onAddedToView();
	}

	public interface onScrolledToNextListener {
		void onScrolledToNext();
	}

	public BrowserSliderView(Context context) {
		super(context);
	}

	public BrowserSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BrowserSliderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run before adjustSwipeAccuracy or addBrowserView, which read $activity. The receiver
	 * registered here is unregistered in onDestroy.
	 */
	public void initialize(Activity activity) {
		$activity = activity;
		
		IntentFilter f = new IntentFilter();
		f.addAction(BasicWidget.META_CHANGED);
		$activity.registerReceiver($playbackStatusListener, f);
	}

	protected void adjustSwipeAccuracy() {
		Display display = $activity.getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth(); 
		int height = display.getWidth(); 
		// Integer division truncates the factor. Width 720 gives 1 and leaves the value at 50;
		// width 1080 gives 2 and makes it 100; widths under 480 give 0 and zero the value.
		swipeMinDistance *= width / 480;   
		swipeThresholdVelocity *= width / 480;   
		swipeMaxOffPath *= height / 850; 
	}

	public BroadcastReceiver $playbackStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On each metachanged broadcast the lists are redrawn with invalidateViews, not
			// requeried.
			for (int i = 0; i < getPageCount(); i++) {
				getBrowserViewAt(i).invalidateList();
			}
		}
	};

	public void onResume() {
		for (int i = this.getPageCount() - 1; i >= 0; i--)
			this.getBrowserViewAt(i).onResume();
	}

	public void onDestroy() {
		Util.unregisterReceiverSafe($activity, $playbackStatusListener);
		if ($activity instanceof BrowserViewActivity)
			dorrarix.android.cs.lists.SlideyNavigationManager.onDestroy();
		else
			dorrarix.android.cs.SlideyNavigationManager.onDestroy();
		removeAllBrowserViews();
		if ($addHandler != null) $addHandler.removeCallbacks($addTask);
	}

	/**
	 * Bin all the activities in front of current index
	 */
	public void removeBrowserViewsInFronOfActive() {
		// -1 means there is no current page, so there is nothing to remove.
		if (this.getCurrentPage() == -1)
			return;
        
		// Walks from the end so that removing a child never shifts the index of a child still to
		// be visited.
		for (int i = this.getPageCount()  - 1; i > this.getCurrentPage(); i--) {
			this.getBrowserViewAt(i).onDestroy();
			this.getChildContainer().removeViewAt(i);
		}
	}

	/**
	 * Bin all the activities in the transition stack
	 */
	public void removeAllBrowserViews() {
		for (int i = this.getPageCount() - 1; i >= 0; i--) {
			this.getBrowserViewAt(i).onDestroy();
			this.getChildContainer().removeViewAt(i);
		}
		// -1 marks that no feature is active once the stack is empty.
		$activeFeature = -1;
	}


	/**
	 * A negative position appends. The listener fires once, after the child container measures
	 * wider than before the add. The container is checked every 20 ms with no limit on tries until
	 * onDestroy; $addCount only counts the retries.
	 */
	public void addBrowserView(View v, int position, final OnAddedToViewListener l) {
		final int displayWidth = $activity.getWindowManager().getDefaultDisplay().getWidth();
		// Width before the add. For example, 2 pages of width 480 give 960, and the listener waits
		// for a measured width above 960.
		final int startWidth = this.getPageCount() * this.getPageWidth();

		// reset handler count
		$addCount = 0;

		// if they passed an index then use it, otherwise append the view to the end of the stack
		if (position >= 0) {
			this.addBrowserView(v, position);
		}
		else {
			this.addBrowserView(v);
		}

		/** This is a hack to work around an Android reflow/measure issue by using a handler to delay till flipper sizes up */
		$addHandler = new Handler();
		$addTask = new Runnable() {
			public void run() {
				if (getChildContainer().getMeasuredWidth() > startWidth) {
					l.onAddedToView();
				}
				else {
					$addCount++;
					$addHandler.postDelayed($addTask, 20);
				}
			}
		};

		$addHandler.postDelayed($addTask, 1);
	}

	// handle case when position is not passed
	public void addBrowserView(View v, OnAddedToViewListener l) {
		this.addBrowserView(v, -1, l);
	}


	public void addBrowserView(View v, int position) {
		this.addView(v, position);
	}

	public void addBrowserView(View v) {
		this.addView(v);
	}

	public BrowserView getBrowserViewAt(int position) {
		return (BrowserView) this.getChildContainer().getChildAt(position);
	}

	public int getBrowserViewCount() {
		return getPageCount();
	}

	/**
	 * Returns null when there is no current page or the index is out of range.
	 */
	public BrowserView getCurrentBrowserView() {
		int cur = getCurrentPage();
		if (cur >= 0 && cur < this.getPageCount()) {
			BrowserView ba = getBrowserViewAt(cur);
			if (ba != null) {
				return ba;
			}
		}
		return null;
	}

	public int getSliderWidth() {
		return getMeasuredWidth();
	}

	/* For slider button navigation */

	public int gotoFirst() {
		this.scrollToPage(0);
		return this.getCurrentPage();
	}

	public int gotoLast() {
		this.scrollToPage(this.getPageCount() - 1);
		return this.getCurrentPage();
	}

	public int scrollToFirst() {
		this.smoothScrollToPage(0);
		return this.getCurrentPage();
	}

	public int scrollToLast() {
		this.smoothScrollToPage(this.getPageCount() - 1);
		return this.getCurrentPage();
	}

	public int scrollToNext() {
		this.smoothScrollToPage(this.getCurrentPage() + 1);
		return this.getCurrentPage();
	}

	public int scrollToPrev() {
		// Stops at page 0; nothing comes before the first page.
		if (this.getCurrentPage() > 0) {
			this.smoothScrollToPage(this.getCurrentPage() - 1);
		}
		return this.getCurrentPage();
	}
	
	public void scrollToBeginning() {
		this.scrollToPage(0);
	}

	
	/**
	 * One intent per page, in page order. Entries are null for views built by a BrowserView
	 * constructor that does not take an intent.
	 */
	public List<Intent> getViewStack() {
		List<Intent> stack = new ArrayList<Intent>();

		for (int i = 0; i < this.getPageCount(); i++) {
			stack.add( this.getBrowserViewAt(i).intent );
		}

		return stack;
	}
}
