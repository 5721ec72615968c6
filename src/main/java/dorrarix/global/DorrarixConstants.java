/*
 * Holds shared Uri constants: web pages for the site, the blog, the terms and the privacy policy,
 * and market: Uris that open the store pages of three apps by package id.
 */
package dorrarix.global;

import android.net.Uri;

/**
 * Links shared by the dorrarix apps; CloudskipperConstants extends it.
 */
public class DorrarixConstants {
	public static Uri DORRARIX_URI = Uri.parse("http://dorrarix.example");
	public static Uri BLOG_DORRARIX_URI = Uri.parse("http://blog.example");
	public static Uri DORRARIX_TOS_URI = Uri.parse("http://dorrarix.example/tos");
	public static Uri DORRARIX_PRIVACY_URI = Uri.parse("http://dorrarix.example/privacy");
	/**
	 * The market scheme names the app by its package id rather than by a web page.
	 */
	public static Uri MARKET_CLOUDSKIPPER_URI = Uri.parse("market://details?id=dorrarix.cloudskipper");
	public static Uri MARKET_HDWIDGETS_URI = Uri.parse("market://details?id=dorrarix.hdwidgets");
	public static Uri MARKET_DAYFRAME_URI = Uri.parse("market://details?id=dorrarix.dayframe");
}
