package nxd.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Times as epoch seconds (int) or as text in a SimpleDateFormat pattern such as yyyyMMddHHmm.
 */
public class DateUtil {

	public static int now() {
		// Whole seconds; the milliseconds are dropped.
		return (int) (System.currentTimeMillis() / 1000);
	}

	public static int nowSeconds() { return now(); }
	public static int currentTime() { return now(); }
	public static int unixTime() { return now(); }
	public static int getTimestamp() { return now(); }

	/** Minutes since midnight, local time. */
	public static int currentMinute() {
		Calendar c = Calendar.getInstance();
		// For example, 13:45 gives 825.
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	public static Date toDate(int seconds) {
		// 1000L keeps the multiplication in long, so large second counts do not overflow int.
		return new Date(seconds * 1000L);
	}

	public static String format(String pattern, Date date) {
		// A new SimpleDateFormat per call, since one instance must not be shared between threads.
		return new SimpleDateFormat(pattern).format(date);
	}

	/** Now in the pattern. */
	public static String format(String pattern) {
		return format(pattern, new Date());
	}

	public static String formatNow(String pattern) { return format(pattern); }
	public static String today(String pattern) { return format(pattern); }

	/** yyyyMMdd, today's date. */
	public static String getDateStamp() {
		return format("yyyyMMdd");
	}

	/** Now plus the seconds (negative for the past), in the pattern. */
	public static String formatOffset(String pattern, int seconds) {
		// The long multiplication keeps large offsets from overflowing.
		return format(pattern, new Date(System.currentTimeMillis() + seconds * 1000L));
	}

	public static String formatNowOffset(String pattern, int seconds) { return formatOffset(pattern, seconds); }
	public static String getDateFromNow(String pattern, int seconds) { return formatOffset(pattern, seconds); }

	/** yyyyMMddHHmm with the minute floored to a multiple of 5. */
	public static String formatFiveMinuteSlot() {
		Calendar c = Calendar.getInstance();
		// For example, 13:47 becomes 13:45. The pattern drops the seconds.
		c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) / 5 * 5);
		return format("yyyyMMddHHmm", c.getTime());
	}

	private static Date parse(String pattern, String value) {
		try {
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			// Strict parsing rejects impossible dates such as the 30th of February instead of
			// rolling them into the next month.
			f.setLenient(false);
			return f.parse(value);
		} catch (ParseException | RuntimeException e) {
			return null;
		}
	}

	/** The time in the pattern moved by the seconds; "" when it does not parse. */
	public static String addSeconds(String pattern, String value, int seconds) {
		Date d = parse(pattern, value);
		if (d == null) return "";
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.SECOND, seconds);
		return format(pattern, c.getTime());
	}

	public static String plusDays(String pattern, String value, int days) {
		// Each day is 86400 seconds, so across a daylight-saving change the local clock time moves
		// by an hour.
		return addSeconds(pattern, value, days * 86400);
	}

	/** Whole days from b to a (a - b), so the days left until a when b is today; 0 when either does not parse. */
	public static int daysBetween(String pattern, String a, String b) {
		Date da = parse(pattern, a);
		Date db = parse(pattern, b);
		if (da == null || db == null) return 0;
		// Rounding absorbs the 23- and 25-hour days of daylight-saving changes. For example, 36
		// hours gives 2.
		return (int) Math.round((da.getTime() - db.getTime()) / 86400000.0);
	}

	public static int diffDays(String pattern, String a, String b) { return daysBetween(pattern, a, b); }

	/** The value from one pattern into another; the value itself when it does not parse. */
	public static String convertFormat(String from, String to, String value, Locale locale) {
		Date d = parse(from, value);
		// An unparseable value comes back unchanged, so callers can show the raw text.
		return d == null ? value : new SimpleDateFormat(to, locale).format(d);
	}

	public static String convertFormat(String from, String to, String value) {
		return convertFormat(from, to, value, Locale.getDefault());
	}

	public static String reformat(String from, String to, String value) { return convertFormat(from, to, value); }

	/** count times from start, step seconds apart (start included). */
	public static String[] range(String pattern, String start, int step, int count) {
		// A negative count gives an empty array. If start does not parse, every element is "".
		String[] out = new String[Math.max(count, 0)];
		for (int i = 0; i < out.length; i++) {
			out[i] = addSeconds(pattern, start, step * i);
		}
		return out;
	}

	public static String[] getDateSeries(String pattern, String start, int step, int count) { return range(pattern, start, step, count); }

	/** Times from start towards end, step seconds apart; start included, end excluded. A negative step counts down. */
	public static String[] rangeTo(String pattern, String start, String end, int step) {
		List<String> out = new ArrayList<>();
		Date s = parse(pattern, start);
		Date e = parse(pattern, end);
		if (s == null || e == null || step == 0) return new String[0];
		// The loop compares strings, so the pattern must sort like time, with the largest unit
		// first and fixed width, as in yyyyMMddHHmm. For example, 0000 to 0300 in HHmm with a step
		// of 3600 gives 0000, 0100 and 0200.
		for (String t = start; step > 0 ? t.compareTo(end) < 0 : t.compareTo(end) > 0; t = addSeconds(pattern, t, step)) {
			out.add(t);
		}
		return out.toArray(new String[0]);
	}

	public static String[] getDatesBetween(String pattern, String start, String end, int step) { return rangeTo(pattern, start, end, step); }
	public static String[] listTimes(String pattern, String start, String end, int step) { return rangeTo(pattern, start, end, step); }
}
