package dorrarix.android.cs.util;
import android.content.ContentUris;
import android.net.Uri;
import android.graphics.BitmapFactory;
import java.io.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import dorrarix.test.Host;
@RunWith(RobolectricTestRunner.class)
public class ScratchPlaybackTest {
	@Test public void t() throws Exception {
		Host.install(MusicUtilsTest.app, new File("src/test/resources/music"));
		long al = MusicUtilsTest.id("Evening Rain", "album_id");
		System.out.println("ALBUM " + al + " " + MusicUtilsTest.get("Evening Rain", "_data")+" "+ MusicUtilsTest.get("Morning Light", "album_id"));
		InputStream in = MusicUtilsTest.app.getContentResolver().openInputStream(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), al));
		System.out.println("IN " + in);
		System.out.println("BM " + BitmapFactory.decodeStream(in));
		System.out.println("Q " + MusicUtils.getArtworkQuick(MusicUtilsTest.app, al, -1, -1));
		System.out.println("G " + MusicUtils.getGoodArtwork(MusicUtilsTest.app, MusicUtilsTest.id("Evening Rain", "_id"), al));
		System.out.println("A " + AlbumArtUtil.getAlbumArt(MusicUtilsTest.app, MusicUtilsTest.id("Evening Rain", "_id")));
	}
}
