/*
 * Feeds requests into the statistics context and checks what reaches the traffic tables, the
 * syslog socket and the export file. Each test creates a fresh home, turns remote logging and file
 * export off, registers policies 1 and 2, and rebuilds the context singleton before running
 * initColumns. Logged requests reach the tables only when the private flush runs, so every table
 * assert follows a flush. Syslog and file output are checked without one.
 */
package nxd.stats;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.core.AppConfig;
import app.core.AppPaths;
import app.core.DbPool;
import app.core.FreshHome;
import app.core.RateLimiter;
import app.core.Urls;
import nxd.dictionary.PolicyDic;
import nxd.lookup.Request;
import nxd.policy.Operator;
import nxd.policy.Policy;
import nxd.policy.UniqNameUtils;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

class StatsContextTest {
	static final int SYSLOG_PORT = 20201;

	AppConfig config;
	StatsContext ctx;

	@BeforeEach
	void setUp(@TempDir Path home) throws Exception {
		FreshHome.create(home);
		config = AppConfig.getInstance();
		config.slaveFlag = false;
		config.logRetentionDays = 30;
		config.remoteLogging = false;
		config.fileExport = false;
		config.syslogJson = false;
		config.syslogHost = "127.0.0.1";
		config.syslogPort = SYSLOG_PORT;
		Policy policy = new Policy();
		policy.id = 1;
		policy.name = "Default";
		PolicyDic.getInstance().addEntry(policy);
		Policy freeTime = new Policy();
		freeTime.id = 2;
		freeTime.name = "FreeTime";
		PolicyDic.getInstance().addEntry(freeTime);

		// Clearing the static instance makes getInstance build a new context, so counters and seen
		// sets from an earlier test are not carried over.
		Field f = StatsContext.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		ctx = StatsContext.getInstance();
		call("initColumns");
	}

	@AfterEach
	void tearDown() throws Exception {
		FreshHome.close();
	}

	private void call(String method) throws Exception {
		Method m = StatsContext.class.getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(ctx);
	}

	/**
	 * Every request comes from user alice under policy 1 and operator op1, with the relay equal to
	 * the client. The counter holds the reason id, and the detail reads "detail N" for that id.
	 */
	private static Request request(String domain, String client, boolean blocked, int reason) {
		Request req = new Request();
		req.domain = domain;
		req.clientAddress = client;
		req.relayIp = client;
		req.user = new UniqNameUtils();
		req.user.name = "alice";
		req.user.policyId = 1;
		req.policy = PolicyDic.getInstance().getById(1);
		req.category = new Operator();
		req.category.name = "op1";
		req.categoryNames = "Adult,Gambling";
		req.queryType = 1;
		req.blocked = blocked;
		req.counter = reason;
		req.reasonDetail = "detail " + reason;
		return req;
	}

	/**
	 * Each row becomes "domain|clt_ip|user|block_flag;", so one string comparison checks the order
	 * and all four fields at once.
	 */
	private static String rows(String sql) {
		StringBuilder sb = new StringBuilder();
		try (DbConnection conn = DbPool.getInstance().connectTraffic(); DbResultSet rs = conn.query(sql)) {
			while (rs.next()) {
				sb.append(rs.getString("domain")).append('|').append(rs.getString("clt_ip")).append('|')
						.append(rs.getString("user")).append('|').append(rs.getString("block_flag")).append(';');
			}
		}
		return sb.toString();
	}

	private static int count(String sql) {
		try (DbConnection conn = DbPool.getInstance().connectTraffic()) {
			return conn.queryInt(sql);
		}
	}

	@Test
	void requestsReachTheTrafficTablesAtTheFlush() throws Exception {
		ctx.addLog(request("a.example", "10.0.0.1", false, 0));
		ctx.addLog(request("b.example", "10.0.0.2", true, 3));
		Request signal = request("ping.signal.example", "10.0.0.3", false, 0);
		// This signal has no category names. It is expected in the signal table but not in the log
		// list.
		signal.categoryNames = null;
		ctx.logSignalEvent(signal);
		call("flush");

		assertEquals("a.example|10.0.0.1|alice|0;b.example|10.0.0.2|alice|1;",
				rows(DbPool.getLogListQuery() + " order by b.domain"));
		try (DbConnection conn = DbPool.getInstance().connectTraffic();
				DbResultSet rs = conn.queryRow(DbPool.getBlockListQuery())) {
			assertEquals("b.example", rs.getString("domain"));
			assertEquals("Default", rs.getString("policy"));
			assertEquals("Adult,Gambling", rs.getString("category"));
			assertEquals("op1", rs.getString("operator"));
			assertEquals(3, rs.getInt("reason_id"));
			assertEquals("detail 3", rs.getString("detail"));
		}
		assertEquals(1, count("select count(*) from signal a, log_domain b where a.domain_id = b.id and b.domain = 'ping.signal.example'"));

		// Two requests, one of them blocked, must appear in the minute, five-minute, hour and day
		// tables. The day row must show two domains, two clients and one operator.
		assertEquals(2, count("select req_cnt from request_count_1m"));
		assertEquals(1, count("select block_cnt from request_count_5m"));
		assertEquals(2, count("select req_sum from request_count_1h"));
		assertEquals(2, count("select domain_cnt from request_count_1d"));
		assertEquals(2, count("select clt_ip_cnt from request_count_1d"));
		assertEquals(1, count("select op_cnt from request_count_1d"));
		assertEquals(2, count("select a.req_cnt from request_count_1m_op a, log_operator b where a.op_id = b.id and b.operator = 'op1'"));

		// op1 is not in the config database, so Main made no tables for it: the flush does.
		assertEquals(2, count("select count(*) from " + DbPool.localLogTableName("op1")));
		assertEquals("b.example|10.0.0.2|alice|1;", rows(DbPool.getLocalBlockListQuery("op1")));

		// a higher count saved earlier in the day (before a restart) stays when another one grows
		try (DbConnection conn = DbPool.getInstance().connectTraffic()) {
			// The stored client count is raised above the two clients seen so far. After one more
			// request from an already-seen client, the domain count grows to 3 but the client
			// count must remain 9.
			conn.execute("update request_count_1d set clt_ip_cnt = 9");
		}
		ctx.addLog(request("c.example", "10.0.0.1", false, 0));
		call("flush");
		assertEquals(3, count("select domain_cnt from request_count_1d"));
		assertEquals(9, count("select clt_ip_cnt from request_count_1d"));
	}

	@Test
	void appLogsLoseTheSignalSuffixAndTakeTheOperatorsFreeTimePolicy() throws Exception {
		// The stored domain must be game.app, without the app-log host suffix. Because the
		// operator's free-time flag is set and the user's ftPolicyId is 2, it must be stored under
		// FreeTime with reason 121.
		Request app = request("game.app." + Urls.appLogHost, "10.0.0.4", false, 0);
		app.category.freeTimeFlag = true;
		app.user.ftPolicyId = 2;
		ctx.logSignal(app);
		call("flush");

		assertEquals(1, count("select count(*) from block a, log_domain b, log_policy e where a.domain_id = b.id"
				+ " and a.policy_id = e.id and b.domain = 'game.app' and e.policy = 'FreeTime' and a.reason_id = 121"));
	}

	@Test
	void syslogGetsEachRequestWhenRemoteLoggingIsOn() throws Exception {
		config.remoteLogging = true;
		config.syslogJson = true;
		// The port is bound before logging because addLog sends the datagram without a flush. The
		// timeout makes receive fail instead of waiting forever if nothing arrives.
		try (DatagramSocket server = new DatagramSocket(SYSLOG_PORT, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(5000);
			ctx.addLog(request("a.example", "10.0.0.1", true, 3));
			DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			server.receive(packet);
			String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
			assertTrue(line.contains("\"Domain\":\"a.example\""), line);
			assertTrue(line.contains("\"ClientIp\":\"10.0.0.1\""), line);
			assertTrue(line.contains("\"Blocked\":\"Y\""), line);
			assertTrue(line.contains("\"Operator\":\"op1\""), line);
		}
	}

	@Test
	void fileExportGetsLocalAndForwardedRequestsWhenOn() throws Exception {
		config.fileExport = true;
		config.exportFromEachNode = false;
		ctx.addLog(request("a.example", "10.0.0.1", false, 0));
		// a line a slave forwarded: with remote logging off it goes to the file only
		ctx.addLogLine(request("b.example", "10.0.0.2", true, 3).toLogLine());

		// Both lines must be in the file once addLog and addLogLine return. Fields are
		// pipe-separated, with the block flag N or Y before the domain and the relay address last.
		List<String> lines = Files.readAllLines(Paths.get(AppPaths.exportLogPath));
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).matches(".*\\|N\\|a\\.example\\|alice\\|10\\.0\\.0\\.1\\|Default\\|Adult,Gambling\\|.*\\|op1\\|10\\.0\\.0\\.1"), lines.get(0));
		assertTrue(lines.get(1).contains("|Y|b.example|alice|10.0.0.2|Default|Adult,Gambling|"), lines.get(1));
	}

	@Test
	void countersBundleRepeatsCountOperatorRequestsAndRestartDistinctCountsDaily() throws Exception {
		RateLimiter limiter = RateLimiter.getInstance();
		int opRequests = limiter.getOperatorRequestCount("op1");
		ctx.addLog(request("a.example", "10.0.0.1", false, 0));
		ctx.addLog(request("a.example", "10.0.0.1", false, 0));
		Request aaaa = request("c.example", "10.0.0.2", false, 0);
		// 28 is the DNS AAAA type. The asserts below expect req_sum to count all three requests
		// while req_cnt is 2, and a.example's two requests to be bundled into one log row with cnt
		// 2.
		aaaa.queryType = 28;
		ctx.addLog(aaaa);
		call("flush");

		assertEquals(2, count("select cnt from log where domain_id = (select id from log_domain where domain = 'a.example')"));
		assertEquals(3, count("select req_sum from request_count_1m"));
		assertEquals(2, count("select req_cnt from request_count_1m"));
		// only the first A query of a key counts for the operator (as for the licence's count)
		assertEquals(opRequests + 1, limiter.getOperatorRequestCount("op1"));

		// a new day: yesterday's domains and clients no longer count
		Field day = StatsContext.class.getDeclaredField("seenDay");
		// Setting seenDay to a past date makes the context see a new day. The day table is emptied
		// so that later counts come only from the requests that follow.
		day.setAccessible(true);
		day.set(ctx, "20000101");
		try (DbConnection conn = DbPool.getInstance().connectTraffic()) {
			conn.execute("delete from request_count_1d");
		}
		call("flush");
		ctx.addLog(request("d.example", "10.0.0.1", false, 0));
		call("flush");
		assertEquals(1, count("select domain_cnt from request_count_1d"));
		assertEquals(1, count("select clt_ip_cnt from request_count_1d"));
	}
}
