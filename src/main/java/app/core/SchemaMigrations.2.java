package app.core;

import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.service.JahaslistUpdater;

import org.slf4j.Logger;

/**
 * Static helpers that create the traffic, jahaslist and komcache databases and step the schema
 * version kept in config. Each method opens and closes its own direct connection by database name.
 */
public class SchemaMigrations {
    private static JahaslistUpdater reloader;

    /**
     * Creates the traffic database in a single multi-statement execute and returns its result. It
     * returns true at once if the database already exists, and false if no connection can be
     * opened. Statements must stay separated by ';' because the whole schema goes out as one
     * string.
     */
    public static boolean createTrafficDb(Logger logger) {
        if (dbExists("traffic")) return true;
        logger.info("DUcDT, Creating traffic DB.");
        DbConnection con = DbPool.openDirect("traffic");
        if (con == null) return false;

        // ctime widths follow the 12-character yyyyMMddHHmm form used for defaults elsewhere in
        // this class (4+2+2+2+2 = 12). Hourly tables use 10 characters and daily tables use 8, so
        // each width fits its bucket's key.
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

        // block has the same columns as log. signal below drops hh, dd, first_catid, detail_id and
        // local_ip_id, and widens reason_id to int.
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

        // The log_* lookup tables give the ids held in the *_id columns of log, block and signal.
        // The views in upgradeTo200 join on a.domain_id = b.id and the like. Each lookup table is
        // indexed on its text column, which gives lookups by value.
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

        sql += "create table request_count_1h("
                + "id int not null primary key auto_increment"
                + ", ctime varchar(10) not null"
                + ", req_sum int not null default 0"
                + ", req_cnt int not null default 0"
                + ", block_sum int not null default 0"
                + ", block_cnt int not null default 0"
                + ");"
                + "create index idx_request_count_1h on request_count_1h(ctime);";

        // The daily totals and report_cache also carry distinct counts (domain, user, client IP,
        // operator) that the 1m, 5m and 1h tables do not have.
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

        boolean ok = con.execute(sql);
        con.close();

        return ok;
    }

    /**
     * Creates the jahaslist database the same way as createTrafficDb. After the connection is
     * closed, reloader.reload() runs whether or not execute succeeded, but it is skipped on the
     * early returns.
     */
    public static boolean createJahaslistDb(Logger logger) {
        if (dbExists("jahaslist")) return true;
        logger.info("DUcDJ, Creating jahaslist DB.");

        DbConnection db = DbPool.openDirect("jahaslist");
        if (db == null) return false;

        String sql = "create table domain_jahas("
                + "id int not null primary key auto_increment"
                + ", domain varchar(255) not null"
                + ", category varchar(255) not null"
                + ");"
                + "create index idx_domain_jahas on domain_jahas(domain);";

        // domain_unclass has no id column. Its rows hold only a domain.
        sql += "create table domain_unclass("
                + "domain varchar(255) not null"
                + ");"
                + "create index idx_domain_unclass on domain_unclass(domain);";

        // The formatdatetime default yields 12 characters, which fits varchar(12) exactly. A
        // longer pattern would not fit the column.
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

        // classified_stats is seeded with exactly one row at creation. The counters start at 0 and
        // ctime takes the creation time.
        sql += "create table classified_stats("
                + "ctime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm')"
                + ", total_count int not null default 0"
                + ", classified_count int not null default 0"
                + ", unclassified_count int not null default 0"
                + ", error_count int not null default 0"
                + ");"
                + "insert into classified_stats(total_count) values(0);";

        sql += "create table domain_excluded("
                + "id int not null primary key auto_increment"
                + ", ctime varchar(12) not null default formatdatetime(now(), 'yyyyMMddHHmm')"
                + ", domain varchar(255) not null"
                + ", reason varchar(2048) not null"
                + ");"
                + "create index idx_domain_excluded on domain_excluded(domain);";

        sql += "create table blocklist_cache("
                + "id int not null primary key auto_increment"
                + ", blocklist_id int not null"
                + ", category_id int not null default 0"
                + ", domain varchar(255) not null"
                + ", merge_flag boolean not null default false"
                + ");"
                + "create index idx_blocklist_cache on blocklist_cache(domain);";

        // action defaults to 1 when an insert omits it.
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
     * Creates the komcache database. It follows the same rules as createTrafficDb: true if the
     * database exists, false without a connection, otherwise the batch result. Both tables are
     * indexed on domain and on mtime.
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
     * Returns 0 when the config database cannot be opened, so the caller cannot tell that case
     * apart from a stored version of 0.
     */
    private static int getVersion() {
        DbConnection con = DbPool.openDirect("config");
        if (con == null) return 0;
        int version = con.queryInt("select version from config limit 1");
        con.close();
        return version;
    }

    /**
     * The version is an int, so concatenating it needs no quoting. The update has no where clause
     * and sets every row of config.
     */
    public static boolean setVersion(int version) {
        DbConnection con = DbPool.openDirect("config");
        if (con == null) return false;
        if (! con.execute("update config set version = " + version)) {
            con.close();
            return false;
        }
        con.close();

        return true;
    }

    /**
     * Logs under the same tag as the upgradeTo methods, then sets the version with no schema
     * change.
     */
    public static boolean logAndSetVersion(Logger logger, int version) {
        logger.info("DUuDCT, updating to " + version);
        return setVersion(version);
    }

    /**
     * Brings the config and traffic databases to schema 200 and sets the version only after every
     * step has returned. Steps guarded by "if not exists" or an information_schema count ignore
     * their execute result, so they can run again over a partly upgraded schema. A false return
     * can leave earlier steps applied.
     */
    public static boolean upgradeTo200(Logger logger) {
        final int version = 200;
        logger.info("DUuDCT, updating to " + version);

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

            // One row is inserted first because the updates that follow change existing rows only;
            // without it the values copied from config would have no row to land in.
            sql += "insert into alert(smtp_port) values(0);";
            // Each "update ... = select ... from config" copies a single config value into the one
            // alert row.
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
            String sql =
                    "create table admin("
                            + "name varchar(64) not null default 'admin'";
            sql += ", admin_pw varchar(40) not null default 'd033e22ae348aeb5660fc2140aec35850c4da997'";
            sql += ", magic_pw varchar(40) not null default 'MAGIC_PW_HASH_PLACEHOLDER'";
            sql += ", login_cnt int not null default 0";
            sql += ");";
            // Seeds the single admin row before copying admin_pw and magic_pw from config. The
            // column defaults apply only if config yields nothing.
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

        // Unlike the unguarded alters above, a failure here returns false before the traffic phase
        // and before the version is set.
        if (!con.execute(
                "alter table allowed_ip_new add if not exists dns_blocked varchar(1000);")) {
            con.close();
            return false;
        }

        con.close();

        // The second phase works on the traffic database. A false return from here on leaves every
        // config change above in place, and the version is not set.
        DbConnection con2 = DbPool.openDirect("traffic");
        if (con2 == null) return false;

        // These indexes still carry the history_* table names. The rename block below moves both
        // the tables and these indexes to log_* names.
        con2.execute(
                "create index if not exists idx_history_policy on history_policy(policy);" +
                        "create index if not exists idx_history_category on history_category(category);" +
                        "create index if not exists idx_history_operator on history_operator(operator);");

        // rename tables history* -> log*
        if (con2.queryInt("select count(*) from information_schema.tables where table_name = 'LOG';")==0) {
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

            sql =
                    "alter index idx_history rename to idx_log;";
            sql += "alter index idx_history_domain rename to idx_log_domain;";
            sql += "alter index idx_history_clt_ip rename to idx_log_clt_ip;";
            sql += "alter index idx_history_user rename to idx_log_user;";
            sql += "alter index idx_history_policy rename to idx_log_policy;";
            sql += "alter index idx_history_category rename to idx_log_category;";
            sql += "alter index idx_history_operator rename to idx_log_operator;";

            con2.execute(sql);

            // The stats index is dropped and recreated under the new name instead of being renamed
            // like the others.
            con2.execute("drop index if exists idx_history_op_stats;"
                    + "create index if not exists idx_log_op_stats on log_op_stats(ctime);");

            //create or replace view log_view
            sql = "create or replace view log_view as";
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
            sql += "  select";
            sql += "    a.id id, a.op_id op_id, a.ctime ctime, b.domain domain, c.clt_ip clt_ip, d.user user";
            sql += "  from";
            sql += "    signal a, log_domain b, log_clt_ip c, log_user d";
            sql += "  where";
            sql += "    a.domain_id = b.id and a.clt_ip_id = c.id and a.user_id = d.id;";
            sql += "";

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

        // Runs whenever the old LOG_OP_STATS table is present. It copies rows into
        // log_operator_stats and keeps their id values.
        if (con2.queryInt("select count(*) from information_schema.tables where table_name = 'LOG_OP_STATS'")>0) {
            String sql =
                    "insert into log_operator_stats(id, op_id, ctime, request_sum, request_cnt, block_sum, block_cnt, domain_cnt, user_cnt, clt_ip_cnt, signal_cnt)";
            sql += " select id, op_id, ctime, request_cnt, request_cnt, block_cnt, block_cnt, domain_cnt, user_cnt, clt_ip_cnt, signal_cnt from log_op_stats";
            if (!con2.execute(sql)) {
                con2.close();
                return false;
            }
        }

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

        return setVersion(version);
    }

    /**
     * Has no schema change and only records version 201.
     */
    public static boolean upgradeTo201(Logger logger) {
        final int version = 201;
        logger.info("DUuDCT, updating to " + version);

        return setVersion(version);
    }

    /**
     * Clears system_flag on policies marked 'TRUE' whose name differs from their operator's name.
     * Results of the per-row updates are not checked, and the version is set regardless.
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
        // Each matching row gets its own update, keyed by the policy id.
        while (rs.next()) {
            final int id = rs.getInt("id");

            String sql = "update policy set system_flag = 'FALSE' where id = " + id;
            db.execute(sql);
        }

        db.close();

        return setVersion(version);
    }

    /**
     * Adds enable_login_redirection with default 'FALSE', so existing config rows get 'FALSE'. A
     * failed alter returns false and leaves the version at 202.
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
}
