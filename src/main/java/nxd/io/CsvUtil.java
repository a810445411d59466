package nxd.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.core.AppPaths;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DomainValidator;
import nxd.util.FileUtil;

/**
 * CSV files of the admin pages' import and export, and the few system facts that Main,
 * MaintenanceThread and LicenseChecker read besides the database: a new system id, the install
 * time and the NTP time.
 */
public class CsvUtil {

	/**
	 * Quotes a field only when it has to; inner quotes are doubled, so a"b becomes "a""b".
	 */
	private static String quote(Object o) {
		String s = CommonUtil.toStr(o);
		if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
			s = "\"" + s.replace("\"", "\"\"") + "\"";
		}
		return s;
	}

	/** Writes the rows, the first being the header; fields with a comma, quote or line break are quoted. */
	public static boolean write(String path, List<Object[]> rows) {
		StringBuilder sb = new StringBuilder();
		for (Object[] row : rows) {
			for (int i = 0; i < row.length; i++) {
				if (i > 0) sb.append(',');
				sb.append(quote(row[i]));
			}
			// Rows end in CRLF; read() accepts CRLF, a lone LF or a lone CR.
			sb.append("\r\n");
		}
		return FileUtil.writeString(path, sb.toString(), "UTF-8");
	}

	/** The data rows of a file that write() made: every row after the header, as String fields. */
	public static List<Object[]> read(String path) throws IOException {
		// Reads the whole file into memory, as UTF-8 to match write().
		String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		List<Object[]> rows = new ArrayList<>();
		List<String> row = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				// Inside quotes, a doubled quote is one literal quote.
				if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				// A quote outside quotes opens a quoted part; commas and line breaks in that part
				// stay in the field.
				quoted = true;
			} else if (c == ',') {
				row.add(field.toString());
				field.setLength(0);
			} else if (c == '\n' || c == '\r') {
				// CRLF counts as one row end. A blank line yields a row with one empty field.
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
				row.add(field.toString());
				field.setLength(0);
				rows.add(row.toArray());
				row = new ArrayList<>();
			} else {
				field.append(c);
			}
		}
		// Keeps a last row that has no line break after it; a final line break adds no empty row.
		if (field.length() > 0 || !row.isEmpty()) {
			row.add(field.toString());
			rows.add(row.toArray());
		}
		// Drops the header row; the result is a view of the list, and is empty when the file is.
		return rows.isEmpty() ? rows : rows.subList(1, rows.size());
	}

	/** A new system id: 32 hex digits. */
	public static String generateId() {
		// A random UUID has 36 characters; removing the four dashes leaves 32.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * When the program was installed, as yyyyMMddHHmmss: the time of its oldest file under conf/,
	 * which the install put there. "" when there is none.
	 */
	public static String getInstallTime() {
		long oldest = Long.MAX_VALUE;
		for (String f : FileUtil.listFiles(new File(AppPaths.cfgPropertiesPath).getParent())) {
			// lastModified is 0 for a file it cannot read, and a 0 wins the minimum.
			oldest = Math.min(oldest, new File(f).lastModified());
		}
		return oldest == Long.MAX_VALUE ? "" : DateUtil.format("yyyyMMddHHmmss", new Date(oldest));
	}

	/** The NTP server's time as yyyyMMddHHmmss, or "" when it does not answer. */
	public static String getNtpDate() {
		Date d = DomainValidator.checkUdpNtp(3000);
		return d == null ? "" : DateUtil.format("yyyyMMddHHmmss", d);
	}
}
