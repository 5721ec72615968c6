/*
 * Stores and reads the app's settings in SharedPreferences through a pair of methods per setting,
 * each fixing its key and default. Every write goes to the PREFS_NAME file and is committed at
 * once. Each read checks PREFS_NAME first, falls back to PREFS_NAME_OLD when the key is missing
 * there, and returns the given default when neither file holds it. Some defaults come from the
 * device: the system 12/24-hour setting, the locale's country for the temperature unit and a
 * string resource. GMT offsets and their update times are stored per location under keys built
 * from rounded coordinates.
 */
package dorrarix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import dorrarix.lib.R;

import java.util.Locale;

public class PrefsUtil {
	public static final String PREFS_NAME = "hdweather";
	/**
	 * Read only as a fallback when a key is absent from PREFS_NAME; no method here writes to it.
	 */
	public static final String PREFS_NAME_OLD = "dorrarix-preferences";
	public static int BRIGHTNESS_NIGHT_DEFAULT = 15;
	/**
	 * These Boolean defaults are public and mutable, and they are unboxed when passed to
	 * getBoolean, so setting one to null makes its getter throw NullPointerException.
	 */
	public static Boolean HOTSPOT_ENABLE_WEATHER_DEFAULT = true;
	public static Boolean HOTSPOT_ENABLE_FORECAST_DEFAULT = true;
	public static Boolean HOTSPOT_ENABLE_CLOCK_DEFAULT = true;
    public static Boolean HOTSPOT_ENABLE_DATE_DEFAULT = true;
	/**
	 * The isHotspot...DefaultVal methods compare stored values against these strings.
	 */
	public static String HOTSPOT_CLOCK_DEFAULT = "system";
	public static String HOTSPOT_DATE_DEFAULT = "system";
	public static String HOTSPOT_WEATHER_DEFAULT = "system";
	public static String HOTSPOT_FORECAST_DEFAULT = "system";
	public static Boolean sendCrashReportDefault = true;
	public static Boolean updatePopupDefault = true;
	public static Boolean updatesNotificationDefault = true;
	public static Boolean updatesReminderDefault = true;
	
	/**
	 * Empties only PREFS_NAME; keys still present in PREFS_NAME_OLD become visible again through
	 * the getters' fallback.
	 */
	public static void clear(Context ctx)
	{
		SharedPreferences customSharedPreference = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = customSharedPreference.edit();

		editor.clear();
		editor.commit();
	}
	
	public static void saveClockDisplayType(Context ctx, String value) {
		putString(ctx, "clockDisplayTypePref", value);	
	}
	
	/**
	 * Accepts only "12" or "24" from the system 12/24-hour setting. A null setting, any other
	 * value, or an exception while reading it yields "12".
	 */
	public static String getDefaultClockDisplayType(Context ctx) {
		String defaultTimeFormat = "12";
		try {
			defaultTimeFormat = Settings.System.getString(ctx.getContentResolver(), Settings.System.TIME_12_24);
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
		
		if (!"12".equals(defaultTimeFormat) && !"24".equals(defaultTimeFormat)) {
			defaultTimeFormat =  "12";
		}
		
		return defaultTimeFormat;
	}
	
	/**
	 * A stored clockDisplayTypePref wins, but the system setting is still read on every call to
	 * build the default.
	 */
	public static String getClockDisplayType(Context ctx) {
		String defaultTimeFormat = getDefaultClockDisplayType(ctx);
		return getString(ctx, "clockDisplayTypePref", defaultTimeFormat);
	}
	
	public static void savePassiveClock(Context ctx, boolean show) {
		putBoolean(ctx, "passiveClockPref", show);
	}
	
	public static boolean isPassiveClock(Context ctx) {
		return getBoolean(ctx, "passiveClockPref", false);
	}
	
	public static void savePassiveWeather(Context ctx, boolean show) {
		putBoolean(ctx, "passiveWeatherPref", show);
	}
	
	public static boolean isPassiveWeather(Context ctx) {
		return getBoolean(ctx, "passiveWeatherPref", false);
	}
	
	public static void saveNoGPS(Context ctx, boolean value){
		putBoolean(ctx, "noGPSPref", value);
	}
	
	public static boolean isNoGPS(Context ctx) {
		return getBoolean(ctx, "noGPSPref", false);
	}
	
	public static void saveDateDisplayType(Context ctx, String value) {
		putString(ctx, "dateDisplayTypePref", value);
	}
	
	public static String getDateDisplayType(Context ctx) {
		return getString(ctx, "dateDisplayTypePref", "EEEE, MMMM d");
	}
	
	/**
	 * Any value other than "12", including "24" or a custom string, returns false.
	 */
	public static boolean isClockType12Hour(Context ctx){
		return "12".equals(getClockDisplayType(ctx));
	}
	
	/**
	 * Stores the offset under the rounded key from getKey, so nearby points that round alike share
	 * one entry.
	 */
	public static void saveGmtOffset(Context ctx, String gmtOffset, String lat, String lon) {
		putString(ctx, getKey(lat, lon), gmtOffset);
	}
	
	/**
	 * The "time_" prefix keeps the timestamp apart from the offset stored under the bare location
	 * key.
	 */
	public static void saveGmtOffsetUpdatedDate(Context ctx, long date, String lat, String lon) {
		putLong(ctx, "time_" + getKey(lat, lon), date);
	}
	
	/**
	 * Returns 0 when no timestamp was saved for this location.
	 */
	public static long getGmtOffsetUpdatedDate(Context ctx, String lat, String lon) {
		return getLong(ctx, "time_" + getKey(lat, lon), 0);
	}
	
	/**
	 * Returns an empty string when no offset is stored for this location.
	 */
	public static String getGmtOffset(Context ctx, String lat, String lon) {
		return getString(ctx, getKey(lat, lon), "");
	}
	
	/**
	 * Builds "lat_lon" from both values rounded to three decimals, e.g. "40.71234" and "-74.0059"
	 * give "40.712_-74.006". If either fails to parse, such as null or "abc", it logs the
	 * exception and joins the raw strings instead. For example "abc" and "5" give "abc_5", and the
	 * save and get methods then both use that raw key.
	 */
	private static String getKey(String lat, String lon) {
		String s = "";
		try {
			s = getProperNo(Double.parseDouble(lat)) + "_" + getProperNo(Double.parseDouble(lon));
		} catch (Exception e) {
			ExceptionLogger.log(e);
			s = lat + "_" + lon;
		}
		return s;
	}
	
	private static String getProperNo(double no) {
		// String.format uses the default locale, which may write a comma as decimal separator.
		// Replacing commas keeps keys the same across locales: "40,712" becomes "40.712".
		return String.format("%.3f", no).replaceAll(",", ".");
	}
	
	public static void saveNightBrightness(Context ctx, int value) {
		putInt(ctx, "nightBrightnessPref", value);
	}
	
	public static int getNightBrightness(Context ctx) {
		return getInt(ctx, "nightBrightnessPref", BRIGHTNESS_NIGHT_DEFAULT);
	}
	
	public static void saveHotspotEnableClock(Context ctx, boolean checked) {
		putBoolean(ctx, "hotspotEnableClockPref", checked);
	}
	
	public static boolean getHotspotEnableClock(Context ctx) {
		return getBoolean(ctx, "hotspotEnableClockPref", HOTSPOT_ENABLE_CLOCK_DEFAULT);
	}
	
	public static void saveHotspotClock(Context ctx, String value) {
		putString(ctx, "hotspotClockPref", value);
	}
	
	public static String getHotspotClock(Context ctx) {
		return getString(ctx, "hotspotClockPref", HOTSPOT_CLOCK_DEFAULT);
	}
	
	/**
	 * Also true when nothing is stored, because the getter then returns HOTSPOT_CLOCK_DEFAULT
	 * itself; the date, weather and forecast checks work the same way.
	 */
	public static boolean isHotspotClockDefaultVal(Context ctx) {
		return HOTSPOT_CLOCK_DEFAULT.equals(PrefsUtil.getHotspotClock(ctx));
	}
	
	public static boolean getHotspotEnableDate(Context ctx) {
        return getBoolean(ctx, "hotspotEnableDatePref", HOTSPOT_ENABLE_DATE_DEFAULT);
    }
	
	public static void saveHotspotEnableDate(Context ctx, boolean checked) {
        putBoolean(ctx, "hotspotEnableDatePref", checked);
    }
	
	public static void saveHotspotDate(Context ctx, String value) {
        putString(ctx, "hotspotDatePref", value);
    }
	
	public static boolean isHotspotDateDefaultVal(Context ctx) {
        return HOTSPOT_DATE_DEFAULT.equals(PrefsUtil.getHotspotDate(ctx));
    }
	
	public static String getHotspotDate(Context ctx) {
        return getString(ctx, "hotspotDatePref", HOTSPOT_DATE_DEFAULT);
    }
	
	public static void saveTempUnit(Context ctx, String val) {
		putString(ctx, "tempUnitPref", val);
	}
	
	/**
	 * A stored tempUnitPref wins. Otherwise the default is "f" for locale country US in any letter
	 * case, and "c" for every other country, including an empty one. If reading the locale throws,
	 * the default stays "f".
	 */
	public static String getTempUnit(Context ctx) {
		String defaultTempUnit = "f";
		try {
			if (!Locale.getDefault().getCountry().equalsIgnoreCase("us")) {
				defaultTempUnit = "c";
			}
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
		
		return getString(ctx, "tempUnitPref", defaultTempUnit);
	}
	
	public static void saveSendCrashReports(Context ctx, boolean checked) {
		putBoolean(ctx, "sendCrashReportPref", checked);
	}
	
	public static boolean getSendCrashReports(Context ctx) {
		return getBoolean(ctx, "sendCrashReportPref", sendCrashReportDefault);
	}
	
	public static void saveShowUpdatePopup(Context ctx, boolean checked) {
		putBoolean(ctx, "updatePopupPref", checked);
	}
	
	public static boolean getShowUpdatePopup(Context ctx) {
		return getBoolean(ctx, "updatePopupPref", updatePopupDefault);
	}
	
	public static void saveUpdatesNotification(Context ctx, boolean checked) {
		putBoolean(ctx, "updatesNotificationPref", checked);
	}
	
	public static boolean getUpdatesNotification(Context ctx) {
		return getBoolean(ctx, "updatesNotificationPref", updatesNotificationDefault);
	}
	
	public static void saveUpdatesReminder(Context ctx, boolean checked) {
		putBoolean(ctx, "updatesReminderPref", checked);
	}
	
	public static boolean getUpdatesReminder(Context ctx) {
		return getBoolean(ctx, "updatesReminderPref", updatesReminderDefault);
	}
	
	public static boolean getHotspotEnableWeather(Context ctx) {
		return getBoolean(ctx, "hotspotEnableWeatherPref", HOTSPOT_ENABLE_WEATHER_DEFAULT);
	}
	
	public static void saveHotspotEnableWeather(Context ctx, boolean checked) {
		putBoolean(ctx, "hotspotEnableWeatherPref", checked);
	}
	
	public static String getHotspotWeather(Context ctx) {
		return getString(ctx, "hotspotWeatherPref", HOTSPOT_WEATHER_DEFAULT);
	}
	
	public static boolean isHotspotWeatherDefaultVal(Context ctx) {
		// This two-string call goes through L's swap path, so the value becomes the format
		// argument. The preference is read twice, once for this line and once for the comparison.
		L.d("HotspotWeather: %s", getHotspotWeather(ctx));
		return HOTSPOT_WEATHER_DEFAULT.equals(getHotspotWeather(ctx));
	}
	
	public static void saveHotspotEnableForecast(Context ctx, boolean checked) {
		putBoolean(ctx, "hotspotEnableForecastPref", checked);
	}
	
	public static boolean getHotspotEnableForecast(Context ctx) {
		return getBoolean(ctx, "hotspotEnableForecastPref", HOTSPOT_ENABLE_FORECAST_DEFAULT);
	}
	
	public static String getHotspotForecast(Context ctx) {
		return getString(ctx, "hotspotForecastPref", HOTSPOT_FORECAST_DEFAULT);
	}
	
	public static boolean isHotspotForecastDefaultVal(Context ctx) {
		return HOTSPOT_FORECAST_DEFAULT.equals(getHotspotForecast(ctx));
	}
	
	public static void saveBatteryNotificationEnabled(Context ctx, boolean isEnable) {
		putBoolean(ctx, "batteryNotificationEnabled", isEnable);
	}
	
	public static boolean getBatteryNotificationEnabled(Context ctx) {
		return getBoolean(ctx, "batteryNotificationEnabled", false);
	}
	
	public static void saveBatteryNotificationExpandable(Context ctx, boolean isEnable) {
		putBoolean(ctx, "batteryNotificationExpandable", isEnable);
	}
	
	public static boolean getBatteryNotificationExpandable(Context ctx) {
		return getBoolean(ctx, "batteryNotificationExpandable", true);
	}
	
	public static void setBatteryNoficationPriority(Context ctx, String priority) {
		putString(ctx, "batteryNotificationPriority", priority);
	}
	
	public static String getBatteryNotificationPriority(Context ctx) {
		// The default is resolved from the string resource priority_low on every call, even when a
		// value is stored.
		return getString(ctx, "batteryNotificationPriority", ctx.getResources().getString(R.string.priority_low));
	}
	
	public static void saveMaxScreenTimeOut(Context ctx, int value){
		putInt(ctx, "maxScreenTimeOutPref", value);
	}
	
	public static int getMaxScreenTimeOut(Context ctx){
		// 10*60*1000 = 600000, a value in milliseconds.
		return getInt(ctx, "maxScreenTimeOutPref", (10*60*1000)); //set default value 10 min
	}
	
	// Getters
	
	public static String getString(Context ctx, String preference, String defaultVal) {
		// The contains check is needed because getString on PREFS_NAME would return defaultVal for
		// a missing key and never reach the old file. If a key is stored there with another type,
		// the typed getter throws ClassCastException.
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (sp.contains(preference)) {
			return sp.getString(preference, defaultVal);
		} else {
			sp = ctx.getSharedPreferences(PREFS_NAME_OLD, Context.MODE_PRIVATE);
			return sp.getString(preference, defaultVal);
		}
	}
	
	/**
	 * Same lookup order as getString: PREFS_NAME, then PREFS_NAME_OLD, then defaultVal.
	 */
	public static long getLong(Context ctx, String preference, long defaultVal) {
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (sp.contains(preference)) {
			return sp.getLong(preference, defaultVal);
		} else {
			sp = ctx.getSharedPreferences(PREFS_NAME_OLD, Context.MODE_PRIVATE);
			return sp.getLong(preference, defaultVal);
		}
	}
	
	/**
	 * Returns a boxed Boolean, which is never null here because SharedPreferences.getBoolean
	 * yields a primitive.
	 */
	public static Boolean getBoolean(Context ctx, String preference, boolean defaultVal) {
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (sp.contains(preference)) {
			return sp.getBoolean(preference, defaultVal);
		} else {
			sp = ctx.getSharedPreferences(PREFS_NAME_OLD, Context.MODE_PRIVATE);
			return sp.getBoolean(preference, defaultVal);
		}
	}
	
	public static int getInt(Context ctx, String preference, int defaultVal) {
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (sp.contains(preference)) {
			return sp.getInt(preference, defaultVal);
		} else {
			sp = ctx.getSharedPreferences(PREFS_NAME_OLD, Context.MODE_PRIVATE);
			return sp.getInt(preference, defaultVal);
		}
	}
	
	// Setters
	
	public static void putString(Context ctx, String preference, String value) {
		// Logs every key and value at DEFAULT_LOG_LEVEL, which prints only when maxLogLevel is at
		// least 1. commit writes to disk before returning.
		L.d("Saving pref - preference: %s, value: %s", preference, value);
		SharedPreferences customSharedPreference = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = customSharedPreference.edit();

		editor.putString(preference, value);
		editor.commit();
	}

    /**
     * Same write path as putString, without the log line.
     */
    public static void putLong(Context ctx, String preference, long value) {
        SharedPreferences customSharedPreference = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = customSharedPreference.edit();

        editor.putLong(preference, value);
        editor.commit();
    }
	
	/**
	 * Takes a Boolean, so a null value throws NullPointerException when unboxed for the editor.
	 */
	public static void putBoolean(Context ctx, String preference, Boolean value) {
		SharedPreferences customSharedPreference = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = customSharedPreference.edit();

		editor.putBoolean(preference, value);
		editor.commit();
	}

	public static void putInt(Context ctx, String preference, int value) {
		SharedPreferences customSharedPreference = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = customSharedPreference.edit();

		editor.putInt(preference, value);
		editor.commit();
	}
}
