package dorrarix;

import android.app.Application;
import android.content.Context;

/**
 * Class provides a context to the rest of the app.
 * 
 */
public class DorrarixAppImpl extends Application {
	/** Context of the app **/
	protected static Context mContext;
	
	/** Instance of the DorrarixAppImpl **/
	protected static DorrarixAppImpl mApp;

	@Override
	public void onCreate() {
		mContext = getApplicationContext();
		mApp = this;
	}
	
	public static DorrarixAppImpl getApp() {
		return mApp;
	}
	
	/**
	 * Method returns application context
	 */
	public static Context getAppContext() {
		return mContext;
	}
	
}
