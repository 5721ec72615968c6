/*
 * Shows the top-level library menu as a list. onCreate builds Browser rows in the order given by
 * the library_menu_values string array, binds them through BrowserAdapter, and sends a tapped
 * row's name to activateActivity. activateActivity matches that name against the same localized
 * strings used to build the rows. It then either asks SlideyNavigationManager to show now playing,
 * or broadcasts an intent whose action names the browse view to open. A row's label is both the
 * text shown and its routing key, so a label and its branch in activateActivity must use the same
 * string resource.
 */
package dorrarix.android.cs.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dorrarix.android.cs.SlideyNavigationManager;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.cloudskipper.R;

import java.util.ArrayList;
import java.util.Date;

public class LibraryBrowserView extends BrowserView implements MusicUtils.Defs {
	/**
	 * Menu rows built by addMenuItems. addMenuItems replaces this list with a new one, so the
	 * adapter must be built on it only after that call.
	 */
	private ArrayList<Browser> mBrowsers = null;
	private BrowserAdapter mAdapter;	
	/**
	 * Shown in the carot slot of a row marked as playing; static, so it is shared by every
	 * instance.
	 */
	private static Drawable mSoundIcon; 

	private Runnable runnable;

	// Create runnable for posting
	private Runnable 	returnRes = new Runnable() {
		public void run() {
			if (mAdapter != null) {
	   			if (mBrowsers != null && mBrowsers.size() >0) {
	   				mAdapter.notifyDataSetChanged();
        	 		for (int i = 0; i < mBrowsers.size(); i++)
        	 			mAdapter.add(mBrowsers.get(i));
        	 	}
				mAdapter.notifyDataSetChanged();
			}
	    }
	};	
	
	
	/**
	 * One menu row. browserName is both the label and the key activateActivity matches on; a null
	 * browserStatus or icon hides that part of the row.
	 */
	public class Browser {
		public String			browserName;
		public String 			browserStatus;
		public BitmapDrawable 	icon;
		public boolean 			playing = false;
	}

	/**
	 * Binds Browser rows to list_item_track views, reusing convertView when the list passes one
	 * and inflating a new view otherwise.
	 */
	private class BrowserAdapter extends ArrayAdapter<Browser> {
		private Context 			ctx;
		private ArrayList<Browser> 	items;
		private LibraryBrowserView 	mListView;
		
		public BrowserAdapter(Context context, LibraryBrowserView currentListView, int textViewResourceId, ArrayList<Browser> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.ctx = context;
			mListView = currentListView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_track, null);
			}
			Browser o = items.get(position);
			Resources r = mActivity.getResources();
			if (o != null) {
				// setting selected item as playing			
				if (position==-1)
					o.playing = true;
				else
					o.playing = false;
				TextView t1 = (TextView) v.findViewById(R.id.line1);
				TextView t2 = (TextView) v.findViewById(R.id.line2);
				ImageView icon = (ImageView) v.findViewById(dorrarix.lib.R.id.icon);
				ImageView carot = (ImageView) v.findViewById(R.id.carot);
				if (t1 != null) 
					t1.setText(o.browserName);		
				if (t2 != null && o.browserStatus != null)
					t2.setText(o.browserStatus);	
				else 
					t2.setVisibility(View.GONE);
				if (icon != null && o.icon != null)
					icon.setImageDrawable(o.icon);
				else icon.setVisibility(View.GONE);
				// The carot image is cleared for rows that are not playing, so a recycled view
				// does not keep the sound icon from an earlier row.
				if (o.playing)
					carot.setImageDrawable(mSoundIcon);
				else carot.setImageDrawable(null);		
				
			}
			return v;
		}
		
		public void setListView (LibraryBrowserView newListView) {
			mListView = newListView;
		}
	}
	
	public LibraryBrowserView(Context context) {
		super(context);
	}

	public LibraryBrowserView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LibraryBrowserView(Activity a) {
		super(a);
	}

	public LibraryBrowserView(Activity a, Intent i) {
		super(a, i);
	}

	public LibraryBrowserView(Activity a, Intent i, boolean delayed) {
		super(a, i, delayed);
	}
	
	/**
	 * When $delayOnCreate is set, only the base setup runs and the list gets no click listener and
	 * no adapter here. Otherwise the listener, title, rows and adapter are set up in that order.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		if ($delayOnCreate) return;
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Log.d("cs", "lib item click");
				// The time since the previous click is only logged; every click still calls
				// activateActivity, and the time is stored for the next gap.
				long clickTime = new Date().getTime();
				long gap = clickTime - $lastClickTime;	
				Log.d("cs", id + " gap: " + gap);
	        	Browser item = (Browser) mList.getAdapter().getItem(position);
	        	activateActivity(item.browserName);
	        	$lastClickTime = clickTime; 	
			}
		});

		mTitle = mActivity.getString(R.string.app_title);
		showCurrentTitle();
	
		// addMenuItems assigns a fresh list to mBrowsers, so this assignment only matters if it
		// fails first. The adapter below must be created after that call to receive the filled
		// list.
		mBrowsers = new ArrayList<Browser>();
		addMenuItems();			
		mAdapter = new BrowserAdapter(mActivity, this, R.layout.list_item_track, mBrowsers);
		mList.setAdapter(mAdapter);	       		        	

	}
	
	/**
	 * Detaches the adapter from the list and drops it, so a later returnRes finds mAdapter null.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mList.setAdapter(null);
		mAdapter = null;		
	}
	
	/**
	 * Compares the name with each localized label in turn. Now playing is handed to
	 * SlideyNavigationManager and returns with no broadcast, and the party row returns without
	 * doing anything. Every other match sets a browse action before the single broadcast at the
	 * end.
	 */
	public void activateActivity(String menu) {	
		Intent intent = new Intent();	
		if (menu.equals(mActivity.getString(R.string.nowplaying_title))) {
			SlideyNavigationManager.sendNowPlayingIntent(mActivity, false);
			return;
		} else if (menu.equals(mActivity.getString(R.string.party))) {
			return;
    	} else if (menu.equals(mActivity.getString(R.string.browse_menu)))
        	intent.setAction(SlideyNavigationManager.BROWSE_ARTISTS_VIEW);
    	else if (menu.equals(mActivity.getString(R.string.albums_menu))) 
    		intent.setAction(SlideyNavigationManager.BROWSE_ALBUMS_VIEW);
    	else if (menu.equals(mActivity.getString(R.string.tracks_menu))) 
    		intent.setAction(SlideyNavigationManager.BROWSE_TRACKS_VIEW);
    	else if (menu.equals(mActivity.getString(R.string.playlists_menu))) 
    		intent.setAction(SlideyNavigationManager.BROWSE_PLAYLISTS_VIEW);
    	else if (menu.equals(mActivity.getString(R.string.genres_title))) 
    		intent.setAction(SlideyNavigationManager.BROWSE_GENRES_VIEW);
       	else if (menu.equals(mActivity.getString(R.string.recentlyadded))) {   
	   		// Recently added and podcasts both open the tracks view and differ from the plain
	   		// tracks row only by the playlist extra.
	   		intent.setAction(SlideyNavigationManager.BROWSE_TRACKS_VIEW);	 
	   		intent.putExtra("playlist", "recentlyadded");	 	
    	} else if (menu.equals(mActivity.getString(R.string.podcasts_title))) {  
	   		intent.setAction(SlideyNavigationManager.BROWSE_TRACKS_VIEW);	 
	   		intent.putExtra("playlist", "podcasts");	 	
	   	} else if (menu.equals(mActivity.getString(R.string.mixes))) {
	   		// Mixes reuse the playlists view action, flagged by IS_MIXES set to true.
	   		intent.setAction(SlideyNavigationManager.BROWSE_PLAYLISTS_VIEW);
	   		intent.putExtra(SlideyNavigationManager.IS_MIXES, true);
	   	} else if (menu.equals(mActivity.getString(dorrarix.lib.R.string.folders)))
	   		intent.setAction(SlideyNavigationManager.BROWSE_FOLDERS_VIEW);	   			
    	else return;	
    	
    	// Reached only when a branch set an action; a name with no branch returned just above, so
    	// nothing is sent.
    	mActivity.sendBroadcast(intent);				
	}
	
	/**
	 * Builds one Browser for each known entry, then adds only the entries named in
	 * library_menu_values, in that array's order. Unknown values are skipped. A value listed twice
	 * adds the same object twice. Folders is added only while external storage is mounted.
	 */
	private void addMenuItems () {
		Resources r= mActivity.getResources();

		// Any exception, such as a drawable failing its BitmapDrawable cast, is printed. mBrowsers
		// then keeps whatever rows were added before the failure.
		try {  			        	
        	mBrowsers = new ArrayList<Browser>();
	
			Browser recentlyadded = new Browser();
			recentlyadded.browserName = mActivity.getString(R.string.recentlyadded);
			recentlyadded.icon = (BitmapDrawable)r.getDrawable(R.drawable.ic_list_new);
			Browser recent= new Browser();
			// A literal rather than a string resource, and activateActivity has no branch that
			// matches it.
			recent.browserName = "Recent lists";
			recent.icon = (BitmapDrawable)r.getDrawable(R.drawable.ic_list_recent);
			Browser playlists= new Browser();
			playlists.browserName = mActivity.getString(R.string.playlists_menu);
			playlists.icon = (BitmapDrawable)r.getDrawable(R.drawable.ic_list_playlists);
			Browser artists = new Browser();
			artists.browserName = mActivity.getString(R.string.browse_menu);
			artists.icon = (BitmapDrawable)r.getDrawable(R.drawable.ic_list_artists);				
			Browser albums = new Browser();
			albums.browserName = mActivity.getString(R.string.albums_menu);
			albums.icon = (BitmapDrawable)r.getDrawable(R.drawable.ic_list_albums);			
			Browser songs = new Browser();
			songs.browserName = mActivity.getString(R.string.tracks_menu);
			songs.icon = (BitmapDrawable)r.getDrawable(R.drawable.ic_list_songs);	
			Browser mixes = new Browser();
			mixes.browserName = mActivity.getString(R.string.mixes);
			mixes.icon = (BitmapDrawable)r.getDrawable(R.drawable.ic_list_mixes);					
			Browser podcasts = new Browser();
			podcasts.browserName = mActivity.getString(R.string.podcasts_title);
			podcasts.icon = (BitmapDrawable)r.getDrawable(R.drawable.ic_list_podcasts);				
			Browser genres = new Browser();
			genres.browserName = mActivity.getString(R.string.genres_title);
			genres.icon = (BitmapDrawable)r.getDrawable(R.drawable.ic_list_genres);
			Browser nowplaying = new Browser();
			nowplaying.browserName = mActivity.getString(R.string.nowplaying_title);
			nowplaying.icon = (BitmapDrawable)r.getDrawable(R.drawable.ic_list_nowplaying);		
			Browser party = new Browser();
			party.browserName = mActivity.getString(R.string.party);
			party.icon = (BitmapDrawable)r.getDrawable(R.drawable.ic_list_party);	
			Browser folders = new Browser();
			folders.browserName = mActivity.getString(dorrarix.lib.R.string.folders);
			folders.icon = (BitmapDrawable)r.getDrawable(R.drawable.ic_list_folder);			   


			// The values here are keys such as "songs", not display text; each key is mapped to
			// its prebuilt row below.
			String[] menuItemValues = mActivity.getResources().getStringArray(R.array.library_menu_values);
			
			for(int i = 0; i < menuItemValues.length; i++) {
				if("nowplaying".equals(menuItemValues[i])) {
					mBrowsers.add(nowplaying);
				} else if("recentlyadded".equals(menuItemValues[i])) {
					mBrowsers.add(recentlyadded);
				} else if("recent".equals(menuItemValues[i])) {
					mBrowsers.add(recent);
				} else if("folders".equals(menuItemValues[i])
						&& Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					mBrowsers.add(folders);
				} else if("mixes".equals(menuItemValues[i])) {
					mBrowsers.add(mixes);
				} else if("party".equals(menuItemValues[i])) {
					mBrowsers.add(party);
				} else if("playlists".equals(menuItemValues[i])) {
					mBrowsers.add(playlists);
				} else if("artists".equals(menuItemValues[i])) {
					mBrowsers.add(artists);
				} else if("albums".equals(menuItemValues[i])) {
					mBrowsers.add(albums);
				} else if("songs".equals(menuItemValues[i])) {
					mBrowsers.add(songs);
				} else if("genres".equals(menuItemValues[i])) {
					mBrowsers.add(genres);
				} else if("podcasts".equals(menuItemValues[i])) {
					mBrowsers.add(podcasts);
				}
			}


			Log.i("ARRAY", "" + mBrowsers.size());
			    		
		} catch (Exception e) {
			e.printStackTrace();
		}		            			
	}		

		
}
