// Stand-in for the old Facebook Android SDK (com.facebook.android.AsyncFacebookRunner). See the class comment.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the old Facebook SDK's AsyncFacebookRunner: runs Facebook.request on a new thread
 * and calls the listener on that thread, as the SDK did.
 */
public class AsyncFacebookRunner {
	private Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(final Bundle parameters, final RequestListener listener) {
		new Thread() {
			public void run() {
				try {
					listener.onComplete(fb.request(parameters), null);
				} catch (FacebookError e) {
					listener.onFacebookError(e, null);
				} catch (IOException e) {
					listener.onIOException(e, null);
				}
			}
		}.start();
	}

	public static interface RequestListener {
		public void onComplete(String response, Object state);
		public void onIOException(IOException e, Object state);
		public void onFileNotFoundException(FileNotFoundException e, Object state);
		public void onMalformedURLException(MalformedURLException e, Object state);
		public void onFacebookError(FacebookError e, Object state);
	}
}
