/*
 * Runs a stock horizontal SeekBar on a view turned on its side: measure and size calls swap width
 * and height, drawing is rotated a quarter turn, and touches set progress from the vertical
 * position. A wrapped stock listener forwards progress changes, while start and stop of tracking
 * are reported from onTouchEvent.
 */
package dorrarix.android.cs.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged bottom (0) to top (max). fromUser is true only for drags.
 */
public class VerticalSeekBar extends SeekBar {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener mListener;
	private boolean mTouching = false;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mListener = l;
		super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				mListener.onProgressChanged(VerticalSeekBar.this, progress, mTouching);
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The parent measured with the specs swapped, so its result is swapped back to give a tall
		// view.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		c.rotate(-90);
		// Rotating by -90 degrees sends the drawing above the view; shifting by the height brings
		// it back so progress 0 sits at the bottom.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mListener != null)
					mListener.onStartTrackingTouch(this);
			// Down falls through to here so the first touch also moves the thumb.
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Setting the flag around setProgress makes the wrapped listener report fromUser
				// true for this change only.
				mTouching = true;
				// With max 100 and height 400, a touch at y 100 gives 100 - 25 = 75; the top edge
				// gives the max.
				setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
				mTouching = false;
				if (event.getAction() == MotionEvent.ACTION_UP && mListener != null)
					mListener.onStopTrackingTouch(this);
				break;
		}
		return true;
	}
}
