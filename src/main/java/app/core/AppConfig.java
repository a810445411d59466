/*
 * Loads process-wide settings from a properties file and holds them as mostly public fields on one
 * lazily created instance. The constructor first prepares empty collections, then loadConfig
 * parses each key, replacing missing or zero values with built-in defaults and checking IPs and
 * lists. Only after that does it read or create the persistent uid and detect the hostname.
 * Derived values such as masterFlag, slaveFlag, useLocalDns and the date formats are computed
 * during loading from other keys. Getters add fallbacks for paths, keystore and cipher settings,
 * and two methods write directly to the config database through DbPool.
 */
package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import nxd.util.DbConnection;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.FileUtil;
import nxd.util.DomainValidator;
import nxd.util.RandomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor is private, so callers reach the single instance only through getInstance.
 */
public class AppConfig {
	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static AppConfig instance = null;
	private Logger logger = null;
	
	// constants
	private final int  DNS_PORT = 53;
	/**
	 * Fallbacks that loadConfig applies when the matching key parses to 0, so a missing http_port
	 * ends up as 80.
	 */
	private final int  HTTP_PORT_DEFAULT = 80;
	private final int  HTTPS_PORT_DEFAULT = 443;
	private final int  LOCAL_PORT_DEFAULT = 19001;
	private final int  LOGIN_PORT_DEFAULT = 19002;
	private final int  H2DB_PORT_DEFAULT = 19003;
	private final int  NODE_PORT_DEFAULT = 19004;
	
	private final int DEFAULT_ZVELO_TIMEOUT = 4;
	private final int DEFAULT_RH_NUM = 16;
	private final String DEFAULT_WWW_DIR = "webapps";
	private final int DEFAULT_LOG_FLUSH_LIMIT = 10000;
	/**
	 * Lower bound for a configured log_flush_limit: a smaller value such as 500 is raised to 1000.
	 */
	private final int MIN_LOG_FLUSH_LIMIT = 1000;
	private final int DEFAULT_RQ_SIZE = 2000;
	private final int DEFAULT_RQ_DROP_SIZE = 200;
	private final int DEFAULT_ATTACK_DOMAIN_COUNT = 120;
	private final String DEFAULT_DATE_DISPLAY = "y-m-d";
	private final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.45 Safari/537.36"; 
	private final int DEFAULT_TLS_PORT = 853;
	private final int DEFAULT_TLS_MAX_THREAD = 256;
	private final int DEFAULT_TLS_MAX_IDLE = 8;
	
	// properties
	public String blockNodeIp = "";
	/**
	 * loadConfig does not read blockRedirectIp, loginDomain, logoutDomain or adminDomain; the
	 * domain checks further down compare query names against these fields exactly.
	 */
	public String blockRedirectIp = "";
	public String loginDomain = "";
	public String logoutDomain = "";
	public boolean enableLogin = false;
	public int logRetentionDays = 0; // log retention days, if 0 then disable db logging.
	public int flagCount = 0;
	public String syslogHost = "";
	public int syslogPort = 514;
	public boolean exportBlockedOnly = false;
	public boolean fromEachNode = false;
	public boolean syslogJson = false;
	public boolean remoteLogging = false;
	
	public boolean fileExport = false;
	public boolean exportFromEachNode = false;
	public String netflowIp = "";
	public int netflowPort = 0;
	
	public int autoBackupDays = 0;
	public String adminDomain = "";
	public boolean enableLoginRedirection = false;
	public boolean silentBlock = false;
	public boolean queryOnly = false;
	public boolean disableVersionCheck = false;
	public String installTime = "";
	public boolean loaded = false;
	public int loginSessionTtl = 0;
	// IP sessions (UserDictionary): tmOff = 5-minute sessions kept in memory only, remoteSessionCheck
	// = ask the master about unknown IPs then, preservationMode = expired sessions stay in ip_session
	public boolean tmOff = false;
	public boolean remoteSessionCheck = false;
	public boolean preservationMode = false;
	public boolean safeBrowsing = false; // "sb" in the agents' config (ClientConfig)
	
	public boolean debugFlag = false;
	/**
	 * rhNum and rqSize keep these defaults unless rh_num or rq_size is non-empty, and a given
	 * value is taken as parsed, with no range check.
	 */
	public int rhNum = DEFAULT_RH_NUM;
	public int rqSize = DEFAULT_RQ_SIZE;
	public boolean startTomcat = false;
	public boolean startH2Tcp = false;
	
	/**
	 * Every port starts at 0, and loadConfig swaps a parsed 0 for its default, so 0 is never left
	 * in place after a successful load.
	 */
	public int httpPort = 0;
	public int httpsPort = 0;
	public int dnsPort = 0;
	public int localPort = 0;
	public int loginPort = 0;
	public int h2dbPort = 0;
	public int nodePort = 0;
	
	/**
	 * After a successful load this is always a valid IP, because an empty or invalid listen_ip
	 * becomes the any-address 0.0.0.0.
	 */
	public String listenIp = "";
	
	public boolean enableTls = false;
	public int tlsPort = DEFAULT_TLS_PORT;
	public int tlsMaxThread = DEFAULT_TLS_MAX_THREAD;
	public int tlsMaxIdle = DEFAULT_TLS_MAX_IDLE;
	
	public String description = "";
	
	public int blacklistType = 5; // 3, 4 or 6; anything else falls back to 5
	/**
	 * Only setBlacklistType with type 3 reassigns this; types 4, 5 and 6 keep whatever table is
	 * already set.
	 */
	public String categoryTable = "category_zvelo";
	
	public String localDns = "";
	/**
	 * Non-null from construction on; loadConfig adds at most four domain suffixes.
	 */
	public List<String> localDomainList = null;
	public boolean useLocalDns = false;
	
	public boolean demoFlag = false;
	/**
	 * Holds at most four valid IPs after loading.
	 */
	public List<String> upstreamDnsList = null;
	
	public boolean komodiaTrial = false;
	
	public int dynMapInterval = 60;
	public String wwwDir = DEFAULT_WWW_DIR;
	public int zveloTimeout = DEFAULT_ZVELO_TIMEOUT;
	public int localResolverPort = 0;
	public int logFlushLimit = DEFAULT_LOG_FLUSH_LIMIT;
	/**
	 * Read only by isDatabaseLogDisabled, where true turns off database logging whatever
	 * logRetentionDays is.
	 */
	private boolean syslogOnly = false;
	
	public boolean stopAutoReport = false;
	public boolean stopAutoDelete = false;
	
	public int classifierNum = 2;
	
	public boolean dropEmptyResponse = false;
	public int rqDropSize = DEFAULT_RQ_DROP_SIZE;
	
	public String ednsIdentifier = "";
	public int attackDomainCount = DEFAULT_ATTACK_DOMAIN_COUNT;
	public String dateDisplay = DEFAULT_DATE_DISPLAY;
	/**
	 * Derived by updateDateFormat from dateDisplay; for example "m/d/y" gives "MM/dd/yyyy" here
	 * and "MM/dd" for the no-year form.
	 */
	public String dateFormat = "";
	public String dateFormatNoYear = ""; // date format for timestamp without year
	
	public String guiLang = "";
	
	// HTTPS 
	private String keystoreFile = "";
	/**
	 * Raw values from the file; getKeystorePath, getKeystorePassword and getHttpsCiphers apply the
	 * fallbacks when these are empty.
	 */
	private String keystorePass = "";
	private String httpsCiphers = "";
	
	/**
	 * loadConfig maps 1 to masterFlag and 2 to slaveFlag, the latter only when masterIp is a valid
	 * IP; any other value leaves both flags false.
	 */
	public int clusterMode = 0;
	public String masterIp = "";
	
	public boolean masterFlag = false;
	public boolean slaveFlag = false;
	public String slaveIp = "";
	/**
	 * Starts empty and is replaced only when slave_ip is non-empty, so getSlaveIpList can join it
	 * after construction.
	 */
	public String[] slaveIpArray = null;
	public int workerCount = 4;
	public int maxSlaveNum = 0;
	public boolean clusterDoubleCheck = false;

	public boolean freeTimeFlag = false;
	public String hostname = "";
	public String uid = "";
	public String hostPrefix = "";
	// sent in the daily report (ReportMan); RecatMan runs on any traffic when recatOn is set
	public String partnerName = "";
	public int clientCount = 0;
	public boolean recatOn = false;
	
	// option for development
	public boolean develFlag = false;
	public boolean genTrafficData = false;
	public boolean removePseudoSection = true;
	
	public String userAgent = DEFAULT_USER_AGENT;
	
	/**
	 * The lists must exist before loadConfig, which appends to them; uid and hostname are set
	 * after loading, so the properties file has no effect on them.
	 */
	private AppConfig() {
		this.logger = LoggerFactory.getLogger(this.getClass());
		this.slaveIpArray = new String[] {};
		this.localDomainList = new ArrayList<>();
		this.upstreamDnsList = new ArrayList<>();
		this.loadConfig();
		
		this.uid = loadOrCreateUid();
		this.hostname = detectHostname();
	}
	
	/**
	 * The first call does all the loading work: it reads the config file and the uid file and runs
	 * the hostname command.
	 */
	public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}
	
	/**
	 * Detect the system hostname via OS command
	 */
	private String detectHostname() {
		// Tries the hostname command first, then /bin/hostname on non-Windows systems, and returns
		// "unknown" when neither succeeds with non-empty output; output is trimmed of surrounding
		// whitespace.
		StringBuilder result = new StringBuilder();
		boolean success = CommonUtil.runCommand("hostname", result);
		
		String hostname = result.toString();
		if (success && CommonUtil.isNotEmpty(hostname)) {
			return hostname.trim();
		}
		
		// Fall back to /bin/hostname
		if (!CommonUtil.isWindows()) { // Not Windows
			result = new StringBuilder();
			success = CommonUtil.runCommand("/bin/hostname", result);
			hostname = result.toString();
			if (success && CommonUtil.isNotEmpty(hostname)) {
				return hostname.trim();
			}
		}
		
		return "unknown";
	}
	
	/**
	 * The update has no WHERE clause, so every row of the admin table gets Urls.defaultAdminHash
	 * and Urls.defaultAdminUser; try-with-resources closes the connection afterwards.
	 */
	public void resetAdminCredentials() {
		DbPool dbPool = DbPool.getInstance();
		try(DbConnection c = dbPool.connectConfig()){
			c.update("update admin set admin_pw = ?, name = ?", new Object[] {Urls.defaultAdminHash, Urls.defaultAdminUser});
		}
	}
	
	/**
	 * Blanks gui_allowed on every row of allowed_ip.
	 */
	public void clearAllowedGuiIps() {
		DbPool dbPool = DbPool.getInstance();
		try(DbConnection c = dbPool.connectConfig()){
			c.update("update allowed_ip set gui_allowed = ''");
		}
	}
	
	/**
	 * When the properties file can't be read, this only logs an error and returns, leaving every
	 * field at its current value.
	 */
	public final void loadConfig() {
		Properties cfgProps = FileUtil.loadProperties(AppPaths.cfgPropertiesPath);
		if (cfgProps == null) {
			this.logger.error("CrCF, Couldn't read {}.", AppPaths.cfgPropertiesPath);
			return;
		}
		
		String value;
		
		// A missing key is passed on as "", so an absent boolean key gives the same result as an
		// empty one.
		value = (String) cfgProps.get("debug_flag");
		this.debugFlag = CommonUtil.toBoolean(value == null ? "" : value);
		
		// read basic configs
		value = (String) cfgProps.get("rh_num");
		// Applied only when present and non-empty; otherwise DEFAULT_RH_NUM stays.
		if (!CommonUtil.isEmpty(value)) {
			this.rhNum = CommonUtil.toInt(value == null ? "" : value);
		}
		value = (String) cfgProps.get("rq_size");
		if (!CommonUtil.isEmpty(value)) {
			this.rqSize = CommonUtil.toInt(value == null ? "" : value);
		}
		
		value = (String) cfgProps.get("start_tomcat");
		this.startTomcat = CommonUtil.toBoolean(value == null ? "" : value);
		
		value = (String) cfgProps.get("start_h2_tcp");
		this.startH2Tcp = CommonUtil.toBoolean(value == null ? "" : value);
		
		value = (String) cfgProps.get("cluster_mode");
		this.clusterMode = CommonUtil.toInt(value == null ? "" : value);
		
		this.masterIp = CommonUtil.toStr((String) cfgProps.get("master_ip")).trim();
		this.slaveIp = CommonUtil.toStr((String) cfgProps.get("slave_ip")).trim();
		
		if (this.slaveIp.length() > 0) {
			// replace all whitespaces to comma
			this.slaveIp = this.slaveIp.replaceAll("\\s+", ","); 
			this.slaveIpArray = this.slaveIp.split(",");
		}
		
		// slaveFlag needs a valid masterIp as well as mode 2; with an invalid master address the
		// node acts as neither master nor slave.
		if (this.clusterMode == 1) { // master
			this.masterFlag = true;
		} else if (this.clusterMode == 2) { // slave
			if (DomainValidator.isValidIp(this.masterIp)) {
				this.slaveFlag = true;
			}
		}
		
		value = (String) cfgProps.get("cluster_double_check");
		this.clusterDoubleCheck = CommonUtil.toBoolean(value == null ? "" : value);
		
		value = (String) cfgProps.get("http_port");
		this.httpPort = CommonUtil.toInt(value == null ? "" : value);
		// The same zero-to-default pattern repeats for each port and TLS setting below.
		if (this.httpPort == 0) this.httpPort = HTTP_PORT_DEFAULT;
		
		value = (String) cfgProps.get("https_port");
		this.httpsPort = CommonUtil.toInt(value == null ? "" : value);
		if (this.httpsPort == 0) this.httpsPort = HTTPS_PORT_DEFAULT;
		
		value = (String) cfgProps.get("dns_port");
		this.dnsPort = CommonUtil.toInt(value == null ? "" : value);
		if (this.dnsPort == 0) this.dnsPort = DNS_PORT;
		
		value = (String) cfgProps.get("local_port");
		this.localPort = CommonUtil.toInt(value == null ? "" : value);
		if (this.localPort == 0) this.localPort = LOCAL_PORT_DEFAULT;
		
		value = (String) cfgProps.get("login_port");
		this.loginPort = CommonUtil.toInt(value == null ? "" : value);
		if (this.loginPort == 0) this.loginPort = LOGIN_PORT_DEFAULT;
		
		value = (String) cfgProps.get("h2db_port");
		this.h2dbPort = CommonUtil.toInt(value == null ? "" : value);
		if (this.h2dbPort == 0) this.h2dbPort = H2DB_PORT_DEFAULT;
		
		value = (String) cfgProps.get("node_port");
		this.nodePort = CommonUtil.toInt(value == null ? "" : value);
		if (this.nodePort == 0) this.nodePort = NODE_PORT_DEFAULT;
		
		this.listenIp = CommonUtil.toStr((String) cfgProps.get("listen_ip")).trim();
		// if a invalid IP was given, then make it 0.0.0.0(any address)
		if (!DomainValidator.isValidIp(this.listenIp)) {
			this.listenIp = "0.0.0.0";
		}
		
		value = (String) cfgProps.get("enable_tls");
		this.enableTls = CommonUtil.toBoolean(value == null ? "" : value);
		
		value = (String) cfgProps.get("tls_port");
		this.tlsPort = CommonUtil.toInt(value == null ? "" : value);
		if (this.tlsPort == 0) this.tlsPort = DEFAULT_TLS_PORT;
		
		value = (String) cfgProps.get("tls_max_thread");
		this.tlsMaxThread = CommonUtil.toInt(value == null ? "" : value);
		if (this.tlsMaxThread == 0) this.tlsMaxThread = DEFAULT_TLS_MAX_THREAD;
		
		value = (String) cfgProps.get("tls_max_idle");
		this.tlsMaxIdle = CommonUtil.toInt(value == null ? "" : value);
		if (this.tlsMaxIdle == 0) this.tlsMaxIdle = DEFAULT_TLS_MAX_IDLE;
		
		this.blockNodeIp = CommonUtil.toStr((String) cfgProps.get("block_node_ip")).trim();
		// An invalid or missing block_node_ip is stored as empty rather than kept.
		if (!DomainValidator.isValidIp(this.blockNodeIp)) {
			this.blockNodeIp = "";
		}
		
		// Routed through setBlacklistType, so an unsupported number such as 7 falls back to 5.
		this.setBlacklistType(CommonUtil.toInt((String) cfgProps.get("blacklist_type")));
		
		this.localDns = CommonUtil.toStr((String) cfgProps.get("local_dns")).trim();
		
		// The size check runs before each add, so at most four domains are kept. A leading "." or
		// "*." is removed once, turning "*.corp.lan" into "corp.lan", and entries that end up
		// empty are skipped.
		String[] arr = CommonUtil.toStr((String) cfgProps.get("local_domain")).trim().split(",");
		for (String localDomain : arr) {
			if (this.localDomainList.size() >= 4) {
				break;
			}
			localDomain = localDomain.trim();
			localDomain = localDomain.replaceFirst("^\\.|^\\*\\.", "");
			if (CommonUtil.isEmpty(localDomain)) {
				continue;
			}
			this.localDomainList.add(localDomain);
		}
		
		// useLocalDns needs both a valid local_dns IP and at least one domain; matchesLocalDomain
		// returns false otherwise.
		if (!CommonUtil.isEmpty(this.localDns) && DomainValidator.isValidIp(this.localDns)) {
			if (!this.localDomainList.isEmpty()) {
				this.useLocalDns = true;
			}
		}
		
		value = (String) cfgProps.get("demo_flag");
		this.demoFlag = CommonUtil.toBoolean(value == null ? "" : value);
		
		// Keeps only valid IPs. The size check runs after each add and stops once there are more
		// than three, so five valid IPs give the first four.
		arr = CommonUtil.toStr((String) cfgProps.get("upstream_dns")).trim().split(",");
		for (String upstream : arr) {
			upstream = upstream.trim();
			upstream = upstream.replaceFirst("^\\.|^\\*\\.", "");
			if (!CommonUtil.isEmpty(upstream) && DomainValidator.isValidIp(upstream)) {
				this.upstreamDnsList.add(upstream);
			}
			
			if (this.upstreamDnsList.size() > 3) {
				break;
			}
		}
		
		// An empty www_dir falls back to "webapps"; getWwwPath resolves it against
		// AppPaths.basePath.
		this.wwwDir = CommonUtil.toStr((String) cfgProps.get("www_dir")).trim();
		if (CommonUtil.isEmpty(this.wwwDir)) {
			this.wwwDir = DEFAULT_WWW_DIR;
		}
		
		value = (String) cfgProps.get("zvelo_timeout");
		this.zveloTimeout = CommonUtil.toInt(value == null ? "" : value);
		if (this.zveloTimeout == 0) this.zveloTimeout = DEFAULT_ZVELO_TIMEOUT;
		
		value = (String) cfgProps.get("local_resolver_port");
		// Has no fallback, so a missing key leaves 0.
		this.localResolverPort = CommonUtil.toInt(value == null ? "" : value);
		
		value = (String) cfgProps.get("komodia_trial");
		this.komodiaTrial = CommonUtil.toBoolean(value == null ? "" : value);
		
		this.keystoreFile = CommonUtil.toStr((String) cfgProps.get("keystore_file")).trim();
		this.keystorePass = CommonUtil.toStr((String) cfgProps.get("keystore_pass")).trim();
		this.httpsCiphers = CommonUtil.toStr((String) cfgProps.get("https_ciphers")).trim();
		
		value = (String) cfgProps.get("log_flush_limit");
		// Only a present value is applied, and it is clamped from below, so "500" gives 1000 and a
		// missing key keeps 10000.
		if (CommonUtil.isNotEmpty(value)) {
			this.logFlushLimit = CommonUtil.toInt(value == null ? "" : value);
			if (this.logFlushLimit < this.MIN_LOG_FLUSH_LIMIT) {
				this.logFlushLimit = this.MIN_LOG_FLUSH_LIMIT;
			}
		}
		
		value = (String) cfgProps.get("syslog_only");
		this.syslogOnly = CommonUtil.toBoolean(value == null ? "" : value);
		
		value = (String) cfgProps.get("stop_auto_report");
		this.stopAutoReport = CommonUtil.toBoolean(value == null ? "" : value);
		
		value = (String) cfgProps.get("stop_auto_delete");
		this.stopAutoDelete = CommonUtil.toBoolean(value == null ? "" : value);
		
		value = (String) cfgProps.get("dyn_map_interval");
		this.dynMapInterval = CommonUtil.toInt(value == null ? "" : value);
		// A parsed 0 becomes 60.
		if (this.dynMapInterval == 0) this.dynMapInterval = 60;
		
		value = (String) cfgProps.get("classifier_num");
		if (CommonUtil.isNotEmpty(value)) {
			this.classifierNum = CommonUtil.toInt(value == null ? "" : value);
		}
		
		value = (String) cfgProps.get("drop_empty_response");
		this.dropEmptyResponse = CommonUtil.toBoolean(value == null ? "" : value);
		
		value = (String) cfgProps.get("rq_drop_size");
		if (CommonUtil.isNotEmpty(value)) {
			this.rqDropSize = CommonUtil.toInt(value == null ? "" : value);
		}
		
		this.ednsIdentifier = CommonUtil.toStr((String) cfgProps.get("edns_identifier")).trim();
		
		value = (String) cfgProps.get("attack_domain_cnt");
		if (CommonUtil.isNotEmpty(value)) {
			this.attackDomainCount = CommonUtil.toInt(value == null ? "" : value);
		}
		
		value = (String) cfgProps.get("date_display");
		if (CommonUtil.isNotEmpty(value)) {
			this.dateDisplay = CommonUtil.toStr(value).trim();
		}
		
		// Must run after date_display is read so that both format fields follow it; an unsupported
		// value also resets dateDisplay to "y-m-d".
		this.updateDateFormat();
		
		value = (String) cfgProps.get("gui_lang");
		if (CommonUtil.isNotEmpty(value)) {
			this.guiLang = value;
		}
		
		value = (String) cfgProps.get("devel_flag");
		this.develFlag = CommonUtil.toBoolean(value == null ? "" : value);
		
		value = (String) cfgProps.get("gen_traffic_data");
		this.genTrafficData = CommonUtil.toBoolean(value == null ? "" : value);
		
		value = (String) cfgProps.get("tm_off");
		this.tmOff = CommonUtil.toBoolean(value == null ? "" : value);
		
		value = (String) cfgProps.get("remote_session_check");
		this.remoteSessionCheck = CommonUtil.toBoolean(value == null ? "" : value);
		
		value = (String) cfgProps.get("remove_pseudo_section");
		// removePseudoSection defaults to true, so only a present value can turn it off.
		if (CommonUtil.isNotEmpty(value)) {
			this.removePseudoSection = CommonUtil.toBoolean(value);
		}
		
		// The user agent comes from its own file, not the properties; an empty result keeps
		// DEFAULT_USER_AGENT.
		value = CommonUtil.toStr(FileUtil.readFile(AppPaths.userAgentPath)).trim();
		if (CommonUtil.isNotEmpty(value)) {
			this.userAgent = value;
		}
	}
	
	/**
	 * Type 3 also sets categoryTable; 4 and 6 are stored as given; anything else, including 0 from
	 * a missing key, becomes 5.
	 */
	public void setBlacklistType(int type) {
		this.blacklistType = 5;
		switch (type) {
			case 3: // zvelo
				this.blacklistType = type;
				this.categoryTable = "category_zvelo";
				break;
			case 4:
				this.blacklistType = type;
				break;
			case 6:
				this.blacklistType = type;
				break;
			default:
				this.blacklistType = 5;
				break;
		}
	}
	
	/**
	 * Exact, case-sensitive comparison; qname must not be null or equals throws.
	 */
	public boolean isLoginOrLogoutDomain(String qname) { 
		return  (qname.equals(loginDomain) || qname.equals(logoutDomain)); 
	}
	
	public boolean isAdminDomain(String qname) {
		return qname.equals(adminDomain);
	}
	
	
	/**
	 * A stored uid is reused across restarts. Only when the file read yields empty is a new one
	 * built from RandomUtil.randomString(8) plus the current minutes and seconds, and it is
	 * written back for the next start.
	 */
	private String loadOrCreateUid() {
		// read uid
		String uid = FileUtil.readFile(AppPaths.uidPath);
		if (CommonUtil.isEmpty(uid)) {
			uid = RandomUtil.randomString(8) + DateUtil.formatNow("mmss");
			FileUtil.writeFile(AppPaths.uidPath, uid);
		}
		return uid;
	}
	
	/**
	 * Returns false whenever useLocalDns is off, even if domains were listed.
	 */
	public boolean matchesLocalDomain(String qname) {
		if (!this.useLocalDns) {
			return false;
		}
		// This is a plain string suffix test, so with "corp.lan" listed, both "pc1.corp.lan" and
		// "corp.lan" match.
		for (String localDomain : this.localDomainList) {
			if (qname.endsWith(localDomain)) {
				return true;
			}
		}
		return false;
	}
	
	public String getUnclassifiedLabel() {
		return "Unclassified";
	}
	
	public String getBusyResponse() {
		return "/BUSY";
	}
	
	public String getWwwPath() {
		return AppPaths.basePath + "/" + this.wwwDir;
	}
	
	public String getKeystorePath() {
		// A configured keystore_file is taken relative to AppPaths.basePath; an empty one uses
		// AppPaths.keystorePath.
		if (CommonUtil.isEmpty(this.keystoreFile)) {
			return AppPaths.keystorePath;
		}
		return AppPaths.basePath + "/" + this.keystoreFile;
	}
	
	public String getKeystorePassword() {
		// An empty keystore_pass falls back to a built-in default.
		if (CommonUtil.isEmpty(this.keystorePass)) {
			return "124356";
		}
		return this.keystorePass;
	}
	
	public String getHttpsCiphers() {
		if (CommonUtil.isNotEmpty(this.httpsCiphers)) {
			return this.httpsCiphers;
		}
		return Urls.tlsCipherList;
	}
	
	public boolean isDatabaseLogDisabled() {
		// Either condition is enough: logRetentionDays 30 with syslog_only set still disables
		// database logging.
		return this.logRetentionDays == 0 || this.syslogOnly;
	}
	
	public String getSlaveIpList() {
		// Non-master nodes report no slaves even when slave_ip is set.
		if (!this.masterFlag) {
			return "";
		}
		if (this.slaveIpArray != null) {
			return CommonUtil.join(this.slaveIpArray, ",");
		}
		return ""; 
	}
	
	public String getListenAddress() {
		if (this.listenIp.equals("0.0.0.0")) {
			return "127.0.0.1";
		}
		return this.listenIp;
	}
	
	public void updateDateFormat() {
		// Only five alternative styles are accepted; any other dateDisplay is overwritten with
		// "y-m-d".
		String displayStyle = "y-m-d";
		if (this.dateDisplay.equals("y/m/d")) displayStyle = this.dateDisplay;
		else if (this.dateDisplay.equals("d/m/y")) displayStyle = this.dateDisplay;
		else if (this.dateDisplay.equals("d.m.y")) displayStyle = this.dateDisplay;
		else if (this.dateDisplay.equals("m/d/y")) displayStyle = this.dateDisplay;
		else if (this.dateDisplay.equals("m.d.y")) displayStyle = this.dateDisplay;
		else this.dateDisplay = displayStyle;
		
		// Each letter becomes a pattern field, for example "d.m.y" becomes "dd.MM.yyyy"; the later
		// regex drops "yyyy" together with one neighbouring separator at either end, leaving
		// "dd.MM".
		displayStyle = displayStyle.replaceAll("y", "yyyy");
		displayStyle = displayStyle.replaceAll("m", "MM");
		displayStyle = displayStyle.replaceAll("d", "dd");
		this.dateFormat = displayStyle;
		
		// Removing yyyy/ from format
		// y-m-d => m-d
		// y/m/d => m/d
		// m.d.y => m.d
		// m/d/y => m/d
		// d.m.y => d.m
		// d/m/y => d/m
		displayStyle = displayStyle.replaceAll("(^yyyy.|.yyyy$)", "");
		this.dateFormatNoYear = displayStyle;
	}
	
	public String getFqdn() {
		// Appends a fixed suffix to hostPrefix, which loadConfig does not set; an empty prefix
		// gives ".service.example".
		return this.hostPrefix + ".service.example";
	}
	
	/**
	 * Builds a single-line summary of most fields; some labels differ from field names, for
	 * example useNetflow prints exportFromEachNode.
	 */
	@Override
	public String toString(){
		return "Config{" 
				+ "blockRediIp=" + this.blockRedirectIp 
				+ ", loginDomain=" + this.loginDomain 
				+ ", logoutDomain=" + this.logoutDomain
				+ ", enableLogin=" + this.enableLogin
				+ ", logRetentionDays=" + this.logRetentionDays
				+ ", syslogHost=" + this.syslogHost
				+ ", syslogPort=" + this.syslogPort
				+ ", exportBlockedOnly=" + this.exportBlockedOnly
				+ ", fromEachNode=" + this.fromEachNode
				+ ", remoteLogging=" + this.remoteLogging 
				+ ", useNetflow=" + this.exportFromEachNode 
				+ ", netflowIp=" + this.netflowIp 
				+ ", netflowPort=" + this.netflowPort 
				+ ", autoBackupDays=" + this.autoBackupDays
				+ ", adminDomain=" + this.adminDomain
				+ ", enableLoginRedirection=" + this.enableLoginRedirection
				+ ", installTime=" + this.installTime
				+ ", debugFlag=" + this.debugFlag
				+ ", rhNum=" + this.rhNum 
				+ ", rqSize=" + this.rqSize 
				+ ", startTomcat=" + this.startTomcat 
				+ ", startH2Tcp=" + this.startH2Tcp 
				
				+ ", httpPort=" + this.httpPort 
				+ ", httpsPort=" + this.httpsPort
			    + ", dnsPort=" + this.dnsPort
			    + ", localPort=" + this.localPort
			    + ", loginPort=" + this.loginPort 
			    + ", h2dbPort=" + this.h2dbPort 
			    + ", nodePort=" + this.nodePort
			    + ", listenIp=" + this.listenIp
				
				+ ", blacklistType=" + this.blacklistType 
				+ ", categoryTable=" + this.categoryTable
				+ ", localDns=" + this.localDns
				+ ", localDomainList=" + this.localDomainList
				+ ", useLocalDns=" + this.useLocalDns
				+ ", demoFlag=" + this.demoFlag
				+ ", upstreamDnsList=" + this.upstreamDnsList
				+ ", komodiaTrial=" + this.komodiaTrial
				+ ", dynMapInterval=" + this.dynMapInterval 
				+ ", wwwDir=" + this.wwwDir 
				+ ", zveloTimeout=" + this.zveloTimeout
				+ ", localResolverPort=" + this.localResolverPort
				+ ", logFlushLimit=" + this.logFlushLimit
				
				+ ", stopAutoReport=" + this.stopAutoReport
				+ ", stopAutoDelete=" + this.stopAutoDelete
				
				+ ", classifierNum=" + this.classifierNum 
				
				+ ", develFlag=" + this.develFlag 
				+ ", dropEmptyResponse=" + this.dropEmptyResponse
				
				+ ", keystoreFile=" + this.keystoreFile
				+ ", keystorePass=" + this.keystorePass
				
				+ ", clusterMode=" + this.clusterMode 
				+ ", masterIp=" + this.masterIp 
				+ ", masterFlag=" + this.masterFlag 
				+ ", slaveFlag=" + this.slaveFlag 
				+ ", slaveIp=" + this.slaveIp 
				+ ", slaveIpArr=" + Arrays.toString(this.slaveIpArray) 
				+ ", freeTimeFlag=" + this.freeTimeFlag 
				
				+ ", uid=" + this.uid 
				+ ", hostname=" + this.hostname 
				+ ", rqDropSize=" + this.rqDropSize 
				+ ", ednsIdentifier=" + this.ednsIdentifier 
				+ ", silentBlock=" + this.silentBlock 
				+ ", dateDisplay=" + this.dateDisplay 
				+ ", clusterDoubleCheck=" + this.clusterDoubleCheck
				
				+ ", userAgent=" + this.userAgent
				+ ", aQueryOnly=" + this.queryOnly
				+ ", genTrafficData=" + this.genTrafficData
				+ ", guiLang=" + this.guiLang 
				
				+ ", enableTls=" + this.enableTls
				+ ", tlsPort=" + this.tlsPort
				+ ", tlsMaxThread=" + this.tlsMaxThread
				+ ", tlsMaxIdle=" + this.tlsMaxIdle
				+ ", removePseudoSection=" + this.removePseudoSection
				+ ", disableVersionCheck=" + this.disableVersionCheck
				+ ", httpsCiphers=" + this.httpsCiphers
				
				+ '}';
	}
	
}
