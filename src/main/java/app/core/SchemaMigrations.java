/*
 * Builds the schemas of the embedded databases named config, local, traffic, jahaslist, opstats,
 * pstcache and komcache, and moves an existing installation forward through numbered upgrade
 * steps. Each create method opens its database by name through DbPool.openDirect, sends its DDL
 * and seed rows as one semicolon-joined string, and closes the connection. The schema version is
 * one integer column in the config table of the config database: getVersion reads it, setVersion
 * overwrites it, and every upgrade step ends by writing its own number. upgradeToLatest reads that
 * number once and runs each step numbered above it, in ascending order, returning false at the
 * first step that fails. Some steps also touch the traffic, jahaslist, local, pstcache or cache
 * databases, or call the shared JahaslistUpdater after their statements.
 */
package app.core;

import java.io.File;

import nxd.dao.BlockPageDao;
import nxd.dao.JahaslistDao;
import nxd.dao.OpBlockPageDao;
import nxd.data.BlockPageData;
import nxd.misc.JahaslistUpdater;
import nxd.policy.ClientConfig;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.util.RandomUtil;

import org.slf4j.Logger;

/**
 * Creates each embedded database on first start. Every create method returns true when the
 * database file already exists. It returns false when no connection can be opened or a batch
 * fails, and otherwise returns the result of executing its batch. The upgrade steps follow, one per
 * version, in the order upgradeToLatest applies them.
 */
public class SchemaMigrations {

	/**
	 * One updater is shared by all calls. It is built when the class is first loaded, and used by
	 * every step that calls reload(), rebuild() or update() after a schema or data change.
	 */
	private static JahaslistUpdater reloader = null;

	static {
		reloader = new JahaslistUpdater();
	}

	/**
	 * Builds <AppPaths.dbPath>/<db>.h2.db and reports whether that path is an existing regular
	 * file. For createOpstatsDb the probe is dbPath + "/opstats.h2.db". A missing file and a
	 * directory with that name both give false, and the caller then creates the schema. Only the
	 * file's presence is checked, so an existing file counts as a finished database whatever it
	 * contains, and its create method returns true without opening it.
	 */
	private static boolean dbExists(String db) {
		String h2path = AppPaths.dbPath + "/" + db;
		return new File(h2path + ".h2.db").isFile();
	}

	/**
	 * Creates one table of daily request counters per operator name, with cdate as an
	 * eight-character date string. The composite index on (opname, cdate) is not unique, so the
	 * schema allows two rows for the same operator and day; any deduplication has to happen in the
	 * code that writes the counters.
	 */
	public static boolean createOpstatsDb(Logger logger) {
		if (dbExists("opstats"))
			return true;

		logger.info("DUcDL, Creating opstats DB.");
		// A null connection means the database could not be opened. The method returns false
		// before sending any statement, so the caller sees the same result as a failed batch.
		DbConnection conn = DbPool.openDirect("opstats");
		if (conn == null)
			return false;

		String inits = "create table license_count_1d(opname varchar(64) not null, cdate varchar(8) not null, req_cnt int not null default 0);";
		inits += "create index idx_license_count_1d on license_count_1d(opname, cdate);";

		// Table and index go in one execute call. The connection is closed whatever the result,
		// and that result becomes the return value.
		boolean res = conn.execute(inits);
		conn.close();

		return res;
	}

	/**
	 * Creates the persistent answer cache, keyed by domain and numeric query type. The three time
	 * columns are plain ints that default to 0, not the yyyyMMddHHmm strings the config tables
	 * use, and answer_arr is created at 2000 characters, the width step 4698 gives databases that
	 * were upgraded rather than created.
	 */
	public static boolean createPstcacheDb(Logger logger) {
		if (dbExists("pstcache"))
			return true;

		logger.info("DUcDL, Creating pstcache DB.");
		DbConnection conn = DbPool.openDirect("pstcache");
		if (conn == null)
			return false;

		String inits = "create table persistent_cache(domain varchar(255) not null, "
				+ "query_type int not null, " + "auth_data_flag boolean not null default false, " + "ctime int not null default 0, "
				+ "mtime int not null default 0, " + "rtime int not null default 0, " + "answer_arr varchar(2000) not null, "
				+ "additional_arr varchar(1000), " + "authority_arr varchar(1000) not null, " + "hit_cnt int not null default 0, "
				+ "negative_rcode int not null default 0" + ");";
		// The index on (domain, query_type) is not unique, so a given pair can appear in more than
		// one row unless the writing code prevents it.
		inits += "create index idx_persistent_cache on persistent_cache(domain, query_type);";

		boolean res = conn.execute(inits);
		conn.close();

		return res;
	}

	/**
	 * Creates the node-local database: a single-row config with login switched off, an operator
	 * table that holds only an id and a page, the single-row block_page table and one admin
	 * account. Steps 250 and 284 widen operator.block_page here as well, step 4339 adds
	 * enable_login_redirection where it is absent, and step 342 creates admin with if not exists
	 * for databases built before that step.
	 */
	public static boolean createLocalDb(Logger logger) {
		if (dbExists("local"))
			return true;

		logger.info("DUcDL, Creating local DB.");
		DbConnection conn = DbPool.openDirect("local");
		if (conn == null)
			return false;

		// enable_login defaults to 'FALSE' here, while the config table in the config database
		// defaults it to 'TRUE'. The login and logout domains are column defaults, so they fill
		// the row until they are changed.
		String inits = "create table config(enable_login varchar(5) not null default 'FALSE"
				+ "', login_domain varchar(255) default 'login.example.com', " + "logout_domain varchar(255) default 'logout.example.com'"
				+ ", enable_login_redirection varchar(5) not null default 'FALSE');";

		// The insert names only enable_login, so every other column of the single config row takes
		// its default, including both domains and enable_login_redirection. With no row present, a
		// later update of config would match nothing.
		inits += "insert into config(enable_login) values('FALSE');";
		// operator here keeps only an auto-increment id and a page of up to 100000 characters, far
		// fewer columns than the operator table of the config database.
		inits += "create table operator(id int not null primary key auto_increment, block_page varchar(100000));";
		// The copy of config's block_page row (BlockPageDao.writeCache), altered here by steps 250 and 284.
		inits += "create table block_page(block_page varchar(1000000), login_page varchar(1000000), welcome_page varchar(1000000));";
		// Seeds the one block_page row with a null page, so later updates have a row to change. An
		// update against an empty table would affect no row and store nothing.
		inits += "insert into block_page(block_page) values(NULL);";
		// Both columns have defaults and the insert below supplies only name, so the account's
		// password column holds this statement's fixed default until it is changed.
		inits += "create table admin(name varchar(64) not null default 'admin', " + "admin_pw varchar(40) not null default '"
				+ "d033e22ae348aeb5660fc2140aec35850c4da997" + "');";
		inits += "insert into admin(name) values('admin');";

		boolean res = conn.execute(inits);
		conn.close();
		return res;
	}

	/**
	 * Creates the main configuration database in two batches: first every table, index and seed
	 * row, then a fixed list of category rows. A failure in either batch closes the connection and
	 * returns false. Only when both succeed is the connection closed and the shared updater
	 * reloaded. Because the version column defaults to 4716, the last number in upgradeToLatest, a
	 * database built here needs no upgrade step.
	 */
	public static boolean createConfigDb(Logger logger) {
		if (dbExists("config"))
			return true;

		logger.info("DUcDC, Creating config DB.");
		DbConnection conn = DbPool.openDirect("config");
		if (conn == null)
			return false;

		// Flags in this database are varchar(5) columns that hold 'TRUE' or 'FALSE', apart from a
		// few real boolean columns in later tables. install_time defaults to the creation moment
		// as fourteen digits (yyyyMMddHHmmss). version defaults to 4716 and has to move together
		// with the last step of upgradeToLatest; if it lags behind, a fresh database would run the
		// newer steps against tables it already has.
		String inits = "create table config(block_redi_ip varchar(100), rf_block_redi_ip varchar(100), ipv6_block_redi_ip varchar(100), "
				+ "login_domain varchar(255) default 'login.example.com', logout_domain varchar(255) default 'logout.example.com', "
				+ "admin_domain varchar(255) default 'admin.example.com', "
				+ "enable_login varchar(5) not null default 'TRUE', login_session_ttl int not null default 20, "
				+ "block_ipv6 varchar(5) not null default 'FALSE', allowed_ip_only varchar(5) not null default 'FALSE', "
				+ "bypass_ms_update varchar(5) not null default 'TRUE', "
				+ "log_retention_days int not null default 60, admin_pw varchar(40) not null default 'd033e22ae348aeb5660fc2140aec35850c4da997"
				+ "', " + "magic_pw varchar(40) not null default 'fb2899a53d3ce7cf01a41b82fa599bfec9ed5951', "
				+ "syslog_host varchar(100), syslog_port int not null default 514, " + "export_blocked_only varchar(5) not null default '"
				+ "FALSE', " + "syslog_json varchar(5) not null default 'TRUE', " + "from_each_node varchar(5) not null default '"
				+ "TRUE', " + "remote_logging varchar(5) not null default 'FALSE', " + "file_export varchar(5) not null default '"
				+ "FALSE', " + "ssl_only varchar(5) not null default 'FALSE', " + "auto_backup_days int not null default 10, "
				+ "login_cnt int not null default 0, " + "enable_login_redirection varchar(5) not null default 'FALSE', "
				+ "agent_policy_update_period int not null default 60, " + "install_time varchar(14) not null default formatdatetime(now(), '"
				+ "yyyyMMddHHmmss'), " + "system_id varchar(32), " + "msg_idx int not null default 0, "
				+ "start_time int not null default 0, " + "silent_block varchar(5) not null default 'FALSE', "
				+ "a_query_only varchar(5) not null default 'FALSE', " + "disable_version_check varchar(5) not null default 'FALSE"
				+ "', " + "kill_flag varchar(5) not null default 'FALSE', " + "version int not null default 4716);";

		// Seeds the only config row. Only enable_login is given, so version, install_time and
		// every other setting come from the column defaults above.
		inits += "insert into config(enable_login) values('TRUE');";
		// license keeps a single counter row that starts at 0. Step 243 creates the same table for
		// older databases.
		inits += "create table license(conn_err_cnt int not null default 0);";
		inits += "insert into license(conn_err_cnt) values(0);";
		// ctime is the primary key, so there is at most one row per eight-character date. req_cnt
		// is a long, so daily totals beyond the int range still fit.
		inits += "create table license_history(ctime varchar(8) not null primary key, req_cnt long not null default 0);";
		// admin carries the default account name, the same fixed admin_pw default as the config
		// table, a magic_pw default and a login counter. The insert below creates its only row
		// from these defaults.
		inits += "create table admin(name varchar(64) not null default 'admin', " + "admin_pw varchar(40) not null default '"
				+ "d033e22ae348aeb5660fc2140aec35850c4da997', " + "magic_pw varchar(40) not null default 'fb2899a53d3ce7cf01a41b82fa599bfec9ed5951', "
				+ "login_cnt int not null default 0);";
		inits += "insert into admin(name) values('admin');";

		// SMTP settings sit in their own single-row table. smtp_port defaults to 25, but the seed
		// row below inserts 0 explicitly, so a fresh database stores port 0 until it is changed.
		// smtp_enc_type starts at 0, the value step 4363 keeps for rows without SSL.
		inits += "create table alert(admin_email varchar(100), admin_cc varchar(255), smtp_host varchar(100), "
				+ "smtp_port int not null default 25, smtp_ssl varchar(5) not null default 'FALSE', " + "smtp_enc_type int not null default "
				+ "0, " + "smtp_user varchar(100), smtp_passwd varchar(100), "
				+ "period int not null default 0);";

		inits += "insert into alert(smtp_port) values(0);";

		// allowed_ip keeps its allowed and blocked DNS lists and the GUI list as text in one row,
		// seeded with nulls below. On upgraded databases the same shape comes from steps 287 and
		// 419.
		inits += "create table allowed_ip(dns_allowed varchar(1000), dns_blocked varchar(1000), gui_allowed varchar(1000));";

		inits += "insert into allowed_ip(dns_allowed) values(NULL);";

		// access_control holds the allowed and blocked DNS lists in columns of up to ten million
		// characters, seeded with a single null row, the same table step 4372 creates.
		inits += "create table access_control(dns_allowed varchar(10000000), dns_blocked varchar(10000000));";

		inits += "insert into access_control(dns_allowed) values(NULL);";

		// block_page is created directly at the 1000000-character width that steps 250, 284 and
		// 409 reach one after another on older databases.
		inits += "create table block_page(block_page varchar(1000000), login_page varchar(1000000), welcome_page varchar(1000000));";
		inits += "insert into block_page(block_page) values(NULL);";

		// mobile_config holds one template row, seeded null here and by step 4622 on upgraded
		// databases.
		inits += "create table mobile_config(template varchar(10000));";
		inits += "insert into mobile_config(template) values(NULL);";

		// Per-operator limits (max_user, max_user_ip, max_whitelist, max_policy, max_free_time)
		// each default to 1. ctime defaults to the creation minute as twelve digits, and the six
		// recv_alert_* flags default to 'TRUE'.
		inits += "create table operator(id int not null primary key auto_increment, " + "name varchar(64), " + "passwd varchar(40), "
				+ "description varchar(100), " + "stop_flag varchar(5) not null default 'FALSE', " + "max_user int not null default "
				+ "1, " + "max_user_ip int not null default 1, " + "max_whitelist int not null default "
				+ "1, " + "max_policy int not null default 1, " + "max_free_time int not null default "
				+ "1, email varchar(100), "
				+ "email_alert varchar(5) not null default 'FALSE', "
				+ "alert_period int not null default 0, block_page varchar(100000), " + "type int not null default 1, "
				+ "alert_category varchar(500) not null default '', "
				+ "exp_date varchar(8), " + "trial_flag varchar(5) not null default 'FALSE', "
				+ "ctime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm'), "
				+ "recv_alert_admin_block varchar(5) not null default 'TRUE', "
				+ "recv_alert_category_block varchar(5) not null default 'TRUE', "
				+ "recv_alert_unclassified varchar(5) not null default 'TRUE', "
				+ "recv_alert_block_time varchar(5) not null default 'TRUE', "
				+ "recv_alert_system_block varchar(5) not null default 'TRUE', "
				+ "recv_alert_other_reasons varchar(5) not null default 'TRUE');";

		// Unique on name, so inserting a second operator with an existing name fails.
		inits += "create unique index idx_operator on operator(name);";

		// op_dns stores local DNS settings per operator. The unique index on op_id below rejects a
		// second row for the same operator.
		inits += "create table op_dns(id int not null primary key auto_increment, " + "op_id int not null default 0, "
				+ "local_dns varchar(255), local_domain varchar(255), " + "use_local_dns varchar(5) not null default 'FALSE');";
		inits += "create unique index idx_op_dns on op_dns(op_id);";

		// user rows refer to their operator and to policy_id, ft_policy_id and ldap_id by integer,
		// each defaulting to 0. token is eight characters, and through the unique index below no
		// two users can share one; generateUserTokens fills in tokens for users whose token column
		// equals the empty-string literal.
		inits += "create table user(id int not null primary key auto_increment, " + "op_id int not null default 0, "
				+ "policy_id int not null default 0, " + "ft_policy_id int not null default 0, " + "ldap_id int not null default 0, "
				+ "name varchar(64), " + "passwd varchar(40), " + "token varchar(8), " + "exp_date varchar(12), " + "description varchar(100), "
				+ "system_flag varchar(5) not null default 'FALSE');";

		inits += "create index idx_user on user(name);";
		inits += "create unique index idx_user2 on user(token);";
		inits += "create index idx_user3 on user(op_id);";

		// start_ip is created 255 wide, the width steps 240 and 283 set on older databases, while
		// end_ip stays 15. Rows carry op_id as well as user_id, and each has its own index.
		inits += "create table user_ip(id int not null primary key auto_increment, op_id int not null default 0, "
				+ "user_id int not null, start_ip varchar(255), end_ip varchar(15));";

		inits += "create index idx_user_ip on user_ip(user_id);";
		inits += "create index idx_user_ip2 on user_ip(op_id);";

		// grp holds named groups per operator, with the same policy_id, ft_policy_id and ldap_id
		// links as user; name is required.
		inits += "create table grp(id int not null primary key auto_increment, op_id int not null default 0, "
				+ "policy_id int not null default 0, " + "ft_policy_id int not null default 0, " + "ldap_id int not null default 0, "
				+ "name varchar(64) not null, " + "description varchar(100));";

		// Each whitelist flag defaults to 'FALSE' and op_id defaults to 0, so the two rows
		// inserted below have op_id 0 and system_flag 'FALSE'.
		inits += "create table whitelist(id int not null primary key auto_increment, op_id int not null default 0, " + "domain varchar(255), "
				+ "description varchar(100), " + "bypass_auth varchar(5) not null default 'FALSE', "
				+ "bypass_filter varchar(5) not null default 'FALSE', " + "bypass_log varchar(5) not null default 'FALSE', "
				+ "admin_block varchar(5) not null default 'FALSE', " + "system_flag varchar(5) not null default 'FALSE', "
				+ "drop_packet varchar(5) not null default 'FALSE');";

		inits += "create index idx_whitelist on whitelist(op_id);";

		// Two wildcard domains are seeded with bypass_auth and bypass_filter both 'TRUE';
		// bypass_log, admin_block and drop_packet keep their 'FALSE' defaults.
		inits += "insert into whitelist(domain, bypass_auth, bypass_filter, description) "
				+ " values('*.microsoft.com', 'TRUE', 'TRUE', 'For bypassing Windows update.');";
		inits += "insert into whitelist(domain, bypass_auth, bypass_filter, description) "
				+ " values('*.windowsupdate.com', 'TRUE', 'TRUE', 'For bypassing Windows update.');";

		// wh_policy links a whitelist id to a policy id, one row per pair, with no index on either
		// column.
		inits += "create table wh_policy(id int not null primary key auto_increment, wh_id int not null, policy_id int not null);";

		inits += "create table whitelist_kw(id int not null primary key auto_increment, " + "keyword varchar(64), " + "description varchar(100), "
				+ "bypass_auth varchar(5) not null default 'FALSE', " + "bypass_filter varchar(5) not null default 'FALSE', "
				+ "bypass_log varchar(5) not null default 'FALSE', " + "admin_block varchar(5) not null default 'FALSE', "
				+ "drop_packet varchar(5) not null default 'FALSE');";

		// whkw_policy does the same for keyword whitelist entries, linking whkw_id to policy_id.
		inits += "create table whkw_policy(id int not null primary key auto_increment, whkw_id int not null, policy_id int not null);";

		// common_bypass is a single-row table whose domain column can hold up to 100000
		// characters. The seed below names bypass_filter only to produce a row made of defaults.
		inits += "create table common_bypass(bypass_auth varchar(5) not null default 'FALSE', "
				+ "bypass_filter varchar(5) not null default 'FALSE', "
				+ "domain varchar(100000));";

		inits += "insert into common_bypass(bypass_filter) values('FALSE');";

		// policy keeps most switches as 'TRUE'/'FALSE' strings, and enable_filter is the only one
		// that defaults to 'TRUE'. safe_mode is an integer that starts at 0 (step 348 maps an old
		// safe_search of 'TRUE' to 2), and bt_stime and bt_etime both default to '0000'.
		inits += "create table policy(id int not null primary key auto_increment, " + "op_id int not null default 0, "
				+ "system_flag varchar(5) not null default 'FALSE', " + "name varchar(64) not null, " + "description varchar(100), "
				+ "enable_filter varchar(5) not null default 'TRUE', " + "block_all varchar(5) not null default 'FALSE', "
				+ "block_unclass varchar(5) not null default 'FALSE', " + "log_only varchar(5) not null default 'FALSE', "
				+ "points int not null default 0, " + "block_category varchar(500), " + "max_domain_len int not null default 0, "
				+ "block_covert_chan varchar(5) not null default 'FALSE', " + "block_mailer_worm varchar(5) not null default 'FALSE"
				+ "', " + "block_fast_flux varchar(5) not null default 'FALSE', " + "block_dns_rebinding varchar(5) not null default '"
				+ "FALSE', " + "block_cname_cloaking varchar(5) not null default 'FALSE', "
				+ "a_record_only varchar(5) not null default 'FALSE', " + "ad_remove varchar(5) not null default 'FALSE', "
				+ "disable_application_control varchar(5) not null default 'FALSE', "
				+ "disable_proxy varchar(5) not null default 'FALSE', "
				+ "safe_mode int not null default 0, " + "safe_mode_without_youtube varchar(5) not null default 'FALSE', "
				+ "bt_stime varchar(4) default '0000', " + "bt_etime varchar(4) default '0000'" + ");";

		inits += "create index idx_policy on policy(op_id);";

		// The only seeded policy is 'Default', with system_flag 'TRUE' and op_id 0. On older
		// databases step 202 clears the flag on system policies whose name differs from their
		// operator's name.
		inits += "insert into policy(name, system_flag, description) " + " values('Default', 'TRUE', 'Default policy for system');";

		// g_policy repeats a subset of policy's switches with no id, op_id or name and holds a
		// single row. Steps 4377 and 4384 create it on upgraded databases, the latter only when it
		// is absent.
		inits += "create table g_policy(block_all varchar(5) not null default 'FALSE', block_unclass varchar(5) not null default '"
				+ "FALSE', log_only varchar(5) not null default 'FALSE', " + "block_category varchar(500), "
				+ "max_domain_len int not null default 0, " + "block_covert_chan varchar(5) not null default 'FALSE', "
				+ "block_mailer_worm varchar(5) not null default 'FALSE', " + "block_dns_rebinding varchar(5) not null default 'FALSE"
				+ "', " + "a_record_only varchar(5) not null default 'FALSE', " + "ad_remove varchar(5) not null default 'FALSE"
				+ "', " + "safe_mode int not null default 0, " + "safe_mode_without_youtube varchar(5) not null default 'FALSE', "
				+ "bt_stime varchar(4) default '0000', " + "bt_etime varchar(4) default '0000'" + ");";

		inits += "insert into g_policy(block_all) values('FALSE');";

		// update_time has no key or index. Each row records a name, the insert moment as fourteen
		// digits and an args string.
		inits += "create table update_time(  tname varchar(100)  , mtime varchar(14) not null default formatdatetime(now(), '"
				+ "yyyyMMddHHmmss')" + "  , args varchar(100));";

		// redirection maps a src string to a dst string, each up to 255 characters.
		inits += "create table redirection(id int not null primary key auto_increment, "
				+ "src varchar(255), dst varchar(255));";

		// category
		inits += "create table category_zvelo(id int not null primary key, " + "name varchar(64) not null, " + "description varchar(500));";

		// category_jahas ids are supplied by the inserting code, not generated, the same as the
		// fixed category table whose rows come in the second batch.
		inits += "create table category_jahas(id int not null primary key, " + "name varchar(64) not null, " + "description varchar(500));";

		// category_custom ids are generated; the alter that follows restarts the sequence at 100.
		inits += "create table category_custom(id int not null primary key auto_increment, " + "name varchar(64) not null, "
				+ "description varchar(500), " + "system_flag varchar(5) not null default 'FALSE', " + "blank_block varchar(5) not null default '"
				+ "FALSE');";
		// Restarting at 100 keeps generated custom ids above the fixed ids 1 to 54 inserted in the
		// second batch. Step 419 uses the same boundary: a custom category named 'ad-remove' whose
		// id is below 100 is moved to the current maximum id plus one.
		inits += "alter table category_custom alter column id restart with 100;";
		// category_domain assigns a domain to a category id and is indexed here by category_id.
		inits += "create table category_domain(id int not null primary key auto_increment, "
				+ "domain varchar(255) not null, category_id int not null);";
		inits += "create index idx_category_domain on category_domain(category_id);";

		// free time
		inits += "create table free_time(id int not null primary key auto_increment, " + "op_id int not null default 0, "
				+ "stime varchar(4) not null, " + "etime varchar(4) not null, " + "wday varchar(100) not null, " + "description varchar(100));";

		inits += "create index idx_free_time on free_time(op_id);";

		// phishbin pairs a domain with a target string, both required.
		inits += "create table phishbin(id int not null primary key auto_increment, " + "domain varchar(255) not null, "
				+ "target varchar(255) not null);";

		// ff_domain keeps per-domain counts of IPs, ASNs and new IPs with two 'TRUE'/'FALSE'
		// markers. The unique index below allows one row per domain.
		inits += "create table ff_domain(id int not null primary key auto_increment, " + "ctime varchar(12) not null, "
				+ "domain varchar(255) not null, ip_cnt int not null default 0, " + "asn_cnt int not null default 0, "
				+ "new_ip_cnt int not null default 0, " + "safe_flag varchar(5) not null default 'FALSE', "
				+ "pass_flag varchar(5) not null default 'FALSE');";

		inits += "create unique index idx_ff_domain on ff_domain(domain);";

		inits += "create table zone_transfer(id int not null primary key auto_increment, " + "domain varchar(255), ip varchar(15));";
		inits += "create table conditional_forwarder(id int not null primary key auto_increment, " + "domain varchar(255), ip varchar(15));";

		// node_ip is the primary key, so each node has one row, and id is only an extra
		// auto-increment column. Steps 221 and 264 add to older databases the four counters this
		// statement already includes.
		inits += "create table cluster_monitor(id int auto_increment, node_ip varchar(15) primary key, " + "atime varchar(14) not null, "
				+ "req_cnt int not null default 0, " + "block_cnt int not null default 0, " + "user_cnt int not null default 0, "
				+ "clt_ip_cnt int not null default 0" + ");";

		// policy_application, policy_proxy, policy_cxblock and policy_nxproxy are keyed by
		// auto-increment id with op_id defaulting to 0. When upgrading, step 210 creates the first
		// two with one row per existing operator.
		inits += "create table policy_application(id int not null primary key auto_increment, " + "op_id int not null default 0, "
				+ "enable_control varchar(5) not null default 'FALSE', " + "execution_interval int not null default 60, "
				+ "block_ultrasurf varchar(5) not null default 'FALSE', " + "block_tor varchar(5) not null default 'FALSE', "
				+ "pname varchar(1000), " + "title varchar(1000), " + "exclude varchar(1000));";

		inits += "create table policy_proxy(id int not null primary key auto_increment, " + "op_id int not null default 0, "
				+ "enable_proxy varchar(5) not null default 'TRUE', " + "block_https varchar(5) not null default 'FALSE', "
				+ "block_ip_host varchar(5) not null default 'FALSE', " + "block_other_browser varchar(5) not null default 'FALSE"
				+ "', " + "blocked_keyword varchar(3000), " + "ie_proxy_bypass varchar(1000), " + "cache_ttl int not null default 60);";

		// blocked_keyword is created at 100000 characters, the width step 4613 sets on older
		// databases, and cache_ttl defaults to 300.
		inits += "create table policy_cxblock(id int not null primary key auto_increment, " + "op_id int not null default 0, "
				+ "enable_filter varchar(5) not null default 'TRUE', " + "block_ip_host varchar(5) not null default 'FALSE', "
				+ "blocked_keyword varchar(100000), " + "cache_ttl int not null default 300);";

		// policy_nxproxy already carries the columns steps 4384 and 4671 add later:
		// auto_switch_domain, use_auto_switch, enable_android and bypassed_packages.
		inits += "create table policy_nxproxy(id int not null primary key auto_increment, " + "op_id int not null default 0, "
				+ "enable_filter varchar(5) not null default 'TRUE', " + "local_dns varchar(255), " + "local_domain varchar(6000), "
				+ "auto_switch_domain varchar(255), " + "use_auto_switch varchar(5) not null default 'FALSE', "
				+ "enable_android varchar(5) not null default 'TRUE', " + "bypassed_packages varchar(10000)" + ");";

		// recat
		inits += "create table recat(id int not null primary key auto_increment, "
				+ "ctime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm'), " + "domain varchar(255) not null, "
				+ "category_id int not null, " + "category_name varchar(255) not null, " + "blacklist_type int not null default 1, "
				+ "score int not null default 0);";

		// recat is indexed by ctime only. blacklist_type defaults to 1 and score to 0; score is
		// the column step 403 adds to older databases.
		inits += "create index idx_recat on recat(ctime);";

		// classifier
		inits += "create table classifier_ruleset(id int not null primary key auto_increment, "
				+ "target varchar(1) not null default 'A', "
				+ "keyword varchar(255) not null, " + "points int not null default 0, " + "hits int not null default 0, "
				+ "category_id int not null default 0, " + "update_count int not null default 0, "
				+ "system_flag varchar(5) not null default 'FALSE'" + ");";

		// The composite index on (target, keyword) covers lookups of a keyword under its
		// one-character target, which defaults to 'A'.
		inits += "create index idx_classifier_ruleset on classifier_ruleset(target,keyword);";

		// keep_html_text and random_domain_attack_detect default to 'TRUE' here; on older
		// databases steps 412 and 4703 bring them to the same value.
		inits += "create table classifier_setup(dns_test_timeout int not null default "
				+ "6, http_conn_timeout int not null default "
				+ "6, http_read_timeout int not null default "
				+ "6, classified_retention_days int not null default "
				+ "14, " + "disable_domain_pattern_dic varchar(5) not null default 'FALSE', "
				+ "disable_classification varchar(5) not null default 'FALSE', " + "repository_url varchar(1000), "
				+ "enable_auto_update varchar(5) not null default 'FALSE', " + "keep_html_text varchar(5) not null default '"
				+ "TRUE', " + "disable_default_repository varchar(5) not null default 'FALSE', "
				+ "disable_cloud_classifier varchar(5) not null default 'FALSE', "
				+ "mod_cnt int not null default 0, " + "random_domain_attack_detect varchar(5) not null default 'TRUE'" + ");";

		// The insert names http_conn_timeout only to create the single settings row, and that one
		// value differs from its default. Example: a fresh row holds dns_test_timeout 6,
		// http_conn_timeout 3, http_read_timeout 6 and classified_retention_days 14.
		inits += "insert into classifier_setup(http_conn_timeout) values(3);";

		// dns setup
		inits += "create table dns_setup(upstream_dns1 varchar(64) not null default '8.8.8.8', "
				+ "upstream_dns2 varchar(64) not null default '8.8.4.4', " + "upstream_dns3 varchar(64), "
				+ "upstream_timeout int not null default 6, " + "resp_cache_size int not null default "
				+ "500000, " + "drop_attack_request_by_domain varchar(5) not null default 'TRUE', "
				+ "drop_attack_request_by_ip varchar(5) not null default 'FALSE', "
				+ "drop_hostname_without_domain varchar(5) not null default 'TRUE', "
				+ "drop_ptr_for_private_ip varchar(5) not null default 'TRUE', "
				+ "drop_local_domain varchar(5) not null default 'TRUE', "
				+ "minimal_responses varchar(5) not null default 'FALSE', "
				+ "use_persistent_cache varchar(5) not null default 'TRUE', "
				+ "use_negative_cache varchar(5) not null default 'FALSE', "
				+ "min_cache_ttl int not null default 60, "
				+ "block_cache_ttl int not null default 60, "
				+ "allowed_request_type varchar(1024), "
				+ "blocked_request_type varchar(1024) default '255'" + ");";

		// Seeds the single dns_setup row. upstream_timeout is given as 6, equal to its default, so
		// the row is made of defaults: two fixed upstream addresses, a response cache size of
		// 500000, minimum and block cache TTLs of 60 and a blocked_request_type of '255'.
		inits += "insert into dns_setup(upstream_timeout) values(6);";

		// zone_file holds whole zone texts of up to 20000 characters per domain; public_service
		// defaults to 'TRUE'.
		inits += "create table zone_file(id int not null primary key auto_increment, domain varchar(255), "
				+ "zone varchar(20000), public_service varchar(5) not null default 'TRUE', " + "description varchar(100));";

		// dynamic_domain maps a domain to an operator name and a fifteen-character ip, with mtime
		// defaulting to the current minute. The index on domain below is not unique.
		inits += "create table dynamic_domain(id int not null primary key auto_increment, "
				+ "domain varchar(255) not null, op_name varchar(64) not null, "
				+ "ip varchar(15) not null, "
				+ "mtime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm'));";

		inits += "create index idx_dynamic_domain on dynamic_domain(domain);";

		// admin_activity records ctime as fourteen digits, uname, a client IP of up to 40
		// characters, the page and the action, plus an integer type that defaults to 0.
		inits += "create table admin_activity(id int not null primary key auto_increment, " + "ctime varchar(14) not null default formatdatetime(now(), '"
				+ "yyyyMMddHHmmss'), " + "uname varchar(64), clt_ip varchar(40), upage varchar(255), " + "action varchar(255), "
				+ "type int default 0);";

		// sub_admin permissions are real boolean columns, all false by default, unlike the string
		// flags elsewhere. perm_system is the one step 4663 adds on upgraded databases.
		inits += "create table sub_admin(id int not null primary key auto_increment, " + "name varchar(64), passwd varchar(40), " + "description varchar(100), "
				+ "perm_dns boolean not null default false, "
				+ "perm_operator boolean not null default false, "
				+ "perm_category boolean not null default false, " + "perm_classifier boolean not null default false, "
				+ "perm_whitelist boolean not null default false, " + "perm_logging boolean not null default false, "
				+ "perm_report boolean not null default false, " + "perm_dashboard boolean not null default false, "
				+ "perm_system boolean not null default false" + ");";

		// blocklist rows keep a source url with its category, merge count, last file size as a
		// long, a priority and a boolean bypass_dns_check, which step 4616 adds on older
		// databases.
		inits += "create table blocklist(id int not null primary key auto_increment, " + "url varchar(255) not null, "
				+ "category_id int not null default 0, " + "merge_cnt int not null default 0, "
				+ "last_file_size long not null default 0, " 
				+ "priority int not null default 0, " 
				+ "bypass_dns_check boolean not null default false" 
				+ ");";
		
		// blocklist_thread is a single-row table seeded with an empty url; stime and line_cnt
		// start at 0, and step 4337 adds line_cnt to older databases.
		inits += "create table blocklist_thread(url varchar(255) not null, stime int not null default 0, line_cnt int not null default 0);";
		inits += "insert into blocklist_thread(url) values('');";

		// ip_session maps an ip of up to 64 characters to a user name. The index on ip is not
		// unique, so one ip can have several rows.
		inits += "create table ip_session(id int not null primary key auto_increment, " + "ip varchar(64) not null, "
				+ "uname varchar(64) not null);";

		inits += "create index idx_ip_session on ip_session(ip);";

		// signup_request stores a requested account with four free-form usr fields and an
		// approved_flag boolean. The unique index below rejects a second request with the same
		// username.
		inits += "create table signup_request(id int not null primary key auto_increment, "
				+ "ctime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm'), " + "username varchar(64), passwd varchar(40), "
				+ "email varchar(100), user_num int not null default 50, type int not null default 1, "
				+ "usr1 varchar(1000), usr2 varchar(1000), usr3 varchar(1000), usr4 varchar(1000), "
				+ "approved_flag boolean not null default false" + ");";

		inits += "create unique index idx_signup_request on signup_request(username);";

		// license_policy is a single-row settings table, seeded below with use_trial_period
		// 'FALSE'. Here on_license_violation defaults to 2 and max_user, max_user_ip, max_policy,
		// max_whitelist and max_free_time to 3, 3, 3, 20 and 5.
		inits += "create table license_policy(use_trial_period varchar(5) not null default 'FALSE', "
				+ "on_trial_expiration int not null default 0, on_license_violation int not null default 2, "
				+ "before_license_expiration int not null default 0, on_signup_request int not null default 0, "
				+ "on_signup_approval int not null default 1, max_user int not null default 3, "
				+ "max_user_ip int not null default 3, max_policy int not null default 3, "
				+ "max_whitelist int not null default 20, max_free_time int not null default 5" + ");";

		inits += "insert into license_policy(use_trial_period) values('FALSE');";
		
		// real_uname_cache ties a name string to an operator id and a creation minute.
		// policy_user, created next, ties such a name to a policy id, with an index on each of its
		// three lookup columns.
		inits += "create table real_uname_cache(id int not null primary key auto_increment, " 
			+ "op_id int not null, "
			+ "ctime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm'), " 
			+ "real_uname varchar(255) not null" 
			+ ");";

		inits += "create index idx_real_uname_cache on real_uname_cache(op_id);";

		inits += "create table policy_user(id int not null primary key auto_increment, " 
			+ "op_id int not null, "
			+ "policy_id int not null, "
			+ "real_uname varchar(255) not null" 
			+ ");";

		inits += "create index idx_policy_user on policy_user(op_id);";		
		inits += "create index idx_policy_user2 on policy_user(policy_id);";		
		inits += "create index idx_policy_user3 on policy_user(real_uname);";		
		
		// The schema batch is checked before the category rows are sent. On failure the connection
		// is closed and false is returned, so no category insert is attempted.
		boolean res = conn.execute(inits);
		if (!res) {
			conn.close();
			return res;
		}

		// The second batch fills the fixed category table with ids 1 to 54. Each description is a
		// single-quoted SQL literal joined into the batch by concatenation, so a description
		// containing a single quote would have to double it to keep the batch valid.
		String category = "insert into category_zvelo(id, name, description) values(1, 'Compromised', 'Sites that have been compromised by someone other than the site owner. "
				+ "Includes sites that may be vulnerable to a particular high-risk attack.');";
		category += "insert into category_zvelo(id, name, description) values(2, 'Criminal Skills/Hacking', 'Activities that violate human rights including murder, sabotage, bomb building, etc. "
				+ "Information about illegal manipulation of electronic devices, encryption, misuse, and fraud. "
				+ "Warez and other illegal software distribution. Keywords: terrorism, torture, cracks, pirated software, copyright violation, evading law enforcement, lock-picking, burglary, gang. "
				+ "Examples: warez.com, phreak.org');";

		category += "insert into category_zvelo(id, name, description) values(3, 'Hate Speech', 'Extreme right/left wing groups, sexism, racism, religious hate and other discrimination. "
				+ "Keywords: race, nationality, gender, age, disability sexual orientation, intolerance, slavery. "
				+ "Examples: whitepower.com');";

		category += "insert into category_zvelo(id, name, description) values(4, 'Illegal Drugs', 'Use or information on commonly illegal drugs. Misuse of prescription drugs and other compounds. "
				+ "Keywords: addiction, lsd, heroine, cocaine, dope, amphetamines, stimulants, marijuana, drug paraphernalia, drug abuse. "
				+ "Examples: marijuana.org.com');";

		category += "insert into category_zvelo(id, name, description) values(5, 'Phishing/Fraud', 'Manipulated websites and emails for fraudulent purposes, also known as phishing.');";

		category += "insert into category_zvelo(id, name, description) values(6, 'Spyware and Malicious Sites', "
				+ "'Sites or software that installs on a user computer with the intent to collect information or make system changes without the user consent.');";

		category += "insert into category_zvelo(id, name, description) values(7, 'Nudity', "
				+ "'Full or partial nudity with no sexual references or intent. Includes sites that advertise or sell lingerie. "
				+ "Keywords: lingerie, nudist, night clubs, escort services, pin-up, intimate apparel, negligee. "
				+ "Examples: victoriasecret.com');";

		category += "insert into category_zvelo(id, name, description) values(8, 'Mature', "
				+ "'Sites not appropriate for children. Includes sites with content about alternative lifetyles, profanity, etc. "
				+ "Keywords: profanity, abortion, cloning, alternative lifestyle, gay, lesbian, bi-sexual, offensive, tasteless, sex education. "
				+ "Examples: prolife.com, gaypride.com');";

		category += "insert into category_zvelo(id, name, description) values(9, 'Pornography/Sex', "
				+ "'Explicit sexual content unsuitable for persons under the age of 18. "
				+ "Keywords: erotic, exhibitionism, strip clubs. Examples: playboy.com');";

		category += "insert into category_zvelo(id, name, description) values(10, 'Violence', " + "'Questionable activities such as violence, militancy');";

		category += "insert into category_zvelo(id, name, description) values(11, 'Weapons', "
				+ "'Guns and weapons when not used in a violent manner. Sport hunting.');";

		category += "insert into category_zvelo(id, name, description) values(12, 'Anonymizer', "
				+ "'Proxies and anonymizers for surfing websites. Tools used for anonymizing web use.');";

		category += "insert into category_zvelo(id, name, description) values(13, 'Computers and Technology', "
				+ "'Sites with information about computers, software, hardware, peripheral and computers services.');";

		category += "insert into category_zvelo(id, name, description) values(14, 'Download Sites', "
				+ "'Shareware, Freeware and other software. P2P sites and software.');";

		category += "insert into category_zvelo(id, name, description) values(15, 'Translator', "
				+ "'Translate sites from one language to another');";

		category += "insert into category_zvelo(id, name, description) values(16, 'Alcohol', " + "'Sites that promote or sell Alcohol and Tobacco');";

		category += "insert into category_zvelo(id, name, description) values(17, 'Health', "
				+ "'Personal health and medical services including sites with information on equipment, procedures, etc. Does not include drugs.');";

		category += "insert into category_zvelo(id, name, description) values(18, 'Pharmacy', "
				+ "'Prescribed medications and information about approved drugs and medical use.');";

		category += "insert into category_zvelo(id, name, description) values(19, 'Tobacco', "
				+ "'Promoting use of tobacco related products (cigarettes, cigars, pipes).');";

		category += "insert into category_zvelo(id, name, description) values(20, 'Gambling', "
				+ "'Gambling, lottery, casinos and betting agencies involving chance.');";

		category += "insert into category_zvelo(id, name, description) values(21, 'Games', "
				+ "'Computer games, game producers, cheat sites, online gaming.');";

		category += "insert into category_zvelo(id, name, description) values(22, 'Cars/Transportation', "
				+ "'Vehicles including selling, promoting, or discussion.');";

		category += "insert into category_zvelo(id, name, description) values(23, 'Dating', "
				+ "'Sites that promote relationships such as dating and marriage.');";

		category += "insert into category_zvelo(id, name, description) values(24, 'Home/Leisure', "
				+ "'Sites with information about home improvement and decorating, family, gardening, hobbies, etc.');";

		category += "insert into category_zvelo(id, name, description) values(25, 'Personal Webpages', "
				+ "'Websites about or hosted by personal individuals. Communication through blogs and guestbook servers. "
				+ "Information on personal hobbies and activities.');";

		category += "insert into category_zvelo(id, name, description) values(26, 'Restaurants', "
				+ "'Food, dining and catering services including sites that provide reviews, advertisement or other promotion.');";

		category += "insert into category_zvelo(id, name, description) values(27, 'Sports and Recreation', "
				+ "'Sports teams, fan clubs and news. Recreation activities including zoos, public recreation centers, pools, amusement parks');";

		category += "insert into category_zvelo(id, name, description) values(28, 'Travel', "
				+ "'Provides travel and tourism information or online booking or travel services such as airlines, car rentals, and hotels. "
				+ "Includes regional or city information sites.');";

		category += "insert into category_zvelo(id, name, description) values(29, 'Government', "
				+ "'Government organizations, departments, or agencies. Includes police, fire, hospitals.');";

		category += "insert into category_zvelo(id, name, description) values(30, 'Military', "
				+ "'Sites sponsored by armed forces and government controlled agencies');";

		category += "insert into category_zvelo(id, name, description) values(31, 'Non-profits', "
				+ "'Clubs, communities, unions, and non-profit organizations.');";

		category += "insert into category_zvelo(id, name, description) values(32, 'Politics and Law', "
				+ "'Sites that promote a political parties and interest groups. "
				+ "Information on elections and legislation. Sites that offer legal information and advice.');";

		category += "insert into category_zvelo(id, name, description) values(33, 'Religion', "
				+ "'Religious sites and information. Includes Sects, cults, occultism and regious fundamentalism.');";

		category += "insert into category_zvelo(id, name, description) values(34, 'Education', "
				+ "'Educational institutions and schools. Educational and reference materials including dictionaries, encyclopedias,');";

		category += "insert into category_zvelo(id, name, description) values(35, 'Art', "
				+ "'Theater, museums, exhibits, photography, and digital graphic resources.');";

		category += "insert into category_zvelo(id, name, description) values(36, 'Entertainment and Videos', "
				+ "'Web sites for videos, TV and motion picture including celebrity sites, entertainment news.');";

		category += "insert into category_zvelo(id, name, description) values(37, 'Humor', "
				+ "'Comics, jokes and other humorous content. Diversions. Sites used to send digital postcards and greetings to other Internet users.');";

		category += "insert into category_zvelo(id, name, description) values(38, 'Music', "
				+ "'Internet radio and streaming media, musicians, bands. MP3 and media download sites.');";

		category += "insert into category_zvelo(id, name, description) values(39, 'News', "
				+ "'Websites with general news information such as newspapers and magazines.');";

		category += "insert into category_zvelo(id, name, description) values(40, 'Finance', "
				+ "'Bank and insurance companies and other financial institutions. Active trading of certificates and stocks.');";

		// no category 41
		category += "insert into category_zvelo(id, name, description) values(42, 'Shopping', "
				+ "'Online shops, catalogs and online ordering. Auction sites and advertising. Classified ads. "
				+ "Excludes shopping for products and services exclusively covered by another category such as health.');";

		category += "insert into category_zvelo(id, name, description) values(43, 'Chat/IM', "
				+ "'Communication through chat or IM services as well as sites with information about IM communication or chatrooms.');";

		category += "insert into category_zvelo(id, name, description) values(44, 'Community Sites', "
				+ "'Newsgroup sites and posting including forums and bulletin boards.');";

		category += "insert into category_zvelo(id, name, description) values(45, 'Social Networking', " + "'Social networking sites and online communities.');";

		category += "insert into category_zvelo(id, name, description) values(46, 'Web-based Email', "
				+ "'Enables users to send and/or receive email through a web accessible email account.');";

		category += "insert into category_zvelo(id, name, description) values(47, 'Portal Sites', "
				+ "'General sites with customized personal portals, white/yellow pages');";

		category += "insert into category_zvelo(id, name, description) values(48, 'Search Engines', "
				+ "'Sites supporting the searching of web, newsgroups, pictures, directories, and other online content.');";

		category += "insert into category_zvelo(id, name, description) values(49, 'Adware', "
				+ "'Sites strictly devoted to advertising graphics, banners, or pop-up ad content.');";

		category += "insert into category_zvelo(id, name, description) values(50, 'Business/Services', "
				+ "'General business.');";

		category += "insert into category_zvelo(id, name, description) values(51, 'Job Search', "
				+ "'Job searches or agencies, career planning and human resources.');";

		category += "insert into category_zvelo(id, name, description) values(52, 'Real Estate', "
				+ "'Information about renting, purchasing, selling or financing real estate including homes, "
				+ "apartments, office space, etc.');";

		category += "insert into category_zvelo(id, name, description) values(53, 'Spam', "
				+ "'Products and sites promoted through spam techniques.');";

		category += "insert into category_zvelo(id, name, description) values(54, 'Miscellaneous', "
				+ "'Websites that do not clearly fall into another category.');";

		// On failure the connection is closed and false returned before any reload.
		res = conn.execute(category);
		if (!res) {
			conn.close();
			return res;
		}
		conn.close();
		// The reload runs only after both batches succeed and after the connection has been
		// closed.
		reloader.reload();
		return res;
	}

    /**
     * Creates the traffic database: raw log, block and signal rows that refer to strings by id,
     * the dictionary tables those ids point into, request counters at four time granularities plus
     * per-operator variants, a report cache and daily per-operator statistics. Everything goes in
     * one batch; the connection is closed and the execute result returned, with no reload.
     */
    public static boolean createTrafficDb(Logger logger) {
        if (dbExists("traffic")) return true;
        logger.info("DUcDT, Creating traffic DB.");
        DbConnection con = DbPool.openDirect("traffic");
        if (con == null) return false;

        // log rows store integer ids into log_domain, log_clt_ip, log_user, log_policy,
        // log_category, log_operator and log_detail instead of strings, and log_view, built in
        // steps 200 and 210, joins them back. hh and dd default to '00', and the only index is on
        // ctime.
        String sql = "create table log("
                + "id int not null primary key auto_increment"
                + ", op_id int not null"
                + ", ctime varchar(12) not null"
                + ", hh varchar(2) not null default '00'"
                + ", dd varchar(2) not null default '00'"
                + ", block_flag tinyint not null default 0"
                + ", domain_id int not null"
                + ", clt_ip_id int not null"
                + ", user_id int not null"
                + ", reason_id tinyint not null"
                + ", policy_id int not null"
                + ", category_id int not null"
                + ", cnt int not null default 0"
                + ", type int not null default 0"
                + ", first_catid int not null"
                + ", detail_id int not null"
                + ", local_ip_id int not null"
                + ");"
                + "create index idx_log on log(ctime);";

        // block has exactly the same columns as log, including local_ip_id, which step 425 adds to
        // older databases and fills from clt_ip_id.
        sql += "create table block("
                + "id int not null primary key auto_increment"
                + ", op_id int not null"
                + ", ctime varchar(12) not null"
                + ", hh varchar(2) not null default '00'"
                + ", dd varchar(2) not null default '00'"
                + ", block_flag tinyint not null default 0"
                + ", domain_id int not null"
                + ", clt_ip_id int not null"
                + ", user_id int not null"
                + ", reason_id tinyint not null"
                + ", policy_id int not null"
                + ", category_id int not null"
                + ", cnt int not null default 0"
                + ", type int not null default 0"
                + ", first_catid int not null"
                + ", detail_id int not null"
                + ", local_ip_id int not null"
                + ");"
                + "create index idx_block on block(ctime);";

        // signal is narrower: it has no hh, dd, first_catid, detail_id or local_ip_id, and
        // reason_id is an int rather than a tinyint.
        sql += "create table signal("
                + "id int not null primary key auto_increment"
                + ", op_id int not null"
                + ", ctime varchar(12) not null"
                + ", block_flag tinyint not null default 0"
                + ", domain_id int not null"
                + ", clt_ip_id int not null"
                + ", user_id int not null"
                + ", reason_id int not null"
                + ", policy_id int not null"
                + ", category_id int not null"
                + ", cnt int not null default 0"
                + ", type int not null default 0"
                + ");"
                + "create index idx_signal on signal(ctime);";

        // Each dictionary table holds one string per auto-increment id. The index on the string is
        // not unique, so any deduplication falls to the code that inserts.
        sql += "create table log_domain("
                + "id int not null primary key auto_increment"
                + ", domain varchar(255) not null"
                + ");"
                + "create index idx_log_domain on log_domain(domain);";

        sql += "create table log_clt_ip("
                + "id int not null primary key auto_increment"
                + ", clt_ip varchar(100) not null"
                + ");"
                + "create index idx_log_clt_ip on log_clt_ip(clt_ip);";

        sql += "create table log_user("
                + "id int not null primary key auto_increment"
                + ", user varchar(100) not null"
                + ");"
                + "create index idx_log_user on log_user(user);";

        sql += "create table log_policy("
                + "id int not null primary key auto_increment"
                + ", policy varchar(100) not null"
                + ");"
                + "create index idx_log_policy on log_policy(policy);";

        sql += "create table log_category("
                + "id int not null primary key auto_increment"
                + ", category varchar(100) not null"
                + ");"
                + "create index idx_log_category on log_category(category);";

        sql += "create table log_operator("
                + "id int not null primary key auto_increment"
                + ", operator varchar(100) not null"
                + ");"
                + "create index idx_log_operator on log_operator(operator);";

        sql += "create table log_detail("
                + "id int not null primary key auto_increment"
                + ", detail varchar(255) not null"
                + ");"
                + "create index idx_log_detail on log_detail(detail);";

        // The request_count tables share req_sum, req_cnt, block_sum and block_cnt, and only the
        // ctime width changes with granularity: 12 characters for the minute and five-minute
        // tables, 10 for hourly and 8 for daily, the yyyyMMddHHmm pattern cut to the hour and to
        // the day.
        sql += "create table request_count_1m("
                + "id int not null primary key auto_increment"
                + ", ctime varchar(12) not null"
                + ", req_sum int not null default 0"
                + ", req_cnt int not null default 0"
                + ", block_sum int not null default 0"
                + ", block_cnt int not null default 0"
                + ");"
                + "create index idx_request_count_1m on request_count_1m(ctime);";

        sql += "create table request_count_5m("
                + "id int not null primary key auto_increment"
                + ", ctime varchar(12) not null"
                + ", req_sum int not null default 0"
                + ", req_cnt int not null default 0"
                + ", block_sum int not null default 0"
                + ", block_cnt int not null default 0"
                + ");"
                + "create index idx_request_count_5m on request_count_5m(ctime);";

        // Example of the hourly width: the ten-character form keeps yyyyMMddHH and drops the
        // minutes, so all requests within one hour share a ctime value.
        sql += "create table request_count_1h("
                + "id int not null primary key auto_increment"
                + ", ctime varchar(10) not null"
                + ", req_sum int not null default 0"
                + ", req_cnt int not null default 0"
                + ", block_sum int not null default 0"
                + ", block_cnt int not null default 0"
                + ");"
                + "create index idx_request_count_1h on request_count_1h(ctime);";

        // The daily table adds domain, user, client IP and operator counts. Its ctime index is not
        // unique either.
        sql += "create table request_count_1d("
                + "id int not null primary key auto_increment"
                + ", ctime varchar(8) not null"
                + ", req_sum int not null default 0"
                + ", req_cnt int not null default 0"
                + ", block_sum int not null default 0"
                + ", block_cnt int not null default 0"
                + ", domain_cnt int not null default 0"
                + ", user_cnt int not null default 0"
                + ", clt_ip_cnt int not null default 0"
                + ", op_cnt int not null default 0"
                + ");"
                + "create index idx_request_count_1d on request_count_1d(ctime);";

        // The _op variants add op_id but are indexed only on ctime, so a lookup by operator alone
        // has no index to use.
        sql += "create table request_count_1m_op("
                + "id int not null primary key auto_increment"
                + ", op_id int not null"
                + ", ctime varchar(12) not null"
                + ", req_sum int not null default 0"
                + ", req_cnt int not null default 0"
                + ", block_sum int not null default 0"
                + ", block_cnt int not null default 0"
                + ");"
                + "create index idx_request_count_1m_op on request_count_1m_op(ctime);";

        sql += "create table request_count_1h_op("
                + "id int not null primary key auto_increment"
                + ", op_id int not null"
                + ", ctime varchar(10) not null"
                + ", req_sum int not null default 0"
                + ", req_cnt int not null default 0"
                + ", block_sum int not null default 0"
                + ", block_cnt int not null default 0"
                + ");"
                + "create index idx_request_count_1h_op on request_count_1h_op(ctime);";

        sql += "create table request_count_1d_op("
                + "id int not null primary key auto_increment"
                + ", op_id int not null"
                + ", ctime varchar(8) not null"
                + ", req_sum int not null default 0"
                + ", req_cnt int not null default 0"
                + ", block_sum int not null default 0"
                + ", block_cnt int not null default 0"
                + ");"
                + "create index idx_request_count_1d_op on request_count_1d_op(ctime);";

        // report_cache keys cached report results by kw through a non-unique index and keeps two
        // chart strings of up to 1000 characters.
        sql += "create table report_cache("
                + "id int not null primary key auto_increment"
                + ", ctime varchar(12) not null"
                + ", kw varchar(100) not null"
                + ", req_sum int not null default 0"
                + ", req_cnt int not null default 0"
                + ", block_sum int not null default 0"
                + ", block_cnt int not null default 0"
                + ", domain_cnt int not null default 0"
                + ", user_cnt int not null default 0"
                + ", clt_ip_cnt int not null default 0"
                + ", op_cnt int not null default 0"
                + ", chart1 varchar(1000)"
                + ", chart2 varchar(1000)"
                + ");"
                + "create index idx_report_cache on report_cache(kw);";

        // log_operator_stats already includes local_ip_cnt and ddns_cnt, which steps 425 and 314
        // add to databases created earlier.
        sql += "create table log_operator_stats("
                + "id int not null primary key auto_increment"
                + ", op_id int not null"
                + ", ctime varchar(8)"
                + ", request_sum int not null default 0"
                + ", request_cnt int not null default 0"
                + ", block_sum int not null default 0"
                + ", block_cnt int not null default 0"
                + ", domain_cnt int not null default 0"
                + ", user_cnt int not null default 0"
                + ", clt_ip_cnt int not null default 0"
                + ", local_ip_cnt int not null default 0"
                + ", signal_cnt int not null default 0"
                + ", ddns_cnt int not null default 0"
                + ");"
                + "create index idx_log_operator_stats on log_operator_stats(ctime);";

        // The whole schema is one execute; its result is returned after the connection is closed.
        boolean ok = con.execute(sql);
        con.close();

        return ok;
    }

    /**
     * Creates the classification database in one batch: the main domain-to-category list,
     * unclassified domains, classified pages with their extracted text, a single-row counter
     * table, excluded domains, the blocklist cache and cluster_sync. The shared updater is
     * reloaded after the connection closes, whether or not the batch succeeded, and the batch
     * result is returned.
     */
    public static boolean createJahaslistDb(Logger logger) {
        if (dbExists("jahaslist")) return true;
        logger.info("DUcDJ, Creating jahaslist DB.");

        DbConnection db = DbPool.openDirect("jahaslist");
        if (db == null) return false;

        // domain_jahas stores its category as a string, not an int; for that reason step 349
        // remaps it with quoted values such as '5' and step 4714 writes '99'.
        String sql = "create table domain_jahas("
                + "id int not null primary key auto_increment"
                + ", domain varchar(255) not null"
                + ", category varchar(255) not null"
                + ");"
                + "create index idx_domain_jahas on domain_jahas(domain);";

        // domain_unclass has no id column, only an indexed domain. Step 413 creates the same table
        // on older databases.
        sql += "create table domain_unclass("
                + "domain varchar(255) not null"
                + ");"
                + "create index idx_domain_unclass on domain_unclass(domain);";

        // domain_classified keeps the page data behind each classification: last url, charset,
        // title, description, keywords, an optional body_text of up to 4000 characters and the
        // reason text. It is indexed on domain here and on ctime by the next statement.
        sql += "create table domain_classified("
                + "id int not null primary key auto_increment"
                + ", ctime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm')"
                + ", domain varchar(255) not null"
                + ", last_url varchar(1024) not null"
                + ", charset varchar(64) not null"
                + ", title varchar(255) not null"
                + ", description varchar(255) not null"
                + ", keywords varchar(255) not null"
                + ", body_text varchar(4000)"
                + ", reason varchar(2048) not null"
                + ", category_id int not null"
                + ", category_name varchar(64) not null"
                + ", err_flag varchar(5) not null default 'FALSE'"
                + ");"
                + "create index idx_domain_classified on domain_classified(domain);";
        sql += "create index idx_domain_classified2 on domain_classified(ctime);";

        // classified_stats has no key; the insert creates its one row with total_count 0 and every
        // other count at its default 0.
        sql += "create table classified_stats("
                + "ctime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm')"
                + ", total_count int not null default 0"
                + ", classified_count int not null default 0"
                + ", unclassified_count int not null default 0"
                + ", error_count int not null default 0"
                + ");"
                + "insert into classified_stats(total_count) values(0);";

        // domain_excluded records a domain with a required reason and a creation minute.
        sql += "create table domain_excluded("
                + "id int not null primary key auto_increment"
                + ", ctime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm')"
                + ", domain varchar(255) not null"
                + ", reason varchar(2048) not null"
                + ");"
                + "create index idx_domain_excluded on domain_excluded(domain);";

        // blocklist_cache holds domains by blocklist_id and category_id, indexed by domain;
        // merge_flag is a boolean that defaults to false.
        sql += "create table blocklist_cache("
                + "id int not null primary key auto_increment"
                + ", blocklist_id int not null"
                + ", category_id int not null default 0"
                + ", domain varchar(255) not null"
                + ", merge_flag boolean not null default false"
                + ");"
                + "create index idx_blocklist_cache on blocklist_cache(domain);";

        // cluster_sync has no index. action is a tinyint that defaults to 1, and ctime defaults to
        // the current minute.
        sql += "create table cluster_sync("
                + "id int not null primary key auto_increment"
                + ", ctime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm')"
                + ", domain varchar(255) not null"
                + ", category_id int not null default 0"
                + ", action tinyint not null default 1"
                + ");";

        boolean ok = db.execute(sql);
        db.close();

        reloader.reload();

        return ok;
    }

    /**
     * Creates the komcache database with two tables of the same shape, each mapping a domain to a
     * category string with a modification minute and indexed on both domain and mtime. On upgraded
     * installations steps 278 and 304 produce tables of these names in the cache database instead.
     */
    public static boolean createKomcacheDb(Logger logger) {
        if (dbExists("komcache")) return true;
        logger.info("DUcDC, Creating komcache DB.");

        DbConnection con = DbPool.openDirect("komcache");
        if (con == null) return false;

        String sql ="create table komodia("
                + "id int not null primary key auto_increment"
                + ", domain varchar(255) not null"
                + ", category varchar(255) not null"
                + ", mtime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm')"
                + ");"
                + "create index idx_komodia on komodia(domain);";
        sql += "create index idx_komodia2 on komodia(mtime);";

        sql += "create table netsweeper("
                + "id int not null primary key auto_increment"
                + ", domain varchar(255) not null"
                + ", category varchar(255) not null"
                + ", mtime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm')"
                + ");"
                + "create index idx_netsweeper on netsweeper(domain);";
        sql += "create index idx_netsweeper2 on netsweeper(mtime);";

        boolean ok = con.execute(sql);
        con.close();

        return ok;
    }

    /**
     * Reads the stored schema version from the first config row. If the config database cannot be
     * opened it returns 0, and upgradeToLatest then treats the installation as older than 200 and
     * ends the process.
     */
    private static int getVersion() {
        DbConnection con = DbPool.openDirect("config");
        if (con == null) return 0;
        int version = con.queryInt("select version from config limit 1");
        con.close();
        return version;
    }

    /**
     * Overwrites version in every config row; the create path inserts exactly one. Returns false
     * if the database cannot be opened or the update fails, true otherwise.
     */
    public static boolean setVersion(int version) {
        DbConnection con = DbPool.openDirect("config");
        if (con == null) return false;
        // The number is concatenated into the statement; as an int it renders only as digits with
        // an optional minus sign.
        if (! con.execute("update config set version = " + version)) {
            con.close();
            return false;
        }
        con.close();

        return true;
    }

    /**
     * Used by upgradeToLatest for version numbers that have no statements of their own. It logs
     * the same message as the numbered steps and then writes the version.
     */
    public static boolean logAndSetVersion(Logger logger, int version) {
        logger.info("DUuDCT, updating to " + version);
        return setVersion(version);
    }

    /**
     * Moves a pre-200 installation forward. It renames history_retention_period, adds columns to
     * policy, operator and user_ip, creates alert, admin, block_page and cluster_monitor in config
     * when information_schema shows them absent, and then renames the traffic database's history
     * tables to log tables. Several execute results are not checked, so those statements do not
     * stop the step; the guarded creations, the allowed_ip_new alter and the traffic table renames
     * do.
     */
    public static boolean upgradeTo200(Logger logger) {
        final int version = 200;
        logger.info("DUuDCT, updating to " + version);

        // The config half runs on this connection, which is closed before the traffic half opens
        // its own.
        DbConnection con = DbPool.openDirect("config");
        if (con == null) return false;

        // alter table
        con.execute("alter table config alter column "
                + "history_retention_period rename to log_retention_days;");

        // alter table
        con.execute("alter table policy add column if not exists bwdt_limit int not null default 0;");

        // alter table
        con.execute("alter table operator add column if not exists max_user_ip int not null default 1;");

        // alter table
        con.execute(
                "alter table user_ip add column if not exists op_id int not null default 0;" +
                        "create index if not exists idx_user_ip2 on user(op_id);");

        // create table alert
        if (con.queryInt(
                "select count(*) from information_schema.tables where table_name = 'ALERT';") == 0) {
            // information_schema holds unquoted table names in upper case, so the check compares
            // with 'ALERT'; a count of 0 means alert has to be created and filled.
            String sql =
                    "create table if not exists alert("
                            + "admin_email varchar(100)";
            sql += ", smtp_host varchar(100)";
            sql += ", smtp_port int not null default 25";
            sql += ", smtp_ssl varchar(5) not null default 'FALSE'";
            sql += ", smtp_user varchar(100)";
            sql += ", smtp_passwd varchar(100)";
            sql += ", period int not null default 0";
            sql += ");";

            // The seed row starts with smtp_port 0, and each update then copies one SMTP setting
            // from config through a scalar subquery. config must hold a single row, or the
            // subquery would return several values and the update would fail.
            sql += "insert into alert(smtp_port) values(0);";
            sql += "update alert set admin_email = "
                    + "select admin_email from config;";

            sql += "update alert set smtp_host = "
                    + "select smtp_host from config;";

            sql += "update alert set smtp_port = "
                    + "select smtp_port from config;";

            sql += "update alert set smtp_ssl = "
                    + "select smtp_ssl from config;";

            sql += "update alert set smtp_user = "
                    + "select smtp_user from config;";

            sql += "update alert set smtp_passwd = "
                    + "select smtp_passwd from config;";

            if (! con.execute(sql)) {
                con.close();
                return false;
            }
        }

        // alter table
        con.execute("alter table operator add column if not exists alert_period int not null default 0;");

        // alter table
        con.execute("alter table operator add column if not exists block_page varchar(10000);");

        // create table admin
        if (con.queryInt(
                "select count(*) from information_schema.tables where table_name = 'ADMIN';") == 0) {
            // admin is built the same way: the seed row takes the defaults and is then overwritten
            // with admin_pw and magic_pw copied from config, so the existing passwords carry over.
            String sql =
                    "create table admin("
                            + "name varchar(64) not null default 'admin'";
            sql += ", admin_pw varchar(40) not null default 'd033e22ae348aeb5660fc2140aec35850c4da997'";
            sql += ", magic_pw varchar(40) not null default 'MAGIC_PW_HASH_PLACEHOLDER'";
            sql += ", login_cnt int not null default 0";
            sql += ");";
            sql += "insert into admin(name) values('admin');";

            sql += "update admin set admin_pw = select admin_pw from config;";
            sql += "update admin set magic_pw = select magic_pw from config;";

            if (!con.execute(sql)) {
                con.close();
                return false;
            }
        }

        // create table block_page
        if (con.queryInt(
                "select count(*) from information_schema.tables where table_name = 'BLOCK_PAGE';")
                == 0) {
            // block_page starts here at 10000 characters per page; steps 250, 284 and 409 widen it
            // to 20000, 100000 and finally 1000000.
            String sql =
                    "create table block_page("
                            + "block_page varchar(10000)";
            sql += ", login_page varchar(10000)";
            sql += ", welcome_page varchar(10000)";
            sql += ");";
            sql += "insert into block_page(block_page) values(NULL);";

            if (!con.execute(sql)) {
                con.close();
                return false;
            }
        }

        // create table cluster_monitor
        if (con.queryInt("select count(*) from information_schema.tables where " +
                "table_name = 'CLUSTER_MONITOR'") == 0) {
            // cluster_monitor starts with just node_ip, atime and id; its four counters come from
            // steps 221 and 264.
            String sql =
                    "create table cluster_monitor("
                            + "node_ip varchar(15) primary key";
            sql += ", atime varchar(14) not null";
            sql += ", id int auto_increment";
            sql += ");";

            if (!con.execute(sql)) {
                con.close();
                return false;
            }
        }

        // allowed_ip_new gains dns_blocked here, and step 287 later drops the old allowed_ip and
        // renames allowed_ip_new into its place. A failure of this alter closes the connection and
        // returns false with the version unchanged.
        if (!con.execute(
                "alter table allowed_ip_new add if not exists dns_blocked varchar(1000);")) {
            con.close();
            return false;
        }

        con.close();

        // The traffic half uses a second connection, opened after the config one is closed.
        DbConnection con2 = DbPool.openDirect("traffic");
        if (con2 == null) return false;

        // These indexes are created under their history_ names before the rename pass, so the
        // index renames below have an index to rename. Their results are not checked.
        con2.execute(
                "create index if not exists idx_history_policy on history_policy(policy);" +
                        "create index if not exists idx_history_category on history_category(category);" +
                        "create index if not exists idx_history_operator on history_operator(operator);");

        // rename tables history* -> log*
        if (con2.queryInt("select count(*) from information_schema.tables where table_name = 'LOG';")==0) {
            // The rename pass runs only when no LOG table exists yet, so a rerun after a completed
            // rename skips it. The table renames are checked and stop the step on failure.
            String sql =
                    "alter table history rename to log;";
            sql += "alter table history_domain rename to log_domain;";
            sql += "alter table history_clt_ip rename to log_clt_ip;";
            sql += "alter table history_user rename to log_user;";
            sql += "alter table history_policy rename to log_policy;";
            sql += "alter table history_category rename to log_category;";
            sql += "alter table history_operator rename to log_operator;";

            sql += "alter table history_op_stats rename to log_op_stats;";
            if (!con2.execute(sql)) {
                con2.close();
                return false;
            }

            // The index renames run as one batch whose result is not checked.
            sql =
                    "alter index idx_history rename to idx_log;";
            sql += "alter index idx_history_domain rename to idx_log_domain;";
            sql += "alter index idx_history_clt_ip rename to idx_log_clt_ip;";
            sql += "alter index idx_history_user rename to idx_log_user;";
            sql += "alter index idx_history_policy rename to idx_log_policy;";
            sql += "alter index idx_history_category rename to idx_log_category;";
            sql += "alter index idx_history_operator rename to idx_log_operator;";

            con2.execute(sql);

            // The stats index is created again under its log_ name rather than renamed.
            con2.execute("drop index if exists idx_history_op_stats;"
                    + "create index if not exists idx_log_op_stats on log_op_stats(ctime);");

            //create or replace view log_view
            sql = "create or replace view log_view as";
            // log_view joins each log row to its dictionary strings by id with inner joins, so a
            // log row whose domain, client IP, user, policy, category or operator id has no
            // dictionary row is left out of the view.
            sql += "  select";
            sql += "    a.id id, a.op_id op_id, a.ctime ctime, a.block_flag block_flag, a.cnt cnt, a.type type";
            sql += "    , b.domain domain, c.clt_ip clt_ip, d.user user, e.policy policy, f.category category, g.operator operator";
            sql += "    , a.reason_id reason_id";
            sql += "  from";
            sql += "    log a, log_domain b, log_clt_ip c, log_user d, log_policy e, log_category f, log_operator g";
            sql += "  where";
            sql += "    a.domain_id = b.id and a.clt_ip_id = c.id and a.user_id = d.id and a.policy_id = e.id";
            sql += "    and a.category_id = f.id and a.op_id = g.id;";
            sql += "";

            //create or replace view signal_view
            sql += "create or replace view signal_view as";
            // signal_view joins signal rows to the domain, client IP and user dictionaries in the
            // same way.
            sql += "  select";
            sql += "    a.id id, a.op_id op_id, a.ctime ctime, b.domain domain, c.clt_ip clt_ip, d.user user";
            sql += "  from";
            sql += "    signal a, log_domain b, log_clt_ip c, log_user d";
            sql += "  where";
            sql += "    a.domain_id = b.id and a.clt_ip_id = c.id and a.user_id = d.id;";
            sql += "";

            // log_operator_stats takes the place of log_op_stats with separate sum and count
            // columns; it and its ctime index are created only if absent.
            sql += "create table if not exists log_operator_stats(";
            sql += "id int not null primary key auto_increment";
            sql += ", op_id int not null";
            sql += ", ctime varchar(8)";
            sql += ", request_sum int not null default 0";
            sql += ", request_cnt int not null default 0";
            sql += ", block_sum int not null default 0";
            sql += ", block_cnt int not null default 0";
            sql += ", domain_cnt int not null default 0";
            sql += ", user_cnt int not null default 0";
            sql += ", clt_ip_cnt int not null default 0";
            sql += ", signal_cnt int not null default 0";
            sql += ");";

            // index
            sql += "create index if not exists idx_log_operator_stats on log_operator_stats(ctime);";

            sql += "";

            // operator_stats_view adds the operator string from log_operator to each stats row by
            // op_id.
            sql += "create or replace view operator_stats_view as";
            sql += "  select";
            sql += "    a.id id, a.op_id op_id, a.ctime ctime, a.request_sum request_sum, a.request_cnt request_cnt";
            sql += "    , a.block_sum block_sum, a.block_cnt block_cnt, a.domain_cnt domain_cnt";
            sql += "    , a.user_cnt user_cnt, a.clt_ip_cnt clt_ip_cnt, a.signal_cnt signal_cnt, b.operator operator";
            sql += "  from";
            sql += "    log_operator_stats a, log_operator b";
            sql += "  where";
            sql += "    a.op_id = b.id;";

            if (!con2.execute(sql)) {
                con2.close();
                return false;
            }
        }

        // Whenever log_op_stats still exists, its rows are copied into log_operator_stats with
        // their ids; request_cnt fills both request_sum and request_cnt, and block_cnt fills both
        // block_sum and block_cnt. Example: an old row with request_cnt 40 and block_cnt 3 becomes
        // request_sum 40, request_cnt 40, block_sum 3, block_cnt 3.
        if (con2.queryInt("select count(*) from information_schema.tables where table_name = 'LOG_OP_STATS'")>0) {
            String sql =
                    "insert into log_operator_stats(id, op_id, ctime, request_sum, request_cnt, block_sum, block_cnt, domain_cnt, user_cnt, clt_ip_cnt, signal_cnt)";
            sql += " select id, op_id, ctime, request_cnt, request_cnt, block_cnt, block_cnt, domain_cnt, user_cnt, clt_ip_cnt, signal_cnt from log_op_stats";
            if (!con2.execute(sql)) {
                con2.close();
                return false;
            }
        }

        // report_stats is created if absent, indexed on the (stime, etime, op_id) triple.
        if (con2.queryInt("select count(*) from information_schema.tables where table_name = 'REPORT_STATS'")==0) {
            String sql =
                    "create table report_stats(";
            sql += "id int not null primary key auto_increment";
            sql += ", stime varchar(14) not null";
            sql += ", etime varchar(14) not null";
            sql += ", op_id int not null default 0";
            sql += ", req_sum int not null default 0";
            sql += ", req_cnt int not null default 0";
            sql += ", block_sum int not null default 0";
            sql += ", block_cnt int not null default 0";
            sql += ", domain_cnt int not null default 0";
            sql += ", user_cnt int not null default 0";
            sql += ", clt_ip_cnt int not null default 0";
            sql += ", op_cnt int not null default 0";
            sql += ");";

            sql += "create index idx_report_stats on report_stats(stime,etime,op_id);";

            if (!con2.execute(sql)) {
                con2.close();
                return false;
            }
        }

        con2.close();

        // The version is written only after both connections are closed and every checked
        // statement succeeded.
        return setVersion(version);
    }

    /**
     * Has no statements; it only moves the stored version to 201, like the other steps in this
     * class that merely log and call setVersion.
     */
    public static boolean upgradeTo201(Logger logger) {
        final int version = 201;
        logger.info("DUuDCT, updating to " + version);

        return setVersion(version);
    }

    /**
     * Clears system_flag on each policy marked 'TRUE' whose operator has a different name. A
     * system policy named like its operator keeps the flag, and so does a policy whose op_id
     * matches no operator, since the inner join leaves it out. Example: operator 'op1' owning
     * system policies 'op1' and 'guest' ends with only 'guest' cleared.
     */
    public static boolean upgradeTo202(Logger logger) {
        final int version = 202;
        logger.info("DUuDCT, updating to " + version);

        DbConnection db = DbPool.openDirect("config");
        if (db == null) return false;

        // modify system_flag
        DbResultSet rs =
                db.query("select a.id id, a.name, a.system_flag, b.name" +
                        " from policy a, operator b where a.op_id = b.id and a.name <> b.name and a.system_flag = 'TRUE'");
        // Each matching row is updated by id on the same connection while the result set is still
        // being read. Update results are not checked, so one failed update does not stop the
        // others.
        while (rs.next()) {
            final int id = rs.getInt("id");

            String sql = "update policy set system_flag = 'FALSE' where id = " + id;
            db.execute(sql);
        }

        db.close();

        return setVersion(version);
    }

    /**
     * Adds enable_login_redirection to the config table of the config database; step 4339 adds the
     * same column to the local database.
     */
    public static boolean upgradeTo203(Logger logger) {
        final int version = 203;
        logger.info("DUuDCT, updating to " + version);

        DbConnection con = DbPool.openDirect("config");
        if (con == null) return false;

        if (! con.execute("alter table config add column if not exists " +
                "enable_login_redirection varchar(5) not null default 'FALSE'")) {
            con.close();
            return false;
        }

        con.close();

        return setVersion(version);
    }

   /**
    * Creates the application and proxy policy tables with one row per existing operator, adds
    * policy and config columns, widens the redirect IP columns, and then reworks the traffic
    * database so log rows can carry a detail string. Every statement after the table creation is
    * checked, and the first failure returns false with the version unchanged.
    */
   public static boolean upgradeTo210(Logger logger) {
      int version = 210;
      logger.info("DUuDCT, updating to " + version);
      System.out.println("This will take some time as we need to modify traffic DB!");
      DbConnection conn = DbPool.openDirect("config");
      if (conn == null) {
         return false;
      } else {
         // Both policy tables are created only when POLICY_APPLICATION is absent; policy_proxy is
         // not checked on its own.
         if (conn.queryInt("select count(*) from information_schema.tables where table_name = 'POLICY_APPLICATION'") == 0) {
            String sql = "create table if not exists policy_application(";
            sql = sql + "id int not null primary key auto_increment";
            sql = sql + ", op_id int not null default 0";
            sql = sql + ", enable_control varchar(5) not null default 'FALSE'";
            sql = sql + ", execution_interval int not null default 60";
            sql = sql + ", block_ultrasurf varchar(5) not null default 'FALSE'";
            sql = sql + ", block_tor varchar(5) not null default 'FALSE'";
            sql = sql + ", pname varchar(1000)";
            sql = sql + ", title varchar(1000)";
            sql = sql + ", exclude varchar(1000)";
            sql = sql + ");";
            // insert ... select id from operator gives each existing operator one row with every
            // other column at its default; with no operators the table stays empty.
            sql = sql + "insert into policy_application(op_id) select id from operator";
            if (!conn.execute(sql)) {
               conn.close();
               return false;
            }

            sql = "create table if not exists policy_proxy(";
            sql = sql + "id int not null primary key auto_increment";
            sql = sql + ", op_id int not null default 0";
            sql = sql + ", enable_proxy varchar(5) not null default 'FALSE'";
            sql = sql + ", block_https varchar(5) not null default 'FALSE'";
            sql = sql + ", safe_search varchar(5) not null default 'FALSE'";
            sql = sql + ", block_ip_host varchar(5) not null default 'FALSE'";
            sql = sql + ", block_other_browser varchar(5) not null default 'FALSE'";
            sql = sql + ", blocked_keyword varchar(3000)";
            sql = sql + ", whitelist_domain varchar(1000)";
            sql = sql + ");";
            // policy_proxy is seeded in the same way, one row per operator.
            sql = sql + "insert into policy_proxy(op_id) select id from operator";
            if (!conn.execute(sql)) {
               conn.close();
               return false;
            }
         }

         // Each remaining alter is checked on its own and returns false at the first failure.
         if (!conn.execute("alter table policy add column if not exists disable_application_control varchar(5) not null default 'FALSE'")) {
            conn.close();
            return false;
         }

         if (!conn.execute("alter table policy add column if not exists disable_proxy varchar(5) not null default 'FALSE'")) {
            conn.close();
            return false;
         }

         if (!conn.execute("alter table config add column if not exists agent_policy_update_period int not null default 60")) {
            conn.close();
            return false;
         }

         // Both redirect IP columns are set to varchar(100), the width createConfigDb uses.
         String sql = "alter table config alter column block_redi_ip varchar(100);";
         sql = sql + "alter table config alter column rf_block_redi_ip varchar(100);";
         if (!conn.execute(sql)) {
            conn.close();
            return false;
         }

         // install_time defaults to the moment the column is added, so upgraded rows receive the
         // upgrade time rather than the original install time.
         sql = "alter table config add column if not exists install_time varchar(14) not null default formatdatetime(now(), 'yyyyMMddHHmmss')";
         if (!conn.execute(sql)) {
            conn.close();
            return false;
         }

         conn.close();

         // The same variable is reused for the traffic connection after the config one has been
         // closed.
         conn = DbPool.openDirect("traffic");
         if (conn.queryInt("select count(*) from information_schema.tables where table_name = 'LOG_DETAIL'") == 0) {
            sql = "create table if not exists log_detail(";
            sql = sql + "id int not null primary key auto_increment";
            sql = sql + ", detail varchar(255) not null";
            sql = sql + ");";
            sql = sql + "create index idx_log_detail on log_detail(detail);";
            // The first row inserted into the new log_detail table receives auto-increment id 1.
            // detail_id is then added to log with default 1, so every existing log row points at
            // that seeded row and stays visible through the inner join in the new log_view.
            sql = sql + "insert into log_detail(detail) values('');";
            if (!conn.execute(sql)) {
               conn.close();
               return false;
            }

            sql = "alter table log add column if not exists detail_id int not null default 1;";
            if (!conn.execute(sql)) {
               conn.close();
               return false;
            }

            // log_view is replaced so that it also joins log_detail by detail_id and exposes its
            // detail string.
            sql = "create or replace view log_view as";
            sql = sql + "  select";
            sql = sql + "    a.id id, a.op_id op_id, a.ctime ctime, a.block_flag block_flag, a.cnt cnt, a.type type";
            sql = sql + "    , b.domain domain, c.clt_ip clt_ip, d.user user, e.policy policy, f.category category, g.operator operator";
            sql = sql + "    , a.reason_id reason_id, h.detail detail";
            sql = sql + "  from";
            sql = sql + "    log a, log_domain b, log_clt_ip c, log_user d, log_policy e, log_category f, log_operator g, log_detail h";
            sql = sql + "  where";
            sql = sql + "    a.domain_id = b.id and a.clt_ip_id = c.id and a.user_id = d.id and a.policy_id = e.id";
            sql = sql + "    and a.category_id = f.id and a.op_id = g.id and a.detail_id = h.id;";
            if (!conn.execute(sql)) {
               conn.close();
               return false;
            }
         }

         conn.close();
         return setVersion(version);
      }
   }

   public static boolean upgradeTo220(Logger logger) {
      int version = 220;
      logger.info("DUuDCT, updating to " + version);
      return setVersion(version);
   }

   /**
    * Adds dns_blocked to allowed_ip_new, creates cluster_monitor if absent and then adds its four
    * counters. The counter alters use if not exists, so they change nothing where cluster_monitor
    * already has them; step 264 sends the same four alters.
    */
   public static boolean upgradeTo221(Logger logger) {
      int version = 221;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      if (!conn.execute("alter table allowed_ip_new add if not exists dns_blocked varchar(1000);")) {
         conn.close();
         return false;
      } else {
         if (conn.queryInt("select count(*) from information_schema.tables where table_name = 'CLUSTER_MONITOR'") == 0) {
            String sql = "create table cluster_monitor(";
            sql = sql + "node_ip varchar(15) primary key";
            sql = sql + ", atime varchar(14) not null";
            sql = sql + ", id int auto_increment";
            sql = sql + ");";
            if (!conn.execute(sql)) {
               conn.close();
               return false;
            }
         }

         String sql = "alter table cluster_monitor add column if not exists req_cnt int not null default 0;";
         sql = sql + "alter table cluster_monitor add column if not exists block_cnt int not null default 0;";
         sql = sql + "alter table cluster_monitor add column if not exists user_cnt int not null default 0;";
         sql = sql + "alter table cluster_monitor add column if not exists clt_ip_cnt int not null default 0;";
         if (!conn.execute(sql)) {
            conn.close();
            return false;
         } else {
            conn.close();
            return setVersion(version);
         }
      }
   }

   public static boolean upgradeTo222(Logger logger) {
      int version = 222;
      logger.info("DUuDCT, updating to " + version);
      return setVersion(version);
   }

   public static boolean upgradeTo223(Logger logger) {
      int version = 223;
      logger.info("DUuDCT, updating to " + version);
      return setVersion(version);
   }

   /**
    * Renames the two traffic trend tables and their indexes to request_ names, one table and index
    * pair per batch, and either failure returns false. There is no existence check, so both
    * traffic_trend tables must still carry their old names.
    */
   public static boolean upgradeTo230(Logger logger) {
      int version = 230;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("traffic");
      String sql = "alter table traffic_trend_5m rename to request_trend_5m;";
      sql = sql + "alter index idx_traffic_trend_5m rename to idx_request_trend_5m;";
      if (!conn.execute(sql)) {
         conn.close();
         return false;
      } else {
         sql = "alter table traffic_trend_1h rename to request_trend_1h;";
         sql = sql + "alter index idx_traffic_trend_1h rename to idx_request_trend_1h;";
         if (!conn.execute(sql)) {
            conn.close();
            return false;
         } else {
            conn.close();
            return setVersion(version);
         }
      }
   }

   /**
    * Widens user_ip.start_ip to 255 characters; step 283 sends the same alter.
    */
   public static boolean upgradeTo240(Logger logger) {
      int version = 240;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      String sql = "alter table user_ip alter column start_ip varchar(255);";
      if (!conn.execute(sql)) {
         conn.close();
         return false;
      } else {
         conn.close();
         return setVersion(version);
      }
   }

   public static boolean upgradeTo241(Logger logger) {
      int version = 241;
      logger.info("DUuDCT, updating to " + version);
      return setVersion(version);
   }

   /**
    * Adds policy.safe_search; step 348 later turns a 'TRUE' here into safe_mode 2.
    */
   public static boolean upgradeTo242(Logger logger) {
      int version = 242;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      String sql = "alter table policy add column if not exists safe_search varchar(5) not null default 'FALSE';";
      if (!conn.execute(sql)) {
         conn.close();
         return false;
      } else {
         conn.close();
         return setVersion(version);
      }
   }

   /**
    * Drops login_cnt from config, then creates the single-row license table when
    * information_schema shows none. The drop uses if exists, so it succeeds where the column is
    * already gone.
    */
   public static boolean upgradeTo243(Logger logger) {
      int version = 243;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      String sql = "alter table config drop if exists login_cnt;";
      if (!conn.execute(sql)) {
         conn.close();
         return false;
      } else {
         if (conn.queryInt("select count(*) from information_schema.tables where table_name = 'LICENSE'") == 0) {
            sql = "create table license(";
            sql = sql + "conn_err_cnt int not null default 0";
            sql = sql + ");";
            sql = sql + "insert into license(conn_err_cnt) values(0);";
            if (!conn.execute(sql)) {
               conn.close();
               return false;
            }
         }

         conn.close();
         return setVersion(version);
      }
   }

   /**
    * Widens the three block_page columns and operator.block_page to 20000 characters, first in the
    * config database, then in the local one. If the local half fails, the config half has already
    * run and the version stays at 243, so the next start sends the config alters again before
    * retrying the local ones.
    */
   public static boolean upgradeTo250(Logger logger) {
      int version = 250;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      String sql = "alter table block_page alter column block_page varchar(20000);";
      sql = sql + "alter table block_page alter column login_page varchar(20000);";
      sql = sql + "alter table block_page alter column welcome_page varchar(20000);";
      if (!conn.execute(sql)) {
         conn.close();
         return false;
      } else {
         sql = "alter table operator alter column block_page varchar(20000);";
         if (!conn.execute(sql)) {
            conn.close();
            return false;
         } else {
            conn.close();
            // The local database's block_page and operator tables receive the same widths as
            // config's.
            conn = DbPool.openDirect("local");
            sql = "alter table block_page alter column block_page varchar(20000);";
            sql = sql + "alter table block_page alter column login_page varchar(20000);";
            sql = sql + "alter table block_page alter column welcome_page varchar(20000);";
            if (!conn.execute(sql)) {
               conn.close();
               return false;
            } else {
               sql = "alter table operator alter column block_page varchar(20000);";
               if (!conn.execute(sql)) {
                  conn.close();
                  return false;
               } else {
                  conn.close();
                  return setVersion(version);
               }
            }
         }
      }
   }

   public static boolean upgradeTo251(Logger logger) {
      int version = 251;
      logger.info("DUuDCT, updating to " + version);
      return setVersion(version);
   }

   public static boolean upgradeTo252(Logger logger) {
      int version = 252;
      logger.info("DUuDCT, updating to " + version);
      return setVersion(version);
   }

   public static boolean upgradeTo253(Logger logger) {
      int version = 253;
      logger.info("DUuDCT, updating to " + version);
      return setVersion(version);
   }

   /**
    * Adds operator.type with default 1, then sets clt_cache_ttl to 0 in every config row; each
    * statement's failure closes the connection and returns false.
    */
   public static boolean upgradeTo254(Logger logger) {
      int version = 254;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      if (conn == null) {
         return false;
      } else {
         String sql = "alter table operator add column if not exists type int not null default 1;";
         conn.execute(sql);
         if (!conn.execute(sql)) {
            conn.close();
            return false;
         } else {
            sql = "update config set clt_cache_ttl = 0";
            if (!conn.execute(sql)) {
               conn.close();
               return false;
            } else {
               conn.close();
               return setVersion(version);
            }
         }
      }
   }

   public static boolean upgradeTo260(Logger logger) {
      int version = 260;
      logger.info("DUuDCT, updating to " + version);
      return setVersion(version);
   }

   public static boolean upgradeTo262(Logger logger) {
      int version = 262;
      logger.info("DUuDCT, updating to " + version);
      return setVersion(version);
   }

   /**
    * Adds the four cluster_monitor counters, which change nothing where step 221 already added
    * them, and creates license_history, one row per eight-character ctime, when it is absent.
    */
   public static boolean upgradeTo264(Logger logger) {
      int version = 264;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      String sql = "alter table cluster_monitor add column if not exists req_cnt int not null default 0;";
      sql = sql + "alter table cluster_monitor add column if not exists block_cnt int not null default 0;";
      sql = sql + "alter table cluster_monitor add column if not exists user_cnt int not null default 0;";
      sql = sql + "alter table cluster_monitor add column if not exists clt_ip_cnt int not null default 0;";
      if (!conn.execute(sql)) {
         conn.close();
         return false;
      } else {
         if (conn.queryInt("select count(*) from information_schema.tables where table_name = 'LICENSE_HISTORY'") == 0) {
            sql = "create table license_history(";
            sql = sql + "ctime varchar(8) not null primary key";
            sql = sql + ", req_cnt long not null default 0";
            sql = sql + ");";
            if (!conn.execute(sql)) {
               conn.close();
               return false;
            }
         }

         conn.close();
         return setVersion(version);
      }
   }

   /**
    * Drops daily_stats from traffic and creates the four request_count tables with their ctime
    * indexes, each only if absent, in one batch.
    */
   public static boolean upgradeTo266(Logger logger) {
      int version = 266;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("traffic");
      if (conn == null) {
         return false;
      } else {
         String sql = "drop table if exists daily_stats";
         if (!conn.execute(sql)) {
            conn.close();
            return false;
         } else {
            sql = "create table if not exists request_count_1m(";
            sql = sql + "id int not null primary key auto_increment";
            sql = sql + ", ctime varchar(12) not null";
            sql = sql + ", req_sum int not null default 0";
            sql = sql + ", req_cnt int not null default 0";
            sql = sql + ", block_sum int not null default 0";
            sql = sql + ", block_cnt int not null default 0";
            sql = sql + ");";
            sql = sql + "create index if not exists idx_request_count_1m on request_count_1m(ctime);";
            sql = sql + "create table if not exists request_count_5m(";
            sql = sql + "id int not null primary key auto_increment";
            sql = sql + ", ctime varchar(12) not null";
            sql = sql + ", req_sum int not null default 0";
            sql = sql + ", req_cnt int not null default 0";
            sql = sql + ", block_sum int not null default 0";
            sql = sql + ", block_cnt int not null default 0";
            sql = sql + ");";
            sql = sql + "create index if not exists idx_request_count_5m on request_count_5m(ctime);";
            sql = sql + "create table if not exists request_count_1h(";
            sql = sql + "id int not null primary key auto_increment";
            sql = sql + ", ctime varchar(10) not null";
            sql = sql + ", req_sum int not null default 0";
            sql = sql + ", req_cnt int not null default 0";
            sql = sql + ", block_sum int not null default 0";
            sql = sql + ", block_cnt int not null default 0";
            sql = sql + ");";
            sql = sql + "create index if not exists idx_request_count_1h on request_count_1h(ctime);";
            sql = sql + "create table if not exists request_count_1d(";
            sql = sql + "id int not null primary key auto_increment";
            sql = sql + ", ctime varchar(8) not null";
            sql = sql + ", req_sum int not null default 0";
            sql = sql + ", req_cnt int not null default 0";
            sql = sql + ", block_sum int not null default 0";
            sql = sql + ", block_cnt int not null default 0";
            sql = sql + ", domain_cnt int not null default 0";
            sql = sql + ", user_cnt int not null default 0";
            sql = sql + ", clt_ip_cnt int not null default 0";
            sql = sql + ", op_cnt int not null default 0";
            sql = sql + ");";
            sql = sql + "create index if not exists idx_request_count_1d on request_count_1d(ctime);";
            if (!conn.execute(sql)) {
               conn.close();
               return false;
            } else {
               conn.close();
               return setVersion(version);
            }
         }
      }
   }

   /**
    * Creates the traffic block table, the report cache and the three per-operator request_count
    * tables where they are absent. block is created here without local_ip_id; step 425 adds that
    * column and copies clt_ip_id into it.
    */
   public static boolean upgradeTo270(Logger logger) {
      int version = 270;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("traffic");
      if (conn == null) {
         return false;
      } else {
         String sql = "create table if not exists block(";
         sql = sql + "id int not null primary key auto_increment";
         sql = sql + ", op_id int not null";
         sql = sql + ", ctime varchar(12) not null";
         sql = sql + ", hh varchar(2) not null default '00'";
         sql = sql + ", dd varchar(2) not null default '00'";
         sql = sql + ", block_flag tinyint not null default 0";
         sql = sql + ", domain_id int not null";
         sql = sql + ", clt_ip_id int not null";
         sql = sql + ", user_id int not null";
         sql = sql + ", reason_id tinyint not null";
         sql = sql + ", policy_id int not null";
         sql = sql + ", category_id int not null";
         sql = sql + ", cnt int not null default 0";
         sql = sql + ", type int not null default 0";
         sql = sql + ", first_catid int not null";
         sql = sql + ", detail_id int not null";
         sql = sql + ");";
         sql = sql + "create index if not exists idx_block on block(ctime);";
         sql = sql + "create table if not exists report_cache(";
         sql = sql + "id int not null primary key auto_increment";
         sql = sql + ", ctime varchar(12) not null";
         sql = sql + ", kw varchar(100) not null";
         sql = sql + ", req_sum int not null default 0";
         sql = sql + ", req_cnt int not null default 0";
         sql = sql + ", block_sum int not null default 0";
         sql = sql + ", block_cnt int not null default 0";
         sql = sql + ", domain_cnt int not null default 0";
         sql = sql + ", user_cnt int not null default 0";
         sql = sql + ", clt_ip_cnt int not null default 0";
         sql = sql + ", op_cnt int not null default 0";
         sql = sql + ", chart1 varchar(1000)";
         sql = sql + ", chart2 varchar(1000)";
         sql = sql + ");";
         sql = sql + "create index if not exists idx_report_cache on report_cache(kw);";
         sql = sql + "create table if not exists request_count_1m_op(";
         sql = sql + "id int not null primary key auto_increment";
         sql = sql + ", op_id int not null";
         sql = sql + ", ctime varchar(12) not null";
         sql = sql + ", req_sum int not null default 0";
         sql = sql + ", req_cnt int not null default 0";
         sql = sql + ", block_sum int not null default 0";
         sql = sql + ", block_cnt int not null default 0";
         sql = sql + ");";
         sql = sql + "create index if not exists idx_request_count_1m_op on request_count_1m_op(ctime);";
         sql = sql + "create table if not exists request_count_1h_op(";
         sql = sql + "id int not null primary key auto_increment";
         sql = sql + ", op_id int not null";
         sql = sql + ", ctime varchar(10) not null";
         sql = sql + ", req_sum int not null default 0";
         sql = sql + ", req_cnt int not null default 0";
         sql = sql + ", block_sum int not null default 0";
         sql = sql + ", block_cnt int not null default 0";
         sql = sql + ");";
         sql = sql + "create index if not exists idx_request_count_1h_op on request_count_1h_op(ctime);";
         sql = sql + "create table if not exists request_count_1d_op(";
         sql = sql + "id int not null primary key auto_increment";
         sql = sql + ", op_id int not null";
         sql = sql + ", ctime varchar(8) not null";
         sql = sql + ", req_sum int not null default 0";
         sql = sql + ", req_cnt int not null default 0";
         sql = sql + ", block_sum int not null default 0";
         sql = sql + ", block_cnt int not null default 0";
         sql = sql + ");";
         sql = sql + "create index if not exists idx_request_count_1d_op on request_count_1d_op(ctime);";
         if (!conn.execute(sql)) {
            conn.close();
            return false;
         } else {
            conn.close();
            return setVersion(version);
         }
      }
   }

   /**
    * Drops ctime from all seven traffic dictionary tables. Each drop uses if exists, so tables
    * already without ctime are left unchanged.
    */
   public static boolean upgradeTo271(Logger logger) {
      int version = 271;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("traffic");
      if (conn == null) {
         return false;
      } else {
         String sql = "alter table log_domain drop column if exists ctime;";
         sql = sql + "alter table log_clt_ip drop column if exists ctime;";
         sql = sql + "alter table log_user drop column if exists ctime;";
         sql = sql + "alter table log_policy drop column if exists ctime;";
         sql = sql + "alter table log_category drop column if exists ctime;";
         sql = sql + "alter table log_operator drop column if exists ctime;";
         sql = sql + "alter table log_detail drop column if exists ctime;";
         if (!conn.execute(sql)) {
            conn.close();
            return false;
         } else {
            conn.close();
            return setVersion(version);
         }
      }
   }

   /**
    * Sends the same seven drops as step 271; because each uses if exists, a database that ran 271
    * sees no change here.
    */
   public static boolean upgradeTo272(Logger logger) {
      int version = 272;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("traffic");
      if (conn == null) {
         return false;
      } else {
         String sql = "alter table log_domain drop column if exists ctime;";
         sql = sql + "alter table log_clt_ip drop column if exists ctime;";
         sql = sql + "alter table log_user drop column if exists ctime;";
         sql = sql + "alter table log_policy drop column if exists ctime;";
         sql = sql + "alter table log_category drop column if exists ctime;";
         sql = sql + "alter table log_operator drop column if exists ctime;";
         sql = sql + "alter table log_detail drop column if exists ctime;";
         if (!conn.execute(sql)) {
            conn.close();
            return false;
         } else {
            conn.close();
            return setVersion(version);
         }
      }
   }

   public static boolean upgradeTo273(Logger logger) {
      int version = 273;
      logger.info("DUuDCT, updating to " + version);
      return setVersion(version);
   }

   public static boolean upgradeTo275(Logger logger) {
      int version = 275;
      logger.info("DUuDCT, updating to " + version);
      return setVersion(version);
   }

   public static boolean upgradeTo276(Logger logger) {
      int version = 276;
      logger.info("DUuDCT, updating to " + version);
      return setVersion(version);
   }

   /**
    * Renames the table named cache in the cache database. There is no existence check, so the
    * table must still carry its old name.
    */
   public static boolean upgradeTo278(Logger logger) {
      int version = 278;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("cache");
      String sql = "alter table cache rename to komodia;";
      if (!conn.execute(sql)) {
         conn.close();
         return false;
      } else {
         conn.close();
         return setVersion(version);
      }
   }

   public static boolean upgradeTo279(Logger logger) {
      int version = 279;
      logger.info("DUuDCT, updating to " + version);
      return setVersion(version);
   }

   /**
    * Creates recat with its ctime index if absent and adds an index on category_domain(domain).
    * recat here has no score column; step 403 adds it.
    */
   public static boolean upgradeTo280(Logger logger) {
      int version = 280;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      if (conn == null) {
         return false;
      } else {
         String sql = "create table if not exists recat(";
         sql = sql + "id int not null primary key auto_increment";
         sql = sql + ", ctime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm')";
         sql = sql + ", domain varchar(255) not null";
         sql = sql + ", category_id int not null";
         sql = sql + ", category_name varchar(255) not null";
         sql = sql + ", blacklist_type int not null default 1";
         sql = sql + ");";
         sql = sql + "create index idx_recat on recat(ctime);";
         if (!conn.execute(sql)) {
            conn.close();
            return false;
         } else {
            sql = "create index if not exists idx_category_domain2 on category_domain(domain);";
            if (!conn.execute(sql)) {
               conn.close();
               return false;
            } else {
               conn.close();
               return setVersion(version);
            }
         }
      }
   }

   public static boolean upgradeTo281(Logger logger) {
      int version = 281;
      logger.info("DUuDCT, updating to " + version);
      return setVersion(version);
   }

   public static boolean upgradeTo282(Logger logger) {
      int version = 282;
      logger.info("DUuDCT, updating to " + version);
      return setVersion(version);
   }

   /**
    * Sends step 240's widening of user_ip.start_ip to 255 characters again.
    */
   public static boolean upgradeTo283(Logger logger) {
      int version = 283;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      String sql = "alter table user_ip alter column start_ip varchar(255);";
      if (!conn.execute(sql)) {
         conn.close();
         return false;
      } else {
         conn.close();
         return setVersion(version);
      }
   }

   /**
    * Widens the block_page columns and operator.block_page to 100000 characters in config and then
    * in local, in the same order and with the same partial-failure behaviour as step 250.
    */
   public static boolean upgradeTo284(Logger logger) {
      int version = 284;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      String sql = "alter table block_page alter column block_page varchar(100000);";
      sql = sql + "alter table block_page alter column login_page varchar(100000);";
      sql = sql + "alter table block_page alter column welcome_page varchar(100000);";
      if (!conn.execute(sql)) {
         conn.close();
         return false;
      } else {
         sql = "alter table operator alter column block_page varchar(100000);";
         if (!conn.execute(sql)) {
            conn.close();
            return false;
         } else {
            conn.close();
            conn = DbPool.openDirect("local");
            sql = "alter table block_page alter column block_page varchar(100000);";
            sql = sql + "alter table block_page alter column login_page varchar(100000);";
            sql = sql + "alter table block_page alter column welcome_page varchar(100000);";
            if (!conn.execute(sql)) {
               conn.close();
               return false;
            } else {
               sql = "alter table operator alter column block_page varchar(100000);";
               if (!conn.execute(sql)) {
                  conn.close();
                  return false;
               } else {
                  conn.close();
                  return setVersion(version);
               }
            }
         }
      }
   }

   public static boolean upgradeTo285(Logger logger) {
      int version = 285;
      logger.info("DUuDCT, updating to " + version);
      return setVersion(version);
   }

   public static boolean upgradeTo286(Logger logger) {
      int version = 286;
      logger.info("DUuDCT, updating to " + version);
      return setVersion(version);
   }

   /**
    * Replaces allowed_ip with allowed_ip_new: the old table is dropped first to free the name, and
    * allowed_ip_new is renamed when information_schema shows it. If allowed_ip_new is absent the
    * step still succeeds and leaves no allowed_ip table.
    */
   public static boolean upgradeTo287(Logger logger) {
      int version = 287;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      Throwable failure = null;

      try {
         if (!conn.execute("drop table if exists allowed_ip")) {
            return false;
         }

         if (conn.queryInt("select count(*) from information_schema.tables where table_name = 'ALLOWED_IP_NEW';") > 0) {
            String sql = "alter table allowed_ip_new rename to allowed_ip;";
            if (!conn.execute(sql)) {
               return false;
            }
         }
      } catch (Throwable thrown) {
         // The throwable is recorded before it is rethrown, so the finally block knows an
         // exception is in flight and can attach a close error to it.
         failure = thrown;
         throw thrown;
      } finally {
         // The connection is closed on every exit. After a throw, a close error is added to the
         // original exception as suppressed, so the first cause is what propagates; after a normal
         // return or a false result, close runs directly and any error it throws propagates.
         if (conn != null) {
            if (failure != null) {
               try {
                  conn.close();
               } catch (Throwable closeError) {
                  failure.addSuppressed(closeError);
               }
            } else {
               conn.close();
            }
         }

      }

      return setVersion(version);
   }

   /**
    * Creates the classifier ruleset, its single-row setup table and category_jahas, each only if
    * absent, then reloads the shared updater after the connection is closed. Closing follows the
    * same try and finally pattern as step 287.
    */
   public static boolean upgradeTo302(Logger logger) {
      int version = 302;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      Throwable failure = null;

      try {
         String sql = "create table if not exists classifier_ruleset(";
         sql = sql + "id int not null primary key auto_increment";
         sql = sql + ", target varchar(1) not null default 'A'";
         sql = sql + ", keyword varchar(255) not null";
         sql = sql + ", points int not null default 0";
         sql = sql + ", hits int not null default 0";
         sql = sql + ", category_id int not null default 0";
         sql = sql + ");";
         sql = sql + "create index if not exists idx_classifier_ruleset on classifier_ruleset(target,keyword);";
         if (!conn.execute(sql)) {
            return false;
         }

         sql = "create table if not exists classifier_setup(";
         sql = sql + "dns_test_timeout int not null default 3";
         sql = sql + ", http_conn_timeout int not null default 3";
         sql = sql + ", http_read_timeout int not null default 3";
         sql = sql + ", classified_retention_days int not null default 14";
         sql = sql + ", disable_domain_pattern_dic varchar(5) not null default 'FALSE'";
         sql = sql + ", disable_classification varchar(5) not null default 'FALSE'";
         sql = sql + ");";
         // Inserting only http_conn_timeout creates the settings row with every other column at
         // its default, unless a rerun finds the row there.
         sql = sql + "insert into classifier_setup(http_conn_timeout) select 3 where not exists(select * from classifier_setup);";
         if (!conn.execute(sql)) {
            return false;
         }

         // category_jahas takes explicit ids, the same shape createConfigDb builds.
         sql = "create table if not exists category_jahas(";
         sql = sql + "id int not null primary key";
         sql = sql + ", name varchar(64) not null";
         sql = sql + ", description varchar(500)";
         sql = sql + ");";
         if (!conn.execute(sql)) {
            return false;
         }
      } catch (Throwable thrown) {
         failure = thrown;
         throw thrown;
      } finally {
         if (conn != null) {
            if (failure != null) {
               try {
                  conn.close();
               } catch (Throwable closeError) {
                  failure.addSuppressed(closeError);
               }
            } else {
               conn.close();
            }
         }

      }

      // The reload runs only when all three batches succeeded, since every failure returned inside
      // the try.
      reloader.reload();
      return setVersion(version);
   }

    // index 304 -----------------------------------------------
    // netsweeper table on the cache db
    public static boolean createNetsweeperTable(Logger log) {
        int currVersion = 304;
        log.info("DUuDCT, updating to " + currVersion);
        // Works in the cache database, not komcache. try-with-resources closes the connection on
        // every exit, including the early return of false.
        try(DbConnection conn = DbPool.openDirect("cache")) {
            String sql = """
                    create table if not exists netsweeper(id int not null primary key auto_increment, domain varchar(255) not null, category varchar(255) not null, mtime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm'));
                    create index if not exists idx_netsweeper on netsweeper(domain);
                    create index if not exists idx_netsweeper2 on netsweeper(mtime);
                    """;
            if (!conn.execute(sql))
                return false;
        }
        return setVersion(currVersion);
    }

    // index 305 -----------------------------------------------
    // operator alert category
    public static boolean addOperatorAlertCategory(Logger log) {
        int currVersion = 305;
        log.info("DUuDCT, updating to " + currVersion);
        // alert_category reaches existing operator rows with the default 'ALL'.
        try(DbConnection conn = DbPool.openDirect("config")) {
            String sql = """
                    alter table operator add column if not exists alert_category varchar(500) not null default 'ALL'
                    """;
            if (!conn.execute(sql))
                return false;
        }
        return setVersion(currVersion);
    }

    // index 306 -----------------------------------------------
    // adds block time start and end time columns
    public static boolean addPolicyBlockTimeColumns(Logger log) {
        int currVersion = 306;
        log.info("DUuDCT, updating to " + currVersion);
        try(DbConnection conn = DbPool.openDirect("config")) {
            // Both columns default to '0000' and, unlike most flags here, allow null.
            String sql = """
                    alter table policy add column if not exists bt_stime varchar(4) default '0000';
                    alter table policy add column if not exists bt_etime varchar(4) default '0000';
                    """;
            if (!conn.execute(sql))
                return false;
        }
        return setVersion(currVersion);
    }

    // index 307 -----------------------------------------------
    // adds update count and disable_auto_update columns
    public static boolean addClassifierUpdateColumns(Logger log) {
        int currVersion = 307;
        log.info("DUuDCT, updating to " + currVersion);
        // The ruleset column and the setup flag are added in separate calls, and a rerun after a
        // failure passes over an already added column through if not exists.
        try(DbConnection conn = DbPool.openDirect("config")) {

            String sql = "alter table classifier_ruleset add column if not exists update_count int not null default 0";
            if (!conn.execute(sql))
                return false;

            sql = "alter table classifier_setup add column if not exists disable_auto_update varchar(5) not null default 'FALSE'";
            if (!conn.execute(sql))
                return false;
        }
        return setVersion(currVersion);
    }

    // index 309 -----------------------------------------------
    // version bump only
    public static boolean bumpVersion309(Logger log) {
        int currVersion = 309;
        log.info("DUuDCT, updating to " + currVersion);
        return setVersion(currVersion);
    }

    // index 310 -----------------------------------------------
    // zone file and dns setup tables
    public static boolean createZoneAndDnsSchema(Logger log) {
        int currVersion = 310;
        log.info("DUuDCT, updating to " + currVersion);
        // Creates zone_file and dns_setup in the config database. dns_setup's rows are copied from
        // config's fw_dns1 to fw_dns3, fw_timeout, clt_cache_ttl and max_cache_size, one row per
        // config row, so those config columns must exist when this step runs.
        try(DbConnection conn = DbPool.openDirect("config")) {
            // create zone table
            String sql = """
                create table if not exists zone_file(id int not null primary key auto_increment, domain varchar(255), zone varchar(20000), public_service varchar(5) not null default 'TRUE', description varchar(100));
            """;
            if (!conn.execute(sql))
                return false;
            // create dns setup table
            sql = """
                create table if not exists dns_setup(upstream_dns1 varchar(15) not null default '8.8.8.8', upstream_dns2 varchar(15) not null default '8.8.4.4', upstream_dns3 varchar(15), upstream_timeout int not null default 6, clt_cache_ttl int not null default 60, resp_cache_size int not null default 200000);
                insert into dns_setup(upstream_dns1, upstream_dns2, upstream_dns3, upstream_timeout, clt_cache_ttl, resp_cache_size) select fw_dns1, fw_dns2, fw_dns3, fw_timeout, clt_cache_ttl, max_cache_size from config
            """;
            if (!conn.execute(sql))
                return false;
        }
        return setVersion(currVersion);
    }

    // index 311 -----------------------------------------------
    // dynamic dns columns and tables
    public static boolean addDynamicDnsSchema(Logger log) {
        int currVersion = 311;
        log.info("DUuDCT, updating to " + currVersion);
        try(DbConnection conn = DbPool.openDirect("config")) {
            // alter dns_setup table
            String sql = "alter table dns_setup add column if not exists dynamic_dns_domain varchar(255);";
            // Three dynamic DNS settings go onto dns_setup; step 4312 drops them again along with
            // clt_cache_ttl.
            sql += "alter table dns_setup add column if not exists dynamic_dns_ttl int not null default 60;";
            sql += "alter table dns_setup add column if not exists enable_dynamic_dns varchar(5) not null default 'FALSE';";
            if (!conn.execute(sql))
                return false;

            // create dynamic_domain table
            sql = """
                create table if not exists dynamic_domain(id int not null primary key auto_increment, domain varchar(255) not null, op_name varchar(64) not null, ip varchar(15) not null, mtime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm'));
                create index if not exists idx_dynamic_domain on dynamic_domain(domain);
            """;
            if (!conn.execute(sql))
                return false;

            // zone_file statement is built but not executed
            sql = "alter table zone_file modify column public_service varchar(5) not null default 'TRUE';";
        }
        // The ddns table goes into the traffic database on a second connection, opened after the
        // config one closes.
        try(DbConnection connT = DbPool.openDirect("traffic")) {
            // create ddns table
            String sql = """
                create table if not exists ddns(id int not null primary key auto_increment, op_id int not null, ctime varchar(12) not null, domain_id int not null, clt_ip_id int not null, cnt int not null default 0);
                create index if not exists idx_ddns on ddns(ctime);
            """;
            if (!connT.execute(sql))
                return false;

            // log_operator_stats statement is built but not executed
            sql = "alter table log_operator_stats add column if not exists ddns_cnt int not null default 0;";
        }
        return setVersion(currVersion);
    }

    // index 314 -----------------------------------------------
    // adds ddns_cnt column
    public static boolean addDdnsCountColumn(Logger log) {
        int currVersion = 314;
        log.info("DUuDCT, updating to " + currVersion);
        // Adds ddns_cnt to log_operator_stats in traffic; the if not exists guard leaves a
        // database that already has the column unchanged.
        try(DbConnection connT = DbPool.openDirect("traffic")) {
            String sql = "alter table log_operator_stats add column if not exists ddns_cnt int not null default 0;";
            if (!connT.execute(sql))
                return false;
        }
        return setVersion(currVersion);
    }

    // index 317 -----------------------------------------------
    // adds repository_url on classifier_setup, renames disable_auto_update to enable_auto_update
    public static boolean updateClassifierRepositoryColumns(Logger log) {
        int currVersion = 317;
        log.info("DUuDCT, updating to " + currVersion);
        try(DbConnection conn = DbPool.openDirect("config")) {
            String sql = "alter table classifier_setup add column if not exists repository_url varchar(1000)";
            if (!conn.execute(sql))
                return false;

            // The rename expects disable_auto_update to exist, as added in step 307. It runs after
            // the guarded add of repository_url, so the add is applied first. The stored flag is
            // flipped with the rename, so an update left on stays on.
            sql = "alter table classifier_setup alter column disable_auto_update rename to enable_auto_update;";
            // Example of the flip: a row holding 'TRUE' becomes 'FALSE', while 'FALSE' and null
            // both become 'TRUE', because anything not equal to 'TRUE' falls through to the else
            // branch.
            sql += "update classifier_setup set enable_auto_update = case enable_auto_update when 'TRUE' then 'FALSE' else 'TRUE' end;";
            if (!conn.execute(sql))
                return false;
        }
        return setVersion(currVersion);
    }

    // index 318 -----------------------------------------------
    // version bump only
    public static boolean bumpVersion318(Logger log) {
        int currVersion = 318;
        log.info("DUuDCT, updating to " + currVersion);
        return setVersion(currVersion);
    }

    // index 319 -----------------------------------------------
    // version bump only
    public static boolean bumpVersion319(Logger log) {
        int currVersion = 319;
        log.info("DUuDCT, updating to " + currVersion);
        return setVersion(currVersion);
    }

    // index 320 -----------------------------------------------
    // adds keep_html_text column and body_text column
    public static boolean addHtmlTextColumns(Logger log) {
        int currVersion = 320;
        log.info("DUuDCT, updating to " + currVersion);
        String sql;
        // Each database change has its own try-with-resources and catch. An exception is logged
        // and turned into false, and the jahaslist change runs only if the config one succeeded.
        try (DbConnection conn = DbPool.openDirect("config")) {
            sql = "alter table classifier_setup add column if not exists keep_html_text varchar(5) not null default 'FALSE'";
            if (!conn.execute(sql))
                return false;
        } catch (Exception e) {
            log.error(e.toString());
            return false;
        }
        try (DbConnection conn = DbPool.openDirect("jahaslist")) {
            sql = "alter table domain_classified add column if not exists body_text varchar(4000)";
            if (!conn.execute(sql))
                return false;
        } catch (Exception e) {
            log.error(e.toString());
            return false;
        }
        return setVersion(currVersion);
    }

    // index 330 -----------------------------------------------
    // version bump only
    public static boolean bumpVersion330(Logger log) {
        int currVersion = 330;
        log.info("DUuDCT, updating to " + currVersion);
        return setVersion(currVersion);
    }

    // index 331 -----------------------------------------------
    // version bump only
    public static boolean bumpVersion331(Logger log) {
        int currVersion = 331;
        log.info("DUuDCT, updating to " + currVersion);
        return setVersion(currVersion);
    }

    // index 334 -----------------------------------------------
    // version bump only
    public static boolean bumpVersion334(Logger log) {
        int currVersion = 334;
        log.info("DUuDCT, updating to " + currVersion);
        return setVersion(currVersion);
    }

    // index 340 -----------------------------------------------
    // version bump only
    public static boolean bumpVersion340(Logger log) {
        int currVersion = 340;
        log.info("DUuDCT, updating to " + currVersion);
        return setVersion(currVersion);
    }

    // index 341 -----------------------------------------------
    // version bump only
    public static boolean bumpVersion341(Logger log) {
        int currVersion = 341;
        log.info("DUuDCT, updating to " + currVersion);
        return setVersion(currVersion);
    }

    // index 342 -----------------------------------------------
    // create admin table on local db, move admin_pw
    public static boolean createAdminAccount(Logger log) {
        int currVersion = 342;
        log.info("DUuDCT, updating to " + currVersion);
        // Works on the local database: creates admin if absent and inserts a default row, then
        // copies the account from config. The insert has no existence guard, so each run adds one
        // more row to local admin.
        try (DbConnection conn = DbPool.openDirect("local")) {
            String sql = """
                create table if not exists admin(name varchar(64) not null default 'admin', admin_pw varchar(40) not null default 'd033e22ae348aeb5660fc2140aec35850c4da997');
                insert into admin(name) values('admin');
            """;
            if (!conn.execute(sql))
                return false;

            sql = "select * from admin";
            // The config connection and the result set are opened together and both closed at the
            // end of this block, before the local connection.
            try (DbConnection connT = DbPool.openDirect("config"); DbResultSet rs = connT.query(sql)) {
                String name = rs.getString("name");
                String adminPw = rs.getString("admin_pw");

                // The update has no where clause and binds name and admin_pw as parameters, so
                // every row of local admin ends up with config's account.
                sql = "update admin set name = ?, admin_pw = ?";
                if (!conn.execute(sql, new Object[]{name, adminPw}))
                    return false;
            }
        } catch (Exception e) {
            log.error(e.toString());
            return false;
        }
        return setVersion(currVersion);
    }

    // index 343 ---------------------------------------------------
    // proxy bypass
    public static boolean addProxyBypassColumn(Logger log) {
        int currVersion = 343;
        log.info("DUuDCT, updating to " + currVersion);
        // This step opens and closes the connection by hand; a failed alter closes it before
        // returning false.
        DbConnection conn = DbPool.openDirect("config");
        String sql = "alter table policy_proxy add column if not exists ie_proxy_bypass varchar(1000)";
        if (!conn.execute(sql)) {
            conn.close();
            return false;
        }
        conn.close();

        return setVersion(currVersion);
    }

    // index 344 ---------------------------------------------------
    // proxy cache ttl
    public static boolean addProxyCacheTtlColumn(Logger log) {
        int currVersion = 344;
        log.info("DUuDCT, updating to " + currVersion);
        // cache_ttl reaches existing policy_proxy rows with its default of 60.
        try (DbConnection conn = DbPool.openDirect("config")) {
            String sql = "alter table policy_proxy add column if not exists cache_ttl int not null default 60";
            if (!conn.execute(sql))
                return false;
        } catch (Exception e) {
            log.error(e.toString());
            return false;
        }
        return setVersion(currVersion);
    }

    // index 345 ---------------------------------------------------
    // disable default classifier repository
    public static boolean addDisableDefaultRepositoryColumn(Logger log) {
        int currVersion = 345;
        log.info("DUuDCT, updating to " + currVersion);
        try (DbConnection conn = DbPool.openDirect("config")) {
            String sql = "alter table classifier_setup add column if not exists disable_default_repository varchar(5) not null default 'FALSE'";
            if (!conn.execute(sql))
                return false;
        } catch (Exception e) {
            log.error(e.toString());
            return false;
        }
        return setVersion(currVersion);
    }

    // index 346 ---------------------------------------------------
    // config db migration
    public static boolean migrateConfigColumns(Logger log) {
        int currVersion = 346;
        log.info("DUuDCT, updating to " + currVersion);
        // Reshapes config columns in four checked batches: syslog_port is dropped and added back,
        // from_each_node and ipv6_block_redi_ip are added, and a list of old columns, including
        // the SMTP settings step 200 copied into alert, is dropped.
        try (DbConnection conn = DbPool.openDirect("config")) {
            // syslog_port
            String sql = """
                    alter table config drop column if exists syslog_port;
                    """;
            // Dropping syslog_port and adding it back resets every stored port to the new default
            // 514. Example: a config row holding 601 reads 514 after this step.
            if (!conn.execute(sql))
                return false;

            sql = """
                alter table config add column if not exists from_each_node varchar(5) not null default 'FALSE';
                alter table config add column if not exists syslog_port int not null default 514;
            """;
            if (!conn.execute(sql))
                return false;

            // ipv6_block_redi_ip
            sql = """
                    alter table config add column if not exists ipv6_block_redi_ip varchar(100);
                    """;
            if (!conn.execute(sql)) {
                conn.close();
                return false;
            }

            // drop unused columns
            sql = "alter table config drop column if exists alert_interval;";
            sql += "alter table config drop column if exists block_domain;";
            sql += "alter table config drop column if exists base_domain;";
            sql += "alter table config drop column if exists msg_cnt;";
            sql += "alter table config drop column if exists popup_cnt;";
            sql += "alter table config drop column if exists safe_search;";
            sql += "alter table config drop column if exists use_malware_def;";
            sql += "alter table config drop column if exists admin_key;";
            sql += "alter table config drop column if exists smtp_host;";
            sql += "alter table config drop column if exists smtp_port;";
            sql += "alter table config drop column if exists smtp_ssl;";
            sql += "alter table config drop column if exists smtp_user;";
            sql += "alter table config drop column if exists smtp_passwd;";
            sql += "alter table config drop column if exists auto_backup;";
            sql += "alter table config drop column if exists allowed_ip_only;";
            sql += "alter table config drop column if exists use_phishtank;";
            sql += "alter table config drop column if exists async_dns_query;";
            sql += "alter table config drop column if exists block_ipv6;";
            sql += "alter table config drop column if exists email_alert;";
            // All nineteen drops use if exists, so columns that are already gone do not fail the
            // batch.
            if (!conn.execute(sql))
                return false;
        } catch (Exception e) {
            log.error(e.toString());
            return false;
        }
        return setVersion(currVersion);
    }

    // index 347 ---------------------------------------------------
    // version bump only
    public static boolean bumpVersion347(Logger log) {
        int currVersion = 347;
        log.info("DUuDCT, updating to " + currVersion);
        return setVersion(currVersion);
    }

    // 348
    public static boolean addSafeModeColumn(Logger logger) {

        int VERSION = 348;
        logger.info("DUuDCT, updating to " + VERSION);

        // safe_mode is added at 0 for every policy, then policies whose safe_search is 'TRUE' get
        // 2. Example: safe_search 'TRUE' ends with safe_mode 2, while 'FALSE' or null keeps 0. The
        // update relies on safe_search, which step 242 added.
        String sql0="alter table policy add column if not exists safe_mode int not null default 0";
        String sql1="update policy set safe_mode = 2 where safe_search = 'TRUE'";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql0))return false;
            if(!conn.execute(sql1))return false;

        }catch (Exception ex){
            logger.error(ex.toString());
            return false;
        }
        return setVersion(VERSION);
    }

    // 349
    public static boolean remapCategoryIds(Logger logger){
        int VERSION = 349;
        logger.info("DUuDCT, updating to " + VERSION);

        // Each of the four updates moves one old category id to a new one: 56 to 5, 38 to 13, 30
        // to 35 and 24 to 53. No new id is also an old one, so the updates give the same result in
        // any order, and a rerun finds no rows left under the old ids.
        String sql0="update category_domain set category_id = 5 where category_id = 56;\n"
                + "update category_domain set category_id = 13 where category_id = 38;\n"
                + "update category_domain set category_id = 35 where category_id = 30;\n"
                + "update category_domain set category_id = 53 where category_id = 24;";

        String sql1="update classifier_ruleset set category_id = 5 where category_id = 56;\n"
                + "update classifier_ruleset set category_id = 13 where category_id = 38;\n"
                + "update classifier_ruleset set category_id = 35 where category_id = 30;\n"
                + "update classifier_ruleset set category_id = 53 where category_id = 24;";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql0))return false;
            if(!conn.execute(sql1))return false;

        }catch (Exception ex){
            logger.error(ex.toString());
            return false;
        }

        // The same mapping is applied to domain_classified's integer ids in the jahaslist
        // database, which runs only after the config half succeeded.
        String sql2="update domain_classified set category_id = 5 where category_id = 56;\n"
                + "update domain_classified set category_id = 13 where category_id = 38;\n"
                + "update domain_classified set category_id = 35 where category_id = 30;\n"
                + "update domain_classified set category_id = 53 where category_id = 24;";

        // domain_jahas keeps categories as strings, so the same mapping is written with quoted
        // values; a row holding '30' becomes '35'.
        String sql3="update domain_jahas set category = '5' where category = '56';\n"
                + "update domain_jahas set category = '13' where category = '38';\n"
                + "update domain_jahas set category = '35' where category = '30';\n"
                + "update domain_jahas set category = '53' where category = '24';";

        try(DbConnection jahasConn = DbPool.openDirect("jahaslist")) {

            if(!jahasConn.execute(sql2)) return false;
            if(!jahasConn.execute(sql3)) return false;

        }catch (Exception ex){
            logger.error(ex.toString());
            return false;
        }
        return setVersion(VERSION);
    }

    // 401
    public static boolean upgradeTo401(Logger logger) {
        int VERSION = 401;
        logger.info("DUuDCT, updating to " + VERSION);
        return setVersion(VERSION);
    }

    // 402
    public static boolean migrateBlockPageLoginActionFlag(Logger logger) {
        int VERSION = 402;
        logger.info("DUuDCT, updating to " + VERSION);

        // Renames the action_flag token to actionFlag in the global login page and then in every
        // operator's login page, writing each page back through its DAO. The global page is read
        // and written outside the try, so an exception there is not caught by this method.
        BlockPageDao dao = new BlockPageDao();
        BlockPageData blockPage = dao.selectOne();
        // replaceAll takes a regular expression, but action_flag contains no metacharacters, so it
        // matches the literal text and replaces every occurrence. Example: 'name=action_flag'
        // becomes 'name=actionFlag'.
        blockPage.loginPage = blockPage.loginPage.replaceAll("action_flag", "actionFlag");
        dao.update(blockPage);

        String sql="select id from operator";

        try(DbConnection conn = DbPool.openDirect("config")) {

            try(DbResultSet rs = conn.query(sql)) {

                // Each operator id gets its own OpBlockPageDao, and pages are read and written one
                // at a time while the id result set stays open.
                while (rs.next()) {
                    int id = rs.getInt("id");

                    OpBlockPageDao opDao = new OpBlockPageDao(id);
                    BlockPageData opBlockPage = opDao.selectOne();
                    opBlockPage.loginPage = opBlockPage.loginPage.replaceAll("action_flag", "actionFlag");
                    opDao.update(opBlockPage);
                }
            }
        }catch (Exception ex){
            logger.error(ex.toString());
            return false;
        }
        return setVersion(VERSION);
    }

    // 403
    public static boolean addRecatScoreColumn(Logger logger){
        int VERSION = 403;
        logger.info("DUuDCT, updating to " + VERSION);

        // score reaches existing recat rows at 0, the same default createConfigDb uses.
        String sql="alter table recat add column if not exists score int not null default 0";
        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql))return false;

        }catch (Exception ex){
            logger.error(ex.toString());
            return false;
        }
        return setVersion(VERSION);
    }

    // 404
    public static boolean upgradeTo404(Logger logger) {
        int VERSION = 404;
        logger.info("DUuDCT, updating to " + VERSION);
        return setVersion(VERSION);
    }

    // 405
    public static boolean upgradeTo405(Logger logger) {
        int VERSION = 405;
        logger.info("DUuDCT, updating to " + VERSION);
        return setVersion(VERSION);
    }

    // 406
    public static boolean addDropPacketColumns(Logger logger) {
        int VERSION = 406;
        logger.info("DUuDCT, updating to " + VERSION);

        // Both whitelist tables get drop_packet at 'FALSE' in one batch.
        String sql="alter table whitelist add column if not exists drop_packet varchar(5) not null default 'FALSE';"
                + "alter table whitelist_kw add column if not exists drop_packet varchar(5) not null default 'FALSE';";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql))return false;

        }catch (Exception ex){
            logger.error(ex.toString());
            return false;
        }
        return setVersion(VERSION);
    }

    // 407
    public static boolean upgradeTo407(Logger logger) {
        int VERSION = 407;
        logger.info("DUuDCT, updating to " + VERSION);
        return setVersion(VERSION);
    }

    // 408
    public static boolean addDnsSetupAndBodyTextColumns(Logger logger) {
        int VERSION = 408;
        logger.info("DUuDCT, updating to " + VERSION);

        // sql0 and sql1 go to config and sql2 to jahaslist. The config block has no catch, so an
        // exception there reaches the caller instead of being logged.
        String sql0 = "alter table dns_setup add column if not exists drop_hostname_without_domain varchar(5) not null default 'FALSE';"
                + "alter table dns_setup add column if not exists drop_ptr_for_private_ip varchar(5) not null default 'FALSE';";
        String sql1 = "alter table policy add column if not exists safe_mode_without_youtube varchar(5) not null default 'FALSE'";
        String sql2 = "alter table domain_classified add column if not exists body_text varchar(4000)";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql0))return false;
            if(!conn.execute(sql1))return false;
        }

        try(DbConnection jahasConn = DbPool.openDirect("jahaslist")) {

            if(!jahasConn.execute(sql2))return false;

        }catch (Exception ex){
            logger.error(ex.toString());
            return false;
        }
        return setVersion(VERSION);
    }

    // 409
    public static boolean widenBlockPageColumns(Logger logger) {
        int VERSION = 409;
        logger.info("DUuDCT, updating to " + VERSION);

        // minimal_responses is added through a try-with-resources connection; the block_page
        // widening then uses a separately opened connection that is closed by hand.
        String sql0 = "alter table dns_setup add column if not exists minimal_responses varchar(5) not null default 'FALSE';";

        // Wide html pages
        String sql1 = "alter table block_page alter column block_page varchar(1000000);"
                + "alter table block_page alter column login_page varchar(1000000);"
                + "alter table block_page alter column welcome_page varchar(1000000);";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql0))return false;
        }

        // Widens config's three block_page columns to 1000000 characters.
        DbConnection conn = DbPool.openDirect("config");

        if(!conn.execute(sql1)) {
            conn.close();
            return false;
        }

        conn.close();
        return setVersion(VERSION);
    }

    // 410
    public static boolean addPersistentCacheColumns(Logger logger){
        int VERSION = 410;
        logger.info("DUuDCT, updating to " + VERSION);

        // use_persistent_cache defaults to 'TRUE'; the ipv6_block_redi_ip add changes nothing
        // where step 346 already added it.
        String sql0="alter table dns_setup add column if not exists use_persistent_cache"
                + " varchar(5) not null default 'TRUE';";

        String sql1="alter table config add column if not exists ipv6_block_redi_ip"
                + " varchar(100);";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql0))return false;
            if(!conn.execute(sql1))return false;
        }
        return setVersion(VERSION);
    }

    // 411
    public static boolean truncatePstCache(Logger logger){
        int VERSION = 411;
        logger.info("DUuDCT, updating to " + VERSION);

        String sql0="select count(*) from information_schema.tables where table_name = 'PST_CACHE'";
        // pst_cache is truncated only when information_schema shows it; with no such table the
        // step just records the version. Step 4280 later drops it.
        String sql1="truncate table pst_cache";

        try(DbConnection conn = DbPool.openDirect("pstcache")) {

            if(conn.queryInt(sql0)>0){
                if(!conn.execute(sql1))return false;
            }
        }
        return setVersion(VERSION);
    }

    // 412
    public static boolean enableKeepHtmlText(Logger logger){
        int VERSION = 412;
        logger.info("DUuDCT, updating to " + VERSION);

        // Sets keep_html_text to 'TRUE' in every classifier_setup row, over the 'FALSE' default
        // that step 320 added.
        String sql0="update classifier_setup set keep_html_text = 'TRUE'";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql0))return false;
        }
        return setVersion(VERSION);
    }

    // 413
    public static boolean addNegativeCacheColumn(Logger logger){
        int VERSION = 413;
        logger.info("DUuDCT, updating to " + VERSION);

        String sql0="alter table dns_setup add column if not exists use_negative_cache"
                + " varchar(5) not null default 'FALSE';";

        // use_negative_cache goes to config, while domain_unclass and its index go to jahaslist,
        // each created only if absent.
        String sql1="create table if not exists domain_unclass(domain varchar(255) not null);"
                + "create index if not exists idx_domain_unclass on domain_unclass(domain);";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql0))return false;
        }

        String sql2="select count(*) from domain_jahas";

        try(DbConnection conn = DbPool.openDirect("jahaslist")) {

            if(!conn.execute(sql1))return false;

            // A domain_jahas row count below 1200000 starts a rebuild through the shared updater
            // before the version is written. Example: 1199999 rows rebuilds, 1200000 or more does
            // not. The count is read once and not checked again after the rebuild.
            if(conn.queryInt(sql2)<1200000){
                logger.info("DUuDCT, We found an incomplete Jahaslist DB. We are rebuilding it!");
                reloader.rebuild();
            }
        }
        return setVersion(VERSION);
    }

    // 414
    public static boolean upgradeTo414(Logger logger){
        int VERSION = 414;
        logger.info("DUuDCT, updating to " + VERSION);
        return setVersion(VERSION);
    }

    // 415
    public static boolean importHostingList(Logger logger){
        int VERSION = 415;
        logger.info("DUuDCT, updating to " + VERSION);
        // Imports hosting.txt from AppPaths.jahaslistPath through the DAO. Nothing from the import
        // is checked, so the version is written whatever its outcome.
        JahaslistDao d = new JahaslistDao();
        d.importFile(AppPaths.jahaslistPath + "/hosting.txt");
        return setVersion(VERSION);
    }

    // 416
    public static boolean upgradeTo416(Logger logger) {
        int VERSION = 416;
        logger.info("DUuDCT, updating to " + VERSION);
        return setVersion(VERSION);
    }

    // 417
    public static boolean upgradeTo417(Logger logger) {
        int VERSION = 417;
        logger.info("DUuDCT, updating to " + VERSION);
        return setVersion(VERSION);
    }

    // 419
    public static boolean renameAllowedIpColumns(Logger logger){
        int VERSION = 419;
        logger.info("DUuDCT, updating to " + VERSION);

        // Moves a custom category named 'ad-remove' out of the range below 100 and then renames
        // two allowed_ip columns.
        String sql0="select id from category_custom where name = 'ad-remove'";
        String sql1="select max(id) from category_custom";
        String sql2="update category_domain set category_id = ? where category_id = ?";
        String sql3="update category_custom set id = ? where id = ?";

        String sql4="alter table allowed_ip alter column dns rename to dns_allowed;"
                + "alter table allowed_ip alter column gui rename to gui_allowed;";

        try(DbConnection conn = DbPool.openDirect("config")) {

            // Example: with 'ad-remove' at id 57 and max(id) 120, maxId becomes 121;
            // category_domain rows holding 57 move to 121 and the category row itself gets id 121.
            // An id of 100 or more leaves both tables untouched.
            Integer id = conn.queryInt(sql0);

            if (id < 100) {

                Integer maxId = conn.queryInt(sql1); // get highest custom category id
                maxId++;

                // category_domain is updated before category_custom, so the domain rows move while
                // the old id is still in place; either failure returns false with the version
                // unchanged.
                if (!conn.executeWithParams(sql2, new Object[]{maxId, id})) return false; // update category_domain
                if (!conn.executeWithParams(sql3, new Object[]{maxId, id})) return false; // update category_custom
            }

            // The column renames run whether or not a move happened. gui is renamed again by step
            // 4271, which accepts its absence.
            if(!conn.execute(sql4))return false;
        }
        return setVersion(VERSION);
    }

    // 422
    public static boolean addWhitelistDescriptionColumns(Logger logger){
        int VERSION = 422;
        logger.info("DUuDCT, updating to " + VERSION);

        // Adds description to both whitelist tables; if not exists leaves a table that already has
        // it unchanged.
        String sql="alter table whitelist add if not exists description varchar(100);"
                + "alter table whitelist_kw add if not exists description varchar(100);";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql))return false;
        }
        return setVersion(VERSION);
    }

    // 423
    public static boolean truncatePstCacheTable(Logger logger){
        int VERSION = 423;
        logger.info("DUuDCT, updating to " + VERSION);

        // Sends step 411's conditional truncate of pst_cache again.
        String sql0="select count(*) from information_schema.tables where table_name = 'PST_CACHE'";
        String sql1="truncate table pst_cache";

        try(DbConnection conn = DbPool.openDirect("pstcache")) {

            if(conn.queryInt(sql0)>0){
                if(!conn.execute(sql1))return false;
            }
        }
        return setVersion(VERSION);
    }

    // 424
    public static boolean recreateUserNameIndex(Logger logger){
        int VERSION = 424;
        logger.info("DUuDCT, updating to " + VERSION);

        // idx_user is dropped if present and created again on user(name), so the index ends up
        // non-unique on name whatever it was before.
        String sql="drop index if exists idx_user;"
                + "create index idx_user on user(name);";

        try(DbConnection conn = DbPool.openDirect("config")) {

            if(!conn.execute(sql))return false;
        }
        return setVersion(VERSION);
    }

  /**
   * Adds local-IP tracking to traffic: a local_ip_cnt counter on log_operator_stats and a
   * local_ip_id on log and block, which is then backfilled. The banner goes to standard output
   * before the connection opens.
   */
  public static boolean addLocalIpColumns(Logger logger) {
    int version = 425;
    logger.info("DUuDCT, updating to " + version);

    System.out.println("**********************************************************************");
    System.out.println("We are updating your traffic DB. It may take several minutes depending");
    System.out.println("on your traffic DB size and your system performance!");
    System.out.println("**********************************************************************");

    try (DbConnection db = DbPool.openDirect("traffic")) {
      String sql = "alter table log_operator_stats add column if not exists local_ip_cnt int not null default 0;";
      if (!db.execute(sql)) {
        return false;
      }

      // local_ip_id is added nullable and then set to clt_ip_id on every existing row, so old
      // entries report their client IP as their local IP. Example: a log row with clt_ip_id 17
      // gets local_ip_id 17. block receives the same treatment next.
      sql =
          "alter table log add column if not exists local_ip_id int;" +
          "update log set local_ip_id = clt_ip_id;";
      if (!db.execute(sql)) {
        return false;
      }

      sql =
          "alter table block add column if not exists local_ip_id int;" +
              "update block set local_ip_id = clt_ip_id;";
      if (!db.execute(sql)) {
        return false;
      }
    }

    return setVersion(version);
  }

  public static boolean addClassifierModColumn(Logger logger) {
    int version = 426;
    logger.info("DUuDCT, updating to " + version);

    try (DbConnection db = DbPool.openDirect("config")) {
      String sql = "alter table classifier_setup add column if not exists mod_cnt int not null default 0;";
      if (!db.execute(sql)) {
        return false;
      }
      // Counts classifier_ruleset rows and marks the setup as modified unless the count is exactly
      // 416 or 420. Example: 416 or 420 rows leave mod_cnt at 0; 0, 418 or 500 rows set it to 1.
      int cnt = db.queryInt("select count(*) from classifier_ruleset");
      if ((cnt != 416) && (cnt != 420)) {
        sql = "update classifier_setup set mod_cnt = 1";
        if (!db.execute(sql)) {
          return false;
        }
      }
    }

    return setVersion(version);
  }

  /**
   * Version numbers jump from 426 to 4270 here. upgradeToLatest compares plain integers, so 4270
   * still sorts after every three-digit step.
   */
  public static boolean bumpVersion4270(Logger logger) {
    int version = 4270;
    logger.info("DUuDCT, updating to " + version);
    return setVersion(version);
  }

  /////////
  // update to version 4271

  public static boolean renameAllowedIpGui(Logger logger) {
    int version = 4271;
    logger.info("DUuDCT, updating to " + version);

    try (DbConnection db = DbPool.openDirect("config")) {
      // The rename result is ignored and any exception is logged at info level, so this step
      // always writes 4271; gui may already have been renamed by step 419.
      String sql = "alter table allowed_ip alter column gui rename to gui_allowed;";
      db.execute(sql);
    } catch (Exception ex) {
      logger.info("DbUtil.updateDbConfigTo4271, Bypass gui rename as it doesn't exist.");
    }

    return setVersion(version);
  }

  /////////
  // update to version 4280

  public static boolean createPersistentCacheTable(Logger logger) {
    int version = 4280;
    logger.info("DUuDCT, updating to " + version);

    try (DbConnection db = DbPool.openDirect("pstcache")) {
      // pst_cache is dropped and persistent_cache created in its place with the (domain,
      // query_type) index. answer_arr starts here at 1000 characters and authority_arr as not
      // null; steps 4698 and 4323 change both.
      String sql = "drop table if exists pst_cache";
      if (!db.execute(sql)) {
        return false;
      }

      sql = "create table if not exists persistent_cache(" +
              "domain varchar(255) not null, " +
              "query_type int not null, " +
              "auth_data_flag boolean not null default false, " +
              "ctime int not null default 0, " +
              "mtime int not null default 0, " +
              "rtime int not null default 0, " +
              "answer_arr varchar(1000) not null, " +
              "additional_arr varchar(1000), " +
              "authority_arr varchar(1000) not null, " +
              "hit_cnt int not null default 0, " +
              "negative_rcode int not null default 0);" +
              "create index if not exists idx_persistent_cache on persistent_cache(domain, query_type);";
      if (!db.execute(sql)) {
        return false;
      }
    }

    return setVersion(version);
  }

  /////////
  // update to version 4312

  public static boolean updateDnsCacheTtlColumns(Logger logger) {
    int version = 4312;
    logger.info("DUuDCT, updating to " + version);

    try (DbConnection db = DbPool.openDirect("config")) {
      // add min cache ttl
      String sql =
          "alter table dns_setup add column if not exists min_cache_ttl int not null default 60;" +
          "alter table dns_setup add column if not exists block_cache_ttl int not null default 60;";
      // min_cache_ttl and block_cache_ttl arrive at 60. The second batch drops clt_cache_ttl from
      // step 310 and the three dynamic DNS settings from step 311.
      if (!db.execute(sql)) {
        return false;
      }

      // remove dynamic dns settings
      sql =
          "alter table dns_setup drop column if exists clt_cache_ttl;" +
          "alter table dns_setup drop column if exists dynamic_dns_domain;";
      // All four drops use if exists, so a database without these columns passes the batch.
      sql += "alter table dns_setup drop column if exists dynamic_dns_ttl;";
      sql += "alter table dns_setup drop column if exists enable_dynamic_dns;";
      if (!db.execute(sql)) {
        return false;
      }
    }

    return setVersion(version);
  }

  /////////
  // update to version 4323

  public static boolean alterAuthorityArrNullable(Logger logger) {
    int version = 4323;
    logger.info("DUuDCT, updating to " + version);

    try (DbConnection db = DbPool.openDirect("pstcache")) {
      // alter authority_arr to be nullable
      String sql = "alter table persistent_cache alter column authority_arr varchar(1000) null";
      // authority_arr becomes nullable, so cache rows with no authority data can be stored.
      if (!db.execute(sql)) {
        return false;
      }
    }

    return setVersion(version);
  }

  /////////
  // update to version 4326

  public static boolean createPolicyCxblockTable(Logger logger) {
    int version = 4326;
    logger.info("DUuDCT, updating to " + version);

    try (DbConnection db = DbPool.openDirect("config")) {
      // policy_cxblock is created if absent and then receives one row with enable_filter 'TRUE'
      // and op_id 0; the insert runs even when the table already existed.
      String sql = "create table if not exists policy_cxblock(" +
                   "id int not null primary key auto_increment, " +
                   "op_id int not null default 0, " +
                   "enable_filter varchar(5) not null default 'TRUE', " +
                   "block_ip_host varchar(5) not null default 'FALSE', " +
                   "blocked_keyword varchar(3000), " +
                   "cache_ttl int not null default 300);";
      sql += "insert into policy_cxblock(enable_filter) values('TRUE');";
      if (!db.execute(sql)) {
        return false;
      }
    }

    return setVersion(version);
  }

  /////////
  // update to version 4327

  public static boolean reloadConfig4327(Logger logger) {
    int version = 4327;
    logger.info("DUuDCT, updating to " + version);
    // Only reloads the shared updater and records 4327; there is no schema change.
    reloader.reload();
    return setVersion(version);
  }

  /////////
  // update to version 4328

  public static boolean addDisableCloudClassifierColumn(Logger logger) {
    int version = 4328;
    logger.info("DUuDCT, updating to " + version);

    try (DbConnection db = DbPool.openDirect("config")) {
      String sql = "alter table classifier_setup add column if not exists disable_cloud_classifier varchar(5) not null default 'FALSE'";
      if (!db.execute(sql)) {
        return false;
      }
    } catch (Exception ex) {
      logger.error(ex.toString());
      return false;
    }

    // The reload runs after the connection is closed and only when the alter succeeded.
    reloader.reload();
    return setVersion(version);
  }

  /////////
  // update to version 4334

  public static boolean bumpVersion4334(Logger logger) {
    int version = 4334;
    logger.info("DUuDCT, updating to " + version);
    return setVersion(version);
  }

  /////////
  // update to version 4336

  public static boolean createBlocklistTables(Logger logger) {
    int version = 4336;
    logger.info("DUuDCT, updating to " + version);

    try (DbConnection db = DbPool.openDirect("config")) {
      // Creates common_bypass with its seed row and the blocklist and blocklist_thread tables in
      // config, then blocklist_cache in jahaslist. Each seed insert runs after its if not exists
      // create, whether or not the table was new.
      String sql = "create table if not exists common_bypass(" +
                   "bypass_auth varchar(5) not null default 'FALSE', " +
                   "bypass_filter varchar(5) not null default 'FALSE', " +
                   "domain varchar(100000));";
      sql += "insert into common_bypass(bypass_filter) values('FALSE');";
      if (!db.execute(sql)) {
        return false;
      }
      sql = "create table if not exists blocklist(" +
            "id int not null primary key auto_increment, " +
            "url varchar(255) not null, " +
            "category_id int not null default 0, " +
            "merge_cnt int not null default 0, " +
            "last_file_size long not null default 0, " +
            "priority int not null default 0);" +
            "create table if not exists blocklist_thread(" +
            "url varchar(255) not null, " +
            "stime int not null default 0);" +
            "insert into blocklist_thread(url) values('');";
      if (!db.execute(sql)) {
        return false;
      }
    } catch (Exception ex) {
      logger.error(ex.toString());
      return false;
    }

    try (DbConnection db = DbPool.openDirect("jahaslist")) {
      String sql = "create table if not exists blocklist_cache(" +
                   "id int not null primary key auto_increment, " +
                   "blocklist_id int not null, " +
                   "category_id int not null default 0, " +
                   "domain varchar(255) not null, " +
                   "merge_flag boolean not null default false);";
      sql += "create index if not exists idx_blocklist_cache on blocklist_cache(domain);";
      if (!db.execute(sql)) {
        return false;
      }
    } catch (Exception ex) {
      logger.error(ex.toString());
      return false;
    }

    return setVersion(version);
  }

  /////////
  // update to version 4337

  public static boolean addDropLocalDomainColumn(Logger logger) {
    int version = 4337;
    logger.info("DUuDCT, updating to " + version);

    try (DbConnection db = DbPool.openDirect("config")) {
      // line_cnt on blocklist_thread starts at 0. drop_local_domain defaults to 'TRUE', and step
      // 4603 adds the same column again, which then changes nothing.
      String sql = "alter table blocklist_thread add column if not exists line_cnt int not null default 0";
      if (!db.execute(sql)) {
        return false;
      }
      sql = "alter table dns_setup add column if not exists drop_local_domain varchar(5) not null default 'TRUE';";
      if (!db.execute(sql)) {
        return false;
      }
    } catch (Exception ex) {
      logger.error(ex.toString());
      return false;
    }

    return setVersion(version);
  }

  /////////
  // update to version 4339

  public static boolean addLoginRedirectionColumn(Logger logger) {
    int version = 4339;
    logger.info("DUuDCT, updating to " + version);

    // Adds enable_login_redirection to the local database's config table, then reloads after
    // closing.
    DbConnection db = DbPool.openDirect("local");
    if (db == null) {
      return false;
    }

    String sql = "alter table config add column if not exists enable_login_redirection varchar(5) not null default 'FALSE'";
    if (!db.execute(sql)) {
      db.close();
      return false;
    }

    db.close();
    reloader.reload();
    return setVersion(version);
  }

  /////////
  // update to version 4341

  public static boolean createOpDnsTable(Logger logger) {
    int version = 4341;
    logger.info("DUuDCT, updating to " + version);

    DbConnection db = DbPool.openDirect("config");
    if (db == null) {
      return false;
    }

    // The unique index on op_id allows one DNS row per operator.
    String sql = "create table if not exists op_dns(" +
                "id int not null primary key auto_increment, " +
                "op_id int not null default 0, " +
                "local_dns varchar(255), " +
                "local_domain varchar(255), " +
                "use_local_dns varchar(5) not null default 'FALSE');";
    sql += "create unique index idx_op_dns on op_dns(op_id);";

    if (!db.execute(sql)) {
      db.close();
      return false;
    }

    db.close();
    return setVersion(version);
  }

  /////////
  // update to version 4342

  public static boolean reloadConfig4342(Logger logger) {
    int version = 4342;
    logger.info("DUuDCT, updating to " + version);
    // Only reloads the shared updater and records 4342.
    reloader.reload();
    return setVersion(version);
  }

  /////////
  // update to version 4344

  public static boolean createIpSessionTable(Logger logger) {
    int version = 4344;
    logger.info("DUuDCT, updating to " + version);

    try (DbConnection db = DbPool.openDirect("config")) {
      // ip_session starts here with a 15-character ip, which step 4641 widens to 64.
      String sql = "create table if not exists ip_session(" +
                   "id int not null primary key auto_increment, " +
                   "ip varchar(15) not null, " +
                   "uname varchar(64) not null);";
      sql += "create index idx_ip_session on ip_session(ip);";
      if (!db.execute(sql)) {
        return false;
      }

      // msg_idx reaches the existing config row at 0.
      sql = "alter table config add column if not exists msg_idx int not null default 0;";
      if (!db.execute(sql)) {
        return false;
      }
    }

    return setVersion(version);
  }

  ///////
  // update to version 4345

  public static boolean createClusterSyncTable(Logger logger) {
    int version = 4345;
    logger.info("DUuDCT, updating to " + version);

    try (DbConnection db = DbPool.openDirect("jahaslist")) {
      // cluster_sync goes into the jahaslist database with the same shape createJahaslistDb uses.
      String sql = "create table if not exists cluster_sync(" +
                   "id int not null primary key auto_increment, " +
                   "ctime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm'), " +
                   "domain varchar(255) not null, " +
                   "category_id int not null default 0, " +
                   "action tinyint not null default 1);";
      if (!db.execute(sql)) {
        return false;
      }
    }

    return setVersion(version);
  }

  ///////
  // update to version 4349

  public static boolean addOperatorExpDateColumn(Logger logger) {
    int version = 4349;
    logger.info("DUuDCT, updating to " + version);

    try (DbConnection db = DbPool.openDirect("config")) {
      // exp_date is an eight-character string and stays null for existing operators.
      String sql = "alter table operator add column if not exists exp_date varchar(8);";
      if (!db.execute(sql)) {
        return false;
      }
    }

    return setVersion(version);
  }

  ///////
  // update to version 4352

  public static boolean addDropAttackRequestColumns(Logger logger) {
    int version = 4352;
    logger.info("DUuDCT, updating to " + version);

    try (DbConnection db = DbPool.openDirect("config")) {
      // Both attack-drop flags default to 'TRUE' for existing rows. Step 4354 then sets
      // drop_attack_request_by_ip to 'FALSE' everywhere, so after both steps the by-domain flag is
      // 'TRUE' and the by-ip flag is 'FALSE'.
      String sql = "alter table dns_setup add column if not exists drop_attack_request_by_domain varchar(5) not null default 'TRUE';";
      sql += "alter table dns_setup add column if not exists drop_attack_request_by_ip varchar(5) not null default 'TRUE';";
      if (!db.execute(sql)) {
        return false;
      }
    }

    return setVersion(version);
  }

  ///////
  // update to version 4354

  public static boolean addPolicyAndSignupTables(Logger logger) {
    int version = 4354;
    logger.info("DUuDCT, updating to " + version);

    try (DbConnection db = DbPool.openDirect("config")) {
      // turn off drop_attack_request_by_ip
      String sql = "";
      // Turns drop_attack_request_by_ip off in every dns_setup row, whatever it held.
      sql += "update dns_setup set drop_attack_request_by_ip = 'FALSE';";
      if (!db.execute(sql)) {
        return false;
      }

      // add trial flag and creation time to operator
      sql = "alter table operator add column if not exists trial_flag varchar(5) not null default 'FALSE';";
      // ctime defaults to the minute the column is added, so existing operators receive the
      // upgrade time as their creation time.
      sql += "alter table operator add column if not exists ctime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm')";
      if (!db.execute(sql)) {
        return false;
      }

      // add syslog json flag to config
      sql = "alter table config add column if not exists syslog_json varchar(5) not null default 'FALSE';";
      // syslog_json defaults to 'FALSE' for upgraded databases, while createConfigDb uses 'TRUE'
      // for new ones.
      if (!db.execute(sql)) {
        return false;
      }

      // add nx-proxy policy
      sql = "create table if not exists policy_nxproxy(" +
            "id int not null primary key auto_increment, " +
            "op_id int not null default 0, " +
            "enable_filter varchar(5) not null default 'TRUE', " +
            "local_dns varchar(255), " +
            "local_domain varchar(6000));";
      // policy_nxproxy gets one row with enable_filter 'TRUE' and op_id 0 after the guarded
      // create.
      sql += "insert into policy_nxproxy(enable_filter) values('TRUE');";
      if (!db.execute(sql)) {
        return false;
      }

      // add signup request
      sql = "create table if not exists signup_request(" +
            "id int not null primary key auto_increment, " +
            "ctime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm'), " +
            "username varchar(64), " +
            "passwd varchar(40), " +
            "email varchar(100), " +
            "type int not null default 1, " +
            "user_num int not null default 50, " +
            "usr1 varchar(1000), " +
            "usr2 varchar(1000), " +
            "usr3 varchar(1000), " +
            "usr4 varchar(1000), " +
            "approved_flag boolean not null default false);";
      // The unique index on username rejects a second request for the same name.
      sql += "create unique index idx_signup_request on signup_request(username);";
      if (!db.execute(sql)) {
        return false;
      }

      // add license policy
      sql = "create table if not exists license_policy(" +
            "use_trial_period varchar(5) not null default 'FALSE', " +
            "on_trial_expiration int not null default 0, " +
            "on_license_violation int not null default 1, " +
            "before_license_expiration int not null default 0, " +
            "on_signup_request int not null default 0, " +
            "on_signup_approval int not null default 1, " +
            "max_user int not null default 3, " +
            "max_user_ip int not null default 3, " +
            "max_policy int not null default 3, " +
            "max_whitelist int not null default 20, " +
            "max_free_time int not null default 5);";
      // license_policy gets its single row with use_trial_period 'FALSE' and every limit at its
      // default.
      sql += "insert into license_policy(use_trial_period) values('FALSE');";
      if (!db.execute(sql)) {
        return false;
      }
    }

    return setVersion(version);
  }

  ///////
  // update to version 4355

  public static boolean addConfigStartTimeColumn(Logger logger) {
    int version = 4355;
    logger.info("DUuDCT, updating to " + version);

    try (DbConnection db = DbPool.openDirect("config")) {
      // add start_time to config
      String sql = "alter table config add column if not exists start_time int not null default 0;";
      // start_time reaches the existing config row at 0.
      if (!db.execute(sql)) {
        return false;
      }
    }

    return setVersion(version);
  }

  ///////
  // update to version 4356

  public static boolean reloadConfig4356(Logger logger) {
    int version = 4356;
    logger.info("DUuDCT, updating to " + version);

    // Only reloads the shared updater and records 4356.
    reloader.reload();

    return setVersion(version);
  }

  ///////
  // update to version 4361

  public static boolean addSilentBlockColumn(Logger logger) {
    int version = 4361;
    logger.info("DUuDCT, updating to " + version);

    try (DbConnection db = DbPool.openDirect("config")) {
      String sql = "";

      // clear the system flag on whitelist entries except zvelo ones
      sql += "update whitelist set system_flag = 'FALSE', description = 'For bypassing Windows update.'"
               + " where system_flag = 'TRUE' and domain not like '%zvelo%';";
      // The LIKE pattern with % on both sides matches the quoted text anywhere in the domain. Rows
      // flagged 'TRUE' whose domain lacks it get system_flag 'FALSE' and the fixed description;
      // matching rows keep both.
      if (!db.execute(sql)) {
        return false;
      }

      // add silent_block to config
      sql = "alter table config add column if not exists silent_block varchar(5) not null default 'FALSE';";
      // silent_block reaches the config row as 'FALSE'.
      if (!db.execute(sql)) {
        return false;
      }
    }

    return setVersion(version);
  }

  // Migration version.
  static final int version43 = 4363;

  // Add smtp enc type.
  static public boolean addSmtpEncType(Logger logger) {
    // The step number is the constant version43, 4363; upgradeToLatest guards it with the literal
    // 4363, so the two must agree.
    final int nextVersion = version43;
    logger.info("DUuDCT, updating to " + nextVersion);

    try (DbConnection connection = DbPool.openDirect("config")) {
      if (!connection.execute("alter table alert add column if not exists smtp_enc_type int not null default 0;")) {
        return false;
      }

      // Rows with smtp_ssl 'TRUE' get smtp_enc_type 1; all others keep the default 0.
      if (!connection.execute("update alert set smtp_enc_type = 1 where smtp_ssl = 'TRUE'")) {
        return false;
      }
    }

    return setVersion(nextVersion);
  }

  // Migration version.
  static final int version44 = 4372;
  // Migration version.
  static final int version45 = 4373;

  // Add a table to manage dns access.
  static public boolean createAccessControlTable(Logger logger) {
    // access_control is created if absent and seeded with one null row; the insert runs on every
    // execution of this step.
    final int nextVersion = version44;
    logger.info("DUuDCT, updating to " + nextVersion);

    try (DbConnection connection = DbPool.openDirect("config")) {
      if (!connection.execute("create table if not exists access_control(dns_allowed varchar(10000000), dns_blocked varchar(10000000));" +
              "insert into access_control(dns_allowed) values(NULL);")) {
        return false;
      }
    }
    return setVersion(nextVersion);
  }

  static public boolean reloadAfterAccessControl(Logger logger) {
    // Only reloads the shared updater and records version45, 4373.
    final int nextVersion = version45;
    logger.info("DUuDCT, updating to " + nextVersion);
    reloader.reload();
    return setVersion(nextVersion);
  }

  // Migration version.
  static final int version46 = 4376;

  // Add columns for request type.
  static public boolean addDnsSetupRequestTypes(Logger logger) {
    final int nextVersion = version46;
    logger.info("DUuDCT, updating to " + nextVersion);

    try (DbConnection connection = DbPool.openDirect("config")) {
      // Both request type columns are added without if not exists, so dns_setup must not have them
      // yet.
      if (!connection.execute("alter table dns_setup add column allowed_request_type varchar(1024);" +
              "alter table dns_setup add column blocked_request_type varchar(1024);")) {
        return false;
      }
    }

    return setVersion(nextVersion);
  }

  // Migration version.
  static final int version47 = 4377;

  // Create the g_policy table.
  static public boolean createGPolicyTable(Logger logger) {
    final int nextVersion = version47;
    logger.info("DUuDCT, updating to " + nextVersion);

    try (DbConnection connection = DbPool.openDirect("config")) {
      // Creates g_policy and its row. The create has no if not exists, so the table must not exist
      // yet; step 4384 creates it again when absent and inserts its row only when the table is
      // empty.
      if (!connection.execute("create table g_policy(block_all varchar(5) not null default 'FALSE', " +
              "block_unclass varchar(5) not null default 'FALSE', " +
              "log_only varchar(5) not null default 'FALSE', " +
              "block_category varchar(500), " +
              "max_domain_len int not null default 0, " +
              "block_covert_chan varchar(5) not null default 'FALSE', " +
              "block_mailer_worm varchar(5) not null default 'FALSE', " +
              "block_dns_rebinding varchar(5) not null default 'FALSE', " +
              "a_record_only varchar(5) not null default 'FALSE', " +
              "ad_remove varchar(5) not null default 'FALSE', " +
              "safe_mode int not null default 0, " +
              "safe_mode_without_youtube varchar(5) not null default 'FALSE', " +
              "bt_stime varchar(4) default '0000', " +
              "bt_etime varchar(4) default '0000');" +
              "insert into g_policy(block_all) values('FALSE');")) {
        return false;
      }
    }
    return setVersion(nextVersion);
  }

  // Migration version.
  static final int version48 = 4384;

  static public boolean addAutoSwitchDomain(Logger logger) {
    final int nextVersion = version48;
    logger.info("DUuDCT, updating to " + nextVersion);

    try (DbConnection connection = DbPool.openDirect("config")) {
      // Add fields for nxproxy.
      if (!connection.execute("alter table policy_nxproxy add column if not exists auto_switch_domain varchar(255);" +
              "alter table policy_nxproxy add column if not exists use_auto_switch varchar(5) not null default 'FALSE';")) {
        return false;
      }

      // Update the existing records.
      try (DbResultSet rs = connection.query("select * from policy_nxproxy")) {
        // index starts at 1 and rises by one per row in the order the select returns them, and
        // each row's auto_switch_domain becomes ClientConfig.generateHostName(index). Example:
        // three rows receive the names for indexes 1, 2 and 3. The select has no order by, so
        // which row gets which name follows the database's return order.
        int index = 1;
        while (rs.next()) {
          int id = rs.getInt("id");
          String newString = ClientConfig.generateHostName(index);

          // Updates run on the same connection while the result set is open, binding the name and
          // id as parameters; a failed update returns false.
          if (!connection.execute("update policy_nxproxy set auto_switch_domain = ? where id = ?", new Object[] {newString, id})) {
            return false;
          }

          index ++;
        }
      }

      // Create the g_policy table and its row if they are missing.
      if (!connection.execute("create table if not exists g_policy(block_all varchar(5) not null default 'FALSE', " +
              "block_unclass varchar(5) not null default 'FALSE', " +
              "log_only varchar(5) not null default 'FALSE', " +
              "block_category varchar(500), " +
              "max_domain_len int not null default 0, " +
              "block_covert_chan varchar(5) not null default 'FALSE', " +
              "block_mailer_worm varchar(5) not null default 'FALSE', " +
              "block_dns_rebinding varchar(5) not null default 'FALSE', " +
              "a_record_only varchar(5) not null default 'FALSE', " +
              "ad_remove varchar(5) not null default 'FALSE', " +
              "safe_mode int not null default 0, " +
              "safe_mode_without_youtube varchar(5) not null default 'FALSE', " +
              "bt_stime varchar(4) default '0000', " +
              "bt_etime varchar(4) default '0000');" +
              "insert into g_policy(block_all) select 'FALSE' where not exists(select * from g_policy);")) {
        // The where not exists clause inserts the g_policy row only when the table is empty, so
        // running this after step 4377 still leaves a single row.
        return false;
      }
    } catch (Exception e) {
      // Any exception returns false without logging.
      return false;
    }

    return setVersion(nextVersion);
  }

  // Migration version.
  static final int version49 = 4392;

  // Alter upstream dns setting range.
  static public boolean alterDnsSetupUpstreamDns(Logger logger) {
    final int nextVersion = version49;
    logger.info("DUuDCT, updating to " + nextVersion);

    try (DbConnection connection = DbPool.openDirect("config")) {
      // All three upstream DNS columns go to 30 characters in one batch; step 4641 widens them
      // again to 64.
      String sql = "alter table dns_setup alter column upstream_dns1 varchar(30);" +
              "alter table dns_setup alter column upstream_dns2 varchar(30);";

      // The third upstream dns column as well.
      if (!connection.execute(sql +  "alter table dns_setup alter column upstream_dns3 varchar(30);")) {
        return false;
      }
    } catch (Exception e) {
      return false;
    }

    return setVersion(nextVersion);
  }

  // Migration version.
  static final int version50 = 4394;

  // Reload after alter dns setup.
  static public boolean reloadAfterUpstreamDns(Logger logger) {
    final int nextVersion = version50;
    logger.info("DUuDCT, updating to " + nextVersion);
    // Only reloads the shared updater and records version50, 4394.
    reloader.reload();
    return setVersion(nextVersion);
  }

  // Migration version.
  static final int version51 = 4511;

  // Add keywords for classified domain.
  static public boolean addDomainKeywords(Logger logger) {
    final int nextVersion = version51;
    logger.info("DUuDCT, updating to " + nextVersion);

    try {
      // Use other db.
      try (DbConnection connection = DbPool.openDirect("jahaslist")) {
        // keywords is added to domain_classified in jahaslist inside an inner try-with-resources
        // whose exceptions the outer catch logs.
        if (!connection.execute("alter table domain_classified add column if not exists keywords varchar(255);")) {
          return false;
        }
      }
    } catch (Exception e) {
      logger.error(e.toString());
      return false;
    }

    JahaslistDao dao = new JahaslistDao();
    // The import file is named after the version: AppPaths.jahaslistPath + "/4511.txt". Its two
    // boolean arguments are true and false, and the import's outcome is not checked before the
    // reload and the version write.
    dao.importFile(AppPaths.jahaslistPath + "/" + nextVersion + ".txt", true, false);

    reloader.reload();

    return setVersion(nextVersion);
  }

  // Migration version.
  static final int version52 = 4532;

  // Add column for query only.
  static public boolean addConfigQueryOnly(Logger logger) {
    final int nextVersion = version52;
    logger.info("DUuDCT, updating to " + nextVersion);

    try {
      try (DbConnection connection = DbPool.openDirect("config")) {
        // a_query_only is added nullable with default 'FALSE'.
        if (!connection.execute("alter table config add column if not exists a_query_only varchar(5) default 'FALSE'")) {
          return false;
        }
      }
    } catch (Exception e) {
      logger.error(e.toString());
      return false;
    }

    return setVersion(nextVersion);
  }

  // Migration version.
  static final int version53 = 4544;

  static public boolean reloadAfterConfigQueryOnly(Logger logger) {
    final int nextVersion = version53;

    logger.info("DUuDCT, updating to " + nextVersion);
    // Only reloads the shared updater and records version53, 4544.
    reloader.reload();

    return setVersion(nextVersion);
  }

  // Migration version.
  static final int version54 = 4603;

  // Add a config column for drop local domains.
  static public boolean addDropLocalDomain(Logger logger) {
    final int nextVersion = version54;
    logger.info("DUuDCT, updating to " + nextVersion);

    try {
      try (DbConnection connection = DbPool.openDirect("config")) {
        // drop_local_domain defaults to 'TRUE'; where step 4337 already added it, the guard makes
        // this call change nothing.
        if (!connection.execute("alter table dns_setup add column if not exists drop_local_domain varchar(5) not null default 'TRUE'")) {
          return false;
        }
      }
    } catch (Exception e) {
      logger.error(e.toString());
      return false;
    }

    return setVersion(nextVersion);
  }

  // Migration version.
  static final int version55 = 4604;

  static public boolean reloadAfterDropLocalDomain(Logger logger) {
    final int nextVersion = version55;

    logger.info("DUuDCT, updating to " + nextVersion);
    // Only reloads the shared updater and records version55, 4604.
    reloader.reload();

    return setVersion(nextVersion);
  }

  // Migration version.
  static final int version56 = 4605;

  static public boolean reloadBeforeAdminTables(Logger logger) {
    final int nextVersion = version56;

    logger.info("DUuDCT, updating to " + nextVersion);
    // Only reloads the shared updater and records version56, 4605.
    reloader.reload();

    return setVersion(nextVersion);
  }

  // Migration version.
  static final int version57 = 4606;

  // Add admin activity and sub admin tables.
  static public boolean createAdminTables(Logger logger) {
    final int nextVersion = version57;

    logger.info("DUuDCT, updating to " + nextVersion);
    try (DbConnection connection = DbPool.openDirect("config")) {
      // admin_activity and sub_admin are created if absent in one batch; sub_admin here has no
      // perm_system, which step 4663 adds.
      String sql = "create table if not exists admin_activity(" +
              "id int not null primary key auto_increment, " +
              "ctime varchar(14) not null default formatdatetime(now(), 'yyyyMMddHHmmss'), " +
              "uname varchar(64), " +
              "clt_ip varchar(40), " +
              "upage varchar(255), " +
              "action varchar(255), " +
              "type int default 0);" +
              "create table if not exists sub_admin(" +
              "id int not null primary key auto_increment, " +
              "name varchar(64), " +
              "passwd varchar(40), " +
              "description varchar(100), " +
              "perm_dns boolean not null default false, " +
              "perm_operator boolean not null default false, " +
              "perm_category boolean not null default false, " +
              "perm_classifier boolean not null default false, " +
              "perm_whitelist boolean not null default false, " +
              "perm_logging boolean not null default false, " +
              "perm_report boolean not null default false, " +
              "perm_dashboard boolean not null default false" +
              ");";
      if (!connection.execute(sql)) {
        return false;
      }
    } catch (Exception e) {
      logger.error(e.toString());
      return false;
    }

    return setVersion(nextVersion);
  }

  // Migration version.
  static final int version58 = 4613;

  // Block keyword support up to 100k
  static public boolean widenPolicyCxblockKeyword(Logger logger) {
    final int nextVersion = version58;

    logger.info("DUuDCT, updating to " + nextVersion);
    try (DbConnection connection = DbPool.openDirect("config")) {
      // blocked_keyword on policy_cxblock is widened from 3000 to 100000 characters.
      String sql = "alter table policy_cxblock alter column blocked_keyword varchar(100000);";
      if (!connection.execute(sql)) {
        return false;
      }
    } catch (Exception e) {
      logger.error(e.toString());
      return false;
    }

    return setVersion(nextVersion);
  }

  // Migration version.
  static final int version59 = 4614;

  // Add a system ID column.
  static public boolean addConfigSystemId(Logger logger) {
    final int nextVersion = version59;

    logger.info("DUuDCT, updating to " + nextVersion);
    try (DbConnection connection = DbPool.openDirect("config")) {
      // system_id is a nullable 32-character column on config.
      String sql = "alter table config add column if not exists system_id varchar(32);";
      if (!connection.execute(sql)) {
        return false;
      }
    } catch (Exception e) {
      logger.error(e.toString());
      return false;
    }

    return setVersion(nextVersion);
  }

  // Migration version.
  static final int version60 = 4616;

  // Add a config column for cname cloaking.
  static public boolean addCnameCloakingPolicy(Logger logger) {
    final int nextVersion = version60;
    logger.info("DUuDCT, updating to " + nextVersion);

    try {
      try (DbConnection connection = DbPool.openDirect("config")) {
        // The policy column and the blocklist column are added in separate checked calls.
        if (!connection.execute("alter table policy add column if not exists block_cname_cloaking varchar(5) not null default 'FALSE'")) {
          return false;
        }

        // Add "bypass_dns_check" to the blocklist table.
        if (!connection.execute("alter table blocklist add column if not exists bypass_dns_check boolean not null default false")) {
          // A failure here returns false after block_cname_cloaking has been added; a rerun passes
          // over that column through if not exists.
          return false;
        }
      }
    } catch (Exception e) {
      logger.error(e.toString());
      return false;
    }

    return setVersion(nextVersion);
  }

	/**
	 * Creates mobile_config if absent and seeds one null template row; the insert runs on every
	 * execution of this step.
	 */
	public static boolean createMobileConfigTable(Logger logger) {
		int latest_version = 4622;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.openDirect("config")) {
			String sql = "";
			sql += "create table if not exists mobile_config(template varchar(10000));";
			sql += "insert into mobile_config(template) values(NULL);";
			if(!o.execute(sql)) return false;
		} catch(Exception e) {
			logger.error(e.toString());
			return false;
		}
		return setVersion(latest_version);
	}



	
	/**
	 * admin_cc is a nullable 255-character column on the single alert row.
	 */
	public static boolean addAlertAdminCcColumn(Logger logger) {
		int latest_version = 4623;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.openDirect("config")) {
			String sql;
			sql = "alter table alert add column if not exists admin_cc varchar(255)";
			if(!o.execute(sql)) return false;
		} catch(Exception e) {
			logger.error(e.toString());
			return false;
		}
		return setVersion(latest_version);
	}
	
	/**
	 * Widens the upstream DNS columns and ip_session.ip to 64 characters in config, then empties
	 * persistent_cache in the pstcache database. The truncate runs only after both config batches
	 * succeeded.
	 */
	public static boolean migrateDnsAndSessionColumns(Logger logger) {
		int latest_version = 4641;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.openDirect("config")) {
			String sql;
			sql = "alter table dns_setup alter upstream_dns1 varchar(64);";
			sql += "alter table dns_setup alter upstream_dns2 varchar(64);";
			sql += "alter table dns_setup alter upstream_dns3 varchar(64);";
			if(!o.execute(sql)) return false;
			// ip keeps its not null rule after widening.
			sql = "alter table ip_session alter ip varchar(64) not null;";
			if(!o.execute(sql)) return false;
		} catch(Exception e) {
			logger.error(e.toString());
			return false;
		}
		try(DbConnection o2 = DbPool.openDirect("pstcache")) {
			String sql;
			sql = "truncate table persistent_cache";
			if(!o2.execute(sql)) return false;
		} catch(Exception e) {
			logger.error(e.toString());
			return false;
		}
		return setVersion(latest_version);
	}

	/**
	 * Gives each user whose token equals the empty-string literal a new eight-character token from
	 * RandomUtil.makeToken, which receives the open connection. Rows whose token is null do not
	 * satisfy the equality and keep null.
	 */
	public static boolean generateUserTokens(Logger logger) {
		int latest_version = 4643;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.openDirect("config")) {
			String sql;
			int uid;
			String token;
			sql = "select * from user where token = ''";
			DbResultSet rs = o.query(sql);
			try(rs) {
				while(rs.next()) {
					uid = rs.getInt("id");
					// Each token is written at once with a parameterised update on the same
					// connection while the select is still open; a failed update returns false and
					// leaves later users untouched.
					token = RandomUtil.makeToken(o, 8);
						sql = "update user set token = ? where id = ?";
					if(!o.execute(sql, new Object[]{token, uid})) return false;
				}
			}
		} catch(Exception e) {
			logger.error(e.toString());
			return false;
		}
		return setVersion(latest_version);
	}

	/**
	 * Six recv_alert flags are added to operator in one batch, each defaulting to 'TRUE' for
	 * existing operators.
	 */
	public static boolean addOperatorAlertColumns(Logger logger) {
		int latest_version = 4645;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.openDirect("config")) {
			String sql;
			sql = ""; 
			sql += "alter table operator add if not exists recv_alert_admin_block varchar(5) not null default 'TRUE';";
			sql += "alter table operator add if not exists recv_alert_category_block varchar(5) not null default 'TRUE';";
			sql += "alter table operator add if not exists recv_alert_unclassified varchar(5) not null default 'TRUE';";
			sql += "alter table operator add if not exists recv_alert_block_time varchar(5) not null default 'TRUE';";
			sql += "alter table operator add if not exists recv_alert_system_block varchar(5) not null default 'TRUE';";
			sql += "alter table operator add if not exists recv_alert_other_reasons varchar(5) not null default 'TRUE';";
			if(!o.execute(sql)) return false;
		} catch(Exception e) {
			logger.error(e.toString());
			return false;
		}
		return setVersion(latest_version);
	}

	/**
	 * conditional_forwarder is created if absent, with a 255-character ip.
	 */
	public static boolean createConditionalForwarderTable(Logger logger) {
		int latest_version = 4654;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.openDirect("config")) {
			String sql;
			sql = "create table if not exists conditional_forwarder(id int not null primary key auto_increment, domain varchar(255), ip varchar(255));";
			if(!o.execute(sql)) return false;
		} catch(Exception e){
			logger.error(e.toString());
			return false;
		}
		// update is called on the shared updater only after the table exists and the connection is
		// closed.
		reloader.update();
		return setVersion(latest_version);
	}

	/**
	 * disable_version_check reaches the config row as 'FALSE'.
	 */
	public static boolean addDisableVersionCheckColumn(Logger logger) {
		int latest_version = 4661;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.openDirect("config")) {
			String sql;
			sql = "alter table config add column if not exists disable_version_check varchar(5) not null default 'FALSE'";
			if(!o.execute(sql)) return false;
		} catch(Exception e){
			logger.error(e.toString());
			return false;
		}
		return setVersion(latest_version);
	}

	/**
	 * perm_system reaches existing sub_admin rows as false.
	 */
	public static boolean addSubAdminSystemPermColumn(Logger logger) {
		int latest_version = 4663;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.openDirect("config")) { 
			String sql;
			sql = ""; 
			sql += "alter table sub_admin add column if not exists perm_system boolean not null default false";
			if(!o.execute(sql)) return false;
		} catch(Exception e){
			logger.error(e.toString());
			return false;
		}
		return setVersion(latest_version);
	}

	/**
	 * enable_android defaults to 'TRUE' and bypassed_packages to null; any exception returns false
	 * without logging.
	 */
	public static boolean addPolicyNxproxyColumns(Logger logger) {
		int latest_version = 4671;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.openDirect("config")) {
			String sql;
			sql = "alter table policy_nxproxy add column if not exists enable_android varchar(5) not null default 'TRUE';";
			sql += "alter table policy_nxproxy add column if not exists bypassed_packages varchar(10000);";
			if(!o.execute(sql)) return false;
		} catch(Exception e){
			return false;
		}
		return setVersion(latest_version);
	}

	/**
	 * file_export reaches the config row as 'FALSE'; any exception returns false without logging.
	 */
	public static boolean addFileExportColumn(Logger logger) {
		int latest_version = 4672;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.openDirect("config")) { 
			String sql;
			sql = "alter table config add column if not exists file_export varchar(5) not null default 'FALSE';";
			if(!o.execute(sql)) return false;
		} catch(Exception e){
			return false;
		}
		return setVersion(latest_version);
	}

	/**
	 * kill_flag reaches the config row as 'FALSE'.
	 */
	public static boolean addKillFlagColumn(Logger logger) {
		int latest_version = 4678;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.openDirect("config")) { 
			String sql;
			sql = "alter table config add column if not exists kill_flag varchar(5) not null default 'FALSE'";
			if(!o.execute(sql)) return false;
		} catch(Exception e){
			logger.error(e.toString());
			return false;
		}
		return setVersion(latest_version);
	}

	/**
	 * answer_arr goes to 2000 characters and becomes nullable. There is no catch here, so an
	 * exception reaches the caller.
	 */
	public static boolean alterPersistentCacheAnswerArr(Logger logger) {
		int latest_version = 4698;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.openDirect("pstcache")) {
			String sql;
			sql = "alter table persistent_cache alter column answer_arr varchar(2000) null";
			if(!o.execute(sql)) {
				return false;
			}
		}
		return setVersion(latest_version);
	}

	/**
	 * random_domain_attack_detect reaches the existing classifier_setup row as 'TRUE'.
	 */
	public static boolean addRandomDomainAttackDetectColumn(Logger logger) {
		int dbver = 4703;
		logger.info("DUuDCT, updating to " + dbver);
		try(DbConnection o = DbPool.openDirect("config")) {
			String sql = "alter table classifier_setup add column if not exists random_domain_attack_detect varchar(5) not null default 'TRUE'";
			boolean ret = o.execute(sql);
			if(!ret) return false;
		}
		return setVersion(dbver); 
	}

	/**
	 * Calls update on the shared updater, then records 4711; there are no statements.
	 */
	public static boolean refreshCacheAndVersion(Logger logger) {
		int version = 4711;
		logger.info("DUuDCT, updating to " + version);
		reloader.update();
		return setVersion(version);
	}

	/**
	 * Creates real_uname_cache and policy_user with their indexes, each only if absent, in two
	 * checked batches. The newlines between clauses are whitespace to the SQL parser.
	 */
	public static boolean createRealUnameAndPolicyUserTables(Logger logger) {
		int version = 4713;
		logger.info("DUuDCT, updating to " + version);
		try(DbConnection conn = DbPool.openDirect("config")) {
			String q = "";

			q+=	"create table if not exists real_uname_cache(\n";
			q+=	"id int not null primary key auto_increment\n";
			q+=	", op_id int not null\n";
			q+=	", ctime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm')\n";
			q+=	", real_uname varchar(255) not null\n";
			q+=	");\n";
			q+=	"create index if not exists idx_real_uname_cache on real_uname_cache(op_id);";
			
			if(!conn.execute(q)) return false;

			q = "";
			q+=	"create table if not exists policy_user(\n";
			q+=	"id int not null primary key auto_increment\n";
			q+=	", op_id int not null\n";
			q+=	", policy_id int not null\n";
			q+=	", real_uname varchar(255) not null\n";
			q+=	");\n";
			q+=	"create index if not exists idx_policy_user on policy_user(op_id);\n";
			q+=	"create index if not exists idx_policy_user2 on policy_user(policy_id);\n";
			q+=	"create index if not exists idx_policy_user3 on policy_user(real_uname);";
			if(!conn.execute(q)) return false;
		}
		return setVersion(version);
	}

	// Puts two-letter second-level domains under com, org, net and co into category 99.
	public static boolean updateJahasCategories(Logger logger){
		// Rewrites domain_jahas categories in one executeUpdates call, then records 4714.
		final int newVersion = 4714;
		logger.info("DUuDCT, updating to " + newVersion);
		logger.info("DUuDCT, We are updating domain categorization database. This process may take some time depending on system performance.");

		try (DbConnection conn = DbPool.openDirect("jahaslist")) {
			// In the Java text block \\. becomes \. in the SQL, so each pattern matches its
			// prefix, a literal dot and exactly two characters of any kind. Example: 'com.ab' and
			// 'co.12' match and take category '99'; 'com.abc' and 'x.com.ab' do not.
			if (!conn.executeUpdates(
				"""
				update domain_jahas set category = '99' where domain regexp '^com\\..{2}$';
				update domain_jahas set category = '99' where domain regexp '^org\\..{2}$';
				update domain_jahas set category = '99' where domain regexp '^net\\..{2}$';
				update domain_jahas set category = '99' where domain regexp '^co\\..{2}$';""")) return false;
		} catch (Exception ex ){
			// An exception is logged and turned into false with the version unchanged, so the next
			// start runs this step again; writing '99' a second time leaves the same rows.
			logger.error(ex.toString());
			return false;
		}
		return setVersion(newVersion);
	}

	// Runs every upgrade step that is newer than the stored schema version; stops at the first failure.
	public static boolean upgradeToLatest(Logger logger){
		// currentVersion is read once and never read again, so each guard below compares with the
		// starting version: every step numbered above it runs, in the order written, even though
		// each step raises the stored version.
		int currentVersion = getVersion();
		// A stored version below 200, including the 0 getVersion returns when config cannot be
		// opened, prints a message and ends the process with status -1 instead of returning false.
		if( currentVersion < 200 ){
			System.out.println("Too old version to update!");
			System.exit(-1);
		}

		// Example: a stored 4700 passes over every guard up to 4701, then runs logAndSetVersion
		// for 4701 and 4702, addRandomDomainAttackDetectColumn for 4703, and so on through 4716.
		// If a step returns false the method returns false at once, and the stored version is that
		// of the last step that completed.
		if( currentVersion < 201 )
			if( !upgradeTo201(logger) ) return false;
		if( currentVersion < 202 )
			if( !upgradeTo202(logger) ) return false;
		if( currentVersion < 203 )
			if( !upgradeTo203(logger) ) return false;
		if( currentVersion < 210 )
			if( !upgradeTo210(logger) ) return false;
		if( currentVersion < 220 )
			if( !upgradeTo220(logger) ) return false;
		if( currentVersion < 221 )
			if( !upgradeTo221(logger) ) return false;
		if( currentVersion < 222 )
			if( !upgradeTo222(logger) ) return false;
		if( currentVersion < 223 )
			if( !upgradeTo223(logger) ) return false;
		if( currentVersion < 230 )
			if( !upgradeTo230(logger) ) return false;
		if( currentVersion < 240 )
			if( !upgradeTo240(logger) ) return false;
		if( currentVersion < 241 )
			if( !upgradeTo241(logger) ) return false;
		if( currentVersion < 242 )
			if( !upgradeTo242(logger) ) return false;
		if( currentVersion < 243 )
			if( !upgradeTo243(logger) ) return false;
		if( currentVersion < 250 )
			if( !upgradeTo250(logger) ) return false;
		if( currentVersion < 251 )
			if( !upgradeTo251(logger) ) return false;
		if( currentVersion < 252 )
			if( !upgradeTo252(logger) ) return false;
		if( currentVersion < 253 )
			if( !upgradeTo253(logger) ) return false;
		if( currentVersion < 254 )
			if( !upgradeTo254(logger) ) return false;
		if( currentVersion < 260 )
			if( !upgradeTo260(logger) ) return false;
		if( currentVersion < 262 )
			if( !upgradeTo262(logger) ) return false;
		if( currentVersion < 264 )
			if( !upgradeTo264(logger) ) return false;
		if( currentVersion < 266 )
			if( !upgradeTo266(logger) ) return false;
		if( currentVersion < 270 )
			if( !upgradeTo270(logger) ) return false;
		if( currentVersion < 271 )
			if( !upgradeTo271(logger) ) return false;
		if( currentVersion < 272 )
			if( !upgradeTo272(logger) ) return false;
		if( currentVersion < 273 )
			if( !upgradeTo273(logger) ) return false;
		if( currentVersion < 275 )
			if( !upgradeTo275(logger) ) return false;
		if( currentVersion < 276 )
			if( !upgradeTo276(logger) ) return false;
		if( currentVersion < 278 )
			if( !upgradeTo278(logger) ) return false;
		if( currentVersion < 279 )
			if( !upgradeTo279(logger) ) return false;
		if( currentVersion < 280 )
			if( !upgradeTo280(logger) ) return false;
		if( currentVersion < 281 )
			if( !upgradeTo281(logger) ) return false;
		if( currentVersion < 282 )
			if( !upgradeTo282(logger) ) return false;
		if( currentVersion < 283 )
			if( !upgradeTo283(logger) ) return false;
		if( currentVersion < 284 )
			if( !upgradeTo284(logger) ) return false;
		if( currentVersion < 285 )
			if( !upgradeTo285(logger) ) return false;
		if( currentVersion < 286 )
			if( !upgradeTo286(logger) ) return false;
		if( currentVersion < 287 )
			if( !upgradeTo287(logger) ) return false;
		if( currentVersion < 302 )
			if( !upgradeTo302(logger) ) return false;
		if( currentVersion < 304 )
			if( !createNetsweeperTable(logger) ) return false;
		if( currentVersion < 305 )
			if( !addOperatorAlertCategory(logger) ) return false;
		if( currentVersion < 306 )
			if( !addPolicyBlockTimeColumns(logger) ) return false;
		if( currentVersion < 307 )
			if( !addClassifierUpdateColumns(logger) ) return false;
		if( currentVersion < 309 )
			if( !bumpVersion309(logger) ) return false;
		if( currentVersion < 310 )
			if( !createZoneAndDnsSchema(logger) ) return false;
		if( currentVersion < 311 )
			if( !addDynamicDnsSchema(logger) ) return false;
		if( currentVersion < 314 )
			if( !addDdnsCountColumn(logger) ) return false;
		if( currentVersion < 317 )
			if( !updateClassifierRepositoryColumns(logger) ) return false;
		if( currentVersion < 318 )
			if( !bumpVersion318(logger) ) return false;
		if( currentVersion < 319 )
			if( !bumpVersion319(logger) ) return false;
		if( currentVersion < 320 )
			if( !addHtmlTextColumns(logger) ) return false;
		if( currentVersion < 330 )
			if( !bumpVersion330(logger) ) return false;
		if( currentVersion < 331 )
			if( !bumpVersion331(logger) ) return false;
		if( currentVersion < 334 )
			if( !bumpVersion334(logger) ) return false;
		if( currentVersion < 340 )
			if( !bumpVersion340(logger) ) return false;
		if( currentVersion < 341 )
			if( !bumpVersion341(logger) ) return false;
		if( currentVersion < 342 )
			if( !createAdminAccount(logger) ) return false;
		if( currentVersion < 343 )
			if( !addProxyBypassColumn(logger) ) return false;
		if( currentVersion < 344 )
			if( !addProxyCacheTtlColumn(logger) ) return false;
		if( currentVersion < 345 )
			if( !addDisableDefaultRepositoryColumn(logger) ) return false;
		if( currentVersion < 346 )
			if( !migrateConfigColumns(logger) ) return false;
		if( currentVersion < 347 )
			if( !bumpVersion347(logger) ) return false;
		if( currentVersion < 348 )
			if( !addSafeModeColumn(logger) ) return false;
		if( currentVersion < 349 )
			if( !remapCategoryIds(logger) ) return false;
		if( currentVersion < 401 )
			if( !upgradeTo401(logger) ) return false;
		if( currentVersion < 402 )
			if( !migrateBlockPageLoginActionFlag(logger) ) return false;
		if( currentVersion < 403 )
			if( !addRecatScoreColumn(logger) ) return false;
		if( currentVersion < 404 )
			if( !upgradeTo404(logger) ) return false;
		if( currentVersion < 405 )
			if( !upgradeTo405(logger) ) return false;
		if( currentVersion < 406 )
			if( !addDropPacketColumns(logger) ) return false;
		if( currentVersion < 407 )
			if( !upgradeTo407(logger) ) return false;
		if( currentVersion < 408 )
			if( !addDnsSetupAndBodyTextColumns(logger) ) return false;
		if( currentVersion < 409 )
			if( !widenBlockPageColumns(logger) ) return false;
		if( currentVersion < 410 )
			if( !addPersistentCacheColumns(logger) ) return false;
		if( currentVersion < 411 )
			if( !truncatePstCache(logger) ) return false;
		if( currentVersion < 412 )
			if( !enableKeepHtmlText(logger) ) return false;
		if( currentVersion < 413 )
			if( !addNegativeCacheColumn(logger) ) return false;
		if( currentVersion < 414 )
			if( !upgradeTo414(logger) ) return false;
		if( currentVersion < 415 )
			if( !importHostingList(logger) ) return false;
		if( currentVersion < 416 )
			if( !upgradeTo416(logger) ) return false;
		if( currentVersion < 417 )
			if( !upgradeTo417(logger) ) return false;
		// Version numbers with no statements of their own are written through logAndSetVersion, so
		// the stored version still passes through every number in the sequence.
		if( currentVersion < 418 )
			if( !logAndSetVersion(logger, 418) ) return false;
		if( currentVersion < 419 )
			if( !renameAllowedIpColumns(logger) ) return false;
		if( currentVersion < 420 )
			if( !logAndSetVersion(logger, 420) ) return false;
		if( currentVersion < 421 )
			if( !logAndSetVersion(logger, 421) ) return false;
		if( currentVersion < 422 )
			if( !addWhitelistDescriptionColumns(logger) ) return false;
		if( currentVersion < 423 )
			if( !truncatePstCacheTable(logger) ) return false;
		if( currentVersion < 424 )
			if( !recreateUserNameIndex(logger) ) return false;
		if( currentVersion < 425 )
			if( !addLocalIpColumns(logger) ) return false;
		if( currentVersion < 426 )
			if( !addClassifierModColumn(logger) ) return false;
		// From here the guards compare four-digit versions; a database at 426 runs everything
		// below, starting with bumpVersion4270.
		if ( currentVersion < 4270 )
			if( !bumpVersion4270(logger) ) return false;
		if ( currentVersion < 4271 )
			if( !renameAllowedIpGui(logger) ) return false;
		if ( currentVersion < 4280 )
			if ( !createPersistentCacheTable(logger) ) return false;
		if ( currentVersion < 4300 )
			if ( !logAndSetVersion(logger, 4300) ) return false;
		if ( currentVersion < 4312 )
			if ( !updateDnsCacheTtlColumns(logger) ) return false;
		if ( currentVersion < 4313 )
			if ( !logAndSetVersion(logger, 4313) ) return false;
		if ( currentVersion < 4320 )
			if ( !logAndSetVersion(logger, 4320) ) return false;
		if ( currentVersion < 4321 )
			if ( !logAndSetVersion(logger, 4321) ) return false;
		if ( currentVersion < 4322 )
			if ( !logAndSetVersion(logger, 4322) ) return false;
		if ( currentVersion < 4323 )
			if ( !alterAuthorityArrNullable(logger) ) return false;
		if ( currentVersion < 4324 )
			if ( !logAndSetVersion(logger, 4324) ) return false;
		if ( currentVersion < 4325 )
			if ( !logAndSetVersion(logger, 4325) ) return false;
		if ( currentVersion < 4326 )
			if ( !createPolicyCxblockTable(logger) ) return false;
		if ( currentVersion < 4327 )
			if ( !reloadConfig4327(logger) ) return false;
		if ( currentVersion < 4328 )
			if ( !addDisableCloudClassifierColumn(logger) ) return false;
		if ( currentVersion < 4331 )
			if ( !logAndSetVersion(logger, 4331) ) return false;
		if ( currentVersion < 4332 )
			if ( !logAndSetVersion(logger, 4332) ) return false;
		if ( currentVersion < 4333 )
			if ( !logAndSetVersion(logger, 4333) ) return false;
		if ( currentVersion < 4334 )
			if ( !bumpVersion4334(logger) ) return false;
		if ( currentVersion < 4335 )
			if ( !logAndSetVersion(logger, 4335) ) return false;
		if ( currentVersion < 4336 )
			if ( !createBlocklistTables(logger) ) return false;
		if ( currentVersion < 4337 )
			if ( !addDropLocalDomainColumn(logger) ) return false;
		if ( currentVersion < 4338 )
			if ( !logAndSetVersion(logger, 4338) ) return false;
		if ( currentVersion < 4339 )
			if( !addLoginRedirectionColumn(logger) ) return false;
		if ( currentVersion < 4341 )
			if ( !createOpDnsTable(logger) ) return false;
		if ( currentVersion < 4342 )
			if ( !reloadConfig4342(logger) ) return false;
		if ( currentVersion < 4344 )
			if ( !createIpSessionTable(logger) ) return false;
		if ( currentVersion < 4345 )
			if ( !createClusterSyncTable(logger) ) return false;
		if ( currentVersion < 4346 )
			if ( !logAndSetVersion(logger, 4346) ) return false;
		if ( currentVersion < 4347 )
			if ( !logAndSetVersion(logger, 4347) ) return false;
		if ( currentVersion < 4348 )
			if ( !logAndSetVersion(logger, 4348) ) return false;
		if ( currentVersion < 4349 )
			if ( !addOperatorExpDateColumn(logger) ) return false;
		if ( currentVersion < 4351 )
			if ( !logAndSetVersion(logger, 4351) ) return false;
		if ( currentVersion < 4352 )
			if ( !addDropAttackRequestColumns(logger) ) return false;
		if ( currentVersion < 4354 )
			if ( !addPolicyAndSignupTables(logger) ) return false;
		if ( currentVersion < 4355 )
			if ( !addConfigStartTimeColumn(logger) ) return false;
		if ( currentVersion < 4356 )
			if ( !reloadConfig4356(logger) ) return false;
		if ( currentVersion < 4357 )
			if ( !logAndSetVersion(logger, 4357) ) return false;
		if ( currentVersion < 4361 )
			if ( !addSilentBlockColumn(logger) ) return false;
		if ( currentVersion < 4362 )
			if ( !logAndSetVersion(logger, 4362) ) return false;
		if ( currentVersion < 4363 )
			if ( !addSmtpEncType(logger) ) return false;
		if ( currentVersion < 4364 )
			if ( !logAndSetVersion(logger, 4364) ) return false;
		if ( currentVersion < 4365 )
			if ( !logAndSetVersion(logger, 4365) ) return false;
		if ( currentVersion < 4372 )
			if ( !createAccessControlTable(logger) ) return false;
		if ( currentVersion < 4373 )
			if ( !reloadAfterAccessControl(logger) ) return false;
		if ( currentVersion < 4374 )
			if ( !logAndSetVersion(logger, 4374) ) return false;
		if ( currentVersion < 4376 )
			if ( !addDnsSetupRequestTypes(logger) ) return false;
		if ( currentVersion < 4381 )
			if ( !logAndSetVersion(logger, 4381) ) return false;
		if ( currentVersion < 4382 )
			if ( !logAndSetVersion(logger, 4382) ) return false;
		if ( currentVersion < 4384 )
			if ( !addAutoSwitchDomain(logger) ) return false;
		if ( currentVersion < 4385 )
			if ( !logAndSetVersion(logger, 4385) ) return false;
		if ( currentVersion < 4386 )
			if ( !logAndSetVersion(logger, 4386) ) return false;
		if ( currentVersion < 4387 )
			if ( !logAndSetVersion(logger, 4387) ) return false;
		if ( currentVersion < 4388 )
			if ( !logAndSetVersion(logger, 4388) ) return false;
		if ( currentVersion < 4389 )
			if ( !logAndSetVersion(logger, 4389) ) return false;
		if ( currentVersion < 4391 )
			if ( !logAndSetVersion(logger, 4391) ) return false;
		if ( currentVersion < 4392 )
			if ( !alterDnsSetupUpstreamDns(logger) ) return false;
		if ( currentVersion < 4393 )
			if ( !logAndSetVersion(logger, 4393) ) return false;
		if ( currentVersion < 4394 )
			if ( !reloadAfterUpstreamDns(logger) ) return false;
		if ( currentVersion < 4511 )
			if ( !addDomainKeywords(logger) ) return false;
		if ( currentVersion < 4514 )
			if ( !logAndSetVersion(logger, 4514) ) return false;
		if ( currentVersion < 4515 )
			if ( !logAndSetVersion(logger, 4515) ) return false;
		if ( currentVersion < 4516 )
			if ( !logAndSetVersion(logger, 4516) ) return false;
		if ( currentVersion < 4517 )
			if ( !logAndSetVersion(logger, 4517) ) return false;
		if ( currentVersion < 4521 )
			if ( !logAndSetVersion(logger, 4521) ) return false;
		if ( currentVersion < 4524 )
			if ( !logAndSetVersion(logger, 4524) ) return false;
		if ( currentVersion < 4527 )
			if ( !logAndSetVersion(logger, 4527) ) return false;
		if ( currentVersion < 4528 )
			if ( !logAndSetVersion(logger, 4528) ) return false;
		if ( currentVersion < 4529 )
			if ( !logAndSetVersion(logger, 4529) ) return false;
		if ( currentVersion < 4531 )
			if ( !logAndSetVersion(logger, 4531) ) return false;
		if ( currentVersion < 4532 )
			if ( !addConfigQueryOnly(logger) ) return false;
		if ( currentVersion < 4541 )
			if ( !logAndSetVersion(logger, 4541) ) return false;
		if ( currentVersion < 4542 )
			if ( !logAndSetVersion(logger, 4542) ) return false;
		if ( currentVersion < 4543 )
			if ( !logAndSetVersion(logger, 4543) ) return false;
		if ( currentVersion < 4544 )
			if ( !reloadAfterConfigQueryOnly(logger) ) return false;
		if ( currentVersion < 4545 )
			if ( !logAndSetVersion(logger, 4545) ) return false;
		if ( currentVersion < 4546 )
			if ( !logAndSetVersion(logger, 4546) ) return false;
		if ( currentVersion < 4603 )
			if ( !addDropLocalDomain(logger) ) return false;
		if ( currentVersion < 4604 )
			if ( !reloadAfterDropLocalDomain(logger) ) return false;
		if ( currentVersion < 4605 )
			if ( !reloadBeforeAdminTables(logger) ) return false;
		if ( currentVersion < 4606 )
			if ( !createAdminTables(logger) ) return false;
		if ( currentVersion < 4607 )
			if ( !logAndSetVersion(logger, 4607) ) return false;
		if ( currentVersion < 4608 )
			if ( !logAndSetVersion(logger, 4608) ) return false;
		if ( currentVersion < 4609 )
			if ( !logAndSetVersion(logger, 4609) ) return false;
		if ( currentVersion < 4612 )
			if ( !logAndSetVersion(logger, 4612) ) return false;
		if ( currentVersion < 4613 )
			if ( !widenPolicyCxblockKeyword(logger) ) return false;
		if ( currentVersion < 4614 )
			if ( !addConfigSystemId(logger) ) return false;
		if ( currentVersion < 4615 )
			if ( !logAndSetVersion(logger, 4615) ) return false;
		if ( currentVersion < 4616 )
			if ( !addCnameCloakingPolicy(logger) ) return false;
		if ( currentVersion < 4622 )
			if ( !createMobileConfigTable(logger) ) return false;
		if ( currentVersion < 4623 )
			if ( !addAlertAdminCcColumn(logger) ) return false;
		if ( currentVersion < 4624 )
			if ( !logAndSetVersion(logger, 4624) ) return false;
		if ( currentVersion < 4632 )
			if ( !logAndSetVersion(logger, 4632) ) return false;
		if ( currentVersion < 4635 )
			if ( !logAndSetVersion(logger, 4635) ) return false;
		if ( currentVersion < 4636 )
			if ( !logAndSetVersion(logger, 4636) ) return false;
		if ( currentVersion < 4637 )
			if ( !logAndSetVersion(logger, 4637) ) return false;
		if ( currentVersion < 4638 )
			if ( !logAndSetVersion(logger, 4638) ) return false;
		if ( currentVersion < 4641 )
			if ( !migrateDnsAndSessionColumns(logger) ) return false;
		if ( currentVersion < 4642 )
			if ( !logAndSetVersion(logger, 4642) ) return false;
		if ( currentVersion < 4643 )
			if ( !generateUserTokens(logger) ) return false;
		if ( currentVersion < 4645 )
			if ( !addOperatorAlertColumns(logger) ) return false;
		if ( currentVersion < 4651 )
			if ( !logAndSetVersion(logger, 4651) ) return false;
		if ( currentVersion < 4653 )
			if ( !logAndSetVersion(logger, 4653) ) return false;
		if ( currentVersion < 4654 )
			if ( !createConditionalForwarderTable(logger) ) return false;
		if ( currentVersion < 4661 )
			if ( !addDisableVersionCheckColumn(logger) ) return false;
		if ( currentVersion < 4662 )
			if ( !logAndSetVersion(logger, 4662) ) return false;
		if ( currentVersion < 4663 )
			if( !addSubAdminSystemPermColumn(logger) ) return false;
		if ( currentVersion < 4664 )
			if( !logAndSetVersion(logger, 4664) ) return false;
		if ( currentVersion < 4671 )
			if ( !addPolicyNxproxyColumns(logger) ) return false;
		if ( currentVersion < 4672 )
			if ( !addFileExportColumn(logger) ) return false;
		if ( currentVersion < 4673 )
			if ( !logAndSetVersion(logger, 4673) ) return false;
		if ( currentVersion < 4674 )
			if ( !logAndSetVersion(logger, 4674) ) return false;
		if ( currentVersion < 4676 )
			if ( !logAndSetVersion(logger, 4676) ) return false;
		if ( currentVersion < 4677 )
			if ( !logAndSetVersion(logger, 4677) ) return false;
		if ( currentVersion < 4678 )
			if ( !addKillFlagColumn(logger) ) return false;
		if ( currentVersion < 4679 )
			if ( !logAndSetVersion(logger, 4679) ) return false;
		if ( currentVersion < 4681 )
			if ( !logAndSetVersion(logger, 4681) ) return false;
		if ( currentVersion < 4682 )
			if ( !logAndSetVersion(logger, 4682) ) return false;
		if ( currentVersion < 4683 )
			if ( !logAndSetVersion(logger, 4683) ) return false;
		if ( currentVersion < 4684 )
			if ( !logAndSetVersion(logger, 4684) ) return false;
		if ( currentVersion < 4685 )
			if ( !logAndSetVersion(logger, 4685) ) return false;
		if ( currentVersion < 4686 )
			if ( !logAndSetVersion(logger, 4686) ) return false;
		if ( currentVersion < 4687 )
			if ( !logAndSetVersion(logger, 4687) ) return false;
		if ( currentVersion < 4688 )
			if ( !logAndSetVersion(logger, 4688) ) return false;
		if ( currentVersion < 4689 )
			if ( !logAndSetVersion(logger, 4689) ) return false;
		if ( currentVersion < 4692 )
			if ( !logAndSetVersion(logger, 4692) ) return false;
		if ( currentVersion < 4693 )
			if ( !logAndSetVersion(logger, 4693) ) return false;
		if ( currentVersion < 4695 )
			if ( !logAndSetVersion(logger, 4695) ) return false;
		if ( currentVersion < 4697 )
			if ( !logAndSetVersion(logger, 4697) ) return false;
		if ( currentVersion < 4698 )
			if ( !alterPersistentCacheAnswerArr(logger) ) return false;
		if ( currentVersion < 4699 )
			if ( !logAndSetVersion(logger, 4699) ) return false;
		if ( currentVersion < 4701 )
			if ( !logAndSetVersion(logger, 4701) ) return false;
		if ( currentVersion < 4702 )
			if ( !logAndSetVersion(logger, 4702) ) return false;
		if ( currentVersion < 4703 )
			if ( !addRandomDomainAttackDetectColumn(logger) ) return false;
		if ( currentVersion < 4705 )
			if ( !logAndSetVersion(logger, 4705) ) return false;
		if ( currentVersion < 4706 )
			if ( !logAndSetVersion(logger, 4706) ) return false;
		if ( currentVersion < 4707 )
			if ( !logAndSetVersion(logger, 4707) ) return false;
		if ( currentVersion < 4708 )
			if ( !logAndSetVersion(logger, 4708) ) return false;
		if ( currentVersion < 4709 )
			if ( !logAndSetVersion(logger, 4709) ) return false;
		if ( currentVersion < 4711 )
			if ( !refreshCacheAndVersion(logger) ) return false;
		if ( currentVersion < 4712 )
			if ( !logAndSetVersion(logger, 4712) ) return false;
		if ( currentVersion < 4713 )
			if ( !createRealUnameAndPolicyUserTables(logger) ) return false;
		if ( currentVersion < 4714 )
			if ( !updateJahasCategories(logger) ) return false;
		if ( currentVersion < 4715 )
			if ( !logAndSetVersion(logger, 4715) ) return false;
		// The final guard's number, 4716, equals the version column default in createConfigDb; a
		// new last step needs that default raised to match.
		if ( currentVersion < 4716 )
			if ( !logAndSetVersion(logger, 4716) ) return false;

		// Reaching this line means every step that ran returned true; a database already at 4716
		// runs none and returns true.
		return true;
	}

}
