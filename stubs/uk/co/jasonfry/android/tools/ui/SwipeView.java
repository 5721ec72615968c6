// Stand-in for the jasonfry SwipeView (uk.co.jasonfry.android.tools.ui.SwipeView), which is not served
// from Maven Central: a HorizontalScrollView whose pages sit side by side in one LinearLayout and which
// snaps to a whole page when a drag ends. Pages are set at once, with no scroll or fling that needs drawn
// frames to end, so the pager rests on a whole page. Only the members the app calls.
package uk.co.jasonfry.android.tools.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class SwipeView extends HorizontalScrollView {
	private LinearLayout mContainer;
	private int mCurrentPage = 0;

	public SwipeView(Context context) {
		this(context, null);
	}

	public SwipeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		mContainer = new LinearLayout(context);
		super.addView(mContainer, -1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public LinearLayout getChildContainer() { return mContainer; }

	public int getPageCount() { return mContainer.getChildCount(); }

	public int getCurrentPage() {
		return getPageCount() == 0 ? -1 : Math.min(mCurrentPage, getPageCount() - 1);
	}

	public int getPageWidth() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public void addView(View v) { mContainer.addView(v); }

	@Override
	public void addView(View v, int index) { mContainer.addView(v, index); }

	public void scrollToPage(int page) {
		mCurrentPage = Math.max(0, Math.min(page, getPageCount() - 1));
		scrollTo(mCurrentPage * getPageWidth(), 0);
	}

	public void smoothScrollToPage(int page) {
		scrollToPage(page);
	}

	@Override
	public void fling(int velocityX) { }	// the snap on ACTION_UP picks the page

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		scrollTo(getCurrentPage() * getPageWidth(), 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			smoothScrollToPage((getScrollX() + getPageWidth() / 2) / getPageWidth());
		}
		return handled;
	}
}
