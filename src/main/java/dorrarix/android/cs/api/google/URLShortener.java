/*
 * Delivers a URL to a listener asynchronously. shortenURL starts a new thread whose run passes the
 * given string to onComplete, and Result maps a JSON "id" field to shortUrl.
 */
package dorrarix.android.cs.api.google;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class URLShortener {
    public final static String GOOGLE_URL = "https://www.googleapis.com/urlshortener/v1/url";
    
    public static void shortenURL(final String url, final URLShortenerListener listener) {
        new Thread() {
            public void run() {
                // The callback runs on the background thread with the URL as given, and nothing
                // here calls onError.
                listener.onComplete(url);
            }
        }.start();
    }
    
    
    
  /**
   * Some fields of a URL shortener result.
   */
  public static class Result extends GenericJson {

    /** The short URL for the entity shortened. */
    @Key("id")
    public String shortUrl;
  }
  
  public static interface URLShortenerListener {
      public void onComplete(String shortUrl);
      public void onError(String error);
  }
}
