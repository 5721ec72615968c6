/*
 * Drives twitter4j for four jobs: OAuth sign-in in a WebView dialog, following an account, caching
 * the user's followed friends and posting a status. Every network call goes through run, which
 * starts a new thread and reports the outcome to a TwitterRequestListener. Sign-in steps use Done,
 * so any failure during sign-in reaches the TwitterDialogListener as onAuthError. The access token
 * is read from InternalPrefsUtil again for each call, so calls made after authorize saves a token
 * use that token.
 */
package dorrarix.android.cs.share;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dorrarix.android.cs.data.InternalPrefsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import twitter4j.PagableResponseList;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The app's Twitter client (twitter4j). The API's base URL is the setting (system property)
 * cloudskipper.twitter.url. The token and the friends cache are kept by InternalPrefsUtil.
 * Listeners are called on the UI thread.
 */
public class Twitter {
	public static final String BASE_URL_SETTING = "cloudskipper.twitter.url";
	public static final String CALLBACK_URL = "cloudskipper://twitter-callback";
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * This is 12 hours in ms: 12*60*60 = 43,200 s, times 1000 gives 43,200,000.
	 */
	private static final long FRIENDS_CACHE_MS = 12 * 60 * 60 * 1000L;

	private Activity activity;
	private TwitterDialogListener listener;
	/**
	 * Only the most recent cacheFriends thread is kept. A second call replaces the reference, and
	 * stopCachingFriends then interrupts only that newer thread.
	 */
	private Thread friendsThread;

	public Twitter(Activity activity, TwitterDialogListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	private static String base() {
		// The property is read on every call, so a change takes effect the next time api builds a
		// client.
		return System.getProperty(BASE_URL_SETTING, "http://127.0.0.1:8091/");
	}

	private twitter4j.Twitter api(AccessToken token) {
		String base = base();
		ConfigurationBuilder conf = new ConfigurationBuilder().setOAuthConsumerKey(CONSUMER_KEY)
				.setOAuthConsumerSecret(CONSUMER_SECRET).setRestBaseURL(base + "1.1/")
				.setOAuthRequestTokenURL(base + "oauth/request_token").setOAuthAuthorizationURL(base + "oauth/authorize")
				.setOAuthAccessTokenURL(base + "oauth/access_token");
		TwitterFactory factory = new TwitterFactory(conf.build());
		// Without a token the client is unauthenticated, which is what the request-token step
		// needs.
		return token == null ? factory.getInstance() : factory.getInstance(token);
	}

	private AccessToken token() {
		String token = InternalPrefsUtil.getTwitterOauthToken(activity);
		String secret = InternalPrefsUtil.getTwitterOauthTokenSecret(activity);
		// The stored credentials count only when both the token and its secret are present.
		return token == null || secret == null ? null : new AccessToken(token, secret);
	}

	public boolean isSessionAuthorized() {
		return token() != null;
	}

	/**
	 * Gets a request token, lets the user sign in on the authorization page in a WebView dialog,
	 * then trades the verifier from the callback URL for an access token and keeps it.
	 */
	public void authorize() {
		final twitter4j.Twitter api = api(null);
		// The request token is fetched off the UI thread. The dialog is built in onComplete, which
		// run calls on the UI thread.
		run(() -> api.getOAuthRequestToken(CALLBACK_URL), new Done() {
			public void onComplete(Object result) {
				showAuthDialog(api, (RequestToken) result);
			}
		});
	}

	private void showAuthDialog(final twitter4j.Twitter api, final RequestToken requestToken) {
		final Dialog dialog = new Dialog(activity);
		WebView web = new WebView(activity);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				// Pages other than the callback load normally inside the WebView.
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				dialog.dismiss();
				final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				// A callback without a verifier is reported as a cancel, not as an error.
				if (verifier == null) {
					if (listener != null) listener.onCancel();
					return true;
				}
				// Trades the verifier for an access token on a background thread. The credentials
				// are saved before onAuthorized fires, so isSessionAuthorized is already true
				// inside that callback.
				run(() -> {
					AccessToken token = api.getOAuthAccessToken(requestToken, verifier);
					InternalPrefsUtil.saveTwitterOauthCredentials(activity, token.getToken(), token.getTokenSecret());
					return url;
				}, new Done() {
					public void onComplete(Object result) {
						if (listener != null) listener.onAuthorized(url);
					}
				});
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any page-load error closes the dialog and passes the WebView's description to
				// onError.
				dialog.dismiss();
				if (listener != null) listener.onError(description);
			}
		});
		// Back-press or outside-touch cancel of the dialog reaches the listener as onCancel.
		dialog.setOnCancelListener(d -> { if (listener != null) listener.onCancel(); });
		dialog.setContentView(web);
		// RequestToken.getAuthorizationURL would name twitter4j's default host
		web.loadUrl(base() + "oauth/authorize?oauth_token=" + requestToken.getToken());
		dialog.show();
	}

	public void followDorraRix() {
		final AccessToken token = token();
		// No listener is passed, so success or failure is only logged.
		run(() -> api(token).createFriendship("DorraRix"), null);
	}

	/**
	 * Fetches the friends the user follows into the cache unless a cache under 12 hours old exists
	 * (or force is set).
	 */
	public void cacheFriends(final TwitterRequestListener l, boolean force) {
		// The cache counts as fresh while saveTime + 12h >= now. For example, friends saved at
		// 09:00 are skipped until 21:00 unless force is true.
		long saveTime = InternalPrefsUtil.getTwitterFriendsSaveTime(activity);
		if (!force && InternalPrefsUtil.areTwitterFriendsStored(activity)
				&& saveTime + FRIENDS_CACHE_MS >= System.currentTimeMillis()) {
			l.onSkipped();
			return;
		}
		// onStart runs on the caller's thread before the worker starts.
		l.onStart();
		final AccessToken token = token();
		friendsThread = run(() -> {
			twitter4j.Twitter api = api(token);
			List<Friend> friends = new ArrayList<Friend>();
			// Cursor -1 asks for the first page. Each page holds up to 200 users, and a next
			// cursor of 0 ends the loop.
			long cursor = -1;
			do {
				PagableResponseList<User> page = api.getFriendsList(token.getUserId(), cursor, 200);
				for (User user : page) {
					Friend friend = new Friend();
					friend.id = String.valueOf(user.getId());
					friend.name = user.getName();
					friend.screenName = user.getScreenName();
					friend.pictureUrl = user.getProfileImageURL();
					friends.add(friend);
				}
				cursor = page.getNextCursor();
			} while (cursor != 0);
			// The cache is saved only after every page has arrived, so a failure midway leaves the
			// old cache as it was.
			InternalPrefsUtil.saveTwitterFriends(activity, friends);
			return friends;
		}, l);
	}

	public void stopCachingFriends() {
		if (friendsThread != null) {
			// The interrupt is noticed only after the call returns, when run reports onCancel
			// instead of the result.
			friendsThread.interrupt();
			friendsThread = null;
		}
	}

	public List<Friend> getFriends() {
		return InternalPrefsUtil.getTwitterFriends(activity);
	}

	public void setStatus(final String status, TwitterRequestListener l) {
		l.onStart();
		final AccessToken token = token();
		run(() -> api(token).updateStatus(status), l);
	}

	/**
	 * Runs the call on its own thread and reports on the UI thread: onComplete, onError (when it
	 * threw) or onCancel (when the thread was interrupted).
	 */
	private Thread run(final Callable<Object> call, final TwitterRequestListener l) {
		Thread thread = new Thread(() -> {
			Object result = null;
			boolean ok = false;
			try {
				result = call.call();
				ok = true;
			} catch (Exception e) {
				Log.e("cs", "Twitter request failed", e);
			}
			final Object r = result;
			// The interrupt flag is read after the call ends, and cancelled wins over both
			// outcomes. A thread that finished but was interrupted still reports onCancel.
			final boolean done = ok, cancelled = Thread.currentThread().isInterrupted();
			if (l != null) {
				activity.runOnUiThread(() -> {
					if (cancelled) l.onCancel();
					else if (done) l.onComplete(r);
					else l.onError();
				});
			}
		});
		thread.start();
		return thread;
	}

	/** Sign-in steps: any failure is an authorization error. */
	private abstract class Done implements TwitterRequestListener {
		/**
		 * Sign-in steps care only about onComplete and failure, so the other callbacks do nothing.
		 */
		public void onStart() { }
		public void onSkipped() { }
		public void onCancel() { }
		public void onError() {
			if (listener != null) listener.onAuthError();
		}
	}

	public static interface TwitterDialogListener {
		public void onAuthorized(String redirectUrl);
		public void onAuthError();
		public void onError(String error);
		public void onCancel();
	}

	public static interface TwitterRequestListener {
		public void onStart();
		public void onSkipped();
		public void onComplete(Object result);
		public void onError();
		public void onCancel();
	}
}
