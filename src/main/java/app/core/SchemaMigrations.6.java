package app.core;

import nxd.util.DbConnection;
import nxd.service.JahaslistUpdater;

import org.slf4j.Logger;

// Schema migration steps: each step logs its target version, runs its SQL on a database
// connection, and then records the new version.
public class SchemaMigrations {
  /**
   * This is one shared instance for all steps that call reload after changing settings.
   */
  private static JahaslistUpdater reloader;

  /**
   * Each step logs its target version, runs its SQL, and returns the result of setVersion; any
   * false return before that leaves the version unrecorded.
   */
  public static boolean addLocalIpColumns(Logger logger) {
    int version = 425;
    logger.info("DUuDCT, updating to " + version);

    // The banner goes to the console as well as the log because the alters and full-table updates
    // on the traffic tables can be slow.
    System.out.println("**********************************************************************");
    System.out.println("We are updating your traffic DB. It may take several minutes depending");
    System.out.println("on your traffic DB size and your system performance!");
    System.out.println("**********************************************************************");

    try (DbConnection db = DbPool.openDirect("traffic")) {
      String sql = "alter table log_operator_stats add column if not exists local_ip_cnt int not null default 0;";
      // A false return leaves the stored version unchanged, but statements already run in this
      // step stay applied, so a rerun has to tolerate them; the "if not exists" clauses allow
      // that.
      if (!db.execute(sql)) {
        return false;
      }

      // The new column is nullable, and the update copies clt_ip_id into it so existing log rows
      // start with the same value.
      sql =
          "alter table log add column if not exists local_ip_id int;" +
          "update log set local_ip_id = clt_ip_id;";
      if (!db.execute(sql)) {
        return false;
      }

      // Block rows are backfilled the same way as log rows, so local_ip_id matches clt_ip_id on
      // every existing row.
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
      int cnt = db.queryInt("select count(*) from classifier_ruleset");
      // mod_cnt is set to 1 on every classifier_setup row only when classifier_ruleset holds
      // neither 416 nor 420 rows; with either count the column keeps its default of 0.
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
   * This step records 4270 without touching any table.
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
      String sql = "alter table allowed_ip alter column gui rename to gui_allowed;";
      // The result of execute is not checked, and any exception from opening or running is logged
      // at info level, so this step always goes on to record 4271.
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
      // The old pst_cache table is dropped, not copied, so its rows are lost when persistent_cache
      // replaces it.
      String sql = "drop table if exists pst_cache";
      if (!db.execute(sql)) {
        return false;
      }

      // The index covers (domain, query_type) and is not unique.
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
      if (!db.execute(sql)) {
        return false;
      }

      // remove dynamic dns settings
      sql =
          "alter table dns_setup drop column if exists clt_cache_ttl;" +
          "alter table dns_setup drop column if exists dynamic_dns_domain;";
      // All four drops are sent in one execute call, so a single false result aborts the whole
      // group.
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
      String sql = "create table if not exists policy_cxblock(" +
                   "id int not null primary key auto_increment, " +
                   "op_id int not null default 0, " +
                   "enable_filter varchar(5) not null default 'TRUE', " +
                   "block_ip_host varchar(5) not null default 'FALSE', " +
                   "blocked_keyword varchar(3000), " +
                   "cache_ttl int not null default 300);";
      // A single row is seeded with op_id 0 and the other column defaults.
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
    // This step changes no schema and only triggers a reload before recording 4327.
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

    // The reload runs only after the column was added without error.
    reloader.reload();
    return setVersion(version);
  }

  /////////
  // update to version 4334

  public static boolean bumpVersion4334(Logger logger) {
    // This step records 4334 without touching any table.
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
      String sql = "create table if not exists common_bypass(" +
                   "bypass_auth varchar(5) not null default 'FALSE', " +
                   "bypass_filter varchar(5) not null default 'FALSE', " +
                   "domain varchar(100000));";
      // One row is seeded so the table holds a settings row; the other columns take their
      // defaults.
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

    // blocklist_cache lives in the jahaslist database, so it needs its own connection; if this
    // part fails, the config tables created above remain and the version is not recorded.
    try (DbConnection db = DbPool.openDirect("jahaslist")) {
      String sql = "create table if not exists blocklist_cache(" +
                   "id int not null primary key auto_increment, " +
                   "blocklist_id int not null, " +
                   "category_id int not null default 0, " +
                   "domain varchar(255) not null, " +
                   "merge_flag boolean not null default false);";
      // The index is on domain alone, which serves lookups by domain across all blocklists.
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

    // This step closes the connection by hand, so each exit after a successful open calls close; a
    // null connection returns false without recording the version.
    DbConnection db = DbPool.openDirect("local");
    if (db == null) {
      return false;
    }

    String sql = "alter table config add column if not exists enable_login_redirection varchar(5) not null default 'FALSE'";
    if (!db.execute(sql)) {
      db.close();
      return false;
    }

    // The connection is closed before the reload, and the version is recorded only after reload
    // returns.
    db.close();
    reloader.reload();
    return setVersion(version);
  }

  /////////
  // update to version 4341

  public static boolean createOpDnsTable(Logger logger) {
    int version = 4341;
    logger.info("DUuDCT, updating to " + version);

    // The connection is closed by hand on both the failure path and the success path.
    DbConnection db = DbPool.openDirect("config");
    if (db == null) {
      return false;
    }

    String sql = "create table if not exists op_dns(" +
                "id int not null primary key auto_increment, " +
                "op_id int not null default 0, " +
                "local_dns varchar(255), " +
                "local_domain varchar(255), " +
                "use_local_dns varchar(5) not null default 'FALSE');";
    // The unique index permits one op_dns row per op_id.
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
    reloader.reload();
    return setVersion(version);
  }

  /////////
  // update to version 4344

  public static boolean createIpSessionTable(Logger logger) {
    int version = 4344;
    logger.info("DUuDCT, updating to " + version);

    try (DbConnection db = DbPool.openDirect("config")) {
      String sql = "create table if not exists ip_session(" +
                   "id int not null primary key auto_increment, " +
                   "ip varchar(15) not null, " +
                   "uname varchar(64) not null);";
      // The index is not unique, so one ip may have several sessions. varchar(15) fits the longest
      // dotted IPv4 form, such as 255.255.255.255.
      sql += "create index idx_ip_session on ip_session(ip);";
      if (!db.execute(sql)) {
        return false;
      }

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
      // exp_date has no default, so existing operators get null.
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
      // This sets every dns_setup row to 'FALSE', whatever it held, overriding the 'TRUE' default
      // that 4352 gave existing rows.
      sql += "update dns_setup set drop_attack_request_by_ip = 'FALSE';";
      if (!db.execute(sql)) {
        return false;
      }

      // add trial flag and creation time to operator
      sql = "alter table operator add column if not exists trial_flag varchar(5) not null default 'FALSE';";
      // Existing operator rows receive the default ctime at the moment the column is added, not
      // their real creation time.
      sql += "alter table operator add column if not exists ctime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm')";
      if (!db.execute(sql)) {
        return false;
      }

      // add syslog json flag to config
      sql = "alter table config add column if not exists syslog_json varchar(5) not null default 'FALSE';";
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
      // As with policy_cxblock, one row with op_id 0 and enable_filter 'TRUE' is seeded.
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
      // The unique index allows only one request per username.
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
      // One license_policy row is seeded so the remaining limits read as their column defaults.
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

    // The reload runs before 4356 is recorded, and this step makes no schema change.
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
      if (!db.execute(sql)) {
        return false;
      }

      // add silent_block to config
      sql = "alter table config add column if not exists silent_block varchar(5) not null default 'FALSE';";
      if (!db.execute(sql)) {
        return false;
      }
    }

    return setVersion(version);
  }

}
