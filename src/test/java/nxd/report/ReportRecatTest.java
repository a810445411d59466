/*
 * Runs the daily report and the recategorisation senders against a local HTTP listener that
 * records every request it gets. Each test creates a fresh home and points the three report URLs
 * at the listener. The listener replies "/OK" only on the report path and sends no body elsewhere.
 * The private send methods are called through reflection, so no scheduler is involved.
 */
package nxd.report;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import app.core.AppConfig;
import app.core.DbPool;
import app.core.FreshHome;
import app.core.Urls;
import nxd.dictionary.DomainChecker;
import nxd.util.DateUtil;
import nxd.util.DbConnection;

class ReportRecatTest {
	static final int HTTP_PORT = 20230;

	HttpServer server;
	/** "path?query" of every request the listener got. */
	List<String> requests = new CopyOnWriteArrayList<>();

	@BeforeEach
	void setUp(@TempDir Path home) throws Exception {
		FreshHome.create(home);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
		server.createContext("/", exchange -> {
			// The raw query is kept so that asserts see the encoded form, such as Hate+Speech.
			requests.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery());
			byte[] reply = exchange.getRequestURI().getPath().equals("/rpt") ? "/OK".getBytes(StandardCharsets.UTF_8) : new byte[0];
			// For HttpServer, a length of -1 means no body follows, while 0 would mean a chunked
			// body.
			exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		Urls.reportUrl = "http://127.0.0.1:" + HTTP_PORT + "/rpt";
		Urls.licenseReportUrl = "http://127.0.0.1:" + HTTP_PORT + "/done";
		Urls.recategorizeUrl = "http://127.0.0.1:" + HTTP_PORT + "/recat";
	}

	@AfterEach
	void tearDown() throws Exception {
		server.stop(0);
		FreshHome.close();
	}

	/**
	 * getDeclaredMethod finds only a parameterless method declared on the target's own class,
	 * private ones included.
	 */
	private static Object call(Object target, String method) throws Exception {
		Method m = target.getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(target);
	}

	@Test
	void dailyReportSendsYesterdaysCountsAndTheExtraInfo() throws Exception {
		// The counts row is keyed by yesterday's date, and the report is expected to send those
		// counts.
		String yesterday = DateUtil.formatOffset("yyyyMMdd", -86400);
		try (DbConnection conn = DbPool.getInstance().connectTraffic()) {
			conn.execute("insert into request_count_1d(ctime, req_sum, req_cnt, block_sum, block_cnt, domain_cnt, user_cnt, clt_ip_cnt)"
					+ " values(?, 120, 100, 12, 10, 40, 5, 7)", yesterday);
		}

		call(new ReportMan(), "sendReport");

		// Two requests are expected: the report, then the license-report URL. Dropping the four
		// characters of "/rpt" must leave that second request with the identical query.
		assertEquals(2, requests.size(), requests.toString());
		String report = requests.get(0);
		assertTrue(report.startsWith("/rpt?ui=" + AppConfig.getInstance().uid + "&rt="), report);
		assertTrue(report.contains("&ty=3&"), report);
		assertTrue(report.contains("&rs=120&rc=100&bs=12&bc=10&dc=40&uc=5&ic=7&"), report);
		assertTrue(report.contains("&ve=4.7.1.6&"), report);
		// The extra-info field must carry today's date in its tm entry, even though the counts are
		// yesterday's.
		assertTrue(report.matches(".*&ei=rc=\\d+,bc=\\d+,.*,tm=" + DateUtil.format("yyyyMMdd") + ",.*,oc=0/0:uc2=0/0:.*"), report);
		assertEquals("/done" + report.substring(4), requests.get(1));
	}

	@Test
	void recatSendsQueuedDomainsAndDropsTheOnesItNeverSends() throws Exception {
		// the upstream stand-in of the tests, dnsmasq on 127.0.0.2 (src/test/resources/dnsmasq.conf)
		AppConfig.getInstance().upstreamDnsList.clear();
		AppConfig.getInstance().upstreamDnsList.add("127.0.0.2");
		// The resolver is rebuilt after the upstream list changes, so it uses 127.0.0.2.
		DomainChecker.getInstance().initResolver();
		try (DbConnection conn = DbPool.getInstance().connectConfig()) {
			String insert = "insert into recat(ctime, domain, category_id, category_name, blacklist_type, score) values('200001010000', ?, ?, ?, 5, ?)";
			for (int i = 0; i < 20; i++) {
				conn.execute(insert, "custom" + i + ".upstream.test", 100 + i, "Custom", 1);
			}
			conn.execute(insert, "upstream.test", 3, "Hate Speech", 2);
		}
		RecatMan recat = new RecatMan();
		Field count = RecatMan.class.getDeclaredField("recatCount");
		count.setAccessible(true);
		count.set(recat, 4000000);

		// Two passes are run, but only one request is expected, so the second pass must not resend
		// upstream.test. The empty table afterwards shows that the sent row and the 20 unsent
		// custom rows were all deleted.
		call(recat, "recat");
		call(recat, "recat");

		assertEquals(List.of("/recat?dm=upstream.test&ct=Hate+Speech&bt=5&sc=2"), requests);
		try (DbConnection conn = DbPool.getInstance().connectConfig()) {
			assertEquals(0, conn.queryInt("select count(*) from recat"));
		}
	}
}
