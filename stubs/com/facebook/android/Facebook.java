// Stand-in for the old Facebook Android SDK (com.facebook.android.Facebook). See the class comment.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the old Facebook Android SDK's com.facebook.android.Facebook (sign-in and the REST
 * calls the app makes), with only the members the app calls. Sign-in completes at once with a
 * local token that never expires. "stream.publish" posts are kept in posts (the reply is the
 * "uid_postid" the SDK gave); "fql.query" answers with friends, the JSON array of
 * {uid, name, pic_square} the stand-in is given.
 */
public class Facebook {
	public static final List<Bundle> posts = new ArrayList<Bundle>();
	public static String friends = "[]";

	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = "local-" + System.currentTimeMillis();
		accessExpires = 0;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(Bundle parameters) throws MalformedURLException, IOException {
		if (!isSessionValid()) {
			throw new FacebookError("Session key invalid");
		}
		String method = parameters.getString("method");
		if ("fql.query".equals(method)) {
			return friends;
		}
		if (!"stream.publish".equals(method)) {
			throw new FacebookError("Unknown method: " + method);
		}
		synchronized (posts) {
			posts.add(parameters);
			return "\"100_" + posts.size() + "\"";
		}
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		accessExpires = 0;
		return "true";
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}
}
