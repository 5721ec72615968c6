/*
 * Builds a temporary music folder holding two same-named files in separate subfolders, installs
 * it, and lists the entries of one subfolder under external storage. Each entry must take its
 * title and duration from the MediaStore row for its own path. A row whose duration is cleared
 * must show "NA", and isAudioFile is checked with mixed-case extensions.
 */
package dorrarix.android.cs.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import dorrarix.test.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FolderEntryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// a file is matched to MediaStore by its path, so same-named files in two folders keep their own tracks
	@Test
	public void sameNamedFilesInTwoFoldersAreTheirOwnTracks() throws Exception {
		File music = tmp.newFolder("music"), a = new File(music, "a/x.mp3"), b = new File(music, "b/x.mp3");
		a.getParentFile().mkdirs();
		b.getParentFile().mkdirs();
		Files.copy(new File("src/test/resources/music/Bo Reed/Red Roads/01 Long Drive.mp3").toPath(), a.toPath());
		Files.copy(new File("src/test/resources/music/Ada Lane/Blue Hours/02 Evening Rain.mp3").toPath(), b.toPath());
		Context ctx = RuntimeEnvironment.getApplication();
		Host.install(ctx, music);
		// The installed folder is listed as Music under external storage, so subfolder b is at
		// Music/b.
		File shown = new File(android.os.Environment.getExternalStorageDirectory(), "Music/b");
		FolderEntry e = FolderEntry.getEntries(ctx, new FolderEntry(shown)).get(0);
		assertEquals("Evening Rain", e.getTitle());
		// The clip lasts four seconds, so the duration reads minutes, then seconds padded to two
		// digits: "0:04".
		assertEquals("0:04", e.getDuration());
		assertTrue(FolderEntry.isAudioFile("song.aac") && FolderEntry.isAudioFile("SONG.MP3") && !FolderEntry.isAudioFile("cover.jpg"));
		// a MediaStore row without a duration still lists its track
		ContentValues v = new ContentValues();
		v.putNull(MediaStore.Audio.Media.DURATION);
		// Only the Evening Rain row, matched by title, loses its duration.
		ctx.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v, "title=?", new String[] { "Evening Rain" });
		assertEquals("NA", FolderEntry.getEntries(ctx, new FolderEntry(shown)).get(0).getDuration());
	}
}
