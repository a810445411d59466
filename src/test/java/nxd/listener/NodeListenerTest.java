/*
 * Runs both ends of the cluster protocol in one JVM and checks what passes between them: the hello
 * message, traffic and error datagrams, cluster_monitor rows, forwarded logins and slave up/down
 * state. startMaster seeds the home, points listenIp and masterIp at loopback and starts the
 * master's TCP and UDP listener threads. It then waits until the slave's NodeSettings connects, so
 * every test begins with a connection in place. The singletons carry over from test to test. close
 * resets NodeSettings before it closes the home.
 */
package nxd.listener;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.core.AppConfig;
import app.core.DbPool;
import app.core.FreshHome;
import app.core.LicenseManager;
import app.core.LoadedHome;
import app.core.RateLimiter;
import nxd.dictionary.SignalFlusher;
import nxd.dictionary.SlaveDic;
import nxd.dictionary.UserDictionary;
import nxd.lookup.LastErrorStore;
import nxd.lookup.NxError;
import nxd.stats.StatsContext;
import nxd.util.DbConnection;

/**
 * Both ends of the cluster protocol in one JVM: the master's NodeListener and UdpListener on
 * 127.0.0.1:NODE_PORT (TCP and UDP), asked by the slave's NodeSettings, UdpClient and SignalFlusher.
 */
class NodeListenerTest {
	/**
	 * Fixed port shared by the TCP and UDP listeners; unlike LocalListenerTest, it is not probed
	 * for being free.
	 */
	static final int NODE_PORT = 20501;
	static final String SLAVE = "127.0.0.1";

	@TempDir
	static Path home;
	static AppConfig config;

	@BeforeAll
	static void startMaster() throws Exception {
		// User single (uniq name read back later) belongs to operator acme and is used by the
		// forwarded-login test.
		LoadedHome.load(home, "insert into operator(id, name) values(2, 'acme')",
				"insert into user(id, op_id, policy_id, name, token) values(12, 2, 1, 'single', 'TOKSINGL')");
		config = AppConfig.getInstance();
		config.listenIp = "127.0.0.1";
		config.masterIp = "127.0.0.1";
		config.nodePort = NODE_PORT;
		config.logRetentionDays = 30;
		start(NodeListener.getInstance());
		start(UdpListener.getInstance());
		// Every test relies on this connection; if it isn't made within waitFor's limit, the setup
		// fails here.
		waitFor(() -> NodeSettings.getInstance().connectMaster());
	}

	@AfterAll
	static void close() throws Exception {
		// NodeSettings is reset before the home is closed.
		NodeSettings.getInstance().reset();
		FreshHome.close();
	}

	/**
	 * Starts the thread only when it is still NEW. A second call for the same Thread object would
	 * otherwise throw IllegalThreadStateException.
	 */
	static void start(Thread t) {
		if (t.getState() == Thread.State.NEW) t.start();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, for about ten seconds. It then checks once more, so
		// a condition that turns true late still passes.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Takes ownership of the given connection and closes it after reading one int, so each call
	 * needs a freshly opened connection.
	 */
	static int count(DbConnection conn, String sql) {
		try (DbConnection c = conn) {
			return c.queryInt(sql);
		}
	}

	@Test
	void slaveTakesTheMastersLicenceAndBlacklistType() {
		NodeSettings node = NodeSettings.getInstance();
		// The hello message joins the full licence and the blacklist type with one space.
		assertEquals(LicenseManager.getInstance().getFullLicense() + " " + config.blacklistType, node.getHelloMessage());
		assertEquals(config.blacklistType + "", node.getMasterBlacklistType());
		assertTrue(node.isConnected());
	}

	@Test
	void masterRecordsTheSlavesTrafficLinesErrorsAndNode() throws Exception {
		// Clears the private static instance through reflection, so getInstance builds a new
		// StatsContext and initColumns runs on it, rather than reusing one left by other tests.
		Field f = StatsContext.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		StatsContext ctx = StatsContext.getInstance();
		Method init = StatsContext.class.getDeclaredMethod("initColumns");
		init.setAccessible(true);
		init.invoke(ctx);

		UdpClient slave = UdpClient.getInstance();
		slave.send("1|slave.example|10.0.0.7|alice|Default|Adult|acme|3|1|Adult|detail|10.0.0.7");
		NxError err = new NxError();
		err.domain = "slave.example";
		err.clientIp = "10.0.0.7";
		err.reasonDetail = "detail";
		slave.sendError(err);
		slave.poll();

		// one listener thread takes the datagrams in order: the error comes after the line
		waitFor(() -> LastErrorStore.getInstance().getError("10.0.0.7", "slave.example") != null);
		// requestError asks the master for a stored error: the known pair returns its detail, and
		// another client IP returns null.
		assertEquals("detail", slave.requestError("10.0.0.7", "slave.example").reasonDetail);
		assertNull(slave.requestError("10.0.0.8", "slave.example"));
		// One cluster_monitor row must appear for the slave's address, 127.0.0.1.
		waitFor(() -> count(DbPool.getInstance().connectConfig(),
				"select count(*) from cluster_monitor where node_ip = '" + SLAVE + "'") == 1);
		// Master and slave share this JVM, so the stored req_cnt equals this process's RateLimiter
		// count.
		assertEquals(RateLimiter.getInstance().getRequestCount(),
				count(DbPool.getInstance().connectConfig(), "select req_cnt from cluster_monitor"));

		// Calls the private flush directly so the traffic row is written now instead of waiting
		// for a scheduled flush.
		Method flush = StatsContext.class.getDeclaredMethod("flush");
		flush.setAccessible(true);
		flush.invoke(ctx);
		// Joins block to log_domain on the domain id; exactly one block row must exist for
		// slave.example.
		assertEquals(1, count(DbPool.getInstance().connectTraffic(),
				"select count(*) from block a, log_domain b where a.domain_id = b.id and b.domain = 'slave.example'"));
	}

	@Test
	void userKnownOnTheMasterIsFoundForTheSlavesClient() throws Exception {
		String ip = "10.9.0.1";
		String uniqName = UserDictionary.getInstance().findByName("single").uniqName;
		// a login on the slave goes to the master's store
		LoginForwarder.getInstance().forward(ip, uniqName);

		SignalFlusher sessions = SignalFlusher.getInstance();
		start(sessions);
		// The first lookup returns an empty string while it asks the master. waitFor then polls
		// until the answer arrives.
		assertEquals("", sessions.findUser(ip), "the first lookup only asks the master");
		waitFor(() -> uniqName.equals(sessions.findUser(ip)));

		// Deleting the IP from the master's store must succeed, and after that the UDP lookup gets
		// /NOTFOUND.
		assertTrue(NodeSettings.getMasterStore().deleteIp(ip));
		assertEquals("/NOTFOUND", UdpClient.getInstance().findUser(ip));
	}

	@Test
	void slaveIsDownOnceItsConnectionAndItsReportsStop() throws Exception {
		// a slave of its own address; the slave classes of this JVM are the MasterCheckThread's too
		String slaveIp = "127.0.0.5";
		InetSocketAddress node = new InetSocketAddress("127.0.0.1", NODE_PORT);
		SlaveDic slaves = SlaveDic.getInstance();
		assertFalse(slaves.isSlaveOn(slaveIp));
		// The slave counts as on while the TCP connection is open, and leaving the try block
		// closes it.
		try (Socket conn = new Socket()) {
			conn.bind(new InetSocketAddress(slaveIp, 0));
			conn.connect(node);
			waitFor(() -> slaves.isSlaveOn(slaveIp));
		}
		// Once the connection closes, the slave must drop to off.
		waitFor(() -> !slaves.isSlaveOn(slaveIp));

		// A single /STAT datagram from the same address brings the slave back on without a TCP
		// connection.
		try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress(slaveIp, 0))) {
			byte[] stat = "/STAT 5 1 1 1".getBytes(StandardCharsets.UTF_8);
			udp.send(new DatagramPacket(stat, stat.length, node));
		}
		waitFor(() -> slaves.isSlaveOn(slaveIp));
	}
}
