/*
 * Tests the whitelist, built-in list, exclusion and report DAOs against the databases from
 * DaoTestHome, using its sql, count, notice and listener helpers. Whitelists round-trip through
 * CSV export and import between two operators. The built-in list goes through insert, keyword
 * search, .nxz export and import, plain-text import of new domains and sanitising. The report
 * tests seed the traffic tables with rows dated yesterday or in the current five-minute slot and
 * read back the chart strings.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.core.AppConfig;
import app.core.AppPaths;
import app.core.DbPool;
import app.core.FreshHome;
import nxd.data.*;
import nxd.io.CsvUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.FileUtil;

/**
 * Whitelists with their CSV files, the built-in domain list and its exclusions, and the reports.
 */
class DaoListsTest extends DaoTestHome {

	/**
	 * Runs a statement on the traffic database and fails the test, naming the SQL, when execute
	 * returns false.
	 */
	static void traffic(String sql, Object... args) {
		try (DbConnection db = DaoUtil.getDbTraffic()) {
			assertTrue(db.execute(sql, args), sql);
		}
	}

	/**
	 * Same as traffic, but on the master connection of the built-in list database.
	 */
	static void jahaslist(String sql, Object... args) {
		try (DbConnection db = DaoUtil.getDbJahaslistMaster()) {
			assertTrue(db.execute(sql, args), sql);
		}
	}

	/**
	 * Inserts an operator allowed two whitelist entries and returns its id, which count reads as
	 * the query's single integer.
	 */
	static int operator(String name) {
		sql("insert into operator(name, max_whitelist) values(?, 2)", name);
		return count("select id from operator where name = ?", name);
	}

	@Test
	void whitelistsWithCsvFiles() throws Exception {
		int op = operator("acme");
		sql("insert into policy(op_id, name) values(?, 'Office')", op);
		int pol = count("select id from policy where name = 'Office'");
		// Clears earlier notices so that assertNotice only sees the one from this insert.
		clearNotices();
		WhitelistDomainDao dao = new WhitelistDomainDao(op);
		WhitelistData w = new WhitelistData();
		w.domain = "Example.COM";
		w.description = "a, \"quoted\" note";
		w.bypassFilter = true;
		w.appliedPolicyArr = new String[] { "" + pol };
		assertTrue(dao.insert(w));
		assertNotice("whitelist");
		// Inserting the same domain again is refused.
		assertFalse(dao.insert(w));
		// The mixed-case domain is found again by its lower-case form.
		WhitelistData back = dao.selectOneByDomain("example.com");
		assertTrue(back.appliedPolicyMap.containsKey(pol));

		assertTrue(dao.writeCsvFile("wl.csv"));
		String path = AppPaths.wwwTmpPath + "/wl.csv";
		List<Object[]> rows = CsvUtil.read(path);
		assertEquals(1, rows.size());
		// Each exported row has eight columns.
		assertEquals(8, rows.get(0).length);
		WhitelistDomainDao other = new WhitelistDomainDao(operator("beta"));
		// The second operator imports the one row. Its comma and quotes survive the CSV quoting.
		assertEquals(1, other.importFile(path));
		WhitelistData copy = other.selectOneByDomain("example.com");
		assertEquals("a, \"quoted\" note", copy.description);
		assertTrue(copy.bypassFilter);
		// A DAO with no operator id writes under operator 0, which the count below checks through
		// its policy link.
		assertTrue(new WhitelistDomainDao().insert(w));
		assertEquals(1, count("select count(*) from wh_policy a, whitelist b where a.wh_id = b.id and b.op_id = 0"));
		w.domain = "long.example";
		// A 101-character description is refused on insert here and on update below.
		w.description = "d".repeat(101);
		assertFalse(dao.insert(w));
		copy.description = w.description;
		assertFalse(other.update(copy));

		assertTrue(dao.delete(back.id));
		// Deleting the entry also removes its policy links.
		assertEquals(0, count("select count(*) from wh_policy where wh_id = ?", back.id));
		sql("insert into whitelist(domain, system_flag) values('sys.example', 'TRUE')");
		// Rows flagged as system entries cannot be deleted.
		assertFalse(new WhitelistDomainDao().delete(count("select id from whitelist where domain = 'sys.example'")));

		WhitelistKeywordDao kd = new WhitelistKeywordDao();
		WhitelistData k = new WhitelistData();
		k.keyword = "tracker";
		k.bypassLog = true;
		assertTrue(kd.insert(k));
		assertNotice("whitelist_kw");
		k.keyword = "two words";
		// A keyword containing a space is refused.
		assertFalse(kd.insert(k));
		k.keyword = "long";
		k.description = w.description;
		assertFalse(kd.insert(k));
		WhitelistData kept = kd.selectList().get(0);
		kept.description = w.description;
		assertFalse(kd.update(kept));
		assertTrue(kd.writeCsvFile("kw.csv"));
		assertTrue(kd.delete(kd.selectList().get(0).id));
		// Importing the file written before the delete restores the single keyword, with its
		// bypassLog flag.
		assertEquals(1, kd.importFile(AppPaths.wwwTmpPath + "/kw.csv"));
		assertTrue(kd.selectList().get(0).bypassLog);
	}

	@Test
	void builtInListAndExclusions() throws Exception {
		JahaslistDao dao = new JahaslistDao();
		JahaslistData d = new JahaslistData();
		// Several space-separated entries go in through one insert. The pattern search below
		// counts two zz-test domains among them.
		d.domain = "a.zz-test.org B.zz-test.org nodot";
		d.categoryId = 9;
		assertTrue(dao.insert(d));
		JahaslistDao exact = new JahaslistDao();
		exact.addKw("a.zz-test.org");
		assertEquals(1, exact.selectCount());
		assertEquals("Dating", exact.selectList().get(0).categoryName);
		JahaslistDao part = new JahaslistDao();
		part.addKw("__zz-test");
		assertEquals(2, part.selectCount());
		// A DAO with no keyword returns no rows at all.
		assertEquals(0, new JahaslistDao().selectList().size());

		String nxz = dao.exportFile();
		assertTrue(nxz.endsWith(".nxz"));
		int all;
		try (DbConnection db = DaoUtil.getDbJahaslistMaster()) {
			all = db.queryInt("select count(*) from domain_jahas");
		}
		assertTrue(dao.deleteAll());
		assertEquals(0, part.selectCount());
		received.clear();
		// The import returns as many rows as existed before deleteAll, and the export file is
		// removed afterwards.
		assertEquals(all, dao.importFile(nxz));
		assertEquals(2, part.selectCount());
		assertFalse(new File(nxz).exists());
		// The import must announce /CJDC to the listener.
		awaitReceived("/CJDC");

		String plain = AppPaths.tmpPath + "/new.txt";
		FileUtil.writeString(plain, "b.zz-test.org,1\nc.zz-test.org,2\n");
		// Only c.zz-test.org is new. The existing b.zz-test.org keeps category 9 rather than
		// taking the 1 from the file.
		assertEquals(1, dao.importFileNewDomainOnly(plain));
		JahaslistDao b = new JahaslistDao();
		b.addKw("b.zz-test.org");
		assertEquals(9, b.selectList().get(0).categoryId);
		assertTrue(dao.delete(b.selectList().get(0).id));
		assertEquals(0, b.selectCount());
		d.domain = "co.uk";
		dao.insert(d);
		dao.sanitizeJahaslist();
		JahaslistDao co = new JahaslistDao();
		co.addKw("co.uk");
		// Sanitising moves the co.uk entry to category 99.
		assertEquals(99, co.selectList().get(0).categoryId);
		assertEquals(2, dao.getUpdateInfoArr().length);

		jahaslist("insert into domain_excluded(domain, reason) values('bad.example', 'false positive')");
		ExcludedDao ex = new ExcludedDao();
		ex.addKw("bad");
		assertEquals(1, ex.selectCount());
		int id = ex.selectList().get(0).id;
		assertEquals("false positive", ex.selectOne(id).reason);
		assertTrue(ex.delete(id));
		assertNull(ex.selectOne(id));

		// Queues the listener's reply to a /D command. The test sends the host alone, with scheme
		// and path stripped.
		replies.put("/D ", "Adult, Dating");
		DomainTestData t = new DomainTestDao().test("https://www.example.com/path");
		assertEquals("www.example.com", t.domain);
		assertEquals("Adult, Dating", t.category);
		assertTrue(received.contains("/D www.example.com"));
	}

	@Test
	void newDomainsOnlyStayInTheLocalListAfterTheReopen() throws Exception {
		String path = AppPaths.tmpPath + "/many.txt";
		// 19999 lines come before the two domains, so the import has to read past a long run of
		// entries that are not counted.
		FileUtil.writeString(path, "skipped\n".repeat(19999) + "n1.many.test,1\nn2.many.test,1\n");
		AppConfig cfg = AppConfig.getInstance();
		// Closing first makes the DAO reopen its databases under the slave settings set below.
		FreshHome.close();
		// A slave whose master (nothing on 127.0.0.1:20011) can't be reached
		cfg.slaveFlag = true;
		cfg.masterIp = "127.0.0.1";
		cfg.h2dbPort = 20011;
		try {
			assertEquals(2, new JahaslistDao().importFileNewDomainOnly(path, true));
		} finally {
			// Closes again to drop connections opened under slave settings before the flag is
			// restored.
			FreshHome.close();
			cfg.slaveFlag = false;
		}
	}

	@Test
	void reports() {
		// Yesterday as yyyyMMdd, 86400 seconds back.
		String day = DateUtil.formatOffset("yyyyMMdd", -86400);
		traffic("insert into request_count_1d(ctime, req_sum, block_sum) values(?, 100, 7)", day);
		traffic("insert into request_count_1h(ctime, req_sum, block_sum) values(?, 40, 2)", day + "05");
		traffic("insert into log_domain(id, domain) values(1, 'top.example')");
		traffic("insert into log(op_id, ctime, domain_id, clt_ip_id, user_id, reason_id, policy_id, category_id"
				+ ", cnt, first_catid, detail_id, local_ip_id) values(1, ?, 1, 1, 1, 0, 1, 1, 12, 1, 1, 1)", day + "0500");

		D1ReportDao d1 = new D1ReportDao("");
		assertEquals(100, d1.getStats().reqSum);
		String trend = d1.getRequestTrend().chart1;
		assertTrue(trend.contains("[\"05:00\",40]"), trend);
		// The chart holds 24 hourly points, split on "],[".
		assertEquals(24, trend.split("\\],\\[").length);
		assertTrue(d1.getDomainTop(5).chart1.contains("[\"top.example\",12]"));
		traffic("update request_count_1d set req_sum = 1");
		assertEquals(100, new D1ReportDao("").getStats().reqSum);

		D7ReportDao d7 = new D7ReportDao("");
		assertEquals(1, d7.getStats().reqSum);
		// The seven-day trend has seven points.
		assertEquals(7, d7.getRequestTrend().chart1.split("\\],\\[").length);

		String slot = DateUtil.formatFiveMinuteSlot();
		traffic("insert into request_count_5m(ctime, req_sum) values(?, 9)", slot);
		String h2 = new H2ReportDao().getRequestTrend().chart1;
		// The slot is yyyyMMddHHmm and the chart labels it HH:mm, for example 202401011205 becomes
		// "12:05".
		assertTrue(h2.contains(String.format("[\"%s:%s\",9]", slot.substring(8, 10), slot.substring(10))), h2);

		traffic("insert into log_operator(id, operator) values(1, 'acme')");
		traffic("insert into request_count_1d_op(op_id, ctime, req_sum) values(1, ?, 30)", day);
		assertEquals(30, new D1ReportDao("", "acme").getStats().reqSum);
		assertEquals(0, new D1ReportDao("", "nobody").getStats().reqSum);
		// The second ctime raises the slot's last digit by one, for example ...1205 to ...1206.
		// That stays inside the five-minute slot, whose last digit is 0 or 5. Operator 1's 4 and 3
		// sum to 7, and the row for operator 2 is left out.
		traffic("insert into request_count_1m_op(op_id, ctime, req_sum) values(1, ?, 4), (1, ?, 3), (2, ?, 5)",
				slot, slot.substring(0, 11) + (char) (slot.charAt(11) + 1), slot);
		h2 = new H2ReportDao("acme").getRequestTrend().chart1;
		assertTrue(h2.contains(String.format("[\"%s:%s\",7]", slot.substring(8, 10), slot.substring(10))), h2);
		traffic(DbPool.createTablesSql("acme"));
		traffic("insert into zop_acme_log(ctime, domain_id, clt_ip_id, user_id, reason_id, policy_id, category_id"
				+ ", cnt, first_catid, detail_id, local_ip_id) values(?, 1, 2, 2, 0, 1, 1, 3, 1, 1, 1)", day + "0500");
		TopReportDao top = new TopReportDao(day, DateUtil.formatOffset("yyyyMMdd", 0), "acme");
		// User and client IP id 2 have no name rows, so their label is empty and the count is 3.
		assertEquals("[[\"\",3]]", top.getUserTop(5).chart1);
		assertEquals("[[\"\",3]]", top.getCltIpTop(5).chart1);
		traffic("insert into log_operator_stats(op_id, ctime, request_sum) values(1, ?, 50)", day);
		OperatorStatsDao os = new OperatorStatsDao();
		os.addKw("acm");
		assertEquals(1, os.selectCount());
		assertTrue(os.writeCsvFile("ops.csv"));
		String row = FileUtil.readLines(AppPaths.wwwTmpPath + "/ops.csv")[1];
		// The CSV row shows the day reformatted as yyyy-MM-dd, followed by operator name and
		// request sum.
		assertTrue(row.startsWith(DateUtil.reformat("yyyyMMdd", "yyyy-MM-dd", day) + ",acme,50,"), row);
	}
}
