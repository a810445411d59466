package nxd.util;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Rows of one query. A getter called before next() reads the first row. Getters return "" or 0
 * for SQL NULL, a missing column or no row; getBoolean reads the 'TRUE'/'FALSE' (or 1/0) flags.
 */
public class DbResultSet implements AutoCloseable {
	private final Statement statement;
	private final ResultSet rs;
	/**
	 * started records whether next() has run, which lets the first getter move to row one by
	 * itself.
	 */
	private boolean started = false;
	private boolean onRow = false;

	DbResultSet(Statement statement, ResultSet rs) {
		this.statement = statement;
		this.rs = rs;
	}

	public boolean next() {
		started = true;
		try {
			// A read error ends the rows, the same as no more rows.
			onRow = rs != null && rs.next();
		} catch (Exception e) {
			onRow = false;
		}
		return onRow;
	}

	private boolean row() {
		// Once a getter has moved to row one, the next call to next() moves to row two. A loop
		// that starts with next() must not read a getter first.
		if (!started) next();
		return onRow;
	}

	public String getString(String column) {
		try {
			return row() ? CommonUtil.toStr(rs.getString(column)) : "";
		} catch (Exception e) {
			return "";
		}
	}

	public String getString(int column) {
		try {
			return row() ? CommonUtil.toStr(rs.getString(column)) : "";
		} catch (Exception e) {
			return "";
		}
	}

	public int getInt(String column) {
		try {
			// JDBC gives 0 for SQL NULL.
			return row() ? rs.getInt(column) : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	public int getInt(int column) {
		try {
			return row() ? rs.getInt(column) : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	public boolean getBoolean(String column) {
		return CommonUtil.toBoolean(getString(column));
	}

	@Override
	public void close() {
		try {
			if (rs != null) rs.close();
			// Errors on close are ignored. The rows are closed before their statement.
			if (statement != null) statement.close();
		} catch (Exception ignore) {
		}
	}
}
