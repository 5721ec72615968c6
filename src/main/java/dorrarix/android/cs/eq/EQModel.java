/*
 * Built once from a live Equalizer: it copies the band count, level range and centre frequencies,
 * then lays out the preset list with manual at index 0, one entry per platform preset, and the
 * stored user presets last. mLevels holds the working band levels apart from any preset, and
 * setBandLevel writes through to the manual preset only while it is current. Setters change memory
 * only; save writes manual levels, current id, user presets and the three effect values back to
 * InternalPrefsUtil.
 */
package dorrarix.android.cs.eq;

import android.content.Context;
import android.media.audiofx.Equalizer;

import dorrarix.android.cs.data.InternalPrefsUtil;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The equalizer settings: the band layout of the platform equalizer, the live band levels, the
 * effect strengths and the presets (0 = manual, then system, then user), kept in InternalPrefsUtil.
 */
public class EQModel {
	private short mNumBands;
	private short mMinLevel;
	private short mMaxLevel;
	private int[] mCenterFreqs;
	private short[] mLevels;
	private ArrayList<EQPreset> mPresets = new ArrayList<EQPreset>();
	private int mCurrent;
	private short mBassBoost;
	private short mVirtualizer;
	private short mReverb;

	public EQModel(Context ctx, Equalizer eq) {
		mNumBands = eq.getNumberOfBands();
		short[] range = eq.getBandLevelRange();
		mMinLevel = range[0];
		mMaxLevel = range[1];
		mCenterFreqs = new int[mNumBands];
		for (short i = 0; i < mNumBands; i++)
			mCenterFreqs[i] = eq.getCenterFreq(i);

		short[] manual = InternalPrefsUtil.getEqManualPreset(ctx, mNumBands);
		// With no stored manual levels the manual preset starts flat at all zeros.
		mPresets.add(new EQPreset("Custom", "manual", manual != null ? manual : new short[mNumBands], 0));
		// a system preset's levels are read back from the equalizer
		for (short p = 0; p < eq.getNumberOfPresets(); p++) {
			// The levels are read by applying each preset in turn, so the equalizer is left on the
			// last platform preset once the loop ends.
			eq.usePreset(p);
			short[] levels = new short[mNumBands];
			for (short i = 0; i < mNumBands; i++)
				levels[i] = eq.getBandLevel(i);
			EQPreset preset = new EQPreset(eq.getPresetName(p), "system" + p, levels, 2);
			preset.systemId = p;
			mPresets.add(preset);
		}
		mPresets.addAll(InternalPrefsUtil.getEQUserPreset(ctx, mNumBands));
		// A stored id that matches no preset, such as a deleted one, gives -1 and falls back to
		// manual.
		mCurrent = Math.max(0, indexOf(InternalPrefsUtil.getEQCurrentPreset(ctx)));
		// A copy, so editing the working levels leaves the chosen preset's own array untouched.
		mLevels = mPresets.get(mCurrent).bandLevels.clone();
		mBassBoost = InternalPrefsUtil.getEQBassBoostLevel(ctx);
		mVirtualizer = InternalPrefsUtil.getEQVirtualizerLevel(ctx);
		mReverb = InternalPrefsUtil.getEQReverbPreset(ctx);
	}

	private int indexOf(String id) {
		for (int i = 0; i < mPresets.size(); i++)
			if (mPresets.get(i).id.equals(id))
				return i;
		return -1;
	}

	public short getNumBands() {
		return mNumBands;
	}

	public short getMinLevel() {
		return mMinLevel;
	}

	public short getMaxLevel() {
		return mMaxLevel;
	}

	// in milliHertz
	public int getCenterFreq(short band) {
		return mCenterFreqs[band];
	}

	public short getBandLevel(short band) {
		return mLevels[band];
	}

	// while the manual preset is current, it follows the bands
	public void setBandLevel(short band, short level) {
		mLevels[band] = level;
		if (mCurrent == 0)
			mPresets.get(0).bandLevels[band] = level;
	}

	public short getBassBoostLevel(Context ctx) {
		return mBassBoost;
	}

	public void setBassBoostLevel(short level) {
		mBassBoost = level;
	}

	public short getVirtualizerLevel(Context ctx) {
		return mVirtualizer;
	}

	public void setVirtualizerLevel(short level) {
		mVirtualizer = level;
	}

	public short getReverbPreset(Context ctx) {
		return mReverb;
	}

	public void setReverbPreset(short preset) {
		mReverb = preset;
	}

	public ArrayList<EQPreset> getPresets() {
		return mPresets;
	}

	public ArrayList<EQPreset> getEditMenuPresets() {
		ArrayList<EQPreset> user = new ArrayList<EQPreset>();
		for (EQPreset p : mPresets)
			if (p.source == 1)
				user.add(p);
		return user;
	}

	/**
	 * An out-of-range index returns null and keeps the current preset; the working band levels are
	 * not changed here.
	 */
	public EQPreset setPreset(Context ctx, int index) {
		if (index < 0 || index >= mPresets.size())
			return null;
		mCurrent = index;
		return mPresets.get(index);
	}

	public EQPreset getManualPreset(Context ctx) {
		return mPresets.get(0);
	}

	public EQPreset getCurrentPreset(Context ctx) {
		return mPresets.get(mCurrent);
	}

	public int getCurrentPresetIndex(Context ctx) {
		return mCurrent;
	}

	/**
	 * Adds a user preset holding the current band levels and makes it current. Returns its index.
	 */
	public int savePreset(Context ctx, String name) {
		// The id is a random UUID, so two presets may share a name but not an id.
		mPresets.add(new EQPreset(name, UUID.randomUUID().toString(), mLevels.clone(), 1));
		mCurrent = mPresets.size() - 1;
		save(ctx);
		return mCurrent;
	}

	public int rename(Context ctx, String id, String name) {
		int index = indexOf(id);
		if (index >= 0) {
			mPresets.get(index).name = name;
			save(ctx);
		}
		return index;
	}

	/**
	 * Returns the index to select afterwards: the current preset's, or manual's if it was deleted.
	 */
	public int delete(Context ctx, EQPreset preset) {
		EQPreset current = mPresets.get(mCurrent);
		mPresets.remove(indexOf(preset.id));
		// The current preset is found again by object, so indices shift: with current at 5,
		// deleting index 3 gives 4; deleting the current one itself gives -1, hence manual at 0.
		mCurrent = Math.max(0, mPresets.indexOf(current));
		save(ctx);
		return mCurrent;
	}

	public void save(Context ctx) {
		InternalPrefsUtil.saveEQManualPreset(ctx, mPresets.get(0).bandLevels);
		InternalPrefsUtil.saveEQCurrentPreset(ctx, mPresets.get(mCurrent).id);
		InternalPrefsUtil.saveEQUserPresets(ctx, mPresets);
		InternalPrefsUtil.saveEQBassBoostLevel(ctx, mBassBoost);
		InternalPrefsUtil.saveEQVirtualizerLevel(ctx, mVirtualizer);
		InternalPrefsUtil.saveEQReverbPreset(ctx, mReverb);
	}
}
