/*
 * Checks that the SQL given to LoadedHome reaches AppConfig when the loader is built, and that a
 * conditional forwarder inserted through its DAO after the loader thread starts can be found
 * through ConditionalForwarder within a bounded wait.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxd.dao.ConditionalForwarderDao;
import nxd.data.ConditionalForwarderData;
import nxd.dictionary.ConditionalForwarder;
import nxd.util.DbConnection;

class ConfigLoaderTest {
	@TempDir
	Path home;

	@AfterEach
	void close() throws Exception {
		FreshHome.close();
	}

	@Test
	void daoChangeIsLoadedWithinAPoll() throws Exception {
		// The config row values a_query_only 'TRUE' and system_id 'sys1' should appear as
		// queryOnly and hostPrefix.
		ConfigLoader loader = LoadedHome.load(home, "update config set a_query_only = 'TRUE', system_id = 'sys1'");
		AppConfig config = AppConfig.getInstance();
		assertTrue(config.queryOnly);
		assertEquals("sys1", config.hostPrefix);
		try (DbConnection conn = DbPool.getInstance().getConnection()) {
			assertEquals(conn.queryString("select install_time from config"), config.installTime);
		}
		loader.setDaemon(true);
		loader.start();
		try {
			Thread.sleep(1000);
			ConditionalForwarderData data = new ConditionalForwarderData();
			data.domain = "cond.test";
			data.ip = "127.0.0.2";
			// The forwarder must be absent before the insert, so that a later non-null result can
			// only come from the loader picking up the change.
			assertNull(ConditionalForwarder.getInstance().findResolver("www.cond.test"));
			assertTrue(new ConditionalForwarderDao().insert(data));
			// Checks up to 60 times, 200 ms apart (about 12 seconds in all), and stops as soon as
			// the resolver appears.
			for (int i = 0; i < 60 && ConditionalForwarder.getInstance().findResolver("www.cond.test") == null; i++) {
				Thread.sleep(200);
			}
			assertNotNull(ConditionalForwarder.getInstance().findResolver("www.cond.test"));
		} finally {
			loader.stop(); // the poll never ends; it must not poll the next test's home
			// AppConfig is a shared singleton, so queryOnly is reset here to keep it from leaking
			// into later tests.
			config.queryOnly = false;
		}
	}
}
