/*
 * Starts local Twitter and YouTube servers with fixed friend and video lists, sets a fixed
 * Facebook friend list, clears posts, and points the app at the servers through system properties.
 * Share tests construct one instance before opening screens and call stop afterwards. Static
 * helpers open the player on a music file, build the player's extras, store sign-in state before a
 * screen opens or sign in through the screen, and choose a friend in the picker. Every wait goes
 * through waitFor, which idles the main looper before each check so that posted work can run.
 */
package dorrarix.android.cs.share;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import dorrarix.android.cs.AudioPlayerActivity;
import dorrarix.android.cs.data.InternalPrefsUtil;
import dorrarix.cloudskipper.R;
import dorrarix.test.Host;

import com.facebook.android.Facebook;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import twitterserver.TwitterServer;
import youtubeserver.YouTubeServer;

/** The sharing stand-ins with their data, and the steps the share tests take on both screens. */
public class StandIns {
	/**
	 * Port 0 lets the system choose a free port, so the real port is only known after start and is
	 * read in the constructor.
	 */
	public final TwitterServer twitter = new TwitterServer(0, "[{\"id\":7,\"name\":\"Tia Vale\",\"screen_name\":\"tiavale\",\"profile_image_url\":\"\"},"
			+ "{\"id\":8,\"name\":\"Cy Ray\",\"screen_name\":\"cyray\",\"profile_image_url\":\"\"}]");
	public final YouTubeServer youTube = new YouTubeServer(0, "[{\"id\":\"vid1\",\"title\":\"Ada Lane - Morning Light\","
			+ "\"thumbnail\":{\"sqDefault\":\"http://127.0.0.1/vid1.jpg\"},\"player\":{\"default\":\"http://127.0.0.1/vid1\"}}]");

	public StandIns() throws Exception {
		Host.install(RuntimeEnvironment.getApplication(), new File("src/test/resources/music"));
		// posts and friends are static on Facebook and so outlive a test; resetting them here
		// keeps one test's posts and friends out of the next.
		Facebook.posts.clear();
		Facebook.friends = "[{\"uid\":\"11\",\"name\":\"Cy Moss\",\"pic_square\":\"\"},{\"uid\":\"12\",\"name\":\"Dee Park\",\"pic_square\":\"\"}]";
		twitter.start();
		youTube.start();
		// Both servers must be started first, because getListeningPort gives the port only once
		// the server is listening.
		System.setProperty(Twitter.BASE_URL_SETTING, "http://127.0.0.1:" + twitter.getListeningPort() + "/");
		System.setProperty("cloudskipper.youtube.url", "http://127.0.0.1:" + youTube.getListeningPort() + "/feeds/api/videos");
	}

	/**
	 * Frees both ports; call once per instance when the test ends.
	 */
	public void stop() {
		twitter.stop();
		youTube.stop();
	}

	/** The player, opened on a file of the test music, which it plays. */
	public static Activity player(String file) {
		Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Music/" + file));
		return Robolectric.buildActivity(AudioPlayerActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
	}

	/** The extras the player passes. */
	public static Intent extras(String artist, String track) {
		return new Intent().putExtra("artist", artist).putExtra("trackName", track);
	}

	/** Signed in to both before the screen opens, both switched on. */
	public static void signedIn(Context ctx) {
		// Both sign-ins are stored directly, and saveShareState switches both networks on, so a
		// screen opened afterwards starts signed in without any UI steps.
		Facebook fb = new Facebook("");
		fb.setAccessToken("t");
		FBSessionStore.save(fb, ctx);
		InternalPrefsUtil.saveTwitterOauthCredentials(ctx, "1-t", "s");
		InternalPrefsUtil.saveShareState(ctx, true, true);
	}

	/** Switches both networks on; the Twitter sign-in page is fetched as the WebView would. */
	public static void signIn(Activity a) throws Exception {
		a.findViewById(R.id.facebook).performClick();
		// Facebook must finish, which is shown by shareFriends becoming enabled, before the
		// Twitter click opens its sign-in dialog.
		waitFor(() -> a.findViewById(R.id.shareFriends).isEnabled());
		a.findViewById(R.id.twitter).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog d = ShadowDialog.getLatestDialog();
		// The sign-in WebView is taken as the first child of the dialog's content view.
		WebView web = (WebView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// With redirects off, the Location header carries the callback URL, which is handed to the
		// WebViewClient as if the page had navigated there.
		c.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
		waitFor(() -> InternalPrefsUtil.areTwitterFriendsStored(a));
	}

	/** Picks the one friend the filter leaves in the picker; returns how many it listed before. */
	public static int pick(Activity share, String filter) throws Exception {
		waitFor(() -> share.findViewById(R.id.shareFriends).isEnabled());
		share.findViewById(R.id.shareFriends).performClick();
		// The click starts the picker for a result; the same request is replayed below so the
		// result matches it.
		Intent request = shadowOf(share).getNextStartedActivity();
		FriendPicker p = Robolectric.buildActivity(FriendPicker.class, request).setup().get();
		int all = p.getListAdapter().getCount();
		((EditText) p.findViewById(R.id.picker_search_filter)).setText(filter);
		// The filter has to leave exactly one row, since the click below always takes row 0.
		waitFor(() -> p.getListAdapter().getCount() == 1);
		p.getListView().performItemClick(null, 0, 0);
		// The picker's result intent is delivered back to the share screen as an OK result.
		shadowOf(share).receiveResult(request, Activity.RESULT_OK, shadowOf(p).getResultIntent());
		return all;
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 checks 20 ms apart, about ten seconds plus idling time, before the test fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
