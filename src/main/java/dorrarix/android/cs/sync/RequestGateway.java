package dorrarix.android.cs.sync;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.util.Log;

import dorrarix.android.cs.data.Persistence;
import dorrarix.android.cs.data.Playlist;
import dorrarix.android.cs.data.SyncedFile;
import dorrarix.android.cs.data.Track;
import dorrarix.android.cs.global.Clients;
import dorrarix.android.cs.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Provides RESTful endpoints for communicating with the server.
 * 
 */ 
public class RequestGateway {
	
	/**
	 * Used to mark an M3U file as one manage by CloudSkipper
	 */
	public static final String M3U_HEADER = "#cs";

	protected Context $context;

	protected Persistence $persistence;

	/**
	 * The media scanner connection of the latest file scan
	 */
	protected MediaScannerConnection $mediaScannerConn;

	public RequestGateway(Context context) {
		this.$context = context;
		this.$persistence = new Persistence(this.$context);
	}

	/**
	 * Tasks are in the form of seperated path segment strings. E.g. /service/action
	 * 
	 * @param uri
	 *            The key that identifies the task (ie /service/action)
	 * @param params
	 *            The request parameters
	 * @return A string to respond with
	 * @throws Exception
	 *             In the case that this does not know how to handle the task
	 */
	public String handleRequestFromServer(String uri, String method, Properties params) throws Exception {
		String[] uriAry = uri.split("/");
		if (uriAry.length < 3) {
			throw new Exception("Action not found");
		}
		String type = uriAry[1];
		String action = uriAry[2];
		Log.d("cs", "Got Request: " + uri);

		String body = null;

		if (type.equalsIgnoreCase("test")) {
			if (action.equalsIgnoreCase("hi-from-server")) {
				if (initServerClient(params) != null) {
					body = "ok";
				}
			}
		} else if (type.equalsIgnoreCase("sync")) {
			if (action.equalsIgnoreCase("start")) {
				if (initServerClient(params) != null) {
					startSync();
				}
				body = "ok";
			}
		}
		
		if (body == null) {
			throw new Exception("Action not found");
		}
		
		return body;
	}
	
	/**
	 * Dynamicly instantiated and sets ServerClient when first request is initiated by server
	 * @param params
	 * @return
	 * @throws Exception
	 */
	protected ServerClient initServerClient(Properties params) throws Exception {
		ServerClient serverClient;
		if (params.containsKey("ip") && params.containsKey("port")) {
			String ip = params.getProperty("ip");
			Integer port =  new Integer(params.getProperty("port"));
			if (Clients.serverClient == null) {
				Clients.serverClient = new ServerClient(ip, port);
			} else {
				Clients.serverClient.setIpAndPort(ip, port);
			}
			serverClient = Clients.serverClient;
		} else {
			serverClient = null;
		}
		return serverClient;
	}
	
	/**
	 * Starts the sync processes.  Gets a list of the sync files from the server, parses them
	 * and then downloads them to the sdcard
	 * @throws Exception
	 */
	public void startSync() throws Exception {
		if (Clients.serverClient == null) {
			throw new Exception("Cannot start sync, server client is not intialized.");
		}
		String fileList = Clients.serverClient.getSyncFileList();
		FileListParser flParser = new FileListParser(fileList);
		List<Playlist> playlists = flParser.parse();
		Log.d("cs", "Parsed playlists, found: " + playlists.size());
		
		List<File> m3uFiles = new ArrayList<File>();
		
		// keep a list of all tracks that are part of a playlist, they are used
		// for garbage collection to remove tracks that might have been deleted
		// from playlists or deleted on the server altogether.
		HashMap<String, File> tracksFileHash = new HashMap<String, File>();
		
		File file;
		Log.d("cs", "Downloading files from playlists");
		int numFilesSynced = 0;
		long totalSizeSynced = 0;
		Date whenSyncStarted = new Date();
		for (Playlist playlist : playlists) {
			String m3uContent = M3U_HEADER + "\n";
			List<Track> tracks = playlist.tracks;
			Log.d("cs", "Getting files for playlist: " + playlist.name);
			for (Track track  : tracks) {
				file = this.downloadMediaFile(track);
				if (file != null) {
					if (file.exists()) {
						m3uContent += file.getAbsolutePath() + "\n";
						totalSizeSynced += file.length();
						numFilesSynced++;
					} else {
						Log.w("cs", "File was not downloaded, not adding to playlist: " + file.getAbsolutePath());
					}
					tracksFileHash.put(file.getAbsolutePath(), file);
				}
			}

			File m3uFile = this.writeM3uFile(playlist, m3uContent);
			if (m3uFile != null) {
				m3uFiles.add(m3uFile);
			}
		}
		
		this.deleteFilesNoLongerSynced(tracksFileHash);
		this.deletePlaylistsNoLongerSynced(m3uFiles);
		this.$persistence.saveSyncedPlaylists(m3uFiles);
		
		Log.i("cs", "Done downloading files, rescanning media");
		MediaScannerConnection.scanFile(this.$context,
					  new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() }, null, null);
		
		Date whenSyncFinished = new Date();
		long timeItTookToSync = ((whenSyncFinished.getTime() - whenSyncStarted.getTime()) / 1000);
		Log.i("cs", "Sync complete, synced " + numFilesSynced + " (" + (totalSizeSynced / 1000) + "kb)" + " in " + timeItTookToSync + "seconds");
								
	}
	
	
	/**
	 * Attempts to clean up files that have been deleted from the library.
	 * @param currentSyncedFiles
	 * @throws Exception
	 */
	protected void deleteFilesNoLongerSynced(HashMap<String, File> currentSyncedFiles) throws Exception {
		Log.d("cs", "Deleting files that are no longer synced...");
		int i = 0;
		Collection<SyncedFile> allFilesSynced = this.$persistence.getSyncedFiles();
		for (SyncedFile syncedFile : allFilesSynced) {
			if (currentSyncedFiles.get(syncedFile.getAbsolutePath()) == null) {
				
					File fileToDelete = new File(syncedFile.getAbsolutePath());
					Log.d("cs", "File is no longer synced: " + fileToDelete.getAbsolutePath());
					
				// make sure that we're not deleting things that have been created locally.
				// we do this b/c we resuse track.devicePath for our local location
				// so if someone downloaded over a file synced with cs this check should
				// ensure that we don't delete that file.
				if (fileToDelete.lastModified() == syncedFile.lastSynced 
						&& (syncedFile.syncedLength == 0 
								|| fileToDelete.length() == syncedFile.syncedLength)) {
					Log.d("cs", "File on disc is the same as synced file, attempting to delete");
					if (fileToDelete.delete()) {
						$persistence.removeSyncedFile(fileToDelete);
						Log.i("cs", "File deleted: " + fileToDelete.getAbsolutePath());
						i++;
					} else {
						Log.e("cs", "File no longer synced");
					}
				} else {
					Log.w("cs", "Skipping deletion, file modifed since sync: " 
							+ fileToDelete.lastModified() 
							+ " != " + syncedFile.lastSynced 
							+ " || " + fileToDelete.length() 
							+ " != " + syncedFile.syncedLength);
				}
			}
		}
		
		Log.i("cs", i + " files deleted");
	}
	
	/**
	 * Removes CloudSkipper playlists from the MediaStore that were not part of this sync.
	 * @param syncedPlaylists
	 */
	protected void deletePlaylistsNoLongerSynced(List<File> syncedPlaylists) {
		List<String> syncedFilePaths = new ArrayList<String>();
		for (File file : syncedPlaylists) {
			syncedFilePaths.add(file.getAbsolutePath());
		}
		
		List<String> csPlaylistPaths = this.getCSPlaylistPathsFromMediaStore();
		for (String csPlaylistPath : csPlaylistPaths) {
			if (syncedFilePaths.indexOf(csPlaylistPath) == -1) {
				Log.d("cs", "Deleting " + csPlaylistPath);
				this.deletePlayistFromMediaStore(new File(csPlaylistPath));
			}
		}	
	}
	
	/**
	 * Path where all media files are synced to
	 * @return
	 */
	protected String getLibraryPath() {
		return Environment.getExternalStorageDirectory() + "/Music/Library";
	}

	/**
	 * Path where all playlists are placed
	 * @return
	 */
	protected String getPlaylistPath() {
		return Environment.getExternalStorageDirectory() + "/Music/Playlist";
	}

	/**
	* Finds an unused file name for a playlist that is not under CloudSkipper's management,
	* starting with the number 1 appended to the name.
	*/
	protected File getNewNameForExistingFile(Playlist playlist) {
		return this.getNewNameForExistingFile(playlist, 1);
	}

	/**
	 * Finds an unused file name for a playlist by appending a number to its name,
	 * incrementing the number until no file with that name exists.
	 */
	protected File getNewNameForExistingFile(Playlist playlist, int num) {
		String s = null;
		if (num == 0) {
			s = this.getPlaylistPath() + playlist.path + playlist.name + ".m3u";
		} else {
			s = this.getPlaylistPath() + playlist.path + playlist.name + num + ".m3u";
		}
		File f = new File(s);
		if (f.exists()) {
			f = getNewNameForExistingFile(playlist, num + 1);
		}
		return f;
	}

	/**
	 * Creates M3U files.  Opens the m3u file on the sdcard and checks if first line of the file is "#cs" the header
	 * that specifies if a playlist is under CloudSkippers control. If not, the existing file is renamed and a new file
	 * is created with the proper name on the sdcard.
	 * @param playlist
	 * @param m3uContent
	 * @return
	 * @throws Exception
	 */
	protected File writeM3uFile(Playlist playlist, String m3uContent) throws Exception {
		File m3uFile = new File(this.getPlaylistPath() + playlist.path + playlist.name + ".m3u");
		if (!isWithinFolder(this.getPlaylistPath(), m3uFile)) {
			Log.e("cs", "Playlist path is outside the playlist folder: " + m3uFile.getAbsolutePath());
			return null;
		}
		if (m3uFile.exists()) {
			if (FileUtils.readTextFile(m3uFile, 3, null).equals(M3U_HEADER)) {
				
				FileUtil.writeTextToFile(m3uFile, m3uContent, true);
				Log.i("cs", "Finished creating playlist: " + m3uFile.getAbsolutePath());
			} else {
				File renamedM3uFile = new File(m3uFile.getAbsolutePath());
				File filePathForNewName = this.getNewNameForExistingFile(playlist);

				if (renamedM3uFile.renameTo(filePathForNewName)) {
					Log.i("cs", "Renamed existing playlist: " + filePathForNewName.getAbsolutePath());
					this.deletePlayistFromMediaStore(m3uFile);
					FileUtil.writeTextToFile(m3uFile, m3uContent, true);
					Log.i("cs", "Finished creating playlist: " + m3uFile.getAbsolutePath());
				} else {
					Log.e("cs","Problem renaming existing m3u file: " + renamedM3uFile.getAbsolutePath());
					m3uFile = null;
				}

			}
		} else {
			FileUtil.writeTextToFile(m3uFile, m3uContent, true);
			Log.i("cs", "Finished creating playlist: " + m3uFile.getAbsolutePath());	
		}
		return m3uFile;
	}

	/**
	 * Downloads a track into the library unless a file of the same size already exists there.
	 * @param track
	 * @return
	 */
	protected File downloadMediaFile(Track track) {
		Log.d("cs", "Syncing: " + track.name);
		File file = new File(this.getLibraryPath() + track.devicePath);
		if (!isWithinFolder(this.getLibraryPath(), file)) {
			Log.e("cs", "Track path is outside the library folder: " + file.getAbsolutePath());
			return null;
		}
		if (file != null && file.exists()) {
			Log.d("cs", "File exists checking... " + file.getAbsolutePath());
			long len = file.length();
			if (len == track.size) {
				Log.d("cs", "Track appears to be the same, skipping: " + track.name);
				
				// must save the file even if it's just a double check for an existing file
				// otherwise we do not know that it's synced and it risks getting deleted
				this.$persistence.saveSyncedFile(file);
			} else {
				this.getFileFromServerAndWrite(track, file);
			}
		} else {
			this.getFileFromServerAndWrite(track, file);
		}
		Log.i("cs", "Finished processing: " + file.getAbsolutePath());
		return file;
	}

	/**
	 * Checks that the given file resolves to a location below the given folder.
	 */
	private static boolean isWithinFolder(String folderPath, File file) {
		try {
			String base = new File(folderPath).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Downloads a file from the server, writes it and records it as synced
	 * 
	 * @param track
	 *            The track to download
	 * @param file
	 *            The file to write the track to
	 * @return If file was downloaded
	 */
	protected boolean getFileFromServerAndWrite(Track track, File file) {		
		try {
			InputStream fileIs = Clients.serverClient.getMediaFile(track.serverPath);
			FileUtil.writeToFile(file, fileIs, true);
			this.$persistence.saveSyncedFile(file);
			return true;
		} catch (IOException e) {
			Log.e("cs", "Could not write file to sdcard " + file.getAbsolutePath());
			e.printStackTrace();
		} catch (Exception e1) {
			Log.e("cs", "Could not download file from server: " + track.serverPath);
			e1.printStackTrace();
		}
		// a partial or stale file is not kept, so it is not taken as synced
		file.delete();
		return false;
	}
	
	/**
	 * Deletes the MediaStore playlist entries that point to the given file.
	 * @param file
	 */
	protected Boolean deletePlayistFromMediaStore(File file) {
		Uri playlist_uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		String selection = "_data = ?";
		Cursor cursor = this.$context.getContentResolver().query(playlist_uri, PLAYLIST_COLUMNS, selection, new String[] { file.getAbsolutePath() }, null);
		cursor.moveToFirst();
		String name;
		String path;
		int rowId;
		for (int r = 0; r < cursor.getCount(); r++, cursor.moveToNext()) {
			rowId = cursor.getInt(0);
			path = cursor.getString(1);
			name = cursor.getString(2);
			Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, rowId);
			this.$context.getContentResolver().delete(uri, null, null);
			Log.i("cs", "Deleted playlist from MediaStore: " + name + " at " + path);
		}
		Boolean deleted = (cursor.getCount() != 0) ? true : false;
		cursor.close();
		return deleted;
	}
	
	/**
	 * Get all playlists from MediaStore
	 */
	private final String[] PLAYLIST_COLUMNS = { "_id", "_data", "name" };	
	protected List<String> getCSPlaylistPathsFromMediaStore() {
		List<String> playlistPaths = new ArrayList<String>();
		Uri playlist_uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		Cursor cursor = this.$context.getContentResolver().query(playlist_uri, PLAYLIST_COLUMNS, null, null, null);
		cursor.moveToFirst();
		String path;
		for (int r = 0; r < cursor.getCount(); r++, cursor.moveToNext()) {
			path = cursor.getString(1);
			
			// Skip playlists that don't have a path
			if (path != null && path.length() != 0) {
				
				// Check the start of the file to see if it was written by CloudSkipper
				File playlistFile = new File(path);
				if (playlistFile != null && playlistFile.exists()) {
					String header = "";
					try {
						header = FileUtils.readTextFile(playlistFile, 3, null);
					} catch (IOException e) {
						Log.e("cs", "Could not read header of playlist file: " + playlistFile.getAbsolutePath());
						e.printStackTrace();
					}
						if (header.equals(RequestGateway.M3U_HEADER)) {
							playlistPaths.add(path);
						}
				}	
			}
		}
		cursor.close();
		return playlistPaths;
	}
	
	/**
	 * Asks the media scanner to add the given file to the media library. Each file gets a
	 * connection of its own, which scans the file once connected and disconnects when done.
	 * @param mediaFile
	 */
	protected void scanMediaFile(File mediaFile) {
		final String filePath = Uri.fromFile(mediaFile).getPath();
		final MediaScannerConnection[] conn = new MediaScannerConnection[1];
		conn[0] = this.$mediaScannerConn = new MediaScannerConnection(this.$context, 
				new MediaScannerConnection.MediaScannerConnectionClient() {
					public void onScanCompleted(String path, Uri uri) {
						Log.i("cs", "Media scan complete: " + path);
						conn[0].disconnect();
					}

					public void onMediaScannerConnected() {
						Log.d("cs", "Media scanner connected, scanning...");
						conn[0].scanFile(filePath, null);
					}
				});

		Uri uri = Uri.fromFile(mediaFile);
		CSMediaFile.MediaFileType mft = CSMediaFile.getFileType(mediaFile.getAbsolutePath());
		if (mft == null || mft.mimeType == null) {
			Log.e("cs", "Could not scan file " + uri.getEncodedPath());
		} else {
			this.$mediaScannerConn.connect();
			Log.d("cs", "Scanned file and added to media library of type " + mft.mimeType);
		}
	}

}
