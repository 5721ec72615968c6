package dorrarix.test;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's media scanner behind MediaScannerConnection.scanFile, which the host
 * only records: the media provider stand-in scans the paths.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		for (String path : paths) {
			if (Host.media != null) Host.media.scan(new File(path));
		}
	}
}
