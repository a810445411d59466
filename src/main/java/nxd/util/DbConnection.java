package nxd.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one JDBC connection, from a pool (setConnection) or opened directly (open). Values passed
 * as Object... or Object[] are bound as statement parameters. Errors are logged and reported by
 * the return value: query methods never return null, and no method throws a checked exception.
 */
public class DbConnection implements AutoCloseable {
	public static final int POOLED = 1;

	private static final Logger logger = LoggerFactory.getLogger(DbConnection.class);

	private Connection conn = null;
	/** Seconds a statement may run; 0 for no limit. */
	public int timeout = 0;

	public DbConnection() {
	}

	/** A pooled connection is handed back to its pool by close(), the same call that closes a direct one. */
	public DbConnection(int mode) {
	}

	/**
	 * Opens the URL. Without a driver class the driver is found from the URL, as the pools do. The
	 * log names only the kind of failure: the arguments may be the program's hidden strings.
	 */
	public boolean open(String driver, String url, String user, String password) {
		try {
			// With a null driver, DriverManager picks the driver that accepts the URL.
			if (driver != null) Class.forName(driver);
			this.conn = DriverManager.getConnection(url, user, password);
			return true;
		} catch (Exception e) {
			logger.error("DbConnection.open, {} failed, {}", url, e.getClass().getSimpleName());
			return false;
		}
	}

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	public boolean isNotConnected() {
		return this.conn == null;
	}

	public boolean isFailed() {
		return isNotConnected();
	}

	private PreparedStatement bind(String sql, Object[] args) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		// The timeout is applied to every statement, so set it before the call that needs it.
		ps.setQueryTimeout(timeout);
		for (int i = 0; args != null && i < args.length; i++) {
			// JDBC parameter indexes start at 1.
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}

	/** Runs the statement; without arguments the string may hold several ';'-separated statements. */
	public boolean execute(String sql, Object... args) {
		if (conn == null) return false;
		try {
			// With arguments, the values are bound as parameters and never spliced into the SQL
			// text.
			if (args == null || args.length == 0) {
				try (Statement st = conn.createStatement()) {
					st.setQueryTimeout(timeout);
					st.execute(sql);
				}
			} else {
				try (PreparedStatement ps = bind(sql, args)) {
					ps.execute();
				}
			}
			return true;
		} catch (SQLException e) {
			// The log shows the SQL text but not the bound values.
			logger.warn("DbConnection.execute, {} [{}]", e.toString(), sql);
			return false;
		}
	}

	public boolean executeUpdate(String sql, Object... args) { return execute(sql, args); }
	public boolean executeUpdates(String sql) { return execute(sql); }
	public boolean executeScript(String sql) { return execute(sql); }
	public boolean executeInsert(String sql, Object... args) { return execute(sql, args); }
	public boolean executeWithParams(String sql, Object... args) { return execute(sql, args); }
	public boolean executeWith(String sql, Object... args) { return execute(sql, args); }
	public boolean update(String sql, Object... args) { return execute(sql, args); }
	public boolean updateWithParams(String sql, Object... args) { return execute(sql, args); }

	/** Runs the statement, then closes this connection. */
	public boolean executeAndClose(String sql, Object... args) {
		// The connection is closed even when the statement fails.
		boolean ok = execute(sql, args);
		close();
		return ok;
	}

	/** Runs the statement and throws when it fails. */
	public void executeStrict(String sql, Object... args) {
		// Unlike execute(), a failure here throws an unchecked exception, which stops the caller's
		// sequence of statements.
		if (!execute(sql, args)) throw new IllegalStateException("SQL failed: " + sql);
	}

	/** All rows, iterated with next(). Never null: on error the result is empty. */
	public DbResultSet query(String sql, Object... args) {
		if (conn == null) return new DbResultSet(null, null);
		PreparedStatement ps = null;
		try {
			ps = bind(sql, args);
			// The statement stays open with its rows. Closing the DbResultSet closes both, so
			// callers must close it, for example with try-with-resources.
			return new DbResultSet(ps, ps.executeQuery());
		} catch (SQLException e) {
			logger.warn("DbConnection.query, {} [{}]", e.toString(), sql);
			// Closes the statement when executeQuery failed after bind. If bind itself failed, ps
			// is null and close skips it.
			new DbResultSet(ps, null).close();
			return new DbResultSet(null, null);
		}
	}

	public DbResultSet queryList(String sql, Object... args) { return query(sql, args); }
	public DbResultSet queryPaged(String sql, Object... args) { return query(sql, args); }
	public DbResultSet queryPrepared(String sql, Object... args) { return query(sql, args); }
	public DbResultSet queryResultSet(String sql, Object... args) { return query(sql, args); }
	public DbResultSet queryRowSet(String sql, Object... args) { return query(sql, args); }
	public DbResultSet executeQuery(String sql, Object... args) { return query(sql, args); }
	public DbResultSet selectRows(String sql, Object... args) { return query(sql, args); }

	/** The first row, already current, or null when there is none. */
	public DbResultSet queryRow(String sql, Object... args) {
		DbResultSet rs = query(sql, args);
		// With no row, the result is closed here. Otherwise the caller must close it.
		if (!rs.next()) {
			rs.close();
			return null;
		}
		return rs;
	}

	public DbResultSet queryOne(String sql, Object... args) { return queryRow(sql, args); }
	public DbResultSet queryFirst(String sql, Object... args) { return queryRow(sql, args); }
	public DbResultSet selectRow(String sql, Object... args) { return queryRow(sql, args); }
	public DbResultSet queryRowWith(String sql, Object... args) { return queryRow(sql, args); }

	/** The first column of the first row; "" when there is no row or it is NULL. */
	public String queryString(String sql, Object... args) {
		try (DbResultSet rs = queryRow(sql, args)) {
			// try-with-resources skips close for a null resource, so the no-row case needs no
			// extra check.
			return rs == null ? "" : rs.getString(1);
		}
	}

	public String selectString(String sql, Object... args) { return queryString(sql, args); }
	public String queryForString(String sql, Object... args) { return queryString(sql, args); }

	/** The first column of the first row as a number; 0 when there is no row, NULL or no number. */
	public long queryLong(String sql, Object... args) {
		try {
			// Only integer text parses; "12.0" gives 0.
			return Long.parseLong(queryString(sql, args).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * A value above the int range wraps around in the cast.
	 */
	public int queryInt(String sql, Object... args) { return (int) queryLong(sql, args); }
	public int queryCount(String sql, Object... args) { return queryInt(sql, args); }
	public int queryIntWith(String sql, Object... args) { return queryInt(sql, args); }
	public int queryIntParams(String sql, Object... args) { return queryInt(sql, args); }
	public int queryIntWithParams(String sql, Object... args) { return queryInt(sql, args); }
	public int selectInt(String sql, Object... args) { return queryInt(sql, args); }
	public int selectIntWithParams(String sql, Object... args) { return queryInt(sql, args); }
	public int countRows(String sql, Object... args) { return queryInt(sql, args); }
	public long selectCount(String sql, Object... args) { return queryLong(sql, args); }

	/** A statement for batches, or null on error. */
	public PreparedStatement prepareStatement(String sql) {
		try {
			// A null connection throws inside the try and gives null. The caller must close the
			// statement it gets.
			return conn.prepareStatement(sql);
		} catch (Exception e) {
			logger.warn("DbConnection.prepareStatement, {} [{}]", e.toString(), sql);
			return null;
		}
	}

	public void commit() {
		try {
			// In auto-commit mode there is nothing to commit. A failure is only logged, so the
			// caller cannot see it.
			if (conn != null && !conn.getAutoCommit()) conn.commit();
		} catch (SQLException e) {
			logger.warn("DbConnection.commit, {}", e.toString());
		}
	}

	/** Closes the connection, or hands it back to its pool. */
	@Override
	public void close() {
		try {
			if (conn != null) conn.close();
		} catch (SQLException e) {
			logger.warn("DbConnection.close, {}", e.toString());
		}
		// conn is cleared even if close fails, so later calls report not connected, and a second
		// close does nothing.
		conn = null;
	}
}
