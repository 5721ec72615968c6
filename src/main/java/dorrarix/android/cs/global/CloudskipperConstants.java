/*
 * Store constants and the base64-encoded public key that CloudSkipperIAPHelper passes to the
 * in-app purchase base class.
 */
package dorrarix.android.cs.global;

import android.net.Uri;

import dorrarix.global.DorrarixConstants;

/**
 * Extends DorrarixConstants so the shared constants can also be reached through this class.
 */
public class CloudskipperConstants extends DorrarixConstants {
	/**
	 * Same value as CSConstants.MARKET_LINK; changing one does not change the other.
	 */
	public static final String MARKET_LINK = "https://market.android.com/details?id=dorrarix.cloudskipper";
    public static final Uri MARKET_APP_URI = Uri.parse("market://details?id=dorrarix.cloudskipper");
    /**
     * Given unchanged to IAPBaseHelper through the CloudSkipperIAPHelper constructor, so replacing
     * it changes which key that helper receives.
     */
    public static final String BASE64_PUBLIC_KEY_FREE = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhe2ARqyrohkovbjgWag5tdhrG5Y8t+kDoMYiivVQih63a/rdDaQSqyYbczhux7Nt39fCwYG3dfYB7OaibtU5iQswm5eWiwUAIkXI5LV6VHzbwt3eCAX+Ompk3Cqz+DV9o6RrbpIloXpNGeC4i4ColTxdllRjCAHWpp8JuNCyaKHd7rMS/97d73SYyzUERbfp0dGlN553BPYMCNLjMrZejynK2if+6m6IzqQd+q6ubsdo8QcBNQ+GxTQUHrna5stslv7uHYTIHTL5b9J3cZUNGSTizTWw/pYYMnH4t+nmO5QNrci5yXoUb5l3+kYqRr1CJah79OPIvDpmGGqwMgEPuwIDAQAB";
}
