/*
 * Keeps sync bookkeeping in two stores. The first is a pair of newline-separated text files on
 * external storage: one lists playlist paths, the other lists track "path|lastModified" lines. The
 * second is a serialized HashMap of SyncedFile entries, keyed by absolute path, in app-private
 * storage. The save methods write each text store whole, and the get methods parse it back line by
 * line. Every map operation goes through getSyncedTracksHashMap and saveSyncedTracksHashMap, so a
 * single-entry change reads the whole map, edits it and writes the whole map back. The Context
 * given to the constructor is used only for the private-storage map.
 */
package dorrarix.android.cs.data;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import dorrarix.android.cs.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class Persistence {
	public static final String SYNCED_TRACKS_FILE_NAME = "synced-tracks";
	/**
	 * Both paths are built once, when the class loads, from the external storage directory at that
	 * moment.
	 */
	public static final String SD_SYCNED_PLAYLISTS_PATH = Environment.getExternalStorageDirectory() + "/.dorrarix/cloudskipper/.synced-playlists";
	public static final String SD_SYCNED_TRACKS_PATH = Environment.getExternalStorageDirectory() + "/.dorrarix/cloudskipper/.synced-tracks";
	protected Context $context;

	/**
	 * create a persistence helper using the given context
	 * 
	 * @param context
	 */
	public Persistence(Context context) {
		$context = context;
	}

	public List<String> getSyncedPlaylists() throws Exception {
		File file = new File(SD_SYCNED_PLAYLISTS_PATH);
		if (file != null && file.exists()) {
			String files = FileUtil.readTextFile(file);
			if (files != null) {
				// Splitting an empty file's text gives one empty string, so an empty file yields a
				// one-element list rather than an empty one; a missing file or null text yields
				// null.
				String[] filesArray = files.split("\\n");
				List<String> list = new ArrayList<String>();
				for (String filePath : filesArray) {
					list.add(filePath);
				}
				return list;
			}
		}
		return null;
	}
	
	public void saveSyncedPlaylists(List<File> lastSyncedPlaylists) throws Exception {
		String output = "";
		for(File f : lastSyncedPlaylists) {
			// A separator goes before every path except the first, so there is no trailing
			// newline: for /a and /b the text is "/a\n/b".
			if (!output.equals("")) {
				output += "\n";
			}
			output += f.getAbsolutePath();
		}
		File file = new File(SD_SYCNED_PLAYLISTS_PATH);
		FileUtil.writeTextToFile(file, output, true);
	}
	
	
	public List<Track> getSyncedTracks() throws Exception {
		File file = new File(SD_SYCNED_TRACKS_PATH);
		if (file != null && file.exists()) {
			String files = FileUtil.readTextFile(file);
			if (files != null) {
				String[] filesArray = files.split("\\n");
				List<Track> list = new ArrayList<Track>();
				for (String parsedLine : filesArray) {
					// Each line becomes the inner Track type declared below, not the package-level
					// Track. A non-numeric timestamp part makes Long.parseLong throw, and the
					// whole read fails.
					list.add(new Track(parsedLine));
				}
				return list;
			}
		}
		return null;
	}
	
	
	public void saveSyncedTracks(Collection<File> syncedFiles) throws Exception {
		String output = "";
		for(File f : syncedFiles) {
			if (!output.equals("")) {
				output += "\n";
			}
			// Each line pairs the path with File.lastModified in milliseconds, e.g.
			// "/m/a.mp3|12345", which is the form the Track(String) constructor parses; a missing
			// file records 0.
			output += f.getAbsolutePath() + "|" + f.lastModified();
		}
		File file = new File(SD_SYCNED_TRACKS_PATH);
		FileUtil.writeTextToFile(file, output, true);
	}

	public Collection<SyncedFile> getSyncedFiles() throws Exception {
		HashMap<String,SyncedFile> hm = getSyncedTracksHashMap();
		
		if (hm != null) {
			// The returned collection is the map's value view, not a copy.
			return hm.values();
		}
		return null;
	}

	public void saveSyncedFile(File file) {
		try {
			HashMap<String,SyncedFile> hm = getSyncedTracksHashMap();
			// Constructing the SyncedFile snapshots the file's current modification time and
			// length. Keying by absolute path means saving the same file again replaces its
			// earlier entry.
			SyncedFile syncedFile = new SyncedFile(file.getAbsolutePath());
			hm.put(file.getAbsolutePath(), syncedFile);
			
			saveSyncedTracksHashMap(hm);
		} catch (Exception ex) {
			Log.e("cs", "Could save synced file");
			ex.printStackTrace();
		}
	}
	
	public File getSyncedFile(String path) throws Exception {
		HashMap<String,SyncedFile> hm = getSyncedTracksHashMap();
		// Returns null when no entry has exactly this path string.
		return hm.get(path);
	}

	public File removeSyncedFile(File syncedFile) throws Exception {
		HashMap<String,SyncedFile> hm = getSyncedTracksHashMap();
		File removedFile = hm.remove(syncedFile.getAbsolutePath());
		
		// A missing entry is only logged; the map is still rewritten and null is returned.
		if (removedFile == null) {
			Log.w("cs", "Hash does not contain path, cannot remove: " + syncedFile.getAbsolutePath());
		}
		
		saveSyncedTracksHashMap(hm);
		
		return removedFile;
	}
	

	protected void saveSyncedTracksHashMap(HashMap<String,SyncedFile> hm)
			throws IOException, FileNotFoundException {
		FileOutputStream fStream;
		ObjectOutputStream oStream;
		// MODE_PRIVATE replaces any existing file, so each save writes the full map from scratch.
		fStream = $context.openFileOutput(
				SYNCED_TRACKS_FILE_NAME,
				Context.MODE_PRIVATE);
		// The finally block closes the file stream even when serialization throws; the exception
		// still reaches the caller.
		try {
			oStream = new ObjectOutputStream(fStream);
			oStream.writeObject(hm);
			oStream.flush();
			oStream.close();
			fStream.flush();
		} finally {
			fStream.close();
		}
	}

	/**
	 * Reads the synced files map from internal storage, falling back to an
	 * empty map when the file is missing, empty or unreadable.
	 */
	protected HashMap<String, SyncedFile> getSyncedTracksHashMap()
			throws OptionalDataException, ClassNotFoundException, IOException {
		FileInputStream fStream;
		try {
			fStream = $context
					.openFileInput(SYNCED_TRACKS_FILE_NAME);
		} catch (FileNotFoundException ex) {
			return new HashMap<String,SyncedFile>();
		}
		// An empty file would make the ObjectInputStream constructor fail on the missing stream
		// header, so it is treated as no data.
		if (fStream.available() == 0) {
			fStream.close();
			return new HashMap<String,SyncedFile>();
		}
		
		ObjectInputStream oStream;
		try {
			oStream = new ObjectInputStream(fStream);
		} catch (IOException ex) {
			fStream.close();
			throw ex;
		}

		HashMap<String, SyncedFile> hm;
		try {
			// The cast is unchecked, so a stored object of another type fails here with
			// ClassCastException and falls back to an empty map; entry types are not checked until
			// they are used.
			hm = (HashMap<String, SyncedFile>) oStream.readObject();
		} catch (Exception ex) {
			Log.w("cs", "Cannot ready synced HashMap, creating a new one");
			// Just use an empty hash map the next time
			hm = new HashMap<String, SyncedFile>();
		}
		fStream.close();
		oStream.close();
		return hm;
	}
	
	/**
	 * Serializable record of a path and its last-modified time, as read from or written to the
	 * synced-tracks text file. Being a non-static inner class, it can only be created through a
	 * Persistence instance.
	 */
	public class Track implements Serializable {
		private static final long serialVersionUID = 8234471155633885147L;
		public String path;
		public Long lastModified;

		public Track(File file) {
			path = file.getAbsolutePath();
			lastModified = file.lastModified();
		}

		// Parses a "path|lastModified" line
		public Track(String parsedLine) {
			// The pipe is escaped because split takes a regex. "/a.mp3|12345" gives path "/a.mp3"
			// and lastModified 12345, while a line without a pipe leaves lastModified null.
			String[] fileArray = parsedLine.split("\\|");
			if (fileArray.length > 0) {
				path = fileArray[0];
			}
			if (fileArray.length > 1) {
				lastModified = Long.parseLong(fileArray[1]);
			}
		}
	}
}
