/*
 * Binds a now-playing strip inside a given view to the playback service in MusicUtils.sService,
 * showing the track, artist, queue position and album art. Either onCreate or onLockCreate must
 * run first to look up the widgets and build the AlbumArtFetcher; the two differ only in where the
 * queue button leads. updateView reads the service on each call and hides the strip when nothing
 * is loaded or a service call fails. updateAlbumArtwork asks the fetcher, which is built with
 * mHandler, for the art, and mHandler's case 4 applies a Bitmap or the default image. onDestroy
 * stops the fetcher.
 */
package dorrarix.android.cs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dorrarix.android.cs.albumart.AlbumArtFetcher;
import dorrarix.android.cs.lists.SlideyNavigationManager;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.cloudskipper.R;

public class NowPlaying implements MusicUtils.Defs  {
    protected View $view;
    protected RelativeLayout $nowPlayingView;
    protected Button $nowPlayingBtn;
    protected ImageView $albumThumb;
    protected TextView $trackName;
    protected TextView $artistName;

    /**
     * Built with the object, so messages run on the Looper of the constructing thread; because the
     * handler touches views, that thread must be the UI thread.
     */
    protected final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 4: {
                    Bitmap bm = (Bitmap) msg.obj;
                    // A null bitmap means no art, so the bundled unknown-album image is decoded
                    // and shown instead.
                    if(bm != null){
                    	$albumThumb.setImageBitmap(bm);
                    }
                    else {
        		        Bitmap originalBm = BitmapFactory.decodeResource($view.getResources(), R.drawable.albumart_mp_unknown_list);
                        $albumThumb.setImageBitmap(originalBm);
                    }
                    break;
                }
            }
        }
    };
    protected AlbumArtFetcher $albumArtFetcher;
	protected Activity $activity;
	
	public NowPlaying(Activity activity) {
		this.$activity = activity;
	}
	
    public void onCreate(View v) {
        $view = v;
        $nowPlayingView = (RelativeLayout)$view.findViewById(R.id.nowplaying);
        $albumArtFetcher = new AlbumArtFetcher(v.getContext(), mHandler, $activity.getWindowManager());
        $artistName = (TextView)$view.findViewById(R.id.artist);
        $trackName = (TextView)$view.findViewById(R.id.track);
		$albumThumb = (ImageView)$view.findViewById(R.id.albumThumb);
        $nowPlayingBtn = (Button)$view.findViewById(R.id.current_playlistBtn);
        $nowPlayingBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		SlideyNavigationManager.sendNowPlayingIntent($activity, false);
        	}
        });
        // Shows the placeholder art until a fetched image replaces it.
        Bitmap originalBm = BitmapFactory.decodeResource(v.getResources(), R.drawable.albumart_mp_unknown_list);
        $albumThumb.setImageBitmap(originalBm);
        updateView();
    }
    /**
     * Same setup as onCreate, except that the queue button starts the GOTO_NOW_PLAYING action with
     * SINGLE_TOP and NEW_TASK instead of going through SlideyNavigationManager.
     */
    public void onLockCreate(View v) {
        $view = v;
        $nowPlayingView = (RelativeLayout)$view.findViewById(R.id.nowplaying);
        $albumArtFetcher = new AlbumArtFetcher(v.getContext(), mHandler, $activity.getWindowManager());
        $artistName = (TextView)$view.findViewById(R.id.artist);
        $trackName = (TextView)$view.findViewById(R.id.track);
		$albumThumb = (ImageView)$view.findViewById(R.id.albumThumb);
        $nowPlayingBtn = (Button)$view.findViewById(R.id.current_playlistBtn);
        $nowPlayingBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
                Intent intent = new Intent(SlideyNavigationManager.GOTO_NOW_PLAYING);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                $activity.startActivity(intent);
        	}
        });
        Bitmap originalBm = BitmapFactory.decodeResource(v.getResources(), R.drawable.albumart_mp_unknown_list);
        $albumThumb.setImageBitmap(originalBm);
        updateView();
    }
    
    public void updateView() {
    	// The selected state is what lets a TextView with marquee ellipsizing scroll, so long
    	// artist names can move.
    	$artistName.setSelected(true);

    	try{
	        // A null service or an audio id of -1 is treated as nothing playing, and the strip is
	        // hidden.
	        if(MusicUtils.sService != null && MusicUtils.sService.getAudioId() != -1){
	        	$trackName.setText(MusicUtils.sService.getTrackName());
	        	String artist = MusicUtils.sService.getArtistName();
	            if (MediaStore.UNKNOWN_STRING.equals(artist)) {
	            	artist = "";
	            }
	        	this.$artistName.setText(artist);
	        	
	            $nowPlayingBtn.setVisibility(View.VISIBLE);
	        	// The queue position is zero-based, so position 2 in a 10-entry queue shows "3 of
	        	// 10". A position of -1 or an empty queue hides the strip, though album art is
	        	// still requested.
	        	int queuePosition = MusicUtils.sService.getQueuePosition();
	        	int queueSize = MusicUtils.sService.getQueue().length;
    	        if (queuePosition > -1 && queueSize > 0) {
	                $nowPlayingBtn.setText(String.valueOf(queuePosition+1) + " of " + String.valueOf(queueSize));
	            	this.$nowPlayingView.setVisibility(View.VISIBLE);
    	        }
    	        else {
    	        	// INVISIBLE rather than GONE keeps the strip's space in the layout.
    	        	this.$nowPlayingView.setVisibility(View.INVISIBLE);
    	        }
    	        
                // Album art
                this.updateAlbumArtwork();
	        } else {
	        	this.$nowPlayingView.setVisibility(View.INVISIBLE);
	        }
    	}catch (android.os.RemoteException ex) {
	    	// Any failed service call leaves the strip hidden rather than half-filled.
	    	this.$nowPlayingView.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Must run after onCreate or onLockCreate, because it uses the fetcher and view they set.
     */
    protected void updateAlbumArtwork() {
        try {
        String path = MusicUtils.sService.getPath();
        // With no path, nothing is requested and the previous artwork stays.
        if (path != null) {
        	long songid = MusicUtils.sService.getAudioId();
	        if (songid < 0 && path.toLowerCase().startsWith("http://")) {
	            // Once we can get album art and meta data from MediaPlayer, we
	            // can show that info again when streaming.
	            $albumArtFetcher.getAlbumArt(-1, -1);
	        } else {
	        	String albumName = MusicUtils.sService.getAlbumName();
	            long albumId = MusicUtils.sService.getAlbumId();
	            // An unknown album is requested with album id -1 and the song id.
	            if (MediaStore.UNKNOWN_STRING.equals(albumName)) {
	                albumId = -1;
	                albumName = $view.getContext().getString(R.string.unknown_album_name);
	            }
	            $albumArtFetcher.getAlbumArt(albumId, songid);
	        }
        }
        } catch (RemoteException e) {
            // ignore
        }
    }
    // Destroy
	public void onDestroy() {
        // Requires the fetcher created by onCreate or onLockCreate.
        $albumArtFetcher.quit();
	}

}
