// Stand-in for the phone's media decoder, as far as ShadowMediaPlayer (Robolectric plays no sound) needs
// it: the length of an audio file, read from the file itself with jaudiotagger.
package dorrarix.standin;

import java.io.File;

import org.jaudiotagger.audio.AudioFileIO;

public class MediaDecoder {
	/** The file's length in ms, or -1 when the file is missing or no audio file. */
	public static int durationOf(String path) {
		try {
			return (int) Math.round(AudioFileIO.read(new File(path)).getAudioHeader().getPreciseTrackLength() * 1000);
		} catch (Exception e) {
			return -1;
		}
	}
}
