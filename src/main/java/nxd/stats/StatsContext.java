/*
 * Collects per-request statistics and log exports, and writes them to the traffic database once a
 * minute. On a master, requests from addLog, addLogLine, logSignal, logProxy, logSignalEvent and
 * addSignalLine become StatRecords queued in logQueue; on a slave they are sent through udpClient
 * instead. The run loop calls flush when the minute string changes. flush drains the log, block
 * and signal queues in batches, adds the totals to the 1m/5m/1h/1d request count tables, writes
 * the per-operator counters from counterMap, and then writes the per-operator groups that flushLog
 * put into opLogMap. logQueue, counterMap and opLogMap are shared by the callers and the run
 * thread, and flush resets them only after every write. Exported requests are also formatted as a
 * pipe line or JSON and sent to syslog and SyslogSender.
 */
package nxd.stats;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.AppConfig;
import app.core.DbPool;
import app.core.LicenseManager;
import app.core.RateLimiter;
import app.core.Urls;
import nxd.dictionary.DomainChecker;
import nxd.dictionary.OperatorDic;
import nxd.dictionary.PolicyDic;
import nxd.dictionary.SearchFormatter;
import nxd.listener.UdpClient;
import nxd.lookup.BlockReason;
import nxd.lookup.Request;
import nxd.config.AppBranding;
import app.core.output.SyslogSender;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

import org.json.simple.JSONObject;
import org.productivity.java.syslog4j.Syslog;
import org.productivity.java.syslog4j.SyslogIF;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single background thread that collects statistics. A master queues records and writes them to
 * the traffic database once per minute. A slave forwards each request to udpClient instead.
 */
public class StatsContext extends Thread {

    /**
     * Built by the first getInstance call; every later call returns this same object.
     */
    private static StatsContext instance = null;

    /**
     * Read on every add call and in run; slaveFlag there chooses between local queuing and
     * forwarding through udpClient.
     */
    AppConfig config = null;
    /**
     * UDP syslog client; the constructor points it at the configured host and port, and
     * logFormatted and logParsedLine write to it when remoteLogging is set.
     */
    private SyslogIF syslog = null;
    private Logger logger = null;
    private DbPool dbPool = null;
    private UdpClient udpClient = null;
    private PolicyDic policyDic = null;
    private DomainChecker domainChecker = null;
    private SearchFormatter categoryNames = null;

    /**
     * The seven ColumnSpec fields are built only by initColumns, which run calls only when
     * database logging is enabled, so otherwise they stay null.
     */
    ColumnSpec domainColumn = null;
    ColumnSpec cltIpColumn = null;
    ColumnSpec userColumn = null;
    ColumnSpec policyColumn = null;
    ColumnSpec categoryColumn = null;
    ColumnSpec operatorColumn = null;
    ColumnSpec detailColumn = null;

    /**
     * Receives logQueue.missCount once per flush.
     */
    private LicenseManager statsReporter = null;
    RateLimiter rateLimiter = null;
    /**
     * Set true only at the end of initColumns.
     */
    boolean columnsReady = false;

    /**
     * Holds the queued log, block and signal records plus the running request sums, counts and
     * seen-value sets that flush reads and then resets.
     */
    private StatsTable logQueue = null;
    /**
     * Per-operator counters; flushOpCount reads a snapshot and flush calls resetAll afterwards.
     */
    CounterMap counterMap = null;
    /**
     * Operator name to RecordGroup. It is filled by flushLogBatch during flushLog and cleared at
     * the end of the same flush, so it holds data only while a flush runs.
     */
    private Map<String, RecordGroup> opLogMap = null;
    /**
     * Day key (yyyyMMdd) of the last time the seen sets were cleared; flush compares it with the
     * current day.
     */
    private String seenDay = DateUtil.formatNow("yyyyMMdd");
    private AppBranding branding = null;
    /**
     * When true, flush returns before any write or reset, so queued records and counters are kept
     * in memory.
     */
    public boolean shuttingDown = false;


    /**
     * Runs once, from getInstance. It gathers the shared singletons and builds the three stores
     * that flush drains.
     */
    private StatsContext() {
        config = AppConfig.getInstance();
        logger = LoggerFactory.getLogger(getClass());

        syslog = Syslog.getInstance("udp");

        dbPool = DbPool.getInstance();
        udpClient = UdpClient.getInstance();
        policyDic = PolicyDic.getInstance();
        domainChecker = DomainChecker.getInstance();
        categoryNames = SearchFormatter.getInstance();

        statsReporter = LicenseManager.getInstance();
        rateLimiter = RateLimiter.getInstance();

        logQueue = new StatsTable(this);
        counterMap = new CounterMap(this);
        opLogMap = new HashMap<>();

        branding = AppBranding.getInstance();

        // Host and port come from config here; logFormatted and logParsedLine send through this
        // client when remoteLogging is set.
        syslog.getConfig().setHost(config.syslogHost);
        syslog.getConfig().setPort(config.syslogPort);
    }

    public static StatsContext getInstance() {
        if (instance == null) {
            instance = new StatsContext();
        }
        return instance;
    }


    /**
     * Called from run before the loop. Both branches use the same column names and differ only in
     * the second ColumnSpec argument, which equals config.slaveFlag.
     */
    private void initColumns() {
        if (config.slaveFlag) {
            domainColumn = new ColumnSpec("domain", true);
            cltIpColumn = new ColumnSpec("clt_ip", true);
            userColumn = new ColumnSpec("user", true);
            policyColumn = new ColumnSpec("policy", true);
            categoryColumn = new ColumnSpec("category", true);
            operatorColumn = new ColumnSpec("operator", true);
            detailColumn = new ColumnSpec("detail", true);
        } else {
            domainColumn = new ColumnSpec("domain", false);
            cltIpColumn = new ColumnSpec("clt_ip", false);
            userColumn = new ColumnSpec("user", false);
            policyColumn = new ColumnSpec("policy", false);
            categoryColumn = new ColumnSpec("category", false);
            operatorColumn = new ColumnSpec("operator", false);
            detailColumn = new ColumnSpec("detail", false);
        }

        columnsReady = true;
    }


    /**
     * Writes the retry queue to the signal table. An empty drain returns before any connection is
     * taken. The count feeds signalCount, which is logged as signalCnt.
     */
    private void flushSignal(String ctime) {
        // Signal records are queued by logSignalEvent and addSignalLine.
        List<StatRecord> entries = logQueue.drainSignals();

        if (entries.isEmpty()) { return; }

        logQueue.signalCount += entries.size();

        String sql = new StringBuilder()
                .append("insert into signal(ctime, block_flag, domain_id, clt_ip_id, user_id, reason_id, policy_id, op_id, category_id, cnt, type)")
                .append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();

        // The connection is closed on both exits below: the null-statement return and the end
        // after the final batch.
        DbConnection conn = dbPool.connectTraffic();
        PreparedStatement pstmt = conn.prepareStatement(sql);

        // A null statement ends this flush after closing the connection.
        if (pstmt == null) {
            logger.error("LogWriter.flushSignal, pstmt null!");
            conn.close();
            return;
        }

        // idx counts every record, including those whose setters threw and were not added to the
        // batch.
        int idx = 0;
        for (StatRecord entry : entries) {
            try {
                // ctime is the same minute key for every row of this flush.
                pstmt.setString(1, ctime);
                pstmt.setInt(2, entry.blocked ? 1 : 0);
                pstmt.setInt(3, entry.domainId);
                pstmt.setInt(4, entry.clientIpId);
                pstmt.setInt(5, entry.userId);
                pstmt.setInt(6, entry.reasonId);
                pstmt.setInt(7, entry.policyId);
                pstmt.setInt(8, entry.opId);
                pstmt.setInt(9, entry.categoryId);
                pstmt.setInt(10, entry.count);
                pstmt.setInt(11, entry.status);
                pstmt.addBatch();
            } catch (Exception e) {
                logger.error("LogWriter.flushSignal, {}", e.toString());
            }
            // Execute in chunks of 2000 rows
            if (idx > 0 && idx % 2000 == 0) {
                // The test runs after the add with idx still zero-based, so the first execute
                // sends indices 0..2000 (2001 rows) and later ones 2000 rows each. For 2001
                // records the first execute sends all of them and the final execute below sends an
                // empty batch.
                try {
                    pstmt.executeBatch();
                    // Each chunk is committed on its own, and no rollback is issued, so a failing
                    // later chunk is logged and leaves earlier committed chunks in place.
                    conn.commit();
                } catch (Exception e) {
                    logger.error("LogWriter.flushSignal, {}", e.toString());
                }
            }
            idx++;
        }

        // Sends whatever was added after the last chunk execute.
        try {
            pstmt.executeBatch();
            conn.commit();
        } catch (Exception e) {
            logger.error("LogWriter.flushSignal, {}", e.toString());
        }
        conn.close();
    }

    /**
     * Same chunked batch pattern as flushSignal, for one per-operator table. It has no op_id
     * column because the table already belongs to one operator, and it adds first_catid,
     * detail_id, local_ip_id and the hh/dd strings. Unlike the other writers it logs nothing when
     * the statement is null.
     */
    private void writeOpLogBatch(String ctime,
                                 List<StatRecord> batch,
                                 String sql) {
        // With ctime in yyyyMMddHHmm form, characters 8-9 are the hour and 6-7 the day; for a key
        // ending in "1432", hh is "14".
        String hh = ctime.substring(8, 10);
        String dd = ctime.substring(6, 8);
        DbConnection conn = dbPool.connectTraffic();
        PreparedStatement pstmt = conn.prepareStatement(sql);

        if (pstmt == null) {
            conn.close();
            return;
        }

        int idx = 0;
        for (StatRecord entry : batch) {
            try {
                pstmt.setString(1, ctime);
                pstmt.setInt(2, entry.blocked ? 1 : 0);
                pstmt.setInt(3, entry.domainId);
                pstmt.setInt(4, entry.clientIpId);
                pstmt.setInt(5, entry.userId);
                pstmt.setInt(6, entry.reasonId);
                pstmt.setInt(7, entry.policyId);
                pstmt.setInt(8, entry.categoryId);
                pstmt.setInt(9, entry.count);
                pstmt.setInt(10, entry.status);
                pstmt.setInt(11, entry.firstCategoryId);
                pstmt.setInt(12, entry.detailId);
                pstmt.setInt(13, entry.localIpId);
                pstmt.setString(14, hh);
                pstmt.setString(15, dd);
                pstmt.addBatch();
            } catch (Exception e) {
                logger.error("LogWriter._flushOpLog, {}", e.toString());
            }
            if (idx > 0 && idx % 2000 == 0) {
                try {
                    pstmt.executeBatch();
                    conn.commit();
                } catch (Exception e) {
                    logger.error("LogWriter._flushOpLog, {}", e.toString());
                }
            }
            idx++;
        }

        try {
            pstmt.executeBatch();
            conn.commit();
        } catch (Exception e) {
            logger.error("LW_fL, {}", e.toString());
        }
        conn.close();
    }

    /**
     * For each operator key, plain records go to that operator's log table and blockRecords to
     * its block table. Then the group is cleared, and flush() later clears the whole map.
     */
    private void flushOpLogMap(String ctime) {
        logger.debug("LogWriter.flushOpLog, opLogMap.size = {}.", opLogMap.size());
        if (opLogMap.isEmpty()) { return; }

        // The map was filled by flushLog earlier in the same flush, so it holds only records
        // drained in that flush.
        for (String key: opLogMap.keySet()) {
            RecordGroup tables = opLogMap.get(key);
            if (tables == null) { continue; }

            // The table name is derived from the operator key by DbPool.
            String logTable = DbPool.localLogTableName(key);
            // Main creates the tables of the operators that exist at start; this creates them
            // for an operator added later, at its first flush.
            if (!DbPool.tableExists(logTable)) {
                // try-with-resources closes this extra connection even if the create statement
                // throws.
                try (DbConnection conn = dbPool.connectTraffic()) {
                    conn.execute(DbPool.createTablesSql(key));
                }
            }
            String sql = "insert into "+logTable+"(ctime, block_flag, domain_id, clt_ip_id, user_id, reason_id, policy_id, category_id, cnt, type, first_catid, detail_id, local_ip_id, hh, dd)";
            sql += " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // Both inserts use the same fifteen-column list; only the table name differs.
            writeOpLogBatch(ctime, tables.records, sql);

            logTable = DbPool.localBlockTableName(key);
            sql = "insert into "+logTable+"(ctime, block_flag, domain_id, clt_ip_id, user_id, reason_id, policy_id, category_id, cnt, type, first_catid, detail_id, local_ip_id, hh, dd)";
            sql += " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            writeOpLogBatch(ctime, tables.blockRecords, sql);

            tables.clear();
        }
    }

    /**
     * Groups are keyed by the exact operator string, so two different strings give two groups and
     * two table sets. A new group is made the first time a name is seen in a flush.
     */
    private void addOpLogData(String operator, StatRecord entry) {
        if (!opLogMap.containsKey(operator)) {
            logger.debug("LogWriter.addOpLogData, Adding {} into opLogMap.", operator);
            opLogMap.put(operator, new RecordGroup(this, operator));
        }

        opLogMap.get(operator).addRecord(entry);
    }

    /**
     * Shared by flushLog (splitOperators true) and flushBlock (false). The parameter order must
     * match their SQL, where hh and dd come before detail_id and local_ip_id.
     */
    private void flushLogBatch(String ctime,
                               List<StatRecord> batch,
                               String sql,
                               boolean splitOperators) {
        String hh = ctime.substring(8, 10);
        String dd = ctime.substring(6, 8);
        DbConnection conn = dbPool.connectTraffic();
        PreparedStatement pstmt = conn.prepareStatement(sql);

        if (pstmt == null) {
            conn.close(); return;
        }

        int idx = 0;
        // Fetched once per batch and used only when genTrafficData is set.
        List<String> operators = OperatorDic.getInstance().listNames();
        for (StatRecord entry : batch) {
            // With splitOperators, every record is also copied into per-operator groups: under
            // every listed operator name when genTrafficData is set, otherwise under entry.operator.
            // This happens before the setters run, so a record whose setters throw still reaches
            // the groups.
            if (splitOperators) {
                if (config.genTrafficData) {
                    for (String operator : operators) {
                        addOpLogData(operator, entry);
                    }
                } else {
                    // Without genTrafficData, each record goes only to the group named by its own
                    // operator field.
                    addOpLogData(entry.operator, entry);
                }
            }

            try {
                pstmt.setString(1, ctime);
                pstmt.setInt(2, entry.blocked ? 1 : 0);
                pstmt.setInt(3, entry.domainId);
                pstmt.setInt(4, entry.clientIpId);
                pstmt.setInt(5, entry.userId);
                pstmt.setInt(6, entry.reasonId);
                pstmt.setInt(7, entry.policyId);
                pstmt.setInt(8, entry.opId);
                pstmt.setInt(9, entry.categoryId);
                pstmt.setInt(10, entry.count);
                pstmt.setInt(11, entry.status);
                pstmt.setInt(12, entry.firstCategoryId);
                // Positions 13 and 14 are hh and dd, then 15 and 16 are detail_id and local_ip_id;
                // changing the column order in the SQL means changing these indexes.
                pstmt.setString(13, hh);
                pstmt.setString(14, dd);
                pstmt.setInt(15, entry.detailId);
                pstmt.setInt(16, entry.localIpId);
                pstmt.addBatch();
            } catch (Exception e) {
                logger.error("LogWriter._flushLog, {}", e.toString());
            }
            if (idx > 0 && idx % 2000 == 0) {
                try {
                    pstmt.executeBatch();
                    conn.commit();
                } catch (Exception e) {
                    logger.error("LogWriter._flushLog, {}", e.toString());
                }
            }
            idx++;
        }

        try {
            pstmt.executeBatch();
            conn.commit();
        } catch (Exception e) {
            logger.error("LogWriter._flushLog, {}", e.toString());
        }
        conn.close();
    }

    /**
     * Drained records are counted into logCount, which is logged as logCnt. Only this path
     * splits records per operator.
     */
    private void flushLog(String ctime) {
        List<StatRecord> entries = logQueue.drainLogs();

        if (entries.isEmpty()) { return; }

        logQueue.logCount += entries.size();

        String sql = new StringBuilder()
                .append("insert into log(ctime, block_flag, domain_id, clt_ip_id, user_id, reason_id, policy_id, op_id, category_id, cnt, type, first_catid, hh, dd, detail_id, local_ip_id)")
                .append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();

        // true makes flushLogBatch fill opLogMap, which flush writes later in flushOpLogMap, so
        // flushLog must run before it.
        flushLogBatch(ctime, entries, sql, true);
    }

    /**
     * Block records are written to the block table without being counted in logCount and without
     * the per-operator split.
     */
    private void flushBlock(String ctime) {
        List<StatRecord> batch = logQueue.drainBlocks();

        if (batch.isEmpty()) { return; }

        String sql = new StringBuilder()
                .append("insert into block(ctime, block_flag, domain_id, clt_ip_id, user_id, reason_id, policy_id, op_id, category_id, cnt, type, first_catid, hh, dd, detail_id, local_ip_id)")
                .append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();

        // false keeps block records out of opLogMap.
        flushLogBatch(ctime, batch, sql, false);
    }

    /**
     * Each flush inserts one new 1-minute row, then adds the same four logQueue totals to the
     * 5-minute, hour and day rows, inserting a row when none exists yet. Example: a flush with
     * requestCount 10 adds a 1m row with 10, and the matching 5m, 1h and 1d rows each grow by 10.
     */
    private void updateRequestCounts(String minuteKey, String fiveMinKey,
                                     String hourKey, String dayKey) {
        DbConnection conn = dbPool.connectTraffic();

        // The values are numbers and keys formatted straight into the SQL text with %s.
        String format = "insert into request_count_1m(ctime, req_sum, req_cnt, block_sum, block_cnt)"
                + " values('%s', %s, %s, %s, %s)";
        conn.execute(String.format(format,
                minuteKey,
                logQueue.requestSum, logQueue.requestCount,
                logQueue.blockSum, logQueue.blockCount));

        format = "select count(*) from request_count_5m where ctime = ?";
        int count = conn.countRows(format, new Object[] {fiveMinKey});
        // Count then insert-or-update: the first flush in a five-minute slot creates its row, and
        // later flushes in that slot add to it.
        if (count == 0) {
            format = "insert into request_count_5m(ctime, req_sum, req_cnt, block_sum, block_cnt)"
                    + " values('%s', %s, %s, %s, %s)";
            conn.execute(String.format(format,
                    fiveMinKey,
                    logQueue.requestSum, logQueue.requestCount,
                    logQueue.blockSum, logQueue.blockCount));
        } else {
            format = "update request_count_5m set req_sum = req_sum + %s, req_cnt = req_cnt + %s, block_sum = block_sum + %s, block_cnt = block_cnt + %s where ctime = '%s'";
            conn.execute(String.format(format,
                    logQueue.requestSum, logQueue.requestCount,
                    logQueue.blockSum, logQueue.blockCount, fiveMinKey));
        }

        format = "select count(*) from request_count_1h where ctime = ?";
        count = conn.countRows(format, new Object[] {hourKey});
        if (count == 0) {
            format = "insert into request_count_1h(ctime, req_sum, req_cnt, block_sum, block_cnt)"
                    + " values('%s', %s, %s, %s, %s)";
            conn.execute(String.format(format,
                    hourKey,
                    logQueue.requestSum, logQueue.requestCount,
                    logQueue.blockSum, logQueue.blockCount));
        } else {
            format = "update request_count_1h set req_sum = req_sum + %s, req_cnt = req_cnt + %s, block_sum = block_sum + %s, block_cnt = block_cnt + %s where ctime = '%s'";
            conn.execute(String.format(format,
                    logQueue.requestSum, logQueue.requestCount,
                    logQueue.blockSum, logQueue.blockCount, hourKey));
        }

        // Distinct counts come from logQueue's seen sets, which flush clears when the day changes.
        int domainCnt = logQueue.seenDomainCount();
        int userCnt = logQueue.seenUserNameCount();
        int cltIpCnt = logQueue.seenClientIpCount();
        int opCnt = logQueue.seenOperatorCount();

        format = "select count(*) from request_count_1d where ctime = ?";
        count = conn.countRows(format, new Object[] {dayKey});
        if (count == 0) {
            format = "insert into request_count_1d(ctime, req_sum, req_cnt, block_sum, block_cnt)"
                    + " values('%s', %s, %s, %s, %s)";
            conn.execute(String.format(format,
                    dayKey,
                    logQueue.requestSum, logQueue.requestCount,
                    logQueue.blockSum, logQueue.blockCount,
                    domainCnt, userCnt, cltIpCnt));
        } else {
            format = "update request_count_1d set req_sum = req_sum + %s, req_cnt = req_cnt + %s, block_sum = block_sum + %s, block_cnt = block_cnt + %s where ctime = '%s'";
            conn.execute(String.format(format,
                    logQueue.requestSum, logQueue.requestCount,
                    logQueue.blockSum, logQueue.blockCount, dayKey));
        }

        // Keep the highest distinct counts seen for the day
        format = "select * from request_count_1d where ctime = ?";
        // Reads the day row back to compare its stored distinct counts with this flush's; queryOne
        // gives null when no row exists, and then this step is skipped.
        DbResultSet rs = conn.queryOne(format, new Object[] {dayKey});
        if (rs != null) {
            int savedDomainCnt = rs.getInt("domain_cnt");
            int savedUserCnt = rs.getInt("user_cnt");
            int savedCltIpCnt = rs.getInt("clt_ip_cnt");
            int savedOpCnt = rs.getInt("op_cnt");
            // The result set is closed before the update runs on the same connection.
            rs.close();

            // If any one distinct count is higher than the saved value, all four columns are
            // rewritten, each with the higher of this flush's value and the saved one.
            if (domainCnt > savedDomainCnt || userCnt > savedUserCnt
                    || cltIpCnt > savedCltIpCnt || opCnt > savedOpCnt) {
                format = "update request_count_1d set domain_cnt = %s, user_cnt = %s, clt_ip_cnt = %s, op_cnt = %s where ctime = '%s'";
                conn.execute(String.format(format,
                        Math.max(domainCnt, savedDomainCnt), Math.max(userCnt, savedUserCnt),
                        Math.max(cltIpCnt, savedCltIpCnt), Math.max(opCnt, savedOpCnt), dayKey));
            }
        }
        conn.close();
    }

    /**
     * key is a yyyyMMddHHmm minute key, so substring(10) is just the two minute digits; for a key
     * ending in "1435" hhmm is "35".
     */
    private void flushOpCount(String key) {
        String hhmm = key.substring(10);

        // Each Counter carries an operator id and its four totals for the minute.
        List<Counter> entries = counterMap.snapshot();

        // Because of this early return, the hour and day rollup below is tried only in minutes
        // that had per-operator counts.
        if (entries.isEmpty()) { return; }

        DbConnection conn = dbPool.connectTraffic();
        String opLogSql = new StringBuilder()
                .append("insert into request_count_1m_op(ctime, op_id, req_sum, req_cnt, block_sum, block_cnt)")
                .append(" values(?, ?, ?, ?, ?, ?)")
                .toString();
        PreparedStatement pstmt = conn.prepareStatement(opLogSql);

        if (pstmt == null) {
            logger.error("LogWriter.flushOpCount, pstmt null!");
            conn.close();
            return;
        }

        int idx = 0;
        for (Counter oc : entries) {
            try {
                pstmt.setString(1, key);
                pstmt.setInt(2, oc.id);
                pstmt.setInt(3, oc.requestSum);
                pstmt.setInt(4, oc.requestCount);
                pstmt.setInt(5, oc.blockSum);
                pstmt.setInt(6, oc.blockCount);
                pstmt.addBatch();
            } catch (Exception e) {
                logger.error("LogWriter.flushOpCount, {}", e.toString());
            }
            if (idx > 0 && idx % 2000 == 0) {
                try {
                    pstmt.executeBatch(); conn.commit();
                } catch (Exception e) {
                    logger.error("LogWriter.flushOpCount, {}", e.toString());
                }
            }
            idx++;
        }
        try {
            pstmt.executeBatch();
            conn.commit();
        } catch (Exception e) {
            logger.error("LogWriter.flushOpCount, " + e.toString());
        }

        // Every 5 minutes, roll up the previous hour and day if not done yet
        String hhKey = DateUtil.formatOffset("yyyyMMddHH", -3600);
        String dateKey = DateUtil.formatOffset("yyyyMMdd", -86400);
        int minutes = CommonUtil.parseInt(hhmm);
        // Example: minute "35" gives 35 % 5 == 0, so the rollup runs; "32" skips it.
        if (minutes % 5 == 0) {
            String format = String.format(
                    "select count(*) from request_count_1h_op where ctime = '%s'",
                    hhKey);
            int count = conn.countRows(format);
            if (count == 0) {
                // hhKey + '%' makes a LIKE pattern that matches every minute key of that hour, and
                // the rows are summed per op_id.
                format = "insert into request_count_1h_op(ctime, op_id, req_sum, req_cnt, block_sum, block_cnt) select ?, op_id, sum(req_sum), sum(req_cnt), sum(block_sum), sum(block_cnt) from request_count_1m_op where ctime like ? group by op_id";
                conn.execute(format, new Object[]{hhKey, hhKey + '%'});

                format = String.format(
                        "select count(*) from request_count_1d_op where ctime = '%s'",
                        dateKey);
                // The day rollup sits inside the hour branch, so it is checked only on a tick that
                // has just written an hour rollup.
                count = conn.countRows(format);
                if (count == 0) {
                    format = "insert into request_count_1d_op(ctime, op_id, req_sum, req_cnt, block_sum, block_cnt) select ?, op_id, sum(req_sum), sum(req_cnt), sum(block_sum), sum(block_cnt) from request_count_1h_op where ctime like ? group by op_id";
                    conn.execute(format, new Object[]{dateKey, dateKey + '%'});
                }
            }
        }
        conn.close();
    }

    /**
     * Order matters: the drains come first, then the counts, then opLogMap, which needs flushLog's
     * split, and the resets come last so every write sees this minute's data.
     */
    private void flush() {
        if (shuttingDown) {
            logger.info("LogWriter.flush, We are shutting down. We can't flush anything.");
            return;
        }
        // run calls this just after the minute changes, so these keys name the minute that has
        // just begun, not the one whose records are written.
        String minuteKey = DateUtil.formatNow("yyyyMMddHHmm");
        String hourKey = DateUtil.formatNow("yyyyMMddHH");
        String dayKey = DateUtil.formatNow("yyyyMMdd");
        String minuteKeyFive = DateUtil.formatFiveMinuteSlot();

        flushLog(minuteKey);
        flushBlock(minuteKey);
        flushSignal(minuteKey);
        // The distinct counts of request_count_1d are per day.
        if (!dayKey.equals(seenDay)) {
            // Cleared before updateRequestCounts so the first flush of a new day reports only that
            // day's distinct values.
            logQueue.clearSeen();
            seenDay = dayKey;
        }
        updateRequestCounts(minuteKey, minuteKeyFive, hourKey, dayKey);
        flushOpCount(minuteKey);
        flushOpLogMap(minuteKey);

        logger.info("LogWriter.flush, logAll.logCnt = {}, logAll.signalCnt = {}.", logQueue.logCount, logQueue.signalCount);
        // Hands this minute's missCount to the LicenseManager before the counters are reset.
        statsReporter.addRequests(logQueue.missCount);

        // Resetting earlier would make updateRequestCounts and the log line above see zeros.
        logQueue.resetCounters();
        counterMap.resetAll();
        // Drops the groups, including the ones emptied by flushOpLogMap, so the next flush starts
        // with an empty map.
        opLogMap.clear();
    }

    /**
     * Builds "PREFIX|time|Y/N|domain|user|clientIp|policy|category|reason|type|operator|localIp".
     * The user comes before the client IP here, which is the reverse of the input order
     * logParsedLine reads.
     */
    private String formatLogLine(String prefix,
                                 boolean blocked,
                                 String domain,
                                 String user,
                                 String clientIp,
                                 String policy,
                                 String category,
                                 String reason,
                                 int queryType,
                                 String operator,
                                 String localIp) {
        StringBuilder log = new StringBuilder();

        // Calling toUpperCase means a null prefix throws here.
        log.append(prefix.toUpperCase());
        log.append("|").append(DateUtil.formatNow("yyyy-MM-dd HH:mm:ss"));
        log.append("|").append(blocked ? "Y" : "N");
        log.append("|").append(domain);
        log.append("|").append(user);
        log.append("|").append(clientIp);
        log.append("|").append(policy);
        log.append("|").append(category);
        log.append("|").append(reason);
        log.append("|").append(queryType);
        log.append("|").append(operator);
        log.append("|").append(localIp);

        return log.toString();
    }

    /**
     * Same fields as formatLogLine under named keys; Type stays a number and all the others are
     * strings. json-simple's JSONObject is a HashMap, so the key order in the output is not fixed.
     */
    private String formatLogJson(String prefix,
                                 boolean blocked,
                                 String domain,
                                 String user,
                                 String clientIp,
                                 String policy,
                                 String category,
                                 String reason,
                                 int queryType,
                                 String operator,
                                 String localIp) {
        JSONObject json = new JSONObject();

        json.put("Prefix", prefix.toUpperCase());
        json.put("Time", DateUtil.formatNow("yyyy-MM-dd HH:mm:ss"));
        json.put("Blocked", blocked ? "Y" : "N");
        json.put("Domain", domain);
        json.put("User", user);
        json.put("ClientIp", clientIp);
        json.put("Policy", policy);
        json.put("Category", category);
        json.put("Reason", reason);
        json.put("Type", queryType);
        json.put("Operator", operator);
        json.put("LocalIp", localIp);

        return json.toString();
    }

    /**
     * Non-blocked requests are dropped when exportBlockedOnly is set. The message is JSON when
     * syslogJson is set, otherwise a pipe line. It may go to both syslog and SyslogSender.
     */
    public void logFormatted(Request req) {
        if (config.exportBlockedOnly && !req.blocked) { return; }
        String message;
        if (config.syslogJson) {
            // The Operator field is filled from req.category.name and LocalIp from req.relayIp.
            message = formatLogJson(branding.getAppName(), req.blocked,
                    req.domain, req.getUserKey(), req.clientAddress, req.policy.name,
                    req.categoryNames, BlockReason.describe(req.counter), req.queryType,
                    req.category.name, req.relayIp);
        } else {
            message = formatLogLine(branding.getAppName(), req.blocked,
                    req.domain, req.getUserKey(), req.clientAddress, req.policy.name,
                    req.categoryNames, BlockReason.describe(req.counter), req.queryType,
                    req.category.name, req.relayIp);
        }
        // remoteLogging and fileExport are checked separately, so one message can go to both
        // outputs or to neither.
        if (config.remoteLogging) {
            syslog.info(message);
        }

        if (config.fileExport) {
            SyslogSender.send(message);
        }
    }

    /**
     * Expects at least nine pipe-separated fields, otherwise the array index throws. Index 11 is
     * used as the local IP only when more than eleven fields are present; otherwise the client IP
     * is reused.
     */
    public void logParsedLine(String line) {
        // Input order is blocked, domain, clientIp, user, policy, category, operator, reason id,
        // query type; fields 9 and 10 are not read. String.split drops trailing empty fields, so a
        // line ending in empty fields can come out shorter.
        String[] parts = line.split("\\|");

        boolean blocked = CommonUtil.toBoolean(parts[0]);
        String domain = parts[1];
        String clientIp = parts[2];
        String user = parts[3];
        String policy = parts[4];
        String category = parts[5];
        String operator = parts[6];
        int reasonId = CommonUtil.parseInt(parts[7]);
        int queryType = CommonUtil.parseInt(parts[8]);
        String localIp = clientIp;
        if (parts.length > 11) {
            localIp = parts[11];
        }

        // The blocked-only filter runs after parsing, so a short line throws even when it would
        // have been filtered out.
        if (config.exportBlockedOnly && !blocked) { return; }

        String message;
        if (config.syslogJson) {
            message = formatLogJson(branding.getAppName(), blocked, domain, user, clientIp, policy,
                    category, BlockReason.describe(reasonId), queryType, operator, localIp);
        } else {
            message = formatLogLine(branding.getAppName(), blocked, domain, user, clientIp, policy,
                    category, BlockReason.describe(reasonId), queryType, operator, localIp);
        }
        if (config.remoteLogging) {
            syslog.info(message);
        }

        if (config.fileExport) {
            SyslogSender.send(message);
        }
    }

    /**
     * Every master-side log record from addLog and addLogLine passes through here into logQueue.
     */
    private void addEntry(StatRecord entry) {
        logQueue.addRecord(entry);
    }

    /**
     * A slave forwards the raw log line through udpClient and keeps nothing locally. A master
     * queues a StatRecord for the next flush.
     */
    public void addLog(Request req) {
        // On a slave, the local export happens only when exportFromEachNode is set; on a master it
        // happens whenever either output is on.
        if (config.slaveFlag) {
            udpClient.send(req.toLogLine());
            if ((config.remoteLogging || config.fileExport) && config.exportFromEachNode) {
                logFormatted(req);
            }
        } else {
            // The record is built from the live request; the master keeps it until the next
            // minute's flush.
            addEntry(new StatRecord(this, req));
            if (config.remoteLogging || config.fileExport) {
                logFormatted(req);
            }
        }
    }

    /**
     * Master-only entry for a pipe-form log line like the one logParsedLine reads; on a slave it
     * logs an error and drops the line.
     */
    public void addLogLine(String line) {
        if (config.slaveFlag) {
            logger.error("LogWriter.add, Log-line adding is only for master node!");
            return;
        }
        addEntry(new StatRecord(this, line));
        // This is the reverse of the exportFromEachNode test on the slave side in addLog. With the same
        // config on both nodes, a forwarded request is exported by exactly one of them.
        if ((config.remoteLogging || config.fileExport) && !config.exportFromEachNode) {
            logParsedLine(line);
        }
    }

    /**
     * Marks the request as blocked with code 121, takes the user's policy for the operator's
     * free-time flag, and then goes through the normal addLog path.
     */
    public void logSignal(Request req) {
        // Removes the first ".<appLogHost>" match, so a name like "x.y.<appLogHost>" becomes
        // "x.y".
        req.domain = req.domain.replaceFirst("\\." + Urls.appLogHost, "");
        req.queryType = 0;
        req.blocked = true;
        // The policy is the user's policy id for the category's free-time flag, looked up in
        // policyDic.
        req.policy = policyDic.getById(req.user.getPolicyId(req.category.freeTimeFlag));
        req.counter = BlockReason.BLOCKED_APPLICATION;
        req.reasonDetail = BlockReason.describe(req.counter);
        req.categoryNames = config.getUnclassifiedLabel();
        addLog(req);
    }

    /**
     * Strips the ".proxy.<proxyLogHost>" part, treats the last remaining label as the server
     * address, appends it to reasonDetail and removes it from the domain. Categories are then
     * looked up for the cleaned domain with query type 0. It returns the same, changed request.
     */
    public Request logProxy(Request req) {
        req.domain = req.domain.replaceFirst("\\.proxy\\." + Urls.proxyLogHost, "");
        req.counter = BlockReason.BLOCKED_BY_PROXY;
        req.reasonDetail = BlockReason.describe(req.counter);
        // The last label carries the server address
        String[] parts = req.domain.split("\\.");
        if (parts.length >= 1) {
            String serverIp = parts[parts.length - 1];
            req.reasonDetail = req.reasonDetail + ", " + serverIp;
            req.domain = req.domain.replaceFirst("." + serverIp, "");
        }
        req.queryType = 0;
        req.blocked = true;
        req.policy = policyDic.getById(req.user.getPolicyId(req.category.freeTimeFlag));
        req.counter = BlockReason.BLOCKED_BY_PROXY;
        // This runs after the domain is cleaned and queryType is set to 0, so categories match the
        // name without the suffix.
        req.categoryBits = domainChecker.getCategories(req.domain, req.queryType);
        req.categoryNames = categoryNames.toNames(req.categoryBits);
        req.categoryIds = CommonUtil.toTag(req.categoryBits);
        addLog(req);
        return req;
    }

    /**
     * Unlike logSignal, it leaves blocked and counter as they are and skips addLog, so nothing is
     * exported to syslog. A slave sends through sendSignal and a master queues into the signal
     * queue.
     */
    public void logSignalEvent(Request req) {
        req.policy = policyDic.getById(req.user.getPolicyId(req.category.freeTimeFlag));
        req.categoryNames = "signal";
        if (config.slaveFlag) {
            udpClient.sendSignal(req.toLogLine());
        } else {
            StatRecord entry = new StatRecord(this, req);
            logQueue.addSignal(entry);
        }
    }

    /**
     * Unlike addLogLine, it has no slave check and queues the line on any node.
     */
    public void addSignalLine(String line) {
        StatRecord entry = new StatRecord(this, line);
        logQueue.addSignal(entry);
    }

    /**
     * Ticks about once a second. A slave only polls udpClient every fifth tick and never flushes.
     * The loop has no exit, and shuttingDown only stops flush().
     */
    @Override
    public void run() {
        // Starts at the current minute, so the first flush comes at the first minute change, up to
        // about 60 seconds after start.
        String currentChunk = DateUtil.formatNow("yyyyMMddHHmm");
        String newChunk = null;
        int counter = 0;
        // When database logging is disabled the columns are never built and columnsReady stays
        // false.
        if (!config.isDatabaseLogDisabled()) { initColumns(); }
        while (true) {
            // Each tick is about one second, so a slave polls about every five seconds.
            CommonUtil.sleep(1000);
            if (config.slaveFlag) {
                counter++;
                if (counter >= 5) {
                    udpClient.poll();
                    counter = 0;
                }
                continue;
            }
            // Flush once per minute change
            newChunk = DateUtil.formatNow("yyyyMMddHHmm");
            // Flush runs on this thread; if it takes longer than a minute, the next tick sees one
            // new minute string and flushes once, not once for each missed minute.
            if (!currentChunk.equals(newChunk)) {
                currentChunk = newChunk;
                flush();
            }
        }
    }
}
