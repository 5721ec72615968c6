/*
 * Configures a SlidingMenu as a left-side drawer and installs SlidingLeftMenuFragment into it
 * through the supplied FragmentManager. The owner passes its saved-state bundle to onCreate, which
 * either creates a new fragment or reuses the one the fragment manager restored.
 * onCreateOptionsMenu inflates the options menu and closes the drawer if it is open.
 */
package dorrarix.android.cs.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;

import dorrarix.cloudskipper.R;
import dorrarix.ui.slidemenu.SlidingMenuTouchMode;
import dorrarix.util.L;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingMenuHelper {

    public static final String TAG = "SlideMenuHelper";

    protected SlidingMenu mSlidingMenu;
    protected FragmentManager mFragementManager;
    
    protected MenuInflater mMenuInflater;
    protected SlidingLeftMenuFragment mLeftMenuFragment;
    

    public SlidingMenuHelper(SlidingMenu slidingMenu, FragmentManager fragmentManager, 
    		MenuInflater menuInflater) {
        mSlidingMenu = slidingMenu;
        mFragementManager = fragmentManager;
        mMenuInflater = menuInflater;

    }

    public void onCreate(Bundle bundle) {
        initSlidingMenu(bundle);
    }
   

    protected void initSlidingMenu(Bundle bundle) {
        mSlidingMenu.setSlidingEnabled(true);
        
        setLeftSlidingMenu(bundle);
       
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        mSlidingMenu.setBehindWidthRes(R.dimen.slidingmenu_width);
        mSlidingMenu.setFadeDegree(0.35f);
        // TOUCHMODE_MARGIN lets the drawer be dragged open only from the screen edge, which leaves
        // gestures on the content to its own views.
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mSlidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				L.d(TAG,"left menu open");
				
			}

		});
    }

    public void setTouchMode(SlidingMenuTouchMode mode) {
        mSlidingMenu.setTouchModeAbove(mode.getMode());
    }

    protected void setLeftSlidingMenu(Bundle bundle) {
        
    	// A null bundle means a fresh start, so a new fragment is committed. On recreation the
    	// fragment manager has restored the old one, so it is looked up by container id instead of
    	// being recreated. getLeftMenuFragment returns null if that lookup finds nothing.
    	if (bundle == null) {
            FragmentTransaction leftTransaction = mFragementManager.beginTransaction();
            mLeftMenuFragment = new SlidingLeftMenuFragment();
            leftTransaction.replace(R.id.menu_frame, mLeftMenuFragment);
            leftTransaction.commit();
        }
    	else {
            mLeftMenuFragment = (SlidingLeftMenuFragment) mFragementManager.findFragmentById(R.id.menu_frame);
        }
    }

    
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenuInflater.inflate(dorrarix.cloudskipper.R.menu.menu, menu);
        L.d(TAG,"menu");
        // Opening the options menu closes an open drawer; toggle is safe to use here because the
        // drawer is known to be showing.
        if (mSlidingMenu.isMenuShowing())
            mSlidingMenu.toggle();
        
        return true;
    }

    public SlidingLeftMenuFragment getLeftMenuFragment() {
        return mLeftMenuFragment;
    }

}
