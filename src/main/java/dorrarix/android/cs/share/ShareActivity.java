/*
 * Builds a now-playing message and posts it to Facebook, Twitter or both, optionally tagging
 * picked friends and attaching a YouTube video. onCreate fills the header from intent extras,
 * restores the network toggles from internal prefs, restores both sessions, starts friend caching
 * and seeds the text box with a random blurb plus track and artist. The share button checks the
 * choices and the 140-character Twitter limit, shows a progress dialog and starts asynchronous
 * posts. Their callbacks set postedToFb and postedToTwitter and call finishPosting, which closes
 * the screen once every selected network has succeeded. Picked friends come back through
 * onActivityResult into friends, which refreshFriendLists splits into per-network lists; the
 * static savedFriends carries them across a configuration change.
 */
package dorrarix.android.cs.share;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import dorrarix.android.cs.util.MusicUtils;
import dorrarix.android.cs.data.InternalPrefsUtil;
import dorrarix.android.cs.data.PrefsUtil;
import dorrarix.android.cs.global.CSEnvironment;
import dorrarix.android.cs.lists.SlideyNavigationManager;
import dorrarix.android.cs.util.AnalyticsUtil;
import dorrarix.android.cs.util.Util;
import dorrarix.cloudskipper.R;
import dorrarix.util.Version;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ShareActivity extends Activity implements MusicUtils.Defs, OnTouchListener {
	
	/**
	 * Holds the friend list from onSaveInstanceState to the next onCreate, because Friend objects
	 * are not written to the Bundle; onDestroy nulls it unless a save happened first.
	 */
	protected static List<Friend> savedFriends;

	/**
	 * Request code for the FriendPicker launch, matched in onActivityResult.
	 */
	public static final int FRIEND_LIST_ACTIVITY_CODE = 4567;
	
	/**
	 * Registered with FBSessionEvents in onCreate and removed in onDestroy; it receives the
	 * outcomes that loginDialogListener forwards.
	 */
	protected FBSessionListener sessionListener = new FBSessionListener();
	/**
	 * Passed to fb.authorize; it turns the login dialog's result into FBSessionEvents calls.
	 */
	protected FBLoginDialogListener loginDialogListener = new FBLoginDialogListener();
	
	protected Activity activity;
	protected Facebook fb;
	protected Twitter twitter;
	
	protected Activity context = this;

	/**
	 * Set only in onSaveInstanceState; onDestroy reads it to decide whether savedFriends must
	 * survive.
	 */
	protected boolean landscapePortraitSwitch = false;
	protected Bitmap albumArt;
	protected String artist;
	protected String trackName;
	protected String videoId;
		
	protected EditText text;
	protected ImageView albumThumb;
	protected TextView artistNameText;
	protected TextView trackNameText;
	protected TextView textCount;

	protected TextView friendsText;
	protected ImageButton friendsBtn;
	
	/**
	 * Master list of picked friends; fbFriends and twitterFriends are rebuilt from it by
	 * refreshFriendLists, so code that removes from friends must also remove from the matching
	 * sublist, as onActivityResult does.
	 */
	protected List<Friend> friends;
	protected List<Friend> fbFriends;
	protected List<Friend> twitterFriends;
	
	/**
	 * Set by the asynchronous post callbacks and read by finishPosting to decide when every
	 * selected network has finished.
	 */
	protected Boolean postedToTwitter = false;
	protected Boolean postedToFb = false;
	
	protected ToggleButton twitterBtn;
	protected ToggleButton fbBtn;
	protected ToggleButton tumblrBtn;
	protected ToggleButton youTubeVideoBtn;
	/**
	 * Loaded from InternalPrefsUtil in onCreate before the toggle listeners are attached, then
	 * kept in step with the toggles by those listeners.
	 */
	protected Boolean shouldPostToTwitter;
	protected Boolean shouldPostToFb;
	protected ProgressDialog postingDialog;
	protected Button shareBtn;
	protected Button cancelBtn;
	
	protected YouTubeHelper youTubeHelper;
	protected ImageView ytPreviewImg;
	protected WebView ytPreviewWebView;
	
	protected Dialog dialog;
	
	/**
	 * The index is drawn uniformly, so repeated entries are picked more often; the empty entries
	 * leave a message made only of the track and artist.
	 */
	protected String[] blurbs = new String[] { "Listening to ",  "Listening to ",  "listening to ",  "listening to ",  "Listening to ",  "Listening to ",  "listening to ",  "all good stuff: ", "currently listening to ",  "currently listening to ",  "for you guys: ",  "<3 ", "nodding along to ",  "thumbs up! ",  "wanted to share: ",  "spirit song! ",  "now playing: ",  "now playing: ",  "now playing: ",  "now playing: ",  "#NowPlaying ",  "#NowPlaying ", "#nowplaying ", "#nowplaying ",  "wonderful! ",  "incredible! ",  "sick! ",  "take a break: ",  "fantastic! ",  "awe-inspiring! ",  "solid: ",  "solid track: ",  "impressive: ",  "cool: ",  "BOOM! ",  "brilliant! ",  "oh man: ",  "overwhelming: ",  "gotta hear this: ",  "stunning (in a good way): ",  "worth a listen: ",  "remarkable: ",  "today's tune: ",  "feeling this one: ",  "worth sharing: ",  "wow: ",  "ok, wow: ",  "check it: ",  "you should listen to ",  "big tune! ",  "if you have a sec: ",  "timeout for ",  "group dance: ",  "quick share: ",  "today's theme: ",  "nod along: ",  "today's choon: ", "today's theme: ", "my soundtrack: ", "having a moment de la ", "in the speakers: ", "silently groovin to ", "playing ", "playing ", "playing ", "playing ", "Playing ", "currently playing ", "currently playing ", "(|^_^|) ", "(|^_^|) ", "<!(^_^)!> ", "^_^ ",   "chewsy choon: ",  "check out ",  "check out ",  "Check out ",  "Check out ",  "",  "",  "",  "",   ":D ", ":D ",  "excellent! ",  "Now playing: ", "now playing ", "liking ", "new fav: ", "enjoying ", "really into ", "right now into ", "getting into ", "whoa! ", "!!!!  ", "Yes! ", "groovin' on ", "love it! ", "love this one: ", "just add volume: ", "nice! ", "niiiice! ", "great track! ", "great tune: ", "great song: ", "amazing: ", "Here's a great one: ", "another great one: ", "awesome! ", "big tune! "};
	
	// Used to keep track of if the friend list is still loading
	protected boolean fbFriendsLoading = false;
	/**
	 * A loading flag is raised only when caching starts with no stored list, and a loaded flag
	 * only on completion; each network re-enables the friends button only when the other is not
	 * loading or has finished.
	 */
	protected boolean fbFriendsLoaded = false;
	protected boolean twitterFriendsLoading = false;	
	protected boolean twitterFriendsLoaded = false;
	
    /** fling gesture */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private GestureDetector gestureDetector;
    protected LinearLayout sharescreen;
	
	/**
	 * Toggling the video or a change of its state can add or drop the short URL that
	 * updateTextCount charges, so both events recount.
	 */
	protected YouTubeHelper.YouTubeHelperListener ytListener = new YouTubeHelper.YouTubeHelperListener()
	{
		@Override
		public void onStateChange(int state)
		{
			Log.d("cs", "yt state change: " + state);

			updateTextCount();
		}
		
		@Override
		public void onButtonClicked(boolean clicked)
		{
			Log.d("cs", "yt button clicked: " + clicked);
			
			updateTextCount();
		}
	};
	
	/**
	 * Recounts after every edit; onDestroy removes this watcher.
	 */
	protected TextWatcher textWatcher = new TextWatcher()
	{	
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }

		@Override
		public void afterTextChanged(Editable s) 
		{
			updateTextCount();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }			
		
	};
	
	
	/**
	 * Turning Facebook on without a valid session starts authorization; the result returns through
	 * onActivityResult and authorizeCallback to loginDialogListener. The choice is saved at once,
	 * and a later failure unchecks the toggle, which runs this listener again and saves false.
	 */
	protected OnCheckedChangeListener onFbCheckChange = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			shouldPostToFb = isChecked;

			if (shouldPostToFb && !fb.isSessionValid())
			{
				Log.d("cs", "Authorizing Facebook...");
				fb.authorize(activity, 
										new String[] {"publish_stream", "read_stream", "offline_access"}, 
										loginDialogListener);
				
				AnalyticsUtil.logEvent("authorizeFb");

			}
			
			InternalPrefsUtil.saveShareState(context, shouldPostToFb, shouldPostToTwitter);
			setViewState();
		}		
	};
	
	/**
	 * Posts to the selected networks, or explains why it cannot.
	 */
	protected OnClickListener onPostClick = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// With neither network authorized, the start-sharing dialog offers a network to start
			// with instead of posting.
			if (!twitter.isSessionAuthorized() && !fb.isSessionValid())
			{
				showDialog(StartSharingDialog.ID);
			}
			else if (!shouldPostToTwitter && !shouldPostToFb)
			{
				String warning = "Please select a social network...";
				
				Util.makeToast(activity, warning,
								 Toast.LENGTH_SHORT);
			}
			else 
			{
				String message = text.getText().toString();
				// The 140 limit is enforced only when Twitter is selected and is checked on the
				// raw text; updateTextCount also charges the short URL and friend mentions, but
				// this check does not.
				if (!shouldPostToTwitter || message.length() <= 140)
				{
					Map<String,String> flurryMap = new HashMap<String,String>();
					
					if (shouldPostToFb || shouldPostToTwitter)
					{
						String msg = "Posting...";
						
						if (shouldPostToFb && shouldPostToTwitter)
						{
							msg = "Posting to FB and Twitter...";
							flurryMap.put("service", "both");
						}
						else if (shouldPostToFb)
						{
							msg = "Posting to Facebook...";
							flurryMap.put("service", "fb");
						}
						else if (shouldPostToTwitter)
						{
							msg = "Posting to Twitter...";
							flurryMap.put("service", "twitter");
						}					
						
						// The dialog is created before any request starts so that finishPosting
						// and finishPostingWithError can dismiss it.
						postingDialog = ProgressDialog.show(context, "", msg, true);
						postingDialog.setCancelable(true);
					}
					// Records whether a video id was available, whether or not it is attached.
					flurryMap.put("yt-attached", "" + (youTubeHelper != null && youTubeHelper.videoId != null));
					// Facebook is started first, but both posts are asynchronous, so either may
					// finish first; finishPosting waits for every selected one.
					if (shouldPostToFb)
					{
						postOnFacebook();
						
						AnalyticsUtil.logEvent("shareFB");
					}
					
					if (shouldPostToTwitter)
					{
						postOnTwitter();
						
						AnalyticsUtil.logEvent("shareTwitter");
					}
					if (shouldPostToFb || shouldPostToTwitter)
					{
						AnalyticsUtil.logEvent("share", flurryMap);
					}
				}
				else
				{
					String warning = "Message is too long for Twitter";
					
					Util.makeToast(activity, warning,
									 Toast.LENGTH_SHORT);
				}
			}
		}
	};
	
	/**
	 * Counts completed wall posts to Facebook friends; postOnFacebook resets it and
	 * postToFriendsWall compares it with fbFriends.size().
	 */
	protected int postCount = 0;
	
	/**
	 * Same pattern as onFbCheckChange: the result of twitter.authorize arrives in the
	 * TwitterDialogListener built in onCreate, whose failure paths uncheck the toggle and so save
	 * false here.
	 */
	protected OnCheckedChangeListener onTwitterCheckChange = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			shouldPostToTwitter = isChecked;
			if (shouldPostToTwitter && !twitter.isSessionAuthorized())
			{
				twitter.authorize();
				AnalyticsUtil.logEvent("authorizeTwitter");

			}
			
			InternalPrefsUtil.saveShareState(context, shouldPostToFb, shouldPostToTwitter);
			setViewState();
		}		
	};
	
	protected OnClickListener onCancelPostClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			goBackToNowPlaying();
		}
	};
			
	@Override
	public void onCreate(Bundle icicle) 
	{
		// Set before anything else because the listeners and callbacks use activity as their
		// context.
		activity = this;
		super.onCreate(icicle);
		
		// Before Honeycomb the screen is locked to portrait.
		if (!Version.isHoneycomb())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.share);
		
		AnalyticsUtil.initBugSense(this);
		
		Intent intent = getIntent();
		artist = intent.getStringExtra("artist");
		trackName = intent.getStringExtra("trackName");
		
		artistNameText = (TextView) findViewById(R.id.artist);
		trackNameText = (TextView) findViewById(R.id.track);
		
		// The placeholder "<unknown>" is treated like a missing value and leaves the layout's text
		// in place.
		if (artist != null && !"<unknown>".equals(artist))
		{
			artistNameText.setText(artist);
			artistNameText.setSelected(true);
		}
		
		if (trackName != null && !"<unknown>".equals(trackName))
		{
			trackNameText.setText(trackName);	
		}
		
		albumThumb = (ImageView) findViewById(R.id.albumThumb);
		textCount = (TextView) findViewById(R.id.textCount);	
		text = (EditText)findViewById(R.id.sharetext);	
		text.addTextChangedListener(textWatcher);
		
		
		
		tumblrBtn = (ToggleButton) findViewById(R.id.tumblr);
		tumblrBtn.setVisibility(View.INVISIBLE);
						
		fbBtn = (ToggleButton) findViewById(R.id.facebook);
		// The saved state is applied before the listener is attached, so setup neither starts
		// authorization nor saves state again.
		shouldPostToFb = InternalPrefsUtil.getFBShareState(this);
		fbBtn.setChecked(shouldPostToFb);
		fbBtn.setOnCheckedChangeListener(onFbCheckChange);
		
		twitterBtn = (ToggleButton) findViewById(R.id.twitter);
		shouldPostToTwitter = InternalPrefsUtil.getTwitterShareState(this);
		twitterBtn.setChecked(shouldPostToTwitter);
		twitterBtn.setOnCheckedChangeListener(onTwitterCheckChange);
		
		friendsText = (TextView) findViewById(R.id.friendsText);
		// friends is still null on a fresh start, so this leaves the layout's text; it matters
		// after a restore.
		setFriendText();
		
		friendsBtn = (ImageButton) findViewById(R.id.shareFriends);
		// Without any authorized network the picker is replaced by the start-sharing dialog;
		// otherwise the picker receives the current network choices.
		friendsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (!twitter.isSessionAuthorized() && !fb.isSessionValid())
				{
					showDialog(StartSharingDialog.ID);
				}
				else 
				{
					Intent i = new Intent();
					i.setClass(activity, FriendPicker.class);
					i.putExtra("facebook", shouldPostToFb);
					i.putExtra("twitter", shouldPostToTwitter);
					
					activity.startActivityForResult(i, ShareActivity.FRIEND_LIST_ACTIVITY_CODE);
				}
			}
		});
		
		shareBtn = (Button) findViewById(R.id.post_share);
		shareBtn.setOnClickListener(onPostClick);
		// -1 means no saved video state, which selects the YouTubeHelper constructor without state
		// below.
		int videoState = -1;
		

		// On a restore, art and video id come from the Bundle and friends from the static
		// savedFriends; fbFriends and twitterFriends are rebuilt from them.
		if (icicle != null && !icicle.isEmpty())
		{
			Bitmap albumArt = (Bitmap) icicle.getParcelable("albumArt");
			if (albumArt != null)
			{
				this.albumArt = albumArt;
			}
			
			String videoId = icicle.getString("videoId");
			if (videoId != null)
			{
				this.videoId = videoId;
			}
			
			videoState = icicle.getInt("videoState", -1);
			
			if (savedFriends != null)
			{
				friends = savedFriends;
				refreshFriendLists();
				setFriendText();					
			}
		}
		
		// Uses the restored art when there is any; otherwise it is loaded from the music service.
		if (albumArt != null)
		{
			albumThumb.setImageBitmap(albumArt);
		}
		else
		{
			getAlbumArt();
		}
		
		// A saved state makes the helper resume with the same state and video id instead of
		// starting over.
		if (videoState != -1)
		{
			youTubeHelper = new YouTubeHelper(this, (LinearLayout)findViewById(R.id.videoRow), (ToggleButton)findViewById(R.id.addVideo), (TextView) findViewById(R.id.previewText),
					artist, trackName, ytListener, videoState, videoId);
		}
		else
		{
			youTubeHelper = new YouTubeHelper(this, (LinearLayout)findViewById(R.id.videoRow), (ToggleButton)findViewById(R.id.addVideo), (TextView) findViewById(R.id.previewText),
					artist, trackName, ytListener);
		}
		
		
		// Touches on the share screen go to the gesture detector, and its result decides whether
		// they are consumed.
		sharescreen = (LinearLayout) findViewById(R.id.sharescreen);
		// Gesture detection
       gestureDetector = new GestureDetector(new MyGestureDetector());
       sharescreen.setOnTouchListener(new OnTouchListener() {
           public boolean onTouch(View v, MotionEvent event) {
               return gestureDetector.onTouchEvent(event);
           }
       });
		
		// FB setup
		String key = CSEnvironment.getFbAppKey(this);
		// A session that cannot be restored unchecks the Facebook toggle; the listener is attached
		// by now, so the unchecked state is saved as well, but only when the toggle was checked.
		fb = new Facebook(key);
		FBSessionEvents.addAuthListener(sessionListener);
		if (!FBSessionStore.restore(fb, this)) 
		{
			fbBtn.setChecked(false);
		}
		else
		{
			cacheFacebookFriends();
		}
		
		// Success caches the Twitter friend list; every failure path unchecks the toggle, which
		// runs onTwitterCheckChange.
		twitter = new Twitter(this, new Twitter.TwitterDialogListener()
		{
			@Override
			public void onAuthorized(String redirectUrl) {
				Util.makeToast(activity, R.string.twitter_authorization_success,  Toast.LENGTH_LONG);
				twitter.followDorraRix();
				cacheTwitterFriends();
			}

			@Override
			public void onAuthError() {
				Util.makeToast(activity, R.string.twitter_authorization_fail, Toast.LENGTH_LONG);
				twitterBtn.setChecked(false);
			}

			@Override
			public void onError(String error) {
				Util.makeToast(activity, R.string.twitter_authorization_fail, Toast.LENGTH_LONG);
				twitterBtn.setChecked(false);
			}

			@Override
			public void onCancel() {
				twitterBtn.setChecked(false);
			}
			
			
		});
		
		// Mirrors the Facebook step: no authorized session unchecks the toggle, otherwise friend
		// caching starts.
		if (!twitter.isSessionAuthorized())
		{
			twitterBtn.setChecked(false);
		}
		else
		{
			cacheTwitterFriends();
		}
		
		// Pick a random blurb
		Random randInt = new Random();
		// Example: blurb "now playing: " with track "Song" and artist "Band" gives the blurb, then
		// "Song" between the two decoded marks, then " by Band".
		int index = randInt.nextInt(blurbs.length);
		
		String message = blurbs[index];
		
		Boolean hasTrack = false;
		if (trackName != null && !"<unknown>".equals(trackName))
		{
			hasTrack = true;
			message += URLDecoder.decode("%22") + trackName + URLDecoder.decode("%22");
		}
		Boolean hasArtist = false;
		if (artist != null && !"<unknown>".equals(artist))
		{
			hasArtist = true;
			
			if (!hasTrack)
			{
				message += artist;
			}
			else
			{
				message += " by " + artist;
			}
		}
		
		// Nothing to share without a track or artist
		if (!hasTrack && !hasArtist)
		{
			message = "";
		}
		
		text.setText(message);
		
		// Shows the character counter only when Twitter is selected.
		setViewState();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Menu creation and selection are handed to SlideyNavigationManager.
		SlideyNavigationManager.createOptionsMenu(menu, getApplicationContext());
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SlideyNavigationManager.onOptionsItemSelected(item, this);
		return super.onOptionsItemSelected(item);
	}
	@Override 
	protected Dialog onCreateDialog(int id)
	{
		if (id == StartSharingDialog.ID)
		{
			// Checking a toggle here runs its check listener, which starts authorization for the
			// network the user picked.
			return new StartSharingDialog(this, new StartSharingDialog.ShareStartDialogListener() {
				
				@Override
				public void onClose(int socialNetwork) {
					if (socialNetwork == StartSharingDialog.TWITTER)
					{
						twitterBtn.setChecked(true);
					}
					else if (socialNetwork == StartSharingDialog.FACEBOOK)
					{
						fbBtn.setChecked(true);
					}
				}
			});
		}
		else
		{
			return super.onCreateDialog(id);
		}		
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with endSessions in onStop.
		AnalyticsUtil.startSession(this);
	}
	
	protected void cacheTwitterFriends()
	{		
		// A disabled friends button means a load is already in progress, so a second caching
		// request is skipped.
		if (friendsBtn.isEnabled())
		{
			twitter.cacheFriends(new Twitter.TwitterRequestListener() {				
				@Override
				public void onError() {
					Log.e("cs", "twitter caching error");
					Util.makeToast(activity, "Check your internet connection. Error loading your twitter friends.",
							Toast.LENGTH_LONG);
					// The load is over: the button comes back as on completion.
					twitterFriendsLoading = false;
					// Example: Facebook loading and not yet loaded keeps the button disabled; the
					// Facebook callback re-enables it once that load ends.
					if ((fbFriendsLoading && fbFriendsLoaded) || !fbFriendsLoading)
					{
						friendsText.setText(R.string.send_to_friends_text);
						friendsBtn.setEnabled(true);
					}
				}
				
				@Override
				public void onComplete(Object result) {
					Log.d("cs", "twitter caching complete");
					
					// twitterFriendsLoading stays true here; twitterFriendsLoaded being set is
					// what lets the Facebook callbacks treat Twitter as finished.
					if ((fbFriendsLoading && fbFriendsLoaded) || !fbFriendsLoading)
					{
						friendsText.setText(R.string.send_to_friends_text);
						friendsBtn.setEnabled(true);
					}
					twitterFriendsLoaded = true;
				}
				
				@Override
				public void onSkipped() {
					Log.d("cs", "twitter caching skipped");
				}
				
				@Override
				public void onStart() {
					Log.d("cs", "twitter caching start");
					
					// The loading state is shown only when no list is stored yet; with a stored
					// list the button stays usable during the refresh.
					if (!InternalPrefsUtil.areTwitterFriendsStored(activity))
					{
						twitterFriendsLoading = true;
						friendsText.setText(R.string.loading_friends);
						friendsBtn.setEnabled(false);	
					}
				}
				
				@Override
				public void onCancel() {
					Log.d("cs", "twitter caching cancelled");
				}
			}, false);
		}
	}
	
	protected void cacheFacebookFriends()
	{
		// Same gate and pairing of flags as cacheTwitterFriends, with the roles of the two
		// networks swapped.
		if (friendsBtn.isEnabled())
		{
			FacebookHelper helper = new FacebookHelper(ShareActivity.this);
			helper.cacheFriends(new FacebookHelper.FacebookFriendsCacheListener() {
				
				@Override
				public void onStart() {
					Log.d("cs", "fb caching start");
					
					if (!InternalPrefsUtil.areFBFriendsStored(activity))
					{
						fbFriendsLoading = true;
						friendsText.setText(R.string.cache_friends);
						friendsBtn.setEnabled(false);
					}
				}
				
				@Override
				public void onSkipped() {
					Log.d("cs", "fb caching skipped");
				}
				
				@Override
				public void onError() {
					Log.e("cs", "fb caching error");
					
					Util.makeToast(activity, R.string.cache_fb_friends_fail, Toast.LENGTH_LONG);
					// The load is over: the button comes back as on completion.
					fbFriendsLoading = false;
					if ((twitterFriendsLoading && twitterFriendsLoaded) || !twitterFriendsLoading)
					{
						friendsText.setText(R.string.send_to_friends_text);
						friendsBtn.setEnabled(true);
					}
				}
				
				@Override
				public void onComplete(List<Friend> friends) {
					Log.d("cs", "fb caching complete");
					
					// fbFriendsLoading stays true; fbFriendsLoaded tells the Twitter callbacks
					// that Facebook has finished.
					if ((twitterFriendsLoading && twitterFriendsLoaded) || !twitterFriendsLoading)
					{
						friendsText.setText(R.string.send_to_friends_text);
						friendsBtn.setEnabled(true);
					}
					fbFriendsLoaded = true;
				}
			}, false);
		}
	}
	
	protected void loadFriendsStart()
	{
		friendsText.setText(R.string.loading_friends);
		friendsBtn.setEnabled(false);
	}
	
	protected void loadFriendsComplete()
	{
		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Facebook authorization result
		if (requestCode == 32665)
		{
			// The login flow returns here, so the result must be handed to fb.authorizeCallback
			// for loginDialogListener to hear about it.
			fb.authorizeCallback(requestCode, resultCode, data);
		}
		else if (requestCode == FRIEND_LIST_ACTIVITY_CODE)
		{
			// Nothing happens when the picker returns no data or no extras.
			if (data != null)
			{
				Bundle extras = data.getExtras();
				
				if (extras != null)
				{
					// The Friend is rebuilt from the picker's extras; addToFriendList replaces any
					// existing entry with the same id.
					Friend friend = new Friend();
					friend.id = extras.getString("id");
					friend.name = extras.getString("name");
					friend.screenName = extras.getString("screenName");
					
					addToFriendList(friend);
					
					// A Twitter friend who pushes the Twitter count below zero is taken back out of
					// both lists; a Facebook friend adds nothing to that count and stays. The count is
					// then recomputed so the counter matches.
					int charsLeft = updateTextCount();
					if (charsLeft < 0 && friend.isTwitter())
					{
						friends.remove(friend);
						twitterFriends.remove(friend);
						setFriendText();
						Util.makeToast(activity, "Sorry, could not add " + friend.name +
								" because it makes your message greater than 140 characters",
								Toast.LENGTH_LONG);
						
						updateTextCount();
					}
					
					// A ninth Facebook friend is removed again; friends and fbFriends are edited
					// directly, so refreshFriendLists is not needed.
					if (fbFriends != null && fbFriends.size() > 8)
					{
						friends.remove(friend);
						fbFriends.remove(friend);
						
						Util.makeToast(activity, "Sorry, cannot add " + friend.name
								+ ". A maximum number of 8 facebook friends is allowed.", Toast.LENGTH_LONG);
					}
					
					setFriendText();
				}				
			}
		}
			
	}
	
	/**
	 * Adds a friend without duplicates: an entry with the same id is removed first, so picking a
	 * friend twice moves them to the end. Requires friend.id to be non-null for every entry
	 * already in the list.
	 */
	protected void addToFriendList(Friend friend)
	{
		if (friends == null)
		{
			friends = new ArrayList<Friend>();
		}
		
		for (int i = 0; i < friends.size(); i++)
		{
			Friend f = friends.get(i);
			if (f.id.equals(friend.id))
			{
				friends.remove(i);
				break;
			}
		}
		
		friends.add(friend);
		refreshFriendLists();		
		
		Log.d("cs", "Added: " + friend.name);
	}
	
	/**
	 * Rebuilds both sublists from friends; anything that is not a Facebook friend counts as
	 * Twitter. friends must be non-null.
	 */
	protected void refreshFriendLists()
	{
		fbFriends = new ArrayList<Friend>();
		twitterFriends = new ArrayList<Friend>();
		
		for (Friend friend: friends)
		{
			if (friend.isFacebook())
			{
				fbFriends.add(friend);
			}
			else
			{
				twitterFriends.add(friend);
			}
		}
	}
	protected void setFriendText()
	{
		if (friends != null)
		{
			String friendText = "";
			
			for (int i = 0; i < friends.size(); i++)
			{
				Friend f = friends.get(i);
				
				String name;
				if (f.isTwitter())
				{
					name = "@" + f.screenName;
				}
				else
				{
					name = f.name;
				}
				
				if (i == 0)
					
				{
					friendText += name;
				}
				else 
				{	
					friendText += ", " + name;
				}
			}
			
			if (!friendText.equals(""))
			{
				friendsText.setText(friendText);
			}
		}	
	}
	
	public void onSaveInstanceState (Bundle savedInstanceState)
	{
		Log.d("cs", "ShareActivity: onSaveInstanceState");
		// Marks that a save happened, so onDestroy keeps savedFriends for the recreated activity.
		landscapePortraitSwitch = true;
		savedInstanceState.putParcelable("albumArt", albumArt);

		// A video found after creation exists only in the helper, so its id is copied before
		// saving.
		if (videoId == null && youTubeHelper.videoId != null)
		{
			videoId = youTubeHelper.videoId;
		}
		savedInstanceState.putInt("videoState", youTubeHelper.getState());
		savedInstanceState.putString("videoId", videoId);

		if (twitter != null)
		{
			// Stops the Twitter friend load before the activity goes away.
			twitter.stopCachingFriends();
		}
		
		savedFriends = friends;
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Returns how many characters remain under 140. Example: 100 characters of text, a
	 * 20-character short URL plus its space and ".@x" for one unmentioned friend give 124, so 16
	 * is returned and shown plain in light grey. Between 6 and 10 the count is shown darker with
	 * "+ ", between 1 and 5 darker still, 0 in bold, and negatives in bold red.
	 */
	protected int updateTextCount()
	{
		int total;
		int totChars = text.getText().toString().length();
		if (youTubeHelper != null && youTubeHelper.shouldUseShortUrl())
		{
			String url = youTubeHelper.getShortUrl();
			totChars += url.length() + 1;
		}
		
		String friendStr = getTwitterFriendsString();
		totChars += friendStr.length();
		
		total = 140 - totChars;
		
		textCount.setTypeface(Typeface.DEFAULT);
		if (total > 10)
		{
			textCount.setTextColor(0xFFB3B3B3);
			textCount.setText(String.valueOf(total));
		}
		else if (total > 5)
		{
			textCount.setTextColor(0xFF777777);
			textCount.setText("+ " + String.valueOf(total));
		}
		else if (total > 0)
		{
			textCount.setTextColor(0xFF222222);
			textCount.setText("+ " + String.valueOf(total));
		}
		else if (total == 0)
		{
			textCount.setTextColor(0xFF222222);
			textCount.setTypeface(Typeface.DEFAULT_BOLD);
			textCount.setText(String.valueOf(total));
		}
		else
		{
			textCount.setTextColor(0xFFCC0000);
			textCount.setTypeface(Typeface.DEFAULT_BOLD);
			textCount.setText(String.valueOf(total));
		}
		
		return total;
	}
	
	/**
	 * Builds the mentions that postOnTwitter puts in front of the message and that updateTextCount
	 * charges.
	 */
	protected String getTwitterFriendsString()
	{
		String friendStr = "";
		String status = text.getText().toString();
		
		if (twitterFriends != null)
		{
			for (Friend friend : twitterFriends)
			{
				// A friend counts as already mentioned when the status splits into more than one
				// piece on "@" + screenName, a trailing empty piece included. Only friends not yet
				// mentioned are added.
				String[] separated = status.split("@" + friend.screenName, -1);
				if (separated.length <= 1)
				{
					// The first mention follows a leading "." and later ones a space: friends "a"
					// and "b" both unmentioned give ".@a @b", and if "@b" is already in the text,
					// just ".@a".
					if (friendStr.equals(""))
					{
						friendStr = ".";
					}
					
					if (!friendStr.equals("."))
					{
						friendStr += " ";
					}
					
					friendStr += "@" + friend.screenName; 
				}
			}
		}
		
		return friendStr;
	}
	
	protected void setViewState()
	{
		// The counter only matters for Twitter, so it is hidden otherwise.
		if (shouldPostToTwitter)
		{
			textCount.setVisibility(View.VISIBLE);
		}
		else
		{
			textCount.setVisibility(View.INVISIBLE);
		}	
	}
	
	public void onDestroy()
	{
		// Undoes the registrations made in onCreate.
		FBSessionEvents.removeAuthListener(sessionListener);
		text.removeTextChangedListener(textWatcher);
		
		// Without a preceding save this is a real exit, so the shared friend list is dropped.
		if (!landscapePortraitSwitch)
		{
			savedFriends = null;
		}
		super.onDestroy();
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    		if (gestureDetector != null)
    		{
    			gestureDetector.onTouchEvent(ev);
    		}
    		
        return super.dispatchTouchEvent(ev);
    }

	
	/**
	 * Turns the Facebook login dialog's outcomes into FBSessionEvents calls; a cancel is reported
	 * as a login error, so it takes the same path as a failure.
	 */
	protected final class FBLoginDialogListener implements Facebook.DialogListener {

		@Override
		public void onComplete(Bundle values) {
			FBSessionEvents.onLoginSuccess();
		}

		@Override
		public void onFacebookError(FacebookError error) {
			FBSessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onError(DialogError error) {
			FBSessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onCancel() {
			FBSessionEvents.onLoginError("Action Canceled");
		}
	}
	
	/**
	 * Success saves the session, confirms with a toast and caches friends; failure unchecks the
	 * Facebook toggle; logout clears the stored session.
	 */
	protected class FBSessionListener implements FBSessionEvents.AuthListener, FBSessionEvents.LogoutListener 
	{
			public void onAuthSucceed() {
				Log.d("cs", "FB authorization succeeded");
				FBSessionStore.save(fb, getApplicationContext());
				Util.makeToast(activity, R.string.fb_authorization_success, Toast.LENGTH_LONG);
				cacheFacebookFriends();
			}

			public void onAuthFail(String error) {
				Log.e("cs", "FB authorization Failed: " + error);
				Util.makeToast(activity, R.string.fb_authorization_fail, Toast.LENGTH_LONG);
				fbBtn.setChecked(false);
			}

			@Override
			public void onLogoutBegin() {}

			@Override
			public void onLogoutFinish() {
				FBSessionStore.clear(getApplicationContext());
			}	
	}
	
	/**
	 * Loads an 80 by 80 thumbnail for the current album from the music service; a null result or
	 * any exception during the lookup falls back to the default drawable.
	 */
	protected void getAlbumArt() 
	{
		try {
			long albumId = MusicUtils.sService.getAlbumId();
			albumArt = MusicUtils.getArtworkQuick(this, albumId, 80, 80);
			if (albumArt == null) {
				// No album art thumbnail exists; use the default image
				albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.albumart_mp_unknown_list);
			}

		} catch (Exception e) {
			Resources r = getResources();
			albumArt = BitmapFactory.decodeResource(r, R.drawable.albumart_mp_unknown_list);
		}
		
		albumThumb.setImageBitmap(albumArt);
	}
	
	@Override
	public void onStop()
	{
		Log.d("cs", "onStop called");
		
		AnalyticsUtil.endSessions(this);
		
		super.onStop();
	}
	
	/**
	 * Composes and sends the tweet. With a short URL the mentions come first, the decoded symbol
	 * is added only if the status, a space and the URL fit in 138, and the URL goes last. Without
	 * one, the symbol follows the mentions or comes before a message of at most 138 characters,
	 * and a longer message is sent unchanged.
	 */
	protected void postOnTwitter()
	{
		String status = "";
		String message = text.getText().toString();
		String friends = getTwitterFriendsString();

		if (youTubeHelper.shouldUseShortUrl())
		{
			if (!friends.equals(""))
				status = friends + " " + message;
			else
				status = message;

			if ((status + " " + youTubeHelper.getShortUrl())
					.length() <= 138)
			{
				status += " " + URLDecoder.decode("%E2%99%AB");
			}
			
			status += " " + youTubeHelper.getShortUrl();
		}
		else 
		{
			if (!friends.equals(""))
			{
				status = friends + " " + message;
				
				if (status.length() <= 138)
				{
					status += " " + URLDecoder.decode("%E2%99%AB");
				}
			}
			else if (message.length() <= 138)
			{
				status = URLDecoder.decode("%E2%99%AB") + " " + message;
			}
			else
			{
				status = message;
			}
		}
		
		// The tag is appended only when the status is at most 126 characters, the preference is on
		// and "#cloudskipper" is not already in the text.
		if (status.length() <= 126)
		{
			Boolean addTag = PrefsUtil.getAddTwitterTags(this);
			if (addTag)
			{
				String[] separated = status.split("#cloudskipper", -1);
				if (separated.length <= 1)
				{
					status += " " + URLDecoder.decode("%23") + "cloudskipper";
				}	
			}			
		}
		
		Log.e("cs", "Twitter message: " + status);
		
		// A failure goes to the shared error path; success records the Twitter result and lets
		// finishPosting check whether Facebook is done too.
		twitter.setStatus(status, new Twitter.TwitterRequestListener()
		{
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSkipped() {
			}
			
			@Override
			public void onError() {
				postedToTwitter = false;
				finishPostingWithError();
			}
			
			@Override
			public void onComplete(Object result) {
				postedToTwitter = true;
				finishPosting();
			}
			
			@Override
			public void onCancel() {
			}			
		});
	}
	
	/**
	 * Publishes the main Facebook post and then a wall post for each picked friend. Example:
	 * friends "A" and "B" make sharedWith "Shared with: A, B"; a single friend leaves it empty.
	 */
	protected void postOnFacebook()
	{
		Bundle b = new Bundle();
		postCount = 0;
		
		// Build friend string
		String tags = "";
		if (fbFriends != null)
		{
			for (int i = 0; i < fbFriends.size(); i++)
			{
				if (i != 0)
				{
					tags += ", ";
				}
				
				Friend friend = fbFriends.get(i);
				tags += friend.name;
			}	
		}
		
		// Used for posting to friend's walls
		String sharedWith = "";
		if (fbFriends != null && fbFriends.size() > 1)
		{
			sharedWith = "Shared with: " + tags;

		}
		
		b.putString("method", "stream.publish");
		
		b.putString("message", URLDecoder.decode("%E2%99%AB%20") + text.getText().toString());
		
		b.putString("action_links", "[{\"text\":\"Android app\"," +
				"\"href\":\"http://app-link.example/fb\"}]");
		
		// The video attachment is built only when the helper wants it attached and has a video id;
		// the title passes through JSONObject.quote so quotes in it cannot break the string.
		if (youTubeHelper.shouldAttach() && youTubeHelper.videoId != null)
		{
			b.putString("attachment", "{ href: \"http://www.youtube.com/watch?v=" + youTubeHelper.videoId + "\"," +
					"name: " + org.json.JSONObject.quote(youTubeHelper.videoTitle) + "," +
					"description: \"" + sharedWith + "\", caption: \"\", " +
					"\"media\": [{     \"type\": \"flash\"," +
					"\"swfsrc\": \"http://www.youtube.com/v/" + youTubeHelper.videoId + "?autoplay=1\"," +
					"\"imgsrc\": \"" + youTubeHelper.videoThumb + "\",\"width\": \"120\"," +
					"      \"height\": \"90\",     \"expanded_width\": \"480\"," +
					"      \"expanded_height\": \"360\" }]}");
		}
	
		final String sharedWithFinal = sharedWith;
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(fb);
		
		mAsyncRunner.request(b, new FBAsyncRequestListener()
		{
			@Override
			public void onComplete(String response, Object state) 
			{
				Log.d("cs", "FB post succeed: " + response);
				
				if (response != null)
				{
					// Example: the response "\"123_456\"" loses its quotes and splits into id 123
					// and story id 456, which form the permalink used in the friends' wall posts.
					response = response.replaceAll("\"", "");
					
					String[] parts = response.split("_");
					if (parts != null && parts.length > 1)
					{
						String id = parts[0];
						String story_fbid = parts[1];
						
						// a link back to this post
						String link = "http://www.facebook.com/permalink.php?" +
								"story_fbid=" + story_fbid + "&id=" + id;
						
						// Post to friend's walls
						if (fbFriends != null && fbFriends.size() > 0)
						{
							// With friends to notify, completion waits for their wall posts;
							// postToFriendsWall calls finishPosting after the last one.
							for (Friend friend : fbFriends)
							{
								postToFriendsWall(friend, sharedWithFinal, link);
							}
						}
						else
						{
							postedToFb = true;
							finishPosting();
						}						
					}
				}
			}
			
			@Override
			public void onError() 
			{
				postedToFb = false;
				finishPostingWithError();
			}
		});
	}
	
	/**
	 * Posts to a friend's wall, linking back to the main post; the caption is built like the blurb
	 * in onCreate but without the blurb. Each success raises postCount and the last one finishes
	 * posting; each failure shows the error toast on its own.
	 */
	protected void postToFriendsWall(Friend friend, String sharedWith, String postLink)
	{
		Bundle tagPost = new Bundle();
		tagPost.putString("method", "stream.publish");
		
		tagPost.putString("target_id", friend.id);
	
		tagPost.putString("action_links", "[{\"text\":\"Android app\"," +
				"\"href\":\"http://app-link.example/fb\"}]");
		tagPost.putString("message", "shared a song with you");
		
		String message = "Listen now " + URLDecoder.decode("%E2%99%AB%20");
	
		
		if (youTubeHelper.shouldAttach() && youTubeHelper.videoId != null)
		{
			String caption = "";
		
			Boolean hasTrack = false;
			if (trackName != null && !"<unknown>".equals(trackName))
			{
				hasTrack = true;
				caption += URLDecoder.decode("%22") + trackName + URLDecoder.decode("%22");
			}
			Boolean hasArtist = false;
			if (artist != null && !"<unknown>".equals(artist))
			{
				hasArtist = true;
				
				if (!hasTrack)
				{
					caption += artist;
				}
				else
				{
					caption += " by " + artist;
				}
			}
			
			// No caption without a track or artist
			if (!hasTrack && !hasArtist)
			{
				caption = "";
			}
			
			tagPost.putString("attachment", "{ name: \"" + message + "\"," +		
					"href: \"" + postLink + "\"," +		
					"caption: " + org.json.JSONObject.quote(caption) + ", description: \"" + sharedWith + "\", " +
					"\"media\": [{   \"type\": \"image\"," +
					"\"href\": \"" + postLink + "\",\"src\": \""
					+ youTubeHelper.videoThumb	+ "\"}]}" );
		}
		
		new AsyncFacebookRunner(fb).request(tagPost, new FBAsyncRequestListener() {
			
			@Override
			public void onComplete(String response, Object state) {
				Log.d("cs", "FB tag post succeed: " + response);
				postedToFb = true;
				postCount++;
				
				if (postCount == fbFriends.size())
				{
					finishPosting();
				}
			}
			
			@Override
			public void onError() {
				postedToFb = false;
				finishPostingWithError();	
			}
		});
	}
	
	/**
	 * Closes the screen only when every selected network has posted. Example: with both selected
	 * and Facebook finishing first, this returns without doing anything, and the Twitter callback
	 * completes it.
	 */
	protected void finishPosting()
	{
		if ((postedToFb && shouldPostToFb && postedToTwitter && shouldPostToTwitter) || 
				(!shouldPostToFb && (shouldPostToTwitter && postedToTwitter)) || 
				(!shouldPostToTwitter && (shouldPostToFb && postedToFb)))
		{
			postingDialog.dismiss();
			
			String message = "";
			if (postedToFb && postedToTwitter)
			{
				message = "Posted to Facebook and Twitter";
			}
			else if (postedToFb)
			{
				message = "Posted to Facebook";
			}	
			else if (postedToTwitter)
			{
				message = "Posted to Twitter";
			}
			
			Util.makeToast(activity, message,
					 Toast.LENGTH_SHORT);
			
			goBackToNowPlaying();
		}
	}
	
	/**
	 * The screen stays open after an error so the post can be tried again; the dialog may be null
	 * if it was never shown.
	 */
	protected void finishPostingWithError()
	{
		if (postingDialog != null)
		{
			postingDialog.dismiss();
		}
		
		String message = "Hrm... There was a problem posting your message. Please check your post and internet connection.";
		
		Util.makeToast(activity, message,
				 Toast.LENGTH_LONG);
	}

	
	protected void goBackToNowPlaying()
	{
		finish();			
	}

	@Override
	public boolean onTouch(View v, MotionEvent me) {
		// Leaves the touch to the activity's own onTouchEvent.
		return super.onTouchEvent(me);
	}
	
    /**
     * Example: a fling from x 100 to x 300 with 40 pixels of vertical drift and a horizontal speed
     * of 900 closes the screen. More than 250 pixels of drift, or a right-to-left fling, does
     * nothing; any exception is ignored and false is returned.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
                try {
                        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) 
                            return false;

                        // left to right swipe
                        if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
                        {
                        	finish();
                        }
                } catch (Exception e) {
                }
                return false;
        }
    }
}
