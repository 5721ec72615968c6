// Stand-in for the old Facebook Android SDK (com.facebook.android.FacebookError). See the class comment.
package com.facebook.android;

/**
 * Stand-in for the old Facebook SDK's FacebookError: an error the Facebook API answered with.
 */
public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
