package app.core;

import nxd.service.JahaslistUpdater;
import nxd.util.DbConnection;

import org.slf4j.Logger;

// Database schema upgrade steps, one method per target version.
public class SchemaMigrations {
   /**
    * Used only by upgradeTo302, after the classifier tables are in place.
    */
   private static JahaslistUpdater reloader;

   /**
    * Creates the application and proxy policy tables and adds policy and config columns. It then
    * adds the log detail lookup to the traffic database and rebuilds log_view over it.
    */
   public static boolean upgradeTo210(Logger logger) {
      int version = 210;
      logger.info("DUuDCT, updating to " + version);
      // Written to standard output as well as the log, so it shows on the console during a long
      // upgrade.
      System.out.println("This will take some time as we need to modify traffic DB!");
      DbConnection conn = DbPool.openDirect("config");
      // Returns false before any change, and before the version is recorded, when the config
      // connection cannot be opened.
      if (conn == null) {
         return false;
      } else {
         // The lookup uses the uppercase name, so it matches only if the database lists unquoted
         // table names in uppercase. The guard keeps the seeding inserts below from adding a
         // second set of per-operator rows when this step runs again.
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
            // This seeds one policy_application row per existing operator, with every other column
            // at its default. The create and the insert go to the database in one execute call.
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
            // Same seeding as above: one policy_proxy row per existing operator, all flags at
            // 'FALSE'.
            sql = sql + "insert into policy_proxy(op_id) select id from operator";
            if (!conn.execute(sql)) {
               conn.close();
               return false;
            }
         }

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

         // Both redirect IP columns are widened to 100 characters. This alter has no existence
         // check and expects both columns to be present.
         String sql = "alter table config alter column block_redi_ip varchar(100);";
         sql = sql + "alter table config alter column rf_block_redi_ip varchar(100);";
         if (!conn.execute(sql)) {
            conn.close();
            return false;
         }

         // The default is evaluated when the column is added, so existing rows get the time of the
         // upgrade. The pattern yields 14 characters, 4 for the year and 2 each for month, day,
         // hour, minute and second, which is exactly the column width.
         sql = "alter table config add column if not exists install_time varchar(14) not null default formatdatetime(now(), 'yyyyMMddHHmmss')";
         if (!conn.execute(sql)) {
            conn.close();
            return false;
         }

         conn.close();

         // The traffic database is changed over a second connection, opened after the config
         // connection is closed. The two databases are therefore altered independently of each
         // other.
         conn = DbPool.openDirect("traffic");
         if (conn.queryInt("select count(*) from information_schema.tables where table_name = 'LOG_DETAIL'") == 0) {
            sql = "create table if not exists log_detail(";
            sql = sql + "id int not null primary key auto_increment";
            sql = sql + ", detail varchar(255) not null";
            sql = sql + ");";
            sql = sql + "create index idx_log_detail on log_detail(detail);";
            // The empty detail is the first row of a freshly created table, so it takes id 1. That
            // is the value the detail_id default on log points at, so existing log rows join to an
            // empty detail instead of dropping out of log_view.
            sql = sql + "insert into log_detail(detail) values('');";
            if (!conn.execute(sql)) {
               conn.close();
               return false;
            }

            // Existing log rows take detail_id 1, the empty detail seeded above.
            sql = "alter table log add column if not exists detail_id int not null default 1;";
            if (!conn.execute(sql)) {
               conn.close();
               return false;
            }

            // The view inner-joins every lookup table. A log row whose domain, client IP, user,
            // policy, category, operator or detail id has no matching lookup row never appears in
            // it.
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
         // The version is recorded only after every statement above has succeeded. Any false
         // return leaves the stored version unchanged, so this step is attempted again.
         return setVersion(version);
      }
   }

   /**
    * No schema change; the step only records the version. The other steps without statements do
    * the same.
    */
   public static boolean upgradeTo220(Logger logger) {
      int version = 220;
      logger.info("DUuDCT, updating to " + version);
      return setVersion(version);
   }

   public static boolean upgradeTo221(Logger logger) {
      int version = 221;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      // The column goes on allowed_ip_new, the table the 287 step later renames to allowed_ip.
      if (!conn.execute("alter table allowed_ip_new add if not exists dns_blocked varchar(1000);")) {
         conn.close();
         return false;
      } else {
         // node_ip holds up to 15 characters, the length of the longest dotted IPv4 address,
         // 255.255.255.255. The id column auto-increments but is not the key.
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

         // These columns are added outside the guard so that a cluster_monitor table created
         // before them also gains them. The if-not-exists clauses make repeated runs harmless.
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

   public static boolean upgradeTo230(Logger logger) {
      int version = 230;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("traffic");
      // Each table is renamed together with its index, so the index name keeps following the table
      // name.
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

   public static boolean upgradeTo240(Logger logger) {
      int version = 240;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      // Widens start_ip to 255 characters.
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

   public static boolean upgradeTo243(Logger logger) {
      int version = 243;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      String sql = "alter table config drop if exists login_cnt;";
      if (!conn.execute(sql)) {
         conn.close();
         return false;
      } else {
         // The guard ensures the single seed row, with conn_err_cnt 0, is inserted only when
         // license is first created.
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
            // The local database carries the same block_page and operator columns and gets the
            // same widening to 20000 characters.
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
    * Adds the operator type column and resets the client cache TTL. Returns false without changes
    * when the config connection cannot be opened.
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
            // With no where clause, clt_cache_ttl becomes 0 on every config row.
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

   public static boolean upgradeTo264(Logger logger) {
      int version = 264;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      // These are the same column additions as the 221 step. On a table that already has them,
      // each statement changes nothing.
      String sql = "alter table cluster_monitor add column if not exists req_cnt int not null default 0;";
      sql = sql + "alter table cluster_monitor add column if not exists block_cnt int not null default 0;";
      sql = sql + "alter table cluster_monitor add column if not exists user_cnt int not null default 0;";
      sql = sql + "alter table cluster_monitor add column if not exists clt_ip_cnt int not null default 0;";
      if (!conn.execute(sql)) {
         conn.close();
         return false;
      } else {
         // ctime is the primary key, so license_history holds at most one row per ctime value. Its
         // 8 characters match the width of the request_count_1d day buckets.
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

   public static boolean upgradeTo266(Logger logger) {
      int version = 266;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("traffic");
      if (conn == null) {
         return false;
      } else {
         // Any data in daily_stats is discarded.
         String sql = "drop table if exists daily_stats";
         if (!conn.execute(sql)) {
            conn.close();
            return false;
         } else {
            // The ctime widths follow the bucket size. 12 characters hold year through minute, the
            // same yyyyMMddHHmm shape used for recat.ctime; 10 stop at the hour and 8 at the day.
            sql = "create table if not exists request_count_1m(";
            sql = sql + "id int not null primary key auto_increment";
            sql = sql + ", ctime varchar(12) not null";
            sql = sql + ", req_sum int not null default 0";
            sql = sql + ", req_cnt int not null default 0";
            sql = sql + ", block_sum int not null default 0";
            sql = sql + ", block_cnt int not null default 0";
            sql = sql + ");";
            // Every table and index here uses if not exists, so running this batch again does not
            // fail on objects that already exist.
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

   public static boolean upgradeTo270(Logger logger) {
      int version = 270;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("traffic");
      if (conn == null) {
         return false;
      } else {
         // block.ctime is indexed, and hh and dd default to '00' when an insert omits them.
         // Columns declared not null without a default, such as op_id and the lookup ids, must be
         // given by every insert.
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

   public static boolean upgradeTo272(Logger logger) {
      int version = 272;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("traffic");
      if (conn == null) {
         return false;
      } else {
         // These are the same drops as the 271 step. With if exists, a database that already ran
         // them is left unchanged.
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

   public static boolean upgradeTo278(Logger logger) {
      int version = 278;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("cache");
      // Renames the table in the cache database. The step returns false if no table named cache
      // exists there.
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

   public static boolean upgradeTo280(Logger logger) {
      int version = 280;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      if (conn == null) {
         return false;
      } else {
         String sql = "create table if not exists recat(";
         sql = sql + "id int not null primary key auto_increment";
         // The default is the insert time to the minute, formatted yyyyMMddHHmm. That is 12
         // characters, the column width.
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
            // Indexes category_domain by domain.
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

   public static boolean upgradeTo284(Logger logger) {
      int version = 284;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      // Raises the page columns from the 20000 characters set in the 250 step to 100000.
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
            // The same widening to 100000 characters, applied to the local database.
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

   public static boolean upgradeTo287(Logger logger) {
      int version = 287;
      logger.info("DUuDCT, updating to " + version);
      DbConnection conn = DbPool.openDirect("config");
      Throwable failure = null;

      try {
         // The old table is dropped before the rename because a table cannot be renamed onto a
         // name that is still taken.
         if (!conn.execute("drop table if exists allowed_ip")) {
            return false;
         }

         if (conn.queryInt("select count(*) from information_schema.tables where table_name = 'ALLOWED_IP_NEW';") > 0) {
            // This runs only when allowed_ip_new exists. Without it, the step ends with no
            // allowed_ip table at all.
            String sql = "alter table allowed_ip_new rename to allowed_ip;";
            if (!conn.execute(sql)) {
               return false;
            }
         }
      } catch (Throwable thrown) {
         failure = thrown;
         throw thrown;
      } finally {
         // The connection is closed on every exit, the early false returns included. When an
         // exception is already propagating, a failure to close is attached to it as suppressed,
         // so the original exception is the one rethrown.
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
         // Indexes the rules by the pair of target and keyword.
         sql = sql + "create index idx_classifier_ruleset on classifier_ruleset(target,keyword);";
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
         // its default.
         sql = sql + "insert into classifier_setup(http_conn_timeout) values(3);";
         if (!conn.execute(sql)) {
            return false;
         }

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

      // The reload runs only after all three classifier tables exist and the connection is closed.
      // If it throws, version 302 is not recorded.
      reloader.reload();
      return setVersion(version);
   }
}
