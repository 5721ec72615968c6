/*
 * Keeps one shared set of Android audio effects (equalizer, bass boost, virtualizer, preset
 * reverb) bound to the current playback audio session, and mirrors every setting into an EQModel.
 * Playback callbacks drive the life cycle. onPlay recreates the effects when the session id
 * changes, enables them if the saved on/off state is on, and replays the model's band and strength
 * values. onPause and onStop only disable the effects. The UI switches the feature with on and
 * off, which persist the state through InternalPrefsUtil, and its setters push levels to the live
 * effects while always updating the model.
 */
package dorrarix.android.cs.eq;

import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.util.Log;

import dorrarix.android.cs.data.InternalPrefsUtil;
import dorrarix.util.L;

import java.util.Date;

public class CSEqualizer {
    // minimum time in ms between two strength updates of an effect
    private static final int DELAY = 40;
    /**
     * Lazily created single instance shared by both getInstance overloads.
     */
    static private CSEqualizer mInstance = null;
    /**
     * Starts negative, so getInstance(Context) creates nothing until onPlay has stored a real id,
     * and onPlay updates it only while the equalizer is on.
     */
    static private int mAudioSessionId = -12345;

    private Equalizer mEq = null;
    /**
     * Boxed so isOn(Context) can tell a state not yet read (null) from false.
     */
    private Boolean mIsOn = null;
    private EQModel mModel = null;
    private BassBoost mBassBoost;
    private Virtualizer mVirtualizer;
    private PresetReverb mReverb;

    public CSEqualizer(Context ctx, int audioSessionId) {
        // read the saved on/off state
        mIsOn = InternalPrefsUtil.getEqState(ctx);
        // a temporary equalizer is needed to build the model
        mEq = new Equalizer(-100000, audioSessionId);
        mModel = new EQModel(ctx, mEq);
	// One entry per band, sized from the model and zeroed here.
	mLastBandSet = new long[mModel.getNumBands()];
	for (int bandIndex = 0 ; bandIndex < mModel.getNumBands() ; bandIndex++){
	    mLastBandSet[bandIndex] = 0;
	}
        // this needs to get reinstantiated later on when the real audio session id is used
        mEq.release();
        mEq = null;
    }

    /**
     * Creates the instance on the first call only, and later calls ignore the session id.
     * Construction failures are printed and swallowed, so the result can be null.
     */
    public static CSEqualizer getInstance(Context ctx, int audioSessionId) {
        try {
            if (mInstance == null) {
                mInstance = new CSEqualizer(ctx, audioSessionId);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return mInstance;
    }

    /**
     * Before onPlay has recorded a positive session id, and with no instance yet, this returns
     * null.
     */
    public static CSEqualizer getInstance(Context ctx) {
        try {
            if (mInstance == null && mAudioSessionId > 0) {
                mInstance = new CSEqualizer(ctx, mAudioSessionId);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return mInstance;
    }

    public EQModel getModel() {
        return mModel;
    }

    /**
     * Steps: drop effects bound to an old session, then create or release them according to the
     * on/off state, then replay the model through the setters, which touch effects only when they
     * exist and always write back to the model. Example: with effects built on session 3 and play
     * starting on session 7, all four are released and rebuilt on session 7.
     */
    public void onPlay(Context ctx, int audioSessionId) {
        try {
            // check to see if we have a new audio session
            // if so, we need to re-instantiate the equalizer object
            if (mAudioSessionId != audioSessionId) {
                if (mEq != null) {
                    mEq.release();
                    mEq = null;
                }
                if (mBassBoost != null) {
                    mBassBoost.release();
                    mBassBoost = null;
                }
                if (mVirtualizer != null) {
                    mVirtualizer.release();
                    mVirtualizer = null;
                }
                if (mReverb != null) {
                    mReverb.release();
                    mReverb = null;
                }
            }
            // if we're on, we need to assure our equalizer exists and is enabled
            // we apply the effects that are turned on
            if (isOn(ctx)) {
                mAudioSessionId = audioSessionId;
                if (mEq == null) {
                    mEq = new Equalizer(-100000, audioSessionId);
                }
                mEq.setEnabled(true);
                if (mBassBoost == null) {
                    mBassBoost = new BassBoost(-100000, audioSessionId);
                }
                // Bass boost, virtualizer and reverb are enabled only when the model holds a
                // nonzero value, so a stored zero leaves them created but off.
                if (mModel.getBassBoostLevel(ctx) > 0) {
                    mBassBoost.setEnabled(true);
                }
                if (mVirtualizer == null) {
                    mVirtualizer = new Virtualizer(-100000, audioSessionId);
                }
                if (mModel.getVirtualizerLevel(ctx)  > 0) {
                    mVirtualizer.setEnabled(true);
                }
                if (mReverb == null) {
                    mReverb = new PresetReverb(-10000, audioSessionId);
                }
                if (mModel.getReverbPreset(ctx) != 0) {
                    mReverb.setEnabled(true);
                }
            } else { // we release our media effects b/c the user shut us off
                if (mEq != null) {
                    mEq.release();
                    mEq = null;
                }
                if (mBassBoost != null) {
                    mBassBoost.release();
                    mBassBoost = null;
                }
                if (mVirtualizer != null) {
                    mVirtualizer.release();
                    mVirtualizer = null;
                }
                if (mReverb != null) {
                    mReverb.release();
                    mReverb = null;
                }
            }

            // re-adjust all the bands to our settings
            for (short index = 0; index < mModel.getNumBands(); index++) {
                setBandLevel(ctx, index, mModel.getBandLevel(index));
            }
            setBassBoostStrength(mModel.getBassBoostLevel(ctx));
            setVirtualizerStrength(mModel.getVirtualizerLevel(ctx));
            setReverbPreset(mModel.getReverbPreset(ctx));
        } catch (Exception e) {
            L.e("Exception at onPlay :%s", e);
        }
    }

    /**
     * Reads the persisted state once and caches it, and on and off keep the cache in step with the
     * preferences.
     */
    public boolean isOn(Context ctx) {
        if (mIsOn == null) {
            mIsOn = InternalPrefsUtil.getEqState(ctx);
        }
        return mIsOn;
    }

    /**
     * Only disables the effects and keeps them attached, so a following onPlay on the same session
     * re-enables them without recreating them; nothing happens while the equalizer is off.
     */
    public void onPause(Context ctx) {
        try {
            if (isOn(ctx)) {
                if (mEq != null)
                    mEq.setEnabled(false);
                if (mBassBoost != null)
                    mBassBoost.setEnabled(false);
                if (mVirtualizer != null)
                    mVirtualizer.setEnabled(false);
                if (mReverb != null)
                    mReverb.setEnabled(false);
            }
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }

    public void onStop(Context ctx) {
        onPause(ctx);
    }

    /**
     * Reads the cached flag without loading preferences, so it relies on the constructor or
     * isOn(Context) having set it.
     */
    public boolean isOn() {
        return mIsOn;
    }

    // allows the UI to indicate if the equalizer is on
    public void on(Context ctx, int audioSessionId, boolean isPlaying) {
        // Effects are rebuilt here only when audio is already playing and the equalizer was off;
        // otherwise the next onPlay picks up the new state.
        boolean wasOff = false;
        if (isPlaying && !mIsOn) {
            wasOff = true;
        }
        InternalPrefsUtil.saveEqState(ctx, true);
        mIsOn = true;
        if (wasOff) {
            onPlay(ctx, audioSessionId);
        }
    }

    // allows the UI to indicate if the equalizer is off
    public void off(Context ctx) {
        // Each effect is disabled before release, and the nulled references make later setters
        // skip the effects and touch only the model.
        if (mEq != null) {
            mEq.setEnabled(false);
            mEq.release();
            mEq = null;
        }
        if (mBassBoost != null) {
            mBassBoost.setEnabled(false);
            mBassBoost.release();
            mBassBoost = null;
        }
        if (mVirtualizer != null) {
            mVirtualizer.setEnabled(false);
            mVirtualizer.release();
            mVirtualizer = null;
        }
        if (mReverb != null) {
            mReverb.setEnabled(false);
            mReverb.release();
            mReverb = null;
        }
        InternalPrefsUtil.saveEqState(ctx, false);
        mIsOn = false;
    }

    public void onGUIOpen(Context ctx) {
    }

    public void onGUIClose(Context ctx) {
        mModel.save(ctx);
    }

    public void onGUIPause(Context ctx) {
        mModel.save(ctx);
    }

    /**
     * The effect is touched only when it exists and the equalizer is on, and it is re-enabled each
     * time; the model is updated in every case so the level is replayed by the next onPlay.
     */
    public void setBandLevel(Context ctx, short band, short level) {
        if (mEq != null) {
            if (isOn(ctx)) {
                mEq.setEnabled(true);
                mEq.setBandLevel(band, level);
                Log.d("cs", "setting band " + band + " level to " + level);
            }
        }
        // update the model
        mModel.setBandLevel(band, level);
    }

    /**
     * Copies a platform preset's band levels into the model. With a live equalizer the preset is
     * also applied at once; otherwise a disabled temporary equalizer on the given session is used
     * only to read the levels and is then released.
     */
    public void setSystemPreset(int audioSessionId, short presetId) {
        if (mEq != null) {
            mEq.usePreset(presetId);
            for (short i = 0; i < mEq.getNumberOfBands(); i++) {
                mModel.setBandLevel(i, mEq.getBandLevel(i));
            }
        } else { // we can use as last resort a temporary object
            Equalizer tmpEq = new Equalizer(-10000, audioSessionId);
            if (tmpEq != null) {
                tmpEq.setEnabled(false);
                tmpEq.usePreset(presetId);
                for (short i = 0; i < tmpEq.getNumberOfBands(); i++) {
                    mModel.setBandLevel(i, tmpEq.getBandLevel(i));
                }
                tmpEq.release();
            }
        }
    }

    /**
     * The model selects the preset and returns it, or null, in which case nothing changes. Presets
     * from other sources are applied band by band, indexing bandLevels by the model's band count.
     */
    public void setPreset(Context ctx, int audioSessionId, int presetIndex) {
	EQPreset preset = mModel.setPreset(ctx, presetIndex);
        if (preset != null) {
            // source 2 marks a system preset
            if (preset.source == 2) {
                setSystemPreset(audioSessionId, preset.systemId);
            } else {
                for (short i = 0; i < mModel.getNumBands(); i++) {
                    setBandLevel(ctx, i, preset.bandLevels[i]);
                }
            }
        }
    }

    /**
     * Copies element by element into the manual preset's own array, so the current preset must
     * have at least as many levels as the manual one; nothing is persisted until the model is
     * saved.
     */
    public void copyCurrentPresetToManual(Context ctx) {
    	EQPreset manualPreset = mModel.getManualPreset(ctx);
    	EQPreset currentPreset = mModel.getCurrentPreset(ctx);
    	for (int i = 0; i < manualPreset.bandLevels.length; ++i) {
    		manualPreset.bandLevels[i] = currentPreset.bandLevels[i];
    	}
    }

    /**
     * Time in ms of the last call that reached the bass boost effect, used for the DELAY throttle.
     */
    private long lastBassBoostSet = 0;
    /**
     * Calls arriving within DELAY ms of the last applied one skip the effect but still update the
     * model. Values above 1000 are capped when the effect is applied, e.g. 1500 becomes 1000, and
     * zero turns the effect off.
     */
    public void setBassBoostStrength(short level) {
	long now = new Date().getTime();
	if (mBassBoost != null && (now - lastBassBoostSet) > DELAY){
	    if (level > 1000)
		level = 1000;
	    mBassBoost.setEnabled(true);
	    mBassBoost.setStrength(level);
	    if (level == 0) {
		mBassBoost.setEnabled(false);
	    } else if (mIsOn) {
		mBassBoost.setEnabled(true);
	    }
            lastBassBoostSet = now;
            Log.d("cs", "BassBoost changed: " + level);
        }
        mModel.setBassBoostLevel(level);
    }

    private long lastVirtualizerSet = 0;
    /**
     * Same throttle and cap as setBassBoostStrength; e.g. a call 30 ms after the last applied one
     * changes only the model.
     */
    public void setVirtualizerStrength(short level) {
	long now = new Date().getTime();
	if (mVirtualizer != null && (now - lastVirtualizerSet) > DELAY) {
	    if (level > 1000)
		level = 1000;
	    mVirtualizer.setStrength(level);
	    if (level == 0){
		mVirtualizer.setEnabled(false);
	    }
	    else if (mIsOn) {
		mVirtualizer.setEnabled(true);
	    }
            lastVirtualizerSet = now;
            Log.d("cs", "Virtualizer changed: " + level);
        }
        mModel.setVirtualizerLevel(level);
    }

    /**
     * Not throttled; preset 0 disables the reverb and any other value enables it, and the model is
     * updated even when no reverb exists.
     */
    public void setReverbPreset(short preset) {
        if (mReverb != null) {
            mReverb.setPreset(preset);
            if (preset == 0)
        	mReverb.setEnabled(false);
            else
                mReverb.setEnabled(true);
        }
        mModel.setReverbPreset(preset);
    }

    /**
     * One long per equalizer band, allocated and zeroed in the constructor.
     */
    private long[] mLastBandSet;
}
