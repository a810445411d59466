package app.core;

import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.misc.JahaslistUpdater;
import nxd.util.RandomUtil;

import org.slf4j.Logger;

/**
 * Each method is one schema step tagged with its own version number, and the numbers rise in file
 * order from 4622 to 4713. A step returns false at the first failed statement and then does not
 * call setVersion. The caller gets setVersion's result only when every statement succeeded.
 */
public class SchemaMigrations {
	private static JahaslistUpdater jahaslist_updater;

	
	public static boolean createMobileConfigTable(Logger logger) {
		int latest_version = 4622;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.get("config")) {
			String sql = "";
			sql += "create table if not exists mobile_config(template varchar(10000));";
			// Only the create is guarded by "if not exists". Each run of this batch inserts one
			// more row whose template is NULL.
			sql += "insert into mobile_config(template) values(NULL);";
			if(!o.execute(sql)) return false;
		} catch(Exception e) {
			logger.error(e.toString());
			return false;
		}
		return setVersion(latest_version);
	}



	
	public static boolean addAlertAdminCc(Logger logger) {
		int latest_version = 4623;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.get("config")) {
			String sql;
			sql = "alter table alert add column if not exists admin_cc varchar(255)";
			if(!o.execute(sql)) return false;
		} catch(Exception e) {
			logger.error(e.toString());
			return false;
		}
		return setVersion(latest_version);
	}
	
	public static boolean widenDnsAndIpColumns(Logger logger) {
		int latest_version = 4641;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.get("config")) {
			String sql;
			sql = "alter table dns_setup alter upstream_dns1 varchar(64);";
			sql += "alter table dns_setup alter upstream_dns2 varchar(64);";
			sql += "alter table dns_setup alter upstream_dns3 varchar(64);";
			if(!o.execute(sql)) return false;
			// The column is widened to 64 characters and keeps its not-null constraint.
			sql = "alter table ip_session alter ip varchar(64) not null;";
			if(!o.execute(sql)) return false;
		} catch(Exception e) {
			logger.error(e.toString());
			return false;
		}
		// This runs only after the config alterations have succeeded. If the truncate fails, those
		// alterations stay applied while the version stays unset. A rerun repeats them, and
		// repeating the same column type change leaves the schema as it is.
		try(DbConnection o2 = DbPool.get("pstcache")) {
			String sql;
			sql = "truncate table persistent_cache";
			if(!o2.execute(sql)) return false;
		} catch(Exception e) {
			logger.error(e.toString());
			return false;
		}
		return setVersion(latest_version);
	}

	public static boolean fillEmptyUserTokens(Logger logger) {
		int latest_version = 4643;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.get("config")) {
			String sql;
			int uid;
			String token;
			// Only rows whose token is exactly the empty string match, so rows with a NULL token
			// are left alone. A failure partway through leaves earlier rows updated. Those rows no
			// longer match, so a rerun touches only the rest.
			sql = "select * from user where token = ''";
			DbResultSet rs = o.query(sql);
			try(rs) {
				while(rs.next()) {
					uid = rs.getInt("id");
					// The connection passed here is the same one the result set is still being
					// read from.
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

	public static boolean addOperatorAlertFlags(Logger logger) {
		int latest_version = 4645;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.get("config")) {
			String sql;
			sql = ""; 
			// Flags are stored as the strings 'TRUE' and 'FALSE'. 'FALSE' is 5 characters, which
			// is exactly what varchar(5) holds.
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

	public static boolean createConditionalForwarderTable(Logger logger) {
		int latest_version = 4654;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.get("config")) {
			String sql;
			sql = "create table if not exists conditional_forwarder(id int not null primary key auto_increment, domain varchar(255), ip varchar(255));";
			if(!o.execute(sql)) return false;
		} catch(Exception e){
			logger.error(e.toString());
			return false;
		}
		// The updater runs only after the table exists. Its outcome is not checked before the
		// version is set.
		jahaslist_updater.update();
		return setVersion(latest_version);
	}

	public static boolean addDisableVersionCheck(Logger logger) {
		int latest_version = 4661;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.get("config")) {
			String sql;
			sql = "alter table config add column if not exists disable_version_check varchar(5) not null default 'FALSE'";
			if(!o.execute(sql)) return false;
		} catch(Exception e){
			logger.error(e.toString());
			return false;
		}
		return setVersion(latest_version);
	}

	public static boolean addSubAdminPermSystem(Logger logger) {
		int latest_version = 4663;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.get("config")) { 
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

	public static boolean addNxproxyAndroidColumns(Logger logger) {
		int latest_version = 4671;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.get("config")) {
			String sql;
			sql = "alter table policy_nxproxy add column if not exists enable_android varchar(5) not null default 'TRUE';";
			sql += "alter table policy_nxproxy add column if not exists bypassed_packages varchar(10000);";
			if(!o.execute(sql)) return false;
		} catch(Exception e){
			return false;
		}
		return setVersion(latest_version);
	}

	public static boolean addFileExport(Logger logger) {
		int latest_version = 4672;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.get("config")) { 
			String sql;
			sql = "alter table config add column if not exists file_export varchar(5) not null default 'FALSE';";
			if(!o.execute(sql)) return false;
		} catch(Exception e){
			return false;
		}
		return setVersion(latest_version);
	}

	public static boolean addKillFlag(Logger logger) {
		int latest_version = 4678;
		logger.info("DUuDCT, updating to " + latest_version);
		try(DbConnection o = DbPool.get("config")) { 
			String sql;
			sql = "alter table config add column if not exists kill_flag varchar(5) not null default 'FALSE'";
			if(!o.execute(sql)) return false;
		} catch(Exception e){
			logger.error(e.toString());
			return false;
		}
		return setVersion(latest_version);
	}

	public static boolean makeAnswerArrNullable(Logger logger) {
		int latest_version = 4698;
		logger.info("DUuDCT, updating to " + latest_version);
		// With no catch block, an exception from getting the connection or from execute reaches
		// the caller instead of becoming a false return. The same applies to the next two steps.
		try(DbConnection o = DbPool.get("pstcache")) {
			String sql;
			sql = "alter table persistent_cache alter column answer_arr varchar(2000) null";
			if(!o.execute(sql)) {
				return false;
			}
		}
		return setVersion(latest_version);
	}

	public static boolean addRandomDomainAttackDetect(Logger logger) {
		int dbver = 4703;
		logger.info("DUuDCT, updating to " + dbver);
		try(DbConnection o = DbPool.get("config")) {
			String sql = "alter table classifier_setup add column if not exists random_domain_attack_detect varchar(5) not null default 'TRUE'";
			boolean ret = o.execute(sql);
			if(!ret) return false;
		}
		return setVersion(dbver); 
	}

	/**
	 * This step changes no schema. It only runs the updater again and records the version.
	 */
	public static boolean rerunJahaslistUpdate(Logger logger) {
		int version = 4711;
		logger.info("DUuDCT, updating to " + version);
		jahaslist_updater.update();
		return setVersion(version);
	}

	public static boolean createRealUnameAndPolicyUserTables(Logger logger) {
		int version = 4713;
		logger.info("DUuDCT, updating to " + version);
		try(DbConnection conn = DbPool.get("config")) {
			String q = "";

			q+=	"create table if not exists real_uname_cache(\n";
			q+=	"id int not null primary key auto_increment\n";
			q+=	", op_id int not null\n";
			// The pattern yyyyMMddHHmm is 4+2+2+2+2 = 12 characters, which matches varchar(12).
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

}
