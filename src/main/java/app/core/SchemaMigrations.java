package app.core;

import java.io.File;
import nxd.util.DbConnection;
import nxd.update.JahaslistUpdater;

import org.slf4j.Logger;

/**
 * Creates each embedded database on first start. Every create method returns true when the
 * database file already exists. It returns false when no connection can be opened or a batch
 * fails, and otherwise returns the result of executing its batch.
 */
public class SchemaMigrations {

	/**
	 * One updater is shared by all calls. It is built when the class is first loaded, and only
	 * createConfigDb uses it, after both of its batches succeed.
	 */
	private static JahaslistUpdater reloader = null;

	static {
		reloader = new JahaslistUpdater();
	}

	/**
	 * Only the presence of "<dbPath>/<db>.h2.db" is tested, never its contents. Any existing file,
	 * even one without the expected tables, makes the create methods skip all DDL and report
	 * success.
	 */
	private static boolean dbExists(String db) {
		String h2path = AppPaths.dbPath + "/" + db;
		return new File(h2path + ".h2.db").isFile();
	}

	public static boolean createOpstatsDb(Logger logger) {
		if (dbExists("opstats"))
			return true;

		logger.info("DUcDL, Creating opstats DB.");
		DbConnection conn = DbPool.openDirect("opstats");
		if (conn == null)
			return false;

		// cdate is 8 characters wide. The index on (opname, cdate) is not unique, so nothing in
		// the schema stops duplicate rows for the same name and day.
		String inits = "create table license_count_1d(opname varchar(64) not null, cdate varchar(8) not null, req_cnt int not null default 0);";
		inits += "create index idx_license_count_1d on license_count_1d(opname, cdate);";

		// All statements go to the driver as one string in a single call. Each appended piece must
		// end with ';', or two statements run together and the whole batch fails.
		boolean res = conn.execute(inits);
		// The connection is closed on every path after it has been opened, whether the batch
		// succeeded or not.
		conn.close();

		return res;
	}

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
		// The lookup index on (domain, query_type) is not unique, so the table can hold more than
		// one row per pair.
		inits += "create index idx_persistent_cache on persistent_cache(domain, query_type);";

		boolean res = conn.execute(inits);
		conn.close();

		return res;
	}

	public static boolean createLocalDb(Logger logger) {
		if (dbExists("local"))
			return true;

		logger.info("DUcDL, Creating local DB.");
		DbConnection conn = DbPool.openDirect("local");
		if (conn == null)
			return false;

		// Flag columns hold the text 'TRUE' or 'FALSE', not a boolean. Width 5 fits the longer of
		// the two ('FALSE' is 5 characters, 'TRUE' is 4).
		String inits = "create table config(enable_login varchar(5) not null default 'FALSE"
				+ "', login_domain varchar(255) default 'login.example.com', " + "logout_domain varchar(255) default 'logout.example.com'"
				+ ", enable_login_redirection varchar(5) not null default 'FALSE');";

		// Seeds exactly one config row. Only enable_login is given, so the domain columns and
		// enable_login_redirection take their defaults.
		inits += "insert into config(enable_login) values('FALSE');";
		inits += "create table operator(id int not null primary key auto_increment, block_page varchar(100000));";
		// The admin table holds a single credential row. The default password value is 40
		// characters, which matches the column width.
		inits += "create table admin(name varchar(64) not null default 'admin', " + "admin_pw varchar(40) not null default '"
				+ "d033e22ae348aeb5660fc2140aec35850c4da997" + "');";
		// Only name is supplied, so admin_pw in the seeded row comes from the column default.
		inits += "insert into admin(name) values('admin');";

		boolean res = conn.execute(inits);
		conn.close();
		return res;
	}

	public static boolean createConfigDb(Logger logger) {
		if (dbExists("config"))
			return true;

		logger.info("DUcDC, Creating config DB.");
		DbConnection conn = DbPool.openDirect("config");
		if (conn == null)
			return false;

		// install_time is stamped with formatdatetime(now(), 'yyyyMMddHHmmss') when the row is
		// inserted. That is 4+2+2+2+2+2 = 14 characters, exactly the varchar(14) width, so the
		// pattern and width must change together.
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

		// This single seed row is the one the whole config table relies on. enable_login is given
		// explicitly as 'TRUE', the same as its default, and every other column, including
		// install_time, is filled from defaults.
		inits += "insert into config(enable_login) values('TRUE');";
		// Single-row counter table, seeded with conn_err_cnt 0.
		inits += "create table license(conn_err_cnt int not null default 0);";
		inits += "insert into license(conn_err_cnt) values(0);";
		// ctime is the primary key, so there is at most one history row per 8-character key. A
		// second insert for the same key fails, and the batch fails with it.
		inits += "create table license_history(ctime varchar(8) not null primary key, req_cnt long not null default 0);";
		inits += "create table admin(name varchar(64) not null default 'admin', " + "admin_pw varchar(40) not null default '"
				+ "d033e22ae348aeb5660fc2140aec35850c4da997', " + "magic_pw varchar(40) not null default 'fb2899a53d3ce7cf01a41b82fa599bfec9ed5951', "
				+ "login_cnt int not null default 0);";
		inits += "insert into admin(name) values('admin');";

		inits += "create table alert(admin_email varchar(100), admin_cc varchar(255), smtp_host varchar(100), "
				+ "smtp_port int not null default 25, smtp_ssl varchar(5) not null default 'FALSE', " + "smtp_enc_type int not null default "
				+ "0, " + "smtp_user varchar(100), smtp_passwd varchar(100), "
				+ "period int not null default 0);";

		// The seed row stores smtp_port 0 explicitly, so the column default of 25 does not apply
		// to it.
		inits += "insert into alert(smtp_port) values(0);";

		inits += "create table allowed_ip(dns_allowed varchar(1000), dns_blocked varchar(1000), gui_allowed varchar(1000));";

		// Seeds one row whose columns are all NULL, so this settings table starts with exactly one
		// row.
		inits += "insert into allowed_ip(dns_allowed) values(NULL);";

		inits += "create table access_control(dns_allowed varchar(10000000), dns_blocked varchar(10000000));";

		inits += "insert into access_control(dns_allowed) values(NULL);";

		inits += "create table block_page(block_page varchar(1000000), login_page varchar(1000000), welcome_page varchar(1000000));";
		// As with allowed_ip, one all-NULL row is inserted so the table is not empty.
		inits += "insert into block_page(block_page) values(NULL);";

		inits += "create table mobile_config(template varchar(10000));";
		inits += "insert into mobile_config(template) values(NULL);";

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

		// Operator names must be unique. Inserting a duplicate name fails.
		inits += "create unique index idx_operator on operator(name);";

		inits += "create table op_dns(id int not null primary key auto_increment, " + "op_id int not null default 0, "
				+ "local_dns varchar(255), local_domain varchar(255), " + "use_local_dns varchar(5) not null default 'FALSE');";
		// The unique index on op_id allows at most one DNS row per operator id.
		inits += "create unique index idx_op_dns on op_dns(op_id);";

		inits += "create table user(id int not null primary key auto_increment, " + "op_id int not null default 0, "
				+ "policy_id int not null default 0, " + "ft_policy_id int not null default 0, " + "ldap_id int not null default 0, "
				+ "name varchar(64), " + "passwd varchar(40), " + "token varchar(8), " + "exp_date varchar(12), " + "description varchar(100), "
				+ "system_flag varchar(5) not null default 'FALSE');";

		inits += "create index idx_user on user(name);";
		// Tokens must be unique across users. The name and op_id indexes below are not unique.
		inits += "create unique index idx_user2 on user(token);";
		inits += "create index idx_user3 on user(op_id);";

		inits += "create table user_ip(id int not null primary key auto_increment, op_id int not null default 0, "
				+ "user_id int not null, start_ip varchar(255), end_ip varchar(15));";

		inits += "create index idx_user_ip on user_ip(user_id);";
		inits += "create index idx_user_ip2 on user_ip(op_id);";

		inits += "create table grp(id int not null primary key auto_increment, op_id int not null default 0, "
				+ "policy_id int not null default 0, " + "ft_policy_id int not null default 0, " + "ldap_id int not null default 0, "
				+ "name varchar(64) not null, " + "description varchar(100));";

		inits += "create table whitelist(id int not null primary key auto_increment, op_id int not null default 0, " + "domain varchar(255), "
				+ "description varchar(100), " + "bypass_auth varchar(5) not null default 'FALSE', "
				+ "bypass_filter varchar(5) not null default 'FALSE', " + "bypass_log varchar(5) not null default 'FALSE', "
				+ "admin_block varchar(5) not null default 'FALSE', " + "system_flag varchar(5) not null default 'FALSE', "
				+ "drop_packet varchar(5) not null default 'FALSE');";

		inits += "create index idx_whitelist on whitelist(op_id);";

		// These two whitelist rows are seeded with op_id left at its default of 0, with both
		// bypass_auth and bypass_filter set to 'TRUE'.
		inits += "insert into whitelist(domain, bypass_auth, bypass_filter, description) "
				+ " values('*.microsoft.com', 'TRUE', 'TRUE', 'For bypassing Windows update.');";
		inits += "insert into whitelist(domain, bypass_auth, bypass_filter, description) "
				+ " values('*.windowsupdate.com', 'TRUE', 'TRUE', 'For bypassing Windows update.');";

		inits += "create table wh_policy(id int not null primary key auto_increment, wh_id int not null, policy_id int not null);";

		inits += "create table whitelist_kw(id int not null primary key auto_increment, " + "keyword varchar(64), " + "description varchar(100), "
				+ "bypass_auth varchar(5) not null default 'FALSE', " + "bypass_filter varchar(5) not null default 'FALSE', "
				+ "bypass_log varchar(5) not null default 'FALSE', " + "admin_block varchar(5) not null default 'FALSE', "
				+ "drop_packet varchar(5) not null default 'FALSE');";

		inits += "create table whkw_policy(id int not null primary key auto_increment, whkw_id int not null, policy_id int not null);";

		// Another single-row settings table. Its seed below supplies only bypass_filter.
		inits += "create table common_bypass(bypass_auth varchar(5) not null default 'FALSE', "
				+ "bypass_filter varchar(5) not null default 'FALSE', "
				+ "domain varchar(100000));";

		inits += "insert into common_bypass(bypass_filter) values('FALSE');";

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

		// The seeded 'Default' policy is the only row created with system_flag 'TRUE'. Its op_id
		// takes the default of 0.
		inits += "insert into policy(name, system_flag, description) " + " values('Default', 'TRUE', 'Default policy for system');";

		inits += "create table g_policy(block_all varchar(5) not null default 'FALSE', block_unclass varchar(5) not null default '"
				+ "FALSE', log_only varchar(5) not null default 'FALSE', " + "block_category varchar(500), "
				+ "max_domain_len int not null default 0, " + "block_covert_chan varchar(5) not null default 'FALSE', "
				+ "block_mailer_worm varchar(5) not null default 'FALSE', " + "block_dns_rebinding varchar(5) not null default 'FALSE"
				+ "', " + "a_record_only varchar(5) not null default 'FALSE', " + "ad_remove varchar(5) not null default 'FALSE"
				+ "', " + "safe_mode int not null default 0, " + "safe_mode_without_youtube varchar(5) not null default 'FALSE', "
				+ "bt_stime varchar(4) default '0000', " + "bt_etime varchar(4) default '0000'" + ");";

		// g_policy mirrors a subset of the policy columns and holds a single seeded row of
		// defaults.
		inits += "insert into g_policy(block_all) values('FALSE');";

		// mtime uses the same 14-character 'yyyyMMddHHmmss' stamp as install_time, and its width
		// must stay in step with the pattern.
		inits += "create table update_time(  tname varchar(100)  , mtime varchar(14) not null default formatdatetime(now(), '"
				+ "yyyyMMddHHmmss')" + "  , args varchar(100));";

		inits += "create table redirection(id int not null primary key auto_increment, "
				+ "src varchar(255), dst varchar(255));";

		// category
		inits += "create table category_zvelo(id int not null primary key, " + "name varchar(64) not null, " + "description varchar(500));";

		inits += "create table category_jahas(id int not null primary key, " + "name varchar(64) not null, " + "description varchar(500));";

		// Custom categories get auto-increment ids, while category_zvelo and category_jahas take
		// explicit ids.
		inits += "create table category_custom(id int not null primary key auto_increment, " + "name varchar(64) not null, "
				+ "description varchar(500), " + "system_flag varchar(5) not null default 'FALSE', " + "blank_block varchar(5) not null default '"
				+ "FALSE');";
		// Custom ids start at 100. This keeps them clear of the fixed ids 1 to 54 seeded into
		// category_zvelo below, since category_domain refers to categories only by the bare
		// category_id.
		inits += "alter table category_custom alter column id restart with 100;";
		inits += "create table category_domain(id int not null primary key auto_increment, "
				+ "domain varchar(255) not null, category_id int not null);";
		inits += "create index idx_category_domain on category_domain(category_id);";

		// free time
		inits += "create table free_time(id int not null primary key auto_increment, " + "op_id int not null default 0, "
				+ "stime varchar(4) not null, " + "etime varchar(4) not null, " + "wday varchar(100) not null, " + "description varchar(100));";

		inits += "create index idx_free_time on free_time(op_id);";

		inits += "create table phishbin(id int not null primary key auto_increment, " + "domain varchar(255) not null, "
				+ "target varchar(255) not null);";

		inits += "create table ff_domain(id int not null primary key auto_increment, " + "ctime varchar(12) not null, "
				+ "domain varchar(255) not null, ip_cnt int not null default 0, " + "asn_cnt int not null default 0, "
				+ "new_ip_cnt int not null default 0, " + "safe_flag varchar(5) not null default 'FALSE', "
				+ "pass_flag varchar(5) not null default 'FALSE');";

		// ff_domain allows one row per domain. Inserting a duplicate domain fails.
		inits += "create unique index idx_ff_domain on ff_domain(domain);";

		inits += "create table zone_transfer(id int not null primary key auto_increment, " + "domain varchar(255), ip varchar(15));";
		inits += "create table conditional_forwarder(id int not null primary key auto_increment, " + "domain varchar(255), ip varchar(15));";

		// The primary key here is node_ip, not id. That allows one row per node address, and id is
		// only an auto-increment counter.
		inits += "create table cluster_monitor(id int auto_increment, node_ip varchar(15) primary key, " + "atime varchar(14) not null, "
				+ "req_cnt int not null default 0, " + "block_cnt int not null default 0, " + "user_cnt int not null default 0, "
				+ "clt_ip_cnt int not null default 0" + ");";

		inits += "create table policy_application(id int not null primary key auto_increment, " + "op_id int not null default 0, "
				+ "enable_control varchar(5) not null default 'FALSE', " + "execution_interval int not null default 60, "
				+ "block_ultrasurf varchar(5) not null default 'FALSE', " + "block_tor varchar(5) not null default 'FALSE', "
				+ "pname varchar(1000), " + "title varchar(1000), " + "exclude varchar(1000));";

		inits += "create table policy_proxy(id int not null primary key auto_increment, " + "op_id int not null default 0, "
				+ "enable_proxy varchar(5) not null default 'TRUE', " + "block_https varchar(5) not null default 'FALSE', "
				+ "block_ip_host varchar(5) not null default 'FALSE', " + "block_other_browser varchar(5) not null default 'FALSE"
				+ "', " + "blocked_keyword varchar(3000), " + "ie_proxy_bypass varchar(1000), " + "cache_ttl int not null default 60);";

		inits += "create table policy_cxblock(id int not null primary key auto_increment, " + "op_id int not null default 0, "
				+ "enable_filter varchar(5) not null default 'TRUE', " + "block_ip_host varchar(5) not null default 'FALSE', "
				+ "blocked_keyword varchar(100000), " + "cache_ttl int not null default 300);";

		inits += "create table policy_nxproxy(id int not null primary key auto_increment, " + "op_id int not null default 0, "
				+ "enable_filter varchar(5) not null default 'TRUE', " + "local_dns varchar(255), " + "local_domain varchar(6000), "
				+ "auto_switch_domain varchar(255), " + "use_auto_switch varchar(5) not null default 'FALSE', "
				+ "enable_android varchar(5) not null default 'TRUE', " + "bypassed_packages varchar(10000)" + ");";

		// recat
		inits += "create table recat(id int not null primary key auto_increment, "
				+ "ctime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm'), " + "domain varchar(255) not null, "
				+ "category_id int not null, " + "category_name varchar(255) not null, " + "blacklist_type int not null default 1, "
				+ "score int not null default 0);";

		// recat is indexed by creation time rather than domain.
		inits += "create index idx_recat on recat(ctime);";

		// classifier
		inits += "create table classifier_ruleset(id int not null primary key auto_increment, "
				+ "target varchar(1) not null default 'A', "
				+ "keyword varchar(255) not null, " + "points int not null default 0, " + "hits int not null default 0, "
				+ "category_id int not null default 0, " + "update_count int not null default 0, "
				+ "system_flag varchar(5) not null default 'FALSE'" + ");";

		inits += "create index idx_classifier_ruleset on classifier_ruleset(target,keyword);";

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

		// The seed row stores http_conn_timeout 3, overriding the column default of 6. The other
		// timeouts keep their default of 6.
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

		// Seeds the single dns_setup row. The upstream_timeout value given matches the default, so
		// every column of the row takes its default value.
		inits += "insert into dns_setup(upstream_timeout) values(6);";

		inits += "create table zone_file(id int not null primary key auto_increment, domain varchar(255), "
				+ "zone varchar(20000), public_service varchar(5) not null default 'TRUE', " + "description varchar(100));";

		inits += "create table dynamic_domain(id int not null primary key auto_increment, "
				+ "domain varchar(255) not null, op_name varchar(64) not null, "
				+ "ip varchar(15) not null, "
				+ "mtime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm'));";

		inits += "create index idx_dynamic_domain on dynamic_domain(domain);";

		// ctime is a 14-character 'yyyyMMddHHmmss' stamp, sized like install_time.
		inits += "create table admin_activity(id int not null primary key auto_increment, " + "ctime varchar(14) not null default formatdatetime(now(), '"
				+ "yyyyMMddHHmmss'), " + "uname varchar(64), clt_ip varchar(40), upage varchar(255), " + "action varchar(255), "
				+ "type int default 0);";

		// Each permission flag is a real boolean that defaults to false, unlike the 'TRUE'/'FALSE'
		// text flags used elsewhere.
		inits += "create table sub_admin(id int not null primary key auto_increment, " + "name varchar(64), passwd varchar(40), " + "description varchar(100), "
				+ "perm_dns boolean not null default false, "
				+ "perm_operator boolean not null default false, "
				+ "perm_category boolean not null default false, " + "perm_classifier boolean not null default false, "
				+ "perm_whitelist boolean not null default false, " + "perm_logging boolean not null default false, "
				+ "perm_report boolean not null default false, " + "perm_dashboard boolean not null default false, "
				+ "perm_system boolean not null default false" + ");";

		inits += "create table blocklist(id int not null primary key auto_increment, " + "url varchar(255) not null, "
				+ "category_id int not null default 0, " + "merge_cnt int not null default 0, "
				+ "last_file_size long not null default 0, " 
				+ "priority int not null default 0, " 
				+ "bypass_dns_check boolean not null default false" 
				+ ");";
		
		// Single-row state table. url is not null, so the seed below has to supply a value for it.
		inits += "create table blocklist_thread(url varchar(255) not null, stime int not null default 0, line_cnt int not null default 0);";
		inits += "insert into blocklist_thread(url) values('');";

		inits += "create table ip_session(id int not null primary key auto_increment, " + "ip varchar(64) not null, "
				+ "uname varchar(64) not null);";

		inits += "create index idx_ip_session on ip_session(ip);";

		inits += "create table signup_request(id int not null primary key auto_increment, "
				+ "ctime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm'), " + "username varchar(64), passwd varchar(40), "
				+ "email varchar(100), user_num int not null default 50, type int not null default 1, "
				+ "usr1 varchar(1000), usr2 varchar(1000), usr3 varchar(1000), usr4 varchar(1000), "
				+ "approved_flag boolean not null default false" + ");";

		// Usernames in signup requests must be unique, so a repeated signup with the same name
		// fails on insert.
		inits += "create unique index idx_signup_request on signup_request(username);";

		// Single-row table of license limits, filled entirely from column defaults by the insert
		// below.
		inits += "create table license_policy(use_trial_period varchar(5) not null default 'FALSE', "
				+ "on_trial_expiration int not null default 0, on_license_violation int not null default 2, "
				+ "before_license_expiration int not null default 0, on_signup_request int not null default 0, "
				+ "on_signup_approval int not null default 1, max_user int not null default 3, "
				+ "max_user_ip int not null default 3, max_policy int not null default 3, "
				+ "max_whitelist int not null default 20, max_free_time int not null default 5" + ");";

		inits += "insert into license_policy(use_trial_period) values('FALSE');";
		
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
		
		// Schema and seed rows run as the first batch. If it fails, the category rows are not
		// attempted, the updater is not reloaded, and false is returned.
		boolean res = conn.execute(inits);
		if (!res) {
			conn.close();
			return res;
		}

		// The fixed categories go in a second batch, after category_zvelo exists. The ids are
		// explicit, run from 1 to 54, and must stay unique because id is the primary key.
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

		// If the category batch fails, the method returns false without calling reload.
		res = conn.execute(category);
		if (!res) {
			conn.close();
			return res;
		}
		conn.close();
		// Reload runs only after both batches succeed, and only after the connection has been
		// closed.
		reloader.reload();
		return res;
	}

}
