// Stand-in for the SlidingMenu library view (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which is
// not served from Maven Central: a left drawer (the "behind" view) under the content (the "above" view),
// with the members the app calls. The drawer opens by toggle() or by a drag from the left margin.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;

	public interface OnOpenListener {
		void onOpen();
	}

	private View mMenu, mContent;
	private boolean mEnabled = true, mShowing;
	private int mBehindWidth;
	private float mFade, mDownX = -1, mDownY;
	private OnOpenListener mOpenListener;

	public SlidingMenu(Context context) {
		super(context);
		mBehindWidth = context.getResources().getDisplayMetrics().widthPixels * 4 / 5;
	}

	public void setMenu(View v) {
		if (mMenu != null) removeView(mMenu);
		mMenu = v;
		addView(v, 0, new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		v.setVisibility(mShowing ? VISIBLE : INVISIBLE);
	}

	public void setContent(View v) {
		if (mContent != null) removeView(mContent);
		mContent = v;
		addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setSlidingEnabled(boolean b) { mEnabled = b; }
	public void setMode(int mode) { }	// only LEFT is offered
	public void setFadeDegree(float f) { mFade = f; }
	public void setTouchModeAbove(int i) { }	// only TOUCHMODE_MARGIN is offered
	public void setOnOpenListener(OnOpenListener l) { mOpenListener = l; }
	public boolean isMenuShowing() { return mShowing; }

	public void setBehindWidthRes(int res) {
		mBehindWidth = getResources().getDimensionPixelSize(res);
		if (mMenu != null) mMenu.getLayoutParams().width = mBehindWidth;
		requestLayout();
	}

	public void toggle() {
		mShowing = !mShowing;
		if (mMenu != null) {
			mMenu.setVisibility(mShowing ? VISIBLE : INVISIBLE);
			mMenu.setAlpha(1f);
		}
		if (mContent != null) mContent.setTranslationX(mShowing ? mBehindWidth : 0);
		if (mShowing && mOpenListener != null) mOpenListener.onOpen();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mEnabled) return false;
		float margin = 24 * getResources().getDisplayMetrics().density;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// closed: a drag may start at the left margin; open: a touch on the shifted content closes the menu
			mDownX = (mShowing ? ev.getX() >= mBehindWidth : ev.getX() < margin) ? ev.getX() : -1;
			mDownY = ev.getY();
			return mShowing && mDownX >= 0;
		}
		// a drag from the margin is taken once it passes the touch slop, mostly sideways, before the content scrolls
		float dx = ev.getX() - mDownX;
		return mDownX >= 0 && !mShowing && dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && dx > Math.abs(ev.getY() - mDownY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDownX < 0) return false;
		if (ev.getAction() == MotionEvent.ACTION_MOVE && mMenu != null && !mShowing) {
			// the menu fades in as the drag grows
			mMenu.setVisibility(VISIBLE);
			mMenu.setAlpha(1f - mFade * Math.max(0f, 1f - (ev.getX() - mDownX) / mBehindWidth));
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (mShowing || ev.getX() - mDownX > mBehindWidth / 3) toggle();
			else if (mMenu != null) mMenu.setVisibility(INVISIBLE);
			mDownX = -1;
		}
		return true;
	}
}
