// Stand-in for the old Facebook Android SDK (com.facebook.android.DialogError). See the class comment.
package com.facebook.android;

/**
 * Stand-in for the old Facebook SDK's DialogError (a failed sign-in dialog); the stand-in's
 * sign-in never fails, so nothing creates one.
 */
public class DialogError extends Throwable {
}
