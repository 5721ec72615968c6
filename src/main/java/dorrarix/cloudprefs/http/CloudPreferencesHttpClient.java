/*
 * Builds request URLs under one base URL and passes each request with its callback to a
 * GoogleAuthJsonHttpClient, which delivers the JSON result asynchronously. Store contents are read
 * by GET and written by PUT, and a registration is sent by POST.
 */
package dorrarix.cloudprefs.http;

import dorrarix.async.AsyncCallback;
import dorrarix.http.GoogleAuthJsonHttpClient;

import java.net.URLEncoder;

import org.json.JSONObject;

public class CloudPreferencesHttpClient {

    private final GoogleAuthJsonHttpClient innerClient;
    private final String baseUrl;

    public CloudPreferencesHttpClient(
            GoogleAuthJsonHttpClient innerClient, String baseUrl) {
        this.innerClient = innerClient;
        // Adds a trailing slash so the relative paths below join cleanly: a base "x" becomes "x/",
        // which gives the store URL "x/api/v1/store/<id>".
        this.baseUrl =
            !baseUrl.endsWith("/") ? new StringBuilder(baseUrl).append("/").toString() : baseUrl;
    }

    public void getStoreContents(String id, AsyncCallback<JSONObject> listener) {
        String url = new StringBuilder(baseUrl).append("api/v1/store/").append(URLEncoder.encode(id)).toString();
        this.innerClient.get(url, listener);
    }

    public void updateStoreContents(String id, String payload, AsyncCallback<JSONObject> listener) {
        // The client clock, in epoch milliseconds, is sent as the now query parameter of the PUT.
        long now = System.currentTimeMillis();
        String url = new StringBuilder(baseUrl).append("api/v1/store/").append(
                URLEncoder.encode(id)).
        append("?now=").append(now).toString();
        this.innerClient.put(url, payload, listener);
    }

    public void addRegistration(String registrationId, AsyncCallback<JSONObject> listener) {
        String url = new StringBuilder(baseUrl).append("api/v1/pubsub?gcm=").append(
                URLEncoder.encode(registrationId)).
                toString();
        this.innerClient.post(url, "{}", listener);
    }
}
