/*
 * Opens an H2 file database through DbPool in a temporary folder and checks the DbConnection and
 * DbResultSet wrappers. execute and update return false on SQL errors instead of throwing, and
 * string reads give "" for null or missing values. A connection that never opened answers with
 * false, "" or an empty result. AppPaths.dbPath is a shared static, so it is swapped for each test
 * and restored afterwards.
 */
package nxd.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.core.AppPaths;
import app.core.DbPool;

class DbConnectionTest {
	@TempDir
	Path dir;

	/**
	 * Read when the test instance is created, before setUp replaces it.
	 */
	private final String dbPath = AppPaths.dbPath;

	@BeforeEach
	void setUp() {
		AppPaths.dbPath = dir.toString();
	}

	@AfterEach
	void tearDown() {
		AppPaths.dbPath = dbPath;
	}

	@Test
	void readsAndWritesAnH2FileDatabaseOpenedThroughDbPool() {
		try (DbConnection db = DbPool.openDirect("config")) {
			assertNotNull(db);
			// One execute call runs two statements separated by a semicolon.
			assertTrue(db.execute("create table t(id int, name varchar(20), flag varchar(5)); create table u(id int)"));
			assertTrue(db.execute("insert into t values(?, ?, ?)", 1, "a'b", "TRUE"));
			assertTrue(db.update("insert into t values(?, ?, ?)", new Object[] {2, null, "FALSE"}));
			assertFalse(db.execute("insert into missing values(1)"));

			assertEquals(2, db.queryInt("select count(*) from t"));
			assertEquals("a'b", db.queryString("select name from t where id = ?", 1));
			// A SQL NULL reads as "", just as a query that matches no row does.
			assertEquals("", db.queryString("select name from t where id = ?", 2));
			assertEquals("", db.queryString("select name from t where id = 99"));

			DbResultSet row = db.queryRow("select * from t where id = ?", 2);
			assertEquals("", row.getString("name"));
			assertFalse(row.getBoolean("flag"));
			// queryRow returns null when nothing matches, unlike queryString, which returns "".
			assertNull(db.queryRow("select * from t where id = 99"));

			// read without next(): the first row
			DbResultSet first = db.query("select * from t order by id");
			assertTrue(first.getBoolean("flag"));
			assertEquals(1, first.getInt("id"));

			int n = 0;
			try (DbResultSet rs = db.query("select * from t order by id")) {
				while (rs.next()) n += rs.getInt("id");
			}
			assertEquals(3, n);
			// A query on a missing table gives a result whose next is false instead of an
			// exception.
			assertFalse(db.query("select * from missing").next());
		}
	}

	@Test
	void aDatabaseThatCannotBeOpenedGivesNullOrAnEmptyWrapper() {
		// A path that contains a NUL character cannot be opened, so openDirect must return null.
		AppPaths.dbPath = dir.resolve("no/such/folder").toString() + "\0";
		assertNull(DbPool.openDirect("config"));
		// A wrapper built in POOLED mode here reports that it is not connected, and each call
		// below gives the empty answer.
		DbConnection none = new DbConnection(DbConnection.POOLED);
		assertTrue(none.isNotConnected());
		assertFalse(none.execute("select 1"));
		assertEquals("", none.queryString("select 1"));
		assertFalse(none.query("select 1").next());
	}
}
