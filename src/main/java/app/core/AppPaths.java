/*
 * Resolves every file and directory location the program uses to an absolute path, once, when the
 * class is first loaded. Each static field starts as a path relative to the install root. The
 * static initializer picks that root from the NX_HOME environment variable when it names an
 * existing directory, and otherwise uses "/nxcloud" (with "c:" in front on Windows). It then puts
 * the root in front of every field. ensureDefaultConfigs reads the fields after class
 * initialization has finished, so it always sees the absolute paths.
 */
package app.core;

import java.io.File;

import nxd.util.CommonUtil;
import nxd.util.FileUtil;

public class AppPaths {
	/**
	 * Install root; until the static block runs it holds the fallback default "/nxcloud".
	 */
	public static String basePath = "/nxcloud";
	/**
	 * This field and every one below it stay relative until the static initializer prepends
	 * basePath. A new path field must also be added to that prepend list, or it stays relative:
	 * "/conf/x.txt" instead of "/nxcloud/conf/x.txt".
	 */
	public static String cfgPropertiesPath = "/conf/cfg.properties";
	public static String log4jConfigPath = "/conf/log4j.properties";
	public static String dbPath = "/db";
	public static String tmpPath = "/tmp";
	public static String cachePath = "/tmp/cache";
	public static String blocklistPath = "/tmp/blocklist";
	public static String logPath = "/log";
	public static String tplPath = "/conf/tpl";
	public static String backupPath = "/backup";
	public static String keystorePath = "/conf/nxfilter.jks";
	public static String wwwTmpPath = "/tmp/www";
	public static String nxcloudLogPath = "/log/nxcloud.log";
	public static String exportLogPath = "/log/export.log";
	public static String wknownPath = "/conf/wknown.txt";
	public static String licensePath = "/conf/license.lic";
	public static String shallaMd5Path = "/conf/shalla.md5";
	public static String uidPath = "/conf/uid.txt";
	public static String cfgDefaultPath = "/conf/cfg.default";
	public static String log4jDefaultPath = "/conf/log4j.default";
	public static String zveloLicensePath = "/conf/zvelo.lic";
	public static String cloudlistMapPath = "/conf/cloudlist.map";
	public static String prefixPath = "/conf/prefix.txt";
	public static String suffixPath = "/conf/suffix.txt";
	public static String oemPropertiesPath = "/conf/oem.properties";
	public static String jahaslistPath = "/jahaslist";
	public static String categoriesPath = "/jahaslist/categories.txt";
	public static String baselistPath = "/jahaslist/baselist.nxz";
	public static String rulesetPath = "/jahaslist/ruleset.txt";
	public static String recatlistPath = "/jahaslist/recatlist.txt";
	public static String netsweeperMapPath = "/conf/netsweeper.map";
	public static String domainPatternPath = "/jahaslist/domain-pattern.txt";
	public static String stopFilePath = "/stop.tmp";
	public static String dnsAllowIpPath = "/conf/dns-allow-ip.txt";
	public static String dnsBlockIpPath = "/conf/dns-block-ip.txt";
	public static String systemBlockPath = "/conf/system-block.txt";
	public static String systemBypassPath = "/conf/system-bypass.txt";
	public static String userAgentPath = "/conf/user-agent.txt";
	public static String langPath = "/lang";
	public static String langCodePath = "/conf/lang-code.txt";
	public static String verChkPath = "/tmp/ver_chk.txt";
	public static String msgChkPath = "/tmp/msg_chk.txt";
	public static String jahaslistUpdateInfoPath = "/conf/jahaslist-update-info.txt";
	
	static {		
		// Returns null when NX_HOME is not set in the environment.
		String nxfilterHome = System.getenv().get("NX_HOME");
		
		// NX_HOME is used only if it names an existing directory; a file path or a missing path
		// falls back to the default. For example, on Windows with no NX_HOME, basePath becomes
		// "c:/nxcloud".
		if (CommonUtil.isNotEmpty(nxfilterHome) && new File(nxfilterHome).isDirectory())
			basePath = nxfilterHome;
		else if (CommonUtil.isWindows() == true)
			basePath = "c:" + basePath;
		
		// Turns a Windows NX_HOME such as "C:\nx" into "C:/nx", so joining it with the
		// forward-slash relative paths gives one separator style, e.g.
		// "C:/nx/conf/cfg.properties".
		if (CommonUtil.isWindows() == true)
			basePath = basePath.replace('\\', '/');
		
		// Each prepend runs only once because it sits in the static initializer; running it a
		// second time would give paths such as "/nxcloud/nxcloud/conf/cfg.properties".
		cfgPropertiesPath = basePath + cfgPropertiesPath;
		log4jConfigPath = basePath + log4jConfigPath;
		dbPath = basePath + dbPath;
		tmpPath = basePath + tmpPath;
		cachePath = basePath + cachePath;
		blocklistPath = basePath + blocklistPath;
		logPath = basePath + logPath;
		tplPath = basePath + tplPath;
		backupPath = basePath + backupPath;
		keystorePath = basePath + keystorePath;
		wwwTmpPath = basePath + wwwTmpPath;
		nxcloudLogPath = basePath + nxcloudLogPath;
		exportLogPath = basePath + exportLogPath;
		wknownPath = basePath + wknownPath;
		licensePath = basePath + licensePath;
		shallaMd5Path = basePath + shallaMd5Path;
		uidPath = basePath + uidPath;
		cfgDefaultPath = basePath + cfgDefaultPath;
		log4jDefaultPath = basePath + log4jDefaultPath;
		zveloLicensePath = basePath + zveloLicensePath;
		cloudlistMapPath = basePath + cloudlistMapPath;
		prefixPath = basePath + prefixPath;
		suffixPath = basePath + suffixPath;
		oemPropertiesPath = basePath + oemPropertiesPath;
		jahaslistPath = basePath + jahaslistPath;
		categoriesPath = basePath + categoriesPath;
		baselistPath = basePath + baselistPath;
		rulesetPath = basePath + rulesetPath;
		recatlistPath = basePath + recatlistPath;
		netsweeperMapPath = basePath + netsweeperMapPath;
		domainPatternPath = basePath + domainPatternPath;
		stopFilePath = basePath + stopFilePath;
		dnsAllowIpPath = basePath + dnsAllowIpPath;
		dnsBlockIpPath = basePath + dnsBlockIpPath;
		systemBlockPath = basePath + systemBlockPath;
		systemBypassPath = basePath + systemBypassPath;
		userAgentPath = basePath + userAgentPath;
		langPath = basePath + langPath;
		langCodePath = basePath + langCodePath;
		verChkPath = basePath + verChkPath;
		msgChkPath = basePath + msgChkPath;
		jahaslistUpdateInfoPath = basePath + jahaslistUpdateInfoPath;
	}
	
	/**
	 * Creates cfg.properties and log4j.properties from their ".default" copies only when the file
	 * is missing, so an existing, edited config is never overwritten. Calling it before those
	 * files are read means a fresh install has both.
	 */
	public static void ensureDefaultConfigs() {
		if (new File(AppPaths.cfgPropertiesPath).exists() == false)
			FileUtil.copyFile(AppPaths.cfgDefaultPath, AppPaths.cfgPropertiesPath);
		
		if (new File(AppPaths.log4jConfigPath).exists() == false)
			FileUtil.copyFile(AppPaths.log4jDefaultPath, AppPaths.log4jConfigPath);
	}
	
}
