package nxd.dao;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import app.core.AppConfig;
import app.core.FreshHome;
import nxd.util.DbConnection;

/**
 * Databases SchemaMigrations made in a fresh home for each test class, plus a stand-in for
 * LocalListener's port: it records each line it gets and answers the first reply whose key the
 * line starts with (no key: no answer).
 */
abstract class DaoTestHome {
	@TempDir
	static Path home;
	/**
	 * The listener thread adds lines while the test thread reads them, so a copy-on-write list is
	 * used.
	 */
	static final List<String> received = new CopyOnWriteArrayList<>();
	static final Map<String, String> replies = new ConcurrentHashMap<>();
	private static ServerSocket listener;

	@BeforeAll
	static void createHome() throws Exception {
		FreshHome.create(home);
		received.clear();
		replies.clear();
		listener = new ServerSocket(20010, 5, InetAddress.getByName("127.0.0.1"));
		AppConfig.getInstance().localPort = listener.getLocalPort();
		AppConfig.getInstance().listenIp = "127.0.0.1";
		Thread t = new Thread(() -> {
			while (!listener.isClosed()) {
				// One line is read per connection, and the connection closes after the answer.
				// Errors are swallowed so one bad client doesn't end the loop.
				try (Socket s = listener.accept();
						BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
						PrintWriter pw = new PrintWriter(s.getOutputStream(), true)) {
					String line = br.readLine();
					received.add(line);
					// ConcurrentHashMap has no defined order, so when two keys prefix the same
					// line either may win. Keys should not prefix one another.
					replies.entrySet().stream().filter(e -> line.startsWith(e.getKey())).findFirst()
							.ifPresent(e -> pw.println(e.getValue()));
				} catch (Exception ignore) {
				}
			}
		});
		// A daemon thread, so a blocked accept doesn't keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	@AfterAll
	static void closeHome() throws Exception {
		listener.close();
		FreshHome.close();
	}

	/** The stand-in got the line (a command with no answer may arrive after the call returns). */
	static void awaitReceived(String line) throws InterruptedException {
		// Waits up to 50 × 20 ms = 1 s.
		for (int i = 0; i < 50 && !received.contains(line); i++) Thread.sleep(20);
		assertTrue(received.contains(line), line);
	}

	/** Runs SQL on the config database. */
	static boolean sql(String sql, Object... args) {
		try (DbConnection db = DaoUtil.getDbConfig()) {
			return db.execute(sql, args);
		}
	}

	static int count(String sql, Object... args) {
		try (DbConnection db = DaoUtil.getDbConfig()) {
			// Reads the first column as an int, so this also fetches ids.
			return db.queryInt(sql, args);
		}
	}

	/** Forgets the notices so far. */
	static void clearNotices() {
		sql("delete from update_time");
	}

	/** A change notice for tname landed in update_time with a yyyyMMddHHmmss stamp. */
	static void assertNotice(String tname) {
		// Exactly one notice row must match.
		assertTrue(count("select count(*) from update_time where tname = ? and length(mtime) = 14", tname) == 1,
				"notice " + tname);
	}
}
