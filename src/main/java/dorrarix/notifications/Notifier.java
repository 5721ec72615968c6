/*
 * Fetches JSON from a configured URL on a background thread and hands it to a listener, recording
 * the local time of each successful fetch in a named SharedPrefDataStore. The constructor builds
 * one Apache HttpClient with a thread-safe connection manager, and every check reuses it. A Prefs
 * store named by the caller keeps the notifications-enabled switch, whose default subclasses can
 * change. The nested key interfaces are shared with CheckingInNotifier.
 */
package dorrarix.notifications;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;
import dorrarix.util.Util;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class Notifier implements IUserPreference {
    /**
     * In milliseconds; it applies to both the connect timeout and the socket read timeout.
     */
    public static final int TIMEOUT = 12000;
    protected String mUrl;
    protected int[] mTimesToCheck;
    protected String mDataStoreName;
    protected String mCheckIntent;
    protected HttpClient mClient;
    protected Prefs mPrefs;
    protected int mDaysUntilReminded = 0;

    public Notifier(Context ctx, String dataStoreName, String prefsName, String url) {
        mDataStoreName = dataStoreName;
        mUrl = url;
        mPrefs = new Prefs(ctx, prefsName);

        HttpParams parameters = new BasicHttpParams();

        // Uses HTTP/1.1 without Expect: 100-continue, so request bodies are not held back waiting
        // for an interim response.
        HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(parameters, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(parameters, false);

        HttpConnectionParams.setTcpNoDelay(parameters, true);
        HttpConnectionParams.setSocketBufferSize(parameters, 8192);
        HttpConnectionParams.setConnectionTimeout(parameters, TIMEOUT);
        HttpConnectionParams.setSoTimeout(parameters, TIMEOUT);

        SchemeRegistry schReg = new SchemeRegistry();
        // Only plain http on port 80 is registered, so a URL with another scheme fails in execute
        // and ends in onError.
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        // The thread-safe manager lets several concurrent check threads share mClient.
        ClientConnectionManager tsccm = new ThreadSafeClientConnManager(parameters, schReg);

        mClient = new DefaultHttpClient(tsccm, parameters);
    }

    /**
     * Removes a posted notification by the id it was posted with.
     */
    public void cancelNotification(Context ctx, int id) {
        NotificationManager notificationMgr =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancel(id);
    }

    @SuppressLint("NewApi")
    public void checkForUpdate(final Context appCtx, final NotifierListener listener) {
        L.d("Checking for beta update from server...");
        final SharedPrefDataStore dataStore = new SharedPrefDataStore(appCtx, mDataStoreName);
        // Captured on the calling thread, so the stored time is when the check started, not when
        // the response arrived.
        final long now = new Date().getTime();

        Thread checkThread = new Thread() {

            @Override
            public void run() {
                try {
                    HttpGet get = new HttpGet(mUrl);
                    HttpResponse response = mClient.execute(get);
                    // A non-200 answer produces no listener call and leaves lastCheckedTime
                    // unchanged.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // update the lastCheckedTime (local)
                        dataStore.putLong(DataStoreKeys.lastCheckedTime, now);
                        // The time is stored before parsing, so a 200 whose body is not a JSON
                        // object still updates it and then goes to onError.
                        String responseStr = Util.getHttpResponseBody(response);

                        JSONObject json = new JSONObject(responseStr);
                        // Runs on the check thread, not on the caller's thread.
                        listener.onSuccess(appCtx, json);

                    } else if (response.getEntity() != null) {
                        // reading the rest of the answer gives its connection back to the pool
                        response.getEntity().consumeContent();
                    }
                } catch (Exception e) {
                    // Network errors, timeouts and JSON parse failures all land here.
                    ExceptionLogger.log(e);
                    if (listener != null) {
                        listener.onError();
                    }
                }
            }
        };
        checkThread.start();
    }

    /**
     * Opens the same named store that checkForUpdate writes lastCheckedTime to.
     */
    protected SharedPrefDataStore getDataStore(Context ctx) {
        return new SharedPrefDataStore(ctx, this.mDataStoreName);
    }

    /** override to set the default value for notifications enabled */
    protected boolean getNotificationsEnabledDefault() {
        return true;
    }

    @Override
    public Prefs getPrefs(Context ctx) {
        return mPrefs;
    }

    /**
     * An inner class, so its default comes from the outer, overridable
     * getNotificationsEnabledDefault.
     */
    public class Prefs extends SharedPrefDataStore {
        public Prefs(Context ctx, String prefName) {
            super(ctx, prefName);
        }

        public void setNotificationsEnabled(boolean notificationsEnabled) {
            this.putBoolean(UserPrefs.notificationsEnabled, notificationsEnabled);
        }

        public boolean isNotificationsEnabled() {
            return this.getBoolean(UserPrefs.notificationsEnabled,
                    getNotificationsEnabledDefault());
        }
    }

    /**
     * Keys in the counter stores; CheckingInNotifier also uses possiblyNegative and hasRated.
     */
    protected static interface DataStoreKeys {
        public static final String lastCheckedTime = "lastCheckedTime";
        public static final String possiblyNegative = "possiblyNegative";
        public static final String hasRated = "hasRated";
    }

    protected static interface UserPrefs {

        public static final String notificationsEnabled = "notificationsEnabled";
    }

    /**
     * The callbacks run on the background check thread.
     */
    public interface NotifierListener {
        public void onSuccess(Context appCtx, JSONObject dataObj);

        public void onError();
    }
}
