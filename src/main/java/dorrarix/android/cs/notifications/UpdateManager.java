/*
 * checkServerForUpdates reads the enabled setting and the URL, then hands a listener to Notifier's
 * checkForUpdate; on success the JSON goes to onServerVersion, which compares versions, records
 * the told version and builds the notification, while errors are dropped.
 */
package dorrarix.android.cs.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import dorrarix.android.cs.data.PrefsUtil;
import dorrarix.android.cs.global.CloudskipperConstants;
import dorrarix.android.cs.util.Util;
import dorrarix.cloudskipper.R;
import dorrarix.notifications.Notifier;
import dorrarix.util.SharedPrefDataStore;

import org.json.JSONObject;

/**
 * The app's update check. The URL (setting URL_PREF in PrefsUtil.PREFS_NAME) answers
 * {"versionCode": n, "versionName": "...", "url": "..."}; a versionCode above the installed one
 * posts a notification that opens url (else the market page). With updatesReminderPref off each
 * version is told once; with updatesNotificationPref off nothing is checked.
 */
public class UpdateManager extends Notifier {
	/**
	 * Each update notification is posted under this one id, so a newer one replaces the last.
	 */
	public static final int NOTIFICATION_ID = 1001;
	public static final String URL_PREF = "updateUrlPref";
	public static final String DEFAULT_URL = "http://localhost:8080/cloudskipper/update.json";
	protected static final String TOLD_VERSION = "toldVersionCode";

	public UpdateManager(Context ctx, String url) {
		super(ctx, "updateManager", PrefsUtil.PREFS_NAME, url);
	}

	public static void checkServerForUpdates(Activity activity) {
		if (!PrefsUtil.getUpdatesNotification(activity)) {
			return;
		}
		String url = activity.getSharedPreferences(PrefsUtil.PREFS_NAME, Context.MODE_PRIVATE)
				.getString(URL_PREF, DEFAULT_URL);
		final UpdateManager manager = new UpdateManager(activity, url);
		manager.checkForUpdate(activity.getApplicationContext(), new NotifierListener() {
			@Override
			public void onSuccess(Context appCtx, JSONObject dataObj) {
				manager.onServerVersion(appCtx, dataObj);
			}

			@Override
			public void onError() {
			}
		});
	}

	protected void onServerVersion(Context ctx, JSONObject json) {
		int versionCode = json.optInt("versionCode");
		SharedPrefDataStore dataStore = getDataStore(ctx);
		// With the app at 40 and the server at 42, the notice is posted unless reminders are off
		// and 42 was already told; with reminders on it comes back on every check. A missing
		// versionCode reads as 0 and so never notifies.
		if (versionCode <= Util.getAppVersionCode(ctx) || (!PrefsUtil.getUpdatesReminder(ctx)
				&& versionCode <= dataStore.getInt(TOLD_VERSION, 0))) {
			return;
		}
		dataStore.putInt(TOLD_VERSION, versionCode);

		String url = json.optString("url");
		// An empty or missing url falls back to the market page.
		Uri uri = url.length() > 0 ? Uri.parse(url) : CloudskipperConstants.MARKET_APP_URI;
		PendingIntent open = PendingIntent.getActivity(ctx, 0, new Intent(Intent.ACTION_VIEW, uri),
				PendingIntent.FLAG_IMMUTABLE);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Channels exist from Android O onward and a builder there needs one; creating the channel
		// again with the same id keeps the existing one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel("updates",
					ctx.getString(R.string.update_available), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(ctx, "updates");
		} else {
			builder = new Notification.Builder(ctx);
		}
		builder.setSmallIcon(ctx.getApplicationInfo().icon)
				.setContentTitle(ctx.getString(R.string.update_available))
				.setContentText(json.optString("versionName"))
				.setContentIntent(open)
				.setAutoCancel(true);
		nm.notify(NOTIFICATION_ID, builder.build());
	}
}
