package nxd.param;

import app.core.AppConfig;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;

/**
 * Dates and times between their stored form (yyyyMMdd, yyyyMMddHHmm) and the form the admin pages
 * show, which follows the date_display setting (AppConfig.dateFormat).
 */
public class ParamUtil {

	private static String dateFormat() {
		String f = AppConfig.getInstance().dateFormat;
		// An empty date_display setting falls back to yyyy-MM-dd.
		return CommonUtil.isEmpty(f) ? "yyyy-MM-dd" : f;
	}

	/** The shown date and time pattern; without the year when noYear is set. */
	public static String getTimeFormat(boolean noYear) {
		String f = noYear ? AppConfig.getInstance().dateFormatNoYear : dateFormat();
		// An empty no-year pattern falls back to the full date pattern. By default the result is
		// "yyyy-MM-dd HH:mm".
		return (CommonUtil.isEmpty(f) ? dateFormat() : f) + " HH:mm";
	}

	/** yyyyMMdd as shown; a value that is no such date comes back as it is. */
	public static String toDisplay(String yyyyMMdd) {
		return DateUtil.convertFormat("yyyyMMdd", dateFormat(), CommonUtil.toStr(yyyyMMdd));
	}

	public static String formatDate(String yyyyMMdd) { return toDisplay(yyyyMMdd); }

	/** yyyyMMddHHmm as shown. */
	public static String formatTime(String yyyyMMddHHmm) {
		return DateUtil.convertFormat("yyyyMMddHHmm", getTimeFormat(false), CommonUtil.toStr(yyyyMMddHHmm));
	}

	public static String toReadableTime(String yyyyMMddHHmm) { return formatTime(yyyyMMddHHmm); }

	/** yyyyMMddHHmm as "yyyy/MM/dd HH:mm". */
	public static String toSlashFormat(String yyyyMMddHHmm) {
		return DateUtil.convertFormat("yyyyMMddHHmm", "yyyy/MM/dd HH:mm", CommonUtil.toStr(yyyyMMddHHmm));
	}

	/** A stored date (8 digits) or time as shown. */
	public static String format(String value) {
		// Exactly eight characters counts as a date. Every other length, for example twelve
		// digits, is handled as a time.
		return CommonUtil.toStr(value).length() == 8 ? toDisplay(value) : formatTime(value);
	}

	/**
	 * A date or time as a page sends it back, in the stored digit order (yyyyMMdd or
	 * yyyyMMddHHmm); any other text comes back as it is. Never null.
	 */
	public static String normalize(String value) {
		String v = CommonUtil.toStr(value).trim();
		// Tries the time pattern first. Unchanged text means it did not match, so the date pattern
		// is tried next, and text matching neither comes back trimmed.
		String time = DateUtil.convertFormat(getTimeFormat(false), "yyyyMMddHHmm", v);
		return time.equals(v) ? DateUtil.convertFormat(dateFormat(), "yyyyMMdd", v) : time;
	}

	public static String normalizeTime(String value) { return normalize(value); }
	public static String clean(String value) { return normalize(value); }
}
