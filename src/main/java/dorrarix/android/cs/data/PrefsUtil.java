/*
 * Static getters and setters over one SharedPreferences file named by PREFS_NAME, opened in
 * private mode on each call. Each setting pairs a key string with a public default field. Getters
 * return the stored value or that default, and setters write through putBoolean or putString,
 * which commit synchronously before returning. Five option-menu shortcut slots share one key
 * pattern and one defaults array, and saving any slot marks both menu dirty flags. The headset
 * setting also drives receiver registration in initHeadsetControls.
 */
package dorrarix.android.cs.data;

import android.content.Context;
import android.content.SharedPreferences;

import dorrarix.android.cs.MediaButtonIntentReceiver;

public class PrefsUtil {
	public static String PREFS_NAME  = "cloudskipperSettings";
	public static final boolean SHOW_PRIME_PREF_DEFAULT = false;
	
	/**
	 * These defaults are mutable statics, so changing one at runtime alters what its getter
	 * returns for keys never saved. A null default throws when unboxed into getBoolean's primitive
	 * parameter.
	 */
	public static Boolean hasSdCardSlotDefault = true;
	public static Boolean showLogoDefault = true;
	public static Boolean fadeAudioPlayerControlsDefault = true;
	public static Boolean hapticFeedbackDefault = true;
	public static Boolean defaultForHeadsetControlsDefault = true;
	public static Boolean showLockscreenDefault = true;
	public static Boolean showLockOnlyWhenPlayingDefault = true;
	public static Boolean use24HrDefault = false;
	public static Boolean lockScreenLongClickDefault = false;
	public static Boolean sendCrashReportDefault = true;
	public static Boolean updatesNotificationDefault = true;
	public static Boolean updatesReminderDefault = true;
	public static Boolean addTwitterTagsDefault = true;
	public static Boolean followDorrarixDefault = true;
	public static Boolean showMainVolDefault = true;
	public static Boolean showTitleBarDefault = true;
	public static Boolean showStatusBarDefault = true;
	public static Boolean showLockscreenVolDefault = true;
	/**
	 * Slot n takes its default from index n - 1, so the array order fixes the defaults for slots 1
	 * through 5.
	 */
	public static String[] optionsMenuShortcutDefaults = { "audioplayer", "library", "nowplaying", "eq", "newplaylist" };

	// Set when a shortcut is saved, so each screen rebuilds its options menu once.
	public static boolean isAudioPlayerOptionsMenuDirty = false;
	/**
	 * Within this class both flags are only ever set to true, and only together, in
	 * saveOptionsMenuShortcut; nothing here resets them.
	 */
	public static boolean isLibraryOptionsMenuDirty = false;

	public static void saveShowStatus(Context ctx, boolean checked){
		putBoolean(ctx, "showStatusBarPref", checked);
	}

	public static boolean getShowStatus(Context ctx){
		// Each getter passes its own key string, which must match the one its setter writes; a
		// mismatch silently returns the default.
		return getBoolean(ctx, "showStatusBarPref", showStatusBarDefault);
	}

	public static void saveShowMainVol(Context ctx, boolean checked){
		putBoolean(ctx, "showMainVolPref", checked);
	}

	public static boolean getShowMainVol(Context ctx){
		return getBoolean(ctx, "showMainVolPref", showMainVolDefault);
	}

	public static void saveShowTitleBar(Context ctx, boolean checked){
		putBoolean(ctx, "showTitleBarPref", checked);
	}

	public static boolean getShowTitleBar(Context ctx){
		return getBoolean(ctx, "showTitleBarPref", showTitleBarDefault);
	}

	public static void saveShowLogo(Context ctx, boolean checked){
		putBoolean(ctx, "showLogoPref", checked);
	}

	public static void saveShowLockscreenVol(Context ctx, boolean checked){
		putBoolean(ctx, "showLockscreenVolPref", checked);
	}

	public static boolean getShowLockscreenVol(Context ctx){
		return getBoolean(ctx, "showLockscreenVolPref", showLockscreenVolDefault);
	}

	/**
	 * The numbered wrappers fix the slot, keeping callers within the 1 to 5 range the defaults
	 * array covers.
	 */
	public static String getOptionsMenuShortcut1(Context ctx){ return getOptionsMenuShortcut(ctx, 1); }
	public static String getOptionsMenuShortcut2(Context ctx){ return getOptionsMenuShortcut(ctx, 2); }
	public static String getOptionsMenuShortcut3(Context ctx){ return getOptionsMenuShortcut(ctx, 3); }
	public static String getOptionsMenuShortcut4(Context ctx){ return getOptionsMenuShortcut(ctx, 4); }
	public static String getOptionsMenuShortcut5(Context ctx){ return getOptionsMenuShortcut(ctx, 5); }
	public static void saveOptionsMenuShortcut1(Context ctx, String code){ saveOptionsMenuShortcut(ctx, 1, code); }
	public static void saveOptionsMenuShortcut2(Context ctx, String code){ saveOptionsMenuShortcut(ctx, 2, code); }
	public static void saveOptionsMenuShortcut3(Context ctx, String code){ saveOptionsMenuShortcut(ctx, 3, code); }
	public static void saveOptionsMenuShortcut4(Context ctx, String code){ saveOptionsMenuShortcut(ctx, 4, code); }
	public static void saveOptionsMenuShortcut5(Context ctx, String code){ saveOptionsMenuShortcut(ctx, 5, code); }

	static String getOptionsMenuShortcut(Context ctx, int n){
		// For n = 3 the key is "optionMenuShortcut3Pref" and the default is "nowplaying". An n
		// below 1 or above 5 throws ArrayIndexOutOfBoundsException even when a value is stored,
		// because the default is looked up first.
		return getString(ctx, "optionMenuShortcut" + n + "Pref", optionsMenuShortcutDefaults[n - 1]);
	}

	public static void saveOptionsMenuShortcut(Context ctx, int n, String code){
		// Unlike the getter, this accepts any n and writes whatever key results.
		putString(ctx, "optionMenuShortcut" + n + "Pref", code);
		// Both flags are set even when code equals the value already stored.
		isAudioPlayerOptionsMenuDirty = true;
		isLibraryOptionsMenuDirty = true;
	}
	
	
	
	
	
	
	public static void saveFadeAudioPlayerControls(Context ctx, boolean checked){
		putBoolean(ctx, "fadeAudioPlayerControlsPref",checked) ;
	}
	
	public static boolean getFadeAudioPlayerControls(Context ctx){
		return getBoolean(ctx, "fadeAudioPlayerControlsPref", 
				fadeAudioPlayerControlsDefault);		
	}
	
	public static void saveHapticFeedback(Context ctx, boolean checked){
		putBoolean(ctx, "hapticFeedbackPref",checked) ;
	}
	
	public static boolean getHapticFeedback(Context ctx){
		return getBoolean(ctx, "hapticFeedbackPref", hapticFeedbackDefault);
		
	}
	
	
	
	public static void saveDefaultForHeadsetControls(Context ctx, boolean checked){
		putBoolean(ctx, "defaultForHeadsetControlsPref",checked) ;
	}
	
	public static boolean getDefaultForHeadsetControls(Context ctx){
		return getBoolean(ctx, "defaultForHeadsetControlsPref", defaultForHeadsetControlsDefault);
		
	}
	//Registers or unregisters the media button receiver according to the headset preference.
	public static boolean initHeadsetControls(Context ctx){
		boolean on = getDefaultForHeadsetControls(ctx);
		// When enabled, the receiver is unregistered before it is registered, so registration
		// always starts from an unregistered state; the returned value is the preference itself.
		if(on){
			MediaButtonIntentReceiver.unregisterRemoteControl(ctx);
			MediaButtonIntentReceiver.registerRemoteControl(ctx);
		}else{
			MediaButtonIntentReceiver.unregisterRemoteControl(ctx);
		}
		return on;
	}
	
	
	public static void saveShowLockscreen(Context ctx, boolean checked){
		putBoolean(ctx, "showLockscreenPref",checked) ;
	}
	
	public static boolean getShowLockscreen(Context ctx){
		return getBoolean(ctx, "showLockscreenPref", showLockscreenDefault);
	}
	
	
	
	
	public static boolean getShowLockOnlyWhenPlaying(Context ctx){
		// True only when both settings are on. With the lock screen off this returns false without
		// reading showLockOnlyWhenPlayingPref.
		return PrefsUtil.getShowLockscreen(ctx) && getBoolean(ctx, "showLockOnlyWhenPlayingPref", showLockOnlyWhenPlayingDefault);
	}
	
	public static void saveShowLockOnlyWhenPlaying(Context ctx, boolean checked){
		putBoolean(ctx, "showLockOnlyWhenPlayingPref", checked);
	}
	
	public static void saveUse24Hr(Context ctx, boolean checked){
		putBoolean(ctx, "use24HrPref",checked);
	}
	
	public static boolean getUse24Hr(Context ctx){
		return getBoolean(ctx, "use24HrPref", use24HrDefault);
	}
	
	public static boolean getLockScreenLongClick(Context ctx){
		return getBoolean(ctx, "lockScreenLongClickPref", lockScreenLongClickDefault);
	}
	
	public static void saveLockScreenLongClick(Context ctx, boolean checked){
		putBoolean(ctx, "lockScreenLongClickPref", checked);
	}
	
	
	public static void saveSendCrashReports(Context ctx, boolean checked){
		putBoolean(ctx,"sendCrashReportPref",checked);
	}
	
	public static boolean getSendCrashReports(Context ctx){
		return getBoolean(ctx, "sendCrashReportPref",sendCrashReportDefault);
	}
	
	public static void saveUpdatesNotification(Context ctx, boolean checked){
		putBoolean(ctx,"updatesNotificationPref",checked);
	}
	
	public static boolean getUpdatesNotification(Context ctx){
		return getBoolean(ctx,"updatesNotificationPref",updatesNotificationDefault);
	}
	
	public static void saveUpdatesReminder(Context ctx, boolean checked){
		putBoolean(ctx,"updatesReminderPref", checked);
	}
	
	public static boolean getUpdatesReminder(Context ctx){
		return getBoolean(ctx, "updatesReminderPref", updatesReminderDefault);
	}
	
	public static void saveAddTwitterTags(Context ctx, boolean checked){
		putBoolean(ctx, "addTwitterTagsPref", checked);
	}
	
	public static boolean getAddTwitterTags(Context ctx){
		return getBoolean(ctx, "addTwitterTagsPref", addTwitterTagsDefault);
	}
	
	public static void saveFollowDorrarix(Context ctx, boolean checked){
		putBoolean(ctx, "followDorrarixPref", checked);
	}
	
	public static boolean getFollowDorrarix(Context ctx){
		return getBoolean(ctx, "followDorrarixPref", followDorrarixDefault);
	}
	
	public static void clear(Context ctx){
	   	// Removes every key in this file, including shortcuts, so each getter falls back to its
	   	// default afterwards; the dirty flags are left unchanged.
	   	SharedPreferences customSharedPreference = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = customSharedPreference.edit();
	    editor.clear();
	    editor.commit();
	}
	
	public static void putBoolean(Context ctx, String pref, Boolean val){
		 SharedPreferences customSharedPreference = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	 	 SharedPreferences.Editor editor = customSharedPreference.edit();
	 	 // val is unboxed here, so passing null throws NullPointerException.
	 	 editor.putBoolean(pref, val);
	 	 // commit writes synchronously, so the value is on disk when the method returns.
	 	 editor.commit();
	}
	
	public static Boolean getBoolean(Context ctx, String pref, boolean val){
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The result is boxed to Boolean; getters declared to return boolean unbox it again.
		return prefs.getBoolean(pref, val);
	}
	
	public static void putString(Context ctx, String pref, String val){
		 SharedPreferences customSharedPreference = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	 	 SharedPreferences.Editor editor = customSharedPreference.edit();
	 	 editor.putString(pref, val);
	 	 editor.commit();
	}
	
	public static String getString(Context ctx, String pref, String val){
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// getString returns the given default only when the key is absent.
		return prefs.getString(pref, val);
	}
	
	public static void setShowPrimePref(Context ctx, boolean show) {
		putBoolean(ctx, "showPrimePref", show);
	}
	public static boolean getShowPrimePref(Context ctx) {
		return getBoolean(ctx, "showPrimePref", SHOW_PRIME_PREF_DEFAULT);
	}
}
