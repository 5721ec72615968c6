/*
 * Shows the app's settings screen from an XML resource and keeps each widget in step with the
 * values PrefsUtil stores. onCreate sets the orientation and points the screen at PrefsUtil's
 * preferences file. It then loads the XML, attaches the click and change listeners, and finally
 * lets updateValues copy the saved values onto the widgets. Most listeners store the new checkbox
 * state through a PrefsUtil setter; others start or stop a service, register media button
 * handling, open a web page or clear stored account data. Restoring defaults wipes the store, and
 * setDefaults then resets each widget to a PrefsUtil default constant.
 */
package dorrarix.android.cs.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.widget.Toast;

import dorrarix.android.cs.MediaButtonIntentReceiver;
import dorrarix.android.cs.data.InternalPrefsUtil;
import dorrarix.android.cs.data.PrefsUtil;
import dorrarix.android.cs.global.CSEnvironment;
import dorrarix.android.cs.global.CloudskipperConstants;
import dorrarix.android.cs.lockscreen.LockScreenService;
import dorrarix.android.cs.util.CloudskipperUtil;
import dorrarix.cloudskipper.R;

import com.facebook.android.Facebook;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Extends the platform PreferenceActivity, whose addPreferencesFromResource and findPreference
 * calls every method here relies on to reach widgets by their string keys.
 */
public class PrefsActivity extends PreferenceActivity {

	/**
	 * Holds this activity so the anonymous listeners can pass it as a Context; inside them a bare
	 * this would be the listener object, not the activity.
	 */
	protected Activity $activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		$activity = this;

		super.onCreate(savedInstanceState);

		initScreenRotation();

		// Must run before addListeners and updateValues: findPreference only finds keys once this
		// XML is loaded, and every lookup below is used without a null check.
		// The screen reads and writes the file PrefsUtil keeps the settings in.
		getPreferenceManager().setSharedPreferencesName(PrefsUtil.PREFS_NAME);
		addPreferencesFromResource(R.xml.preferences);

		// Listeners are attached before updateValues sets the checked states. setChecked does not
		// invoke click listeners, so loading the saved values does not repeat the save, service or
		// registration side effects.
		addListeners();
		updateValues();

	}

	/**
	 * Picks the requested orientation from the screen size bucket: only LARGE and XLARGE count, so
	 * SMALL, NORMAL and UNDEFINED screens all end up in portrait.
	 */
	protected void initScreenRotation() {
		// Masking with SCREENLAYOUT_SIZE_MASK keeps just the size bits, because screenLayout packs
		// other layout flags into the same int.
		boolean large = (getBaseContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
		boolean xlarge = (getBaseContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		if (large || xlarge) {
			// Tablets may rotate freely; phones stay in portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);

		// If the user has clicked on a preference screen, give its dialog this activity's background
		if (preference != null) {
			if (preference instanceof PreferenceScreen) {
				// A nested screen may have no dialog, so the check avoids dereferencing null.
				// newDrawable from the constant state gives the dialog its own Drawable copied
				// from this window's background rather than sharing one Drawable object between
				// two views.
				if (((PreferenceScreen) preference).getDialog() != null) {
					((PreferenceScreen) preference)
							.getDialog()
							.getWindow()
							.getDecorView()
							.setBackgroundDrawable(
									getWindow().getDecorView().getBackground().getConstantState().newDrawable());
				}
			}
		}
		// Returning false leaves the click unconsumed, so the framework goes on with its normal
		// handling of the preference.
		return false;
	}

	/**
	 * By the time a CheckBoxPreference click listener runs, the box has already toggled, so
	 * isChecked() gives the value the user just chose.
	 */
	protected void addListeners() {

		CheckBoxPreference fadeAudioPlayerControlsPref = (CheckBoxPreference) findPreference("fadeAudioPlayerControlsPref");
		fadeAudioPlayerControlsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference pref = (CheckBoxPreference) preference;
				PrefsUtil.saveFadeAudioPlayerControls($activity, pref.isChecked());
				// Returning true marks the click as handled, so it does not go on to
				// onPreferenceTreeClick.
				return true;
			}
		});
		CheckBoxPreference hapticFeedbackPref = (CheckBoxPreference) findPreference("hapticFeedbackPref");
		hapticFeedbackPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference pref = (CheckBoxPreference) preference;
				PrefsUtil.saveHapticFeedback($activity, pref.isChecked());
				return true;
			}
		});
		CheckBoxPreference defaultForHeadsetControlsPref = (CheckBoxPreference) findPreference("defaultForHeadsetControlsPref");
		defaultForHeadsetControlsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference pref = (CheckBoxPreference) preference;
				// Headset button handling is registered or released at once and the choice is then
				// stored, so the live registration and the saved flag agree.
				if (pref.isChecked()) {
					MediaButtonIntentReceiver.registerRemoteControl($activity);
				} else {
					MediaButtonIntentReceiver.unregisterRemoteControl($activity);
				}
				PrefsUtil.saveDefaultForHeadsetControls($activity, pref.isChecked());
				return true;
			}
		});
		CheckBoxPreference showLockscreenPref = (CheckBoxPreference) findPreference("showLockscreenPref");
		showLockscreenPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			// These fields are looked up once, when addListeners creates the listener, and are
			// reused on every click to enable or disable the dependent lock-screen options.
			CheckBoxPreference showLockOnlyWhenPlayingPref = (CheckBoxPreference) findPreference("showLockOnlyWhenPlayingPref");
			CheckBoxPreference use24HrPref = (CheckBoxPreference) findPreference("use24HrPref");
			CheckBoxPreference lockScreenLongClickPref = (CheckBoxPreference) findPreference("lockScreenLongClickPref");

			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference pref = (CheckBoxPreference) preference;
				PrefsUtil.saveShowLockscreen($activity, pref.isChecked());
				// Unchecking stops LockScreenService and checking starts it. The three dependent
				// checkboxes are then greyed out while the lock screen is off, which matches the
				// enabled state updateValues sets on load.
				if (pref.isChecked() == false) {
					$activity.stopService(new Intent($activity, LockScreenService.class));
				} else {
					$activity.startService(new Intent($activity, LockScreenService.class));
				}
				showLockOnlyWhenPlayingPref.setEnabled(pref.isChecked() == true);
				lockScreenLongClickPref.setEnabled(pref.isChecked() == true);
				use24HrPref.setEnabled(pref.isChecked() == true);
				return true;
			}
		});
		CheckBoxPreference showLockOnlyWhenPlayingPref = (CheckBoxPreference) findPreference("showLockOnlyWhenPlayingPref");
		showLockOnlyWhenPlayingPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference pref = (CheckBoxPreference) preference;
				PrefsUtil.saveShowLockOnlyWhenPlaying($activity, pref.isChecked());
				return true;
			}
		});
		CheckBoxPreference lockScreenLongClickPref = (CheckBoxPreference) findPreference("lockScreenLongClickPref");
		lockScreenLongClickPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference pref = (CheckBoxPreference) preference;
				PrefsUtil.saveLockScreenLongClick($activity, pref.isChecked());
				return true;
			}
		});
		CheckBoxPreference use24HrPref = (CheckBoxPreference) findPreference("use24HrPref");
		use24HrPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference pref = (CheckBoxPreference) preference;
				PrefsUtil.saveUse24Hr($activity, pref.isChecked());
				return true;
			}
		});

		// a changed menu shortcut is saved through PrefsUtil, which has the open options menus rebuilt
		for (int i = 1; i <= 5; i++) {
			// The loop variable is copied into a final local because an anonymous class can
			// capture only final values. n runs from 1 to 5, so the keys are
			// optionMenuShortcut1Pref through optionMenuShortcut5Pref.
			final int n = i;
			findPreference("optionMenuShortcut" + n + "Pref").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// newValue is cast to String, so these preferences must deliver string values.
					// Returning true lets the framework keep the new value as well.
					PrefsUtil.saveOptionsMenuShortcut($activity, n, (String) newValue);
					return true;
				}
			});
		}

		CheckBoxPreference sendCrashReportPref = (CheckBoxPreference) findPreference("sendCrashReportPref");
		sendCrashReportPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference pref = (CheckBoxPreference) preference;
				PrefsUtil.saveSendCrashReports($activity, pref.isChecked());
				return true;
			}
		});

		Preference webLinkPref = findPreference("webLinkPref");
		webLinkPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Each of the three link entries opens its URI constant with ACTION_VIEW and
				// finishes this activity, so leaving the opened page does not return to the
				// settings screen.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(CloudskipperConstants.DORRARIX_URI);
				startActivity(i);
				finish();
				return true;
			}
		});

		Preference tosPref = findPreference("tosPref");
		tosPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(CloudskipperConstants.DORRARIX_TOS_URI);
				startActivity(i);
				finish();
				return true;
			}
		});

		Preference privacyPref = findPreference("privacyPref");
		privacyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(CloudskipperConstants.DORRARIX_PRIVACY_URI);
				startActivity(i);
				finish();
				return true;
			}
		});

		Preference restoreDefaultsPref = findPreference("restoreDefaultsPref");
		restoreDefaultsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Clearing the store does not update widgets that are already shown, so
				// setDefaults must follow; without it the checkboxes would keep displaying the old
				// values.
				PrefsUtil.clear($activity);
				onContentChanged();
				setDefaults();
				Toast.makeText(getBaseContext(), "Preferences have been reset to defaults", Toast.LENGTH_LONG).show();
				return true;
			}
		});

		Preference clearFacebookPref = findPreference("clearFacebookPref");
		clearFacebookPref.setEnabled(true);
		clearFacebookPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

				// A new Facebook instance is built from the app key only to call logout. Its
				// exceptions are printed and ignored, so InternalPrefsUtil.clearFB below still
				// runs when logout fails.
				Facebook fb = new Facebook(CSEnvironment.getFbAppKey($activity));
				try {
					fb.logout($activity);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				InternalPrefsUtil.clearFB($activity);

				String message = "Your Facebook settings have been cleared.";
				Toast toastView = Toast.makeText($activity, message, Toast.LENGTH_SHORT);
				toastView.setGravity(Gravity.CENTER, 0, 0);
				toastView.show();

				// The activity closes after the toast, so the user returns to the previous screen.
				finish();
				return true;
			}
		});

		Preference clearTwitterPref = findPreference("clearTwitterPref");
		clearTwitterPref.setEnabled(true);
		clearTwitterPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Unlike the Facebook entry, no remote logout is attempted; only the locally kept
				// Twitter data is cleared before the activity finishes.
				InternalPrefsUtil.clearTwitter($activity);

				String message = "Your Twitter settings have been cleared.";
				Toast toastView = Toast.makeText($activity, message, Toast.LENGTH_SHORT);
				toastView.setGravity(Gravity.CENTER, 0, 0);
				toastView.show();

				finish();
				return true;
			}
		});
		CheckBoxPreference addTwitterTagsPref = (CheckBoxPreference) findPreference("addTwitterTagsPref");
		addTwitterTagsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference pref = (CheckBoxPreference) preference;
				PrefsUtil.saveAddTwitterTags($activity, pref.isChecked());
				return true;
			}
		});

		CheckBoxPreference followDorrarixPref = (CheckBoxPreference) findPreference("followDorrarixPref");
		followDorrarixPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference pref = (CheckBoxPreference) preference;
				PrefsUtil.saveFollowDorrarix($activity, pref.isChecked());
				return true;
			}
		});
	}

	/**
	 * Copies each stored value onto its widget. The three lock-screen options are enabled only
	 * while the saved showLockscreen flag is true, for example all greyed out when it is false.
	 */
	protected void updateValues() {

		CheckBoxPreference defaultForHeadsetControlsPref = (CheckBoxPreference) findPreference("defaultForHeadsetControlsPref");
		defaultForHeadsetControlsPref.setChecked(PrefsUtil.getDefaultForHeadsetControls(this));

		CheckBoxPreference hapticFeedbackPref = (CheckBoxPreference) findPreference("hapticFeedbackPref");
		hapticFeedbackPref.setChecked(PrefsUtil.getHapticFeedback(this));

		CheckBoxPreference fadeAudioPlayerControlsPref = (CheckBoxPreference) findPreference("fadeAudioPlayerControlsPref");
		fadeAudioPlayerControlsPref.setChecked(PrefsUtil.getFadeAudioPlayerControls(this));

		CheckBoxPreference showLockscreenPref = (CheckBoxPreference) findPreference("showLockscreenPref");
		showLockscreenPref.setChecked(PrefsUtil.getShowLockscreen(this));

		CheckBoxPreference showLockOnlyWhenPlayingPref = (CheckBoxPreference) findPreference("showLockOnlyWhenPlayingPref");
		showLockOnlyWhenPlayingPref.setChecked(PrefsUtil.getShowLockOnlyWhenPlaying(this));
		showLockOnlyWhenPlayingPref.setEnabled(PrefsUtil.getShowLockscreen(this));

		CheckBoxPreference lockScreenLongClickPref = (CheckBoxPreference) findPreference("lockScreenLongClickPref");
		lockScreenLongClickPref.setChecked(PrefsUtil.getLockScreenLongClick(this));
		lockScreenLongClickPref.setEnabled(PrefsUtil.getShowLockscreen(this));

		CheckBoxPreference use24HrPref = (CheckBoxPreference) findPreference("use24HrPref");
		use24HrPref.setChecked(PrefsUtil.getUse24Hr(this));
		use24HrPref.setEnabled(PrefsUtil.getShowLockscreen(this));

		CheckBoxPreference addTwitterTagsPref = (CheckBoxPreference) findPreference("addTwitterTagsPref");
		addTwitterTagsPref.setChecked(PrefsUtil.getAddTwitterTags(this));

		CheckBoxPreference followDorrarixPref = (CheckBoxPreference) findPreference("followDorrarixPref");
		followDorrarixPref.setChecked(PrefsUtil.getFollowDorrarix(this));

		String version = CloudskipperUtil.getAppVersion(this);
		// An empty version string is replaced with an error message for the version row's summary.
		if ("".equals(version))
			version = "Cannot load Version!";

		CheckBoxPreference sendCrashReportPref = (CheckBoxPreference) findPreference("sendCrashReportPref");
		sendCrashReportPref.setChecked(PrefsUtil.getSendCrashReports(this));

		Preference versionPref = findPreference("versionPref");
		versionPref.setSummary(version);

	}

	/**
	 * Reads only the PrefsUtil default constants, never the store, so the widgets end in the same
	 * states whatever was saved before the reset.
	 */
	protected void setDefaults() {

		CheckBoxPreference hasSdCardSlotPref = (CheckBoxPreference) findPreference("hasSdCardSlotPref");
		hasSdCardSlotPref.setChecked(PrefsUtil.hasSdCardSlotDefault);

		CheckBoxPreference defaultForHeadsetControlsPref = (CheckBoxPreference) findPreference("defaultForHeadsetControlsPref");
		defaultForHeadsetControlsPref.setChecked(PrefsUtil.defaultForHeadsetControlsDefault);

		CheckBoxPreference hapticFeedbackPref = (CheckBoxPreference) findPreference("hapticFeedbackPref");
		hapticFeedbackPref.setChecked(PrefsUtil.hapticFeedbackDefault);

		CheckBoxPreference fadeAudioPlayerControlsPref = (CheckBoxPreference) findPreference("fadeAudioPlayerControlsPref");
		fadeAudioPlayerControlsPref.setChecked(PrefsUtil.fadeAudioPlayerControlsDefault);

		CheckBoxPreference showLockscreenPref = (CheckBoxPreference) findPreference("showLockscreenPref");
		showLockscreenPref.setChecked(PrefsUtil.showLockscreenDefault);

		CheckBoxPreference showLockOnlyWhenPlayingPref = (CheckBoxPreference) findPreference("showLockOnlyWhenPlayingPref");
		showLockOnlyWhenPlayingPref.setChecked(PrefsUtil.showLockOnlyWhenPlayingDefault);
		// The lock-screen dependents are enabled according to showLockscreenDefault, mirroring the
		// rule updateValues applies to the saved flag.
		showLockOnlyWhenPlayingPref.setEnabled(PrefsUtil.showLockscreenDefault);

		CheckBoxPreference lockScreenLongClickPref = (CheckBoxPreference) findPreference("lockScreenLongClickPref");
		lockScreenLongClickPref.setChecked(PrefsUtil.lockScreenLongClickDefault);
		lockScreenLongClickPref.setEnabled(PrefsUtil.showLockscreenDefault);

		CheckBoxPreference use24HrPref = (CheckBoxPreference) findPreference("use24HrPref");
		use24HrPref.setChecked(PrefsUtil.use24HrDefault);
		use24HrPref.setEnabled(true);

		CheckBoxPreference addTwitterTagsPref = (CheckBoxPreference) findPreference("addTwitterTagsPref");
		addTwitterTagsPref.setChecked(PrefsUtil.addTwitterTagsDefault);

		CheckBoxPreference followDorrarixPref = (CheckBoxPreference) findPreference("followDorrarixPref");
		followDorrarixPref.setChecked(PrefsUtil.followDorrarixDefault);

		CheckBoxPreference sendCrashReportPref = (CheckBoxPreference) findPreference("sendCrashReportPref");
		sendCrashReportPref.setChecked(PrefsUtil.sendCrashReportDefault);
	}
}
