/*
 * Wraps java.io and java.nio file calls so that failures become empty results or false instead of
 * exceptions: text reads give "", line reads give an empty array, and writes, copies and deletes
 * report true or false. readLines builds on readText. The settings helpers work two ways: reading
 * goes through PropertyFiles.loadPropertiesDefault into a plain map, while writeValue edits the
 * file line by line through readLines and writeString, so the other lines keep their text and
 * order. Several public methods are aliases that forward to one implementation.
 */
package nxd.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import app.core.PropertyFiles;

/**
 * Text files, the key=value settings file, and folders. Reads of a missing file give "" (or no
 * lines); writes report success.
 */
public class FileUtil {

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean isDirectory(String path) {
		// The path must not be null: unlike exists, there is no guard here, and new File(null)
		// throws NullPointerException.
		return new File(path).isDirectory();
	}

	public static String readText(String path, String charset) {
		try {
			// Every failure is caught, including a missing file, a read error or an unknown
			// charset name, so "" also stands for an empty file and callers cannot tell the cases
			// apart.
			return new String(Files.readAllBytes(Paths.get(path)), Charset.forName(charset));
		} catch (Exception e) {
			return "";
		}
	}

	public static String readText(String path) { return readText(path, "UTF-8"); }
	public static String readFile(String path) { return readText(path); }
	public static String read(String path) { return readText(path); }

	public static String[] readLines(String path, String charset) {
		String text = readText(path, charset);
		// Empty text gives no lines rather than one empty line. Both CRLF and LF endings split,
		// and split drops trailing empty strings, so "a\r\nb\n" gives ["a", "b"].
		return text.isEmpty() ? new String[0] : text.split("\r?\n");
	}

	public static String[] readLines(String path) { return readLines(path, "UTF-8"); }

	public static boolean writeString(String path, String text, String charset) {
		try {
			// With no open options, Files.write creates the file or truncates an existing one. The
			// parent folder must already exist. A null text is written as an empty file.
			Files.write(Paths.get(path), CommonUtil.toStr(text).getBytes(Charset.forName(charset)));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean writeString(String path, String text) { return writeString(path, text, "UTF-8"); }
	public static boolean writeFile(String path, String text, String charset) { return writeString(path, text, charset); }
	public static boolean writeFile(String path, String text) { return writeString(path, text); }
	public static boolean write(String path, String text) { return writeString(path, text); }

	public static boolean copyFile(String from, String to) {
		try {
			// Without REPLACE_EXISTING, copying onto an existing target would fail. Only
			// IOException is caught, so an unparsable path string still throws.
			Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean delete(String path) {
		// File.delete returns false for a missing path and for a folder that is not empty.
		return path != null && new File(path).delete();
	}

	public static boolean deleteFile(String path) { return delete(path); }

	/** Full paths of every file below the folder, sub-folders included. */
	public static String[] listFiles(String dir) {
		// Files.walk keeps folders open until its stream is closed, which is why it sits in
		// try-with-resources. The walk includes the start folder itself, and isRegularFile drops
		// it. A missing folder ends in the catch and gives an empty array.
		try (Stream<Path> files = Files.walk(Paths.get(dir))) {
			return files.filter(Files::isRegularFile).map(Path::toString).toArray(String[]::new);
		} catch (Exception e) {
			return new String[0];
		}
	}

	/** Names of the entries directly in the folder. */
	public static String[] listNames(String dir) {
		// File.list returns null when the path is not a folder or cannot be read, so that case
		// becomes an empty array.
		String[] names = new File(dir).list();
		return names == null ? new String[0] : names;
	}

	/** null when the file cannot be read. */
	public static Properties loadProperties(String path) {
		return PropertyFiles.loadPropertiesDefault(path);
	}

	public static Map<String, String> readMap(String path) {
		Map<String, String> map = new HashMap<>();
		Properties props = loadProperties(path);
		// An unreadable file gives an empty map, not null.
		if (props != null) props.forEach((k, v) -> map.put(k.toString(), v.toString()));
		return map;
	}

	public static String readValue(String path, String key) {
		// Returns null both when the key is absent and when the file cannot be read.
		return readMap(path).get(key);
	}

	/** Sets key=value in a settings file: the line of that key is replaced, or one is added; other lines stay. */
	public static boolean writeValue(String path, String key, String value) {
		List<String> out = new ArrayList<>();
		boolean found = false;
		for (String line : readLines(path)) {
			// Pattern.quote makes characters such as '.' in the key match literally. Leading
			// spaces and either '=' or ':' are allowed, so for the key "db.port" the line "
			// db.port : 80" is rewritten as "db.port=5432", while "db.portx=1" and "#db.port=1"
			// stay as they are. Every matching line is replaced, not only the first.
			if (line.matches("\\s*" + java.util.regex.Pattern.quote(key) + "\\s*[=:].*")) {
				line = key + "=" + CommonUtil.toStr(value);
				found = true;
			}
			out.add(line);
		}
		// A key that is not found is appended at the end. When the file is missing, readLines
		// gives nothing and the file is written with this single line.
		if (!found) out.add(key + "=" + CommonUtil.toStr(value));
		// Lines are joined with LF, so a file with CRLF endings is rewritten with LF endings and a
		// final newline.
		return writeString(path, String.join("\n", out) + "\n");
	}

	public static boolean setProperty(String path, String key, String value) { return writeValue(path, key, value); }
}
