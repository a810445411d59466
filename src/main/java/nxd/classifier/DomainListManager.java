/*
 * Runs a background classifier. requestLookup filters domains and queues them. Daemon workers
 * started by the constructor take them one at a time. For each domain, classify either reuses a
 * stored row or fetches the home page, extracts its text and scores it against the rules. The
 * pending set holds every domain that is queued or in progress, and each worker clears its entry
 * in a finally block. reload re-reads classifier_setup and the ruleset. The rule list is replaced
 * whole, so a running classify keeps the list it started with.
 */
package nxd.classifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.AppConfig;
import app.core.DbPool;
import nxd.dictionary.JahasDic;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The classifier of the built-in list. JahasDic hands it the domains the list does not know;
 * AppConfig.classifierNum workers fetch each one's home page, match the rules of
 * classifier_ruleset against its name, title, meta text and body, and store the result in
 * domain_classified. The category with the most points wins and goes into JahasDic's cache.
 * A rule's target picks the text: D the domain and final URL, T the title, M the meta
 * description and keywords, B the body text, anything else (the default A) all of them.
 */
public class DomainListManager {
    private static DomainListManager instance = null;
    private Logger log = null;
    private AppConfig appConfig = null;

    /**
     * The queue itself is unbounded; its length is held down through the size of pending.
     */
    private LinkedBlockingQueue<String> queue = null;
    private Set<String> pending = null;
    /**
     * At most 10000 domains can be queued or in progress; requestLookup drops any more.
     */
    private final int maxPending = 10000;
    /**
     * readBody stops once 512 KiB have been read, so a page can end up to one 8 KiB read past
     * this.
     */
    private final int maxPageSize = 512 * 1024;
    /**
     * Five redirects are followed; one more 3xx response with a Location header fails the fetch.
     */
    private final int maxRedirects = 5;

    /**
     * The field is volatile so workers see the list that loadRuleset assigns.
     */
    private volatile List<Rule> rules = new ArrayList<>();

    // classifier_setup
    private int httpConnTimeout = 6;
    /**
     * The timeouts are in seconds and multiplied by 1000 for HttpURLConnection. These defaults
     * hold until loadSetup finds a classifier_setup row.
     */
    private int httpReadTimeout = 6;
    private boolean disableClassification = false;
    private boolean keepHtmlText = true;
    private boolean randomDomainAttackDetect = true;
    public boolean skipLocalDic = false;
    public int retentionDays = 14;

    private static final Pattern titlePattern = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    private static final Pattern metaPattern = Pattern.compile("(?is)<meta\\s[^>]*>");
    /**
     * Only description and keywords meta tags count, and their name may be quoted or bare.
     */
    private static final Pattern metaNamePattern = Pattern.compile("(?is)name\\s*=\\s*[\"']?(description|keywords)\\b");
    /**
     * The backreference makes the closing quote match the opening one, so content='a "b"' keeps
     * its inner double quotes.
     */
    private static final Pattern contentPattern = Pattern.compile("(?is)content\\s*=\\s*([\"'])(.*?)\\1");
    private static final Pattern charsetPattern = Pattern.compile("(?i)charset\\s*=\\s*[\"']?([a-z0-9][\\w.:+-]*)");
    /**
     * The capture runs from the opening body tag to the end of the page.
     */
    private static final Pattern bodyPattern = Pattern.compile("(?is)<body[^>]*>(.*)");

    /**
     * One classifier_ruleset row, with its keyword compiled as a case-insensitive regular
     * expression.
     */
    private static class Rule {
        String target;
        String keyword;
        Pattern pattern;
        int points;
        int categoryId;
        String categoryName;
    }

    private DomainListManager()
    {
        log = LoggerFactory.getLogger(this.getClass());
        appConfig = AppConfig.getInstance();

        queue = new LinkedBlockingQueue<>();
        pending = ConcurrentHashMap.newKeySet();

        // The setup and rules load before the workers start, so the first classification already
        // has the ruleset. With a classifierNum of zero or less, no worker takes queued domains.
        reload();

        for (int i = 0; i < appConfig.classifierNum; i++) {
            Thread worker = new Thread(this::work, "DomainListManager-" + i);
            // Daemon threads do not keep the JVM running.
            worker.setDaemon(true);
            worker.start();
        }
    }

    public static synchronized DomainListManager getInstance()
    {
        if (instance == null) instance = new DomainListManager();
        return instance;
    }

    public void reload()
    {
        loadSetup();
        loadRuleset();
    }

    /**
     * Rules whose keyword does not compile are logged and left out.
     */
    public void loadRuleset()
    {
        List<Rule> list = new ArrayList<>();

        // If the query throws, rules keeps its previous list because the assignment below is never
        // reached.
        try (DbConnection conn = DbPool.getInstance().connectConfig()) {
            DbResultSet rs = conn.query(DbPool.getRulesetQuery());
            while (rs.next()) {
                Rule rule = new Rule();
                rule.target = rs.getString("target");
                rule.keyword = rs.getString("keyword");
                rule.points = rs.getInt("points");
                rule.categoryId = rs.getInt("category_id");
                rule.categoryName = rs.getString("category_name");
                try {
                    rule.pattern = Pattern.compile(rule.keyword, Pattern.CASE_INSENSITIVE);
                    list.add(rule);
                } catch (Exception e) {
                    log.error("DLMlR, {}, {}", rule.keyword, e.toString());
                }
            }
            rs.close();
        }

        rules = list;
        log.info("DLMlR, {} rules loaded.", list.size());
    }

    public void loadSetup()
    {
        try (DbConnection conn = DbPool.getInstance().connectConfig()) {
            DbResultSet rs = conn.queryRow("select * from classifier_setup");
            // With no classifier_setup row the current values stay.
            if (rs == null) return;

            httpConnTimeout = rs.getInt("http_conn_timeout");
            httpReadTimeout = rs.getInt("http_read_timeout");
            retentionDays = rs.getInt("classified_retention_days");
            skipLocalDic = rs.getBoolean("disable_domain_pattern_dic");
            disableClassification = rs.getBoolean("disable_classification");
            keepHtmlText = rs.getBoolean("keep_html_text");
            randomDomainAttackDetect = rs.getBoolean("random_domain_attack_detect");
            rs.close();
        }
    }

    /**
     * Queues a domain the built-in list does not know. A domain already waiting, names that look
     * generated (when random_domain_attack_detect is on) and anything beyond maxPending are
     * dropped.
     */
    public void requestLookup(String domain)
    {
        if (disableClassification) return;
        if (randomDomainAttackDetect && JahasDic.getInstance().looksGenerated(domain)) return;
        // A full set rejects the domain before add is tried. add returns false for a domain
        // already pending, so duplicates are dropped.
        if (pending.size() >= maxPending || !pending.add(domain)) return;

        queue.offer(domain);
    }

    private void work()
    {
        while (true) {
            String domain = null;
            try {
                // take blocks until a domain is queued.
                domain = queue.take();
                classify(domain);
            } catch (InterruptedException e) {
                // An interrupt ends this worker for good.
                return;
            } catch (Exception e) {
                log.error("DLMw, {}, {}", domain, e.toString());
            } finally {
                // Removing the domain in finally lets it be requested again after any outcome,
                // including an error.
                if (domain != null) pending.remove(domain);
            }
        }
    }

    /**
     * A domain stored within the retention time is not fetched again; its category is handed to
     * JahasDic's cache.
     */
    private void classify(String domain)
    {
        try (DbConnection conn = DbPool.getInstance().connectJahaslist()) {
            // The newest stored row decides. A category of 0 is not cached, but the page is still
            // not fetched again.
            DbResultSet rs = conn.queryRow("select category_id from domain_classified where domain = ? order by id desc", domain);
            if (rs != null) {
                int category = rs.getInt("category_id");
                rs.close();
                if (category > 0) JahasDic.getInstance().cacheCategory(domain, category);
                return;
            }
        }

        String lastUrl = "http://" + domain + "/";
        String charset = "UTF-8";
        String html;
        try {
            // Non-ASCII names are turned into their ASCII (punycode) form, since a URL host must
            // be ASCII.
            if (!CommonUtil.isAscii(domain)) lastUrl = "http://" + IDN.toASCII(domain) + "/";
            HttpURLConnection con = null;
            for (int i = 0; ; i++) {
                con = (HttpURLConnection) new URL(lastUrl).openConnection();
                // Redirects are followed by hand so they can be counted and the final URL kept in
                // lastUrl.
                con.setInstanceFollowRedirects(false);
                con.setConnectTimeout(httpConnTimeout * 1000);
                con.setReadTimeout(httpReadTimeout * 1000);
                con.setRequestProperty("User-Agent", appConfig.userAgent);
                String location = con.getHeaderField("Location");
                // A status outside 3xx, or a 3xx without Location, ends the loop with con as the
                // final response.
                if (con.getResponseCode() / 100 != 3 || location == null) break;
                if (i >= maxRedirects) throw new IOException("Too many redirects");
                lastUrl = new URL(new URL(lastUrl), location).toString();
                con.disconnect();
            }
            if (con.getResponseCode() >= 400) throw new IOException("HTTP " + con.getResponseCode());

            byte[] body = readBody(con.getInputStream());
            // ISO-8859-1 maps each byte to one char, so the page can be searched for a charset
            // declaration before its encoding is known.
            String raw = new String(body, "ISO-8859-1");
            Matcher m = charsetPattern.matcher(CommonUtil.toStr(con.getContentType()));
            // The Content-Type header's charset is preferred over one declared in the page. An
            // unsupported name leaves UTF-8 in place.
            if ((m.find() || (m = charsetPattern.matcher(raw)).find()) && Charset.isSupported(m.group(1))) charset = m.group(1);
            html = new String(body, charset);
        } catch (Exception e) {
            log.debug("DLMc, {}, {}", domain, e.toString());
            // A failed fetch is stored with category 0, the exception text as reason, and the
            // error flag set.
            store(domain, lastUrl, charset, "", "", "", "", e.toString(), 0, "", true);
            return;
        }

        Matcher m = titlePattern.matcher(html);
        String title = m.find() ? clean(m.group(1)) : "";
        String description = "";
        String keywords = "";
        m = metaPattern.matcher(html);
        // When a page has several description or keywords tags, the last one of each kind wins.
        while (m.find()) {
            Matcher name = metaNamePattern.matcher(m.group());
            Matcher content = contentPattern.matcher(m.group());
            if (!name.find() || !content.find()) continue;
            if (name.group(1).equalsIgnoreCase("description")) description = clean(content.group(2));
            else keywords = clean(content.group(2));
        }
        m = bodyPattern.matcher(html);
        // Script and style blocks are blanked before the tags are stripped, so their code does not
        // count as text. Without a body tag the whole page is used.
        String bodyText = clean((m.find() ? m.group(1) : html).replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " "));

        // points per category; of equal totals the first category matched wins
        Map<Integer, Integer> points = new LinkedHashMap<>();
        Map<Integer, String> names = new HashMap<>();
        StringBuilder reason = new StringBuilder();
        for (Rule rule : rules) {
            String text;
            switch (rule.target) {
                case "D": text = domain + " " + lastUrl; break;
                case "T": text = title; break;
                case "M": text = description + " " + keywords; break;
                case "B": text = bodyText; break;
                default: text = domain + " " + lastUrl + " " + title + " " + description + " " + keywords + " " + bodyText;
            }
            if (!rule.pattern.matcher(text).find()) continue;

            points.merge(rule.categoryId, rule.points, Integer::sum);
            names.put(rule.categoryId, rule.categoryName);
            // The reason lists each matching rule as target:keyword:category:points, for example
            // "T:casino:12:5".
            reason.append(String.format("%s:%s:%d:%d, ", rule.target, rule.keyword, rule.categoryId, rule.points));
        }
        int categoryId = 0;
        for (Map.Entry<Integer, Integer> e : points.entrySet()) {
            // A later category must have strictly more points to take over, and totals of 0 or
            // below never win. For example, {12: 5, 7: 9, 3: -1} gives 7, and with no positive
            // total the result stays 0.
            if (e.getValue() > 0 && (categoryId == 0 || e.getValue() > points.get(categoryId))) categoryId = e.getKey();
        }

        if (categoryId > 0) JahasDic.getInstance().cacheCategory(domain, categoryId);
        store(domain, lastUrl, charset, title, description, keywords, bodyText,
                reason.toString().replaceFirst(", $", ""), categoryId, CommonUtil.toStr(names.get(categoryId)), false);
    }

    private byte[] readBody(InputStream in) throws IOException
    {
        // The stream is closed when reading ends; a read returning 0 or -1 also ends the loop.
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while (out.size() < maxPageSize && (n = is.read(b)) > 0) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    private String clean(String s)
    {
        // Tags become spaces, &nbsp; becomes a space, and runs of whitespace collapse. For
        // example, "<b>Hi</b>&nbsp; there" becomes "Hi there".
        return s.replaceAll("<[^>]*>", " ").replaceAll("&nbsp;", " ").replaceAll("\\s+", " ").trim();
    }

    private void store(String domain, String lastUrl, String charset, String title, String description,
            String keywords, String bodyText, String reason, int categoryId, String categoryName, boolean error)
    {
        // Chooses which classified_stats counter this row adds to, besides total_count.
        String counter = error ? "error_count" : (categoryId == 0 ? "unclassified_count" : "classified_count");

        try (DbConnection conn = DbPool.getInstance().connectJahaslist()) {
            // Values are cut to their column lengths, and the body text is stored only when
            // keep_html_text is set.
            conn.update("insert into domain_classified(domain, last_url, charset, title, description, keywords, body_text"
                    + ", reason, category_id, category_name, err_flag) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    CommonUtil.truncate(domain, 255), CommonUtil.truncate(lastUrl, 1024), CommonUtil.truncate(charset, 64),
                    CommonUtil.truncate(title, 255), CommonUtil.truncate(description, 255), CommonUtil.truncate(keywords, 255),
                    keepHtmlText ? CommonUtil.truncate(bodyText, 4000) : null, CommonUtil.truncate(reason, 2048),
                    categoryId, CommonUtil.truncate(categoryName, 64), CommonUtil.toFlag(error));
            // The update has no where clause, so it increments every row of classified_stats.
            conn.update("update classified_stats set total_count = total_count + 1, " + counter + " = " + counter + " + 1");
        }
        log.debug("DLMs, {} = {}", domain, categoryId);
    }
}
