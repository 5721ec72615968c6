/*
 * Stores playlist and track rows in a local SQLite database with two tables. The constructor wraps
 * the given Context in a DBContext and passes it to the nested open helper. It keeps the writable
 * database the helper returns in a field that both insert methods use, so an instance must be
 * built before any row is written. On first open the helper creates both tables. When
 * DATABASE_VERSION rises, it drops and recreates them, and the stored rows are lost.
 */
package dorrarix.android.cs.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

/**
 * Creates and writes to the SQLite device media database
 */
public class MediaDBManager {

	
	public static final String DATABASE_NAME = "media.db";
	public static final String DATABASE_PATH = Environment.getExternalStorageDirectory()+"/.dorrarix/cloudskipper/";
	public static final int DATABASE_VERSION = 1;
	public static final String TABLE_TRACKS = "tracks";
	public static final String TABLE_PLAYLISTS = "playlists";
	public static final String TRACKS_ID = "id";
	public static final String TRACKS_PERSISTENT_ID = "persistent_id";
	public static final String TRACKS_PATH = "path";
	public static final String TRACKS_TOGO = "togo"; // 1 for on device, 0 for not on device
	public static final String TRACKS_LAST_SYNCED = "last_synced"; // last time associated item was created or last sync'd
	public static final String TRACKS_SIZE = "size"; // file size
	public static final String PLAYLISTS_ID = "id";
	public static final String PLAYLISTS_NAME = "name";
	public static final String PLAYLISTS_PERSISTENT_ID = "persistent_id";
	public static final String PLAYLISTS_PATH = "PATH";
	public static final String PLAYLISTS_M3U_PATH = "m3u_path"; 
	public static final String PLAYLISTS_SOURCE = "source";
	public static final String PLAYLISTS_TOGO = "togo";
	public static final String PLAYLISTS_LAST_SYNCED = "last_synced";
	protected SQLiteDatabase $db;
	
	protected DBContext $context;
	
	
	/**
	 * Opens the writable media database
	 * @param context
	 */
	public MediaDBManager (Context context) {
		$context = new DBContext (context);
		MediaDBOpenHelper helper = new MediaDBOpenHelper($context);
		// getWritableDatabase runs onCreate or onUpgrade as needed before it returns, so both
		// tables exist once the constructor finishes.
		$db = helper.getWritableDatabase();
	}
	
	
	/**
	 * Creates playlist item in media database
	 * @param playlist
	 */
	public void createPlaylist(Playlist playlist) {
		ContentValues values = new ContentValues();
		values.put(PLAYLISTS_NAME, playlist.name);
		values.put(PLAYLISTS_PERSISTENT_ID, playlist.persistentId);
		values.put(PLAYLISTS_PATH, playlist.path);
		values.put(PLAYLISTS_M3U_PATH, playlist.m3uPath);
		values.put(PLAYLISTS_SOURCE, playlist.source);
		// SQLite has no boolean type, so togo is stored as the INTEGER 1 or 0.
		values.put(PLAYLISTS_TOGO, (playlist.togo ? 1 : 0));
		values.put(PLAYLISTS_LAST_SYNCED, playlist.lastSynced);
		// The id column is left out, so SQLite assigns the next autoincrement value; the row id
		// that insert returns, or -1 on failure, is not used.
		$db.insert(TABLE_PLAYLISTS, null, values);
	}
	
	
	public void deletePlaylist(Playlist playlist) {
		
	}
	
	
	/**
	 * Creates track item in media database
	 * @param track
	 */
	public void createTrack(Track track) {
		ContentValues values = new ContentValues();
		values.put(TRACKS_PERSISTENT_ID, track.persistentId);
		values.put(TRACKS_PATH, track.devicePath);
		// Every created track is marked as on device, whatever the Track holds; size is not set
		// here, so that column stays NULL.
		values.put(TRACKS_TOGO, 1);
		values.put(TRACKS_LAST_SYNCED, track.lastSynced);
		$db.insert(TABLE_TRACKS, null, values);
	}
	
	
	public void deleteTrack(Track track) {
		
	}
	
	
	
	/**
	 * Creates and upgrades the media database tables
	 */
	protected class MediaDBOpenHelper extends SQLiteOpenHelper {

		public MediaDBOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Column names come from the constants above. Renaming one changes the schema only for
			// databases created afterwards, because existing ones are rebuilt only when
			// DATABASE_VERSION rises.
			db.execSQL("CREATE TABLE "+TABLE_PLAYLISTS+" ("+PLAYLISTS_ID+" INTEGER primary key autoincrement not null,"+PLAYLISTS_NAME+" TEXT,"+PLAYLISTS_PERSISTENT_ID+" TEXT,"+PLAYLISTS_PATH+" TEXT,"+PLAYLISTS_M3U_PATH+" TEXT,"+PLAYLISTS_SOURCE+" TEXT,"+PLAYLISTS_TOGO+" INTEGER,"+PLAYLISTS_LAST_SYNCED+" INTEGER);");
			db.execSQL("CREATE TABLE "+TABLE_TRACKS+" ("+TRACKS_ID+" INTEGER primary key autoincrement not null,"+TRACKS_PERSISTENT_ID+" TEXT,"+TRACKS_PATH+" TEXT,"+TRACKS_TOGO+" INTEGER,"+TRACKS_LAST_SYNCED+" INTEGER,"+TRACKS_SIZE+" INTEGER);");
			
		}
		
		
		/**
		 * Drops all tables and recreates them
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("cs", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
	        // IF EXISTS keeps the drop from failing when a table is absent.
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLISTS);
	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACKS);
	        // Recreating through onCreate keeps a single schema definition for both new and
	        // upgraded databases.
	        onCreate(db);
		}
		
	}
	
}
