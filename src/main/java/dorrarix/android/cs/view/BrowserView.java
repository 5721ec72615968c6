package dorrarix.android.cs.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import dorrarix.android.cs.util.MusicUtils;
import dorrarix.android.cs.data.PrefsUtil;
import dorrarix.android.cs.lists.BrowserViewActivity;
import dorrarix.cloudskipper.R;

// BrowserViews are the controllers which populate and control the BrowserSliderView
public class BrowserView extends FrameLayout implements View.OnTouchListener, View.OnLongClickListener {
	
	protected LinearLayout $titleBarView;
	protected FrameLayout $albumView;
	protected Activity mActivity;
	protected ListView mList;
	protected Bundle $params;	
	protected Cursor mItemCursor;
	protected LinearLayout mView;
	protected boolean $delayOnCreate = false;
	protected boolean $skipSuper = false;			// when set, the base onCreate body is skipped
	protected LinearLayout $playShuffleAll;
	protected long $lastClickTime = 0;
	protected String mTitle;
	
	// delayed loading of track info on transition in
	protected Handler $cursorHandler;
	protected int $cursorTryCount = 0;
	protected boolean $cursorChanged = false;
	protected Runnable $cursorNullTask;	

	public Intent intent;
	
	public BrowserView(Context context) {

		super(context);
	}

	public BrowserView(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	/**
	 * onCreate runs inside the constructor. A subclass override therefore runs before the
	 * subclass's own field initializers.
	 */
	public BrowserView(Activity activity) {
		super(activity);
		this.mActivity = activity;
		onCreate(null);
	}
	
	/**
	 * intent must be non-null. $delayOnCreate is set before onCreate so that an override can read
	 * it.
	 */
	public BrowserView(Activity activity, Intent intent, boolean delayOnCreate) {
		super(activity);
		this.mActivity = activity;
		this.$delayOnCreate = delayOnCreate;
        this.intent = intent;
		onCreate(intent.getExtras());
	}
	
	public BrowserView(Activity activity, Intent intent) {
		this(activity, intent, false);
	}

	public BrowserView(Activity activity, Bundle params) {
		super(activity);
		this.mActivity = activity;
		onCreate(params);
	}


	/**
	 * Builds mView, $titleBarView and mList. showFwdArrow, setTitleBarTitle and invalidateList all
	 * assume these exist.
	 */
	public void onCreate(Bundle params) {
		if ($skipSuper) return;							// subclasses re-running onCreate through delayedOnCreate skip the base layout setup
		this.$params = params;

		Display display = mActivity.getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth(); 
		
		mView = (LinearLayout) View.inflate(getContext(), R.layout.browser_view, null);		
		// Each page is pinned to the full display width, so one page fills one screen of the
		// slider.
		mView.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.FILL_PARENT));
		$titleBarView = (LinearLayout) mView.findViewById(R.id.titlebar);
		
		mList = (ListView) mView.findViewById(R.id.list);
		// Single choice lets one row stay highlighted as the selection.
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		addView(mView);
		
		addTitleInteraction();
	}
	
	public void showFwdArrow(Boolean show) {
		ImageView fwdArrow = (ImageView) $titleBarView.findViewById(R.id.fwdArrow);
			if (show) {
				fwdArrow.setVisibility(View.VISIBLE);
			}
			else {
				fwdArrow.setVisibility(View.INVISIBLE);
			}
	}
	
	public void onDestroy() {
		if ($cursorHandler != null) $cursorHandler.removeCallbacks($cursorNullTask);
	}
	
	public void onResume() {

	}

	/**
	 * Subclasses have this deferred not synchronous
	 */
	public void delayedOnCreate() {
		// $skipSuper stops the base body from inflating a second layout. The override runs again
		// with the $params stored on the first pass.
		$delayOnCreate = false;
		$skipSuper = true;
		onCreate($params);
	}
	
	public void showCurrentTitle() {
		setTitleBarTitle(mTitle);
	}

	protected void setTitleBarTitle(String title) {
		TextView titleView = (TextView) $titleBarView.findViewById(R.id.title);
		if (PrefsUtil.getShowTitleBar(mActivity)) {
			titleView.setText(title);
			titleView.setSelected(true);
			$titleBarView.setVisibility(View.VISIBLE);
		}
		else {
			$titleBarView.setVisibility(View.GONE);
		}
		// The activity title is cleared whether or not the title bar is shown.
		mActivity.setTitle(null);
	}

	/* Titlebar selection */
	public boolean onLongClick(View v) {			// these aren't needed
		return false;
	}
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	public void addTitleInteraction() {
		// touching the titlebar jumps the list back to the top
	    $titleBarView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            mList.setSelectionAfterHeaderView();
	            // Returning true consumes every touch event on the title bar, so down, move and up
	            // each jump the list to the top.
	            return true;
	        }
	    });
	}
	
	public void scrollToAndPlaySelection(long audioId) {
		scrollToAndPlaySelection(audioId, true);
	}
	
	public void scrollToSelection(long audioId) {
			scrollToAndPlaySelection(audioId, false);
	}
	
	
	/**
	 * Polls until mItemCursor is non-null: the first check comes after 500 ms, then one every 20
	 * ms with no limit until onDestroy. If audioId is not in the list, nothing is selected or
	 * played. Each call cancels the previous call's polling and replaces the handler and task fields.
	 */
	public void scrollToAndPlaySelection(final long audioId, final boolean autoplay) {
		
		if ($cursorHandler != null) $cursorHandler.removeCallbacks($cursorNullTask);
		$cursorHandler = new Handler();
		$cursorNullTask = new Runnable() {
			public void run() {
				if (mItemCursor != null) {					
					Log.d("cs", "got cursor after " + $cursorTryCount + " tries");
					long[] list = MusicUtils.getSongListForCursor(mItemCursor);
					int selectIndex = -1;
					
					// The first matching row wins.
					for (int i = 0; i < list.length; i++) {
						 if (list[i] == audioId) {
							 selectIndex = i;
							 break;
						 }
					}
					
					if (selectIndex >= 0) {
						BrowserView.this.mList.setSelectionFromTop(selectIndex, 0);
						if (autoplay == true) {
							MusicUtils.playAll(mActivity, list, selectIndex);
							// The play stack is recorded only after playback of this list has
							// started, by the navigator that shows this pane.
							if (mActivity instanceof BrowserViewActivity)
								dorrarix.android.cs.lists.SlideyNavigationManager.setPlayStack();
							else
								dorrarix.android.cs.SlideyNavigationManager.setPlayStack();
						}
					}
					
				}
				else {
					$cursorTryCount++;
					$cursorHandler.postDelayed($cursorNullTask, 20);
				}
			};
		};
		// the first check is delayed to give the cursor time to load
		$cursorHandler.postDelayed($cursorNullTask, 500);
	}

	
	public void invalidateList() {
		mList.invalidateViews();
	}

	/**
	 * Called when the user long-clicks on someView
	 */
	public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfoIn) {}
	/**
	 * Called when the user selects a contextmenu item
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {return false;}
	
}
