/*
 * Keeps one set of Commons DBCP2 pools to H2 databases, built once by a lazily created singleton.
 * The slave flag decides where five shared databases live: over H2 TCP on the master, or as local
 * files. Four other databases are always local files. Each connect method borrows from one pool
 * and wraps the result in a DbConnection, and closeAll shuts every pool. Static helpers build SQL
 * text for the log, block, signal, stats and ruleset listings, derive per-operator table names
 * from a user string, create those tables, check whether a table exists and list operators.
 */
package app.core;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import nxd.util.DbConnection;
import nxd.util.DbResultSet;

import lombok.SneakyThrows;
import org.apache.commons.dbcp2.BasicDataSource;

/**
 * This class provides DB Connections.
 */
public class DbPool {

  /**
   * Null until the first getInstance call builds the pools; the same instance is then returned for
   * the life of the class.
   */
  private static DbPool singleInstance = null;
  private AppConfig fullConfig = null;
  /**
   * One pool per database; each is assigned exactly once in the constructor and never replaced, so
   * closeAll and the connect methods can use them without null checks.
   */
  private BasicDataSource cfgDS = null;
  private BasicDataSource logDS = null;
  private BasicDataSource bloDS = null;
  private BasicDataSource jahDS = null;
  private BasicDataSource localDS = null;
  private BasicDataSource cacheDS = null;
  private BasicDataSource komcacheDS = null;
  private BasicDataSource opstatsDS = null;
  private BasicDataSource jahaslistBackupDS = null;

  private DbPool() {
    fullConfig = AppConfig.getInstance();
    if (fullConfig.slaveFlag) {
      // Slave Mode
      cfgDS = createDataSource(String.format("jdbc:h2:tcp://%s:%s/config", fullConfig.masterIp, fullConfig.h2dbPort));
      logDS = createDataSource(String.format("jdbc:h2:tcp://%s:%s/traffic", fullConfig.masterIp, fullConfig.h2dbPort));
      bloDS = createDataSource(String.format("jdbc:h2:tcp://%s:%s/blacklist", fullConfig.masterIp, fullConfig.h2dbPort));
      jahDS = createDataSource(String.format("jdbc:h2:tcp://%s:%s/jahaslist", fullConfig.masterIp, fullConfig.h2dbPort));
      opstatsDS = createDataSource(String.format("jdbc:h2:tcp://%s:%s/opstats", fullConfig.masterIp, fullConfig.h2dbPort));
    } else {
      // Outside slave mode the same five databases are plain files under AppPaths.dbPath.
      cfgDS = createDataSource("jdbc:h2:" + AppPaths.dbPath + "/config");
      logDS = createDataSource("jdbc:h2:" + AppPaths.dbPath + "/traffic");
      bloDS = createDataSource("jdbc:h2:" + AppPaths.dbPath + "/blacklist");
      jahDS = createDataSource("jdbc:h2:" + AppPaths.dbPath + "/jahaslist");
      opstatsDS = createDataSource("jdbc:h2:" + AppPaths.dbPath + "/opstats");
    }
    // These four pools point at local files in both modes, so each node keeps its own copy.
    localDS = createDataSource("jdbc:h2:" + AppPaths.dbPath + "/local");
    cacheDS = createDataSource("jdbc:h2:" + AppPaths.dbPath + "/pstcache");
    komcacheDS = createDataSource("jdbc:h2:" + AppPaths.dbPath + "/komcache");
    // Uses the same local file URL as jahDS does in non-slave mode, so there the two pools open
    // one file; in slave mode this pool reads the local copy while jahDS reads the master's.
    jahaslistBackupDS = createDataSource("jdbc:h2:" + AppPaths.dbPath + "/jahaslist");
  }

  // Singleton
  public static DbPool getInstance() {
    // The first call runs the constructor, which only configures the nine pools; DBCP2 opens real
    // connections on the first getConnection of each pool.
    if (singleInstance == null) {
      singleInstance = new DbPool();
    }
    return singleInstance;
  }

  /**
   * Release the resources.
   */
  @SneakyThrows
  public void closeAll() {
    // SneakyThrows lets a checked SQLException from any close escape undeclared, and such a
    // failure skips the closes after it. After a pool is closed, its connect method catches the
    // error and returns a DbConnection with no connection set.
    cfgDS.close();
    bloDS.close();
    jahDS.close();
    localDS.close();
    cacheDS.close();
    komcacheDS.close();
    opstatsDS.close();
    logDS.close();
    jahaslistBackupDS.close();
  }

  /**
   * All pools share these limits: at most 256 open connections, no idle minimum, at most 10 kept
   * idle, and a 5 s (5 * 1000 ms) wait for a free connection before getConnection fails. An
   * evictor runs every 5 minutes and drops connections idle for 5 minutes or more; "select 1" is
   * the validation query.
   */
  private BasicDataSource createDataSource(String dbUrl) {
    BasicDataSource ds = new BasicDataSource();
    ds.setDriverClassName(SecretStrings.secretOne);
    ds.setUrl(dbUrl);
    ds.setUsername(SecretStrings.secretTwo);
    ds.setPassword(SecretStrings.secretThree);
    ds.setMaxTotal(256);
    ds.setMinIdle(0);
    ds.setMaxIdle(10);
    ds.setMaxWaitMillis(5 * 1000);
    ds.setValidationQuery("select 1");
    ds.setTimeBetweenEvictionRunsMillis(5 * 60 * 1000);
    ds.setMinEvictableIdleTimeMillis(5 * 60 * 1000);
    return ds;
  }

  public DbConnection connectConfig() {
    // Returns a DbConnection in POOLED mode even when borrowing fails, because the exception is
    // swallowed. Callers therefore never get null and must detect a missing connection through
    // DbConnection itself.
    DbConnection dbcon = new DbConnection(DbConnection.POOLED);
    try {
      Connection con = cfgDS.getConnection();
      dbcon.setConnection(con);
    } catch (Exception ignore) {
    }
    return dbcon;
  }

  /**
   * Same pattern as connectConfig, on the traffic database, which is on the master in slave mode.
   */
  public DbConnection connectTraffic() {
    DbConnection dbcon = new DbConnection(DbConnection.POOLED);
    try {
      Connection con = logDS.getConnection();
      dbcon.setConnection(con);
    } catch (Exception ignore) {
    }
    return dbcon;
  }

  /**
   * Same pattern as connectConfig, on the blacklist database.
   */
  public DbConnection connectBlacklist() {
    DbConnection dbcon = new DbConnection(DbConnection.POOLED);
    try {
      Connection con = bloDS.getConnection();
      dbcon.setConnection(con);
    } catch (Exception ignore) {
    }
    return dbcon;
  }

  /**
   * Same pattern as connectConfig, on the jahaslist database, which is on the master in slave
   * mode.
   */
  public DbConnection connectJahaslist() {
    DbConnection dbcon = new DbConnection(DbConnection.POOLED);
    try {
      Connection con = jahDS.getConnection();
      dbcon.setConnection(con);
    } catch (Exception ignore) {
    }
    return dbcon;
  }

  /**
   * Same pattern as connectConfig, on the pool that always uses the local jahaslist file.
   */
  public DbConnection connectJahaslistBackup() {
    DbConnection dbcon = new DbConnection(DbConnection.POOLED);
    try {
      Connection con = jahaslistBackupDS.getConnection();
      dbcon.setConnection(con);
    } catch (Exception ignore) {
    }
    return dbcon;
  }

  /**
   * Same pattern as connectConfig, on the node's own local database.
   */
  public DbConnection connectLocal() {
    DbConnection dbcon = new DbConnection(DbConnection.POOLED);
    try {
      Connection con = localDS.getConnection();
      dbcon.setConnection(con);
    } catch (Exception ignore) {
    }
    return dbcon;
  }

  /**
   * Same pattern as connectConfig, on the local pstcache file.
   */
  public DbConnection connectPstcache() {
    DbConnection dbcon = new DbConnection(DbConnection.POOLED);
    try {
      Connection con = cacheDS.getConnection();
      dbcon.setConnection(con);
    } catch (Exception ignore) {
    }
    return dbcon;
  }

  /**
   * Same pattern as connectConfig, on the local komcache file.
   */
  public DbConnection connectKomcache() {
    DbConnection dbcon = new DbConnection(DbConnection.POOLED);
    try {
      Connection con = komcacheDS.getConnection();
      dbcon.setConnection(con);
    } catch (Exception ignore) {
    }
    return dbcon;
  }

  /**
   * Same pattern as connectConfig, on the opstats database, which is on the master in slave mode.
   */
  public DbConnection connectOpstats() {
    DbConnection dbcon = new DbConnection(DbConnection.POOLED);
    try {
      Connection con = opstatsDS.getConnection();
      dbcon.setConnection(con);
    } catch (Exception ignore) {
    }
    return dbcon;

  }

  // Other names the callers use for the config and local pools.
  public DbConnection getConnection() { return connectConfig(); }
  /**
   * Both names resolve to the config pool, so they behave exactly like connectConfig.
   */
  public DbConnection getMainConnection() { return connectConfig(); }
  public DbConnection getLocalConnection() { return connectLocal(); }

  /**
   * Open a plain connection to a file based DB (H2) without the connection pool. Remember to call 'close' once done.
   *
   * @param dbName The DB file name under the DB folder.
   * @return DB Connection, or null if it could not be opened.
   */
  public static DbConnection openDirect(String dbName) {
    // Bypasses the pools and is static, so it works without getInstance. For example, dbName
    // "local" yields jdbc:h2:<dbPath>/local, the same file localDS uses. Unlike the connect
    // methods, it returns null on failure.
    String dbFilePath = AppPaths.dbPath + "/" + dbName;
    DbConnection dbcon = new DbConnection();
    if (!dbcon.open(SecretStrings.secretOne, "jdbc:h2:" + dbFilePath, SecretStrings.secretTwo, SecretStrings.secretThree)) {
      return null;
    }
    return dbcon;
  }

  public static String getLogListQuery() {
    // Inner-joins log to seven lookup tables by id, so a log row with any id missing from its
    // lookup table is left out. The text ends inside the where clause, so any filter a caller
    // appends must start with "and".
    StringBuilder sb = new StringBuilder();
    sb.append("select ");
    sb.append("   a.id id, a.op_id op_id, a.ctime ctime, a.block_flag block_flag, a.cnt cnt, a.type type ");
    sb.append("   , b.domain domain, c.clt_ip clt_ip, d.user user, e.policy policy, f.category category, g.operator operator ");
    sb.append("   , a.reason_id reason_id, h.detail detail ");
    sb.append(" from ");
    sb.append("   log a, log_domain b, log_clt_ip c, log_user d, log_policy e, log_category f, log_operator g, log_detail h ");
    sb.append(" where ");
    sb.append("   a.domain_id = b.id and a.clt_ip_id = c.id and a.user_id = d.id and a.policy_id = e.id ");
    sb.append("   and a.category_id = f.id and a.op_id = g.id and a.detail_id = h.id");
    return sb.toString();
  }

  /**
   * Uses the same from and where parts as getLogListQuery, so the count matches the number of rows
   * that query returns.
   */
  public static String getLogCountQuery() {
    StringBuilder sb = new StringBuilder();
    sb.append("select count(*) ");
    sb.append(" from ");
    sb.append("   log a, log_domain b, log_clt_ip c, log_user d, log_policy e, log_category f, log_operator g, log_detail h ");
    sb.append(" where ");
    sb.append("   a.domain_id = b.id and a.clt_ip_id = c.id and a.user_id = d.id and a.policy_id = e.id ");
    sb.append("   and a.category_id = f.id and a.op_id = g.id and a.detail_id = h.id");
    return sb.toString();
  }

  /**
   * The per-operator variant reads the table named by localLogTableName. It drops the operator
   * join and column, and it joins log_clt_ip through local_ip_id instead of clt_ip_id.
   * String.format puts the table name into the single %s.
   */
  public static String getLocalLogListQuery(String user) {
    String table = localLogTableName(user);
    StringBuilder sb = new StringBuilder();
    sb.append("select ");
    sb.append("   a.id id, a.ctime ctime, a.block_flag block_flag, a.cnt cnt, a.type type ");
    sb.append("   , b.domain domain, c.clt_ip clt_ip, d.user user, e.policy policy, f.category category ");
    sb.append("   , a.reason_id reason_id, h.detail detail ");
    sb.append(" from ");
    sb.append("   %s a, log_domain b, log_clt_ip c, log_user d, log_policy e, log_category f, log_detail h ");
    sb.append(" where ");
    sb.append("   a.domain_id = b.id and a.local_ip_id = c.id and a.user_id = d.id and a.policy_id = e.id ");
    sb.append("   and a.category_id = f.id and a.detail_id = h.id");
    return String.format(sb.toString(), table);
  }

  /**
   * Uses the same table, joins and conditions as getLocalLogListQuery, so the two stay consistent.
   */
  public static String getLocalLogCountQuery(String user) {
    String table = localLogTableName(user);
    StringBuilder sb = new StringBuilder();
    sb.append("select count(*) ");
    sb.append(" from ");
    sb.append("   %s a, log_domain b, log_clt_ip c, log_user d, log_policy e, log_category f, log_detail h ");
    sb.append(" where ");
    sb.append("   a.domain_id = b.id and a.local_ip_id = c.id and a.user_id = d.id and a.policy_id = e.id ");
    sb.append("   and a.category_id = f.id and a.detail_id = h.id");
    return String.format(sb.toString(), table);
  }

  /**
   * Same shape and joins as getLogListQuery, read from the block table instead of log.
   */
  public static String getBlockListQuery() {
    StringBuilder sb = new StringBuilder();
    sb.append("select ");
    sb.append("   a.id id, a.op_id op_id, a.ctime ctime, a.block_flag block_flag, a.cnt cnt, a.type type ");
    sb.append("   , b.domain domain, c.clt_ip clt_ip, d.user user, e.policy policy, f.category category, g.operator operator ");
    sb.append("   , a.reason_id reason_id, h.detail detail ");
    sb.append(" from ");
    sb.append("   block a, log_domain b, log_clt_ip c, log_user d, log_policy e, log_category f, log_operator g, log_detail h ");
    sb.append(" where ");
    sb.append("   a.domain_id = b.id and a.clt_ip_id = c.id and a.user_id = d.id and a.policy_id = e.id ");
    sb.append("   and a.category_id = f.id and a.op_id = g.id and a.detail_id = h.id");
    return sb.toString();
  }

  /**
   * Count counterpart of getBlockListQuery with identical joins.
   */
  public static String getBlockCountQuery() {
    StringBuilder sb = new StringBuilder();
    sb.append("select count(*) ");
    sb.append(" from ");
    sb.append("   block a, log_domain b, log_clt_ip c, log_user d, log_policy e, log_category f, log_operator g, log_detail h ");
    sb.append(" where ");
    sb.append("   a.domain_id = b.id and a.clt_ip_id = c.id and a.user_id = d.id and a.policy_id = e.id ");
    sb.append("   and a.category_id = f.id and a.op_id = g.id and a.detail_id = h.id");
    return sb.toString();
  }

  /**
   * Same as getLocalLogListQuery but on the per-operator block table from localBlockTableName.
   */
  public static String getLocalBlockListQuery(String user) {
    String table = localBlockTableName(user);
    StringBuilder sb = new StringBuilder();
    sb.append("select ");
    sb.append("   a.id id, a.ctime ctime, a.block_flag block_flag, a.cnt cnt, a.type type ");
    sb.append("   , b.domain domain, c.clt_ip clt_ip, d.user user, e.policy policy, f.category category ");
    sb.append("   , a.reason_id reason_id, h.detail detail ");
    sb.append(" from ");
    sb.append("   %s a, log_domain b, log_clt_ip c, log_user d, log_policy e, log_category f, log_detail h ");
    sb.append(" where ");
    sb.append("   a.domain_id = b.id and a.local_ip_id = c.id and a.user_id = d.id and a.policy_id = e.id ");
    sb.append("   and a.category_id = f.id and a.detail_id = h.id");
    return String.format(sb.toString(), table);
  }

  /**
   * Count counterpart of getLocalBlockListQuery with identical joins.
   */
  public static String getLocalBlockCountQuery(String user) {
    String table = localBlockTableName(user);
    StringBuilder sb = new StringBuilder();
    sb.append("select count(*) ");
    sb.append(" from ");
    sb.append("   %s a, log_domain b, log_clt_ip c, log_user d, log_policy e, log_category f, log_detail h ");
    sb.append(" where ");
    sb.append("   a.domain_id = b.id and a.local_ip_id = c.id and a.user_id = d.id and a.policy_id = e.id ");
    sb.append("   and a.category_id = f.id and a.detail_id = h.id");
    return String.format(sb.toString(), table);
  }

  /**
   * Signal rows join only the domain, client IP and user lookups; no policy, category or detail
   * columns are returned.
   */
  public static String getSignalListQuery() {
    StringBuilder sb = new StringBuilder();
    sb.append("select ");
    sb.append("   a.id id, a.op_id op_id, a.ctime ctime, b.domain domain, c.clt_ip clt_ip, d.user user ");
    sb.append(" from ");
    sb.append("   signal a, log_domain b, log_clt_ip c, log_user d ");
    sb.append(" where ");
    sb.append("   a.domain_id = b.id and a.clt_ip_id = c.id and a.user_id = d.id");
    return sb.toString();
  }

  /**
   * Count counterpart of getSignalListQuery over the same three joins.
   */
  public static String getSignalCountQuery() {
    StringBuilder sb = new StringBuilder();
    sb.append("select count(*) ");
    sb.append(" from ");
    sb.append("   signal a, log_domain b, log_clt_ip c, log_user d ");
    sb.append(" where ");
    sb.append("   a.domain_id = b.id and a.clt_ip_id = c.id and a.user_id = d.id");
    return sb.toString();
  }

  /**
   * Returns every stats row with its operator name; stats rows whose op_id has no operator row are
   * dropped by the join.
   */
  public static String getOperatorStatsQuery() {
    StringBuilder sb = new StringBuilder();
    sb.append("select ");
    sb.append("   a.id id, a.op_id op_id, a.ctime ctime, a.request_sum request_sum, a.request_cnt request_cnt ");
    sb.append("   , a.block_sum block_sum, a.block_cnt block_cnt, a.domain_cnt domain_cnt ");
    sb.append("   , a.user_cnt user_cnt, a.clt_ip_cnt clt_ip_cnt, a.signal_cnt signal_cnt, a.local_ip_cnt local_ip_cnt, b.operator operator ");
    sb.append(" from ");
    sb.append("   log_operator_stats a, log_operator b ");
    sb.append(" where ");
    sb.append("   a.op_id = b.id");
    return sb.toString();
  }

  /**
   * Adds each rule's category name from category_jahas by category_id.
   */
  public static String getRulesetQuery() {
    return "select a.id id, a.target target, a.keyword keyword, a.points points, a.hits hits, a.category_id category_id"
            + "    , b.name category_name from classifier_ruleset a, category_jahas b"
            + "    where a.category_id = b.id";
  }

  public static String localLogTableName(String user) {
    // Every character outside ASCII letters and digits becomes an underscore, so "op-1.a" gives
    // "zop_op_1_a_log". Different users such as "a-b" and "a.b" map to the same table, and a null
    // user throws NullPointerException.
    String name = user.replaceAll("[^a-zA-Z0-9]", "_");
    return "zop_" + name + "_log";
  }

  /**
   * Same mapping as localLogTableName, with the suffix _block.
   */
  public static String localBlockTableName(String user) {
    String name = user.replaceAll("[^a-zA-Z0-9]", "_");
    return "zop_" + name + "_block";
  }

  // Other names the report DAOs use for the two per-operator tables.
  public static String logTable(String user) { return localLogTableName(user); }
  /**
   * These aliases each return one of the two names above; three map to the log table and three to
   * the block table.
   */
  public static String getRequestTable(String user) { return localLogTableName(user); }
  public static String opHourTable(String user) { return localLogTableName(user); }
  public static String blockTable(String user) { return localBlockTableName(user); }
  public static String getBlockTable(String user) { return localBlockTableName(user); }
  public static String hourTable(String user) { return localBlockTableName(user); }

  /**
   * Builds two semicolon-separated statement groups in one string: one for the log table and one
   * for the block table, with identical columns. Each group also creates an index on ctime.
   */
  public static String createTablesSql(String user) {
    String logTable = localLogTableName(user);
    String blockTable = localBlockTableName(user);
    String sql = "create table if not exists %s("
            + "id int not null primary key auto_increment, ctime varchar(12) not null"
            + ", hh varchar(2) not null default '00', dd varchar(2) not null default '00'"
            + ", block_flag tinyint not null default 0"
            + ", domain_id int not null, clt_ip_id int not null, user_id int not null"
            + ", reason_id tinyint not null, policy_id int not null, category_id int not null, cnt int not null default 0, type int not null default 0, first_catid int not null"
            + ", detail_id int not null, local_ip_id int not null);"
            + "create index if not exists idx_%s on %s(ctime);"
            + "create table if not exists %s("
            + "id int not null primary key auto_increment, ctime varchar(12) not null"
            + ", hh varchar(2) not null default '00', dd varchar(2) not null default '00'"
            + ", block_flag tinyint not null default 0"
            + ", domain_id int not null, clt_ip_id int not null, user_id int not null"
            + ", reason_id tinyint not null, policy_id int not null, category_id int not null, cnt int not null default 0, type int not null default 0, first_catid int not null"
            + ", detail_id int not null, local_ip_id int not null);"
            + "create index if not exists idx_%s on %s(ctime);";
    // The six arguments fill the %s slots in order: table, index suffix, indexed table, first for
    // the log table and then for the block table. For example, user "ops" gives the index
    // idx_zop_ops_log on zop_ops_log(ctime). Because of "if not exists", running the script again
    // changes nothing.
    return String.format(sql, logTable, logTable, logTable, blockTable, blockTable, blockTable);
  }

  /**
   * Check if a given table exists or not.
   *
   * @param table Table name.
   * @return true if exists. Otherwise, return false.
   */
  public static boolean tableExists(String table) {
    try {
      // Looks only in the traffic database's information_schema, so tables in other databases read
      // as absent.
      try (DbConnection dbcon = getInstance().connectTraffic()) {
        // Quotes are doubled so the name stays inside the SQL literal
        String sql = String.format("select count(*) from information_schema.tables where table_name = '%s'", table.toUpperCase().replace("'", "''"));
        long cnt = dbcon.selectCount(sql);
        if (cnt > 0) {
          return true;
        }
      }
    } catch (Exception ignore) {
    }
    // Reached when the count is zero or any exception occurs, including a failed connection.
    return false;
  }

  /**
   * Return a list of Operators.
   *
   * @return operator names; empty on error.
   */
  public static List<String> listOperatorNames() {
    List<String> opList = new ArrayList<>();
    String sql = "select name from operator";
    // Reads the first column of each operator row from the config database; both resources close
    // when the block ends.
    try (DbConnection dbcon = getInstance().connectConfig(); DbResultSet rs = dbcon.query(sql)) {
      while (rs.next()) {
        opList.add(rs.getString(1));
      }
    } catch (Exception ignore) {
    }
    // If an error occurs partway through, the names read before it are still returned, so the list
    // may be partial or empty.
    return opList;
  }
}
