package nxd.task;

import app.core.AppConfig;
import app.core.DbPool;
import nxd.util.DbConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the traffic DB within config.log_retention_days (0 means nothing is logged to the DB, so
 * nothing is deleted). archive() deletes the request rows older than that (log, block, signal and
 * each operator's log and block table), purge() the per-minute and per-hour counts of the same
 * age. The daily counts and the operator statistics stay for the reports.
 */
public class TrafficArchiver {
	private static final String[] REQUEST_TABLES = { "log", "block", "signal" };
	private static final String[] COUNT_TABLES = { "request_count_1m", "request_count_5m", "request_count_1h",
			"request_count_1m_op", "request_count_1h_op" };

	private Logger logger = null;
	private boolean verbose = false;
	/**
	 * Read once in the constructor, so a changed log_retention_days takes effect only in a new
	 * instance.
	 */
	private int retentionDays = 0;

	public TrafficArchiver(boolean verbose) {
		this.logger = LoggerFactory.getLogger(getClass());
		this.verbose = verbose;
		this.retentionDays = AppConfig.getInstance().logRetentionDays;
	}

	public void archive(DbConnection conn) {
		for (String table : REQUEST_TABLES) {
			deleteOld(conn, table);
		}
		// Each operator has its own log and block table. deleteOld skips any table that does not
		// exist yet, so a new operator does not fail the pass.
		for (String opName : DbPool.listOperatorNames()) {
			deleteOld(conn, DbPool.localLogTableName(opName));
			deleteOld(conn, DbPool.localBlockTableName(opName));
		}
	}

	public void purge(DbConnection conn) {
		for (String table : COUNT_TABLES) {
			deleteOld(conn, table);
		}
	}

	// ctime starts with yyyyMMdd in every table, so the cutoff day itself is kept.
	private void deleteOld(DbConnection conn, String table) {
		// Zero or negative retention deletes nothing. A missing table is skipped rather than left
		// to fail its statement.
		if (retentionDays <= 0 || !DbPool.tableExists(table)) {
			return;
		}
		// The offset is bound as a negative day count. With 7 days, on day D the rows of days
		// before D-7 go and day D-7 stays.
		boolean ok = conn.execute("delete from " + table + " where ctime < formatdatetime(dateadd('DAY', ?, now()), 'yyyyMMdd')",
				-retentionDays);
		// Failures are always logged; successes only when verbose.
		if (verbose || !ok) {
			logger.info("TrafficArchiver.deleteOld, {}, retentionDays = {}, ok = {}.", table, retentionDays, ok);
		}
	}
}
