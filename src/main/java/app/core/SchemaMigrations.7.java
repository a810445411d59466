package app.core;

import nxd.dao.JahaslistDao;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.policy.ClientConfig;
import nxd.m.JahaslistUpdater;

import org.slf4j.Logger;

/**
 * Each step runs only from its version and returns false on the first failed statement, so
 * setVersion is reached only after all of that step's statements succeed.
 */
public class SchemaMigrations {

  /**
   * Shared by every step that calls reload() after a schema or data change.
   */
  static private JahaslistUpdater reloader;

  // Migration version.
  static final int version43 = 4363;

  // Add smtp enc type.
  static public boolean addSmtpEncType(Logger logger) {
    final int nextVersion = version43;
    logger.info("DUuDCT, updating to " + nextVersion);

    try (DbConnection connection = DbPool.openDirect("config")) {
      // The column starts at 0 for every row; the update below then sets 1 only where smtp_ssl is
      // 'TRUE'.
      if (!connection.execute("alter table alert add column if not exists smtp_enc_type int not null default 0;")) {
        return false;
      }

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
    final int nextVersion = version44;
    logger.info("DUuDCT, updating to " + nextVersion);

    try (DbConnection connection = DbPool.openDirect("config")) {
      // Seeds one row with dns_allowed NULL next to the new table.
      if (!connection.execute("create table if not exists access_control(dns_allowed varchar(10000000), dns_blocked varchar(10000000));" +
              "insert into access_control(dns_allowed) values(NULL);")) {
        return false;
      }
    }
    return setVersion(nextVersion);
  }

  /**
   * Runs as its own version right after version44, so the reload comes after access_control
   * exists.
   */
  static public boolean reloadAfterAccessControl(Logger logger) {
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
      // Flags are stored as 'TRUE'/'FALSE' strings in varchar(5), and one default row is seeded in
      // the same statement.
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
        // Host names are numbered from 1 in the order the select returns rows: the first row gets
        // generateHostName(1), the second generateHostName(2).
        int index = 1;
        while (rs.next()) {
          int id = rs.getInt("id");
          String newString = ClientConfig.generateHostName(index);

          // Runs while the result set on the same connection is still open; one failed update
          // stops the step before the version is set.
          if (!connection.execute("update policy_nxproxy set auto_switch_domain = ? where id = ?", new Object[] {newString, id})) {
            return false;
          }

          index ++;
        }
      }

      // Create the g_policy table if it is missing.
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
              "insert into g_policy(block_all) values('FALSE');")) {
        return false;
      }
    } catch (Exception e) {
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
        if (!connection.execute("alter table domain_classified add column if not exists keywords varchar(255);")) {
          return false;
        }
      }
    } catch (Exception e) {
      logger.error(e.toString());
      return false;
    }

    JahaslistDao dao = new JahaslistDao();
    // The file is named by the version, so version 4511 reads AppPaths.jahaslistPath +
    // "/4511.txt"; its result is not checked before the reload.
    dao.importFile(AppPaths.jahaslistPath + "/" + nextVersion + ".txt", true, false);

    // Reload after the import so the new keywords are picked up before the version is set.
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

  /**
   * A separate version from version52, so this reload runs only after a_query_only exists.
   */
  static public boolean reloadAfterConfigQueryOnly(Logger logger) {
    final int nextVersion = version53;

    logger.info("DUuDCT, updating to " + nextVersion);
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
        // Unlike most flags here, this one defaults to 'TRUE' for existing rows.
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
    reloader.reload();

    return setVersion(nextVersion);
  }

  // Migration version.
  static final int version56 = 4605;

  /**
   * Reloads at 4605, before the admin tables are created at 4606.
   */
  static public boolean reloadBeforeAdminTables(Logger logger) {
    final int nextVersion = version56;

    logger.info("DUuDCT, updating to " + nextVersion);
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
      // Widens blocked_keyword to 100000 characters.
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
        // The two columns are added in separate calls; if the second fails the first stays, but
        // the version is not set, and "if not exists" lets a rerun pass over it.
        if (!connection.execute("alter table policy add column if not exists block_cname_cloaking varchar(5) not null default 'FALSE'")) {
          return false;
        }

        // Add "bypass_dns_check" to the blocklist table.
        if (!connection.execute("alter table blocklist add column if not exists bypass_dns_check boolean not null default false")) {
          return false;
        }
      }
    } catch (Exception e) {
      logger.error(e.toString());
      return false;
    }

    return setVersion(nextVersion);
  }
}
