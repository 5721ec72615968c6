/*
 * Reports whether the device's API level lies from Honeycomb through Honeycomb MR2, inclusive.
 */
package dorrarix.util;

import android.os.Build;

public class Version {
	public static boolean isHoneycomb() {
		final int currentapiVersion = Build.VERSION.SDK_INT;
		
		return (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB &&
				currentapiVersion <= Build.VERSION_CODES.HONEYCOMB_MR2);
	}
	
}
