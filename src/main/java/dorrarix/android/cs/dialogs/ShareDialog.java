/*
 * An Android activity that composes a short message about the current track and posts it to
 * Facebook, Twitter or both, or passes it to the system share chooser. onCreate reads the artist
 * and track from the intent, wires the views and toggles, restores album art, video state and
 * picked friends, and builds the YouTube helper. It then restores the Facebook session, sets up
 * Twitter and seeds the message with a random blurb. Turning a network on saves the choice and
 * starts authorization when no session exists. The share button starts asynchronous posts whose
 * callbacks meet in finishPosting, which closes the activity once every chosen network has
 * succeeded. Friends returned by FriendPicker are split by network: Twitter handles count toward
 * the 140-character budget, and each Facebook friend gets a wall post linking to the main post.
 */
package dorrarix.android.cs.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import dorrarix.android.cs.data.InternalPrefsUtil;
import dorrarix.android.cs.data.PrefsUtil;
import dorrarix.android.cs.global.CSEnvironment;
import dorrarix.android.cs.share.FBAsyncRequestListener;
import dorrarix.android.cs.share.FBSessionEvents;
import dorrarix.android.cs.share.FBSessionStore;
import dorrarix.android.cs.share.FacebookHelper;
import dorrarix.android.cs.share.Friend;
import dorrarix.android.cs.share.FriendPicker;
import dorrarix.android.cs.share.StartSharingDialog;
import dorrarix.android.cs.share.Twitter;
import dorrarix.android.cs.share.YouTubeHelper;
import dorrarix.android.cs.util.CloudskipperUtil;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.cloudskipper.R;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Its fields hold view references, per-network choices and posting progress, all shared by the
 * anonymous listeners declared below.
 */
public class ShareDialog extends Activity implements MusicUtils.Defs, View.OnTouchListener {
	protected TextView mMessageCount, $friendsText;
	protected EditText mMessage;
	protected ToggleButton $tumblrBtn, $fbBtn, $twitterBtn, $youTubeVideoBtn;
	protected ImageButton $friendsBtn;
	protected Button $moreBtn, $cancelBtn, $shareBtn;
	
	/**
	 * $videoId is restored from the saved bundle and handed to the YouTube helper, so a rotation
	 * keeps the same video.
	 */
	protected String $artist, $trackName, $videoId;
	protected WebView $ytPreviewWebView;
	protected ImageView $ytPreviewImg;
	protected Bitmap $albumArt;
	protected Facebook $fb;
	protected FBSessionListener $sessionListener = new FBSessionListener();
	protected FBLoginDialogListener $loginDialogListener = new FBLoginDialogListener();
	
	protected Activity $activity;
	/**
	 * Set in onSaveInstanceState and read in onDestroy to decide whether the static friend list
	 * survives.
	 */
	protected boolean $landscapePortraitSwitch = false;
	
	protected Twitter $twitter;
	/**
	 * These boxed flags are loaded in setValue and saved back on each toggle, and every check
	 * unboxes them, so setValue must run before any listener reads them.
	 */
	protected Boolean $shouldPostToTwitter;
	protected Boolean $shouldPostToFb;
	protected ProgressDialog $postingDialog;
	
	protected YouTubeHelper $youTubeHelper;
	
	/**
	 * Static so the picked friends outlive this instance across a configuration change;
	 * onSaveInstanceState fills it and onDestroy clears it unless a save happened first.
	 */
	protected static List<Friend> $savedFriends;
	/**
	 * $friends holds every picked friend, and refreshFriendLists rebuilds the two per-network
	 * lists from it. A friend dropped from a per-network list must also be removed here.
	 */
	protected List<Friend> $friends;
	protected List<Friend> $fbFriends;
	protected List<Friend> $twitterFriends;
	/**
	 * Matched in onActivityResult to recognise a FriendPicker result.
	 */
	public static final int FRIEND_LIST_ACTIVITY_CODE = 4567;
	
	protected Dialog dialog;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		$activity = this;
		setContentView(R.layout.dialog_share);
		
		Intent intent = getIntent();
		$artist = intent.getStringExtra("artist");
		$trackName = intent.getStringExtra("trackName");

		// init must run first because setValue and setFriendText use the views it looks up. On a
		// fresh start $friends is still null, so setFriendText changes nothing here.
		init();
		setValue();
		setFriendText();
		
		$friendsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With neither session ready there are no friends to pick, so the start dialog is
				// offered. Otherwise the picker receives the two network choices as extras.
				if(!$twitter.isSessionAuthorized() && !$fb.isSessionValid()) {
					showDialog(StartSharingDialog.ID);
				}
				else {
					Intent i = new Intent();
					i.setClass($activity, FriendPicker.class);
					i.putExtra("facebook", $shouldPostToFb);
					i.putExtra("twitter", $shouldPostToTwitter);
					$activity.startActivityForResult(i, FRIEND_LIST_ACTIVITY_CODE);
				}
			}
		});
		
		$moreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the typed text to any app through the chooser, appending the watch URL
				// only when the helper attaches a video, then closes this activity.
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			    shareIntent.setType("text/plain");
			    shareIntent.putExtra(Intent.EXTRA_SUBJECT, ShareDialog.this.getString(R.string.shared_from_cloudskipper));
			    
			    String message = mMessage.getText().toString();
			    if($youTubeHelper.shouldAttach() && $youTubeHelper.videoId != null) {
			    	message += " http://www.youtube.com/watch?v="+$youTubeHelper.videoId;
			    }
			   
			    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			    Intent i = Intent.createChooser(shareIntent, "Share using...");
			    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    startActivity(i);
			    finish();
			}
			
		});
		
		$cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});

		$shareBtn.setOnClickListener($onPostClick);
		
		// -1 stands for no saved video state and selects the shorter YouTubeHelper constructor
		// below.
		int videoState = -1;
		if(icicle != null && !icicle.isEmpty()) {
			Bitmap albumArt = (Bitmap)icicle.getParcelable("albumArt");
			if(albumArt != null) $albumArt = albumArt;
			
			String videoId = icicle.getString("videoId");
			if(videoId != null) $videoId = videoId;
			
			videoState = icicle.getInt("videoState", -1);
			
			// Friends come from the static list, not the bundle, and the per-network lists and
			// label are rebuilt from it.
			if($savedFriends != null) {
				$friends = $savedFriends;
				refreshFriendLists();
				setFriendText();
			}
			
		}
		
		// Artwork is loaded only when none came back from the saved bundle.
		if($albumArt == null) {
			getAlbumArt();
		}
		
		if(videoState != -1) {
			$youTubeHelper = new YouTubeHelper(this, (LinearLayout)findViewById(R.id.videoRow), (CheckBox)findViewById(R.id.addVideo), (TextView)findViewById(R.id.previewText), $artist, $trackName, $ytListener, videoState, $videoId);
		}
		else {
			$youTubeHelper = new YouTubeHelper(this, (LinearLayout)findViewById(R.id.videoRow), (CheckBox)findViewById(R.id.addVideo), (TextView)findViewById(R.id.previewText), $artist, $trackName, $ytListener);
		}

        // The click listeners above read $fb and $twitter only when a click happens, so creating
        // both objects here, after wiring them, is enough.
        String key = CSEnvironment.getFbAppKey(this);
        // Create the Facebook Object using the app id.
        $fb = new Facebook(key);

        // Listen for auth events and restore a saved session.
        FBSessionEvents.addAuthListener($sessionListener);
        if(!FBSessionStore.restore($fb, this)) {
        	// Unchecking runs $onFbCheckChange, so when no session could be restored the saved
        	// Facebook choice is switched off as well.
        	$fbBtn.setChecked(false);
        }
        else {
        	// A restored session starts friend caching at once, so the picker has data.
        	cacheFacebookFriends();
        }
		
        initTwitter();
        
        // nextInt(blurbs.length) gives any index from 0 to length minus one. Some blurbs are
        // empty, so the message may begin with the track itself.
        Random randInt = new Random();
        int index = randInt.nextInt(blurbs.length);
        String message = blurbs[index];
        
		Boolean hasTrack, hasArtist;
		
		// The literal "<unknown>" is treated like a missing value.
		hasTrack = $trackName != null && !"<unknown>".equals($trackName);
		hasArtist = $artist != null && !"<unknown>".equals($artist);
		
		// For track Song and artist Band the message becomes the blurb, Song wrapped in the
		// decoded character, then " by Band". With only an artist it is the blurb followed by the
		// artist name.
		if(hasTrack) {
			message += URLDecoder.decode("%22")+$trackName+URLDecoder.decode("%22");
		}
		
		if(hasArtist) {
			if(!hasTrack) {
				message += $artist;
			}
			else {
				message += " by "+$artist;
			}
		}
		
		// With neither value known, the blurb is dropped too and the box starts empty.
		if(!hasTrack && !hasArtist) {
			message = "";
		}
		
		mMessage.setText(message);
		// Shows the character counter only when Twitter is chosen.
		setViewState();
	}
	
	public void initTwitter() {
		// Setup Twitter listener
        $twitter = new Twitter(this, new Twitter.TwitterDialogListener() {
        	
            public void onAuthorized(String url) {
        		CloudskipperUtil.makeToast($activity, R.string.twitter_authorization_success, Toast.LENGTH_LONG);
        		$twitter.followDorraRix();
        		cacheTwitterFriends();
            }
            
            public void onAuthError() {
            	CloudskipperUtil.makeToast($activity, R.string.twitter_authorization_fail, Toast.LENGTH_LONG);
            	$twitterBtn.setChecked(false);
            }
        	
            public void onError(String e) {
            	CloudskipperUtil.makeToast($activity, R.string.twitter_authorization_fail, Toast.LENGTH_LONG);
            	$twitterBtn.setChecked(false);
            }
            
            public void onCancel() {
            	$twitterBtn.setChecked(false);
            }
            
        });
        
        // Same pattern as Facebook: with no session the toggle is turned off, otherwise friends
        // are cached.
        if(!$twitter.isSessionAuthorized()) {
        	$twitterBtn.setChecked(false);
        }
        else {
        	cacheTwitterFriends();
        }
	}
	
	public void init() {
		mMessageCount = (TextView)findViewById(R.id.textCount);
		mMessage = (EditText)findViewById(R.id.sharetext);
		$tumblrBtn = (ToggleButton)findViewById(R.id.tumblr);
		$fbBtn = (ToggleButton)findViewById(R.id.facebook);
		$twitterBtn = (ToggleButton)findViewById(R.id.twitter);
		$friendsText = (TextView)findViewById(R.id.friendsText);
		$friendsBtn = (ImageButton)findViewById(R.id.shareFriends);
		$shareBtn = (Button)findViewById(R.id.share);
		$moreBtn = (Button)findViewById(R.id.more);
		$cancelBtn = (Button)findViewById(R.id.cancel);
	}
	
	/**
	 * The saved choices are applied before the change listeners are attached, so restoring them
	 * neither saves state nor starts authorization.
	 */
	public void setValue() {
		mMessage.addTextChangedListener(mMessageWatcher);
		
		$shouldPostToFb = InternalPrefsUtil.getFBShareState(this);
		$fbBtn.setChecked($shouldPostToFb);
		$fbBtn.setOnCheckedChangeListener($onFbCheckChange);
		
		$shouldPostToTwitter = InternalPrefsUtil.getTwitterShareState(this);
		$twitterBtn.setChecked($shouldPostToTwitter);
		$twitterBtn.setOnCheckedChangeListener(onTwitterCheckChange);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Through showDialog, the activity's managed dialogs call this once per id and reuse the
	 * result.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case StartSharingDialog.ID:
				return new StartSharingDialog(this, new StartSharingDialog.ShareStartDialogListener() {

					@Override
					public void onClose(int type) {
						// Checking the button runs its listener, which starts authorization if no
						// session exists.
						if(type == StartSharingDialog.TWITTER) {
							$twitterBtn.setChecked(true);
						}
						else if(type == StartSharingDialog.FACEBOOK) {
							$fbBtn.setChecked(true);
						}
					}
					
				});
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	protected CompoundButton.OnCheckedChangeListener $onFbCheckChange = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			$shouldPostToFb = isChecked;
		    	// Only switching on without a valid session starts authorization, and its outcome
		    	// reaches $loginDialogListener.
		    	if($shouldPostToFb && !$fb.isSessionValid()) {
		    		Log.d("cs", "Authorizing Facebook...");
		    		$fb.authorize($activity, new String[] { "publish_stream", "read_stream", "offline_access" }, $loginDialogListener);
		    	}
			// Both choices are always saved together, so each toggle rewrites the other's stored
			// value with its current state.
			InternalPrefsUtil.saveShareState($activity, $shouldPostToFb, $shouldPostToTwitter);
		    	setViewState();
		}
	};
	
	protected View.OnClickListener $onPostClick = new View.OnClickListener() {
		public void onClick(View v) {
			// At least one authorized session is required; otherwise the start dialog is shown
			// again.
			if($twitter.isSessionAuthorized() || $fb.isSessionValid()) {
				if($shouldPostToTwitter || $shouldPostToFb) {
					String message = mMessage.getText().toString();

					// check to make sure that the post does not exceed the twitter limit
					if($shouldPostToTwitter && message.length() > 140) {
						String warning = "Message is too long for Twitter";
				        CloudskipperUtil.makeToast($activity, warning, Toast.LENGTH_SHORT);
					}
					else {
						// Records which service was chosen ("both", "fb" or "twitter") and, as a
						// string, whether a video id is set.
						Map<String, String> flurryMap = new HashMap<String, String>();
						
						if($shouldPostToFb || $shouldPostToTwitter) {
							String msg = "Posting...";
							if($shouldPostToFb && $shouldPostToTwitter) {
								msg = "Posting to FB and Twitter...";
								flurryMap.put("service", "both");
							}
							else if($shouldPostToFb) {
								msg = "Posting to Facebook...";
								flurryMap.put("service", "fb");
							}
							else if($shouldPostToTwitter) {
								msg = "Posting to Twitter...";
								flurryMap.put("service", "twitter");
							}
							
							// The back key can cancel the dialog; finishPosting and
							// finishPostingWithError dismiss it.
							$postingDialog = ProgressDialog.show($activity, "", msg, true);
							$postingDialog.setCancelable(true);
						}
						
						flurryMap.put("yt-attached", (($youTubeHelper == null || $youTubeHelper.videoId == null) ? false : true)+"");
						
						// Both posts run asynchronously and report to finishPosting or
						// finishPostingWithError, so the order in which they finish does not
						// matter.
						if($shouldPostToFb) {
							postOnFacebook();
						}
						
						if($shouldPostToTwitter) {
							postOnTwitter();
						}
						
					}
			    }
			    else {
			        String warning = "Please select a social network...";
			        CloudskipperUtil.makeToast($activity, warning, Toast.LENGTH_SHORT);
			    }
		    }
		    else {
		    	showDialog(StartSharingDialog.ID);
		    }
		 }
	};
	
	/**
	 * Counts successful friend wall posts for one Facebook share and is reset to 0 in
	 * postOnFacebook.
	 */
	protected int $postCount = 0;

	protected CompoundButton.OnCheckedChangeListener onTwitterCheckChange = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			$shouldPostToTwitter = isChecked;
			// As with Facebook, only switching on without a session starts authorization.
			if($shouldPostToTwitter && !$twitter.isSessionAuthorized()) {
	        	$twitter.authorize();
	        }
			InternalPrefsUtil.saveShareState($activity, $shouldPostToFb, $shouldPostToTwitter);
			setViewState();
		}
		
	};
	
	protected View.OnClickListener onCancelPostClick = new View.OnClickListener() {

		public void onClick(View v) {
			// goBackToNowPlaying just finishes the activity.
			goBackToNowPlaying();
		}
		
	};
	
	protected void cacheTwitterFriends() {
		// Runs only while the friends button is enabled. onStart disables it when no friends are
		// stored yet, so the picker cannot open on an empty list during the first load.
		if($friendsBtn.isEnabled()) {
			$twitter.cacheFriends(new Twitter.TwitterRequestListener() {

				@Override
				public void onCancel() {
					Log.d("cs", "twitter caching cancelled");
				}

				@Override
				public void onComplete(Object obj) {
					Log.d("cs", "twitter caching complete");
					// The button comes back only if the Facebook load is not running or has
					// already finished; otherwise the Facebook callback brings it back.
					if(($fbFriendsLoading && $fbFriendsLoaded) || !$fbFriendsLoading) {
						$friendsText.setText(R.string.send_to_friends_text);
						$friendsBtn.setEnabled(true);
					}
					$twitterFriendsLoaded = true;
				}

				@Override
				public void onError() {
					Log.e("cs", "twitter caching error");
					// The load is over: the button comes back as on completion.
					$twitterFriendsLoading = false;
					if(($fbFriendsLoading && $fbFriendsLoaded) || !$fbFriendsLoading) {
						$friendsText.setText(R.string.send_to_friends_text);
						$friendsBtn.setEnabled(true);
					}
				}

				@Override
				public void onSkipped() {
					Log.d("cs", "twitter caching skipped");
				}

				@Override
				public void onStart() {
					Log.d("cs", "twitter caching start");
					if(!InternalPrefsUtil.areTwitterFriendsStored($activity)) {
						$twitterFriendsLoading = true;
						$friendsBtn.setEnabled(false);
					}
				}
				
			}, false);
		}
	}
	
	/**
	 * A Loading flag is set when a load starts with nothing stored, and a Loaded flag on
	 * completion. Together they let whichever load ends last re-enable the friends button.
	 */
	protected boolean $fbFriendsLoading = false, $fbFriendsLoaded = false, $twitterFriendsLoading = false, $twitterFriendsLoaded = false;
	protected void cacheFacebookFriends() {
		// Mirrors cacheTwitterFriends, checking the Twitter flags instead.
		if($friendsBtn.isEnabled()) {
			FacebookHelper fh = new FacebookHelper(this);
			fh.cacheFriends(new FacebookHelper.FacebookFriendsCacheListener() {

				@Override
				public void onComplete(List<Friend> friends) {
					Log.d("cs", "fb caching complete");
					if(($twitterFriendsLoading && $twitterFriendsLoaded) || !$twitterFriendsLoading) {
						$friendsText.setText(R.string.send_to_friends_text);
						$friendsBtn.setEnabled(true);
					}
					$fbFriendsLoaded = true;
				}

				@Override
				public void onError() {
					Log.e("cs", "fb caching error");
					// The load is over: the button comes back as on completion.
					$fbFriendsLoading = false;
					if(($twitterFriendsLoading && $twitterFriendsLoaded) || !$twitterFriendsLoading) {
						$friendsText.setText(R.string.send_to_friends_text);
						$friendsBtn.setEnabled(true);
					}
				}

				@Override
				public void onSkipped() {
					Log.d("cs", "fb caching skipped");
				}

				@Override
				public void onStart() {
					Log.d("cs", "fb caching start");
					if(!InternalPrefsUtil.areFBFriendsStored($activity)) {
						$fbFriendsLoading = true;
						$friendsBtn.setEnabled(false);
					}
				}
				
			}, false);
		}
	}
	
	protected void loadFriendsStart() {
		// Shows the loading label and blocks the picker until something re-enables the button.
		$friendsText.setText(R.string.loading_friends);
		$friendsBtn.setEnabled(false);
	}
	
	protected void loadFriendsComplete() {
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Results for request code 32665 go to the Facebook object's authorizeCallback.
        // FriendPicker results carry one friend as id, name and screenName extras.
        if (requestCode == 32665) {
            $fb.authorizeCallback(requestCode, resultCode, data);
        }
        else if(requestCode == FRIEND_LIST_ACTIVITY_CODE && data != null) {
        	Bundle extras = data.getExtras();
        	if(extras != null) {
        		Friend friend = new Friend();
        		friend.id = extras.getString("id");
	        	friend.name = extras.getString("name");
	        	friend.screenName = extras.getString("screenName");
	        	
	        	// The friend is added first and removed again if a limit below is exceeded.
	        	addToFriendList(friend);
	            
	        	// The count includes Twitter handles. For example, 135 typed characters plus
	        	// ".@alice" gives 140 - 142 = -2, so alice is removed again.
	        	int charsLeft = updateTextCount();
	            
	        	// Only a Twitter friend adds to the Twitter count; a Facebook friend stays.
	        	if(charsLeft < 0 && friend.isTwitter()) {
	            	$friends.remove(friend);
	            	$twitterFriends.remove(friend);
	            	setFriendText();
	            	CloudskipperUtil.makeToast($activity, "Sorry, could not add "+friend.name+" because it makes your message greater than 140 characters", Toast.LENGTH_LONG);
	            	updateTextCount();
	            }
	            
	            // When the Facebook list grows past 8, the friend just added is dropped from
	            // $friends and $fbFriends, so the list stays at 8.
	            if($fbFriends != null && $fbFriends.size() > 8) {
	            	$friends.remove(friend);
	            	$fbFriends.remove(friend);
	            	CloudskipperUtil.makeToast($activity, "Sorry, cannot add " + friend.name + ". A maximum number of 8 facebook friends is allowed.", Toast.LENGTH_LONG);	
	            }
	            
	            setFriendText();
        	}
        	
        }
    }
	
	protected void addToFriendList(Friend friend) {
		// Matching is by id: an existing entry with the same id is removed before the new one is
		// appended, so picking a friend twice moves them to the end instead of duplicating them.
		// Every stored id must be non-null.
		if($friends == null) {
			$friends = new ArrayList<Friend>();
		}
		
		for(int i=0; i < $friends.size(); i++) {
			Friend f = $friends.get(i);
			if(f.id.equals(friend.id)) {
				$friends.remove(i);
				break;
			}
		}
		
		$friends.add(friend);
		
		refreshFriendLists();
		
		Log.d("cs", "Added: "+friend.name);
	}
	
	protected void refreshFriendLists() {
		// Needs $friends to be non-null. Any friend that is not Facebook goes to the Twitter list.
		$fbFriends = new ArrayList<Friend>();
		$twitterFriends = new ArrayList<Friend>();
		
		for(Friend f : $friends) {
			if(f.isFacebook()) {
				$fbFriends.add(f);
			}
			else {
				$twitterFriends.add(f);
			}
		}
	}
	
	protected void setFriendText() {
		// Twitter friends appear as @screenName and others by name, joined with ", "; Ann on
		// Facebook and bob on Twitter give "Ann, @bob". An empty result leaves the current label
		// in place.
		if($friends != null) {
			String friendText = "";
            for(int i=0; i < $friends.size(); i++) {
            	Friend f = $friends.get(i);
            	
            	String name;
            	if(f.isTwitter()) {
            		name = "@"+f.screenName;
            	}
            	else {
            		name = f.name;
            	}
            	
            	if(i == 0) {
            		friendText += name;
            	}
            	else {
            		friendText += ", "+name;
            	}
            }
            
            if(!friendText.equals("")) {
            	$friendsText.setText(friendText);
            }
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d("cs", "ShareActivity: onSaveInstanceState");
		// Marks the instance so onDestroy keeps $savedFriends for the next one.
		$landscapePortraitSwitch = true;
		savedInstanceState.putParcelable("albumArt", $albumArt);
		
		// The helper's video id is kept when none was restored, so the new instance asks for the
		// same video. $youTubeHelper is always set in onCreate.
		if($videoId == null && $youTubeHelper.videoId != null) {
			$videoId = $youTubeHelper.videoId;
		}
		
		savedInstanceState.putInt("videoState", $youTubeHelper.getState());
		savedInstanceState.putString("videoId", $videoId);
		
		if($twitter != null) {
			// Stops the running Twitter friend load, since this instance is about to go away.
			$twitter.stopCachingFriends();
		}
		
		$savedFriends = $friends;
		super.onSaveInstanceState(savedInstanceState);
	}
	
	protected TextWatcher mMessageWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
			// Recounts after every edit, so the counter always reflects the current text.
			updateTextCount();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};
	
	protected YouTubeHelper.YouTubeHelperListener $ytListener = new YouTubeHelper.YouTubeHelperListener() {

		@Override
		public void onButtonClicked(boolean videoAdded) {
			Log.d("cs", "yt button clicked: "+videoAdded);
			// Attaching, removing or reloading a video changes whether the short URL counts, so
			// the counter is refreshed.
			updateTextCount();
		}

		@Override
		public void onStateChange(int state) {
			Log.d("cs", "yt state change: "+state);
			updateTextCount();
		}
		
	};
	
	protected int updateTextCount() {
		// Adds the typed text, the short URL plus one space when the helper uses one, and the
		// Twitter handle string, then subtracts the sum from 140. For example, 100 characters, a
		// 20-character URL and ".@alice" give 140 - 128 = 12.
		int totChars = mMessage.getText().toString().length();
		
		if($youTubeHelper != null && $youTubeHelper.shouldUseShortUrl()) {
			String url = $youTubeHelper.getShortUrl();
			totChars += (url.length() + 1);
		}

		String friendStr = getTwitterFriendsString();
		totChars += friendStr.length();
		
		int total = 140 - totChars;
		
		// Above 10 is light gray with no sign; 6 to 10 and 1 to 5 get a "+ " prefix in darker
		// grays; 0 is dark gray and any negative value is red.
		if(total > 10) {
			mMessageCount.setTextColor(0xFFB3B3B3);//light gray
			mMessageCount.setText(String.valueOf(total));
		}
		else if(total > 5) {
			mMessageCount.setTextColor(0xFF777777);//gray
			mMessageCount.setText("+ "+String.valueOf(total));
		}
		else if(total > 0) {
			mMessageCount.setTextColor(0xFF222222);//dark gray
			mMessageCount.setText("+ "+String.valueOf(total));
		}
		else if(total == 0) {
			mMessageCount.setTextColor(0xFF222222);//dark gray
			mMessageCount.setText(String.valueOf(total));
		}
		else {
			mMessageCount.setTextColor(0xFFCC0000);//red
			mMessageCount.setText(String.valueOf(total));
		}
		
		return total;
	}
	
	protected String getTwitterFriendsString() {
		// Collects handles only for Twitter friends not already typed in the message.
		String friendStr = "";
		String status = mMessage.getText().toString();
		
		if($twitterFriends != null) {
			Iterator<Friend> iter = $twitterFriends.iterator();
			while(iter.hasNext()) {
				Friend friend = iter.next();
				// With limit -1, split returns one piece when the handle is absent and more when
				// it appears.
				String[] separated = status.split("@"+friend.screenName, -1);
				
				// check to see if the user is already entered in the text
				if(separated.length <= 1) {		
					// The first handle gets a "." in front and later ones a space, so alice and
					// bob give ".@alice @bob".
					if(friendStr.equals(""))
						friendStr = ".";
					
					if(!friendStr.equals("."))
						friendStr += " ";
					
					friendStr += "@"+friend.screenName;
				}
				
			}
			return friendStr;
		}
		return friendStr;
	}
	
	protected void setViewState() {
		// INVISIBLE keeps the counter's space in the layout, so the row does not shift when
		// Twitter is toggled.
		if($shouldPostToTwitter) {
			mMessageCount.setVisibility(View.VISIBLE);
		}
		else {
			mMessageCount.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Set by the asynchronous post callbacks; finishPosting compares them with the chosen
	 * networks.
	 */
	protected Boolean $postedToTwitter = false;
	protected Boolean $postedToFb = false;
	
	@Override
	public void onDestroy() {
		// Undoes the registrations made in onCreate.
		FBSessionEvents.removeAuthListener($sessionListener);
		mMessage.removeTextChangedListener(mMessageWatcher);
		
		// the saved friends are only kept across a landscape or portrait switch
		if(!$landscapePortraitSwitch) {
			$savedFriends = null;
		}
		
		super.onDestroy();
	}
	
	protected void getAlbumArt() {
		// Asks the music service for the current album id and an 80 by 80 artwork.
		try {
			long albumId = MusicUtils.sService.getAlbumId();
			$albumArt = MusicUtils.getArtworkQuick(this, albumId, 80, 80);
			// A null artwork, or any exception such as one from a null service reference, falls
			// back to the unknown-album drawable.
			if($albumArt == null) {
				$albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.albumart_mp_unknown_list);
			}
		}
		catch(Exception e) {
			Resources r = getResources();
            $albumArt = BitmapFactory.decodeResource(r, R.drawable.albumart_mp_unknown_list);
		}
	}
	
	@Override
	public void onStop() {
		Log.d("cs", "onStop called");
		
		super.onStop();
	}
	
	protected void postOnTwitter() {
		// Builds the status from the friend handles, the typed text, the decoded extra character
		// when it fits and the short URL, then may append the tag.
		String status = "";
		String message = mMessage.getText().toString();
		String friends = getTwitterFriendsString();
		
		// add the friends and music entity to the status
		if($youTubeHelper.shouldUseShortUrl()) {
			// include friends at the start
			if(!friends.equals("")) {
				status = friends + " " + message;
			}
			else {
				status = message;
			}
			
			// add music char if possible
			if((status + " " + $youTubeHelper.getShortUrl()).length() <= 138) {
				status += " " + URLDecoder.decode("%E2%99%AB");
			}
			
			// add video
			status += " " + $youTubeHelper.getShortUrl();
		}
		else {
			if(!friends.equals("")) {
				status = friends + " " + message;
			
				// The 138 limit again leaves room for the space and the added character.
				if(status.length() <= 138) {
					status += " " + URLDecoder.decode("%E2%99%AB");
				}
			}
			else {
				// Without friends the character goes in front of the message, and only when the
				// message is at most 138 long.
				if(message.length() <= 138) {
					status = URLDecoder.decode("%E2%99%AB") + " " + message;
				}
				else {
					status = message;
				}
			}
		}
		
		// The space, the decoded %23 and the 12 letters add 14 characters, so a 126-character
		// status ends at exactly 140.
		if(status.length() <= 126) {
			Boolean addTag = PrefsUtil.getAddTwitterTags(this);
			if(addTag) {
				// The tag is added only if the user's setting allows it and the text does not
				// already contain it.
				String[] separated = status.split("#cloudskipper", -1);
				
				// check to see if the tag is already in the text
				if(separated.length <= 1) {		
					status += " " + URLDecoder.decode("%23")+"cloudskipper";
				}
			}
		}
		
		Log.e("cs", "Twitter message: "+status);
		// Success marks Twitter as posted and tries to finish; an error shows the error toast.
		// Cancel, skip and start do nothing.
		$twitter.setStatus(status, new Twitter.TwitterRequestListener() {

			@Override
			public void onCancel() {
				
			}

			@Override
			public void onComplete(Object obj) {
				$postedToTwitter = true;
				finishPosting();
			}

			@Override
			public void onError() {
				$postedToTwitter = false;
				finishPostingWithError();
			}

			@Override
			public void onSkipped() {
				
			}

			@Override
			public void onStart() {
				
			}
			
		});
	}
	
	protected void postOnFacebook() {
		// Publishes through the stream.publish method with AsyncFacebookRunner. In the attachment
		// text only the video title is passed through JSONObject.quote.
		Bundle b = new Bundle();
		$postCount = 0;
		
		// get facebook friends for description text
		String tags = "";
		
		if($fbFriends != null) {
			for(int i=0; i < $fbFriends.size(); i++) {
				if(i != 0) {
					tags += ", ";
				}
				Friend friend = $fbFriends.get(i);
				tags += friend.name;
			}
		}
		
		String sharedWithText;
		// The description appears only with two or more friends: Ann alone gives "", Ann and Bo
		// give "Shared with: Ann, Bo".
		if($fbFriends != null && $fbFriends.size() > 1) {
			sharedWithText = "Shared with: "+tags; 
		}
		else {
			sharedWithText = "";
		}
		
		b.putString("method", "stream.publish");
		b.putString("message", URLDecoder.decode("%E2%99%AB%20")+mMessage.getText().toString());
		b.putString("action_links", "[{\"text\":\"Android app\",\"href\":\"http://bit.ly/cloudskipper-fb\"}]");
		// An attachment with the video link, title, thumbnail and player sizes is sent only when
		// the helper attaches a video with a known id.
		if($youTubeHelper.shouldAttach() && $youTubeHelper.videoId != null) {
			b.putString("attachment", "{ href: \"http://www.youtube.com/watch?v="+$youTubeHelper.videoId+"\","+
												"name: "+org.json.JSONObject.quote($youTubeHelper.videoTitle)+","+
												"description: \""+sharedWithText+"\", "+
												"caption: \"\", "+
												"\"media\": [{ "+
												"    \"type\": \"flash\","+
												"\"swfsrc\": \"http://www.youtube.com/v/"+$youTubeHelper.videoId+"?autoplay=1\","+
												"\"imgsrc\": \""+$youTubeHelper.videoThumb+"\","+
												"\"width\": \"120\", "+
												"     \"height\": \"90\","+
												"     \"expanded_width\": \"480\", "+
												"     \"expanded_height\": \"360\" }]}"
												
												);
		}
		
	    AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner($fb);
	    
		mAsyncRunner.request(b, new FBAsyncRequestListener() {

	        @Override
	        public void onComplete(String response, Object state) {
	        	Log.d("cs", "FB post succeed: " + response);
	        	
	        	if(response != null) {
		        	// Quotes are stripped and the text is split on "_"; a response of "12_34" in
		        	// quotes gives id 12 and story_fbid 34, which form the permalink.
		        	String[] parts = response.replaceAll("\"", "").split("_");
		        	if(parts != null && parts.length > 1) {
		        		String id = parts[0];
		        		String story_fbid = parts[1];
		        	
		        		String postLink = "http://www.facebook.com/permalink.php?story_fbid="+story_fbid+"&id="+id;
		        		
		        		// With friends, completion is left to the wall posts; with none, this post
		        		// alone completes Facebook.
		        		if($fbFriends != null && $fbFriends.size() > 0) {
		        			Iterator<Friend> iter = $fbFriends.iterator();
			        		while(iter.hasNext()) {
			        			Friend friend = iter.next();
			        			postToFriendsWall(friend, sharedWithText, postLink);
			        		}
		        		}
		        		else {
		        			$postedToFb = true;
			        		finishPosting();
		        		}
		        	}
	        	}
	        }

	        @Override
	        public void onError() {
	        	$postedToFb = false;
	        	finishPostingWithError();
	        }
		});
	}
	
	protected void postToFriendsWall(Friend friend, String sharedWith, String postLink) {
		// post on the friend's wall, linking to the original post
		Bundle tagPost = new Bundle();
    	tagPost.putString("method", "stream.publish");
    	tagPost.putString("target_id", friend.id);
    	tagPost.putString("action_links", "[{\"text\":\"Android app\",\"href\":\"http://bit.ly/cloudskipper-fb\"}]");
    	tagPost.putString("message", "shared a song with you");

    	String message = "Listen now "+URLDecoder.decode("%E2%99%AB%20");
		if($youTubeHelper.shouldAttach() && $youTubeHelper.videoId != null) {
			Boolean hasTrack, hasArtist;
			
			String caption = "";
			hasTrack = $trackName != null && !"<unknown>".equals($trackName);
			hasArtist = $artist != null && !"<unknown>".equals($artist);
			
			if(hasTrack) {
				caption += URLDecoder.decode("%22")+$trackName+URLDecoder.decode("%22");
			}
			
			if(hasArtist) {
				if(!hasTrack) {
					caption += $artist;
				}
				else {
					caption += " by "+$artist;
				}
			}
			
			if(!hasTrack && !hasArtist) {
				caption = "";
			}
			
			tagPost.putString("attachment", "{ name: \""+message+"\","+
											"href: \""+postLink+"\","+
											"caption: "+org.json.JSONObject.quote(caption)+", "+
											"description: \""+sharedWith+"\", "+
											"\"media\": [{ "+
											"  \"type\": \"image\","+
											"\"href\": \""+postLink+"\","+
											"\"src\": \""+$youTubeHelper.videoThumb+"\""+
											"}]}");
		}

    	AsyncFacebookRunner mAsyncRunner2 = new AsyncFacebookRunner($fb);
    	mAsyncRunner2.request(tagPost, new FBAsyncRequestListener() {

    		@Override
    		public void onComplete(String response, Object state) {
    			Log.d("cs", "FB tag post succeed: " + response);
    			$postedToFb = true;
    			// $fbFriends.size() is read when each callback runs. Only when every wall post has
    			// succeeded does the count reach it, so with 3 friends the third success calls
    			// finishPosting.
    			$postCount++;
    			if($postCount == $fbFriends.size()) {
    				finishPosting();
    			}
    		}

    		@Override
    		public void onError() {
    			// One failed wall post is enough to report an error.
    			$postedToFb = false;
    			finishPostingWithError();
    		}
    	});
	}
	
	protected void finishPosting() {
		// Finishing needs every chosen network to have posted: both flags when both are chosen,
		// otherwise the one chosen network's flag. It runs after each success, so the first of two
		// to finish simply returns.
		Boolean done = false;
		
		if($postedToFb && $shouldPostToFb && $postedToTwitter && $shouldPostToTwitter) {
			done = true;
		}
		else if(!$shouldPostToFb && $shouldPostToTwitter && $postedToTwitter) {
			done = true;
		}
		else if(!$shouldPostToTwitter && $shouldPostToFb && $postedToFb) {
			done = true;
		}
		
		if(done) {
			// The share click sets $postingDialog before any post starts.
			$postingDialog.dismiss();
			String message = "";
			
			if($postedToFb && $postedToTwitter) {
				message = "Posted to Facebook and Twitter";
			}
			else if($postedToFb) {
				message = "Posted to Facebook";
			}
			else if($postedToTwitter) {
				message = "Posted to Twitter";
			}
			
			CloudskipperUtil.makeToast($activity, message, Toast.LENGTH_SHORT);
			goBackToNowPlaying();
		}
	}
	
	/**
	 * Dismisses the progress dialog if present and shows a toast; the activity stays open with the
	 * message intact.
	 */
	protected void finishPostingWithError() {
		if($postingDialog != null) 
			$postingDialog.dismiss();
		
		String message = "Hrm... There was a problem posting your message. Please check your post and internet connection.";
		CloudskipperUtil.makeToast($activity, message, Toast.LENGTH_LONG);
	}
	
	protected void goBackToNowPlaying() {
		finish();
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		// Passes the event to the activity's own onTouchEvent.
		return super.onTouchEvent(event);
	}
	
	/**
	 * Receives events from FBSessionEvents. Success saves the session and caches friends; failure
	 * unchecks the toggle, which runs $onFbCheckChange and saves the off choice; logout clears the
	 * stored session.
	 */
	protected class FBSessionListener implements FBSessionEvents.AuthListener, FBSessionEvents.LogoutListener {
		@Override
		public void onAuthSucceed() {
			Log.d("cs", "FB authorization succeeded");
			FBSessionStore.save($fb, getApplicationContext());
			CloudskipperUtil.makeToast($activity, R.string.fb_authorization_success, Toast.LENGTH_LONG);
			
			cacheFacebookFriends();
		}
		
		@Override
		public void onAuthFail(String error) {
			Log.e("cs", "FB authorization Failed: "+error);
			CloudskipperUtil.makeToast($activity, R.string.fb_authorization_fail, Toast.LENGTH_LONG);
			$fbBtn.setChecked(false);
		}
		
		@Override
		public void onLogoutBegin() {
		}
		
		@Override
		public void onLogoutFinish() {
			FBSessionStore.clear(getApplicationContext());
		}
	}
	
	/**
	 * Forwards the login dialog's outcomes to FBSessionEvents, which calls $sessionListener. A
	 * cancel is reported as a login error.
	 */
	protected final class FBLoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			FBSessionEvents.onLoginSuccess();
		}
		
		public void onFacebookError(FacebookError error) {
			FBSessionEvents.onLoginError(error.getMessage());
		}
		
		public void onError(DialogError error) {
			FBSessionEvents.onLoginError(error.getMessage());
		}
		
		public void onCancel() {
			FBSessionEvents.onLoginError("Action Canceled");
		}
	}
		
	// phrases for text
	protected String blurbs[] = { 
			"Listening to ",
			"Listening to ",
			"listening to ",
			"listening to ",
			"Listening to ",
			"Listening to ",
			"listening to ",
			"all good stuff: ",
			"currently listening to ",
			"currently listening to ",
			"for you guys: ",
			"<3 ",
			"nodding along to ",
			"thumbs up! ",
			"wanted to share: ",
			"spirit song! ",
			"now playing: ",
			"now playing: ",
			"now playing: ",
			"now playing: ",
			"#NowPlaying ",
			"#NowPlaying ",
			"#nowplaying ",
			"#nowplaying ",
			"wonderful! ",
			"incredible! ",
			"sick! ",
			"take a break: ",
			"fantastic! ",
			"awe-inspiring! ",
			"solid: ",
			"solid track: ",
			"impressive: ",
			"cool: ",
			"BOOM! ",
			"brilliant! ",
			"oh man: ",
			"overwhelming: ",
			"gotta hear this: ",
			"stunning (in a good way): ",
			"worth a listen: ",
			"remarkable: ",
			"today's tune: ",
			"feeling this one: ",
			"worth sharing: ",
			"wow: ",
			"ok, wow: ",
			"check it: ",
			"you should listen to ",
			"big tune! ",
			"if you have a sec: ",
			"timeout for ",
			"group dance: ",
			"quick share: ",
			"today's theme: ",
			"nod along: ",
			"today's choon: ",
			"today's theme: ",
			"my soundtrack: ",
			"having a moment de la ",
			"in the speakers: ",
			"silently groovin to ",
			"playing ",
			"playing ",
			"playing ",
			"playing ",
			"Playing ",
			"currently playing ",
			"currently playing ",
			"(|^_^|) ",
			"(|^_^|) ",
			"<!(^_^)!> ",
			"^_^ ",
			"chewsy choon: ",
			"check out ",
			"check out ",
			"Check out ",
			"Check out ",
			"",
			"",
			"",
			"",
			":D ",
			":D ",
			"excellent! ",
			"Now playing: ",
			"now playing ",
			"liking ",
			"new fav: ",
			"enjoying ",
			"really into ",
			"right now into ",
			"getting into ",
			"whoa! ",
			"!!!!  ",
			"Yes! ",
			"groovin' on ",
			"love it! ",
			"love this one: ",
			"just add volume: ",
			"nice! ",
			"niiiice! ",
			"great track! ",
			"great tune: ",
			"great song: ",
			"amazing: ",
			"Here's a great one: ",
			"another great one: ",
			"awesome! ",
			"big tune! "
	};
}
