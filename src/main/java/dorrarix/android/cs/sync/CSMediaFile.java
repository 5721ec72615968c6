package dorrarix.android.cs.sync;

import android.webkit.MimeTypeMap;

/**
 * Tells the media type of a file from its extension; null when it is not a known type.
 */
public class CSMediaFile {

	public static class MediaFileType {
		public final String mimeType;

		MediaFileType(String mimeType) {
			this.mimeType = mimeType;
		}
	}

	public static MediaFileType getFileType(String path) {
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				path.substring(path.lastIndexOf('.') + 1).toLowerCase());
		return mimeType == null ? null : new MediaFileType(mimeType);
	}
}
