/*
 * Keeps a single current mix as a MediaStore playlist named "Mix 1". addTrack creates that
 * playlist on first use, stores its id through InternalPrefsUtil, appends the track and marks the
 * mix active. deactivate looks the playlist up by name, deletes it, clears the stored ids and
 * empties partyMix. State lives in static fields and preferences, so every caller shares the same
 * mix.
 */
package dorrarix.android.cs.view;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import dorrarix.android.cs.data.InternalPrefsUtil;
import dorrarix.android.cs.util.FileUtil;
import dorrarix.android.cs.util.MusicUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MixesManager {
	/**
	 * Appended to the external storage directory by getM3u.
	 */
	public static String MIXES_PATH = "/Cloudskipper/Mixes";
	public static String currentMix;
	public static int playlistId;
	/**
	 * Created on the first addTrackToPartyMix call and emptied, not dropped, by clear.
	 */
	public static ArrayList<PartyTrack> partyMix;	
	public static Boolean isActive = false;
	
	protected static MediaScannerConnection $scanner;
	
	public static class PartyTrack {
		public String 	artist;
		public String 	title;
		public String	duration;
	}
	
	/**
	 * The track is added first; isActive is set only after addTrackToCurrentMix returns.
	 */
	public static void addTrack(Context context, long id) {	
		addTrackToCurrentMix(context, id);
		isActive = true;		
	}
	
	public static void deactivate(Context context) {
		clear(context);
		isActive = false;

	}
	
	// TODO: implement
	private static void save(Context context, String newPlaylistName) {

	}
	
	/**
	 * Looks the playlist up by the name createMix gives it; -1 means no match and nothing is
	 * deleted. The next track added starts a new mix.
	 */
	private static void clear(Context context) {
		// Overwrites the static playlistId with the lookup result, so it holds -1 after a failed
		// lookup.
		playlistId = getPlaylistId(context, "Mix 1");		
		if (playlistId >= 0) {
			MusicUtils.deletePlaylist(context, playlistId);
			InternalPrefsUtil.removeMixId(context, (long) playlistId);
			InternalPrefsUtil.saveCurrentMixId(context, -1);
		}
		if (partyMix != null)
			partyMix.clear();
	}		
	
	private static void addTrackToCurrentMix(final Context context, long audioId) {
		// A negative stored id means there is no mix yet, so the first track creates "Mix 1".
		// Later tracks reuse the stored id until clear resets it to -1.
		long mixId = InternalPrefsUtil.getCurrentMixId(context);
		if (mixId < 0)
			mixId = createMix(context, "Mix 1");
		MusicUtils.addToPlaylist(context, new long[] { audioId }, mixId);
	}
	
	private static long createMix(Context context, String name) {
		// The new id is stored both as the current mix and in the saved set of mix ids, which
		// clear removes it from.
		long mixId = createPlaylist(context, name);
		InternalPrefsUtil.saveCurrentMixId(context, mixId);
		InternalPrefsUtil.addMixId(context, mixId);
		return mixId;
	}

	private static void clearMixes(Context context) {
	}

	private static long createPlaylist(Context context, String name) {
		ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // The returned content URI identifies the new row; MusicUtils.getPlaylistId takes the
        // playlist id from it.
        Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        return MusicUtils.getPlaylistId(uri);
	}
	
	/**
	 * Looks up the track's file path and title and shows the title in a centered toast. It then
	 * passes the m3u file's old text plus a newline and the path to FileUtil.writeTextToFile. A
	 * failed read is printed and leaves only the new line to write.
	 */
	private static void addTrackToM3u(Context context, long id) {	
		Cursor crsr = MusicUtils.query(context,
		        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE}, 
		        MediaStore.Audio.Media._ID + "=" + String.valueOf(id), null, null);
		  String tracks="";
		  if(crsr != null){
		       crsr.moveToFirst();
		       tracks = crsr.getString(0);
		  }
		  Log.d("cs", tracks );
		  Log.d("cs", crsr.getString(1) );
		  String toastMessage = crsr.getString(1) + " added to Mix";
		  Toast toastView = Toast.makeText(context, toastMessage , Toast.LENGTH_SHORT);
		  toastView.setGravity(Gravity.CENTER, 0, 0);
		  toastView.show();
		  String m3u = getM3u();
		  File currMix = new File(m3u);
		  String currMixContent = "";		  
		  if (currMix.exists()) {
			  try {
				currMixContent = FileUtil.readTextFile(currMix);
			  } catch (IOException e) {
				e.printStackTrace();
			  }		
		  }		
		  currMixContent += "\n" + tracks;
		  try {
			  FileUtil.writeTextToFile(currMix, currMixContent, true);
		  } catch (Exception e) {
			  e.printStackTrace();
		  }	
	}
	
	private static int getPlaylistId(Context context, String name) {
		int id = -1;
		// Only the first matching row is read, because the loop breaks after one pass. With no
		// rows, isAfterLast is true at once and -1 is returned.
		Cursor c = MusicUtils.query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + "=?", new String[] { name }, MediaStore.Audio.Playlists.NAME);
		if (c != null) {
			c.moveToFirst();					
			while (!c.isAfterLast()) {					
				id = c.getInt(0);
				break;
			}	
			c.close();
		}
		return id;
	}	
	
	private static String getM3u() {
		// The same file name is returned on every call, matching the single "Mix 1" playlist.
		return Environment.getExternalStorageDirectory() + MIXES_PATH + "/Mix 1.m3u";
	}
	
	/**
	 * Reads the artist, title and duration of the track into a PartyTrack and appends it to
	 * partyMix.
	 */
	private static void addTrackToPartyMix(Context context, long id) {
	  Cursor crsr = MusicUtils.query(context,
		        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION}, 
		        MediaStore.Audio.Media._ID + "=" + String.valueOf(id), null, null);
	  if(crsr != null){
		  crsr.moveToFirst();
		  PartyTrack track = new PartyTrack();
		  track.artist = crsr.getString(0);
		  track.title 	= crsr.getString(1);
		  track.duration = crsr.getString(2);
		  if (partyMix == null)
			  partyMix = new ArrayList<PartyTrack>();
		  partyMix.add(track);
	  }
	
	}	
	
}
