package dorrarix.android.cs.eq;

/**
 * One equalizer preset: band levels in millibels, and its source (0 manual, 1 user, 2 system).
 */
public class EQPreset {
	public String name;
	public String id;
	public short[] bandLevels;
	public int source;
	// the platform preset number of a system preset
	public short systemId;

	public EQPreset(String name, String id, short[] levels, int source) {
		this.name = name;
		this.id = id;
		this.bandLevels = levels;
		this.source = source;
	}

	public EQPreset copy() {
		EQPreset p = new EQPreset(name, id, bandLevels == null ? null : bandLevels.clone(), source);
		p.systemId = systemId;
		return p;
	}

	// spinner drop-down rows show the name
	@Override
	public String toString() {
		return name;
	}
}
