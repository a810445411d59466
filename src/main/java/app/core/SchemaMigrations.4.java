package app.core;

import nxd.jahaslist.JahaslistUpdater;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

import org.slf4j.Logger;

/**
 * Each method applies one schema step to the database it names and returns false at the first
 * failed statement, before setVersion runs. Most statements use "if not exists" or "if exists", so
 * running a step again over a partly applied schema repeats only what is missing.
 */
public class SchemaMigrations {
    private static JahaslistUpdater reloader;

    // index 304 -----------------------------------------------
    // netsweeper table on the cache db
    public static boolean createNetsweeperTable(Logger log) {
        int currVersion = 304;
        log.info("DUuDCT, updating to " + currVersion);
        try(DbConnection conn = DbPool.openDirect("cache")) {
            // mtime defaults to a 12-character minute stamp: the pattern yyyyMMddHHmm is 4+2+2+2+2
            // = 12 characters, matching varchar(12).
            String sql = """
                    create table if not exists netsweeper(id int not null primary key auto_increment, domain varchar(255) not null, category varchar(255) not null, mtime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm'));
                    create index if not exists idx_netsweeper on netsweeper(domain);
                    create index if not exists idx_netsweeper2 on netsweeper(mtime);
                    """;
            // All three statements go in one execute call, and a false result leaves 304
            // unrecorded.
            if (!conn.execute(sql))
                return false;
        }
        // The step counts as done only if setVersion returns true, since its result is returned as
        // is.
        return setVersion(currVersion);
    }

    // index 305 -----------------------------------------------
    // operator alert category
    public static boolean addOperatorAlertCategory(Logger log) {
        int currVersion = 305;
        log.info("DUuDCT, updating to " + currVersion);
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
        try(DbConnection conn = DbPool.openDirect("config")) {

            String sql = "alter table classifier_ruleset add column if not exists update_count int not null default 0";
            if (!conn.execute(sql))
                return false;

            // This runs as a separate call after the ruleset column. If it fails, update_count
            // stays in place and 307 is not recorded. A rerun skips the existing column because of
            // "if not exists".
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
        // Only the stored version changes, so later steps see 309 without any schema change.
        return setVersion(currVersion);
    }

    // index 310 -----------------------------------------------
    // zone file and dns setup tables
    public static boolean createZoneAndDnsSchema(Logger log) {
        int currVersion = 310;
        log.info("DUuDCT, updating to " + currVersion);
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
            sql += "alter table dns_setup add column if not exists dynamic_dns_ttl int not null default 60;";
            sql += "alter table dns_setup add column if not exists enable_dynamic_dns varchar(5) not null default 'FALSE';";
            if (!conn.execute(sql))
                return false;

            // create dynamic_domain table
            sql = """
                create table if not exists dynamic_domain(id int not null primary key auto_increment, domain varchar(255) not null, op_name varchar(64) not null, ip varchar(15) not null, mtime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm'));
                create index idx_dynamic_domain on dynamic_domain(domain);
            """;
            if (!conn.execute(sql))
                return false;

            // zone_file statement is built but not executed
            sql = "alter table zone_file modify column public_service varchar(5) not null default 'TRUE';";
        }
        // The traffic database is changed over a second connection after the config changes. A
        // failure here returns false with the config changes already applied and 311 not recorded.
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
        try(DbConnection connT = DbPool.openDirect("traffic")) {
            // Because of "if not exists", this is a no-op where the column is already present.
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
            // the guarded add of repository_url, so the add is applied first.
            sql = "alter table classifier_setup alter column disable_auto_update rename to enable_auto_update;";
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
        try (DbConnection conn = DbPool.openDirect("config")) {
            sql = "alter table classifier_setup add column if not exists keep_html_text varchar(5) not null default 'FALSE'";
            if (!conn.execute(sql))
                return false;
        } catch (Exception e) {
            // Exceptions from opening, running or closing are logged and turned into false, like a
            // failed statement.
            log.error(e.toString());
            return false;
        }
        // body_text belongs to the jahaslist database, not config, so this step uses two
        // connections in turn.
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
        try (DbConnection conn = DbPool.openDirect("local")) {
            String sql = """
                create table if not exists admin(name varchar(64) not null default 'admin', admin_pw varchar(40) not null default 'd033e22ae348aeb5660fc2140aec35850c4da997');
                insert into admin(name) values('admin');
            """;
            if (!conn.execute(sql))
                return false;

            // This reads the admin row from the config database. Its name and admin_pw then
            // replace the values in the local table.
            sql = "select * from admin";
            // conn stays open while the config query runs, so the update below goes to the local
            // admin table.
            try (DbConnection connT = DbPool.openDirect("config"); DbResultSet rs = connT.query(sql)) {
                String name = rs.getString("name");
                String adminPw = rs.getString("admin_pw");

                // With no where clause, the update rewrites every row of the local admin table.
                sql = "update admin set name = ?, admin_pw = ?";
                conn.execute(sql, new Object[]{name, adminPw});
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
        // Both return paths close the connection before the version is written.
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
        try (DbConnection conn = DbPool.openDirect("config")) {
            // syslog_port
            String sql = """
                    alter table config drop column if exists syslog_port;
                    """;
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
        // Only the stored version changes for 347.
        return setVersion(currVersion);
    }

}
