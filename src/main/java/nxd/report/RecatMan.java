/*
 * Runs a background thread that drains the recat table by sending recategorization requests for
 * queued domains to Urls.recategorizeUrl. Every five minutes it may process one batch of up to 20
 * rows. On every twelfth cycle it refreshes the domain_jahas row count, and while that count is
 * below four million the queue is emptied instead of processed. Each row is removed before its
 * request is sent, so a row is tried at most once.
 */
package nxd.report;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.core.AppConfig;
import app.core.DbPool;
import app.core.RateLimiter;
import app.core.Urls;
import nxd.dictionary.DomainChecker;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.util.DomainValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecatMan extends Thread {

    private Logger logger = null;
    private AppConfig appConfig = null;
    private DbPool connections = null;
    private DomainChecker domainChecker = null;

    /**
     * Zero until countRecat first runs; run calls countRecat on its first cycle, before any recat
     * call.
     */
    private int recatCount = 0;

    public RecatMan() {
        this.setName("RecatMan");
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.appConfig = AppConfig.getInstance();
        this.connections = DbPool.getInstance();
        this.domainChecker = DomainChecker.getInstance();
    }

    private void countRecat() {
        String sql = "select count(*) from domain_jahas";
        try (DbConnection conn = DbPool.getInstance().connectJahaslist()) {
            this.recatCount = conn.queryInt(sql);
        }
    }

    private void recat() {

        // Below the threshold the whole table is truncated, so queued rows are discarded rather
        // than kept for later.
        if (this.recatCount < 4000000) {
            try (DbConnection conn = DbPool.getInstance().getConnection()) {
                conn.execute("truncate table recat");
            }
            return;
        }

        // Selects rows older than seven days or with a positive score, at most 20 per cycle.
        String sql = "select * from recat where ctime <  " +
                "formatdatetime(dateadd('DAY', -7, now()), 'yyyyMMddHHmm') or score > 0 limit 20";
        try (DbConnection conn = connections.getMainConnection()) {
            try (DbResultSet rs = conn.executeQuery(sql)) {
                while (rs.next()) {

                    int id = rs.getInt("id");
                    String domain = rs.getString("domain");
                    int categoryId = rs.getInt("category_id");
                    String categoryName = rs.getString("category_name");
                    int blacklistType = rs.getInt("blacklist_type");
                    int score = rs.getInt("score");

                    // unclassified, custom categories and negative scores are never sent; they leave
                    // the queue so that they do not fill every batch of 20
                    if (categoryId == 0 || categoryId >= 100 || score < 0) {
                        conn.execute("delete from recat where id = ?", id);
                        continue;
                    }

                    if (!domain.contains(".") || domain.endsWith(".app")
                            || domain.endsWith(".proxy")) {
                        logger.info("RMr, Invalid domain! - {}", domain);
                        conn.execute("delete from recat where id = " + id);
                        continue;
                    }

                    // drop entries without a score that are not in category_domain
                    int count = conn.queryInt("select count(*) from category_domain where domain = ? and category_id = ?",
                            new Object[]{domain, categoryId});
                    if (score == 0 && count == 0) {
                        conn.execute("delete from recat where id = " + id);
                        continue;
                    }

                    // Deleting the row before the network call means a skipped or failed request
                    // is not retried for it.
                    conn.execute("delete from recat where id = " + id);

                    // wait a little before recat
                    CommonUtil.sleep(5000);

                    domain = domain.replaceAll("^.*://|/.*$", "").replaceFirst("^\\*.", "").replaceFirst("^www(\\d+)?.", "");
                    if (!domainChecker.domainExists(domain, 1, true)) {
                        logger.info("RMr, Domain not exists! - {}", domain);
                        conn.execute("delete from recat where id = " + id);
                        continue;
                    }

                    // The request carries the domain, the category name, the blacklist type and
                    // the score; the category name is URL-encoded as UTF-8.
                    String url = String.format("%s?dm=%s&ct=%s&bt=%s&sc=%s", Urls.recategorizeUrl, domain, URLEncoder.encode(categoryName, StandardCharsets.UTF_8),
                            blacklistType, score);
                    String res = DomainValidator.fetchUrl(url, 20);
                    // An /ERR reply ends the whole batch, and rows not yet reached stay queued for
                    // the next cycle. A null or empty reply is ignored.
                    if (CommonUtil.isNotEmpty(res) && res.startsWith("/ERR")) {
                        this.logger.debug("RMr, recat failed!");
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        // Waits one minute after start before the first cycle.
        CommonUtil.sleep(60 * 1000);

        int i = 0;
        while (true) {
            // i starts at 0, so the count is taken on the first cycle and then on every twelfth
            // one.
            if (i % 12 == 0) {
                this.countRecat();
            }

            RateLimiter rateLimiter = RateLimiter.getInstance();
            // && binds tighter than ||, so recat runs when recatOn is set, or when both traffic
            // thresholds are passed (over 10000 requests and over 10 client IPs).
            if (this.appConfig.recatOn || rateLimiter.getRequestCount() > 10000 && rateLimiter.getClientIpCount() > 10) {
                this.recat();
            }
            CommonUtil.sleep(5 * 60 * 1000);
            i++;
        }
    }
}
