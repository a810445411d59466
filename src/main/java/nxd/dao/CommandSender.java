package nxd.dao;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.core.AppConfig;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the running server about changes and asks it questions. A change notice stamps the
 * table name (or a "/CMD args" line) in the config database's update_time table, which
 * ConfigLoader polls every 5 seconds. A question is one line sent over TCP to LocalListener on
 * the local port; the answer is the one line it prints back.
 */
public class CommandSender {
	private static final Logger logger = LoggerFactory.getLogger(CommandSender.class);

	/** Stamps tname in update_time with the current time; false when the database write fails. */
	public static boolean notifyChange(String tname) {
		// Merge keyed on tname keeps one row per name, and each notice overwrites its time. The
		// 14-digit stamp sorts as text in time order.
		String sql = "merge into update_time(tname, mtime) key(tname)"
				+ " values(?, formatdatetime(now(), 'yyyyMMddHHmmss'))";
		try (DbConnection db = DaoUtil.getDbConfig()) {
			if (!db.execute(sql, tname)) {
				logger.error("CommandSender.notifyChange, DB error! - {}", tname);
				return false;
			}
		}
		return true;
	}

	/**
	 * These three do exactly what notifyChange does.
	 */
	public static boolean notifyChanged(String tname) { return notifyChange(tname); }
	public static boolean notifyUpdate(String tname) { return notifyChange(tname); }
	public static boolean send(String tname) { return notifyChange(tname); }

	/**
	 * Sends one command line to LocalListener and, when reply is set, returns the line it answers.
	 * null when the listener cannot be reached or does not answer.
	 */
	public static String request(String cmd, boolean reply) {
		AppConfig config = AppConfig.getInstance();
		try (Socket sock = new Socket()) {
			// Gives up connecting after 2000 ms.
			sock.connect(new InetSocketAddress(config.getListenAddress(), config.localPort), 2000);
			// A read that waits longer than 2000 ms throws, and the request returns null.
			sock.setSoTimeout(2000);
			// Autoflush is on, so println sends the line before the answer is read.
			PrintWriter pw = new PrintWriter(sock.getOutputStream(), true);
			pw.println(cmd);
			if (!reply) {
				// "" means sent without waiting for an answer, which keeps it apart from null, the
				// failure value.
				return "";
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			// null when the listener closes the connection without sending a line.
			return br.readLine();
		} catch (Exception e) {
			// Only the command word is logged: the rest may be a licence key.
			logger.error("CommandSender.request, {} - {}", e.toString(), cmd.split(" ")[0]);
			return null;
		}
	}

	/** "inMemory|persistent|negative" cache sizes, or null when the server cannot be reached. */
	public static String getCacheSize() {
		return request("/GCSL", true);
	}

	public static String getDomainCategory(String domain) {
		return CommonUtil.toStr(request("/D " + domain, true));
	}

	public static boolean isValidLicenseKey(String licKey) {
		// Only an exact "/TRUE" counts; any other answer, no answer or a failure gives false.
		return "/TRUE".equals(request("/IVLK " + licKey, true));
	}

	public static boolean isExpiredLicenseKey(String licKey) {
		return "/TRUE".equals(request("/IELK " + licKey, true));
	}
}
