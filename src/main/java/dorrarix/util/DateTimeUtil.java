/*
 * Formats and parses times and dates for display, mostly through Android's DateFormat and
 * java.text.SimpleDateFormat. Several methods take a "now" Date and overwrite its fields with
 * values read from a Calendar in another zone, so the result keeps the device zone but reads like
 * the other zone's clock. The date-string methods share one lookup: the user's date display
 * preference, read through PrefsUtil, is matched in the date_display_type_values array, and its
 * index picks the pattern at the same index in a parallel array (two-line, short, semi, forecast
 * and so on). When nothing matches, index 0 is used, and several methods also save that first
 * entry as the new preference. Epoch values given as Long or String are in seconds and are
 * multiplied by 1000 before use.
 */
package dorrarix.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import dorrarix.lib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil {

	/**
	 * In 12-hour mode the hour is zero-padded and the marker is a lowercase "am" or "pm" with no
	 * space, so 13:05 gives "01:05pm". The marker comes from getHours() > 11, so noon counts as
	 * pm.
	 */
	public static String getTimeImageString(boolean is12Hour) {
		Date d = new Date();
		long time = d.getTime();
		boolean isPm = d.getHours() > 11;
		return is12Hour ? new StringBuilder().append(DateFormat.format("hh:mm", time).toString()).append(isPm ? "pm" : "am").toString() : DateFormat.format("kk:mm", time).toString();
	}

	/**
	 * Delegates to the Date overload, so the result is "h:mm a" or "kk:mm" for the current moment.
	 */
	public static String getCurrentTimeString(boolean is12Hour) {
		Date d = new Date() ;
		return getTimeString(d, is12Hour);
	}

	/**
	 * Any exception from formatting is logged and turns into an empty string rather than
	 * propagating. The 12-hour hour is not padded, so a result looks like "1:05 PM".
	 */
	public static String getTimeString(Calendar calendar, boolean is12Hour) {
		try {
			return is12Hour ? DateFormat.format("h:mm a", calendar).toString() : DateFormat.format("kk:mm", calendar).toString();
		} catch(Exception e) {
			ExceptionLogger.log(e);
		}
		return "";
	}

	public static String getTimeString(Date date, boolean is12Hour) {
		try {
			return is12Hour ? DateFormat.format("h:mm a", date).toString() : DateFormat.format("kk:mm", date).toString();
		} catch(Exception e) {
			ExceptionLogger.log(e);
		}

		return "";


	}

	/**
	 * Only the hour of today's Date is replaced. The minutes stay, but the patterns show the hour
	 * alone, so hour 15 gives "3 PM" in 12-hour form or "15" otherwise.
	 */
	public static String getHourString(int hour, boolean returnIn12Hour) {
		String timeString = "";
		try {
			Date date = new Date();
			date.setHours(hour);
			timeString = returnIn12Hour ? DateFormat.format("h a", date).toString() : DateFormat.format("kk", date).toString();
		} catch(Exception e) {
			ExceptionLogger.log(e);
		}

		return timeString;
	}

	public static String getNarrowHourString(int hour, boolean returnIn12Hour) {
		String timeString = "";
		try {
			Date date = new Date();
			date.setHours(hour);
			// No space between the number and "am/pm"
			timeString = returnIn12Hour ? DateFormat.format("ha", date).toString() : DateFormat.format("kk", date).toString();
		} catch(Exception e) {
			ExceptionLogger.log(e);
		}

		return timeString;
	}

	/**
	 * The zone label always comes from the device's default zone, not from the date passed in. Its
	 * daylight flag is taken for the current moment.
	 */
	public static String getTimeWithZoneString(Date date, boolean is12Hour) {
		String timeString = "";
		Date now = new Date();
		TimeZone tz = Calendar.getInstance().getTimeZone();
		String zone = tz.getDisplayName(tz.inDaylightTime(now), TimeZone.SHORT);
		// A short name that starts with "GMT" means no abbreviation was found. The long name is
		// then cut down to its capital letters, so "Central European Standard Time" becomes
		// "CEST".
		if(zone.startsWith("GMT")){
			zone = tz.getDisplayName(tz.inDaylightTime(now), TimeZone.LONG);

			StringBuilder newString = new StringBuilder();
			for(int i = 0; i < zone.length(); i++) {
				char ch = zone.charAt(i);
				if(Character.isUpperCase(ch)) {
					newString.append(ch);
				}
			}
			zone = newString.toString();
		}

		try {
			// The label is appended after one space, giving for example "1:05 PM CEST" or "13:05
			// CEST".
			timeString = is12Hour  ? new StringBuilder().append(DateFormat.format("h:mm a", date).toString()).append(" ").append(zone).toString() : new StringBuilder().append(DateFormat.format("kk:mm", date).toString()).append(" ").append(zone).toString();
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}

		return timeString;
	}

	/**
	 * Reads hour, minute and second as the clock shows them in the target zone. It then copies
	 * them onto a device-zone Date, so the formatted string shows that zone's wall time.
	 * TimeZone.getTimeZone falls back to GMT for an ID it cannot resolve.
	 */
	public static String getTimeByTimeZoneId(String timezoneId, boolean is12Hour) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone(timezoneId));
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);

		// The day of this Date stays today in the device zone; only the time of day reaches the
		// output string.
		Date date = new Date();
		date.setHours(hour);
		date.setMinutes(minutes);
		date.setSeconds(seconds);
		return DateTimeUtil.getTimeString(date, is12Hour);
	}

	/**
	 * Builds a device-zone Date whose year, month and day are the current calendar date in the
	 * target zone, while the time of day stays the device's current time.
	 */
	public static Date getDateByTimeZoneId(String timezoneId) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone(timezoneId));
		// Date.setYear counts years from 1900, while Calendar.YEAR is the full year, hence the
		// subtraction. Months are 0-based in both APIs.
		int year = cal.get(Calendar.YEAR) - 1900;
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);

		Date date = new Date();
		date.setYear(year);
		date.setMonth(month);
		date.setDate(day);
		return date;
	}
	/**
	 * Converts a 12 hour time string (e.g. "1:00 PM") to 24 hour form unless is12Hour is set
	 */
	public static String getTimeString(String twelveHrString, boolean is12Hour) {
		String[] timeParts;
		// With is12Hour set, or a null input, the string comes back unchanged.
		if(!is12Hour && twelveHrString != null) {
			timeParts = twelveHrString.split(" "); // time, am/pm;
			// Only input with exactly one space, for example "1:00 PM", is converted. Any other
			// shape is returned as given.
			if(timeParts != null && timeParts.length == 2) {
				if("PM".equalsIgnoreCase(timeParts[1])) {
					String[] hourMinute = timeParts[0].split(":");
					if(hourMinute != null && hourMinute.length == 2) {
						// Only a "PM" suffix changes the hour, by h % 12 + 12, so "1:00 PM"
						// becomes "13:00" and "12:30 PM" stays "12:30". Any other suffix just
						// drops it and keeps the hour text as given, but "12:30 AM" becomes "0:30".
						twelveHrString = new StringBuilder().append(Integer.parseInt(hourMinute[0]) % 12 + 12).append(":").append(hourMinute[1]).toString();
					}
				} else { // AM
					twelveHrString = "AM".equalsIgnoreCase(timeParts[1]) && timeParts[0].startsWith("12:") ? "0" + timeParts[0].substring(2) : timeParts[0];
				}
			}
		}
		return twelveHrString;
	}

	/**
	 * Expects "H:M" with a colon. Input without a colon throws ArrayIndexOutOfBoundsException, and
	 * non-numeric parts throw NumberFormatException. Index 0 holds hours and index 1 holds
	 * minutes.
	 */
	public static int[] getHoursAndMinutes(String timeString) {
		int[] time = new int[2];
		String[] splitTime = timeString.split(":");
		time[0] = Integer.parseInt(splitTime[0]);
		time[1] = Integer.parseInt(splitTime[1]);

		return time;
	}

	public static String getDefaultTimeString(Context context, int hours, int minutes) {
		String result;
		// Without a Context the values are not padded, so 9 and 5 give "9:5".
		if(context == null) {
			result = String.format("%d:%d", hours, minutes);
		} else {
			SimpleDateFormat sdf;
			// Otherwise the device's 24-hour setting decides: "HH:mm" gives "09:05", and "hh:mm a"
			// gives "09:05 AM".
			if(DateFormat.is24HourFormat(context)) {
				sdf = new SimpleDateFormat("HH:mm");
			} else {
				sdf = new SimpleDateFormat("hh:mm a");
			}

			// Only hour and minute are set, so the calendar keeps today's date and the current
			// seconds. Neither shows in the patterns.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, hours);
			cal.set(Calendar.MINUTE, minutes);
			result = sdf.format(cal.getTime());
		}

		return result;
	}

	public static String getDefaultTimeString(Context context, String timeString, String delimeter) {
		String result;
		// The delimiter is a regular expression, because String.split treats it as one. Input that
		// does not split into exactly two parts is returned as is.
		String[] splitTime = timeString.split(delimeter);
		if(splitTime == null || splitTime.length !=2) {
			result = timeString;
		} else {
			int hours = Integer.parseInt(splitTime[0]);
			int minutes = Integer.parseInt(splitTime[1]);
			result = getDefaultTimeString(context, hours, minutes);
		}
		return result;
	}

	public static String getDefaultTimeString(Context context, String timeString) {
		return getDefaultTimeString(context, timeString, ":");
	}

	/**
	 * Gets today's date with the time based on the input string which is assumed to be
	 * in the format hh:mm a (i.e. 1:00 PM)
	 */
	@SuppressWarnings("deprecation")
	public static Date getDateFromTimeString(String timeStr) {
		// Each malformed case returns null: null input, not exactly one space, or not exactly one
		// colon in the time part.
		if(timeStr == null) return null;
		String[] timeParts = timeStr.split(" ");
		if(timeParts == null || timeParts.length != 2) return null;

		String[] hourMinute = timeParts[0].split(":");
		if(hourMinute == null || hourMinute.length != 2) return null;

		int[] timeA = new int[2];
		try {
			timeA[0] = Integer.parseInt(hourMinute[0]);
			timeA[1] = Integer.parseInt(hourMinute[1]);
		} catch(Exception e) {
			// The raw input is logged alongside the exception so the bad string can be seen.
			ExceptionLogger.log("time", timeStr);
			ExceptionLogger.log(e);
			return null;
		}
		// Only a case-insensitive "pm" counts as afternoon; any other second word is treated as
		// AM.
		boolean pm = timeParts[1] != null && timeParts[1].equalsIgnoreCase("pm");
		// Reducing the hour modulo 12 first handles twelve: "12:15 AM" gives hour 0, "12:15 PM"
		// gives 12, and "1:00 PM" gives 13.
		int i = pm ? timeA[0] % 12 + 12 : timeA[0] % 12;
		int minutes = timeA[1];

		Date now = new Date();
		// The Date is built in the device zone with today's date and zero seconds.
		return new Date(now.getYear(), now.getMonth(), now.getDate(), i, minutes);
	}

	public static String getDateString(Context ctx, boolean twoRow, TimeZone timeZone) {
		return getDateString(ctx, twoRow, getCalendar(timeZone));
	}

	public static String getDateString(Context ctx, boolean twoRow) {
		return getDateString(ctx, twoRow, Calendar.getInstance());
	}

	/**
	 * In two-row mode the preference is used only to find an index into the two-line array.
	 * Otherwise the preference string itself is the DateFormat pattern.
	 */
	protected static String getDateString(Context ctx, boolean twoRow, Calendar calendar) {
		String dateDisplayType = PrefsUtil.getDateDisplayType(ctx);

		if(twoRow) {
			String[] dateFormats = ctx.getResources().getStringArray(R.array.date_display_type_values);
			String selectedFormat = PrefsUtil.getDateDisplayType(ctx);
			for(int i = 0; i < dateFormats.length; i++) {
				if(selectedFormat.equals(dateFormats[i])) {
					String[] altDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_values_two_line);
					return DateFormat.format(altDateFormats[i], calendar).toString();
				}
			}

			// No entry matched, so the first format is saved as the preference and its two-line
			// pattern is used. Both arrays have to list formats in the same order for the index to
			// line up.
			PrefsUtil.saveDateDisplayType(ctx, dateFormats[0]);
			String[] altDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_values_two_line);
			return DateFormat.format(altDateFormats[0], calendar).toString();
		} else {
			return DateFormat.format(dateDisplayType, calendar).toString();
		}
	}

	public static String getDateString(String dateDisplayType) {
		Date d = new Date();
		long time = d.getTime() ;
		return DateFormat.format(dateDisplayType, time).toString();
	}

	public static String getDateString(String dateDisplayType, Date d) {
		long time = d.getTime() ;
		return DateFormat.format(dateDisplayType, time).toString();
	}

	/**
	 * then is in seconds. Zero or a negative value yields an empty string, and the span is
	 * reported with minute resolution.
	 */
	public static String getShortRelativeDateFromLong(Context ctx, Long then) {
		if (then <= 0)
			return "";

		String time;
		long now = System.currentTimeMillis();
		time = (String)DateUtils.getRelativeTimeSpanString(then*1000, now, DateUtils.MINUTE_IN_MILLIS);

		return time;
	}
	/**
	 * Turns the relative span into a compact age such as "5m" or "1d", and falls back to a
	 * month-and-day date.
	 */
	public static String getInstaDate(Context ctx, Long then) {

		if (then <= 0)
			return "";

		String time;
		long now = System.currentTimeMillis();
		// A time at or after the current moment shows the lowercase "now" resource instead of a
		// span.
		if (now <= then*1000) return ctx.getResources().getString(R.string.now).toLowerCase();

		time = (String)DateUtils.getRelativeTimeSpanString(then*1000, now, DateUtils.MINUTE_IN_MILLIS);
		String[] dateSplit = time.split(" ");
		// Only the first word is compared with the lowercased "yesterday" resource, which is
		// replaced by "1" plus the single-letter day abbreviation.
		if(dateSplit[0].toLowerCase().equals(ctx.getResources().getString(R.string.yesterday).toLowerCase())) {
			time = "1"+ctx.getResources().getString(R.string.day_abbrv_single).toLowerCase();
		} else if(dateSplit.length > 1){
			try {
				// Keeps the number and the first letter of the unit, so "5 minutes ago" becomes
				// "5m". Past a week the text is a date such as "Mar 5", which fails to parse.
				time = Integer.parseInt(dateSplit[0])+String.valueOf(dateSplit[1].charAt(0));
			} catch(NumberFormatException nfe) {
				// Fall back to a month/day date, with the year when it is old enough
				ExceptionLogger.log(nfe);
				Date d = new Date(then * 1000);
				long t = d.getTime() ;
				DateFormat.format("MMMd", t).toString();
				if(shouldShowYear(then)) {
					// An old date shows month and year as "MMM 'y", with the year after an
					// apostrophe, instead of month and day.
					time = new StringBuilder().append(DateFormat.format("MMM", t).toString()).append(" '").append(DateFormat.format("y", t).toString()).toString();
				} else {
					time = DateFormat.format("MMMd", t).toString();
				}
			}
		} else {
			// A one-word span string is kept unchanged.
			time = dateSplit[0];
		}
		return time;
	}
	/**
	 * True only when then, in seconds, is in the past and at least a year back by calendar month.
	 * Two or more calendar years back always qualifies. Exactly one calendar year back qualifies
	 * when the current month number is at least the month then. For example, month 3 last year
	 * qualifies in month 3 but not in month 2.
	 */
	public static boolean shouldShowYear(Long then)
	{
		boolean result = false;
		long now = System.currentTimeMillis();
		if(now > (then*1000)) {
			Date dt = new Date(then * 1000L);
			long tt = dt.getTime() ;
			// Formatting with "yyy" yields the full year digits, which are parsed back to an int
			// for comparison.
			int yearThen = Integer.parseInt((String) DateFormat.format("yyy", tt));
			int yearNow = Integer.parseInt((String) DateFormat.format("yyy", now));
			if(yearNow > yearThen) {
				if(yearNow-2>=yearThen) {
					result = true;
				} else {
					int monthThen = Integer.parseInt((String) DateFormat.format("M", tt));
					int monthNow = Integer.parseInt((String) DateFormat.format("M", now));
					if(monthNow >= monthThen) {
						result = true;
					}

				}
			}
		}
		return result;
	}

	/**
	 * value is epoch seconds as text, and a non-numeric value throws NumberFormatException. Only
	 * the time of day, "h:mm a", is returned.
	 */
	public static String getShortDateFromUnix(Context ctx, String value) {
		Date d = new Date(Long.parseLong(value) * 1000L);
		long t = d.getTime() ;
		return DateFormat.format("h:mm a", t).toString();
	}

	public static String getDaySlashMonthFormat(Context ctx) {
		String[] dateFormats = ctx.getResources().getStringArray(R.array.date_display_type_values);
		String selectedFormat = PrefsUtil.getDateDisplayType(ctx);
		// If no entry matches, the first entry of the forecast array is used. No preference is
		// saved here.
		int i = 0;
		for(i = 0; i < dateFormats.length; i++) {
			if(selectedFormat.equals(dateFormats[i])) {
				break;
			}
		}
		// The forecast array is indexed in the same order as date_display_type_values.
		String[] shortDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_forecast);
		return shortDateFormats[i < dateFormats.length ? i : 0];
	}


	public static String getAbbreviatedDateString(Context ctx, Boolean twoRow, TimeZone timeZone) {
		Calendar cal = getCalendar(timeZone);
		return getAbbreviatedDateString(ctx, twoRow, cal);
	}
	public static String getAbbreviatedDateString(Context ctx, Boolean twoRow) {
		return getAbbreviatedDateString(ctx, twoRow, Calendar.getInstance());
	}

	/**
	 * twoRow is a boxed Boolean, so a null value throws NullPointerException when it is unboxed.
	 * It selects the two-line or one-line short pattern at the matched index.
	 */
	public static String getAbbreviatedDateString(Context ctx, Boolean twoRow, Calendar calendar) {
		String[] dateFormats = ctx.getResources().getStringArray(R.array.date_display_type_values);
		String selectedFormat = PrefsUtil.getDateDisplayType(ctx);
		for(int i = 0; i < dateFormats.length; i++) {
			if(selectedFormat.equals(dateFormats[i])) {
				String[] shortDateFormats = twoRow ? ctx.getResources().getStringArray(R.array.date_display_type_short_values_two_line) : ctx.getResources().getStringArray(R.array.date_display_type_short_values);
				return getFormatedDateTime(calendar, shortDateFormats[i]);
			}
		}

		// An unmatched preference is replaced by the first format before the first short pattern
		// is used.
		PrefsUtil.saveDateDisplayType(ctx, dateFormats[0]);
		String[] shortDateFormats = twoRow ? ctx.getResources().getStringArray(R.array.date_display_type_short_values_two_line) : ctx.getResources().getStringArray(R.array.date_display_type_short_values);
		return getFormatedDateTime(calendar, shortDateFormats[0]);
	}

	/**
	 * The formatter takes the calendar's zone, so a calendar from getCalendar(zone) is printed in
	 * that zone's local time rather than the device's.
	 */
	public static String getFormatedDateTime(Calendar cal, String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(cal.getTimeZone());
		return sdf.format(cal.getTime());
	}

	public static String getAbbreviatedMonthString(Context ctx) {
		return getAbbreviatedMonthString(ctx, new Date());
	}

	/**
	 * Same index lookup as the other date methods, but into the short-month array.
	 */
	public static String getAbbreviatedMonthString(Context ctx, Date d) {
		long time = d.getTime() ;
		String[] dateFormats = ctx.getResources().getStringArray(R.array.date_display_type_values);
		String selectedFormat = PrefsUtil.getDateDisplayType(ctx);
		for(int i = 0; i < dateFormats.length; i++) {
			if(selectedFormat.equals(dateFormats[i])) {
				String[] shortDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_short_month);
				return DateFormat.format(shortDateFormats[i], time).toString();
			}
		}

		PrefsUtil.saveDateDisplayType(ctx, dateFormats[0]);
		String[] shortDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_short_month);
		return DateFormat.format(shortDateFormats[0], time).toString();
	}

	public static String getSemiDateString(Context ctx, Boolean twoRow, TimeZone timeZone) {
		return getSemiDateString(ctx, twoRow, getCalendar(timeZone));
	}

	/**
	 * Same lookup as getAbbreviatedDateString, but it uses the semi-value arrays and saves the
	 * first format when nothing matches.
	 */
	protected static String getSemiDateString(Context ctx, Boolean twoRow, Calendar calendar) {
		String[] dateFormats = ctx.getResources().getStringArray(R.array.date_display_type_values);
		String selectedFormat = PrefsUtil.getDateDisplayType(ctx);
		int i;
		for(i = 0; i < dateFormats.length; i++) {
			if(selectedFormat.equals(dateFormats[i])) {
				String[] shortDateFormats = twoRow ? ctx.getResources().getStringArray(R.array.date_display_type_semi_values_two_line) : ctx.getResources().getStringArray(R.array.date_display_type_semi_values);
				return getFormatedDateTime(calendar, shortDateFormats[i]);
			}
		}

		PrefsUtil.saveDateDisplayType(ctx, dateFormats[0]);
		String[] shortDateFormats = twoRow ? ctx.getResources().getStringArray(R.array.date_display_type_semi_values_two_line) : ctx.getResources().getStringArray(R.array.date_display_type_semi_values);
		return getFormatedDateTime(calendar, shortDateFormats[0]);
	}

	/**
	 * Gets the date in the semi-formal format matching the selected date display type
	 */
	public static String getSemiFormalDateString(Context ctx, Boolean twoRow, TimeZone timeZone) {
		return getSemiFormalDateString(ctx, twoRow, getCalendar(timeZone));
	}

	/**
	 * Formats through DateFormat with the calendar, using the semi-formal pattern at the matched
	 * index or at 0 after saving the first format.
	 */
	protected static String getSemiFormalDateString(Context ctx, Boolean twoRow, Calendar calendar) {
		String[] dateFormats = ctx.getResources().getStringArray(R.array.date_display_type_values);
		String selectedFormat = PrefsUtil.getDateDisplayType(ctx);
		for(int i = 0; i < dateFormats.length; i++) {
			if(selectedFormat.equals(dateFormats[i])) {
				return DateFormat.format(twoRow ? ctx.getResources().getStringArray(R.array.date_display_type_semi_formal_values_two_line)[i] : ctx.getResources().getStringArray(R.array.date_display_type_semi_formal_values)[i], calendar).toString();
			}
		}

		PrefsUtil.saveDateDisplayType(ctx, dateFormats[0]);
		return DateFormat.format(twoRow ? ctx.getResources().getStringArray(R.array.date_display_type_semi_formal_values_two_line)[0] : ctx.getResources().getStringArray(R.array.date_display_type_semi_formal_values)[0], calendar).toString();
	}

	public static String getBriefDateString(Boolean twoRow, TimeZone timeZone) {
		// "\n" places the weekday and the month-day on separate lines in two-row mode.
		return twoRow ? getFormatedDateTime(getCalendar(timeZone), "EEEE\nMMM d") : getFormatedDateTime(getCalendar(timeZone), "EEEE MMM d");
	}


	public static String getDay(TimeZone timeZone) {
		//EEEE is the full day of week, ie "Wednesday"
		return getFormatedDateTime(getCalendar(timeZone), "EEEE");
	}

	public static String getAbrDay(TimeZone timeZone){
		//EEE is the short day of week, ie "Wed"
		return getFormatedDateTime(getCalendar(timeZone), "EEE");
	}

	public static String getAbrMonth(TimeZone timeZone){
		return getFormatedDateTime(getCalendar(timeZone), "MMM");
	}

	public static String getYear(TimeZone timeZone){
		return getFormatedDateTime(getCalendar(timeZone), "yyyy");
	}

	public static String getDayOfMonth() {
		return(getDayOfMonth(Calendar.getInstance()));
	}

	public static String getDayOfMonth(TimeZone timeZone) {
		return(getDayOfMonth(getCalendar(timeZone)));
	}

	protected static String getDayOfMonth(Calendar calendar) {
		return getFormatedDateTime(calendar, "d");
	}

	public static String getMonthDate(TimeZone timeZone) {
		return DateTimeUtil.getFormatedDateTime(getCalendar(timeZone), "MMMM d");
	}

	public static String getShortMonthDate(TimeZone timeZone) {
		return getShortMonthDate(timeZone, false);
	}


	/**
	 * The two-line form puts the abbreviated month and the day of month on separate lines.
	 */
	public static String getShortMonthDate(TimeZone timeZone, boolean isTwoLine) {
		return isTwoLine ? DateTimeUtil.getFormatedDateTime(getCalendar(timeZone), "MMM\nd") : DateTimeUtil.getFormatedDateTime(getCalendar(timeZone), "MMM d");
	}

	/**
	 * Convert the date to a GMT date
	 */
	public static Date toGMT(Date date) {
		// Returns the instant whose device-local clock reading equals the GMT clock reading of
		// date. It is shifted by the device's offset at that time.
		return changeTimeZone(date, TimeZone.getTimeZone("GMT"));
	}

	public static Date toGmtFromZone(Date date, String fromZone) {
		TimeZone pst = TimeZone.getTimeZone(fromZone);
		// Only the raw offset is subtracted, so daylight saving is ignored. For a zone at raw +2
		// hours, the result is two hours earlier.
		return new Date(date.getTime() - pst.getRawOffset());
	}

	/**
	 * Reads the wall-clock fields of date as seen in zone and sets them on a device-default
	 * calendar. For example, with the device at UTC+2 and zone UTC, 10:00 UTC becomes the instant
	 * that reads 10:00 locally, which is 08:00 UTC.
	 */
	public static Date changeTimeZone(Date date, TimeZone zone) {
		Calendar first = Calendar.getInstance(zone);
		first.setTimeInMillis(date.getTime());
		Calendar output = Calendar.getInstance();
		output.set(Calendar.YEAR, first.get(Calendar.YEAR));
		output.set(Calendar.MONTH, first.get(Calendar.MONTH));
		output.set(Calendar.DATE, first.get(Calendar.DATE));
		output.set(Calendar.HOUR_OF_DAY, first.get(Calendar.HOUR_OF_DAY));
		output.set(Calendar.MINUTE, first.get(Calendar.MINUTE));
		output.set(Calendar.SECOND, first.get(Calendar.SECOND));
		output.set(Calendar.MILLISECOND, first.get(Calendar.MILLISECOND));
		return output.getTime();
	}

	/**
	 * Convert from hr:min format and return total milliseconds
	 * @return total time in milliseconds
	 */
	public static long getMilliSecondsFromDuration(int hour, int minute) {
		// Minutes are gathered first and then scaled, so 1 hour and 30 minutes is 90 minutes, or
		// 5,400,000 ms.
		return ((((hour * 60) + minute) * 60) * 1000);
	}

	public static Date parseDateString(String date) throws ParseException {
		// The pattern matches the layout of Date.toString, for example "Wed Mar 05 13:05:00 GMT
		// 2020". It uses the default locale for day and month names.
		SimpleDateFormat f1 = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");

		return f1.parse(date);
	}

	public static String getUTCdatetimeAsString() {
	    // Uses the same pattern as parseDateString, but always renders the current instant in UTC.
	    final SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

	    return sdf.format(new Date());
	}

	public static Date parseDropboxDateDateString(String date) throws ParseException {
		// Locale.US lets English day and month names parse whatever the device locale is. ZZZZZ
		// accepts a numeric offset such as "+0000".
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ", Locale.US);
		return format.parse(date);
	}

	public static int getStandardDayIndex(Context context, String day) {
		// Only the first three letters are compared, case-insensitively, so "Monday" and "mon"
		// both give 1.
		if(day.length() > 3) {
			day = day.substring(0, 3);
		}

		// Sunday maps to 0 and Saturday to 6, the same numbering getShortDayName reverses.
		// Anything else gives -1.
		return day.equalsIgnoreCase("SUN") ? 0 : day.equalsIgnoreCase("MON") ? 1 : day.equalsIgnoreCase("TUE") ? 2 : day.equalsIgnoreCase("WED") ? 3 : day.equalsIgnoreCase("THU") ? 4 : day.equalsIgnoreCase("FRI") ? 5 : day.equalsIgnoreCase("SAT") ? 6 : -1;
	}

	public static String getShortDayName(Context ctx, int day) {
		String dayName = "";
		// Values outside 0 to 6 fall through every case and return an empty string.
		switch(day) {
			case 0:
				dayName = "SUN";
				break;

			case 1:
				dayName = "MON";
				break;

			case 2:
				dayName = "TUE";
				break;

			case 3:
				dayName = "WED";
				break;

			case 4:
				dayName = "THU";
				break;

			case 5:
				dayName = "FRI";
				break;

			case 6:
				dayName = "SAT";
				break;
		}
		return dayName;
	}

	/**
	 * Uses the default locale and the device's default zone.
	 */
	public static String format(String format, Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(date);
	}

	public static String format(String format, Calendar calendar) {
		return format(format, calendar.getTime());
	}

	public static Calendar getCalendar(TimeZone timeZone) {
		return Calendar.getInstance(timeZone);
	}

	public static int getCurrentGmtOffset() {
		// The offset is in milliseconds and includes daylight saving in effect at the current
		// moment.
		return Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis());
	}

	public static boolean isDateBefore(Date date) {
		Date currentDate = new Date();
		// A date on today's calendar day never counts as before, even if its time has already
		// passed.
		if(isMatch(date, currentDate)) return false;

		return date.before(currentDate);
	}

	/**
	 * Compares only day, month and year as seen in the device's default zone; times of day are
	 * ignored.
	 */
	public static boolean isMatch(Date date1, Date date2) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date1);
		int day1 = cal.get(Calendar.DAY_OF_MONTH);
		int month1 = cal.get(Calendar.MONTH);
		int year1 = cal.get(Calendar.YEAR);

		cal.setTime(date2);
		int day2 = cal.get(Calendar.DAY_OF_MONTH);
		int month2 = cal.get(Calendar.MONTH);
		int year2 = cal.get(Calendar.YEAR);

		return day1 == day2 && month1 == month2 && year1 == year2;
	}

}
