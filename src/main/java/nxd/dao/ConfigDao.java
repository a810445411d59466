/*
 * Holds the system-wide settings, kept in two stores: most fields in the config table row and the
 * GUI language and date display format in the properties file at AppPaths.cfgPropertiesPath.
 * selectOne merges both stores into one ConfigData, while selectOneLocal reads only the login
 * fields from the local database. update validates with checkParam, writes the row, then the two
 * file keys, then calls CommandSender.notifyChange("config"). backup dumps the config database to
 * a time-stamped zip under AppPaths.backupPath, and getUptimeInfo turns the stored start_time into
 * a days, hours and minutes string.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.AppPaths;
import nxd.data.ConfigData;
import nxd.dictionary.LangDic;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.util.DomainValidator;
import nxd.util.FileUtil;

public class ConfigDao extends FirstDao {

	/**
	 * Checks run in a fixed order and the first failure is logged and returns false. The block
	 * redirection IP and the login, logout and admin domains must always pass, while the external
	 * and IPv6 redirection IPs and the syslog host are checked only when non-empty.
	 */
	private boolean checkParam(ConfigData data) {
		if (!ParamTest.isValidBlockIp(data.blockRediIp)) {
			AppLogger.error("CDcP, Invalid block redirection IP!");
			return false;
		}
		
		if (CommonUtil.isNotEmpty(data.rfBlockRediIp)
				&& !ParamTest.isValidBlockIp(data.rfBlockRediIp)) {
			AppLogger.error("CDcP, Invalid External redirection IP!");
			return false;
		}
		
		if (CommonUtil.isNotEmpty(data.ipv6BlockRediIp)
				&& !DomainValidator.isValidIpv6(data.ipv6BlockRediIp)) {
			AppLogger.error("CDcP, Invalid IPv6 redirection IP!");
			return false;
		}
		
		if (!DomainValidator.isValidDomain(data.loginDomain)) {
			AppLogger.error("CDcP, Invalid login domain!");
			return false;
		}
		
		if (!DomainValidator.isValidDomain(data.logoutDomain)) {
			AppLogger.error("CDcP, Invalid logout domain!");
			return false;
		}
		
		if (CommonUtil.isNotEmpty(data.syslogHost)
				&& !DomainValidator.isValidIp(data.syslogHost)) {
			AppLogger.error("CDcP, Invalid IP address for Syslog host!");
			return false;
		}
		
		// An empty syslog host passes the check above, but not when remote logging is on:
		// remoteLogging true with an empty host fails here.
		if (data.remoteLogging && CommonUtil.isEmpty(data.syslogHost)) {
			AppLogger.error("CDcP, Remote logging option requires syslog host!");
			return false;
		}
		
		if (!DomainValidator.isValidDomain(data.adminDomain)) {
			AppLogger.error("CDcP, Invalid admin domain!");
			return false;
		}
		
		return true;
	}

	public ConfigData selectOne() {
		ConfigData data = new ConfigData();
		DbConnection db = DaoUtil.getDbConfig();
		
		// queryRow takes the config row, and the fields below match the columns that update
		// writes.
		String sql = "select * from config";
		DbResultSet rs = db.queryRow(sql);
		
		data.blockRediIp = rs.getString("block_redi_ip");
		data.silentBlock = rs.getBoolean("silent_block");
		data.rfBlockRediIp = rs.getString("rf_block_redi_ip");
		data.ipv6BlockRediIp = rs.getString("ipv6_block_redi_ip");
		data.enableLogin = rs.getBoolean("enable_login");
		data.loginDomain = rs.getString("login_domain");
		data.logoutDomain = rs.getString("logout_domain");
		data.loginSessionTtl = rs.getInt("login_session_ttl");
		data.enableLoginRedirection = rs.getBoolean("enable_login_redirection");
		data.syslogHost = rs.getString("syslog_host");
		data.syslogPort = rs.getInt("syslog_port");
		data.exportBlockedOnly = rs.getBoolean("export_blocked_only");
		data.fromEachNode = rs.getBoolean("from_each_node");
		data.syslogJson = rs.getBoolean("syslog_json");
		data.remoteLogging = rs.getBoolean("remote_logging");
		data.fileExport = rs.getBoolean("file_export");
		data.adminDomain = rs.getString("admin_domain");
		data.bypassMsUpdate = rs.getBoolean("bypass_ms_update");
		data.logRetentionDays = rs.getInt("log_retention_days");
		data.sslOnly = rs.getBoolean("ssl_only");
		data.autoBackupDays = rs.getInt("auto_backup_days");
		data.agentPolicyUpdatePeriod = rs.getInt("agent_policy_update_period");
		data.aQueryOnly = rs.getBoolean("a_query_only");
		data.disableVersionCheck = rs.getBoolean("disable_version_check");
		
		rs.close();
		db.close();

		// These two settings come from the properties file, read after the database connection is
		// closed.
		Map<String, String> cm = FileUtil.readMap(AppPaths.cfgPropertiesPath);
		data.guiLang = CommonUtil.toStr(cm.get("gui_lang"));
		data.guiDateFormat = CommonUtil.toStr(cm.get("date_display"));
		
		return data;
	}
	
	/**
	 * Reads through DaoUtil.getDbLocal instead of the config database and fills only the four
	 * login fields; every other field keeps its ConfigData default.
	 */
	public ConfigData selectOneLocal() {
		ConfigData data = new ConfigData();
		DbConnection db = DaoUtil.getDbLocal();
		
		String sql = "select * from config";
		DbResultSet rs = db.queryRow(sql);
		
		data.enableLogin = rs.getBoolean("enable_login");
		data.loginDomain = rs.getString("login_domain");
		data.logoutDomain = rs.getString("logout_domain");
		data.enableLoginRedirection = rs.getBoolean("enable_login_redirection");
		
		rs.close();
		db.close();
		
		return data;
	}
	
	public boolean update(ConfigData data) {
		data.sanitize();
		
		// Nothing is written when validation fails, so an invalid field leaves both the table and
		// the properties file as they were.
		if( !checkParam(data)) {
			return false;
		}
		DbConnection db = DaoUtil.getDbConfig();
		
		// The statement has no where clause and updates every row; its 24 placeholders must stay
		// in the same order as the 24 values in the array below.
		String sql = "update config set block_redi_ip = ?, silent_block = ?, rf_block_redi_ip = ?, ipv6_block_redi_ip = ?, enable_login = ?";
		sql += ", enable_login_redirection = ?, login_domain = ?, logout_domain = ?, login_session_ttl = ?";
		sql += ", syslog_host = ?, syslog_port = ?, export_blocked_only = ?, from_each_node = ?";		
		sql += ", syslog_json = ?, remote_logging = ?, file_export = ?";
		sql += ", admin_domain = ?, bypass_ms_update = ?, log_retention_days = ?";
		sql += ", ssl_only = ?, auto_backup_days = ?, agent_policy_update_period = ?";
		sql += ", a_query_only = ?, disable_version_check = ?";
		
		// Booleans go in as integers via boolToInt, which selectOne reads back with getBoolean.
		if (!db.executeAndClose(sql, new Object[] { data.blockRediIp, CommonUtil.boolToInt(data.silentBlock),
					data.rfBlockRediIp, data.ipv6BlockRediIp,
					CommonUtil.boolToInt(data.enableLogin), CommonUtil.boolToInt(data.enableLoginRedirection), data.loginDomain, data.logoutDomain,
					data.loginSessionTtl,   data.syslogHost, data.syslogPort, CommonUtil.boolToInt(data.exportBlockedOnly),
					CommonUtil.boolToInt(data.fromEachNode), 
					CommonUtil.boolToInt(data.syslogJson), CommonUtil.boolToInt(data.remoteLogging), CommonUtil.boolToInt(data.fileExport),
					data.adminDomain, CommonUtil.boolToInt(data.bypassMsUpdate), data.logRetentionDays,
					CommonUtil.boolToInt(data.sslOnly), data.autoBackupDays, data.agentPolicyUpdatePeriod,
					CommonUtil.boolToInt(data.aQueryOnly), CommonUtil.boolToInt(data.disableVersionCheck)
		})) {
			AppLogger.error("DB error!");
			return false;
		}
		// An empty language or date format leaves the stored value as it was; a new language is
		// also loaded into LangDic at once, so the loaded dictionaries match the saved setting.
		if (CommonUtil.isNotEmpty(data.guiLang)) {
			FileUtil.writeValue(AppPaths.cfgPropertiesPath, "gui_lang", data.guiLang);
			LangDic.getInstance().loadDictionaries(data.guiLang);
		}
		if (CommonUtil.isNotEmpty(data.guiDateFormat)) {
			FileUtil.writeValue(AppPaths.cfgPropertiesPath, "date_display", data.guiDateFormat);
		}
		
		// This runs only after the table write succeeded and after both property writes.
		CommandSender.notifyChange("config");
		
		return true;
	}

	// Backup 모듈 정의
	public String backup() {
		// The stamp is the current time as 14 digits, giving names of the form
		// config-yyyyMMddHHmmss.zip.
		String ts = String.format("%s", DateUtil.format("yyyyMMddHHmmss"));
		String backupFileName = String.format("config-%s.zip", ts);
		String backupFilePath = String.format("%s/%s", AppPaths.backupPath, backupFileName);
		
		// The full path goes into the SQL text in quotes; on success only the file name is
		// returned, and on failure an empty string.
		String sql = String.format("backup to '%s'", backupFilePath);
		
		if( DaoUtil.getDbConfig().executeAndClose(sql) ) {
			return backupFileName;
		} else {
			AppLogger.error("DB error!");
			return "";
		}
	}
	
	public String getUptimeInfo() {
		String out = "";
		int diff = 0;
		try(DbConnection db = DaoUtil.getDbConfig()) {
			int startTime = db.queryInt("select start_time from config");
			// diff is the elapsed seconds since start_time. For example, diff 90061 gives 1 day
			// (86400), leaving 3661, which gives hour 1 and min 1, shown as "1 day 01:01".
			diff = DateUtil.now() - startTime; 
			
			int day = diff / 86400;
			diff %= 86400;
			int hour = diff / 3600;
			int min = diff % 3600 / 60;

			String dayStr = day+" days";
			// Only exactly one day takes the singular; zero days prints as "0 days".
			if (day == 1) {
				dayStr = "1 day";
			}
			out = String.format("%s %02d:%02d", dayStr, hour, min);
		} catch( Exception e ) {
			// Any exception while querying or formatting falls back to this fixed string.
			out = "0 day 00:00";
		}
		
		return out;
	}

	public List<String[]> getGuiLangList() {
		// The language list comes from UnivCache, not from the database.
		return UnivCache.getInstance().getGuiLangList();
	}

	public List<String[]> getGuiDateFormatList() {
		List<String[]> list = new ArrayList<>();

		// Each entry pairs a format code with the label shown for it, which includes an example.
		list.add(new String[]{"y-m-d", "y-m-d, ex) 2021-01-31"});
		list.add(new String[]{"y/m/d", "y/m/d, ex) 2021/01/31"});
		list.add(new String[]{"d/m/y", "d/m/y, ex) 31/01/2021"});
		list.add(new String[]{"d.m.y", "d.m.y, ex) 31.01.2021"});
		list.add(new String[]{"m/d/y", "m/d/y, ex) 01/31/2021"});
		list.add(new String[]{"m.d.y", "m.d.y, ex) 01.31.2021"});

		return list;
	}

}
