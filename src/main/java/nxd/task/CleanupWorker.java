package nxd.task;

import app.core.DbPool;
import nxd.util.DbConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes the command rows ("/L ip uname", "/LO ip", "/LICLOAD serial", "/PUDEL uname opId")
 * that the admin pages record in update_time for ConfigLoader. ConfigLoader acts on a row only
 * when its mtime moves forward within a running poll, so a row older than an hour has been
 * handled (rows found at start are skipped); nothing else removes them. Main runs this once
 * before ConfigLoader starts, MaintenanceThread as a thread at 01:00.
 */
public class CleanupWorker extends Thread {
	private Logger logger = null;

	public CleanupWorker() {
		setName("CleanupWorker");
		logger = LoggerFactory.getLogger(getClass());
	}

	public void execute() {
		try (DbConnection conn = DbPool.getInstance().connectConfig()) {
			// mtime is yyyyMMddHHmmss text, so comparing it as a string orders it by time. The
			// count and the delete use the same one-hour cutoff. The count only feeds the log, and
			// a zero count skips the delete.
			int cnt = conn.queryInt("select count(*) from update_time where tname like '/%'"
				+ " and mtime < formatdatetime(dateadd('HOUR', -1, now()), 'yyyyMMddHHmmss')");
			if (cnt == 0) {
				return;
			}
			conn.execute("delete from update_time where tname like '/%'"
				+ " and mtime < formatdatetime(dateadd('HOUR', -1, now()), 'yyyyMMddHHmmss')");
			logger.info("CleanupWorker.execute, {} command rows deleted from update_time.", cnt);
		}
	}

	@Override
	public void run() {
		// run() does the same work as execute(), but on this thread once start() is called.
		// execute() runs it on the caller's thread.
		execute();
	}
}
