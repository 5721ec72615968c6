// Stand-in for the phone's media provider (authority "media": MediaStore.Audio media, albums, artists,
// artists' albums, genres and their members, playlists and their members), which Robolectric lacks.
// It keeps a small SQLite database filled by scan(), which reads each audio file's tags with
// jaudiotagger; files under a "Podcasts" folder are podcasts, and .m3u files become playlists, read
// again when their file changes. Album art (audio/albumart/#) is the art embedded in the album's files.
// Queries pass the caller's projection, selection and sort straight to the tables and views below.
package dorrarix.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class MediaProvider extends ContentProvider {
	private static final String AUDIO = "_data, _display_name, title, title_key, artist, artist_id, artist_key, album, album_id,"
			+ " album_key, track, duration, year, genre, genre_id, date_added, is_music, is_podcast, mime_type, _size";
	private static final String[] SCHEMA = {
		"CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT, title TEXT, title_key TEXT,"
			+ " artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER, album_key TEXT, track INTEGER,"
			+ " duration INTEGER, year INTEGER, genre TEXT, genre_id INTEGER, date_added INTEGER, is_music INTEGER,"
			+ " is_podcast INTEGER, mime_type TEXT, _size INTEGER)",
		"CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)",
		"CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)",
		"CREATE TRIGGER playlist_gone AFTER DELETE ON playlists BEGIN DELETE FROM members WHERE playlist_id = old._id; END",
		"CREATE TRIGGER audio_gone AFTER DELETE ON audio BEGIN DELETE FROM members WHERE audio_id = old._id; END",
		"CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, album_key, artist, artist_id, artist_key, count(*) AS numsongs,"
			+ " min(year) AS minyear, max(year) AS maxyear FROM audio WHERE is_music GROUP BY album_id",
		"CREATE VIEW artist_albums AS SELECT album_id AS _id, album_id, album, album_key, artist, artist_id, artist_key,"
			+ " count(*) AS numsongs, count(*) AS numsongs_by_artist, min(year) AS minyear, max(year) AS maxyear"
			+ " FROM audio WHERE is_music GROUP BY album_id, artist_id",
		"CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, count(DISTINCT album_id) AS number_of_albums,"
			+ " count(*) AS number_of_tracks FROM audio WHERE is_music GROUP BY artist_id",
		"CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio WHERE genre_id IS NOT NULL GROUP BY genre_id",
		"CREATE VIEW genre_members AS SELECT _id, _id AS audio_id, " + AUDIO + " FROM audio",
		"CREATE VIEW playlist_members AS SELECT members._id AS _id, audio_id, playlist_id, play_order, " + AUDIO
			+ " FROM members JOIN audio ON audio._id = audio_id",
	};
	// path, table read, table written, column the number in the path selects
	private static final String[][] PATHS = {
		{ "audio/media", "audio", "audio", null }, { "audio/media/#", "audio", "audio", "_id" },
		{ "audio/albums", "albums", null, null }, { "audio/albums/#", "albums", null, "_id" },
		{ "audio/artists", "artists", null, null }, { "audio/artists/#", "artists", null, "_id" },
		{ "audio/artists/#/albums", "artist_albums", null, "artist_id" },
		{ "audio/genres", "genres", null, null }, { "audio/genres/#", "genres", null, "_id" },
		{ "audio/genres/#/members", "genre_members", null, "genre_id" },
		{ "audio/playlists", "playlists", "playlists", null }, { "audio/playlists/#", "playlists", "playlists", "_id" },
		{ "audio/playlists/#/members", "playlist_members", "members", "playlist_id" },
	};
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < PATHS.length; i++) MATCHER.addURI(MediaStore.AUTHORITY, "*/" + PATHS[i][0], i);
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		// This stub keeps its database in memory, so each provider starts empty and keeps nothing
		// between runs, unlike Android's media provider, which stores its database on the device.
		mDb = SQLiteDatabase.create(null);
		for (String sql : SCHEMA) mDb.execSQL(sql);
		Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
		return true;
	}

	/** Adds the audio files and .m3u playlists under f (a folder or one file), and drops rows whose file is gone. */
	public void scan(File f) {
		for (String[] row : rows("SELECT _data FROM audio", null)) {
			if (!new File(row[0]).exists()) mDb.delete("audio", "_data=?", row);
		}
		List<File> playlists = new ArrayList<File>();
		add(f, playlists);
		// the playlists are read once all the audio under f is in
		for (File m3u : playlists) addPlaylist(m3u);
		getContext().getContentResolver().notifyChange(Uri.parse("content://media/"), null);
	}

	private void add(File f, List<File> playlists) {
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (files != null) for (File c : files) add(c, playlists);
			return;
		}
		if (f.getName().toLowerCase().endsWith(".m3u")) {
			playlists.add(f);
			return;
		}
		if (!rows("SELECT _id FROM audio WHERE _data=?", f.getPath()).isEmpty()) return;
		try {
			AudioFile af = AudioFileIO.read(f);
			Tag tag = af.getTag();
			String title = tag(tag, FieldKey.TITLE), artist = tag(tag, FieldKey.ARTIST), album = tag(tag, FieldKey.ALBUM);
			String genre = tag(tag, FieldKey.GENRE), track = tag(tag, FieldKey.TRACK), year = tag(tag, FieldKey.YEAR);
			boolean podcast = f.getPath().contains("/Podcasts/");
			ContentValues v = new ContentValues();
			v.put("_data", f.getPath());
			v.put("_display_name", f.getName());
			v.put("title", title != null ? title : f.getName().replaceFirst("\\.[^.]*$", ""));
			// The keys here are only the lower-cased names, unlike Android, whose title, artist
			// and album keys come from MediaStore.Audio.keyFor and so ignore leading articles and
			// punctuation.
			v.put("title_key", v.getAsString("title").toLowerCase());
			v.put("artist", artist != null ? artist : MediaStore.UNKNOWN_STRING);
			v.put("artist_key", v.getAsString("artist").toLowerCase());
			v.put("artist_id", idFor("artist_id", "artist_key", v.getAsString("artist_key")));
			v.put("album", album != null ? album : MediaStore.UNKNOWN_STRING);
			v.put("album_key", v.getAsString("album").toLowerCase());
			v.put("album_id", idFor("album_id", "album_key", v.getAsString("album_key")));
			if (genre != null) v.put("genre", genre);
			if (genre != null) v.put("genre_id", idFor("genre_id", "lower(genre)", genre.toLowerCase()));
			v.put("track", track == null ? 0 : Integer.parseInt(track.replaceFirst("/.*", "").trim()));
			if (year != null && year.matches("\\d{4}.*")) v.put("year", Integer.parseInt(year.substring(0, 4)));
			v.put("duration", Math.round(af.getAudioHeader().getPreciseTrackLength() * 1000));
			v.put("date_added", System.currentTimeMillis() / 1000);
			v.put("is_music", podcast ? 0 : 1);
			v.put("is_podcast", podcast ? 1 : 0);
			v.put("mime_type", f.getName().toLowerCase().endsWith(".mp3") ? "audio/mpeg" : "audio/" + af.getExt());
			v.put("_size", f.length());
			mDb.insert("audio", null, v);
		} catch (Exception e) {
			// not an audio file jaudiotagger can read
		}
	}

	private static String tag(Tag tag, FieldKey key) {
		String s = tag == null ? null : tag.getFirst(key);
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	/** The id already given to this key in column idCol, or a new one. */
	private long idFor(String idCol, String keyCol, String key) {
		List<String[]> r = rows("SELECT " + idCol + " FROM audio WHERE " + keyCol + "=?", key);
		return r.isEmpty() ? Long.parseLong(rows("SELECT ifnull(max(" + idCol + "), 0) + 1 FROM audio", null).get(0)[0]) : Long.parseLong(r.get(0)[0]);
	}

	/** Adds a .m3u file as a playlist; a known one whose file changed since gets its members read again. */
	private void addPlaylist(File m3u) {
		List<String[]> known = rows("SELECT _id FROM playlists WHERE _data=?", m3u.getPath());
		ContentValues v = new ContentValues();
		v.put("date_modified", m3u.lastModified()); // in ms, so a rewrite within the same second is seen
		long id;
		if (known.isEmpty()) {
			v.put("name", m3u.getName().replaceFirst("\\.[^.]*$", ""));
			v.put("_data", m3u.getPath());
			v.put("date_added", System.currentTimeMillis() / 1000);
			id = mDb.insert("playlists", null, v);
		} else {
			String[] idAndTime = { known.get(0)[0], String.valueOf(m3u.lastModified()) };
			if (mDb.update("playlists", v, "_id=? AND date_modified IS NOT ?", idAndTime) == 0) return;
			id = Long.parseLong(idAndTime[0]);
			mDb.delete("members", "playlist_id=?", new String[] { idAndTime[0] });
		}
		try (BufferedReader in = new BufferedReader(new FileReader(m3u))) {
			int order = 0;
			for (String line; (line = in.readLine()) != null; ) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				File track = new File(line).isAbsolute() ? new File(line) : new File(m3u.getParentFile(), line);
				for (String[] a : rows("SELECT _id FROM audio WHERE _data=?", track.getPath())) {
					ContentValues m = new ContentValues();
					m.put("playlist_id", id);
					m.put("audio_id", Long.parseLong(a[0]));
					m.put("play_order", order++);
					mDb.insert("members", null, m);
				}
			}
		} catch (java.io.IOException e) {
			// an unreadable list stays empty
		}
	}

	private List<String[]> rows(String sql, String arg) {
		List<String[]> out = new ArrayList<String[]>();
		Cursor c = mDb.rawQuery(sql, arg == null ? null : new String[] { arg });
		while (c.moveToNext()) out.add(new String[] { c.getString(0) });
		c.close();
		return out;
	}

	private String[] match(Uri uri) {
		int m = MATCHER.match(uri);
		if (m < 0) throw new IllegalArgumentException("Unknown URL " + uri);
		return PATHS[m];
	}

	/** The selection narrowed to the row or parent the number in the path names. */
	private static String where(String[] p, String selection) {
		if (p[3] == null) return selection;
		return p[3] + "=?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
	}

	private static String[] args(String[] p, Uri uri, String[] args) {
		if (p[3] == null) return args;
		String[] all = new String[args == null ? 1 : args.length + 1];
		all[0] = uri.getPathSegments().get(3);
		if (args != null) System.arraycopy(args, 0, all, 1, args.length);
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] p = match(uri);
		Cursor c = mDb.query(p[1], projection, where(p, selection), args(p, uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String[] p = match(uri);
		if (p[2] == null || (p[3] != null && !"playlist_id".equals(p[3]))) throw new UnsupportedOperationException("insert " + uri);
		values = new ContentValues(values);
		if ("playlist_id".equals(p[3])) values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
		if ("playlists".equals(p[2])) values.put("date_added", System.currentTimeMillis() / 1000);
		long id = mDb.insert(p[2], null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] p = match(uri);
		if (p[2] == null) throw new UnsupportedOperationException("delete " + uri);
		int n = mDb.delete(p[2], where(p, selection), args(p, uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] p = match(uri);
		if (p[2] == null) throw new UnsupportedOperationException("update " + uri);
		int n = mDb.update(p[2], values, where(p, selection), args(p, uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	/** audio/albumart/#: the art embedded in the first of the album's files that has any. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> seg = uri.getPathSegments();
		if (seg.size() == 4 && "albumart".equals(seg.get(2))) {
			for (String[] path : rows("SELECT _data FROM audio WHERE album_id=? ORDER BY track", seg.get(3))) {
				try {
					Tag tag = AudioFileIO.read(new File(path[0])).getTag();
					if (tag == null || tag.getFirstArtwork() == null) continue;
					File f = new File(getContext().getCacheDir(), "albumart-" + seg.get(3));
					try (FileOutputStream out = new FileOutputStream(f)) {
						out.write(tag.getFirstArtwork().getBinaryData());
					}
					return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
				} catch (Exception e) {
					// unreadable file: try the next
				}
			}
		}
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public String getType(Uri uri) {
		// This stub gives null for every URI, unlike Android's media provider, which returns a
		// MIME type for the URIs it serves.
		return null;
	}
}
