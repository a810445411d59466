/*
 * Runs an endless hourly loop that enforces the license held by LicenseManager. Each pass compares
 * the license end date with network time and validates the license remotely. If both fail, a
 * connection-error counter grows; it is kept in memory and in the config database's license table,
 * and past a threshold the license is blocked, while a later success resets it and unblocks.
 * Outside slave mode it then reconciles today's request count across the license state, traffic
 * and history tables, and checks each operator's request and user limits with email alerts. It
 * ends each pass by acting on a kill flag that is set when the host name resolves to one fixed
 * address.
 */
package app.core;

import fenvira.alert.EmailConfig;
import fenvira.alert.EmailSender;
import fenvira.alert.EmailTemplate;
import nxd.cache.DnsMessageUtil;
import nxd.cache.ResolverFactory;
import nxd.dictionary.OperatorDic;
import nxd.listener.ResponseCodec;
import nxd.io.CsvUtil;
import nxd.policy.LicensePolicy;
import nxd.policy.Operator;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.util.DomainValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DohResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Resolver;

public class LicenseChecker extends Thread {
	private Logger logger = null;

	private AppConfig settings = null;
	private LicenseManager licenseState = null;

	private ResponseCodec responseCodec = null;

	/* Connection error thresholds for blocking the license */
	private final int maxConnErrors = 3;
	/**
	 * The in-memory counter blocks once it passes 3; the stored counter, which is reset only by a
	 * successful pass, blocks once it passes 24.
	 */
	private final int maxDbConnErrors = 24;

	private EmailConfig alertConfig = null;

	/**
	 * Loaded from the database in the constructor, so failures counted before a restart still
	 * count; incrementConnErrCount and resetConnErrCount keep it in step with the stored
	 * conn_err_cnt.
	 */
	private int connErrCnt = 0;

	public LicenseChecker() {
		setName("LicenseChecker");

		logger = LoggerFactory.getLogger(this.getClass());
		settings = AppConfig.getInstance();
		licenseState = LicenseManager.getInstance();
		alertConfig = EmailConfig.getInstance();

		responseCodec = new ResponseCodec();

		try (DbConnection dbConfig = DbPool.getInstance().connectConfig()) {
			String sql = "select conn_err_cnt from license";
			connErrCnt = dbConfig.queryInt(sql);
		}

		if (connErrCnt > 0) {
			logger.info("LCLC, We already have connErrCnt = " + connErrCnt);
		}
	}

	/**
	 * Check the license end date against the NTP date
	 *
	 * @return Check result. true if succeeded, false otherwise.
	 */
	private boolean checkClockSkew() {
		String ntpTime = CsvUtil.getNtpDate();

		if (CommonUtil.isEmpty(ntpTime)) {
			logger.error("LCcN, ntpdate failed!");
			return false;
		}

		// The first 8 characters of the NTP result are compared with the end date as strings, so
		// this works as a date check only while both use the same zero-padded form in which text
		// order matches date order.
		String date = CommonUtil.left(ntpTime, 8);
		String endDate = licenseState.getEndDate();
		int res = endDate.compareTo(date);

		if (res < 0) {
			licenseState.block("endDate");

			logger.info("LCcN, License blocked by endDate!");
		}

		// Returns true even when the license was just blocked, because the result only reports
		// whether network time was reachable; run feeds it into the connection-error counter.
		return true;
	}

	/**
	 * Validate the license at the validation URL
	 *
	 * @return Validation result. true if succeeded, false otherwise.
	 */
	public boolean checkVersion() {
		// The license is encoded with ResponseCodec before it goes into the query, and the reply
		// is decoded with the same codec.
		String encFull = responseCodec.encode(licenseState.getFullLicense());
		String url = String.format("%s?a=%s&b=%s&c=%s", Urls.licenseValidateUrl, encFull, settings.hostPrefix,
				settings.uid);

		String resp = DomainValidator.httpGet(url, 10);

		if (CommonUtil.isEmpty(resp)) {
			logger.debug("LCcLV, Couldn't check V0001!");

			return false;
		}

		String decResp = responseCodec.decode(resp);

		// A decoded /BLOCK blocks the license but still counts as a successful contact, so the
		// method goes on and returns true.
		if (decResp.equals("/BLOCK")) {
			licenseState.block("V0001");

			logger.info("LCcLV, License blocked by V0001!");
		}

		// A numeric reply is read as the server's time in seconds; a value more than 7 days
		// (604800 s) from local time makes the check fail. For example, a local time of 1000000
		// accepts replies from 395200 through 1604800.
		if (CommonUtil.isNumeric(decResp)) {
			int respTime = CommonUtil.toInt(decResp);
			int maxTime = DateUtil.nowSeconds() + 7 * 24 * 3600;
			int minTime = DateUtil.nowSeconds() - 7 * 24 * 3600;

			if (respTime > maxTime) {
				logger.debug("LCcLV, Couldn't check V0003!");

				return false;
			}
			if (respTime < minTime) {
				logger.debug("LCcLV, Couldn't check V0004!");

				return false;
			}
		}

		return true;
	}

	/**
	 * Check the license at the block URL
	 *
	 * @return Check result. true if succeeded, false otherwise.
	 */
	public boolean checkBlockUrl() {
		// Unlike checkVersion, the license goes into the query unencoded and the reply is compared
		// without decoding.
		String url = String.format("%s?serial=%s&systemId=%s&uid=%s", Urls.licenseBlockUrl,
				licenseState.getFullLicense(), settings.hostPrefix, settings.uid);

		String resp = DomainValidator.httpGet(url, 20);

		if (CommonUtil.isEmpty(resp)) {
			logger.debug("LCcBU, Couldn't check B0001!");

			return false;
		}

		if (resp.equals("/BLOCK")) {
			licenseState.block("blockUrl");

			logger.info("LCcBU, License blocked by B0001!");
		}

		return true;
	}

	/**
	 * Set the kill flag in the config database.
	 */
	public void markKilled() {
		try (DbConnection dbConfig = DbPool.getInstance().connectConfig()) {
			String sql = "update config set kill_flag = 'TRUE'";
			dbConfig.update(sql);
		}
	}

	/**
	 * Read the kill flag from the config database.
	 *
	 * @return The checking result.
	 */
	public boolean isKilled() {
		boolean killed = false;

		try (DbConnection dbConfig = DbPool.getInstance().connectConfig()) {
			String sql = "select kill_flag from config";
			Object res = dbConfig.queryString(sql);
			// CommonUtil.toBoolean interprets the stored text; markKilled writes 'TRUE'.
			killed = CommonUtil.toBoolean(res);
		}

		return killed;
	}

	/**
	 * Block the license if the kill flag is set. Otherwise resolve the host name
	 * through the default resolver and Google DNS over HTTPS, and set the kill flag
	 * if it resolves to the kill address.
	 */
	public void checkDnsHijack() {
		// A kill flag already stored in the database blocks the license on every pass and skips
		// both lookups, so once set it keeps acting until the column changes.
		if (isKilled()) {
			licenseState.block("K0001");

			logger.info("LCcKS, License blocked by K0001!");

			return;
		}

		boolean killCheck = false;

		try {
			// Asks for the A record (DNS type 1) of the configured FQDN.
			Message query = DnsMessageUtil.newQuery(settings.getFqdn(), 1);

			Resolver resolver = ResolverFactory.getInstance().createResolver(6);
			Message resp = resolver.send(query);
			String ip = DnsMessageUtil.firstAddress(resp);

			// Any exception from the lookup or the comparison is swallowed and leaves killCheck
			// false, so the DNS-over-HTTPS lookup below still runs.
			if (ip.equals("203.248.252.2")) {
				killCheck = true;
			}
		} catch (Exception ex) {
		}
		/* Check by DNS over HTTPS (Google) */
		if (!killCheck) {
			try {
				// The second lookup sends the query as POST over HTTPS rather than through the
				// factory-made resolver; a match from either path sets the flag.
				Resolver resolver = new DohResolver("https://dns.google/dns-query");

				((DohResolver) resolver).setUsePost(true);
				((DohResolver) resolver).setTimeout(6);

				Message query = DnsMessageUtil.newQuery(settings.getFqdn(), 1);
				Message resp = resolver.send(query);
				String ip = DnsMessageUtil.firstAddress(resp);

				if (ip.equals("203.248.252.2")) {
					killCheck = true;
				}
			} catch (Exception ex) {
			}
		}

		// Only writes the flag; the block itself happens on the next pass, through the isKilled
		// branch at the top.
		if (killCheck) {
			markKilled();
		}
	}

	/**
	 * Operators missing from OperatorDic are skipped. When either the domain or the category limit
	 * is exceeded, the operator's own address is alerted whenever mail is configured, but the
	 * admin alert also needs onLicenseViolation above 0. No license or operator state changes
	 * here.
	 */
	private void checkOperatorUserCount(String opName, String email) {
		LicensePolicy policy = LicensePolicy.getInstance();

		OperatorDic opDic = OperatorDic.getInstance();
		Operator op = opDic.getByName(opName);

		if (op == null) {
			return;
		}

		boolean limExceed = false;

		if (op.isDomainLimitExceeded() || op.isCategoryLimitExceeded()) {
			limExceed = true;
		}

		if (limExceed) {
			if (alertConfig.isConfigured() && CommonUtil.isNotEmpty(email)) {
				String subject = "Too many users for your license!";
				String body = "Too many users for your license!";
				String html = EmailTemplate.buildAlertEmail(body);

				EmailSender.getInstance().enqueueEmail(subject, html, email, alertConfig.adminEmail, alertConfig.adminCc);
			}

			if (alertConfig.isConfigured() && CommonUtil.isNotEmpty(alertConfig.adminEmail) && policy.onLicenseViolation > 0) {
				String subject = "Too many users for an operator! - " + opName;
				String body = String.format("Operator blocked for too many users! - name = %s, maxUser = %s, ipCnt = %s, unameCnt = %s.",
						opName, op.limit, op.domainCount(), op.categoryCount());
				String html = EmailTemplate.buildAlertEmail(body);

				EmailSender.getInstance().enqueueEmail(subject, html, alertConfig.adminEmail, alertConfig.adminEmail, alertConfig.adminCc);
			}

			logger.info("LicenseChecker.checkUserCntOp, Operator having too many users! - name = {}, maxUser = {}, ipCnt = {}, unameCnt = {}.",
					opName, op.limit, op.domainCount(), op.categoryCount());
		}
	}

	/**
	 * Compares the operator's in-memory request count for today with userCnt. The count is also
	 * stored in license_count_1d for the database's current day, but only when it is higher than
	 * the stored value, so a lower in-memory count never overwrites a higher one.
	 */
	private void checkOperatorRequestCount(String opName, String email, int userCnt) {
		LicensePolicy policy = LicensePolicy.getInstance();

		/* Today's request count of the operator */
		RateLimiter rateLimiter = RateLimiter.getInstance();
		int todayCnt = rateLimiter.getOperatorRequestCount(opName);

		try {
			try (DbConnection dbOpstats = DbPool.getInstance().connectOpstats()) {
				String today = dbOpstats.queryString("select formatdatetime(now(), 'yyyyMMdd')");

				String sql = "select req_cnt from license_count_1d where opname = ? and cdate = ?";
				int histCnt = dbOpstats.queryIntWithParams(sql, new Object[] { opName, today });

				if (todayCnt > histCnt) {
					sql = "merge into license_count_1d(opname, cdate, req_cnt)"
							+ " key(opname, cdate)";
					dbOpstats.updateWithParams(sql + " values(?, ?, ?)", new Object[] { opName, today, todayCnt });
				}
			}
		} catch (Exception ex) {
			// A database failure is only logged, so the limit check below still runs with the
			// in-memory count.
			logger.error("LicenseChecker.checkReqCntOp, " + ex.toString());
		}

		if (todayCnt > userCnt) {
			// When over the limit, policy 2 hands the operator to addLoggedUser, a policy above 0
			// enables the operator's own alert, and the admin alert needs only configured mail
			// with an admin address.
			if (policy.onLicenseViolation == 2) {
				licenseState.addLoggedUser(opName);
			}
			
			if (alertConfig.isConfigured() && CommonUtil.isNotEmpty(email) && policy.onLicenseViolation > 0) {
				String subject = "Too many requests for your license!";
				String body = "Too many requests for your license!";
				String html = EmailTemplate.buildAlertEmail(body);

				EmailSender.getInstance().enqueueEmail(subject, html, email, alertConfig.adminEmail, alertConfig.adminCc);
			}

			if (alertConfig.isConfigured() && CommonUtil.isNotEmpty(alertConfig.adminEmail)) {
				String subject = "Too many requests for an operator! - " + opName;
				String body = String.format("Operator blocked for too many requests! - name = %s, maxCnt = %s, reqCnt = %s.",
						opName, userCnt, todayCnt);
				String html = EmailTemplate.buildAlertEmail(body);

				EmailSender.getInstance().enqueueEmail(subject, html, alertConfig.adminEmail, alertConfig.adminEmail, alertConfig.adminCc);
			}

			logger.info("LicenseChecker.checkReqCntOp, Operator having too many requests! - name = {}, maxCnt = {}, reqCnt = {}.",
					opName, userCnt, todayCnt);
		
			if (policy.onLicenseViolation == 2) {
				logger.info("LicenseChecker.checkReqCntOp, Operator bypassed for too many requests! - name = {}, maxCnt = {}, reqCnt = {}.",
						opName, userCnt, todayCnt);
			}
		}
	}

	private void checkOperators() {
		DbConnection dbConfig = DbPool.getInstance().connectConfig();
		String sql = "select * from operator";
		DbResultSet rs = dbConfig.queryResultSet(sql);

		/* Check per-operator stats of each operator */
		while (rs.next()) {
			String opName = rs.getString("name");
			String opEmail = rs.getString("email");
			int maxUser = rs.getInt("max_user");
			int opType = rs.getInt("type");
			// Daily request allowance is 4000 per licensed user, plus 20000 for type 2 operators;
			// for example, max_user 5 with type 2 gives 5*4000 + 20000 = 40000.
			int userCnt = maxUser * 4000;

			if (opType == 2) {
				userCnt += 16000 + 4000;
			}

			checkOperatorRequestCount(opName, opEmail, userCnt);
			checkOperatorUserCount(opName, opEmail);

			CommonUtil.sleep(100);
		}

		rs.close();
		dbConfig.close();
	}

	private long getDailyRequestCount() {
		long requestCount = 0;

		try (DbConnection dbTraffic = DbPool.getInstance().connectTraffic()) {
			// Reads the traffic database's request count for the day given by the database clock.
			String sql = "select req_cnt from request_count_1d where ctime = formatdatetime(now(), 'yyyyMMdd')";
			requestCount = dbTraffic.queryLong(sql);
		}

		return requestCount;
	}

	/**
	 * Upserts today's row keyed by ctime, so repeated calls on one day replace the count rather
	 * than add rows; the caller owns dbConfig and closes it.
	 */
	private void saveLicenseHistory(DbConnection dbConfig, long requestCount) {
		String sql = "merge into license_history(ctime, req_cnt) key(ctime) values";
		sql += "(formatdatetime(now(), 'yyyyMMdd'), ?)";

		dbConfig.updateWithParams(sql, new Object[] { requestCount });
	}

	/**
	 * Reconcile today's request count with the traffic count and the license
	 * history, and act on the license when it exceeds the allowed count.
	 */
	private void checkLicenseCount() {
		// Allowed count is 4000 per licensed user plus 8000 for each active type 2 operator; for
		// example, 10 users and 2 such operators give 40000 + 2*4000*2 = 56000.
		long userMaxCnt = licenseState.getMaxUser() * 4000;
		long reqCnt = licenseState.getRequestCount();
		long trafficReqCnt = getDailyRequestCount();
		long histReqCnt = 0;

		long maxCnt = userMaxCnt;
		long allowedAddCnt = 4000;

		DbConnection dbConfig = DbPool.getInstance().connectConfig();
		String sql = "select count(*) from operator where stop_flag = 'FALSE' and type = 2";
		long mailOpCnt = dbConfig.queryInt(sql);

		maxCnt += mailOpCnt * allowedAddCnt * 2;

		sql = "select req_cnt from license_history where ctime = formatdatetime(now(), 'yyyyMMdd')";
		histReqCnt = dbConfig.queryLong(sql);

		logger.info("LCcRC, licCnt = {}, historyCnt = {}, trafficCnt = {}, maxCnt = {}.", reqCnt, histReqCnt,
				trafficReqCnt, maxCnt);

		// The license count is first capped at the traffic count, which also overwrites history.
		// Then history and license count are raised to the larger of the two. For example, license
		// 900, traffic 700, history 800 all end at 700. License 500, traffic 700, history 800
		// raises the license count to 800.
		if (reqCnt > trafficReqCnt) {
			logger.info("LCcRC, licCnt bigger than trafficCnt.");

			reqCnt = trafficReqCnt;
			licenseState.setRequestCount(reqCnt);
			histReqCnt = reqCnt;

			saveLicenseHistory(dbConfig, reqCnt);
		}

		if (histReqCnt < reqCnt) {
			saveLicenseHistory(dbConfig, reqCnt);
		} else if (histReqCnt > reqCnt) {
			logger.info("LCcRC, historyCnt bigger than licCnt.");

			licenseState.setRequestCount(histReqCnt);
			reqCnt = histReqCnt;
		}

		dbConfig.close();

		// Going over calls markUpgraded on the license state and queues one admin alert when mail
		// is configured; this repeats on every hourly pass while the count stays over.
		if (reqCnt > maxCnt) {
			licenseState.markUpgraded();

			logger.info("LCcRC, License blocked! - licCnt = {}, maxCnt = {}", reqCnt, maxCnt);
			logger.info("LCcRC, You might have too many users for your license.");

			if (alertConfig.isConfigured()) {
				String subject = "Too many requests for your license!";
				String body = "Too many requests or users for your license!";
				String html = EmailTemplate.buildAlertEmail(body);

				EmailSender.getInstance().enqueueEmail(subject, html, alertConfig.adminEmail, alertConfig.adminEmail, alertConfig.adminCc);
			}
		}
	}

	/**
	 * Raises the in-memory counter and the stored counter by one for each failed pass.
	 */
	private void incrementConnErrCount() {
		connErrCnt++;

		try (DbConnection dbConfig = DbPool.getInstance().connectConfig()) {
			String sql = "update license set conn_err_cnt = conn_err_cnt + 1";
			dbConfig.update(sql);
		}
	}

	/**
	 * Called from run only when a pass succeeds while the in-memory counter is above zero; it
	 * clears both counters and calls unblock on the license state.
	 */
	private void resetConnErrCount() {
		connErrCnt = 0;

		try (DbConnection dbConfig = DbPool.getInstance().connectConfig()) {
			String sql = "update license set conn_err_cnt = 0";
			dbConfig.update(sql);
		}

		logger.info("LCrCEC, Reset blockFlag as the connection restored.");

		licenseState.unblock();
	}

	private void checkConnErrBlock() {
		/* in-memory counter */
		if (connErrCnt > maxConnErrors) {
			licenseState.block("connErrCnt");

			logger.info("LCcCEC, License blocked by connErrCnt!");

			return;
		}

		/* database counter (kept across restarts) */
		int dbCnt;
		DbConnection dbConfig = DbPool.getInstance().connectConfig();

		String sql = "select conn_err_cnt from license";
		dbCnt = dbConfig.queryInt(sql);

		dbConfig.close();

		if (dbCnt > 0) {
			logger.debug("LCcCEC, dbCnt = {}", dbCnt);
		}

		if (dbCnt > maxDbConnErrors) {
			licenseState.block("connErrCntDb");

			logger.info("LCcCEC, License blocked by connErrCnt from DB!");
		}
	}

	@Override
	public void run() {
		// Never exits; each pass runs the checks in this fixed order, then sleeps an hour, so a
		// pass lasts about an hour plus the 20-second pause and the check time.
		while (true) {
			boolean connectionSucceeded = false;

			// A pass counts as connected if either the time check or the remote validation
			// succeeds; both must fail for the error counter to rise.
			if (checkClockSkew()) {
				connectionSucceeded = true;
			}

			CommonUtil.sleep(20 * 1000);

			if (checkVersion()) {
				connectionSucceeded = true;
			}

			if (!connectionSucceeded) {
				incrementConnErrCount();
			} else if (connErrCnt > 0) {
				resetConnErrCount();
			}

			checkConnErrBlock();

			/* 기업버전, 슬레이브 설치 모드에서는 접속 수 조사 끔 */
			if (!licenseState.isUnlimitedUsers() && !settings.slaveFlag) {
				checkLicenseCount();
			}

			/* These checks are skipped in slave mode */
			if (!settings.slaveFlag) {
				RateLimiter rateLimiter = RateLimiter.getInstance();
				rateLimiter.printOperatorRequestCounts();

				OperatorDic opDic = OperatorDic.getInstance();
				opDic.logUserStats();

				checkOperators();
			}

			/* Check the kill flag */
			checkDnsHijack();

			/* Run the checks once an hour */
			CommonUtil.sleep(60 * 60 * 1000);
		}
	}
}
