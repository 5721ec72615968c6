/*
 * Finds a YouTube video for a given artist and track so it can be attached to a share, and drives
 * a row, a toggle button and a preview link from the result. searchYouTube first checks internal
 * prefs for a cached result for the same artist and track, and otherwise runs getYouTubeVideo,
 * whose callback shortens the watch URL and only then caches the result. Every outcome goes
 * through setState, which records the state, notifies the YouTubeHelperListener and updates the
 * row visibility, the button and the preview text. Callers read the outcome through getState,
 * getVideo, getShortUrl and shouldUseShortUrl.
 */
package dorrarix.android.cs.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import dorrarix.android.cs.api.google.URLShortener;
import dorrarix.android.cs.api.youtube.YouTube;
import dorrarix.android.cs.data.InternalPrefsUtil;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.cloudskipper.R;

public class YouTubeHelper {
	public static final String TAG = "YouTubeHelper";
	
	/**
	 * Values passed to setState and to YouTubeHelperListener.onStateChange; the second constructor
	 * takes one of them back as videoState.
	 */
	public static final int SEARCHING_FOR_VIDEO = 0;
	public static final int VIDEO_FOUND = 1;
	public static final int VIDEO_NOT_FOUND = 2;
	
	private Activity activity;
	
	private CompoundButton button;
	private LinearLayout mVideoRow;
	private boolean shouldAttachYouTube = true;
	private YouTube.Video video;
	/**
	 * Null until a video is found, restored from prefs or passed to the second constructor;
	 * onButtonClick starts a search when the button is checked while it is null.
	 */
	public String videoId;
	/**
	 * Set only from prefs or a successful shortening; an empty string from prefs counts as absent
	 * in shouldUseShortUrl.
	 */
	private String shortUrl;
	public String videoThumb;
	public String videoTitle;
	private String artist;
	private String trackName;
	private int state;
	private YouTubeHelperListener listener;
	private TextView previewText;
	
	/**
	 * The listener is set before searchYouTube runs, so it receives SEARCHING_FOR_VIDEO or a
	 * cached outcome from inside the constructor.
	 */
	public YouTubeHelper(
			Activity activity, 
			LinearLayout videoRow, 
			CompoundButton button, 
			TextView previewText,
			String artist, 
			String trackName,
			YouTubeHelperListener listener) {
		this.activity = activity;
		this.previewText = previewText;
		this.button = button;
		this.artist = artist;
		this.trackName = trackName;
		this.mVideoRow = videoRow;
		
		this.button.setOnCheckedChangeListener(onButtonClick);
		this.setListener(listener);
		
		searchYouTube();		
	}

	/**
	 * Rebuilds the helper from a saved state and video id without repeating a finished search;
	 * only the id is restored, so thumbnail, title and shortUrl stay null and shouldUseShortUrl
	 * returns false.
	 */
	public YouTubeHelper(Activity activity, LinearLayout videoRow,
			CompoundButton button, TextView previewText, String artist,
			String trackName, YouTubeHelperListener listener,
			int videoState, String newVideoId) {
		
		this.activity = activity;
		this.previewText = previewText;
		this.button = button;
		this.artist = artist;
		this.trackName = trackName;
		this.mVideoRow = videoRow;

		this.button.setOnCheckedChangeListener(onButtonClick);
		this.setListener(listener);

		// Save the video
		video = new YouTube.Video();
		video.id = newVideoId;
		videoId = newVideoId;
		
		// Search again if the video was still being searched for
		if (videoState == YouTubeHelper.SEARCHING_FOR_VIDEO) {
			searchYouTube();
		}
		
		// If not retrigger the onStateChange. this will
		// make the view display correctly
		else {
			setState(videoState);
		}
	}
	
	public void setListener(YouTubeHelperListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The listener is told before the views change; SEARCHING_FOR_VIDEO and VIDEO_NOT_FOUND both
	 * hide the row and uncheck the button, while VIDEO_FOUND shows the row, checks the button and
	 * turns the preview text into a link.
	 */
	private void setState(int state) {
		this.state = state;
		if (listener != null) {
			listener.onStateChange(state);
		}
		
		if (state == SEARCHING_FOR_VIDEO) {
			mVideoRow.setVisibility(View.GONE);
			// setChecked reaches onButtonClick when the checked state changes, so the listener's
			// onButtonClicked also fires for these changes made in code.
			button.setChecked(false);			
		} else if (state == VIDEO_FOUND) {
			mVideoRow.setVisibility(View.VISIBLE);
			button.setEnabled(true);
			button.setChecked(true);
			
			String previewString = activity.getString(R.string.add_youtube_video);
			previewText.setText(previewString);
			
			// Make the underlined text open the video
			String htmlString =previewString + " <u>" + activity.getString(R.string.preview) + "</u>";
			// Html.fromHtml turns the <u> part into an UnderlineSpan; each such span gets a
			// ClickableSpan over the same range and flags, so only the preview word is tappable.
			CharSequence sequence = Html.fromHtml(htmlString);
			SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
			UnderlineSpan[] underlines = strBuilder.getSpans(0, strBuilder.length(), UnderlineSpan.class);
			
			for (UnderlineSpan span : underlines) {
				int start = strBuilder.getSpanStart(span);
				int end = strBuilder.getSpanEnd(span);
				int flags = strBuilder.getSpanFlags(span);
				ClickableSpan myActivityLauncher = new ClickableSpan() {
			        @Override
			        public void onClick(View view) {
			        	
			    		ServiceConnection con = new ServiceConnection() {
			    			@Override
			    			public void onServiceDisconnected(ComponentName name) {
			    			}
			    			
			    			@Override
			    			public void onServiceConnected(ComponentName name, IBinder service) {
			    				// we need to pause music or else it will continue to play
			    				try {
								    // MusicUtils.sService is read once the binding connects; a
								    // RemoteException leaves playback as it is, and the binding is
								    // released in either case.
								    if (MusicUtils.sService.isPlaying()) {
								    	MusicUtils.sService.pause();
								    }
								} catch (RemoteException e) {
									// ignore
								}
			    				MusicUtils.unbindFromService(activity);
			    			}
			    		};
			    		MusicUtils.bindToService(activity, con);
			    		
			            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
			    			.parse("http://www.youtube.com/watch?v=" + videoId)));	
			        }
			    };
				strBuilder.setSpan(myActivityLauncher, start, end, flags);
			}

			previewText.setText(strBuilder);
			// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
			previewText.setMovementMethod(LinkMovementMethod.getInstance());
			
		} else if (state == VIDEO_NOT_FOUND) {
			mVideoRow.setVisibility(View.GONE);
			button.setChecked(false);
		}
	}
	
	public int getState() {
		return state;
	}
	
	public boolean shouldAttach() {
		return button.isChecked();
	}
	
	public YouTube.Video getVideo() {
		return video;
	}
	
	public String getShortUrl() {
		return shortUrl;
	}

	public boolean shouldUseShortUrl() {
		// Needs the button checked and a non-empty shortUrl; a cached entry whose short URL pref
		// reads as an empty string gives false.
		return button.isChecked() && shortUrl != null && !"".equals(shortUrl);
	}
	
	private CompoundButton.OnCheckedChangeListener onButtonClick = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (listener != null) {
				listener.onButtonClicked(isChecked);
			}

			shouldAttachYouTube = isChecked;
			
			// If Checked and no videoId get one
			if (shouldAttachYouTube && videoId == null) {
				searchYouTube();
			}
		}
	};

	private View.OnClickListener onPreviewClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId)));
		}
	};
	
	private void searchYouTube() {
		// Prefs keep one cached result: the artist and track last searched plus the video id,
		// thumbnail, title and short URL. The id pref holds an empty string while no result is
		// saved, the marker VIDEO_NOT_FOUND after a failed search, and a real id once a short URL
		// was obtained.
		String sharedArtist = InternalPrefsUtil.getString(activity, "sharedArtistPref", "");
		String sharedTrack = InternalPrefsUtil.getString(activity, "sharedTrackPref", "");
		
		Log.d("cs", "$artist: " + artist);
		Log.d("cs", "$trackName: " + trackName);
		Log.d("cs", "Got sharedArtist: " + sharedArtist);
		Log.d("cs", "Got sharedTrack: " + sharedTrack);

		// Check if the shared artist and shared track are this track
		if (sharedArtist.equals(artist) && sharedTrack.equals(trackName)) {
			String videoIdPref = InternalPrefsUtil.getString(activity, "youTubeVideoIdPref", "");
			Log.d("cs", "Got VIDEO ID Pref: " + videoIdPref);
			
			// We have already not found the video do not search again
			if (videoIdPref.equals("VIDEO_NOT_FOUND")) {
				setState(VIDEO_NOT_FOUND);				
			}
			
			// If shared artist and shared track match and there is NO video id,
			// do a search
			else if ("".equals(videoIdPref)){
				// Same track with an empty id pref, for example after an earlier search whose URL
				// shortening failed, so query again.
				getYouTubeVideo();
				return;
			}
			
			// If there is a video id, use the saved video
			else {
				Log.d("cs", "MATCH!");

				videoId = videoIdPref;
				videoThumb = InternalPrefsUtil.getString(activity, "youTubeVideoThumbPref", "");
				videoTitle = InternalPrefsUtil.getString(activity, "youTubeVideoTitlePref", "");
				shortUrl = InternalPrefsUtil.getString(activity, "youTubeShortUrlPref", "");
				setState(VIDEO_FOUND);
			}
		}
		// If there is no match do a search
		else {
			// Clearing the id pref means the previous track's thumbnail, title and short URL prefs
			// are not read for this one; they are read only after a new save sets a non-empty id.
			InternalPrefsUtil.putString(activity, "sharedArtistPref", artist);
			InternalPrefsUtil.putString(activity, "sharedTrackPref", trackName);
			InternalPrefsUtil.putString(activity, "youTubeVideoIdPref", "");
			getYouTubeVideo();
		}
	}
	
    private void getYouTubeVideo() { 
    	// Hides the row and unchecks the button while the request runs.
    	setState(SEARCHING_FOR_VIDEO);    	
    	
    	Log.d("cs", "searching youtube for " + artist + " " + trackName);
    	
    	YouTube youtube = new YouTube();
    	// The query is artist and track joined by a space, e.g. "Artist" and "Song" give "Artist
    	// Song".
    	youtube.getVideo(artist + " " + trackName, onGetYouTubeVideo);
    }
    
    private YouTube.YouTubeRequestListener onGetYouTubeVideo = new YouTube.YouTubeRequestListener() {		
		@Override
		public void onError(String error) {
			Log.e("cs", "Could not find video for " + trackName + " " + artist);
			// The marker stops later searchYouTube calls for this artist and track from querying
			// again.
			InternalPrefsUtil.putString(activity, "youTubeVideoIdPref", "VIDEO_NOT_FOUND");
			setState(VIDEO_NOT_FOUND);
		}
		
		@Override
		public void onComplete(YouTube.Video video) {
			YouTubeHelper.this.video = video;
			videoId = video.id;
			videoThumb = video.thumbnail.sqDefault;
			videoTitle = video.title;
			
			Log.d("cs", "Got yt video: " + video.id);
			
			// The result is saved and shown as VIDEO_FOUND only after the watch URL is shortened;
			// if shortening fails the state becomes VIDEO_NOT_FOUND while video and videoId stay
			// set and nothing is saved, so a later search for the same track queries YouTube
			// again.
			URLShortener.shortenURL("http://www.youtube.com/watch?v=" + video.id, new URLShortener.URLShortenerListener() {
				
				@Override
				public void onError(final String error) {
					// Both shortener callbacks move onto the UI thread through runOnUiThread
					// before touching views.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.e("cs", "Couldn't shorten" + error);
							setState(VIDEO_NOT_FOUND);
						}
					});
				}
				
				@Override
				public void onComplete(final String shortUrl) {					
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d("cs", "Got yt short url: " + shortUrl);
							YouTubeHelper.this.shortUrl = shortUrl;
							
							// Save it to prefs for later!
							InternalPrefsUtil.putString(activity, "youTubeVideoIdPref", videoId);
							InternalPrefsUtil.putString(activity, "youTubeShortUrlPref", YouTubeHelper.this.shortUrl);
							InternalPrefsUtil.putString(activity, "youTubeVideoThumbPref", videoThumb);
							InternalPrefsUtil.putString(activity, "youTubeVideoTitlePref", videoTitle);
							
							setState(VIDEO_FOUND);
						}
					});
				}
			});			
		}
	};

	/**
	 * onStateChange receives one of the three state constants; onButtonClicked reports each
	 * checked change of the button, including those made by setState.
	 */
	public interface YouTubeHelperListener {
		public void onStateChange(int state);
		public void onButtonClicked(boolean isChecked);
	}
}
