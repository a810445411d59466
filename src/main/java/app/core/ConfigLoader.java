/*
 * Loads filtering, DNS, user, policy, whitelist and category settings from the main database into
 * process-wide singleton dictionaries, and keeps them current by polling the update_time table.
 * The constructor runs a full load through loadAll before the thread starts. run() then polls
 * every five seconds and reloads only the tables whose recorded time has advanced. Update rows
 * whose name begins with a slash are treated as commands for login, logout, license loading and
 * policy-user deletion. Some loaders also copy rows from the main database into a local database
 * opened through DbPool.getLocalConnection.
 */
package app.core;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fenvira.alert.EmailConfig;
import nxd.cache.ConnectionCache;
import nxd.cache.DnsSetup;
import nxd.cache.RedirectCache;
import nxd.cache.UserCache;
import nxd.classifier.DomainListManager;
import nxd.worker.MasterCheckThread;
import nxd.dao.BlockPageDao;
import nxd.dictionary.AccessControl;
import nxd.dictionary.AllowedIpList;
import nxd.dictionary.BlockedIpList;
import nxd.dictionary.JahasDic;
import nxd.dictionary.ConditionalForwarder;
import nxd.dictionary.DomainChecker;
import nxd.dictionary.FreeTimeDic;
import nxd.dictionary.ItemDic;
import nxd.dictionary.KomodiaDic;
import nxd.dictionary.NetSweeperCategoryLookup;
import nxd.dictionary.OperatorDic;
import nxd.dictionary.PolicyCxblockDic;
import nxd.dictionary.PolicyCxblockNameDic;
import nxd.dictionary.PolicyDic;
import nxd.dictionary.PolicyProxyDic;
import nxd.dictionary.PolicyUserDic;
import nxd.dictionary.RealUnameCache;
import nxd.dictionary.RedirectionDic;
import nxd.dictionary.SearchFormatter;
import nxd.dictionary.UserDictionary;
import nxd.dictionary.WellKnownDomains;
import nxd.dictionary.WhiteRule;
import nxd.dictionary.WhiteRuleSet;
import nxd.policy.ClientConfig;
import nxd.policy.CommandLineBuilder;
import nxd.policy.LicenseInfo;
import nxd.policy.LicensePolicy;
import nxd.policy.Operator;
import nxd.policy.Policy;
import nxd.policy.PolicyProxyEntry;
import nxd.policy.QueryConfig;
import nxd.policy.UniqNameUtils;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background thread that owns the reload cycle. Most loaders open a pooled connection, read rows,
 * and fill a singleton. Many rebuild that singleton under its own monitor: clear, add, then
 * sometimes commit or refresh. Others add entries and then call commit without clearing first.
 */
class ConfigLoader extends Thread {
	private Logger logger = null;
	private AppConfig config = null;
	private DbPool database = null;
	/**
	 * Maps each update_time tname to the last mtime seen for it. Only listUpdatedTables reads or
	 * writes it, and it always runs on this thread or the constructing thread. An empty map means
	 * every row counts as updated.
	 */
	private Map<String, String> updateTimes = null;
	private Main main = null;
	/**
	 * Consulted only in run() and only when config.slaveFlag is set; its masterDown flag suspends
	 * polling.
	 */
	private MasterCheckThread masterCheck = null;

	public ConfigLoader(Main m) {
		this.setName("ConfigLoader");
		this.main = m;
		logger = LoggerFactory.getLogger(this.getClass());
		config = AppConfig.getInstance();
		database = DbPool.getInstance();
		masterCheck = MasterCheckThread.getInstance();

		updateTimes = new HashMap<>();
		// Every dictionary is filled synchronously here, so a caller that gets a constructed
		// ConfigLoader already has the data loaded. updateTimes stays empty until run() primes it.
		loadAll();
	}

	/**
	 * Returns the tnames whose mtime is strictly later than the stored one, and any tname not seen
	 * before. It records the new times as it goes, so a name is reported once per change. Times
	 * are compared as strings, so the ordering is lexicographic and depends on the column's text
	 * format.
	 */
	private List<String> listUpdatedTables() {
		List<String> tableNames = new ArrayList<>();
		String query = "select * from update_time";
		DbConnection con = database.getConnection();
		DbResultSet rs = con.query(query);
		while (rs.next()) {
			String tname = rs.getString("tname");
			String newTime = rs.getString("mtime");
			String oldTime = updateTimes.get(tname);
			if (CommonUtil.hasText(oldTime)) {
				// compareTo below 1 means equal or earlier. For example, with stored "B", a new
				// "B" gives 0 and is skipped, a new "A" gives a negative value and is skipped, and
				// only a new "C" (positive) passes.
				if (newTime.compareTo(oldTime) < 1) continue;
			}

			// The first sighting of a tname is not logged, so the priming call in run() records
			// every table silently.
			if (CommonUtil.hasText(oldTime)) {
				logger.info("CLgUT, Updated tname = {}", tname);
			}
			updateTimes.put(tname, newTime);
			tableNames.add(tname);
		}
		rs.close();
		con.close();

		// Stamped on every call, including the priming call and polls that report no change.
		RateLimiter.getInstance().setUpdateTime(DateUtil.now());
		return tableNames;
	}

	/**
	 * Reads the first config row into the AppConfig singleton. loadCategory depends on this, since
	 * it reads config.blacklistType and config.categoryTable.
	 */
	private void loadConfig() {
		logger.info("CLlC, Loading config.");
		String query = "select * from config limit 1";
		DbConnection conn = database.getConnection();
		DbResultSet rs = conn.queryOne(query);
		config.blockRedirectIp = rs.getString("block_redi_ip");
		config.silentBlock = rs.getBoolean("silent_block");
		config.loginDomain = rs.getString("login_domain");
		config.logoutDomain = rs.getString("logout_domain");
		config.enableLoginRedirection = rs.getBoolean("enable_login_redirection");
		config.loaded = true;
		config.loginSessionTtl = rs.getInt("login_session_ttl");
		config.syslogHost = rs.getString("syslog_host");
		config.syslogPort = rs.getInt("syslog_port");
		config.exportBlockedOnly = rs.getBoolean("export_blocked_only");
		config.exportFromEachNode = rs.getBoolean("from_each_node");
		config.syslogJson = rs.getBoolean("syslog_json");
		config.remoteLogging = rs.getBoolean("remote_logging");
		config.fileExport = rs.getBoolean("file_export");
		config.autoBackupDays = rs.getInt("auto_backup_days");
		config.adminDomain = rs.getString("admin_domain");
		config.logRetentionDays = rs.getInt("log_retention_days");
		config.queryOnly = rs.getBoolean("a_query_only");
		config.disableVersionCheck = rs.getBoolean("disable_version_check");
		config.installTime = rs.getString("install_time");
		config.hostPrefix = rs.getString("system_id");
		rs.close();
		conn.close();

		// The redirect cache gets the block IP only after the whole row is read. The login fields
		// are then mirrored to the local DB.
		RedirectCache.getInstance().setBlockRedirectIp(config.blockRedirectIp);
		copyConfigToLocal();
	}

	private void loadDnsSetup() {
		logger.info("CLlD, Loading dns_setup.");
		DnsSetup setup = DnsSetup.getInstance();
		String query = "select * from dns_setup limit 1";
		try (DbConnection conn = database.getConnection();
			DbResultSet rs = conn.queryOne(query)) {
			// Values are cleared before the row is applied, so the following assignments fully
			// define the new DNS settings.
			setup.clear();
			setup.upstreamDns[0] = rs.getString("upstream_dns1");
			setup.upstreamDns[1] = rs.getString("upstream_dns2");
			setup.upstreamDns[2] = rs.getString("upstream_dns3");
			setup.upstreamTimeout = rs.getInt("upstream_timeout");
			setup.respCacheSize = rs.getInt("resp_cache_size");
			setup.minimalResponses = rs.getBoolean("minimal_responses");
			setup.usePersistentCache = rs.getBoolean("use_persistent_cache");
			setup.useNegativeCache = rs.getBoolean("use_negative_cache");
			setup.minCacheTtl = rs.getInt("min_cache_ttl");
			setup.blockCacheTtl = rs.getInt("block_cache_ttl");
			setup.dropAttackRequestByDomain = rs.getBoolean("drop_attack_request_by_domain");
			setup.dropAttackRequestByIp = rs.getBoolean("drop_attack_request_by_ip");
			setup.dropHostnameWithoutDomain = rs.getBoolean("drop_hostname_without_domain");
			setup.dropPtrForPrivateIp = rs.getBoolean("drop_ptr_for_private_ip");
			setup.dropLocalDomain = rs.getBoolean("drop_local_domain");
			setup.setRequestTypes(rs.getString("allowed_request_type"), rs.getString("blocked_request_type"));
		}

		// The change check runs before apply(). A reported change restarts the request handlers
		// through main.reload().
		if (setup.hasChanged()) {
			logger.info("ConfigLoader.loadDnsSetup, DNS settings has been changed. We restart request handlers.");
			main.reload();
		}

		setup.apply();

		// Connection cache entries are dropped whenever negative caching is off, on every reload
		// and not only on a transition.
		if (!setup.useNegativeCache) ConnectionCache.getInstance().clear();
		logger.debug("ConfigLoader.loadDnsSetup, {}", setup.toString());
	}

	private void loadAlert() {
		logger.info("CLlA, Loading alert.");
		EmailConfig.getInstance().load();
	}

	private void loadConditionalForwarder() {
		logger.info("ConfigLoader.loadConditionalForwarder, Loading conditional_forwarder.");
		ConditionalForwarder dic = ConditionalForwarder.getInstance();
		String query = "select * from conditional_forwarder";

		try (DbConnection conn = database.getConnection();
			DbResultSet rs = conn.query(query)) {
			synchronized (dic) {
				dic.clear();
				while (rs.next()) {
					String domain = rs.getString("domain");
					String ip = rs.getString("ip");
					// replaceFirst removes the first "*." anywhere in the string. For example,
					// "*.corp.lan" is stored as "corp.lan", and a domain without "*." is stored
					// unchanged.
					dic.add(domain.replaceFirst("\\*\\.", ""), ip);
				}
			}
		}
	}

	private void loadUser() {
		logger.info("CLlU, Loading user.");
		UserDictionary dic = UserDictionary.getInstance();
		String query = "select * from user";
		DbConnection con = database.getConnection();
		DbResultSet rs = con.query(query);
		while (rs.next()) {
			UniqNameUtils user = new UniqNameUtils();
			user.id = rs.getInt("id");
			user.opId = rs.getInt("op_id");
			user.name = rs.getString("name");
			user.token = rs.getString("token");
			user.policyId = rs.getInt("policy_id");
			user.ftPolicyId = rs.getInt("ft_policy_id");
			// A free-time policy id of 0 falls back to the regular policy, so ftPolicyId is never
			// 0 unless policy_id is also 0.
			if (user.ftPolicyId == 0) {
				user.ftPolicyId = user.policyId;
			}
			// The unique name uses the lower-cased name together with the operator id, so the same
			// name under two operators yields two distinct keys.
			user.uniqName = UniqNameUtils.makeUniqName(
				user.name.toLowerCase(), user.opId);

			dic.addUser(user);
		}
		rs.close();

		// This runs on the same connection after the user rows. It joins each IP range with its
		// operator, so every range carries the operator name and stop flag. Ranges whose op_id has
		// no operator row are dropped by the join.
		rs = con.query(new StringBuilder()
				.append("select b.name op_name, b.stop_flag stop_flag, ")
				.append("a.user_id user_id, a.start_ip start_ip, a.end_ip end_ip")
				.append(" from user_ip a, operator b where a.op_id = b.id")
				.toString());
		while (rs.next()) {
			String opName = rs.getString("op_name");
			dic.addIpUser(rs.getInt("user_id"),
				rs.getString("start_ip"),
				rs.getString("end_ip"),
				opName, rs.getBoolean("stop_flag"));
		}
		rs.close();
		con.close();

		// commit is called only after both queries, so the user rows and IP ranges become visible
		// together. The loaded flag is set afterwards.
		dic.commit();
		UserCache.getInstance().setUsersLoaded(true);
	}

	private void loadOperator() {
		logger.info("CLlO, Loading operator.");
		OperatorDic dic = OperatorDic.getInstance();
		String query = "select * from operator";
		DbConnection con = database.getConnection();
		DbResultSet rs = con.query(query);
		while (rs.next()) {
			Operator op = new Operator();
			op.id = rs.getInt("id");
			op.name = rs.getString("name");
			op.stopFlag = rs.getBoolean("stop_flag");
			op.limit = rs.getInt("max_user");
			op.password = rs.getString("passwd");
			op.expDate = rs.getString("exp_date");
			// disabled is assigned after checkExpiration() returns, so its final value always
			// comes from trial_flag.
			op.checkExpiration();
			op.disabled = rs.getBoolean("trial_flag");

			dic.addEntry(op);
		}
		rs.close();
		con.close();
		dic.commit();
		// After the operator dictionary is committed, each operator's block page is mirrored into
		// the local DB.
		copyOperatorToLocal();
	}

	private void loadPolicy() {
		logger.info("CLlP, Loading policy.");

		PolicyDic dic = PolicyDic.getInstance();
		String query = "select * from policy";
		DbConnection con = database.getConnection();
		DbResultSet rs = con.query(query);
		// Readers that lock the dictionary see either the old policy set or the complete new one.
		// The table is read while the lock is held.
		synchronized (dic) {
			dic.clear();
			while (rs.next()) {
				Policy policy = new Policy();
				policy.id = rs.getInt("id");
				policy.name = rs.getString("name");
				policy.enableFilter = rs.getBoolean("enable_filter");
				policy.blockAll = rs.getBoolean("block_all");
				policy.blockUnclass = rs.getBoolean("block_unclass");
				policy.logOnly = rs.getBoolean("log_only");
				policy.maxDomainLen = rs.getInt("max_domain_len");
				policy.blockCovertChan = rs.getBoolean("block_covert_chan");
				policy.blockMailerWorm = rs.getBoolean("block_mailer_worm");
				policy.blockDnsRebinding = rs.getBoolean("block_dns_rebinding");
				policy.blockCNameCloaking = rs.getBoolean("block_cname_cloaking");
				policy.aRecordOnly = rs.getBoolean("a_record_only");
				policy.adRemove = rs.getBoolean("ad_remove");
				policy.disableApplicationControl = rs.getBoolean("disable_application_control");
				policy.disableProxy = rs.getBoolean("disable_proxy");
				policy.safeMode = rs.getInt("safe_mode");
				policy.safeModeWithoutYoutube = rs.getBoolean("safe_mode_without_youtube");
				policy.btStime = rs.getString("bt_stime");
				policy.btEtime = rs.getString("bt_etime");

				// block_category is a comma list of bit indexes. For example, "3,7,x" sets bits 3
				// and 7. "x" and any negative index throw, and the catch ignores them. A null
				// column becomes "", which fails to parse and sets nothing.
				final String categories = CommonUtil.nullToEmpty(rs.getString("block_category"));
				for (String cStr : categories.split(",")) {
					try {
						policy.blockCategory.set(Integer.parseInt(cStr));
					} catch (Exception ex) {
					}
				}

				dic.addEntry(policy);
			}
		}
		rs.close();
		con.close();
	}

	/**
	 * Called once per whitelist row. Each call opens and closes its own pooled connection while
	 * the caller's result set is still open.
	 */
	private List<Integer> getPolicyIdsForWhitelist(int id) {
		final String query = "select policy_id from wh_policy where wh_id = ?";
		DbConnection con = database.getConnection();
		DbResultSet rs = con.query(query, id);
		List<Integer> ids = new ArrayList<>();
		while (rs.next()) {
			ids.add(rs.getInt("policy_id"));
		}
		rs.close();
		con.close();

		// A rule with no linked policy gets the single id 0, so the result is never empty.
		if (ids.isEmpty()) ids.add(0);
		return ids;
	}

	private void loadCommonBypass() {
		WhiteRuleSet dic = WhiteRuleSet.getInstance();
		String query = "select * from common_bypass limit 1";
		try (DbConnection conn = database.getConnection();
			DbResultSet rs = conn.queryOne(query)) {
			boolean bypassFilter = rs.getBoolean("bypass_filter");
			String url = rs.getString("domain");

			// When bypass_filter is false, no common rule is added, even if domain holds text.
			if (!bypassFilter) {
				logger.info("ConfigLoader.addWhitelistCommon, We return here as there's no flag set.");
				return;
			}

			if (CommonUtil.hasText(url)) {
				// domain is a multi-line text block. Blank lines and lines starting with "#" are
				// skipped, and each remaining line may hold several names separated by whitespace.
				// For example, "a.lan  b.lan" adds two rules.
				for (String u : url.split("\n")) {
					u = u.trim();
					if (CommonUtil.isEmpty(u)) continue;
					if (u.startsWith("#")) continue;

					String[] oneline = u.split("\\s+");
					for (String one : oneline) {
						// Duplicates are checked only under operator 0. A name already added from
						// the whitelist table for op 0 keeps its existing rule.
						if (!dic.containsRule(one, 0)) {
							dic.addRule(new WhiteRule(0, one, bypassFilter,
								false, false, false), 0);
						} else {
							logger.info("ConfigLoader.addWhitelistCommon, We don't add {} as it is already in the dictionary.", one);
						}
					}
				}
			}
		}
	}

	private void loadBuiltinWhitelist() {
		WellKnownDomains wellKnownDomains = WellKnownDomains.getInstance();
		WhiteRuleSet dic = WhiteRuleSet.getInstance();
		// Hosts of the category lookup services bypass both filtering and logging.
		for (int i = 0; i < KomodiaDic.queryHosts.length; i++) {
			String host = KomodiaDic.queryHosts[i];
			// backupQueryHosts is indexed with the same i, so it must be at least as long as
			// queryHosts, or an ArrayIndexOutOfBoundsException stops the load.
			String backupHost = KomodiaDic.backupQueryHosts[i];
			dic.addRule(new WhiteRule(0, host, true, true, false, false), 0);
			dic.addRule(new WhiteRule(0, backupHost, true, true, false, false), 0);
			wellKnownDomains.addDomain(host);
			wellKnownDomains.addDomain(backupHost);
		}

		// NetSweeper hosts get the same bypass flags as the Komodia hosts but have no backup list.
		for (String host : NetSweeperCategoryLookup.hosts) {
			dic.addRule(new WhiteRule(0, host, true, true, false, false), 0);
			wellKnownDomains.addDomain(host);
		}
	}

	private void loadWhitelistDomains() {
		WhiteRuleSet dic = WhiteRuleSet.getInstance();
		try (DbConnection conn = database.getConnection()) {
			String query;
			DbResultSet rs;

			// First pass: bypass domains that belong to no operator and are linked to no policy.
			// They are stored under key 0, in id order.
			query = "select domain from whitelist\n"
				+ "where op_id = 0\n"
				+ "and bypass_filter = 'TRUE'\n"
				+ "and id not in(select wh_id from wh_policy)\n"
				+ "order by id;";

			ArrayList<String> list = new ArrayList<>();
			rs = conn.query(query);
			while (rs.next()) list.add(rs.getString("domain"));
			rs.close();
			// The global list goes in under key 0 before the per-policy lists below. A policy
			// whose id is 0 would write to the same key.
			dic.setPolicyIds(0, list);

			// Second pass: one list per policy that has links in wh_policy. Each list is queried
			// on the same connection while rsPolicy stays open.
			query = "select distinct(policy_id) from wh_policy";
			DbResultSet rsPolicy = conn.query(query);
			while (rsPolicy.next()) {
				int policyId = rsPolicy.getInt("policy_id");

				query = "select domain from whitelist\n"
					+ "where bypass_filter = 'TRUE'\n"
					+ "and id in(select wh_id from wh_policy where policy_id = ?)\n"
					+ "order by id;";

				list = new ArrayList<>();
				try (DbResultSet rs2 = conn.query(query, policyId)) {
					while (rs2.next()) list.add(rs2.getString("domain"));
				}

				dic.setPolicyIds(policyId, list);
			}
			rsPolicy.close();

			// Third pass: operator-owned bypass domains not linked to any policy, grouped by
			// op_id. These go through setPolicyBlocks rather than setPolicyIds.
			query = "select distinct(op_id) from whitelist where op_id > 0 and bypass_filter = 'TRUE'";
			rs = conn.query(query);
			while (rs.next()) {
				int opId = rs.getInt("op_id");

				query = "select domain from whitelist\n"
					+ "where bypass_filter = 'TRUE'\n"
					+ "and id not in(select wh_id from wh_policy)\n"
					+ "and op_id = ?\n"
					+ "order by id;";

				list = new ArrayList<>();
				try (DbResultSet rs2 = conn.query(query, opId)) {
					while (rs2.next()) list.add(rs2.getString("domain"));
				}
				dic.setPolicyBlocks(opId, list);
			}
			rs.close();
		}
	}

	private void loadWhitelist() {
		logger.info("CLlW, Loading whitelist.");
		WhiteRuleSet dic = WhiteRuleSet.getInstance();
		String query = "select * from whitelist";
		try (DbConnection conn = database.getConnection();
			DbResultSet rs = conn.query(query)) {
			while (rs.next()) {
				int id = rs.getInt("id");
				int opId = rs.getInt("op_id");
				String domain = rs.getString("domain");
				boolean bypassFilter = rs.getBoolean("bypass_filter");
				boolean bypassLog = rs.getBoolean("bypass_log");
				boolean adminBlock = rs.getBoolean("admin_block");
				boolean dropPacket = rs.getBoolean("drop_packet");

				// Each whitelist row gets every policy it is linked to, or policy 0 when it has
				// none.
				List<Integer> policyIds = getPolicyIdsForWhitelist(id);
				WhiteRule rule = new WhiteRule(opId, domain, bypassFilter, bypassLog, adminBlock, dropPacket);
				for (Integer pId : policyIds) {
					rule.addPolicyId(pId);
				}

				dic.addRule(rule, opId);
				// Only rules that bypass both filtering and logging are also passed to addJson.
				if (bypassFilter && bypassLog) {
					dic.addJson(domain);
				}
			}
			rs.close();
		}

		// Common bypass, per-policy domain lists and built-in hosts are all added before the
		// single commit, so one commit publishes every whitelist source together. This is why a
		// common_bypass change in run() reloads the whole whitelist.
		loadCommonBypass();
		loadWhitelistDomains();
		loadBuiltinWhitelist();

		dic.commit();
	}

	private void loadWhitelistKeywords() {
		logger.info("CLlWK, Loading whiteone_kw.");
		WhiteRuleSet dic = WhiteRuleSet.getInstance();
		String query = "select * from whitelist_kw";
		try (DbConnection conn = database.getConnection();
			DbResultSet rs = conn.query(query)) {
			while (rs.next()) {
				String keyword = rs.getString("keyword");
				boolean bypassFilter = rs.getBoolean("bypass_filter");
				boolean bypassLog = rs.getBoolean("bypass_log");
				boolean adminBlock = rs.getBoolean("admin_block");
				boolean dropPacket = rs.getBoolean("drop_packet");
				// Keyword rules always use operator 0 and no policy ids. They are published
				// separately through commitWildcardRules.
				WhiteRule rule = new WhiteRule(0, keyword, bypassFilter, bypassLog,
					adminBlock, dropPacket);
				dic.addWildcardRule(rule);
			}
		}

		dic.commitWildcardRules();
	}

	private void loadClassifierRuleset() {
		logger.info("CLlCR, Loading classifier_ruleset.");
		DomainListManager manager = DomainListManager.getInstance();
		manager.loadRuleset();
	}

	private void loadClassifierSetup() {
		logger.info("CLlCS, Loading classifier_setup.");
		DomainListManager manager = DomainListManager.getInstance();
		manager.loadSetup();
	}

	private void loadCategoryKomodia() {
		logger.info("CLlCK, Loading category_komodia.");

		SearchFormatter dic = SearchFormatter.getInstance();
		for (String[] s : KomodiaDic.loadCloudList()) {
			// Komodia rows give the category id in column 0 and the name in column 2. toInt
			// converts the trimmed id text.
			dic.addEntry(CommonUtil.toInt(s[0].trim()), s[2].trim());
		}
	}

	private void loadCategoryList() {
		logger.info("CLlCJ, Loading category_acmelist.");

		SearchFormatter dic = SearchFormatter.getInstance();
		for (String[] s : JahasDic.loadCategories()) {
			// This list gives the name in column 1, unlike the other two built-in sources.
			dic.addEntry(CommonUtil.toInt(s[0].trim()), s[1].trim());
		}
	}

	private void loadCategoryNetsweeper() {
		logger.info("CLlCN, Loading category_netsweeper.");

		SearchFormatter dic = SearchFormatter.getInstance();
		for (String[] s : NetSweeperCategoryLookup.loadEntries()) {
			// The NetSweeper entries use the same column layout as the Komodia list: id in 0, name
			// in 2.
			dic.addEntry(CommonUtil.toInt(s[0].trim()), s[2].trim());
		}
	}

	/**
	 * Rebuilds category names under the dictionary's lock. Custom categories come first, followed
	 * by the source chosen by blacklistType. A mode above 6 loads only the custom categories. The
	 * mode-specific loaders run inside this lock, so they must not need another thread holding the
	 * same lock.
	 */
	private void loadCategory() {
		logger.info("CLlC, Loading category.");
		SearchFormatter dic = SearchFormatter.getInstance();
		DbConnection conn = database.getConnection();

		synchronized (dic) {
			dic.clear();

			DbResultSet rs = conn.query("select * from category_custom");
			while (rs.next()) {
				dic.addEntry(rs.getInt("id"), rs.getString("name"));
			}
			rs.close();

			// Modes up to 3 read their categories from a table, higher modes from a built-in list.
			if (config.blacklistType <= 3) {
				// The table name comes straight from config.categoryTable, so loadConfig must run
				// first. The table must have id and name columns.
				DbResultSet rs2 = conn.query("select * from " + config.categoryTable);
				while (rs2.next()) {
					dic.addEntry(rs2.getInt("id"), rs2.getString("name"));
				}

				rs2.close();
			} else if (config.blacklistType == 4) {
				loadCategoryKomodia();
			} else if (config.blacklistType == 5) {
				loadCategoryList();
			} else if (config.blacklistType == 6) {
				loadCategoryNetsweeper();
			}
		}
		conn.close();
	}

	private void loadCategoryDomain() {
		logger.info("Config.loadCategoryDomain, Loading category_domain.");
		DomainChecker dic = DomainChecker.getInstance();
		String query = "select * from category_domain";
		int dCounter = 0;
		DbConnection conn = database.getConnection();
		DbResultSet rs = conn.query(query);
		while (rs.next()) {
			String domain = rs.getString("domain");
			int categoryId = rs.getInt("category_id");

			dic.addDomain(domain, categoryId);
			// A wildcard row is stored twice: once as written and once without the leading "*.".
			// For example, "*.ads.lan" also adds "ads.lan".
			if (domain.startsWith("*.")) {
				dic.addDomain(domain.replaceFirst("\\*\\.", ""), categoryId);
			}

			dCounter++;
			// The cap counts rows, not entries. The row that brings the counter to 1,000,000 is
			// still added before the loop stops, so wildcard rows can push the entry count above
			// one million.
			if (dCounter >= 1000000) {
				logger.info("Config.loadCategoryDomain, Too many domains! - {}", dCounter);
				break;
			}
		}
		rs.close();
		conn.close();

		// finish() runs after the connection is closed, whether the loop ended normally or at the
		// cap.
		dic.finish();
	}

	private void loadAllowedIp() {
		logger.info("CLlAI, Loading allowed_ip.");
		AllowedIpList allowed = AllowedIpList.getInstance();
		BlockedIpList blocked = BlockedIpList.getInstance();
		String query = "select * from allowed_ip";
		DbConnection con = database.getConnection();
		DbResultSet rs = con.queryOne(query);
		// The first row of allowed_ip is used. Both columns must be non-null, because split is
		// called on them directly.
		String dnsAllowed = rs.getString("dns_allowed");
		String dnsBlocked = rs.getString("dns_blocked");
		rs.close();
		con.close();

		// The pattern splits on whitespace runs or single commas. For example, "a, b" splits as
		// "a", "", "b", and the empty token is skipped below.
		String[] tokens = dnsAllowed.split("\\s+|,");
		// Each list is replaced under its own lock, allowed first. A reader may briefly see the
		// new allowed list with the old blocked list.
		synchronized (allowed) {
			allowed.clear();
			for (String token : tokens) {
				token = token.trim();
				if (!CommonUtil.isEmpty(token)) allowed.add(token);
			}
		}

		tokens = dnsBlocked.split("\\s+|,");
		synchronized (blocked) {
			blocked.clear();
			for (String token : tokens) {
				token = token.trim();
				if (!CommonUtil.isEmpty(token)) blocked.add(token);
			}
		}
	}

	private void loadAccessControl() {
		logger.info("CLlAI, Loading access_control.");
		AccessControl access = AccessControl.getInstance();
		String query = "select * from access_control";
		DbConnection con = database.getConnection();
		DbResultSet rs = con.queryOne(query);
		String dnsAllowed = rs.getString("dns_allowed");
		String dnsBlocked = rs.getString("dns_blocked");
		rs.close();
		con.close();

		// Tokenised the same way as loadAllowedIp. AccessControl is not cleared here, and commit()
		// is what publishes the additions.
		for (String token : dnsAllowed.split("\\s+|,")) {
			token = token.trim();
			if (!CommonUtil.isEmpty(token)) access.addDnsAllowed(token);
		}

		for (String token : dnsBlocked.split("\\s+|,")) {
			token = token.trim();
			if (!CommonUtil.isEmpty(token)) access.addDnsBlocked(token);
		}

		access.commit();
		logger.debug("ConfigLoader.loadAccessControl, {}", access.toString());
	}

	private void loadRedirection() {
		logger.info("CLlR, Loading redirection.");
		RedirectionDic dic = RedirectionDic.getInstance();
		String query = "select * from redirection";
		DbConnection con = database.getConnection();
		DbResultSet rs = con.query(query);
		// Rows are streamed while the lock is held. run() refreshes the ConnectionCache after this
		// load.
		synchronized (dic) {
			dic.clear();
			while (rs.next()) dic.add(rs.getString("src"), rs.getString("dst"));
		}
		rs.close();
		con.close();
	}

	private void loadFreeTime() {
		logger.info("CLlFT, Loading free_time.");
		FreeTimeDic dic = FreeTimeDic.getInstance();
		String query = "select * from free_time";
		DbConnection con = database.getConnection();
		DbResultSet rs = con.query(query);
		synchronized (dic) {
			dic.clear();
			while (rs.next()) {
				String stime = rs.getString("stime");
				String etime = rs.getString("etime");
				int opId = rs.getInt("op_id");
				String days = CommonUtil.nullToEmpty(rs.getString("wday"));
				// wday is a comma list of day indexes. For example, "1,3,5" sets bits 1, 3 and 5.
				// Unparsable or negative tokens are ignored, and a null column sets no day.
				BitSet wdays = new BitSet(8);
				for (String s : days.split(",")) {
					try {
						wdays.set(Integer.parseInt(s));
					} catch (Exception ex) {
					}
				}

				dic.addEntry(stime, etime, wdays, opId);
			}
		}
		rs.close();
		con.close();
		// refresh() runs after the lock is released and after the connection closes.
		dic.refresh();
	}

	private void loadOpDns() {
		logger.info("ConfigLoader.loadOpDns, Loading op_dns.");
		ItemDic dic = ItemDic.getInstance();
		String query = "select * from op_dns";
		DbConnection conn = database.getConnection();
		DbResultSet rs = conn.query(query);
		synchronized (dic) {
			dic.clear();
			while (rs.next()) {
				LicenseInfo info = new LicenseInfo();
				info.opId = rs.getInt("op_id");
				info.localDns = rs.getString("local_dns");
				info.localDomain = rs.getString("local_domain");
				info.useLocalDns = rs.getBoolean("use_local_dns");
				dic.addEntry(info);
			}
		}

		rs.close();
		conn.close();
	}

	private void loadPolicyProxy() {
		logger.info("CLlPP, Loading policy_proxy.");
		PolicyProxyDic dic = PolicyProxyDic.getInstance();
		String query = "select * from policy_proxy";
		DbConnection con = database.getConnection();
		DbResultSet rs = con.query(query);
		synchronized (dic) {
			dic.clear();
			while (rs.next()) {
				PolicyProxyEntry entry = new PolicyProxyEntry();
				entry.opId = rs.getInt("op_id");
				entry.enableProxy = rs.getBoolean("enable_proxy");
				entry.blockIpHost = rs.getBoolean("block_ip_host");
				entry.blockOtherBrowser = rs.getBoolean("block_other_browser");
				entry.blockedKeyword = rs.getString("blocked_keyword");
				entry.ieProxyBypass = rs.getString("ie_proxy_bypass");
				entry.cacheTtl = rs.getInt("cache_ttl");
				// init() runs on each entry before it is added, so every stored entry has been
				// initialised.
				entry.init();
				dic.addEntry(entry);
			}
		}
		rs.close();
		con.close();
	}

	private void loadPolicyCxBlock() {
		logger.info("ConfigLoader.loadPolicyCxBlock, Loading policy_cxblock.");
		PolicyCxblockDic dic = PolicyCxblockDic.getInstance();
		String query = "select * from policy_cxblock";
		DbConnection con = database.getConnection();
		DbResultSet rs = con.query(query);
		synchronized (dic) {
			dic.clear();
			while (rs.next()) {
				CommandLineBuilder builder = new CommandLineBuilder();
				// The command line is built before the entry is stored.
				builder.opId = rs.getInt("op_id");
				builder.enabled = rs.getBoolean("enable_filter");
				builder.cacheTtl = rs.getInt("cache_ttl");
				builder.setBlockList(rs.getString("blocked_keyword"));
				builder.buildCommandLine();
				dic.addEntry(builder);
			}
		}
		rs.close();
		con.close();
	}

	private void loadPolicyNxRelay() {
		logger.info("CLlPP, Loading policy_nxrelay.");
		QueryConfig queryConfig = QueryConfig.getInstance();
		// Nothing is read from the database here. The JSON is rebuilt from the QueryConfig
		// singleton, which is why run() calls this again after a dns_setup change.
		queryConfig.buildQueryJson();
		logger.debug("CLlPP, PolicyNxRelay = {}", queryConfig.toJson());
	}

	private void loadPolicyNxProxy() {
		logger.info("ConfigLoader.loadPolicyNxProxy, Loading policy_nxproxy.");
		PolicyCxblockNameDic dic = PolicyCxblockNameDic.getInstance();
		String query = "select * from policy_nxproxy";
		DbConnection con = database.getConnection();
		DbResultSet rs = con.query(query);
		synchronized (dic) {
			dic.clear();
			while (rs.next()) {
				ClientConfig clientConfig = new ClientConfig();
				clientConfig.opId = rs.getInt("op_id");
				clientConfig.enableFilter = rs.getBoolean("enable_filter");
				clientConfig.domainName = rs.getString("local_dns");
				clientConfig.localDomains = rs.getString("local_domain");
				clientConfig.autoSwitchDomain = rs.getString("auto_switch_domain");
				clientConfig.useAutoSwitch = rs.getBoolean("use_auto_switch");
				clientConfig.enableAlert = rs.getBoolean("enable_android");
				clientConfig.bypassList = rs.getString("bypassed_packages");
				// buildConfig() runs before the entry is stored, in the same way as the cxblock
				// builder.
				clientConfig.buildConfig();
				dic.addEntry(clientConfig);
			}
		}
		rs.close();
		con.close();
	}

	private void copyBlockPageToLocal() {
		logger.info("CLcLBP, Copying block_page into local cacle.");
		// Block pages are written through BlockPageDao, which manages its own access.
		new BlockPageDao().writeCache();
	}

	private void copyAdminToLocal() {
		logger.info("CLcLAP, Copying admin_pw into local DB.");
		String query = "select * from admin";
		DbConnection con = database.getConnection();
		DbResultSet rs = con.queryOne(query);
		String name = rs.getString("name");
		String pw = rs.getString("admin_pw");
		rs.close();
		con.close();

		DbConnection localConn = database.getLocalConnection();
		// The update has no where clause, so every row of the local admin table receives the first
		// admin row from the main DB.
		query = "update admin set name = ?, admin_pw = ?";
		localConn.execute(query, name, pw);
		localConn.close();
	}

	private void copyConfigToLocal() {
		logger.info("CLcLC, Copying config into local DB.");
		String query = "select * from config";
		DbConnection con = database.getConnection();
		DbResultSet rs = con.queryOne(query);
		boolean enabled = rs.getBoolean("enable_login");
		String loginDomain = rs.getString("login_domain");
		String logoutDomain = rs.getString("logout_domain");
		boolean loginRedirect = rs.getBoolean("enable_login_redirection");
		rs.close();
		con.close();

		DbConnection localConn = database.getLocalConnection();
		// Booleans are stored as ints through boolToInt. Only the login-related columns are
		// mirrored.
		query = "update config set enable_login = ?, login_domain = ?, logout_domain = ?, enable_login_redirection = ?";
		localConn.execute(query,
			CommonUtil.boolToInt(enabled), loginDomain, logoutDomain, CommonUtil.boolToInt(loginRedirect));
		localConn.close();
	}

	private void copyOperatorToLocal() {
		logger.info("CLcLO, Copying operator into local DB.");
		// Rows are buffered before the main connection is closed, so only one connection is held
		// while the local DB is written.
		List<String[]> outList = new ArrayList<>();
		String query = "select id, block_page from operator";
		DbConnection con = database.getConnection();
		DbResultSet rs = con.query(query);
		while (rs.next()) {
			String id = rs.getString("id");
			String blockPage = rs.getString("block_page");
			outList.add(new String[] { id, blockPage });
		}
		rs.close();
		con.close();

		DbConnection localConn = database.getLocalConnection();
		for (String[] out : outList) {
			// The merge is keyed on id, so existing local operators are overwritten and new ones
			// are inserted. Local rows for ids no longer in the main table are left in place.
			query = "merge into operator(id, block_page) key(id) values(?, ?)";
			localConn.execute(query, out[0], out[1]);
		}
		localConn.close();
	}

	public void loadIpSession() {
		logger.info("ConfigLoader.loadIpSession, Loading ip_session.");
		UserDictionary dic = UserDictionary.getInstance();
		String query = "select * from ip_session";
		try (DbConnection conn = database.getConnection();
			DbResultSet rs = conn.query(query)) {
			while (rs.next()) {
				// Each row binds an IP to a user name. loadAll calls this right after loadUser, so
				// the users are already present.
				dic.bindSession(rs.getString("ip"), rs.getString("uname"));
			}
		}
	}

	private void loadLicensePolicy() {
		logger.info("CLlA, Loading license_policy.");
		LicensePolicy policy = LicensePolicy.getInstance();
		String query = "select * from license_policy limit 1";
		try (DbConnection con = database.getConnection();
			DbResultSet rs = con.queryOne(query)) {
			// Only the first license_policy row is read.
			policy.useTrialPeriod = rs.getBoolean("use_trial_period");
			policy.onTrialExpiration = rs.getInt("on_trial_expiration");
			policy.onLicenseViolation = rs.getInt("on_license_violation");
			policy.beforeLicenseExpiration = rs.getInt("before_license_expiration");
		}
		logger.debug(policy.toString());
	}

	public void loadRealUnameCache() {
		logger.info("ConfigLoader.loadRealUnameCache, Loading real_uname_cache.");
		RealUnameCache dic = RealUnameCache.getInstance();
		String query = "select * from real_uname_cache";
		try (DbConnection con = database.getConnection();
			DbResultSet rs = con.query(query)) {
			while (rs.next()) {
				int opId = rs.getInt("op_id");
				// Each row only registers a name under its operator. The entry's content is left
				// empty.
				dic.putEmptyEntry(rs.getString("real_uname"), opId);
			}
		}
	}

	private void loadPolicyUser() {
		logger.info("ConfigLoader.loadPolicyUser, Loading policy_user.");
		PolicyUserDic dic = PolicyUserDic.getInstance();
		String query = "select * from policy_user";
		DbConnection con = database.getConnection();
		DbResultSet rs = con.query(query);
		synchronized (dic) {
			dic.clear();
			while (rs.next()) {
				int opId = rs.getInt("op_id");
				int policyId = rs.getInt("policy_id");
				// The dictionary is rebuilt under its lock, while /PUDEL commands remove single
				// entries between full reloads.
				dic.add(rs.getString("real_uname"), opId, policyId);
			}
		}
		rs.close();
		con.close();
	}

	private void dealLogin(String data) {
		logger.info("ConfigLoader.dealLogin, " + data);
		// Expects "/L <uname> <ip>". Input with any other token count is ignored without logging
		// an error. The lookup only produces a log entry.
		String line = data.replaceFirst("/L ", "");
		line = line.trim();
		String[] items = line.split("\\s+");
		if (items.length == 2) {
			String uname = items[0];
			String ip = items[1];
			UniqNameUtils user = UserDictionary.getInstance().findBySessionIp(uname, ip);
			if (user == null) {
				logger.error("ConfigLoader.dealLogin, Couldn't find the user {}, {}", uname, ip);
			} else {
				logger.info("ConfigLoader.dealLogin, New login session for {}, {}",
					uname, user.name);
			}
		}
	}

	/**
	 * Handles "/LO <ip>" and only logs when the IP had a session. The prefix check in run()
	 * also matches "/L " lines.
	 */
	private void dealLogout(String data) {
		logger.info("ConfigLoader.dealLogout, " + data);
		String line = data.replaceFirst("/LO ", "");
		line = line.trim();
		String uname = UserDictionary.getInstance().expireSession(line);
		if (CommonUtil.hasText(uname)) {
			logger.info("ConfigLoader.dealLogout, User logout, {}, {}", line, uname);
		}
	}

	/**
	 * Handles "/LICLOAD <serial>" only on a slave. The serial is stored
	 * before the manager reloads, so the reload sees it.
	 */
	private void dealLicLoad(String data) {
		if (!config.slaveFlag) return;

		logger.info("ConfigLoader.dealLicLoad, " + data);
		String line = data.replaceFirst("/LICLOAD ", "");
		line = line.trim();
		LicenseManager.storeSerial(line);
		LicenseManager manager = LicenseManager.getInstance();
		manager.reload();
	}

	private void dealPolicyUserDelete(String data) {
		logger.info("ConfigLoader.dealPolicyUserDelete, " + data);
		// Expects "/PUDEL <real_uname> <op_id>". The operator id is converted with
		// CommonUtil.toInt, and other token counts are ignored.
		String line = data.replaceFirst("/PUDEL ", "");
		line = line.trim();
		String[] items = line.split("\\s+");
		if (items.length == 2) {
			String realUname = items[0];
			int opId = CommonUtil.toInt(items[1]);
			PolicyUserDic.getInstance().delete(realUname, opId);
		}
	}

	/**
	 * Full load in dependency order. Policies come before users. Users come before IP sessions.
	 * The config row comes before categories, because blacklistType and categoryTable are read from
	 * config. The local DB copies run last.
	 */
	private void loadAll() {
		loadConfig();
		loadDnsSetup();
		loadConditionalForwarder();
		loadAlert();
		loadPolicy();
		loadUser();
		loadIpSession();
		loadOperator();
		loadWhitelist();
		loadWhitelistKeywords();
		loadCategory();
		loadCategoryDomain();
		loadAllowedIp();
		loadAccessControl();
		loadRedirection();
		loadFreeTime();
		loadPolicyProxy();
		loadPolicyCxBlock();
		loadPolicyNxProxy();
		loadPolicyNxRelay();
		loadOpDns();
		loadLicensePolicy();
		loadRealUnameCache();
		loadPolicyUser();

		// These copies read the main DB again rather than the dictionaries loaded above.
		copyConfigToLocal();
		copyBlockPageToLocal();
		copyOperatorToLocal();
		copyAdminToLocal();

		logger.debug(AppConfig.getInstance().toString());
		logger.debug(DnsSetup.getInstance().toString());
		logger.debug(EmailConfig.getInstance().toString());

		// Dumps go only to the debug output and change no state.
		if (config.debugFlag) {
			UserDictionary.getInstance().dump();
			PolicyDic.getInstance().printAll();
			// This block runs only when debugFlag is set.
			AllowedIpList.getInstance().printList();
			RedirectionDic.getInstance().print();
			FreeTimeDic.getInstance().dump();
			PolicyProxyDic.getInstance().printAll();
		}
	}

	@Override
	public void run() {
		// Priming call: records every current mtime without reloading, because the constructor has
		// already loaded everything. Its result is discarded.
		listUpdatedTables();
		int onePass = 1;

		while (true) {
			// The sleep comes before the first real poll, so every check waits five seconds.
			CommonUtil.sleep(5000);

			// onePass starts at 1, so the first message comes on the third pass (15 s). After that
			// it is reset to 0 and goes 0, 1, 2, 3, logging every fourth pass (20 s).
			if (onePass++ == 3) {
				logger.info("ConfigLoader, Still running..");
				onePass = 0;
			}

			// On a slave, when the master is marked down, the poll is skipped
			// entirely. Changes made during that time are picked up later, because update times
			// are compared, not counted.
			if (config.slaveFlag) {
				if (masterCheck.masterDown)
					continue;
			}

			// A new mtime on any row, including a command row, makes the row appear here once.
			// Repeating the same command text with an unchanged mtime is ignored.
			List<String> tables = listUpdatedTables();
			if (null == tables || tables.isEmpty())
				continue;

			// Entries starting with a slash carry commands instead of table names.
			for (String tname : tables) {
				// Each check is a separate if, so a name is tested against every branch. Loads run
				// in the order the rows came back from update_time.
				if (tname.equals("config")) {
					loadConfig();
					logger.debug(AppConfig.getInstance().toString());
				}
				// A DNS change also rebuilds the relay JSON from QueryConfig.
				if (tname.equals("dns_setup")) {
					loadDnsSetup();
					loadPolicyNxRelay();
				}
				if (tname.equals("conditional_forwarder")) {
					loadConditionalForwarder();
				}
				if (tname.equals("alert")) {
					loadAlert();
					logger.debug(EmailConfig.getInstance().toString());
				}
				// Users are reloaded after policies, the same order loadAll uses.
				if (tname.equals("policy")) {
					loadPolicy();
					loadUser();
				}
				if (tname.equals("user") || tname.equals("user_ip")) {
					loadUser();
				}
				if (tname.equals("operator")) {
					loadOperator();
				}
				if (tname.equals("whitelist")) {
					loadWhitelist();
				}
				if (tname.equals("common_bypass")) {
					loadWhitelist();
				}
				if (tname.equals("whitelist_kw")) {
					loadWhitelistKeywords();
				}
				if (tname.equals("category")) {
					loadCategory();
				}
				if (tname.equals("category_domain")) {
					loadCategoryDomain();
				}
				if (tname.equals("allowed_ip")) {
					loadAllowedIp();
				}
				if (tname.equals("access_control")) {
					loadAccessControl();
				}
				if (tname.equals("redirection")) {
					// The connection cache is refreshed only after the redirection dictionary has
					// been rebuilt.
					loadRedirection();
					ConnectionCache.getInstance().refresh();
				}
				if (tname.equals("free_time")) {
					loadFreeTime();
				}
				if (tname.equals("policy_proxy")) {
					loadPolicyProxy();
				}
				if (tname.equals("policy_cxblock")) {
					loadPolicyCxBlock();
				}
				if (tname.equals("policy_nxproxy")) {
					loadPolicyNxProxy();
				}
				if (tname.equals("op_dns")) {
					loadOpDns();
				}
				if (tname.equals("block_page")) {
					copyBlockPageToLocal();
				}
				if (tname.equals("classifier_ruleset")) {
					loadClassifierRuleset();
				}
				if (tname.equals("classifier_setup")) {
					loadClassifierSetup();
				}
				if (tname.equals("admin")) {
					copyAdminToLocal();
				}
				if (tname.equals("op_block_page")) {
					copyOperatorToLocal();
				}
				if (tname.equals("license_policy")) {
					loadLicensePolicy();
				}
				if (tname.equals("real_uname_cache")) {
					loadRealUnameCache();
				}
				if (tname.equals("policy_user")) {
					loadPolicyUser();
				}
				// These prefixes include their trailing space, so "/L " and "/LO " do not overlap.
				// Each handler strips its own prefix.
				if (tname.startsWith("/L ")) {
					dealLogin(tname);
				}
				if (tname.startsWith("/LO ")) {
					dealLogout(tname);
				}
				if (tname.startsWith("/LICLOAD ")) {
					dealLicLoad(tname);
				}
				if (tname.startsWith("/PUDEL ")) {
					dealPolicyUserDelete(tname);
				}
			}
		}
	}
}
