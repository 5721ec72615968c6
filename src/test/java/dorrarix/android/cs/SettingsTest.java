/*
 * Robolectric tests that the checkboxes of the newer PrefsActivity and the older Preferences
 * screen each save the value that PrefsUtil reads back, and that changing an options-menu shortcut
 * reaches the menus. READS ties each checkbox key to the PrefsUtil getter for that key, and
 * clickEach uses it to compare what each box shows with what the app reads. The shortcut tests
 * clear PrefsUtil's static dirty flags before choosing "genres", then check that the player menu
 * or the library menu gains the genres item. The older screen's test also checks that "refresh
 * library" rescans storage and closes the screen.
 */
package dorrarix.android.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import dorrarix.android.cs.activity.MainActivity;
import dorrarix.android.cs.activity.PrefsActivity;
import dorrarix.android.cs.data.PrefsUtil;
import dorrarix.cloudskipper.R;
import dorrarix.test.Host;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	Application app = RuntimeEnvironment.getApplication();

	/** Each checkbox of the settings and what the app reads for it. */
	static final Map<String, Predicate<Context>> READS = new LinkedHashMap<String, Predicate<Context>>();
	static {
		READS.put("fadeAudioPlayerControlsPref", PrefsUtil::getFadeAudioPlayerControls);
		READS.put("hapticFeedbackPref", PrefsUtil::getHapticFeedback);
		READS.put("defaultForHeadsetControlsPref", PrefsUtil::getDefaultForHeadsetControls);
		READS.put("showLockscreenPref", PrefsUtil::getShowLockscreen);
		READS.put("showLockOnlyWhenPlayingPref", PrefsUtil::getShowLockOnlyWhenPlaying);
		READS.put("use24HrPref", PrefsUtil::getUse24Hr);
		READS.put("lockScreenLongClickPref", PrefsUtil::getLockScreenLongClick);
		READS.put("sendCrashReportPref", PrefsUtil::getSendCrashReports);
		READS.put("addTwitterTagsPref", PrefsUtil::getAddTwitterTags);
		READS.put("followDorrarixPref", PrefsUtil::getFollowDorrarix);
		// handled only by the older screen's code
		READS.put("showTitleBarPref", PrefsUtil::getShowTitleBar);
		READS.put("showStatusBarPref", PrefsUtil::getShowStatus);
		READS.put("showMainVolPref", PrefsUtil::getShowMainVol);
		READS.put("showLockscreenVolPref", PrefsUtil::getShowLockscreenVol);
		READS.put("updatesNotificationPref", PrefsUtil::getUpdatesNotification);
		READS.put("updatesReminderPref", PrefsUtil::getUpdatesReminder);
	}

	/** Each box shows what the app reads, and each click is read back by the app. */
	static void clickEach(PreferenceActivity screen, int count) {
		for (String key : READS.keySet()) {
			// Stops after count keys in the map's insertion order; passing READS.size() checks
			// every box.
			if (count-- == 0) return;
			CheckBoxPreference box = (CheckBoxPreference) screen.findPreference(key);
			// Compares the box with the app's read three times, before any click and after each of
			// two clicks, so both states are checked and the box ends where it began.
			for (int i = 0; i < 3; i++) {
				if (i > 0)
					box.performClick(screen.getPreferenceScreen());
				assertEquals(key, box.isChecked(), READS.get(key).test(screen));
			}
		}
	}

	@Before
	public void install() {
		Host.install(app, new File("src/test/resources/music"));
	}

	/** Changes a shortcut the way its list's dialog does. */
	static void choose(PreferenceActivity screen, String key, String value) {
		ListPreference shortcut = (ListPreference) screen.findPreference(key);
		// Calls the preference's change listener and stores the value only when the listener
		// accepts it, as the list's own dialog would.
		if (shortcut.getOnPreferenceChangeListener().onPreferenceChange(shortcut, value))
			shortcut.setValue(value);
	}

	@Test
	public void newScreenSavesWhatTheAppReadsAndShortcutsReachAnOpenPlayer() {
		// Sets starting values for two boxes that clickEach later compares and toggles.
		PrefsUtil.saveLockScreenLongClick(app, true);
		PrefsUtil.saveShowLockOnlyWhenPlaying(app, false);
		AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
		RoboMenu menu = new RoboMenu();
		player.onCreateOptionsMenu(menu);
		// The player's menu was built before the settings opened; clearing the dirty flag means
		// any change to that menu must come from the shortcut chosen below.
		PrefsUtil.isAudioPlayerOptionsMenuDirty = false;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		EqTest.idle();
		main.findViewById(R.id.settings).performClick();
		PrefsActivity prefs = EqTest.next(main, PrefsActivity.class);
		clickEach(prefs, READS.size());

		choose(prefs, "optionMenuShortcut3Pref", "genres");
		// Preparing the open player's menu again must add the genres item chosen for shortcut 3.
		player.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(R.string.genres_title));
	}

	@Test
	public void oldScreenSavesWhatTheAppReadsAndShortcutsRebuildMenus() throws Exception {
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		clickEach(screen, READS.size());

		// Clears both dirty flags so the assertion below shows that choosing a shortcut sets them
		// again.
		PrefsUtil.isAudioPlayerOptionsMenuDirty = PrefsUtil.isLibraryOptionsMenuDirty = false;
		ListPreference shortcut = (ListPreference) screen.findPreference("optionMenuShortcut3Pref");
		assertEquals(PrefsUtil.getOptionsMenuShortcut3(app), shortcut.getValue());
		choose(screen, "optionMenuShortcut3Pref", "genres");
		assertEquals("genres", PrefsUtil.getOptionsMenuShortcut3(app));
		// The preference's title follows the chosen shortcut, showing the genres title string.
		assertEquals(app.getString(R.string.genres_title), shortcut.getTitle());
		assertTrue(PrefsUtil.isAudioPlayerOptionsMenuDirty && PrefsUtil.isLibraryOptionsMenuDirty);
		RoboMenu menu = new RoboMenu();
		// Rebuilds a fresh menu through SlideyNavigationManager, which must now hold the genres
		// item.
		dorrarix.android.cs.lists.SlideyNavigationManager.updateOptionsMenu(menu, app);
		assertNotNull(menu.findItem(R.string.genres_title));

		// "refresh library" has the media scanner find a new track and closes the screen
		File added = BrowseTest.newTrack();
		screen.findPreference("refreshLibraryPref").performClick(screen.getPreferenceScreen());
		assertTrue(BrowseTest.inLibrary(app, added));
		// The refresh preference also finishes the settings screen once the rescan is started.
		assertTrue(screen.isFinishing());
	}
}
