/*
 * App-wide constants: the storage directory path, an encryption key, store URIs and web links, and
 * separate Facebook app IDs for development and production builds.
 */
package dorrarix.android.cs.global;

import android.net.Uri;

public class CSConstants {
    public static final String BUGSENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";

    public static final String PERSISTENCE_DIR = "/.dorrarix/cloudskipper";
    public static final String ENCRYPTION_KEY = "YOUR_ENCRYPTION_KEY";
    public static final Uri MARKET_PHONE_URI = Uri.parse("market://details?id=dorrarix.cloudskipper");
    public static final Uri MARKET_DEVELOPER_URI = Uri.parse("market://search?q=pub:cloud.tv");
	public static final String MARKET_LINK = "https://market.android.com/details?id=dorrarix.cloudskipper";
	/**
	 * CSEnvironment.getFbAppKey returns this ID when the package is signed with the debug key, and
	 * the production ID otherwise.
	 */
	public static final String FB_DEV_APP_ID = "YOUR_FB_DEV_APP_ID";
	public static final String FB_PROD_APP_ID = "YOUR_FB_PROD_APP_ID";
	public static final String FB_MARKET_LINK = "http://bit.ly/cloudskipper-fb";

}
