/*
 * Static Android helpers built on dorrarix.util.Util: reading a stream into text, network and
 * device queries, dp conversion, comparing intents, and handling receivers, orientation and
 * centered toasts. The methods share no state and work only from the Context, Activity or Intent
 * passed in. The Activity-based makeToast overloads post to the UI thread, while the Context
 * overloads show the toast on the calling thread.
 */
package dorrarix.android.cs.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Set;

public class Util extends dorrarix.util.Util {

	/**
	 * Adds a newline after every line, so any non-empty result ends in one. An IOException stops
	 * reading and returns what was read so far. The stream is left open for the caller.
	 */
	public static String convertToString(InputStream is) {

		StringBuffer sb = new StringBuffer();
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		try {
			for (String line; (line = r.readLine()) != null;) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {

		}
		return sb.toString();
	}

	/**
	 * Returns the first non-loopback address in enumeration order, which may be IPv4 or IPv6.
	 * Returns null when only loopback addresses exist or the interfaces can't be listed.
	 */
	public static String getLocalIpAddress() {
		try {
			for ( Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for ( Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if ( !inetAddress.isLoopbackAddress() ) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * True for any active network, whatever its type or state. isWifiActive also requires the
	 * CONNECTED state.
	 */
	public static Boolean isWifiEnabled(Context ctx) {
		NetworkInfo activeNetwork = getNetworkInfo(ctx);
		return activeNetwork != null ? true : false;
	}

	public static NetworkInfo getNetworkInfo(Context ctx) {
		ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connMgr.getActiveNetworkInfo();
	}

	/**
	 * A network that is still CONNECTING, or any state other than CONNECTED, yields false.
	 */
	public static Boolean isWifiActive(Context ctx) {
		Boolean isActive = false;
		NetworkInfo activeNetwork = getNetworkInfo(ctx);
		if (activeNetwork != null) {
			Log.d("cs", "Network state: " + activeNetwork.getState().toString());
			if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
				isActive = true;
			}
		} else {
			Log.d("cs", "Wifi is not enabled");
		}
		return isActive;
	}

	/**
	 * Reads the ro.serialno system property by reflection, since SystemProperties is not in the
	 * public SDK. Any reflection failure propagates as the declared Exception.
	 */
	public static String getDeviceSerial() throws Exception {
		Class<?> c = Class.forName("android.os.SystemProperties");
		Method get = c.getMethod("get", String.class);

		String serial = (String) (get.invoke(c, "ro.serialno"));
		return serial;
	}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel. For example, 3 dp at density 1.5
	 * gives 4.5 + 0.5 = 5.0, which becomes 5.
	 */
	public static int dpToPx(Context ctx, int dp) {
		float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * Both intents must be non-null. The check runs one way: each key of in1 with a non-null value
	 * must also be in in2 with the same text. Keys found only in in2 are never checked, so in2 may
	 * carry more extras and still match.
	 */
	public static boolean areIntentsTheSame(Intent in1, Intent in2) {
		boolean isTheSame = false;
		if (TextUtils.equals(in1.getAction(), in2.getAction())) {
			isTheSame = true;
			Bundle b1 = in1.getExtras();
			Bundle b2 = in2.getExtras();
			if(b1==null && b2!=null ){
				isTheSame = false;
			}else if (b1 != null && b2==null){
				isTheSame = false;
			}else if (b1 != null && b2 != null) {
				Set<String> keys = b1.keySet();				
				for (String key : keys) {
					if(key!=null && b1.get(key)!=null){
						// b1 contains a key that b2 doesnt, so the intents are different
						if(!b2.containsKey(key)) {
							isTheSame = false;
							break;
						}else{
							// the key exists in both, compare values
							String val1 = b1.get(key).toString();
							String val2 = b2.get(key).toString();
							if(!val1.equals(val2)){
								isTheSame = false;
								break;
							}
						}
					}					
				}
			}
		}
		return isTheSame;
	}	
	
	public static void unregisterReceiverSafe(Activity activity, BroadcastReceiver receiver){
		try{
			activity.unregisterReceiver(receiver);			
		}catch(IllegalArgumentException e){
			// this indicates unregisterReceiver already happened, so ignore
		}		
	}
	
	/**
	 * Any orientation other than landscape, such as square or undefined, locks to portrait.
	 */
	public static void lockOrientation(Activity activity){
		Configuration config = activity.getResources().getConfiguration();
		int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
			screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		Log.d("cs", "Orientation locked " + screenOrientation );
		activity.setRequestedOrientation(screenOrientation);
	}
	
	/**
	 * Hands rotation back to the sensor, not to the activity's manifest setting.
	 */
	public static void unlockOrientation(Activity activity){
		activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	// Useful method to ensure toasts happen on the UI (main) thread
	public static void makeToast(final Activity activity, int resIdOfMsg, final int displayLength){
		// The Activity type of the argument picks the Activity/String overload, which posts to the
		// UI thread. The string itself is resolved on the calling thread.
		String msg = activity.getString(resIdOfMsg);
		Util.makeToast(activity, msg, displayLength);
	}    
	
	/**
	 * Chosen only when the argument's static type is Context. The toast is shown on the calling
	 * thread, which must have a Looper, as Toast requires.
	 */
	public static void makeToast(Context ctx, int resIdOfMsg, final int displayLength){
		String msg = ctx.getString(resIdOfMsg);
		makeToast(ctx, msg, displayLength);		
	}	
	
	public static void makeToast(Context ctx, String msg, final int displayLength){
		Toast toastView = Toast.makeText(ctx, msg, displayLength);
		toastView.setGravity(Gravity.CENTER, 0, 0);
		toastView.show();		
	}	
	
	/**
	 * runOnUiThread runs the toast at once when already on the UI thread and otherwise queues it.
	 */
	public static void makeToast(final Activity activity, final String msg, final int displayLength){
		activity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						Toast toastView = Toast.makeText(activity, msg, displayLength);
						toastView.setGravity(Gravity.CENTER, 0, 0);
						toastView.show();
					}
				});
	}

	/**
	 * Stricter than areIntentsTheSame. Besides matching actions, the bundles need equal sizes, and
	 * every key of in1 must map to non-null, equal values in both. Equal sizes plus every key
	 * found means the key sets match. A key mapped to null in both bundles still makes the intents
	 * differ.
	 */
	public static boolean areIntentsEqual(Intent in1, Intent in2) {
		boolean wereIntentsEqual = false;
		// Two null intents are equal; one null intent differs from any other.
		if (in1 == null || in2 == null) {
			wereIntentsEqual = in1 == in2;
		} else if (!TextUtils.equals(in1.getAction(), in2.getAction())) {
			wereIntentsEqual = false;
		} else {
			Bundle b1 = in1.getExtras();
			Bundle b2 = in2.getExtras();

			if (b1 == null && b2 == null) {
				wereIntentsEqual = true;

			} else if (b1 == null) {
				wereIntentsEqual = false;
			} else if (b2 == null) {
				wereIntentsEqual = false;
			} else {

				// Equal number of key/value pairs. They could still different though
				if (b1.size() == b2.size()) {
					wereIntentsEqual = true;
					Set<String> keys = b1.keySet();

					// Iterate through all extras
					for (String key : keys) {

						Object obj1 = b1.get(key);
						Object obj2 = b2.get(key);

						// the key has no value in b1 or b2, so they differ
						if (obj1 == null || obj2 == null) {
							wereIntentsEqual = false;
							break;
						}

						// Now get the type and compare the values
						Class objClass = obj1.getClass();

						// Chooses the comparison by the end of the class name: String, Boolean,
						// Long and Integer values are compared by value. Any other type falls back
						// to equals, which for arrays compares identity.
						if (objClass.getName().endsWith("String")) {
							String s1 = (String) obj1;

							if (!s1.equals(obj2)) {
								wereIntentsEqual = false;
								break;
							}
						} else if (objClass.getName().endsWith("Boolean")) {
							boolean bo1 = b1.getBoolean(key);
							boolean bo2 = b2.getBoolean(key);

							if (bo1 != bo2) {
								wereIntentsEqual = false;
								break;
							}
						} else if (objClass.getName().endsWith("Long")) {
							long lo1 = b1.getLong(key);
							long lo2 = b2.getLong(key);

							if (lo1 != lo2) {
								wereIntentsEqual = false;
								break;
							}
						} else if (objClass.getName().endsWith("Integer")) {
							int in1i = b1.getInt(key);
							int in2i = b2.getInt(key);

							if (in1i != in2i) {
								wereIntentsEqual = false;
								break;
							}
						} else if (!obj1.equals(obj2)) {
							wereIntentsEqual = false;
							break;
						}
					}
				} else {
					wereIntentsEqual = false;
				}
			}

		}
		return wereIntentsEqual;
	}	
	
	// Returns the app's version code, or 100000 if the package can't be found
	public static int getAppVersionCode(Context ctx) {
		int versionCode = 100000;
		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
}
