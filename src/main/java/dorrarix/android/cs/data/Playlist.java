/*
 * Mutable holder for playlist metadata and its tracks. copy duplicates each field but shares the
 * same tracks list, so list edits show in both.
 */
package dorrarix.android.cs.data;

import java.util.List;

public class Playlist {
	public String name;
	public String persistentId;
	public String path;
	public String m3uPath;
	public String source;
	public List<Track> tracks;
	public Boolean togo;
	public long lastSynced;
	
	public Playlist copy() {
		Playlist copy = new Playlist();
		copy.name = this.name;
		copy.persistentId = this.persistentId;
		copy.path = this.path;
		copy.m3uPath = this.m3uPath;
		copy.source = this.source;
		copy.tracks = this.tracks;
		copy.togo = this.togo;
		copy.lastSynced = this.lastSynced;
		return copy;
	}
}
