/*
 * Runs ShareActivity, FriendPicker, FacebookHelper and the Twitter client against StandIns, which
 * are made before each test and stopped after it, once the last activity is destroyed. The share
 * tests sign in or load saved credentials, pick friends by name, press post and poll with waitFor
 * until the activity finishes. They then check recorded Twitter statuses and follows and the
 * static Facebook.posts list. Other tests drive the picker's adapter, the Facebook friend loader's
 * error path and the twelve-hour Twitter friend cache directly.
 */
package dorrarix.android.cs.share;

import static dorrarix.android.cs.share.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import dorrarix.android.cs.data.InternalPrefsUtil;
import dorrarix.cloudskipper.R;

import com.facebook.android.Facebook;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** From the player's share button: ShareActivity with the Facebook, Twitter and YouTube stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	StandIns standIns;
	/**
	 * Holds the last controller open built, so stop can destroy it, and stays null when a test
	 * opens none.
	 */
	ActivityController<ShareActivity> controller;

	@Before
	public void start() throws Exception {
		standIns = new StandIns();
	}

	@After
	public void stop() {
		if (controller != null) controller.destroy();
		standIns.stop();
	}

	ShareActivity open(Intent i) {
		return (controller = Robolectric.buildActivity(ShareActivity.class, i).setup()).get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void postsTrackWithFriendsAndVideoToBoth() throws Exception {
		Activity player = StandIns.player("Ada Lane/Blue Hours/01 Morning Light.mp3");
		player.findViewById(R.id.share).performClick();
		ShareActivity a = open(shadowOf(player).getNextStartedActivity());
		assertEquals("Ada Lane", text(a, R.id.artist));
		assertEquals("Morning Light", text(a, R.id.track));
		String message = text(a, R.id.sharetext);
		// The share text ends with the quoted title and the artist, the same caption the friend's
		// wall post gets.
		assertTrue(message, message.endsWith("\"Morning Light\" by Ada Lane"));

		StandIns.signIn(a);
		assertEquals(4, StandIns.pick(a, "Dee"));
		StandIns.pick(a, "Tia");
		waitFor(() -> a.youTubeHelper.shouldUseShortUrl());
		a.findViewById(R.id.post_share).performClick();
		waitFor(a::isFinishing);

		String status = standIns.twitter.statuses.get(0);
		// Tia is mentioned in the status, Dee's wall gets target 12, and posting also follows the
		// DorraRix account.
		assertTrue(status, status.startsWith(".@tiavale " + message) && status.contains("watch?v=vid1"));
		assertEquals("DorraRix", standIns.twitter.follows.get(0));
		Bundle post = Facebook.posts.get(0), wall = Facebook.posts.get(1);
		assertTrue(post.getString("message").endsWith(message) && post.getString("attachment").contains("watch?v=vid1"));
		assertEquals("12", wall.getString("target_id"));
		assertEquals("\"Morning Light\" by Ada Lane", new JSONObject(wall.getString("attachment")).getString("caption"));
	}

	@Test
	public void overLongStatusIsRefusedAndASecondPostFinishes() throws Exception {
		StandIns.signedIn(RuntimeEnvironment.getApplication());
		ShareActivity a = open(StandIns.extras("Bo Reed", "Long Drive"));
		StandIns.pick(a, "Dee");
		TextView text = a.findViewById(R.id.sharetext);
		// 141 characters is refused before anything is posted.
		text.setText(new String(new char[141]).replace('\0', 'x'));
		a.findViewById(R.id.post_share).performClick();
		assertEquals("Message is too long for Twitter", ShadowToast.getTextOfLatestToast());

		text.setText("Long Drive");
		// The Twitter base URL is a system property, and pointing it at port 1 makes that post
		// fail. Then the "Hrm..." toast appears and postCount is 1.
		System.setProperty(Twitter.BASE_URL_SETTING, "http://127.0.0.1:1/");
		a.findViewById(R.id.post_share).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Hrm...") && a.postCount == 1);
		a.findViewById(R.id.twitter).performClick();
		a.findViewById(R.id.post_share).performClick();
		waitFor(a::isFinishing);
		// After the Twitter button is clicked, the next post finishes, leaving four entries in
		// Facebook.posts across both attempts.
		assertEquals(4, Facebook.posts.size());
	}

	@Test
	public void facebookFriendJoinsAFacebookOnlyShareOfOver140Characters() throws Exception {
		StandIns.signedIn(RuntimeEnvironment.getApplication());
		InternalPrefsUtil.saveShareState(RuntimeEnvironment.getApplication(), true, false);
		ShareActivity a = open(StandIns.extras("Bo Reed", "Long Drive"));
		((TextView) a.findViewById(R.id.sharetext)).setText(new String(new char[141]).replace('\0', 'x'));
		StandIns.pick(a, "Dee");
		assertEquals("Dee Park", text(a, R.id.friendsText));
	}

	@Test
	public void pickerScrollsToTheFirstFriendOfALetterAndARecycledRowDropsThePicture() throws Exception {
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		// Saved friends are lines of id|name|picture: Al has a drawable resource URI, while Ann
		// and Bob have none.
		InternalPrefsUtil.putString(app, "fb-friends", "1|Al|android.resource://" + app.getPackageName() + "/"
				+ R.drawable.ic_facebook + "\n2|Ann|\n3|Bob|\n");
		FriendPicker p = Robolectric.buildActivity(FriendPicker.class, new Intent().putExtra("facebook", true)).setup().get();
		ListAdapter list = p.getListAdapter();
		// Section 0 maps to position 0, the first friend under the letter A.
		assertEquals(0, ((SectionIndexer) list).getPositionForSection(0));
		View row = list.getView(0, null, p.getListView());
		ImageView icon = row.findViewById(dorrarix.lib.R.id.icon);
		assertTrue(icon.getDrawable() != null);
		list.getView(1, row, p.getListView());
		// Reusing Al's row for Ann, who has no picture, must hide the icon or clear it so that
		// Al's picture is not carried over.
		assertTrue(icon.getVisibility() != View.VISIBLE || icon.getDrawable() == null);
	}

	@Test
	public void facebookFriendLoadErrorIsReportedOnTheUiThread() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Boolean> onUiThread = new Vector<Boolean>();
		// The test expects this load to end in onError and records whether that call ran on the
		// main looper. The Vector is read from the test thread while waitFor polls.
		new FacebookHelper(a, new Facebook("")).cacheFriends(new FacebookHelper.FacebookFriendsCacheListener() {
			public void onStart() { }
			public void onSkipped() { }
			public void onComplete(List<Friend> friends) { }
			public void onError() { onUiThread.add(Looper.getMainLooper().isCurrentThread()); }
		}, true);
		waitFor(() -> onUiThread.size() == 1);
		assertEquals(true, onUiThread.get(0));
	}

	@Test
	public void friendCacheLastsTwelveHoursAndKeepsFriendsWithoutPicture() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		InternalPrefsUtil.saveTwitterOauthCredentials(a, "1-t", "s");
		final List<String> calls = new ArrayList<String>();
		Twitter.TwitterRequestListener l = new Twitter.TwitterRequestListener() {
			public void onStart() { calls.add("start"); }
			public void onSkipped() { calls.add("skipped"); }
			public void onComplete(Object result) { calls.add("complete"); }
			public void onError() { calls.add("error"); }
			public void onCancel() { calls.add("cancel"); }
		};
		Twitter twitter = new Twitter(a, null);
		twitter.cacheFriends(l, false);
		waitFor(() -> calls.contains("complete"));
		// The first call reports start then complete; a second call within twelve hours reports
		// only skipped.
		twitter.cacheFriends(l, false);

		// The save time is set 13 hours back, past the limit. The cached text has one well-formed
		// line and one line without fields, and getFriends keeps only the well-formed one.
		InternalPrefsUtil.putLong(a, "twitter-friends-save-time", System.currentTimeMillis() - 13 * 3600 * 1000L);
		InternalPrefsUtil.putString(a, "twitter-friends", "9|Old Pal|oldpal|\nbroken line\n");
		assertEquals("oldpal", twitter.getFriends().get(0).screenName);
		assertEquals(1, twitter.getFriends().size());
		twitter.cacheFriends(l, false);
		waitFor(() -> calls.size() == 5);
		// The stale cache makes the third call load again, adding start and complete after the
		// earlier three calls.
		assertEquals("[start, complete, skipped, start, complete]", calls.toString());
		assertEquals("Cy Ray", twitter.getFriends().get(0).name);
	}
}
