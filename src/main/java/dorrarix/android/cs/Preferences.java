/*
 * Builds the app's settings screen on top of the shared-preferences file named by
 * PrefsUtil.PREFS_NAME, then brings the widgets in line with stored values and attaches a listener
 * to nearly every entry. onCreate runs in a fixed order: inflate the XML, run updateValues, then
 * addListeners, because both later steps look widgets up by key. Checkbox click listeners copy the
 * new checked state into PrefsUtil or InternalPrefsUtil, and some also start or stop
 * LockScreenService or register the media-button receiver. The five shortcut lists save the chosen
 * value and call updateValues again so their titles follow the selection. Restore-defaults clears
 * storage and then calls setDefaults to reset what the widgets show.
 */
package dorrarix.android.cs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.widget.Toast;

import dorrarix.android.cs.data.InternalPrefsUtil;
import dorrarix.android.cs.data.PrefsUtil;
import dorrarix.android.cs.global.CSEnvironment;
import dorrarix.android.cs.lockscreen.LockScreenService;
import dorrarix.android.cs.util.AnalyticsUtil;
import dorrarix.android.cs.util.Util;
import dorrarix.cloudskipper.R;
import dorrarix.util.Version;

import com.facebook.android.Facebook;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * All of its listeners run on the UI thread. They reach the activity either through $activity or
 * through Preferences.this, and the two refer to the same object.
 */
public class Preferences extends PreferenceActivity {

    /**
     * Set to this as the first step of onCreate, before any listener exists, so the anonymous
     * listeners can pass the activity as a Context. Nothing in this class reassigns it.
     */
    protected Activity $activity;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        $activity = this;
        super.onCreate(savedInstanceState);

        // lock orientation on pre-Honeycomb devices
        if (!Version.isHoneycomb()) {

            // Portrait is pinned only when Version.isHoneycomb reports false. On other versions
            // the requested orientation is left alone.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // This must run before updateValues and addListeners. findPreference returns null for any
        // key not yet inflated, and the casts and calls below would then fail.
        // The screen reads and writes the file PrefsUtil keeps the settings in.
        getPreferenceManager().setSharedPreferencesName(PrefsUtil.PREFS_NAME);
        // After inflation, each widget starts from what the named file holds. The derived parts,
        // which are enabled states, titles and the version summary, are then set by updateValues.
        addPreferencesFromResource(R.xml.preferences);

        AnalyticsUtil.initBugSense(this);
        // Runs before addListeners, so none of the listeners exist yet while the widgets are being
        // synced.
        updateValues();

        // interactivity
        addListeners();
    }

    /**
     * Sets the enabled state of three lock-screen sub-options, the version summary and the five
     * shortcut lists. It runs once from onCreate and again after every shortcut change. It does
     * not touch showLockOnlyWhenPlayingPref's enabled state; addListeners sets that from the
     * master checkbox.
     */
    protected void updateValues() {
        final CheckBoxPreference showLockscreenVolPref = (CheckBoxPreference) this
                .findPreference("showLockscreenVolPref");
        // The three dependent checkboxes follow the stored lock-screen flag read from PrefsUtil.
        // Afterwards, the showLockscreenPref click listener keeps them in step as the user toggles
        // it.
        showLockscreenVolPref.setEnabled(PrefsUtil.getShowLockscreen(this));

        final CheckBoxPreference lockScreenLongClickPref = (CheckBoxPreference) this
                .findPreference("lockScreenLongClickPref");
        lockScreenLongClickPref.setEnabled(PrefsUtil.getShowLockscreen(this));

        final CheckBoxPreference use24HrPref = (CheckBoxPreference) this
                .findPreference("use24HrPref");
        use24HrPref.setEnabled(PrefsUtil.getShowLockscreen(this));

        // An empty result from Util.getAppVersion is replaced with a fixed message, so the version
        // summary is never blank.
        String strVersion = Util.getAppVersion(this);
        if("".equals(strVersion)) {
            strVersion = "Cannot load Version!";
        }

        // This is a plain Preference, not a checkbox, so no cast is needed. Only its summary is
        // changed.
        final Preference versionPref = this.findPreference("versionPref");
        versionPref.setSummary(strVersion);

        final ListPreference optionMenuShortcut1Pref = (ListPreference) this
                .findPreference("optionMenuShortcut1Pref");
        // The title is read back after setValue so it shows the label for the value just set. For
        // example, if the stored value equals the third entry value, the title becomes the third
        // entry label. If the stored value matches no entry value, getEntry returns null and the
        // title is cleared.
        optionMenuShortcut1Pref.setValue(PrefsUtil.getOptionsMenuShortcut1(this));
        optionMenuShortcut1Pref.setTitle(optionMenuShortcut1Pref.getEntry());

        final ListPreference optionMenuShortcut2Pref = (ListPreference) this
                .findPreference("optionMenuShortcut2Pref");
        // Same value-then-title order as the first shortcut, so this title also follows the stored
        // choice.
        optionMenuShortcut2Pref.setValue(PrefsUtil.getOptionsMenuShortcut2(this));
        optionMenuShortcut2Pref.setTitle(optionMenuShortcut2Pref.getEntry());

        final ListPreference optionMenuShortcut3Pref = (ListPreference) this
                .findPreference("optionMenuShortcut3Pref");
        optionMenuShortcut3Pref.setValue(PrefsUtil.getOptionsMenuShortcut3(this));
        optionMenuShortcut3Pref.setTitle(optionMenuShortcut3Pref.getEntry());

        final ListPreference optionMenuShortcut4Pref = (ListPreference) this
                .findPreference("optionMenuShortcut4Pref");
        optionMenuShortcut4Pref.setValue(PrefsUtil.getOptionsMenuShortcut4(this));
        optionMenuShortcut4Pref.setTitle(optionMenuShortcut4Pref.getEntry());

        final ListPreference optionMenuShortcut5Pref = (ListPreference) this
                .findPreference("optionMenuShortcut5Pref");
        optionMenuShortcut5Pref.setValue(PrefsUtil.getOptionsMenuShortcut5(this));
        optionMenuShortcut5Pref.setTitle(optionMenuShortcut5Pref.getEntry());
    }

    /**
     * Called only from the restore-defaults listener, right after PrefsUtil.clear. It changes what
     * each widget shows. Checkboxes take the constants held in PrefsUtil, while the shortcut lists
     * reread PrefsUtil's getters against the just-cleared file.
     */
    protected void setDefaults() {
        final CheckBoxPreference showLogoPref = (CheckBoxPreference) this
                .findPreference("showLogoPref");
        showLogoPref.setChecked(PrefsUtil.showLogoDefault);

        final ListPreference optionMenuShortcut1Pref = (ListPreference) this
                .findPreference("optionMenuShortcut1Pref");
        // Shortcut lists are reset through the getters rather than through constants. Their reset
        // value is therefore whatever PrefsUtil returns once the file has been cleared, and the
        // title is refreshed from that value.
        optionMenuShortcut1Pref.setValue(PrefsUtil.getOptionsMenuShortcut1(this));
        optionMenuShortcut1Pref.setTitle(optionMenuShortcut1Pref.getEntry());

        final ListPreference optionMenuShortcut2Pref = (ListPreference) this
                .findPreference("optionMenuShortcut2Pref");
        optionMenuShortcut2Pref.setValue(PrefsUtil.getOptionsMenuShortcut2(this));
        optionMenuShortcut2Pref.setTitle(optionMenuShortcut2Pref.getEntry());

        final ListPreference optionMenuShortcut3Pref = (ListPreference) this
                .findPreference("optionMenuShortcut3Pref");
        optionMenuShortcut3Pref.setValue(PrefsUtil.getOptionsMenuShortcut3(this));
        optionMenuShortcut3Pref.setTitle(optionMenuShortcut3Pref.getEntry());

        final ListPreference optionMenuShortcut4Pref = (ListPreference) this
                .findPreference("optionMenuShortcut4Pref");
        optionMenuShortcut4Pref.setValue(PrefsUtil.getOptionsMenuShortcut4(this));
        optionMenuShortcut4Pref.setTitle(optionMenuShortcut4Pref.getEntry());

        final ListPreference optionMenuShortcut5Pref = (ListPreference) this
                .findPreference("optionMenuShortcut5Pref");
        optionMenuShortcut5Pref.setValue(PrefsUtil.getOptionsMenuShortcut5(this));
        optionMenuShortcut5Pref.setTitle(optionMenuShortcut5Pref.getEntry());

        final CheckBoxPreference defaultForHeadsetControlsPref = (CheckBoxPreference) this
                .findPreference("defaultForHeadsetControlsPref");
        // Only the checkbox is reset here. Unlike the click listener for this box, this path does
        // not register or unregister the media-button receiver.
        defaultForHeadsetControlsPref.setChecked(PrefsUtil.defaultForHeadsetControlsDefault);

        final CheckBoxPreference hapticFeedbackPref = (CheckBoxPreference) this
                .findPreference("hapticFeedbackPref");
        hapticFeedbackPref.setChecked(PrefsUtil.hapticFeedbackDefault);

        final CheckBoxPreference showMainVolPref = (CheckBoxPreference) this
                .findPreference("showMainVolPref");
        showMainVolPref.setChecked(PrefsUtil.showMainVolDefault);

        final CheckBoxPreference showTitleBarPref = (CheckBoxPreference) this
                .findPreference("showTitleBarPref");
        showTitleBarPref.setChecked(PrefsUtil.showTitleBarDefault);

        final CheckBoxPreference showStatusBarPref = (CheckBoxPreference) this
                .findPreference("showStatusBarPref");
        showStatusBarPref.setChecked(PrefsUtil.showStatusBarDefault);

        final CheckBoxPreference fadeAudioPlayerControlsPref = (CheckBoxPreference) this
                .findPreference("fadeAudioPlayerControlsPref");
        fadeAudioPlayerControlsPref.setChecked(PrefsUtil.fadeAudioPlayerControlsDefault);

        final CheckBoxPreference showLockscreenPref = (CheckBoxPreference) this
                .findPreference("showLockscreenPref");
        // Like the headset box, only the checked state changes here. LockScreenService is not
        // started or stopped by this reset.
        showLockscreenPref.setChecked(PrefsUtil.showLockscreenDefault);

        final CheckBoxPreference showLockOnlyWhenPlayingPref = (CheckBoxPreference) this
                .findPreference("showLockOnlyWhenPlayingPref");
        showLockOnlyWhenPlayingPref.setChecked(PrefsUtil.showLockOnlyWhenPlayingDefault);
        // The four lock-screen sub-options are re-enabled explicitly. An earlier click on the
        // master checkbox may have disabled them, and changing their checked state alone does not
        // enable them again.
        showLockOnlyWhenPlayingPref.setEnabled(true);

        final CheckBoxPreference showLockscreenVolPref = (CheckBoxPreference) this
                .findPreference("showLockscreenVolPref");
        showLockscreenVolPref.setChecked(PrefsUtil.showLockscreenVolDefault);
        showLockscreenVolPref.setEnabled(true);

        final CheckBoxPreference use24HrPref = (CheckBoxPreference) this
                .findPreference("use24HrPref");
        use24HrPref.setChecked(PrefsUtil.use24HrDefault);
        use24HrPref.setEnabled(true);

        final CheckBoxPreference lockScreenLongClickPref = (CheckBoxPreference) this
                .findPreference("lockScreenLongClickPref");
        lockScreenLongClickPref.setChecked(PrefsUtil.lockScreenLongClickDefault);
        lockScreenLongClickPref.setEnabled(true);

        // twitter preferences
        final CheckBoxPreference addTwitterTagsPref = (CheckBoxPreference) this
                .findPreference("addTwitterTagsPref");
        // Defaults for the social-sharing options, the crash-report flag and the two update
        // options follow, each taken from its PrefsUtil constant.
        addTwitterTagsPref.setChecked(PrefsUtil.addTwitterTagsDefault);

        final CheckBoxPreference followDorrarixPref = (CheckBoxPreference) this
                .findPreference("followDorrarixPref");
        followDorrarixPref.setChecked(PrefsUtil.followDorrarixDefault);

        final CheckBoxPreference sendCrashReportPref = (CheckBoxPreference) this
                .findPreference("sendCrashReportPref");
        sendCrashReportPref.setChecked(PrefsUtil.sendCrashReportDefault);

        final CheckBoxPreference updatesNotificationPref = (CheckBoxPreference) this
                .findPreference("updatesNotificationPref");
        updatesNotificationPref.setChecked(PrefsUtil.updatesNotificationDefault);

        final CheckBoxPreference updatesReminderPref = (CheckBoxPreference) this
                .findPreference("updatesReminderPref");
        updatesReminderPref.setChecked(PrefsUtil.updatesReminderDefault);
    }

    /**
     * Wires click listeners to the checkboxes and buttons, and change listeners to the shortcut
     * lists. A checkbox toggles itself before its click listener is called, so isChecked already
     * returns the new state that gets saved. Every listener returns true.
     */
    protected void addListeners() {
        /**
         * Player Settings
          */
        final CheckBoxPreference showTitleBarPref = (CheckBoxPreference) this
                .findPreference("showTitleBarPref");
        showTitleBarPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final CheckBoxPreference pref = (CheckBoxPreference) preference;
                // Saved through $activity as the Context. The checkbox cast holds because this
                // listener is attached only to showTitleBarPref.
                PrefsUtil.saveShowTitleBar($activity, pref.isChecked());
                return true;
            }
        });

        final CheckBoxPreference showLogoPref = (CheckBoxPreference) this
                .findPreference("showLogoPref");
        showLogoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final CheckBoxPreference pref = (CheckBoxPreference) preference;
                PrefsUtil.saveShowLogo($activity, pref.isChecked());
                return true;
            }
        });

        // A plain button-style entry: it stores nothing itself and only triggers an action.
        final Preference refreshLibraryPref = this.findPreference("refreshLibraryPref");
        refreshLibraryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // Asks the media scanner to rescan the whole external storage tree. The screen then
                // closes, so the toast is the only feedback the user gets.
                MediaScannerConnection.scanFile(Preferences.this,
                        new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() }, null, null);

                // The toast is shown and the screen is closed right away.
                Util.makeToast($activity, R.string.refreshing_library, Toast.LENGTH_LONG);
                Preferences.this.finish();
                return true;
            }
        });

        final ListPreference optionMenuShortcut1Pref = (ListPreference) this
                .findPreference("optionMenuShortcut1Pref");
        optionMenuShortcut1Pref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference,
                            final Object newValue) {
                        // ListPreference passes its entry value as a String, which allows the
                        // cast. The value is saved first, then updateValues rereads every shortcut
                        // from PrefsUtil. The widget applies newValue itself only after this
                        // returns true, so reading from PrefsUtil rather than from the widget is
                        // what makes the title match the new choice at once.
                        final String val = (String) newValue;

                        PrefsUtil.saveOptionsMenuShortcut1(Preferences.this.getApplicationContext(),
                                val);
                        updateValues();

                        return true;
                    }
                });

        final ListPreference optionMenuShortcut2Pref = (ListPreference) this
                .findPreference("optionMenuShortcut2Pref");
        optionMenuShortcut2Pref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference,
                            final Object newValue) {
                        final String val = (String) newValue;

                        PrefsUtil.saveOptionsMenuShortcut2(Preferences.this.getApplicationContext(),
                                val);
                        // Same flow as the first shortcut: save through the application context,
                        // then refresh all shortcut titles.
                        updateValues();

                        return true;
                    }
                });

        final ListPreference optionMenuShortcut3Pref = (ListPreference) this
                .findPreference("optionMenuShortcut3Pref");
        optionMenuShortcut3Pref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference,
                            final Object newValue) {
                        final String val = (String) newValue;

                        PrefsUtil.saveOptionsMenuShortcut3(Preferences.this.getApplicationContext(),
                                val);
                        // The third slot works the same way. updateValues resets all five lists,
                        // not only this one.
                        updateValues();

                        return true;
                    }
                });

        final ListPreference optionMenuShortcut4Pref = (ListPreference) this
                .findPreference("optionMenuShortcut4Pref");
        optionMenuShortcut4Pref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference,
                            final Object newValue) {
                        final String val = (String) newValue;

                        PrefsUtil.saveOptionsMenuShortcut4(Preferences.this.getApplicationContext(),
                                val);
                        // The fourth slot has the same save-then-refresh steps.
                        updateValues();

                        return true;
                    }
                });

        final ListPreference optionMenuShortcut5Pref = (ListPreference) this
                .findPreference("optionMenuShortcut5Pref");
        optionMenuShortcut5Pref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference,
                            final Object newValue) {
                        final String val = (String) newValue;

                        PrefsUtil.saveOptionsMenuShortcut5(Preferences.this.getApplicationContext(),
                                val);
                        // The fifth slot has the same save-then-refresh steps.
                        updateValues();

                        return true;
                    }
                });

        final CheckBoxPreference showStatusBarPref = (CheckBoxPreference) this
                .findPreference("showStatusBarPref");
        showStatusBarPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final CheckBoxPreference pref = (CheckBoxPreference) preference;
                // Saved through PrefsUtil.saveShowStatus. The key on the widget is
                // showStatusBarPref.
                PrefsUtil.saveShowStatus($activity, pref.isChecked());
                return true;
            }
        });

        final CheckBoxPreference showMainVolPref = (CheckBoxPreference) this
                .findPreference("showMainVolPref");
        showMainVolPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final CheckBoxPreference pref = (CheckBoxPreference) preference;
                PrefsUtil.saveShowMainVol($activity, pref.isChecked());
                return true;
            }
        });

        final CheckBoxPreference fadeAudioPlayerControlsPref = (CheckBoxPreference) this
                .findPreference("fadeAudioPlayerControlsPref");
        fadeAudioPlayerControlsPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        final CheckBoxPreference pref = (CheckBoxPreference) preference;
                        // Stores the fade option. Nothing else on this screen changes in response.
                        PrefsUtil.saveFadeAudioPlayerControls($activity, pref.isChecked());
                        return true;
                    }
                });

        final CheckBoxPreference hapticFeedbackPref = (CheckBoxPreference) this
                .findPreference("hapticFeedbackPref");
        hapticFeedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final CheckBoxPreference pref = (CheckBoxPreference) preference;
                PrefsUtil.saveHapticFeedback($activity, pref.isChecked());
                return true;
            }
        });

        final CheckBoxPreference defaultForHeadsetControlsPref = (CheckBoxPreference) this
                .findPreference("defaultForHeadsetControlsPref");
        defaultForHeadsetControlsPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        final CheckBoxPreference pref = (CheckBoxPreference) preference;

                        // Registration follows the new checked state at once, and the preference
                        // is saved after that. Checked calls registerRemoteControl; unchecked
                        // calls unregisterRemoteControl.
                        if (pref.isChecked()) {
                            MediaButtonIntentReceiver.registerRemoteControl($activity);
                        } else {
                            MediaButtonIntentReceiver.unregisterRemoteControl($activity);
                        }
                        PrefsUtil.saveDefaultForHeadsetControls($activity, pref.isChecked());

                        return true;
                    }
                });

        final CheckBoxPreference showLockscreenPref = (CheckBoxPreference) this
                .findPreference("showLockscreenPref");
        showLockscreenPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            // These four fields are looked up once, when the listener object is built inside
            // addListeners. The listener therefore holds the same widget objects that the later
            // code in addListeners also wires and enables.
            CheckBoxPreference showLockscreenVolPref = (CheckBoxPreference) Preferences.this
                    .findPreference("showLockscreenVolPref");

            CheckBoxPreference showLockOnlyWhenPlayingPref = (CheckBoxPreference) Preferences.this
                    .findPreference("showLockOnlyWhenPlayingPref");

            CheckBoxPreference use24HrPref = (CheckBoxPreference) Preferences.this
            .findPreference("use24HrPref");

            CheckBoxPreference lockScreenLongClickPref = (CheckBoxPreference) Preferences.this
            .findPreference("lockScreenLongClickPref");

            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final CheckBoxPreference pref = (CheckBoxPreference) preference;

                // The flag is saved first. LockScreenService is then stopped when the box is
                // unchecked and started when it is checked.
                PrefsUtil.saveShowLockscreen($activity, pref.isChecked());

                if (!pref.isChecked()) {
                    $activity.stopService(new Intent($activity, LockScreenService.class));
                } else {
                    $activity.startService(new Intent($activity, LockScreenService.class));
                }

                // All four sub-options are enabled only while the master box is checked. Their own
                // checked states are kept, so turning the lock screen back on restores them as
                // they were.
                showLockOnlyWhenPlayingPref.setEnabled(pref.isChecked());
                showLockscreenVolPref.setEnabled(pref.isChecked());
                use24HrPref.setEnabled(pref.isChecked());
                lockScreenLongClickPref.setEnabled(pref.isChecked());
                return true;
            }
        });

        final CheckBoxPreference showLockOnlyWhenPlayingPref = (CheckBoxPreference) this
                .findPreference("showLockOnlyWhenPlayingPref");
        showLockOnlyWhenPlayingPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        final CheckBoxPreference pref = (CheckBoxPreference) preference;
                        PrefsUtil.saveShowLockOnlyWhenPlaying($activity, pref.isChecked());
                        return true;
                    }
                });

        final CheckBoxPreference showLockscreenVolPref = (CheckBoxPreference) this
                .findPreference("showLockscreenVolPref");
        showLockscreenVolPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        final CheckBoxPreference pref = (CheckBoxPreference) preference;
                        PrefsUtil.saveShowLockscreenVol($activity, pref.isChecked());
                        return true;
                    }
                });

        final CheckBoxPreference use24HrPref = (CheckBoxPreference) this
                .findPreference("use24HrPref");
        use24HrPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        final CheckBoxPreference pref = (CheckBoxPreference) preference;
                        PrefsUtil.saveUse24Hr($activity, pref.isChecked());
                        return true;
                    }
                });

        final CheckBoxPreference lockScreenLongClickPref = (CheckBoxPreference) this
                .findPreference("lockScreenLongClickPref");
        lockScreenLongClickPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        final CheckBoxPreference pref = (CheckBoxPreference) preference;
                        PrefsUtil.saveLockScreenLongClick($activity, pref.isChecked());
                        // Changing the long-click option also writes false to InternalPrefsUtil's
                        // long-click prompt flag, whichever state the box now has.
                        InternalPrefsUtil.saveLockScreenLongClickPrompt($activity, false);
                        return true;
                    }
                });

        // Sets the initial enabled state from the master checkbox as inflated. This covers
        // showLockOnlyWhenPlayingPref, which updateValues leaves alone. It has to run after
        // updateValues, or the two would disagree for the other three.
        showLockOnlyWhenPlayingPref.setEnabled(showLockscreenPref.isChecked());
        showLockscreenVolPref.setEnabled(showLockscreenPref.isChecked());
        use24HrPref.setEnabled(showLockscreenPref.isChecked());
        lockScreenLongClickPref.setEnabled(showLockscreenPref.isChecked());

        /**
         * Updates
          */
        final CheckBoxPreference updatesNotificationPref = (CheckBoxPreference) this
                .findPreference("updatesNotificationPref");
        updatesNotificationPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        final CheckBoxPreference pref = (CheckBoxPreference) preference;
                        // Stores the update-notification option through PrefsUtil.
                        PrefsUtil.saveUpdatesNotification($activity, pref.isChecked());
                        return true;
                    }
                });

        final CheckBoxPreference updatesReminderPref = (CheckBoxPreference) this
                .findPreference("updatesReminderPref");
        updatesReminderPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        final CheckBoxPreference pref = (CheckBoxPreference) preference;
                        // Stores the update-reminder option through PrefsUtil.
                        PrefsUtil.saveUpdatesReminder($activity, pref.isChecked());
                        return true;
                    }
                });

        /**
         * Developer Settings
          */
        final CheckBoxPreference sendCrashReportPref = (CheckBoxPreference) this
                .findPreference("sendCrashReportPref");
        sendCrashReportPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        final CheckBoxPreference pref = (CheckBoxPreference) preference;

                        // Stores the crash-report choice. This listener does not change the
                        // analytics setup done in onCreate.
                        PrefsUtil.saveSendCrashReports($activity, pref.isChecked());

                        return true;
                    }
                });

        final Preference webLinkPref = this.findPreference("webLinkPref");
        webLinkPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // Opens the site through whichever app handles ACTION_VIEW for that URI, then
                // closes the settings screen. If no app handles the intent, startActivity throws
                // ActivityNotFoundException before finish is reached.
                final String url = "http://media-player.example";
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                Preferences.this.startActivity(i);
                Preferences.this.finish();

                return true;
            }
        });

        final Preference restoreDefaultsPref = this.findPreference("restoreDefaultsPref");
        restoreDefaultsPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        // Order matters: storage is cleared first, onContentChanged runs next, and
                        // setDefaults rewrites the widgets last, so the shortcut getters in
                        // setDefaults read the cleared file.
                        PrefsUtil.clear($activity);
                        onContentChanged();
                        setDefaults();

                        // Unlike the account-clearing buttons, this one keeps the screen open so
                        // the user can see the reset values.
                        Toast.makeText(getBaseContext(),
                                "Preferences have been reset to defaults", Toast.LENGTH_LONG).show();

                        return true;
                    }
                });

        /**
         * Facebook
          */
        final Preference clearFacebookPref = this.findPreference("clearFacebookPref");
        // Both account-clearing entries are enabled from code, whatever the XML says.
        clearFacebookPref.setEnabled(true);

        clearFacebookPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {

                // A new Facebook object is built with the app key from CSEnvironment, only to call
                // logout. IOException and MalformedURLException from logout are printed and not
                // rethrown, so the local cleanup below still runs after such a failure.
                Facebook fb = new Facebook(CSEnvironment.getFbAppKey($activity));

                try {
                    fb.logout($activity);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Stored Facebook data is cleared whether or not logout succeeded.
                InternalPrefsUtil.clearFB($activity);

                // toast notification
                String message = "Your Facebook settings have been cleared.";
                // A short toast is centered on the screen before finish closes the settings
                // activity.
                Toast toastView = Toast.makeText($activity, message, Toast.LENGTH_SHORT);
                toastView.setGravity(Gravity.CENTER, 0, 0);

                toastView.show();

                Preferences.this.finish();
                return true;
            }
        });

        /**
         * Twitter
          */
        final Preference clearTwitterPref = this.findPreference("clearTwitterPref");
        clearTwitterPref.setEnabled(true);

        clearTwitterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {

                // Clearing Twitter is local only. No remote logout is tried before
                // InternalPrefsUtil.clearTwitter.
                InternalPrefsUtil.clearTwitter($activity);

                // toast notification
                String message = "Your Twitter settings have been cleared.";
                Toast toastView = Toast.makeText($activity, message, Toast.LENGTH_SHORT);
                toastView.setGravity(Gravity.CENTER, 0, 0);

                toastView.show();

                Preferences.this.finish();
                return true;
            }
        });

        final CheckBoxPreference addTwitterTagsPref = (CheckBoxPreference) this
                .findPreference("addTwitterTagsPref");
        addTwitterTagsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final CheckBoxPreference pref = (CheckBoxPreference) preference;
                // Stores the tagging option, which setDefaults resets to
                // PrefsUtil.addTwitterTagsDefault.
                PrefsUtil.saveAddTwitterTags($activity, pref.isChecked());
                return true;
            }
        });

        final CheckBoxPreference followDorrarixPref = (CheckBoxPreference) this
                .findPreference("followDorrarixPref");
        followDorrarixPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final CheckBoxPreference pref = (CheckBoxPreference) preference;
                // Stores the follow option, which setDefaults resets to its PrefsUtil default.
                PrefsUtil.saveFollowDorrarix($activity, pref.isChecked());
                return true;
            }
        });
    }
}
