/*
 * A File that also stores its modification time and length as read at construction. Both values
 * are ordinary serialized fields, so they survive serialization even after the file changes.
 */
package dorrarix.android.cs.data;

import java.io.File;
import java.io.Serializable;
import java.net.URI;

public class SyncedFile extends File implements Serializable {

	private static final long serialVersionUID = -1051883511595013881L;
	
	public long lastSynced;
	public long syncedLength;

	public SyncedFile(URI uri) {
		super(uri);
		// For a missing file both values are 0, since File reports 0 for nonexistent paths.
		lastSynced = lastModified();
		syncedLength = length();
	}

	public SyncedFile(String path) {
		super(path);
		lastSynced = lastModified();
		syncedLength = length();
	}

}
