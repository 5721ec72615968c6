package dorrarix.android.cs.api.youtube;

import android.os.AsyncTask;

import dorrarix.util.Util;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.Key;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Each result is reported on the UI thread once per video through the listener, in feed order.
 */
public class YouTube {

    public YouTube() {

    }

    public void getVideo(String query, YouTubeRequestListener listener) {
        getVideos(query, listener, 1);
    }

    /**
     * maxResults goes into the query string unchanged as the max-results parameter.
     */
    public void getVideos(String query, YouTubeRequestListener listener, int maxResults) {
        new GetVideoTask(query, listener, maxResults).execute();
    }

    private class GetVideoTask extends AsyncTask<Void, Void, Void> {
        protected String mQuery;
        protected YouTubeRequestListener mListener;
        protected int mMaxResults;
        protected VideoFeed mFeed;

        public GetVideoTask(String query, YouTubeRequestListener listener, int maxResults) {
            mQuery = query;
            mListener = listener;
            mMaxResults = maxResults;
        }

        /**
         * Any exception or non-200 status leaves mFeed null, which onPostExecute reports as
         * onError("No Results").
         */
        @Override
        protected Void doInBackground(Void... arg) {
            HttpClient client =
                    new DefaultHttpClient(Util.getDefaultHttpParams());
            // The query is URL-encoded so spaces or '&' in it cannot split the parameter list;
            // alt=jsonc asks for the JSON-C shape that VideoFeed mirrors.
            String url = System.getProperty("cloudskipper.youtube.url", "http://127.0.0.1:8092/feeds/api/videos") + "?alt=jsonc&max-results=" + mMaxResults + "&q="
                    + URLEncoder.encode(mQuery);
            HttpGet get = new HttpGet(url);
            // This header selects version 2 of the API, which the jsonc response format depends
            // on.
            get.addHeader("GData-Version", "2");
            try {
                HttpResponse response = client.execute(get);
                if (response.getStatusLine().getStatusCode() == 200) {
                    String responseStr = Util.getHttpResponseBody(response);
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.create();
                    // Only a 200 response sets mFeed, so callers never see a partially parsed
                    // error body.
                    mFeed = gson.fromJson(responseStr, VideoFeed.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }


        protected void onProgressUpdate() {
        }

        /**
         * Runs on the UI thread, so the listener callbacks may update views directly.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (mFeed != null && mFeed.data.items != null) {
                for (Video video: mFeed.data.items) {
                    mListener.onComplete(video);
                }
            } else {
                mListener.onError("No Results");
            }
        }
    }

    /**
     * Top-level JSON-C response: the videos sit under data.items.
     */
    public static class VideoFeed {

        /** The code version number of the requested API data format. */
        @Key
        public double apiVersion;

        /** The requested feed data. */
        @Key
        public Data data;

    }

    public static class Data {

        /** The items of the current page. */
        @Key
        public List<Video> items;
    }

    public static class Video {

        /** Information about the video. */
        @Key
        public String description;

        /** The video id of the video. */
        @Key
        public String id;

        /** The title of the video. */
        @Key
        public String title;

        /** Thumbnail image information of the video. */
        @Key
        public Thumbnail thumbnail;

        /** Player url and iframe embedding information of the video. */
        @Key
        public Player player;
    }

    public static class YouTubeUrl extends GenericUrl {

        /** The user that uploaded the video. */
        @Key
        public String author;

        /**
         * The maximum results that the result feed should contain.
         */
        @Key("max-results")
        public Integer maxResults;

        /**
         * Version of the JSON result desired.
         */
        @Key
        public final String alt;

        /**
         * alt is fixed at "jsonc" here, so every URL built with this class asks for the same
         * format VideoFeed expects.
         */
        YouTubeUrl(String url) {
            super(url);
            this.alt = "jsonc";
        }
    }

    public static class Thumbnail {

        /** URL of the default image of the video. */
        @Key("sqDefault")
        public String sqDefault;

        /** URL of the high quality image of the video. */
        @Key("hqDefault")
        public String hqDefault;
    }

    public static class Player {

        /** The HTML page that embeds the video. */
        @SerializedName("default")
        public String defaultUrl;
    }

    public static interface YouTubeRequestListener {
        public void onComplete(Video video);
        public void onError(String error);
    }
}
