/*
 * Drives its repeat callbacks from a Runnable posted on the view: performLongClick stamps the
 * start time and posts it, the Runnable reports and re-posts itself every interval while the
 * button stays pressed, and onTouchEvent cancels it on release or cancel and sends the final
 * report.
 */
package dorrarix.android.cs;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An ImageButton that, once long-pressed, calls its RepeatListener every interval while held:
 * repcnt 0 on the press, then 1, 2, ..., and -1 on the release.
 */
public class RepeatingImageButton extends ImageButton {
    private long mStartTime;
    private int mRepeatCount;
    private long mInterval = 500;
    private RepeatListener mListener;

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLongClickable(true);
    }

    public void setRepeatListener(RepeatListener l, long interval) {
        mListener = l;
        mInterval = interval;
    }

    @Override
    public boolean performLongClick() {
        mStartTime = SystemClock.elapsedRealtime();
        mRepeatCount = 0;
        post(mRepeater);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // A zero start time means no long press is under way, so a plain tap's release sends no -1
        // report; resetting it afterwards keeps later taps from doing so.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mStartTime != 0) {
            removeCallbacks(mRepeater);
            doRepeat(true);
            mStartTime = 0;
        }
        return super.onTouchEvent(event);
    }

    private final Runnable mRepeater = new Runnable() {
        public void run() {
            doRepeat(false);
            if (isPressed()) postDelayed(this, mInterval);
        }
    };

    private void doRepeat(boolean last) {
        if (mListener != null) {
            // The post-increment hands out 0 first; with a 500 ms interval a 1.2 s hold reports
            // counts 0, 1 and 2 at about 0, 500 and 1000 ms, then -1 with a duration near 1200.
            mListener.onRepeat(this, SystemClock.elapsedRealtime() - mStartTime, last ? -1 : mRepeatCount++);
        }
    }

    public interface RepeatListener {
        /** @param duration ms since the press; @param repeatcount 0, 1, ..., or -1 on release */
        void onRepeat(View v, long duration, int repeatcount);
    }
}
