/*
 * Runs the application's housekeeping on one background thread. After a one-time startup pass, it
 * loops about once a second. A pass counter drives the 5-second, one-minute and 15-minute duties,
 * and the wall clock drives the hourly and daily ones. Daily work is split by hour (00 to 05, then
 * 10 and 11): counter resets, database backup, pruning of aged rows and files, reports, list
 * updates and expiry emails. Many tasks return early when the config slaveFlag is set. Most jobs
 * borrow a connection from the DbPool singleton and close it before returning, and the jobs share
 * state only through the app config, its logger and singletons.
 */
package app.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import nxd.cache.ConnectionCache;
import nxd.dao.D1ReportDao;
import nxd.dao.D7ReportDao;
import nxd.dao.DaoUtil;
import nxd.data.OperatorData;
import nxd.dictionary.CounterFlusher;
import nxd.dictionary.FreeTimeDic;
import nxd.dictionary.DomainChecker;
import nxd.dictionary.RealUnameCache;
import nxd.dictionary.OperatorDic;
import nxd.dictionary.PolicyDic;
import nxd.dictionary.SignalFlusher;
import nxd.dictionary.UserDictionary;
import nxd.classifier.DomainListManager;
import nxd.policy.LicensePolicy;
import nxd.lookup.LastErrorStore;
import fenvira.alert.EmailSender;
import fenvira.alert.EmailConfig;
import fenvira.alert.EmailTemplate;
import nxd.task.CleanupWorker;
import nxd.io.CsvUtil;
import nxd.misc.JahaslistUpdater;
import nxd.task.TrafficArchiver;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.util.DomainValidator;
import nxd.util.FileUtil;

class MaintenanceThread extends Thread {

	final Main app;

	MaintenanceThread(Main app) {
		this.app = app;
	}

	/**
	 * Uses the database's own backup statement to write a zip named auto-yyyyMMddHH into the
	 * backup directory, then removes older automatic backups. Old backups are pruned only when the
	 * backup statement reports success.
	 */
	private void backupDatabase() {
		app.log.info("MHMaB, Started.");

		String backupFile = String.format("%s/auto-%s.zip", AppPaths.backupPath, DateUtil.format("yyyyMMddHH"));

		DbConnection conn = DbPool.getInstance().getMainConnection();
		boolean success = conn.execute(String.format("backup to '%s'", backupFile));
		conn.close();
		if (!success) {
			return;
		}
		app.log.info("MHMaB, Backup created, " + backupFile);

		// Builds the name that a backup taken autoBackupDays ago would have. Because the stamp is
		// fixed-width, string order matches time order: with autoBackupDays = 3, any auto- file
		// sorting below the name stamped 259200 seconds ago is deleted. The comparison is on the
		// whole string, so the listed names must carry the same backupPath prefix.
		String cutoffDate = String.format("%s/auto-%s.zip",
			AppPaths.backupPath, DateUtil.formatOffset("yyyyMMddHH", -86400 * app.config.autoBackupDays));
		String[] filesList = FileUtil.listFiles(AppPaths.backupPath);
		for (String file : filesList) {
			if (file.contains("auto-") && file.compareTo(cutoffDate) < 0) {
				try {
					new File(file).delete();
				} catch(Exception e) {
				}
			}
		}
	}

	/**
	 * Prunes aged data in stages, stopping early by role. Every node clears cache files and the
	 * lookup and classification tables. Only when slaveFlag is false are stats and audit rows
	 * removed. Only when stopAutoDelete is also false is traffic archived and purged. Passing
	 * true, as the startup call does, skips just that last traffic stage.
	 */
	private void deleteOldData(boolean skipTrafficData) {
		app.log.info("HandyMan.deleteOld, Started.");

		String[] filesList = FileUtil.listFiles(AppPaths.cachePath);
		for (String file : filesList) {
			// Every zone- file in the cache directory goes; a failed delete is logged and the loop
			// continues.
			if (file.contains("zone-")) {
				try {
					new File(file).delete();
				} catch(Exception e) {
					app.log.error("MHMdO, {}", e.toString());
				}
			}
		}

		DbConnection conn = DbPool.getInstance().connectKomcache();
		// mtime is stored as yyyyMMddHHmm text, so comparing it with a cutoff formatted the same
		// way orders correctly. The two lookup tables keep 72 hours and 7 days respectively.
		conn.execute("delete from komodia where mtime < formatdatetime(dateadd('HOUR', -72, now()), 'yyyyMMddHHmm')");
		conn.execute("delete from netsweeper where mtime < formatdatetime(dateadd('DAY', -7, now()), 'yyyyMMddHHmm')");
		conn.close();

		conn = DbPool.getInstance().connectJahaslist();
		// Classified domains keep DomainListManager's retentionDays; cluster sync rows keep 30
		// days.
		conn.execute("delete from domain_classified where ctime <" +
			String.format(" formatdatetime(dateadd('DAY', -%s, now()), 'yyyyMMddHHmm')",
				DomainListManager.getInstance().retentionDays));
		conn.execute("delete from cluster_sync where ctime < formatdatetime(dateadd('DAY', -30, now()), 'yyyyMMddHHmm')");
		conn.close();

		if (app.config.slaveFlag) {
			return;
		}

		conn = DbPool.getInstance().connectOpstats();
		conn.execute("delete from license_count_1d where cdate < formatdatetime(dateadd('DAY', -180, now()), 'yyyyMMdd')");
		conn.close();

		conn = DbPool.getInstance().getMainConnection();
		conn.execute("delete from admin_activity where ctime < formatdatetime(dateadd('DAY', -365, now()), 'yyyyMMddHHmm')");
		// Cached real user names older than 14 days are removed only when no policy_user row still
		// names them.
		conn.execute("delete from real_uname_cache where ctime < formatdatetime(dateadd('DAY', -14, now()), 'yyyyMMddHHmm') and real_uname not in (select real_uname from policy_user);");
		conn.close();

		if (app.config.stopAutoDelete) {
			return;
		}

		if (skipTrafficData) {
			app.log.info("HandyMan.deleteOld, Don't need to delete old traffic data at the moment.");
		} else {
			CommonUtil.sleep(1000);
			DbConnection trafficConn = DbPool.getInstance().connectTraffic();
			TrafficArchiver ta = new TrafficArchiver(true);
			ta.archive(trafficConn);
			ta.purge(trafficConn);
			trafficConn.close();
		}
	}

	/**
	 * mtime here is in epoch seconds. Rows older than 604800 seconds (7 days) are deleted, so with
	 * now at 1000000 every row below 395200 goes. Any error is ignored, and the connection is
	 * closed by try-with-resources.
	 */
	private void deletePersistentCache() {
		try {
			try (DbConnection conn = DbPool.getInstance().connectPstcache()) {
				conn.execute(String.format("delete from persistent_cache where mtime < %s", DateUtil.nowSeconds() - (604800)));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Runs every 1-day and 7-day report query, with empty arguments and top lists of 5, and
	 * discards the results, so only the calls' side effects remain. It does nothing when slaveFlag
	 * or stopAutoReport is set.
	 */
	private void generateReports() {
		if (app.config.slaveFlag) {
			return;
		}
		app.log.info("MHMmR, Started.");

		if (app.config.stopAutoReport) {
			app.log.info("MHMmR, stopAutoReport = true.");
			return;
		}

		CommonUtil.sleep(2000);
		D1ReportDao dao = new D1ReportDao("", "");
		dao.getStats();
		dao.getRequestTrend();
		dao.getDomainTop(5);
		dao.getCategoryTop(5);
		dao.getUserTop(5);
		dao.getCltIpTop(5);
		dao.getOperatorTop(5);
		CommonUtil.sleep(2000);
		D7ReportDao d7Dao = new D7ReportDao("", "");
		d7Dao.getStats();
		d7Dao.getRequestTrend();
		d7Dao.getDomainTop(5);
		d7Dao.getCategoryTop(5);
		d7Dao.getUserTop(5);
		d7Dao.getCltIpTop(5);
		d7Dao.getOperatorTop(5);
	}

	/**
	 * Writes yesterday's per-operator traffic totals into log_operator_stats. It returns at once
	 * if any row for yesterday already exists, so the hourly calls after the first successful one
	 * do nothing.
	 */
	private void aggregateOperatorStats() {
		if (app.config.slaveFlag) {
			return;
		}
		app.log.info("MHMuOS, Started.");
		String yesterday = DateUtil.formatOffset("yyyyMMdd", -86400);
		// Each operator maps to 8 slots: block sum, block count, request sum, request count, then
		// distinct domains, users, client IPs and local IPs.
		Map<Integer, int[]> m = new HashMap<>();

		DbConnection conn = DbPool.getInstance().connectTraffic();
		if (conn.queryCount("select count(*) from log_operator_stats where ctime = ?", yesterday) > 0) {
			conn.close();
			return;
		}

		// ctime begins with the yyyyMMdd date, so like 'yyyyMMdd%' matches all of yesterday; %% in
		// the format string yields a literal %.
		String sql1 = String.format("select op_id, sum(cnt) block_sum, count(*) block_cnt from log where ctime like '%s%%'", yesterday);
		DbResultSet rs = conn.query(sql1 + " and block_flag = 1 group by op_id");
		while (rs.next()) {
			int opId = rs.getInt("op_id");
			int blockSum = rs.getInt("block_sum");
			int blockCnt = rs.getInt("block_cnt");
			int[] v = new int[8];
			v[0] = blockSum;
			v[1] = blockCnt;
			m.put(opId, v);
		}
		rs.close();

		sql1 = "select op_id, sum(cnt) request_sum, count(*) request_cnt, count(distinct domain_id) domain_cnt";
		sql1 += ", count(distinct user_id) user_cnt, count(distinct clt_ip_id) clt_ip_cnt, count(distinct local_ip_id) local_ip_cnt";
		sql1 += String.format(" from log where ctime like '%s%%'", yesterday);
		rs = conn.query(sql1 + " group by op_id");
		while (rs.next()) {
			int opId = rs.getInt("op_id");
			int requestSum = rs.getInt("request_sum");
			int requestCnt = rs.getInt("request_cnt");
			int domainCnt = rs.getInt("domain_cnt");
			int userCnt = rs.getInt("user_cnt");
			int cltIpCnt = rs.getInt("clt_ip_cnt");
			int localIpCnt = rs.getInt("local_ip_cnt");

			// An operator with requests but no blocked rows gets zeros in the two block slots;
			// otherwise the block values from the first query stay.
			int[] v = m.get(opId);
			if (v == null) {
				v = new int[8];
				v[0] = 0;
				v[1] = 0;
				v[2] = requestSum;
				v[3] = requestCnt;
				v[4] = domainCnt;
				v[5] = userCnt;
				v[6] = cltIpCnt;
				v[7] = localIpCnt;
			} else {
				v[2] = requestSum;
				v[3] = requestCnt;
				v[4] = domainCnt;
				v[5] = userCnt;
				v[6] = cltIpCnt;
				v[7] = localIpCnt;
			}
			m.put(opId, v);
		}
		rs.close();

		// Runs one signal count and one insert per operator seen in yesterday's log; an operator
		// with no log rows gets no stats row.
		for (Integer opId : m.keySet()) {
			int[] v = m.get(opId);

			String sql2 = String.format("select count(*) from signal where ctime like '%s%%' and op_id = %s", yesterday, opId);
			int sigCnt = conn.queryCount(sql2);

			sql1 = "insert into log_operator_stats(ctime, op_id, block_sum, block_cnt, request_sum, request_cnt";
			sql1 += ", domain_cnt, user_cnt, clt_ip_cnt, local_ip_cnt, signal_cnt)";
			sql1 += " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			conn.execute(sql1, yesterday, opId, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], sigCnt);
		}
		conn.close();
	}

	/**
	 * Acts only when blacklistType is 5. With checkLocalMode true (the 02:00 call), it first waits
	 * randomInt(0, 120) seconds; the startup call runs the remote update at once.
	 */
	private void updateJahaslist(boolean checkLocalMode) {
		if (app.config.blacklistType != 5) {
			app.log.debug("MHMrU, No need to do it as we don't use Jahaslist.");
			return;
		}

		if (checkLocalMode) {
			int q = CommonUtil.randomInt(0, 120);
			app.log.info("MHMrU, Waiting for {} seconds.", q);
			CommonUtil.sleep(q * 1000);
		}

		JahaslistUpdater updater = new JahaslistUpdater();
		app.log.info("MHMrU, Doing remote update for Jahaslist.");
		updater.update();
		app.log.info("MHMrU, Jahaslist has been updated.");
	}

	/*
		Force to stop Nx when a file exists.
	*/
	private void checkStopFile() {
		// The file is deleted before halting so the next start does not stop immediately.
		// Runtime.halt ends the JVM without running registered shutdown hooks.
		File f = new File(AppPaths.stopFilePath);
		if (f.exists()) {
			app.log.info("MHMcSF, Stop file found. We are closing.");
			f.delete();
			Runtime.getRuntime().halt(0);
		}
	}

	/**
	 * Finds each operator still on trial whose expiry date, derived from ctime, is earlier than
	 * today as yyyyMMdd text; the expiry day itself does not yet count. For each, it emails the
	 * admin when mail is enabled and has an admin address, and clears trial_flag. When
	 * onTrialExpiration is 3, the same update also stops the operator.
	 */
	private void checkExpiredTrials() {
		if (app.config.slaveFlag) {
			return;
		}
		app.log.info("HandyMan.checkExpiredOpTrialLicense, Started.");

		EmailConfig bizMail = EmailConfig.getInstance();
		LicensePolicy lp = LicensePolicy.getInstance();
		String curDate = DateUtil.format("yyyyMMdd");

		try (DbConnection conn = DbPool.getInstance().getMainConnection();
			DbResultSet rs = conn.query(String.format("select id, name, ctime from operator where trial_flag = 'TRUE'"))) {
			while (rs.next()) {
				String id = rs.getString("id");
				String name = rs.getString("name");
				String ctime = rs.getString("ctime");
				String txpDate = OperatorData.getTrialExpDate(ctime);

				app.log.debug("HandyMan.checkExpiredOpTrialLicense, operator = {}, curDate = {}, txpDate = {}.", name, curDate, txpDate);

				if (curDate.compareTo(txpDate) > 0) {
					String msg;
					if (bizMail.isEnabled() && CommonUtil.isNotEmpty(bizMail.adminEmail)) {
						msg = EmailTemplate.buildBody(String.format("Operator trial license has expired! - name = %s.", name));
						EmailSender.getInstance().send("Operator trial license has been expired! - " + name,
							msg, bizMail.adminEmail, bizMail.adminEmail, bizMail.adminCc);
					}
					msg = "";

					String sql2;
					if (lp.onTrialExpiration == 3) {
						sql2 = "update operator set trial_flag = 'FALSE', stop_flag = 'TRUE' where id = " + id;
					} else {
						sql2 = "update operator set trial_flag = 'FALSE' where  id = " + id;
					}
					conn.execute(sql2);

					// Check the max # of allowed users here.
					if (DaoUtil.checkMaxUserForLicense(0)) {
						DaoUtil.getDbConfig().update("update operator set stop_flag = 'TRUE' where id = ?", id);

						app.log.error("HandyMan.checkExpiredOpTrialLicense, Too many users license violation! Operator has been suspended");
					}

					app.log.info("HandyMan.checkExpiredOpTrialLicense, Operator trial license has been expired! - name = {}.", name);
				}
			}
		}
	}

	/**
	 * Emails the operator and the admin when the day offset is 0, 3, 6, 9, 12 or 15: within 0..15
	 * and divisible by 3. An offset of 9 sends and 10 skips. It does nothing on a slave or when
	 * beforeLicenseExpiration is 0.
	 */
	public void writeOperatorExpirationEmails() {
		if (app.config.slaveFlag) {
			return;
		}
		if (LicensePolicy.getInstance().beforeLicenseExpiration == 0) {
			return;
		}
		app.log.info("HandyMan.writeOpAccountExpirationEmail, Started.");

		EmailSender emailer = EmailSender.getInstance();
		EmailConfig bizMail = EmailConfig.getInstance();

		EmailSender.getInstance();
		String curDate = DateUtil.format("yyyyMMdd");
		String sql;
		sql = "select * from operator where email <> '' and (trial_flag = 'TRUE' or exp_date <> '')";
		DbConnection conn = DbPool.getInstance().getMainConnection();
		DbResultSet rs = conn.query(sql);
		while (rs.next()) {
			int offsetDays2ExpireDate = 0;

			String name = rs.getString("name");
			String expDate = rs.getString("exp_date");
			String ctime = rs.getString("ctime");
			boolean trialFlag = rs.getBoolean("trial_flag");
			String email = rs.getString("email");

			// A non-empty exp_date takes precedence over the trial expiry, and rows with neither
			// are skipped.
			if (CommonUtil.isNotEmpty(expDate)) {
				offsetDays2ExpireDate = DateUtil.daysBetween("yyyyMMdd", expDate, curDate);
			} else if (trialFlag) {
				expDate = OperatorData.getTrialExpDate(ctime);
				offsetDays2ExpireDate = OperatorData.calcTrialDaysLeft(ctime);
			} else {
				continue;
			}

			if (offsetDays2ExpireDate < 0 || offsetDays2ExpireDate > 15) {
				continue;
			}
			if (offsetDays2ExpireDate % 3 != 0) {
				continue;
			}

			String msg1 = EmailTemplate.buildBody(String.format("Your account expires on %s!", DateUtil.reformat("yyyyMMdd", "yyyy-MM-dd", expDate)));
			app.log.info("HandyMan.writeOpLicenseExpirationEmail, Sending an account expiration warning email to {}.", name);
			emailer.send("Account expiration warning!", msg1, email, bizMail.adminEmail, "");

			String msg2 = EmailTemplate.buildBody(String.format("Operator account, %s expires on %s!",
				name, DateUtil.reformat("yyyyMMdd", "yyyy-MM-dd", expDate)));
			app.log.info("HandyMan.writeOpLicenseExpirationEmail, Sending an account expiration warning email to admin.");
			emailer.send("Operator account, " + name + " expiration warning!", msg2, bizMail.adminEmail, bizMail.adminEmail, bizMail.adminCc);
		}
		rs.close();
		conn.close();
	}

	/**
	 * Fetches two small remote text files and overwrites the local version and message check files
	 * with their text.
	 */
	private void updateVersionInfo() {
		String verText = CommonUtil.toText(DomainValidator.fetchUrl("https://vendor.example/msg/nxcloud.ver", 6, 6, "UTF-8", 1024));
		FileUtil.writeFile(AppPaths.verChkPath, verText, "UTF-8");

		String msgText = CommonUtil.toText(DomainValidator.fetchUrl("https://vendor.example/msg/nxcloud.msg", 6, 6, "UTF-8", 1024));
		FileUtil.writeFile(AppPaths.msgChkPath, msgText, "UTF-8");
	}

	private void registerBlockIp(boolean checkLocalMode) {
		if (app.config.slaveFlag) {
			return;
		}
		if (checkLocalMode) {
			int q = CommonUtil.randomInt(0, 120);
			app.log.info("MHMrU, Waiting for {} seconds.", q);
			CommonUtil.sleep(q * 1000);
		}

		String ip = app.config.blockRedirectIp.replaceAll(",.*$", "");
		if (!DomainValidator.isValidIp(ip)) {
			app.log.info("HandyMan.registerBlockIp, Not a valid IP!");
			return;
		}
		String url = String.format("https://redip.vendor.example/redip.jsp?action=add&ip=%s&kw=KEYWORD_PLACEHOLDER",
			ip);
		DomainValidator.fetchUrl(url, 6);
	}

	/**
	 * Stores the CsvUtil install time, or the current yyyyMMddHHmmss when that is empty, only if
	 * it sorts before the configured installTime. The stored time can therefore only move earlier.
	 */
	private void fixInstallTime() {
		String it = CsvUtil.getInstallTime();
		if (CommonUtil.isEmpty(it)) {
			it = DateUtil.format("yyyyMMddHHmmss");
		}

		if (CommonUtil.isNotEmpty(it) && it.compareTo(app.config.installTime) < 0) {
			try {
				try (DbConnection conn = DbPool.getInstance().getMainConnection()) {
					conn.execute("update config set install_time = ?", it);
				}
			} catch (Exception e) {
			}

			app.log.debug("HandyMan.chkInstTime, Time error has been fixed.");
		}
	}

	/**
	 * Probes outbound TCP 80 and 443 and a UDP NTP query, each with a 2000 timeout, and logs a
	 * banner for each failure. It always returns true.
	 */
	private boolean checkRemotePorts() {
		if (!DomainValidator.isPortOpen("google.com", 80, 2000)) {
			app.log.error("*******************************************");
			app.log.error("HandyMan.checkRemotePort, Outgoing TCP/80 has been blocked!");
		}
		if (!DomainValidator.isPortOpen("google.com", 443, 2000)) {
			app.log.error("*******************************************");
			app.log.error("HandyMan.checkRemotePort, Outgoing TCP/443 has been blocked!");
		}
		if (DomainValidator.checkUdpNtp(2000) == null) {
			app.log.error("*******************************************");
			app.log.error("HandyMan.checkRemotePort, Outgoing UDP/123 has been blocked!");
		}
		return true;
	}

	@Override
	public void run() {
		// Counts loop passes, not real seconds. Each pass sleeps one second plus the time its work
		// takes, so the minute and 15-minute duties drift later under load.
		int ticker = 0;

		registerBlockIp(false);
		updateVersionInfo();
		deleteOldData(true);
		checkRemotePorts();
		updateJahaslist(false);
		checkExpiredTrials();

		UserDictionary userDict = UserDictionary.getInstance();
		RateLimiter rl = RateLimiter.getInstance();
		LastErrorStore lookupErrorTracker = LastErrorStore.getInstance();
		LicenseManager lm = LicenseManager.getInstance();
		OperatorDic opd = OperatorDic.getInstance();
		ConnectionCache cachePool = ConnectionCache.getInstance();
		DomainChecker domainCache = DomainChecker.getInstance();
		CounterFlusher counterFlusher = CounterFlusher.getInstance();

		String[] file2del = null;
		int minuteTicker = 0;

		while (true) { // Maintenance loop
			CommonUtil.sleep(1 * 1000);

			// Run the following routines every one minute
			ticker++;
			if ((ticker % 60) == 0) {
				ConnectionCache.getInstance().expire();
				app.log.info("MHMr, Stats, {}, {}.",
					rl.toString(),
					lm.describeCounters());

				app.log.info("MHMr, Cache size = {}.", cachePool.size());
				counterFlusher.clearCounts();

				SignalFlusher.getInstance().clearNotFound();
			}

			// The hourly block runs during minute 00. minuteTicker latches it so that it runs only
			// once despite about 60 passes in that minute, and it is reset below once the minute
			// leaves 00. Each hour test reads the clock again.
			if ((DateUtil.format("mm")).equals("00") && minuteTicker == 0) {
				//
				// Do something every Hour
				//
				app.log.info("MHMr, **:00");
				aggregateOperatorStats();

				if ((DateUtil.format("HH")).equals("00")) {
					//
					// Do something at midnight
					//
					app.log.info("MHMr, 00:00");
					rl.reset();
					opd.resetCounters();
					opd.saveCounters();
					opd.reload();

					lm.resetDaily();
					lm.resetGlobal();
					lm.checkLimits();
					domainCache.clearMisses();
					counterFlusher.clearAttackDomains();
					checkExpiredTrials();
				}
				// Repeats the midnight counter resets, then takes the backup when autoBackupDays
				// is positive and starts a CleanupWorker on a master.
				if ((DateUtil.format("HH")).equals("01")) {
					app.log.info("MHMr, 01:00");
					rl.reset();
					opd.resetCounters();
					opd.saveCounters();

					lm.resetDaily();
					lm.resetGlobal();
					lm.checkLimits();
					if (app.config.autoBackupDays > 0) {
						backupDatabase();
					}
					if (!app.config.slaveFlag) {
						CleanupWorker w = new CleanupWorker();
						w.start();
					}
				}
				// Full pruning, including traffic, then the randomly delayed list update.
				if ((DateUtil.format("HH")).equals("02")) {
					app.log.info("MHMr, 02:00");
					deleteOldData(false);
					updateJahaslist(true);
					RealUnameCache.getInstance().clear();
				}
				if ((DateUtil.format("HH")).equals("03")) {
					app.log.info("MHMr, 03:00");
					generateReports();
				}
				if ((DateUtil.format("HH")).equals("04")) {
					app.log.info("MHMr, 04:00");
					lookupErrorTracker.clear();
					userDict.purgeExpired();
					registerBlockIp(true);
					deletePersistentCache();
				}
				if ((DateUtil.format("HH")).equals("05")) {
					app.log.info("MHMr, 05:00");
					cachePool.clear();
					writeOperatorExpirationEmails();
					SignalFlusher.getInstance().clearSessions();
				}

				if ((DateUtil.format("HH")).equals("10")) {
					app.log.info("MHMr, 10:00");
					updateVersionInfo();
				}
				if ((DateUtil.format("HH")).equals("11")) {
					app.log.info("MHMr, 11:00");
					fixInstallTime();
				}
				minuteTicker = 1;
			}

			if (!(DateUtil.format("mm")).equals("00")) {
				minuteTicker = 0;
			}

			// The web temp directory is listed at 00:05 and deleted at 00:10, so only files
			// present at 00:05, hence at least five minutes old, are removed. The null checks make
			// each step run once.
			if (file2del == null && (DateUtil.format("HHmm")).equals("0005")) {
				app.log.info("MHMr, Collecting file2del");
				file2del = FileUtil.listFiles(AppPaths.wwwTmpPath);
			}
			if (file2del != null && (DateUtil.format("HHmm")).equals("0010")) {
				app.log.info("MHMr, Deleteing file2del");
				for (String f : file2del) {
                    try {
						new File(f).delete();
                    } catch(Exception e) {
                    }
				}
				file2del = null;
			}

			if (ticker % 900 == 0) {	// 15 min
				cachePool.cleanup();
			}

			if (ticker % 5 == 0) {		// 5 sec
				FreeTimeDic.getInstance().refresh();
				PolicyDic.getInstance().sync();
				checkStopFile();
			}

			// 86400 is divisible by 5, 60 and 900, so resetting here keeps the counter bounded
			// without breaking any cadence.
			if (ticker >= 86400) {	// 1 day
				ticker = 0;
			}
		} // Maintenance loop ends!
	}

}
