/*
 * Robolectric tests of the equalizer: the EQActivity screen acting on the playback service's audio
 * session, saving, renaming and deleting presets through their naming screens, EQModel's preset
 * order and saved settings, and trimming stored band levels to the number of bands. Before each
 * test the music fixture is installed and CSEqualizer's static state is cleared, so every test
 * builds its own equalizer. The helper next starts the activity that another activity recorded as
 * started, name fills in a naming screen and hands its result back to the equalizer screen, and
 * edit picks entries from the two dialogs behind the edit button.
 */
package dorrarix.android.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import dorrarix.android.cs.activity.MainActivity;
import dorrarix.android.cs.components.VerticalSeekBar;
import dorrarix.android.cs.data.InternalPrefsUtil;
import dorrarix.android.cs.eq.CSEqualizer;
import dorrarix.android.cs.eq.EQActivity;
import dorrarix.android.cs.eq.EQModel;
import dorrarix.android.cs.eq.EQPreset;
import dorrarix.android.cs.util.MusicUtils;
import dorrarix.android.cs.util.MusicUtilsTest;
import dorrarix.cloudskipper.R;
import dorrarix.test.Host;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EqTest {

	/**
	 * The Robolectric application, shared by the model tests and by the preference reads and
	 * writes.
	 */
	Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void install() {
		Host.install(ctx, new File("src/test/resources/music"));
		resetEq();
	}

	static void resetEq() {
		// Resets CSEqualizer's cached instance and stored session id through reflection, because
		// static fields would otherwise carry one test's equalizer into the next.
		ReflectionHelpers.setStaticField(CSEqualizer.class, "mInstance", null);
		ReflectionHelpers.setStaticField(CSEqualizer.class, "mAudioSessionId", -12345);
	}

	static void idle() {
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	/** Starts the activity that the given one last started, with its intent. */
	static <T extends Activity> T next(Activity from, Class<T> c) {
		// Takes the oldest start that from recorded and checks it names c before building c with
		// that very intent, so its extras reach the new activity.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(c, i).setup().get();
		idle();
		return a;
	}

	/** Drags the bar to the given fraction of its height from the top. */
	static void drag(View bar, float fromTop) {
		long t = SystemClock.uptimeMillis();
		// Only a down event is sent, at y = height times fromTop; in the tests below, 0 (the top)
		// sets band 0 to 1500 and 1 (the bottom) sets it to -1500.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, bar.getHeight() * fromTop, 0));
		idle();
	}

	/** Names a preset in the save or rename screen that eq started, and hands back its result. */
	static void name(EQActivity eq, Class<? extends Activity> c, String name) throws Exception {
		Activity a = next(eq, c);
		((EditText) a.findViewById(R.id.presetName)).setText(name);
		a.findViewById(R.id.saveBtn).performClick();
		// Robolectric does not pass results between activities by itself, so the request intent eq
		// recorded and the naming screen's result code and data are delivered back to eq by hand.
		shadowOf(eq).receiveResult(shadowOf(eq).getNextStartedActivityForResult().intent,
				shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		Thread.sleep(100); // a rename reselects the preset after 50 ms
		idle();
	}

	static void edit(EQActivity eq, int item) {
		eq.findViewById(R.id.editBtn).performClick();
		// Picks entry 0 of the first dialog the edit button opens, then the given entry of the
		// dialog after it; the test uses 0 to rename and 1 to delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	@Test
	public void equalizerScreenActsOnThePlayingSession() throws Exception {
		MusicUtilsTest.playAlbum("Morning Light", 0);
		IMediaPlaybackService s = MusicUtils.sService;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		main.findViewById(R.id.eq).performClick();
		EQActivity eq = next(main, EQActivity.class);
		eq.findViewById(R.id.onSwitch).performClick();
		// the effects in use are the equalizer's, made on the service's session
		assertEquals(s.getAudioSessionId(), (int) ReflectionHelpers.getStaticField(CSEqualizer.class, "mAudioSessionId"));
		Equalizer fx = ReflectionHelpers.getField(CSEqualizer.getInstance(ctx), "mEq");
		assertTrue(fx.getEnabled());

		// the bands show their centre frequencies, and a system preset sets its levels
		ViewGroup bands = (ViewGroup) eq.findViewById(R.id.bands);
		assertEquals("3.6K", ((TextView) bands.getChildAt(3).findViewById(R.id.text)).getText().toString());
		Spinner presets = (Spinner) eq.findViewById(R.id.eqPresetsSpinner);
		// Presets are ordered manual, then system, then user, so position 2 is a system preset;
		// picking it sets band 2 to -100.
		presets.setSelection(2);
		idle();
		assertEquals(-100, fx.getBandLevel((short) 2));

		View band0 = bands.getChildAt(0).findViewById(R.id.bar);
		drag(band0, 0);
		assertEquals(1500, fx.getBandLevel((short) 0));

		// save, then move the band away from the saved preset and choose it again
		eq.findViewById(R.id.saveBtn).performClick();
		name(eq, dorrarix.android.cs.eq.SavePreset.class, "Mine");
		assertEquals("Mine", ((EQPreset) presets.getSelectedItem()).name);
		drag(band0, 1);
		// Moving a band after choosing a saved preset switches the spinner back to position 0, the
		// manual preset.
		assertEquals(0, presets.getSelectedItemPosition());
		assertEquals(-1500, fx.getBandLevel((short) 0));
		// "Mine" sits at position 3, the first user slot, and choosing it again puts band 0 back
		// to its saved 1500.
		presets.setSelection(3);
		idle();
		assertEquals(1500, fx.getBandLevel((short) 0));

		edit(eq, 0);
		name(eq, dorrarix.android.cs.eq.RenamePreset.class, "Ours");
		assertEquals("Ours", ((EQPreset) presets.getItemAtPosition(3)).name);

		edit(eq, 1);
		// After the delete, only the manual preset and the system presets remain, so the edit
		// button finds no user preset and shows a toast instead.
		assertEquals(3, CSEqualizer.getInstance(ctx).getModel().getPresets().size());
		eq.findViewById(R.id.editBtn).performClick();
		assertEquals(ctx.getString(R.string.no_user_presets), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPresetSavedWhileTheScreenIsMadeAnewShowsOnceTheServiceReconnects() throws Exception {
		MusicUtilsTest.playAlbum("Morning Light", 0);
		ActivityController<EQActivity> c = Robolectric.buildActivity(EQActivity.class).setup();
		idle();
		c.get().findViewById(R.id.saveBtn).performClick();
		Activity a = next(c.get(), dorrarix.android.cs.eq.SavePreset.class);
		((EditText) a.findViewById(R.id.presetName)).setText("Turned");
		a.findViewById(R.id.saveBtn).performClick();
		// the screen is made anew (dark mode turns on) while the save screen is open; its result
		// comes before the service binds again
		Configuration dark = new Configuration(ctx.getResources().getConfiguration());
		// Switching to night mode is a configuration change that the activity does not handle, so
		// the controller recreates it and get() returns the new EQActivity.
		dark.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
		EQActivity eq = c.configurationChange(dark).get();
		// The save screen's result reaches the new instance before its service connection is back,
		// and the preset must still show once idling lets the service reconnect.
		shadowOf(eq).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		idle();
		assertEquals("Turned", ((EQPreset) ((Spinner) eq.findViewById(R.id.eqPresetsSpinner)).getSelectedItem()).name);
	}

	@Test
	public void presetsAreManualThenSystemThenUser() {
		// Builds the model on a real framework Equalizer with priority 0 and session 1, with no
		// activity or service involved.
		EQModel m = new EQModel(ctx, new Equalizer(0, 1));
		assertEquals("Rock", m.getPresets().get(2).name);
		// savePreset returns the new preset's index: the first user preset goes to 3, after the
		// manual preset and the system presets, and the next to 4.
		assertEquals(3, m.savePreset(ctx, "a"));
		assertEquals(4, m.savePreset(ctx, "b"));
		assertEquals(2, m.getEditMenuPresets().size());
		// deleting another preset keeps the current one selected; deleting the current selects manual
		assertEquals(3, m.delete(ctx, m.getPresets().get(3)));
		assertEquals("b", m.getCurrentPreset(ctx).name);
		assertEquals(0, m.delete(ctx, m.getCurrentPreset(ctx)));
	}

	@Test
	public void modelKeepsItsSettings() {
		EQModel m = new EQModel(ctx, new Equalizer(0, 1));
		m.setBandLevel((short) 1, (short) 300);
		m.setBassBoostLevel((short) 500);
		m.setReverbPreset((short) 4);
		m.savePreset(ctx, "kept");
		// Leaves the user preset for the manual one before changing band 1 again, so the manual
		// preset and the saved preset end up with different levels.
		m.setPreset(ctx, 0);
		m.setBandLevel((short) 1, (short) -200);
		m.save(ctx);

		// A second model built from preferences alone must read back the current index, the manual
		// level, the user preset's levels, bass boost and reverb.
		EQModel n = new EQModel(ctx, new Equalizer(0, 1));
		assertEquals(0, n.getCurrentPresetIndex(ctx));
		assertEquals(-200, n.getBandLevel((short) 1));
		assertEquals(300, n.getPresets().get(3).bandLevels[1]);
		assertEquals(500, n.getBassBoostLevel(ctx));
		assertEquals(4, n.getReverbPreset(ctx));
		n.setPreset(ctx, 3);
		n.save(ctx);
		// Saving after choosing index 3 makes "kept" the current preset that a third model reads.
		assertEquals("kept", new EQModel(ctx, new Equalizer(0, 1)).getCurrentPreset(ctx).name);
	}

	@Test
	public void savedLevelsFitTheBandsThereAreNow() {
		InternalPrefsUtil.putString(ctx, "eqCustomPreset", "1,2,3,4,5,6");
		// Six stored manual levels read back for five bands keep only the first five.
		assertArrayEquals(new short[] { 1, 2, 3, 4, 5 }, InternalPrefsUtil.getEqManualPreset(ctx, (short) 5));
		InternalPrefsUtil.putString(ctx, "eqUserPresets", "u|six|1,2,3,4,5,6\n");
		// A stored user preset with six levels also comes back with five, one level per band.
		assertEquals(5, InternalPrefsUtil.getEQUserPreset(ctx, 5).get(0).bandLevels.length);
	}
}
