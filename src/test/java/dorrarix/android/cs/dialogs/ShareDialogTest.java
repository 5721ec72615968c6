/*
 * Runs ShareDialog, opened either from the drawer's share row or from plain extras, against the
 * StandIns helpers. Those helpers are made before each test and stopped after it, once the dialog
 * is destroyed. The tests sign in, pick friends, wait on the YouTube lookup and press share;
 * posting completes asynchronously, so waitFor polls until the dialog finishes. Twitter statuses
 * and Facebook posts are then checked from their recorded lists.
 */
package dorrarix.android.cs.dialogs;

import static dorrarix.android.cs.share.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import dorrarix.android.cs.SlideyNavigationManager;
import dorrarix.android.cs.data.InternalPrefsUtil;
import dorrarix.android.cs.share.StandIns;
import dorrarix.android.cs.share.YouTubeHelper;
import dorrarix.cloudskipper.R;

import com.facebook.android.Facebook;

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

/** From the drawer's share row: ShareDialog, where its code differs from ShareActivity's. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {
	StandIns standIns;
	/**
	 * Holds the last controller open built, so stop can destroy it, and stays null in a test that
	 * opens nothing.
	 */
	ActivityController<ShareDialog> controller;

	@Before
	public void start() throws Exception {
		standIns = new StandIns();
	}

	@After
	public void stop() {
		if (controller != null) controller.destroy();
		standIns.stop();
	}

	ShareDialog open(Intent i) {
		// setup runs create, start and resume, and the controller is kept for teardown.
		return (controller = Robolectric.buildActivity(ShareDialog.class, i).setup()).get();
	}

	@Test
	public void postsTrackWithFriendsAndVideoToBoth() throws Exception {
		Activity player = StandIns.player("Ada Lane/Blue Hours/01 Morning Light.mp3");
		SlideyNavigationManager.onLibraryItemSelected(R.id.share, player);
		ShareDialog d = open(shadowOf(player).getNextStartedActivity());
		StandIns.signIn(d);
		StandIns.pick(d, "Cy M");
		StandIns.pick(d, "Cy R");
		// Waits until the lookup decides to use a short URL, so the status built on share carries
		// the video link.
		waitFor(() -> d.$youTubeHelper.shouldUseShortUrl());
		String message = d.mMessage.getText().toString();
		d.findViewById(R.id.share).performClick();
		waitFor(d::isFinishing);

		String status = standIns.twitter.statuses.get(0);
		// The status begins with the picked Twitter friend's mention followed by the message, and
		// it contains the video link.
		assertTrue(status, status.startsWith(".@cyray " + message) && status.contains("watch?v=vid1"));
		// The first Facebook post is the user's own, with the message and the video. The second
		// goes to the picked friend's wall, target 11, captioned with title and artist.
		Bundle post = Facebook.posts.get(0), wall = Facebook.posts.get(1);
		assertTrue(post.getString("message").endsWith(message) && post.getString("attachment").contains("watch?v=vid1"));
		assertEquals("11", wall.getString("target_id"));
		assertEquals("\"Morning Light\" by Ada Lane", new JSONObject(wall.getString("attachment")).getString("caption"));
	}

	@Test
	public void moreSharesTheTextWithTheVideoLink() throws Exception {
		ShareDialog d = open(StandIns.extras("Ada Lane", "Morning Light"));
		waitFor(() -> d.$youTubeHelper.getState() == YouTubeHelper.VIDEO_FOUND);
		// The video's player URL comes from the local server, yet More shares the public watch
		// link, appended after a space to the message.
		assertEquals("http://127.0.0.1/vid1", d.$youTubeHelper.getVideo().player.defaultUrl);
		d.findViewById(R.id.more).performClick();
		// The started intent carries the send intent in EXTRA_INTENT.
		Intent send = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals(d.mMessage.getText() + " http://www.youtube.com/watch?v=vid1", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void twitterStatusStaysWithin140() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		InternalPrefsUtil.saveTwitterOauthCredentials(app, "1-t", "s");
		// With saved Twitter credentials and Twitter alone selected, the 140-character check
		// applies to the message.
		InternalPrefsUtil.saveShareState(app, false, true);
		ShareDialog d = open(StandIns.extras("Bo Reed", "Long Drive"));
		// 141 characters is one over the limit and is refused with a toast. The 139-character text
		// that follows is posted exactly as typed.
		String x141 = new String(new char[141]).replace('\0', 'x');
		d.mMessage.setText(x141);
		d.findViewById(R.id.share).performClick();
		assertEquals("Message is too long for Twitter", ShadowToast.getTextOfLatestToast());

		d.mMessage.setText(x141.substring(2));
		d.findViewById(R.id.share).performClick();
		waitFor(d::isFinishing);
		assertEquals(x141.substring(2), standIns.twitter.statuses.get(0));
	}
}
