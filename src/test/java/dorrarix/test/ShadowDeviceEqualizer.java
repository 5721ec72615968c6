package dorrarix.test;

import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * Stand-in for a phone's equalizer effect, which the host gives five bands of 0..0 mB, no centre
 * frequencies and no presets: bands of -15..15 dB at their centre frequencies, and two system
 * presets whose band levels usePreset sets.
 */
@Implements(Equalizer.class)
public class ShadowDeviceEqualizer extends ShadowEqualizer {
	private static final int[] CENTRE_FREQS = { 60000, 230000, 910000, 3600000, 14000000 };
	private static final String[] PRESETS = { "Flat", "Rock" };
	private static final short[][] PRESET_LEVELS = { { 0, 0, 0, 0, 0 }, { 500, 300, -100, 300, 500 } };

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
		ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
		ByteBuffer v = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
		switch (p.getInt(0)) {
		case 1: v.putShort((short) -1500).putShort((short) 1500); break; // level range
		case 2: v.putShort((short) 0); break; // a band's level
		case 3: v.putInt(CENTRE_FREQS[p.getInt(4)]); break; // a band's centre frequency
		case 7: v.putShort((short) PRESETS.length); break; // number of presets
		case 8: v.put(PRESETS[p.getInt(4)].getBytes()); break; // a preset's name
		default: return super.getDefaultParameter(param);
		}
		v.flip();
		return Optional.of(v);
	}

	@Implementation
	@Override
	protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
		if (ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0) == 6) { // current preset: its band levels
			short[] levels = PRESET_LEVELS[ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0)];
			for (int band = 0; band < levels.length; band++) {
				super.native_setParameter(8, ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putInt(2).putInt(band).array(),
						2, ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort(levels[band]).array());
			}
		}
		return super.native_setParameter(psize, param, vsize, value);
	}
}
