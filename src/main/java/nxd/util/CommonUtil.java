package nxd.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.xbill.DNS.Type;

/**
 * String, number, flag and bit-set helpers. The schema keeps flags as 'TRUE'/'FALSE' text and
 * category sets as comma-separated ids.
 */
public class CommonUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) { return !isEmpty(s); }
	public static boolean notEmpty(String s) { return !isEmpty(s); }
	public static boolean isValidResult(String s) { return !isEmpty(s); }

	public static boolean hasText(String s) {
		return s != null && !s.trim().isEmpty();
	}

	/** True for null and for the text "null" that a form posts for an unset field. */
	public static boolean isNull(String s) {
		// The text is trimmed first, so " NULL " also counts.
		return s == null || "null".equalsIgnoreCase(s.trim());
	}

	public static String toStr(Object o) {
		return o == null ? "" : o.toString();
	}

	public static String nullToEmpty(String s) { return toStr(s); }
	public static String asString(Object o) { return toStr(o); }
	public static String safeString(Object o) { return toStr(o); }
	public static String toText(Object o) { return toStr(o); }

	/** The number in the text, or 0 when there is none. */
	public static int toInt(Object o) {
		try {
			// Null, decimals and numbers outside the int range (e.g. "3000000000") all give 0.
			return Integer.parseInt(toStr(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int toInt(boolean b) { return boolToInt(b); }
	public static int parseInt(String s) { return toInt(s); }

	public static boolean isNumeric(String s) {
		// No plus sign and no decimal point. Spaces around the digits are allowed.
		return hasText(s) && s.trim().matches("-?\\d+");
	}

	/** True for Boolean.TRUE and for the text TRUE, 1, Y, YES or ON in any case. */
	public static boolean toBoolean(Object o) {
		String s = toStr(o).trim();
		// Anything else is false, including null, "" and "FALSE".
		return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("y")
				|| s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on");
	}

	/** The 'TRUE'/'FALSE' text the flag columns hold. */
	public static String toFlag(boolean b) {
		return b ? "TRUE" : "FALSE";
	}

	public static String toDbValue(boolean b) { return toFlag(b); }
	public static String toBoolString(boolean b) { return toFlag(b); }
	public static String toBoolStr(boolean b) { return toFlag(b); }
	public static String fromBoolean(boolean b) { return toFlag(b); }

	public static int boolToInt(boolean b) {
		return b ? 1 : 0;
	}

	/** The first n characters ("" for null). */
	public static String truncate(String s, int n) {
		if (s == null) return "";
		return s.length() > n ? s.substring(0, n) : s;
	}

	public static String left(String s, int n) { return truncate(s, n); }
	public static String cut(String s, int n) { return truncate(s, n); }
	public static String fixLength(String s, int n) { return truncate(s, n); }

	public static String join(String[] arr, String sep) {
		return arr == null ? "" : String.join(sep, arr);
	}

	/** Trims every element in place and returns the same array. */
	public static String[] trimAll(String[] arr) {
		// A null array comes back as null, and null elements stay null.
		for (int i = 0; arr != null && i < arr.length; i++) {
			if (arr[i] != null) arr[i] = arr[i].trim();
		}
		return arr;
	}

	public static List<String> toStringList(List<String> list) {
		// The result is a copy, so the caller can change it without touching the source list.
		return new ArrayList<>(list);
	}

	/** True for 40 hex digits, the form a stored SHA-1 password takes. */
	public static boolean isSha1(String s) {
		return s != null && s.matches("[0-9a-fA-F]{40}");
	}

	public static boolean isAscii(String s) {
		// Null counts as ASCII.
		return s == null || s.chars().allMatch(c -> c < 128);
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/** The offset of a page that starts at 1. */
	public static int calcOffset(int limit, int page) {
		// Page 0 or below gives offset 0. For example, limit 20 and page 3 give 40.
		return Math.max(page - 1, 0) * limit;
	}

	public static int getOffset(int limit, int page) { return calcOffset(limit, page); }
	public static int pageOffset(int limit, int page) { return calcOffset(limit, page); }

	/** "1,5,7" becomes the bits {1,5,7}; anything that is not a number is skipped. */
	public static BitSet toBitSet(String ids) {
		BitSet bits = new BitSet();
		for (String id : toStr(ids).split(",")) {
			int n = toInt(id);
			// toInt gives 0 for text that is not a number, so only a literal "0" sets bit 0.
			// Negative ids are skipped, so "1,x,-2,5" gives {1,5}, and "" gives the empty set.
			if (n > 0 || id.trim().equals("0")) bits.set(n);
		}
		return bits;
	}

	public static BitSet stringToBitSet(String ids) { return toBitSet(ids); }

	/** The bits as "1,5,7" ("" when none is set). */
	public static String encodeBits(BitSet bits) {
		if (bits == null) return "";
		StringBuilder sb = new StringBuilder();
		// Ascending, with no spaces, so the text reads back unchanged through toBitSet.
		bits.stream().forEach(i -> sb.append(sb.length() == 0 ? "" : ",").append(i));
		return sb.toString();
	}

	public static String toTag(BitSet bits) { return encodeBits(bits); }
	public static String bitSetToString(BitSet bits) { return encodeBits(bits); }

	/** The dotted address of a relay client, sent in a DNS label as 8 hex digits. */
	public static String decode(String hex) {
		try {
			return Long.toString(Long.parseLong(hex, 16));
		} catch (Exception e) {
			return "";
		}
	}

	public static String toHtml(Object o) {
		// & goes first, so the entities added by the later replacements are not escaped a second
		// time.
		return toStr(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("\n", "<br>");
	}

	/** The DNS query type's name, e.g. 1 gives "A". */
	public static String typeToString(int type) {
		return Type.string(type);
	}

	public static String typeName(int type) { return typeToString(type); }

	public static int randomInt(int min, int max) {
		// Both bounds are included, and min must not exceed max.
		return ThreadLocalRandom.current().nextInt(min, max + 1);
	}

	/** Runs the command and appends its output; false when it cannot run or exits with an error. */
	public static boolean runCommand(String cmd, StringBuilder out) {
		try {
			// The command is split on whitespace and run without a shell, so quotes and pipes
			// reach the program as literal arguments. Stderr is merged so that one read drains
			// both streams.
			Process p = new ProcessBuilder(cmd.split("\\s+")).redirectErrorStream(true).start();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line;
				while ((line = r.readLine()) != null) out.append(line).append('\n');
			}
			// waitFor is reached only after the output has been read to the end.
			return p.waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so a caller's loop can still see it.
			Thread.currentThread().interrupt();
		}
	}

	public static String stackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
