/*
 * Checks, on a fresh home for each test, how JahaslistUpdater.initialize and
 * JahaslistDao.restoreDefault rewrite data that the test edited first. That data is the classifier
 * rules in the config database and the domain list in the jahaslist database. The helpers open a
 * direct connection per statement through DbPool.openDirect and close it at once. closeHome runs
 * after each test, so the next test creates its home from scratch.
 */
package nxd.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.core.DbPool;
import app.core.FreshHome;
import nxd.dao.JahaslistDao;
import nxd.util.DbConnection;

class JahaslistUpdaterTest {
	/**
	 * An instance field, so each test gets its own temporary directory.
	 */
	@TempDir
	Path home;

	@AfterEach
	void closeHome() throws Exception {
		FreshHome.close();
	}

	private static int query(String sql) {
		// A null or non-numeric result makes parseInt throw and fail the test.
		return Integer.parseInt(string("jahaslist", sql));
	}

	private static String string(String db, String sql) {
		// Opens by database name, so AppPaths must already point at the home created by FreshHome.
		try (DbConnection conn = DbPool.openDirect(db)) {
			return conn.queryString(sql);
		}
	}

	private static void execute(String db, String sql) {
		try (DbConnection conn = DbPool.openDirect(db)) {
			assertTrue(conn.execute(sql));
		}
	}

	@Test
	void startRefillsTheClassifierRulesAndMergesTheListsKeepingTheAdminsOwn() throws Exception {
		FreshHome.create(home);
		// The renamed category 16 and the system rule 'old' do not appear in the expected rules.
		// The admin's rule 'intranet' comes first.
		execute("config", "update category_jahas set name = 'Old' where id = 16;"
				+ "insert into classifier_ruleset(target, keyword, category_id, system_flag) values('A', 'old', 16, 'TRUE'), ('T', 'intranet', 13, 'FALSE')");
		execute("jahaslist", "update domain_jahas set category = '9' where domain = 'example.org';"
				+ "insert into domain_jahas(domain, category) values('added.example.com', '7')");

		// initialize runs before anything else here, with no listener or server started.
		new JahaslistUpdater().initialize();

		// the classifier's rules: the admin's own, then the shipped ones with their category names
		assertEquals("intranet:Technology casino|poker|betting:Gambling porn|xxx:Adult proxy|unblock:Anonymizers"
				+ " webmail:Webmail online shop|free shipping:Shopping hotel|flights:Travel"
				+ " breaking news|headlines:News job openings|apply now:Jobs online banking:Finance",
				string("config", "select group_concat(keyword || ':' || category_name order by id separator ' ') from ("
						+ DbPool.getRulesetQuery() + ")"));
		// example.org was set to 9 and comes back as 5, while the added domain keeps 7.
		assertEquals(5, query("select category from domain_jahas where domain = 'example.org'"));
		assertEquals(7, query("select category from domain_jahas where domain = 'added.example.com'"));
	}

	@Test
	void restoreDefaultRefillsFromTheShippedLists() throws Exception {
		FreshHome.create(home);
		// The shipped domain example.com is deleted, and a domain that isn't shipped is added.
		execute("jahaslist", "delete from domain_jahas where domain = 'example.com';"
				+ "insert into domain_jahas(domain, category) values('added.example.com', '7')");

		JahaslistDao dao = new JahaslistDao();
		assertTrue(dao.restoreDefault());

		// After the restore, exactly the three shipped rows remain: example.com is back and
		// added.example.com is gone.
		assertEquals(3, query("select count(*) from domain_jahas"));
		assertEquals(1, query("select count(*) from domain_jahas where domain = 'example.com'"));
		// The second entry of the update info matches the three restored rows.
		assertEquals("3", dao.getUpdateInfoArr()[1]);
	}
}
