/*
 * Appends each message plus a newline, UTF-8 encoded, to the export log path, and creates the file
 * on the first write.
 */
package app.core.output;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import app.core.AppPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The file export: appends each exported log message as one line to AppPaths.exportLogPath.
 */
public class SyslogSender {
	private static final Logger logger = LoggerFactory.getLogger(SyslogSender.class);

	/**
	 * Synchronized so that lines written by several threads of this process do not interleave in
	 * the file.
	 */
	public static synchronized void send(String message) {
		try {
			Files.write(Paths.get(AppPaths.exportLogPath), (message + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (Exception e) {
			// A failed write is only logged: the message is lost and the caller is not told.
			logger.error("SyslogSender.send, {}", e.toString());
		}
	}
}
