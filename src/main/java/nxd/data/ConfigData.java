/*
 * Holds the global settings as plain public fields, grouped into text values, on/off flags and
 * numbers. The text fields are the only ones sanitize() touches before a write; the flags and
 * numbers pass through as set.
 */
package nxd.data;

import nxd.util.CommonUtil;

/**
 * The global settings: the config row plus gui_lang and date_display of the config file.
 */
public class ConfigData {
	public String blockRediIp = "";
	public String rfBlockRediIp = "";
	public String ipv6BlockRediIp = "";
	public String loginDomain = "";
	public String logoutDomain = "";
	public String syslogHost = "";
	public String adminDomain = "";
	public String guiLang = "";
	public String guiDateFormat = "";

	public boolean silentBlock = false;
	public boolean enableLogin = false;
	public boolean enableLoginRedirection = false;
	public boolean exportBlockedOnly = false;
	public boolean fromEachNode = false;
	public boolean syslogJson = false;
	public boolean remoteLogging = false;
	public boolean fileExport = false;
	public boolean bypassMsUpdate = false;
	public boolean sslOnly = false;
	public boolean aQueryOnly = false;
	public boolean disableVersionCheck = false;

	public int loginSessionTtl = 0;
	public int syslogPort = 0;
	public int logRetentionDays = 0;
	public int autoBackupDays = 0;
	public int agentPolicyUpdatePeriod = 0;

	/**
	 * Each text field is trimmed.
	 */
	public void sanitize() {
		blockRediIp = CommonUtil.toStr(blockRediIp).trim();
		rfBlockRediIp = CommonUtil.toStr(rfBlockRediIp).trim();
		ipv6BlockRediIp = CommonUtil.toStr(ipv6BlockRediIp).trim();
		// The login, logout and admin domains are also lower-cased, so " Login.Example.COM " is
		// stored as "login.example.com". The redirect addresses, syslog host, language and date
		// format keep their case.
		loginDomain = CommonUtil.toStr(loginDomain).trim().toLowerCase();
		logoutDomain = CommonUtil.toStr(logoutDomain).trim().toLowerCase();
		syslogHost = CommonUtil.toStr(syslogHost).trim();
		adminDomain = CommonUtil.toStr(adminDomain).trim().toLowerCase();
		guiLang = CommonUtil.toStr(guiLang).trim();
		guiDateFormat = CommonUtil.toStr(guiDateFormat).trim();
	}
}
