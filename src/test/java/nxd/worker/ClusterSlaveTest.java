/*
 * Starts a master home, serves its databases over H2 TCP, then turns this JVM into a slave. It
 * checks that built-in list changes queued on the master reach the slave's local backup. It also
 * checks that losing the master's databases and node port is detected and later cleared. The two
 * tests share the static setup, and the second stops and replaces the H2 server held in the static
 * field. Workers run on their own threads, so results are polled with waitFor.
 */
package nxd.worker;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.core.AppConfig;
import app.core.AppPaths;
import app.core.DbPool;
import app.core.FreshHome;
import app.core.LicenseManager;
import nxd.listener.NodeListener;
import nxd.listener.NodeSettings;
import nxd.listener.UdpClient;
import nxd.lookup.BlockReason;
import nxd.util.DbConnection;

/**
 * A slave's workers in one JVM: the master's databases are served by an H2 TCP server as Main
 * starts it, and the slave's DbPool reaches them as on a real slave; the master's NodeListener
 * runs on NODE_PORT.
 */
class ClusterSlaveTest {
	static final int NODE_PORT = 20501;
	static final int H2_PORT = 20502;
	static final int DEAD_PORT = 20509;

	@TempDir
	static Path master;
	@TempDir
	static Path slave;
	static String masterDb;
	static Server h2;
	static AppConfig config;

	@BeforeAll
	static void startMasterAndSlave() throws Exception {
		FreshHome.create(master);
		// After the master home is created, dbPath points at the master's folder. It is saved here
		// because the slave home replaces it.
		masterDb = AppPaths.dbPath;
		FreshHome.create(slave);
		config = AppConfig.getInstance();
		config.slaveFlag = false;
		LicenseManager.getInstance(); // as the master's, before this JVM turns slave
		h2 = Server.createTcpServer("-baseDir", masterDb, "-tcpPort", H2_PORT + "").start();
		config.listenIp = "127.0.0.1";
		config.masterIp = "127.0.0.1";
		config.h2dbPort = H2_PORT;
		config.nodePort = NODE_PORT;
		config.slaveFlag = true;
		FreshHome.close(); // the next DbPool is a slave's
	}

	@AfterAll
	static void stop() throws Exception {
		// The flag and port are restored because the second test changes the node port.
		config.slaveFlag = false;
		config.nodePort = NODE_PORT;
		FreshHome.close();
		h2.stop();
	}

	static void waitFor(int seconds, BooleanSupplier done) throws InterruptedException {
		// Polls every 100 ms for up to ten tries per second, then asserts once more so that a
		// timeout fails the test.
		for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(done.getAsBoolean());
	}

	static String local(String sql) {
		// Reads the slave's backup copy, while connectJahaslist reaches the master's database.
		try (DbConnection conn = DbPool.getInstance().connectJahaslistBackup()) {
			return conn.queryString(sql);
		}
	}

	@Test
	void builtInListFollowsTheMastersChanges() throws Exception {
		try (DbConnection conn = DbPool.getInstance().connectJahaslistBackup()) {
			// old.test exists only in the local copy. The asserts expect the blocklist sync below
			// to remove it.
			conn.execute("insert into domain_jahas(domain, category) values('old.test', '7')");
		}
		try (DbConnection onMaster = DbPool.getInstance().connectJahaslist()) {
			assertFalse(onMaster.isFailed());
			// Two sync entries are queued on the master, so the slave is expected to record 2 as
			// its highest applied id.
			ClusterSyncThread.addDomainSync(onMaster, "new.test", 5);
			onMaster.execute("insert into blocklist_cache(blocklist_id, category_id, domain, merge_flag) values(1, 7, 'old.test', true)");
			ClusterSyncThread.addBlocklistSync(onMaster, 1);
		}

		new ClusterSyncThread().start(); // first pass 20 s after start
		// Forty seconds leaves twenty after the first pass.
		waitFor(40, () -> "5".equals(local("select category from domain_jahas where domain = 'new.test'")));
		assertEquals("0", local("select count(*) from domain_jahas where domain = 'old.test'"));
		assertEquals("2", local("select max(id) from cluster_sync"));
	}

	@Test
	void masterDownIsDetectedAndCleared() throws Exception {
		NodeListener listener = NodeListener.getInstance();
		// A thread can be started only once, so the listener singleton is started only if it has
		// not been started yet.
		if (listener.getState() == Thread.State.NEW) listener.start();
		MasterCheckThread check = MasterCheckThread.getInstance();
		check.start();
		waitFor(10, () -> NodeSettings.getInstance().isConnected());

		// the master goes away: its databases and its node port
		h2.stop();
		// The node port is moved to an unused one and the node settings are reset, so later checks
		// must reach the dead port.
		config.nodePort = DEAD_PORT;
		NodeSettings.getInstance().reset();
		waitFor(20, () -> check.masterDown);
		assertNotEquals("", check.masterInfo);
		assertTrue(UdpClient.getInstance().masterDown);
		// While the master is down, a request error must carry the MASTER_DOWN reason text.
		assertEquals(BlockReason.describe(BlockReason.MASTER_DOWN),
				UdpClient.getInstance().requestError("10.0.0.7", "a.test").reasonDetail);

		// The server restarts on the same base folder and port, and the real node port is
		// restored. The check is then expected to clear the flag and empty masterInfo.
		h2 = Server.createTcpServer("-baseDir", masterDb, "-tcpPort", H2_PORT + "").start();
		config.nodePort = NODE_PORT;
		waitFor(20, () -> !check.masterDown);
		assertEquals("", check.masterInfo);
	}
}
