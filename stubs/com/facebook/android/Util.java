// Stand-in for the old Facebook Android SDK (com.facebook.android.Util). See the class comment.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the old Facebook SDK's Util: only parseJson.
 */
public final class Util {
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error_code")) {
			throw new FacebookError(json.optString("error_msg"));
		}
		return json;
	}
}
