/*
 * Runs a background thread that sends a usage report twice a day. run polls the clock and, once
 * per time window, calls sendReport after a random delay. sendReport has buildReport fill a
 * ReportData from settings, the license manager, RateLimiter counters, database counts and
 * D1ReportDao statistics. It then sends the report's query string to the report URL and to the
 * license report URL.
 */
package nxd.report;

import java.util.Random;

import app.core.AppConfig;
import app.core.DbPool;
import app.core.LicenseManager;
import app.core.RateLimiter;
import app.core.Urls;
import nxd.dao.D1ReportDao;
import nxd.dao.OperatorDao;
import nxd.data.OperatorData;
import nxd.data.ReportStatsData;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.DomainValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportMan extends Thread {

    private Logger logger = null;
    private AppConfig settings = null;
    private LicenseManager reportConfig = null;

    public ReportMan() {
        this.setName("ReportMan");
        this.settings = AppConfig.getInstance();
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.reportConfig = LicenseManager.getInstance();
    }

    /**
     * When the DAO returns null, the counters stay at the 0 set by ReportData and the report is
     * still sent.
     */
    private void fillStats(ReportData data) {
        ReportStatsData stats = new D1ReportDao("").getStats();
        if (stats == null) {
            this.logger.error("RMgTD, Null data!");
            return;
        }

        data.requestSum = stats.reqSum;
        data.requestCount = stats.reqCnt;
        data.blockSum = stats.blockSum;
        data.blockCount = stats.blockCnt;
        data.domainCount = stats.domainCnt;
        data.userCount = stats.userCnt;
        data.clientIpCount = stats.cltIpCnt;
    }

    /**
     * Builds extraInfo in three parts. The first is a comma-separated list of 17 key=value items
     * from RateLimiter and settings. The second is an oc group whose items are separated by colons
     * and carry active/total counts such as oc=3/5. The third, added only when blacklistType is 5,
     * holds the rset and jc counts.
     */
    private String buildReportParams() {
        String params = "";
        String osName = CommonUtil.fixLength(System.getProperty("os.name"), 3);
        RateLimiter rateLimiter = RateLimiter.getInstance();

        String base = String.format("rc=%s,bc=%s,dc=%s,uc=%s,ic=%s,lx=%s,tc=%s,nxr=%s,bo=%s,tm=%s,it=%s,lc=%s,os=%s,si=%s,dhc=%s,dhs=%s,uid=%s",
                rateLimiter.getRequestCount(),
                rateLimiter.getBlockCount(),
                rateLimiter.getDomainCount(),
                rateLimiter.getUserCount(),
                rateLimiter.getClientIpCount(),
                rateLimiter.getLoginCount(),
                rateLimiter.getTokenNameCount(),
                rateLimiter.getPageCount(),
                this.settings.blacklistType,
                DateUtil.format("yyyyMMdd"),
                CommonUtil.fixLength(this.settings.installTime, 8),
                this.settings.hostname,
                osName,
                this.settings.hostPrefix,
                rateLimiter.getDhCount(),
                this.settings.partnerName,
                this.settings.uid);

        DbConnection conn = DbPool.getInstance().getMainConnection();
        int totalOperators = conn.queryInt("select count(*) from operator");
        // Operators count as active when stop_flag is 'FALSE', and users count as active when
        // their operator is active.
        int activeOperators = conn.queryInt("select count(*) from operator where stop_flag = 'FALSE'");
        int totalUsers = conn.queryInt("select count(*) from user");
        int activeUsers = conn.queryInt("select count(*) from user where op_id in (select id from operator where stop_flag ='FALSE')");
        conn.close();

        OperatorData data = new OperatorDao().selectSum();
        params = base + String.format(",oc=%s/%s:uc2=%s/%s:uc=%s:mu=%s:ma=%s:tr=%s,",
                activeOperators, totalOperators, activeUsers, totalUsers, data.userCnt, data.maxUser,
                data.maxUserActive, data.maxUserTrial);

        if (settings.blacklistType == 5) {
            try (DbConnection conn2 = DbPool.getInstance().getMainConnection()) {
                int ruleSets = conn2.queryInt("select count(*) from classifier_ruleset");
                params += String.format(",rset=%s", ruleSets);
            }
        }

        if (settings.blacklistType == 5) {
            // The domain_jahas count is read through connectJahaslist, the same source RecatMan
            // counts for its threshold.
            try (DbConnection conn2 = DbPool.getInstance().connectJahaslist()) {
                int jahasCount = conn2.queryInt("select count(*) from domain_jahas");
                params += String.format(",jc=%s", jahasCount);
            }
        }

        return params;
    }

    /**
     * Fields come from settings, RateLimiter and the license manager; fillStats then overwrites
     * the seven traffic counters when statistics are available.
     */
    private ReportData buildReport() {
        ReportData data = new ReportData(this);
        RateLimiter rateLimiter = RateLimiter.getInstance();

        data.userId = this.settings.uid;
        data.reportTime = DateUtil.format("yyyyMMddHHmmss");
        data.clientCount = this.settings.clientCount;
        data.version = "4.7.1.6";
        data.userType = rateLimiter.getUserType();
        data.extraInfo = this.buildReportParams();
        data.param = "";
        data.reportType = 3;
        data.licenseInfo = this.reportConfig.getFullLicense();
        data.dnsHistoryCount = rateLimiter.getDhCount();
        data.partnerName = this.settings.partnerName;

        this.fillStats(data);
        return data;
    }

    /**
     * The same query string goes to both URLs. Only "/OK" counts as success for the first one, and
     * a failure is only logged at debug level. It does not stop the second send, whose reply is
     * ignored.
     */
    private void sendReport() {
        ReportData data = this.buildReport();
        String res = DomainValidator.fetchUrl(Urls.reportUrl + "?" + data.toQueryString(), 20);
        if (res == null || !res.equals("/OK")) {
            this.logger.debug("RMsCR, Client report failed!");
        }

        DomainValidator.fetchUrl(Urls.licenseReportUrl + "?" + data.toQueryString(), 10);
        this.logger.debug("RMsCR, Client report done, " + CommonUtil.safeString(res));
    }

    @Override
    public void run() {
        // sentFlag limits sending to once per window: it is set after a send and cleared on the
        // first poll outside the window, which re-arms the next window.
        boolean sentFlag = false;
        while (true) {
            CommonUtil.sleep(5000);
            // 11:10 - 11:19, 15:10 - 15:19
            if (DateUtil.format("HHmm").startsWith("111") || DateUtil.format("HHmm").startsWith("151")) {
                if (!sentFlag) {
                    Random rand = new Random();
                    // Waits a random 0 to 119 seconds, so the send time varies within the window.
                    CommonUtil.sleep(1000 * rand.nextInt(120));
                    this.sendReport();
                    sentFlag = true;
                }
            } else {
                sentFlag = false;
            }
        }
    }
}
