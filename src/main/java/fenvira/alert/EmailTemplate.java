/*
 * A background thread that wakes every second and, once per new value of DateUtil.currentMinute,
 * decides which alert emails to queue through EmailSender. On minutes divisible by 5 it checks
 * cluster nodes: slaves report a down master, and the master reports down slaves. On minutes
 * divisible by 120 it checks the license user limit. On non-slave nodes it checks license expiry
 * when the minute is divisible by 1440, and builds access-violation reports every minute. Bodies
 * come from HTML templates under AppPaths.tplPath; values are escaped with CommonUtil.toHtml and
 * replace ${name} placeholders. Access-violation reports read recent block records from the
 * traffic database and filter them by each operator's alert flags and chosen categories.
 */
package fenvira.alert;

import java.util.BitSet;

import app.core.AppConfig;
import app.core.AppPaths;
import app.core.DbPool;
import app.core.LicenseManager;
import nxd.dictionary.SearchFormatter;
import nxd.dictionary.SlaveDic;
import nxd.lookup.BlockReason;
import nxd.param.ParamUtil;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.util.FileUtil;
import nxd.worker.MasterCheckThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailTemplate extends Thread {
	private Logger logger = null;
	private AppConfig settings = null;
	private EmailConfig alertConfig = null;
	private EmailSender postBox = null;
	private SearchFormatter categoryCache = null;
	
	/**
	 * Names the thread "AlertMan" and caches the singletons used by every check.
	 */
	public EmailTemplate() {
		super.setName("AlertMan");
		logger = LoggerFactory.getLogger(getClass());
		settings = AppConfig.getInstance();
		alertConfig = EmailConfig.getInstance();
		postBox = EmailSender.getInstance();
		categoryCache = SearchFormatter.getInstance();
	}
	
	/**
	 * The template is read from disk on every call, so edits take effect without a restart.
	 * String.replace fills every ${message} occurrence with the escaped text.
	 */
	public static String buildAlertEmail(String message) {
		final String htmlMsg = CommonUtil.toHtml(message);
		
		return FileUtil.readText(AppPaths.tplPath + "/alert-email.ftl").replace("${message}", htmlMsg);
	}

	public static String buildBody(String message) { return buildAlertEmail(message); }
	
	/**
	 * Returns the filled access-violation HTML for one operator and time window, or "" when no
	 * record survives the filters.
	 */
	private String buildAccessViolationText(String startTime, String endTime, String operator, String category, AlertFlags flag) {
		String unitStr = FileUtil.readText(AppPaths.tplPath + "/access-violation-tr.ftl");

		StringBuilder builder = new StringBuilder();
		boolean alreadyAll = false;
		
		// "ALL" turns off category filtering. Otherwise each comma-separated number sets one bit;
		// "3,17" sets bits 3 and 17.
		if (category.equals("ALL"))
			alreadyAll = true;
		
		BitSet bitCategory = new BitSet();
		String[] categoryArray = category.split(",");
		for (String s : categoryArray)
			bitCategory.set(CommonUtil.toInt(s));

		// Selects the operator's block records with ctime in [startTime, endTime), newest first,
		// with at most 1000 rows. The yyyyMMddHHmm strings are fixed-width with the most
		// significant field first, so comparing them as text matches time order.
		String sql = DbPool.getLocalBlockListQuery(operator);
		sql += String.format(" and ctime >= '%s' and ctime < '%s'", startTime, endTime);
		sql += " order by id desc limit 1000";
		
		logger.info(sql);
		
		DbConnection statsConn = DbPool.getInstance().connectTraffic();
		DbResultSet statsRs = statsConn.query(sql);
		
		while (statsRs.next()) {
			String ctime = statsRs.getString("ctime");
			int cnt = statsRs.getInt("cnt");
			int type = statsRs.getInt("type");
			String domain = statsRs.getString("domain");
			String clientIp = statsRs.getString("clt_ip");
			String user = statsRs.getString("user");
			String policy = statsRs.getString("policy");
			String categoryStr = statsRs.getString("category");
			int reasonId = statsRs.getInt("reason_id");

			String readable = ParamUtil.toReadableTime(ctime);
			String detail = statsRs.getString("detail");
			String reason = BlockReason.describe(reasonId);
			// Proxy blocks show the record's detail text instead of the generic reason;
			// invalid-license records are left out entirely.
			if (reasonId == BlockReason.BLOCKED_BY_PROXY)
				reason = detail;
			if (reasonId == BlockReason.INVALID_LICENSE)
				continue;
	
			// A record is kept only if the flag for its reason is true. Any reason not named here
			// is governed by recvAlertOtherReasons.
			switch (reasonId) {
				case BlockReason.BLOCKED_BY_ADMIN:
					if (flag.recvAlertAdminBlock == false) {
						logger.debug("AlertMan.getAccessViolationText, Bypass recvAlertAdminBlock. reasonId = {}", reasonId);
						continue;
					}
					break;
				case BlockReason.BLOCKED_BY_CATEGORY:
					if (flag.recvAlertCategoryBlock == false) {
						logger.debug("AlertMan.getAccessViolationText, Bypass recvAlertCategoryBlock. reasonId = {}", reasonId);
						continue;
					}
					break;
				case BlockReason.UNCLASSIFIED:
					if (flag.recvAlertUnclassified == false) {
						logger.debug("AlertMan.getAccessViolationText, Bypass recvAlertUnclassified. reasonId = {}", reasonId);
						continue;
					}
					break;
				case BlockReason.BLOCK_TIME:
					if (flag.recvAlertBlockTime == false) {
						logger.debug("AlertMan.getAccessViolationText, Bypass recvAlertBlockTime. reasonId = {}", reasonId);
						continue;
					}
					break;
				case BlockReason.BLOCKED_BY_SYSTEM:
					if (flag.recvAlertSystemBlock == false) {
						logger.debug("AlertMan.getAccessViolationText, Bypass recvAlertSystemBlock. reasonId = {}", reasonId);
						continue;
					}
					break;
				default:
					if (flag.recvAlertOtherReasons == false) {
						logger.debug("AlertMan.getAccessViolationText, Bypass recvAlertOtherReasons. reasonId = {}", reasonId);
						continue;
					}
					break;
			}

			if (alreadyAll == false) {	// "ALL" exists, no need to check
				if (reasonId == BlockReason.BLOCKED_BY_CATEGORY) {	// only test category blocks
					// The row's categories become a BitSet and are ANDed with the operator's
					// choice. Operator "3,17" with row bits {5,17} leaves {17}, so the row is
					// kept; row bits {5} leave nothing, so it is skipped.
					BitSet bitTest = categoryCache.toBitSet(categoryStr);
					bitTest.and(bitCategory);
					if (bitTest.isEmpty() == true) {
						logger.debug("AlertMan.getAccessViolationText, Test category empty for {}", domain);
						continue;
					}
				}
			}
			
			// Each row fills a fresh copy of the row template; every text value is HTML-escaped,
			// and only the numeric count goes in unescaped.
			String tmp = unitStr;
			tmp = tmp.replace("${ctime}", CommonUtil.toHtml(readable));
			tmp = tmp.replace("${cnt}", cnt + "");
			tmp = tmp.replace("${type}", CommonUtil.toHtml(CommonUtil.typeToString(type)));
			tmp = tmp.replace("${domain}", CommonUtil.toHtml(domain));
			tmp = tmp.replace("${clt_ip}", CommonUtil.toHtml(clientIp));
			tmp = tmp.replace("${user}", CommonUtil.toHtml(user));
			tmp = tmp.replace("${policy}", CommonUtil.toHtml(policy));
			tmp = tmp.replace("${category}", CommonUtil.toHtml(categoryStr));
			tmp = tmp.replace("${reason}", CommonUtil.toHtml(reason));

			builder.append(tmp);
		}
			
		statsRs.close();
		statsConn.close();
		
		// The empty result tells writeAccessViolationEmails to skip this operator.
		if (builder.length() == 0)
			return "";

		// All rows are placed at ${rows} in the outer access-violation template.
		unitStr = FileUtil.readText(AppPaths.tplPath + "/access-violation.ftl");
		String result = unitStr.replace("${rows}", builder.toString());
		
		return result;
	}
	
	private void writeAccessViolationEmails(int minute) {
		// Only operators with an alert period of at least 5 are considered.
		final String sql = "select * from operator where alert_period >= 5";
		final DbConnection connection = DbPool.getInstance().connectConfig();
		final DbResultSet resultSet = connection.query(sql);

		// One AlertFlags object is reused for every operator; all six flags are overwritten on
		// each row before use, so no values carry over between operators.
		final AlertFlags alertFlags = new AlertFlags();
		
		while (resultSet.next() == true) {
			String operator = resultSet.getString("name");
			String adminEmail = resultSet.getString("email");
			int alertPeriod = resultSet.getInt("alert_period");
			String alertCategory = resultSet.getString("alert_category");
			
			alertFlags.recvAlertAdminBlock = resultSet.getBoolean("recv_alert_admin_block");
			alertFlags.recvAlertCategoryBlock = resultSet.getBoolean("recv_alert_category_block");
			alertFlags.recvAlertUnclassified = resultSet.getBoolean("recv_alert_unclassified");
			alertFlags.recvAlertBlockTime = resultSet.getBoolean("recv_alert_block_time");
			alertFlags.recvAlertSystemBlock = resultSet.getBoolean("recv_alert_system_block");
			alertFlags.recvAlertOtherReasons = resultSet.getBoolean("recv_alert_other_reasons");
			
			// Operators with no email address get no report.
			if (adminEmail.length() == 0)
				continue;
			
			// A report is due only when the minute value divides evenly by the operator's period;
			// with period 15 that is minutes 0, 15, 30 and so on.
			if (minute % alertPeriod != 0)
				continue;
						
			String endTime = DateUtil.formatNow("yyyyMMddHHmm");
			// The window ends now and starts at the offset -60 × alertPeriod, e.g. -900 for a
			// period of 15.
			String startTime = DateUtil.formatNowOffset("yyyyMMddHHmm", 60 * alertPeriod * -1);
			
			String text = buildAccessViolationText(startTime, endTime, operator, alertCategory, alertFlags);
			if (CommonUtil.isEmpty(text) == true) {
				logger.debug("AlertMan.writeAccessViolationEmail, Nothing to send for access violation email for {}", operator);
				continue;
			}
			
			logger.debug("AlertMan.writeAccessViolationEmail, Adding an access violation email for {}", operator);
			
			String subj = "Access Violation.";
			// The report goes to the operator's own address, with the global admin email as cc.
			postBox.enqueueEmail(subj, text, adminEmail, alertConfig.adminEmail, "");
		}
		
		resultSet.close();
		connection.close();
	}
	
	private void writeMasterDownEmail() {
		logger.info("AlertMan.writeMasterDownEmail, Adding a master node down alert email.");
		
		// The message names the master taken from MasterCheckThread.masterInfo.
		String message = String.format("Cluster master node down at %s.", MasterCheckThread.getInstance().masterInfo);
		String body = buildAlertEmail(message);		
		postBox.enqueueAlertEmail("Master node down!", body);
	}
	
	private void writeSlaveDownEmail(String slaveInfo, String timeInfo) {
		logger.info("AlertMan.writeSlaveDownEmail, Adding a slave node down alert email, ip = {}, downTime = {}.", slaveInfo, timeInfo);
	
		String message = String.format("Cluster slave node down, %s.", slaveInfo);
		// The down time is added to the message only when SlaveDic returned one.
		if (CommonUtil.isNotEmpty(timeInfo) == true)
			message = String.format("Cluster slave node down at %s, %s.", timeInfo, slaveInfo);
		
		String body = buildAlertEmail(message);
		postBox.enqueueAlertEmail("Slave node down!", body);
	}
	
	private void writeLicenseViolationEmail() {
		LicenseManager manager = LicenseManager.getInstance();
		
		// Queues a warning only while the license reports too many users.
		if (manager.isOverLimit() == true) {
			String body = buildAlertEmail("License violation, too many users!");

			postBox.enqueueAlertEmail("License violation!", body);
		}	
	}
	
	private void writeLicenseExpiryEmail() {
		LicenseManager manager = LicenseManager.getInstance();
			
		// Invalid or already expired licenses get no expiry warning.
		if (manager.isInvalid() == true || manager.isExpired() == true)
			return;
			
		String today = DateUtil.formatNow("yyyyMMdd");
		int diffInDays = DateUtil.diffDays("yyyyMMdd", manager.getEndDate(), today);
			
		// Warns only when the day count is a multiple of 3 and is either at most 15 or exactly 30.
		// Free licenses get only the warnings at 15 days or fewer. For example, 12 sends, 14 fails
		// the multiple-of-3 test, and 30 sends only for a non-free license.
		if (diffInDays % 3 != 0)
			return;			
			
		if (diffInDays <= 15 || diffInDays == 30) {								
			if (manager.isFree() == true && diffInDays > 15)
				return;
				
			String sm = DateUtil.convertFormat("yyyyMMdd", "yyyy-MM-dd", manager.getEndDate());
			String message = String.format("Your license expires on %s!", sm);		
			String body = buildAlertEmail(message);
			
			postBox.enqueueAlertEmail("License expiration warning!", body);
		}
	}

	@Override
	public void run() {
		final MasterCheckThread mgrMaster = MasterCheckThread.getInstance();
		final SlaveDic instSlave = SlaveDic.getInstance();
		
		int oldMinute = 0;
		
		while (true) {
			// Polls once a second; comparing with oldMinute makes the checks below run once per
			// change of minute value.
			CommonUtil.sleep(1000);
			int newMinute = DateUtil.currentMinute();
			
			if (newMinute == oldMinute)
				continue;

			oldMinute = newMinute;
				
			// every five minutes
			if (newMinute % 5 == 0) {
				// Only a slave reports a down master, and only a master checks each configured
				// slave address.
				if (settings.slaveFlag && mgrMaster.masterDown)
					writeMasterDownEmail();
				if (settings.masterFlag) {
					for (String addr : settings.slaveIpArray) {
						logger.info("AlertMan.run, Slave node connection check for {}.", addr);
						if (instSlave.isSlaveOn(addr) == false)
							writeSlaveDownEmail(addr, instSlave.getDownTime(addr));
					}
				}
			}
				
			// every 2 hours
			if (newMinute % 120 == 0)
				writeLicenseViolationEmail();
			// every 1440 minutes
			if (settings.slaveFlag == false && newMinute % 1440 == 0)			
				writeLicenseExpiryEmail();
				
			// Runs every minute on non-slave nodes; the per-operator period check inside decides
			// who actually gets a report.
			if (settings.slaveFlag == false)
				writeAccessViolationEmails(newMinute);
		}
	}
}
