/*
 * Checks the schema creation and upgrade steps of SchemaMigrations against a home that
 * FreshHome.create builds in a JUnit temporary directory. Each test creates that home first and
 * reads the databases back by name through DbPool.openDirect, either counting PUBLIC tables or
 * querying a single value. Some tests first change the config database so that one migration step
 * meets the older state it must convert, then read back what the step left. The AfterEach hook
 * closes the home after every test, so the next test starts on its own directory.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import nxd.dao.BlockPageDao;
import nxd.util.DbConnection;

class SchemaMigrationsTest {
	private static final Logger logger = LoggerFactory.getLogger(SchemaMigrationsTest.class);

	@TempDir
	Path home;

	@AfterEach
	void closeHome() throws Exception {
		// Runs after every test, so the databases opened on this test's temporary home are closed
		// before the next test creates its own.
		FreshHome.close();
	}

	/**
	 * Opens a direct connection to the named database and reads one integer. Try-with-resources
	 * closes the connection even when the query throws.
	 */
	private static int query(String db, String sql) {
		try (DbConnection conn = DbPool.openDirect(db)) {
			return conn.queryInt(sql);
		}
	}

	/**
	 * Counts only tables in the PUBLIC schema, so information_schema's own catalogue entries stay
	 * out of the count.
	 */
	private static int tables(String db) {
		return query(db, "select count(*) from information_schema.tables where table_schema = 'PUBLIC'");
	}

	@Test
	void freshHomeGetsEveryDatabaseOnceAndAFilledList() throws Exception {
		FreshHome.create(home);

		// Right after creation, the config version must already hold the latest step number, the
		// same value the upgrade test below expects.
		assertEquals(4716, query("config", "select version from config"));
		assertEquals(52, tables("config"));
		assertEquals(19, tables("traffic"));
		assertEquals(4, tables("local"));
		assertEquals(1, tables("opstats"));
		assertEquals(1, tables("pstcache"));
		assertEquals(2, tables("komcache"));
		assertEquals(7, tables("jahaslist"));
		// The shipped lists: three base domains, example.org recategorised.
		assertEquals(3, query("jahaslist", "select count(*) from domain_jahas"));
		assertEquals(5, query("jahaslist", "select category from domain_jahas where domain = 'example.org'"));
		// Creation must also write the base list file to the configured path.
		assertTrue(new File(AppPaths.baselistPath).isFile());

		// A second start finds the files and skips every create (a rerun of a plain "create table"
		// would fail).
		assertTrue(SchemaMigrations.createConfigDb(logger) && SchemaMigrations.createTrafficDb(logger)
				&& SchemaMigrations.createLocalDb(logger) && SchemaMigrations.createOpstatsDb(logger)
				&& SchemaMigrations.createPstcacheDb(logger) && SchemaMigrations.createKomcacheDb(logger)
				&& SchemaMigrations.createJahaslistDb(logger) && SchemaMigrations.upgradeToLatest(logger));
		// The version is unchanged after the second pass, so upgradeToLatest found no step left to
		// run.
		assertEquals(4716, query("config", "select version from config"));
	}

	@Test
	void olderConfigIsUpgradedToLatest() throws Exception {
		FreshHome.create(home);
		try (DbConnection conn = DbPool.openDirect("config")) {
			// Setting the version back makes upgradeToLatest run every step above it. execute
			// returns true only when the statement succeeds.
			assertTrue(conn.execute("update config set version = 4600"));
		}

		assertTrue(SchemaMigrations.upgradeToLatest(logger));
		assertEquals(4716, query("config", "select version from config"));
	}

	@Test
	void stepsRunAgainOverTheirOwnTablesAndRows() throws Exception {
		FreshHome.create(home);

		// As after a run that stopped before the version was written: index and seed row exist.
		assertTrue(SchemaMigrations.upgradeTo302(logger));
		// FreshHome has already applied these steps, so each call here must accept that its own
		// tables, index and seed rows already exist.
		assertTrue(SchemaMigrations.addDynamicDnsSchema(logger));
		assertTrue(SchemaMigrations.addAutoSwitchDomain(logger));
		// Each seed table still holds one row, so rerunning the steps inserted no duplicates.
		assertEquals(1, query("config", "select count(*) from classifier_setup"));
		assertEquals(1, query("config", "select count(*) from g_policy"));
	}

	@Test
	void step317KeepsAutoUpdateOffWhereItWasDisabled() throws Exception {
		FreshHome.create(home);
		try (DbConnection conn = DbPool.openDirect("config")) {
			// Renames the column back to its older name and marks it TRUE, as a database from
			// before this step would hold it. Both statements go through one execute call,
			// separated by a semicolon.
			assertTrue(conn.execute("alter table classifier_setup alter column enable_auto_update rename to disable_auto_update;"
					+ "update classifier_setup set disable_auto_update = 'TRUE'"));
		}

		assertTrue(SchemaMigrations.updateClassifierRepositoryColumns(logger));
		try (DbConnection conn = DbPool.openDirect("config")) {
			// The meaning flips with the rename, so a disabled TRUE must come out as
			// enable_auto_update FALSE.
			assertEquals("FALSE", conn.queryString("select enable_auto_update from classifier_setup"));
		}
	}

	@Test
	void step402RenamesTheLoginActionAndThePagesReachTheLocalDb() throws Exception {
		FreshHome.create(home);
		// login_page is stored Base64-encoded, so the test writes encoded markup that uses the
		// older attribute spelling.
		String login = new String(Base64.encodeBase64("<form action_flag>".getBytes()));
		try (DbConnection conn = DbPool.openDirect("config")) {
			assertTrue(conn.execute("update block_page set login_page = ?", login));
			assertTrue(conn.execute("insert into operator(name) values('op1')"));
		}

		assertTrue(SchemaMigrations.migrateBlockPageLoginActionFlag(logger));
		// BlockPageDao returns the decoded page, so the renamed attribute is compared as plain
		// text.
		assertEquals("<form actionFlag>", new BlockPageDao().selectOne().loginPage);

		// writeCache copies the block page into the local database. There it is still Base64 and
		// is decoded here as UTF-8.
		new BlockPageDao().writeCache();
		try (DbConnection conn = DbPool.openDirect("local")) {
			String stored = conn.queryString("select login_page from block_page");
			assertEquals("<form actionFlag>", new String(Base64.decodeBase64(stored), StandardCharsets.UTF_8));
		}
	}
}
