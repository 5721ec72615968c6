/*
 * Plain mutable record of a track's name, identifier, device and server paths, sync time and size.
 * Every field is a String or a primitive, so copy returns a fully independent instance.
 */
package dorrarix.android.cs.data;

public class Track {
	public String name;
	public String persistentId;
	public String devicePath;
	public String serverPath;
	public long lastSynced;
	public int size;
	
	public Track copy() {
		Track copy = new Track();
		copy.name = this.name;
		copy.persistentId = this.persistentId;
		copy.devicePath = this.devicePath;
		copy.serverPath = this.serverPath;
		copy.lastSynced = this.lastSynced;
		copy.size = this.size;
		return copy;
	}
}
