/*
 * Maps a domain to a single category number and returns it as a one-bit BitSet. lookup checks a
 * hit cache and a miss cache first. It then queries the domain_jahas table through findCategory,
 * stripping leading labels, and falls back to LocalDic and a slash-path rule. Category names come
 * from a categories file (a language-specific one when present), loaded once into a static map,
 * and a category with no name counts as a miss. Run as a thread, it rechecks the license every
 * minute to set bypassFlag and rebuilds LocalDic every 60 passes.
 */
package nxd.dictionary;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import app.core.AppConfig;
import app.core.AppPaths;
import app.core.DbPool;
import app.core.LicenseManager;
import nxd.classifier.DomainListManager;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.FileUtil;
import nxd.util.RowComparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Type;

public class JahasDic extends Thread {
    private static JahasDic instance = null;
    private Logger log = null;
    private LicenseManager licenseManager = null;
    private AppConfig appConfig = null;
    private Map<String, Integer> domainCategories = null;
    /**
     * Once a cache is full it stops taking new entries and evicts nothing; only clearCache empties
     * it.
     */
    private final int maxCacheSize = 300000;
    private Map<String, Boolean> missCache = null;
    private final int maxMissSize = 100000;
    private DbPool dataSource = null;
    private LocalDic localDic = null;
    private DomainListManager listManager = null;
    /**
     * Static and filled by the first getCategoryNames call. The constructor makes that call, so
     * getCategoryName has a map once an instance exists.
     */
    private static Map<Integer, String> categoryNames = null;
    public boolean bypassFlag = false;

    /**
     * Used by looksGenerated: names ending in one of these suffixes, or in a 2-3 letter label plus
     * a 2-letter label, are never treated as generated.
     */
    private final String tldRegex = "\\.(com|net|org|\\w{2,3}\\.\\w{2}|us|uk|kr|de|se)$";
    private Pattern tldPattern = null;

    public static final int slashCategory = 39;

    private JahasDic()
    {
        this.setName("JahasDic");
        log = LoggerFactory.getLogger(this.getClass());

        licenseManager = LicenseManager.getInstance();
        appConfig = AppConfig.getInstance();

        domainCategories = new ConcurrentHashMap<>();
        missCache = new ConcurrentHashMap<>();
        dataSource = DbPool.getInstance();
        localDic = new LocalDic();
        listManager = DomainListManager.getInstance();

        tldPattern = Pattern.compile(tldRegex);

        getCategoryNames();
    }

    public static JahasDic getInstance()
    {
        if (instance == null) instance = new JahasDic();
        return instance;
    }

    public void cacheCategory(String domain, int category)
    {
        if (domainCategories.size() >= maxCacheSize) return;
        domainCategories.put(domain, category);
    }

    private void cacheMiss(String domain)
    {
        if (missCache.size() >= maxMissSize) return;
        missCache.put(domain, true);
    }

    public void clearCache()
    {
        domainCategories.clear();
        missCache.clear();
        log.info("JahaslistDic.clearCache, JahasDic cache cleared.");
    }

    public static List<String[]> loadCategories()
    {
        AppConfig appConfig = AppConfig.getInstance();
        List<String[]> rows = new ArrayList<>();
        String[] lines;

        String path = AppPaths.categoriesPath;
        // A language-specific categories.txt replaces the default file only if it exists.
        if (CommonUtil.isNotEmpty(appConfig.guiLang)) {
            String p = AppPaths.langPath + "/" + appConfig.guiLang + "/categories.txt";
            if (FileUtil.exists(p)) path = p;
        }

        lines = FileUtil.readLines(path, "UTF-8");
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#")) continue;
            
            // Fields are split on '|', and on ';' if that gives fewer than three. A row is kept
            // only with an id from 1 to 99; its name is cut to 64 characters and its description
            // to 500.
            String[] s = line.split("\\|");
            if (s.length < 3) s = line.split("\\s*;\\s*");
            if (s.length >= 3) {
                s = CommonUtil.trimAll(s);
                int category = CommonUtil.toInt(s[0]);
                if (category >= 1 && category <= 99) {
                    s[1] = CommonUtil.truncate(s[1], 64);
                    s[2] = CommonUtil.truncate(s[2], 500);
                    rows.add(s);
                }
            }
        }

        Collections.sort(rows, new RowComparator(1));
        return rows;
    }

    public static Map<Integer, String> getCategoryNames()
    {
        if (categoryNames != null) return categoryNames;
        
        // LinkedHashMap keeps the order of the sorted rows. A repeated id replaces the name but
        // keeps the position of its first occurrence.
        categoryNames = new LinkedHashMap<>();
        List<String[]> rows = loadCategories();
        for (String[] s : rows) {
            int i = CommonUtil.toInt(s[0]);
            String name = s[1];
            categoryNames.put(i, name);
        }
        return categoryNames;
    }

    public static String getCategoryName(int category)
    {
        return CommonUtil.toStr(categoryNames.get(category));
    }

    private DbConnection connect()
    {
        return dataSource.connectJahaslist();
    }

    public boolean looksGenerated(String domain)
    {
        int len = domain.length();
        // Names shorter than 20 characters, starting with "www", containing "sch" or "_msdcs.", or
        // ending in a listed suffix are never flagged.
        if (len < 20) return false;

        domain = domain.toLowerCase();
        if (domain.startsWith("www") || domain.contains("sch") || domain.contains("_msdcs.")) return false;

        if (tldPattern.matcher(domain).find()) return false;

        // 5 consonants in a row, or two runs of 4, before the first vowel -> generated;
        // characters outside '`'..'z' reset the run
        int seq = 0;
        int cnt = 0;
        for (char ch : domain.toCharArray()) {
            // Digits, '-' and other characters outside the range reset the run without ending the
            // scan. For example, "bcdf9ghjk..." builds two runs of 4 and returns true, while
            // "bcda..." returns false at 'a'.
            if (ch >= '`' && ch <= 'z') {
                switch (ch) {
                    case 'a':
                    case 'e':
                    case 'i':
                    case 'o':
                    case 'u':
                    case 'y':
                    case '.':
                        break;
                    default:
                        ++seq;
                        if (seq == 4) ++cnt;
                        if (seq >= 5 || cnt >= 2) return true;
                        continue;
                }
                // Reached on a vowel, 'y' or '.', so only the text up to the first of these is
                // ever examined.
                return false;
            } else {
                seq = 0;
            }
        }

        return false;
    }

    public int findCategory(String d)
    {
        if (bypassFlag) {
            log.error("Jahaslistdic.findId, bypassFlag == true!");
            // While bypassed, no database query is made, and lookup treats the 0 as a database
            // miss.
            return 0;
        }
        log.debug("Jahaslistdic.findId, domain = {}.", d);

        // try-with-resources closes the connection on every return path.
        try (DbConnection conn = connect()) {
            int n = 0;  // at most 5 domain levels
            int category = 0;

            String sqlStr = "select category from domain_jahas where domain = ?";

            // Each pass queries the current name and then drops its leftmost label. For example,
            // a.b.example.com tries a.b.example.com, then b.example.com, then example.com, and
            // stops when "com" has no dot left. There are at most 5 queries.
            while (d.indexOf('.') > -1 && n++ < 5) {
                category = CommonUtil.toInt(conn.queryForString(sqlStr, new Object[]{d}));

                // !!!category alignment!!!
                switch (category) {
                    case 24: category = 53; break;
                    case 30: category = 35; break;
                    case 38: category = 13; break;
                }

                // The most specific name with a positive category wins.
                if (category > 0) return category;

                d = d.replaceFirst("^[^\\.]+\\.", "");
            }

            return 0;
        }
    }

    public BitSet lookup(String domain, int qType)
    {
        Integer category = domainCategories.get(domain);
        // A cached miss returns null before any database query. The hit cache holds only positive
        // categories.
        if (category == null && missCache.containsKey(domain)) return null;

        // db search
        if (category == null) category = findCategory(domain);

        // db miss on an A query: hand the domain to the list manager
        if (category == 0 && qType == Type.A) listManager.requestLookup(domain);

        // local dic
        if (category == 0 && !listManager.skipLocalDic) {
            // dictionary
            int localCategory = localDic.categorize(domain);
            // A LocalDic result is used only when positive. Any '/' in the name then overrides it
            // with slashCategory.
            if (localCategory > 0) category = localCategory;
            // slash(path) lookup. e.g. 'www.google.com/test'
            if (domain.contains("/")) category = slashCategory;
        }

        // blank category is invalid
        String catname = getCategoryName(category);
        // Ids without a name in the categories file, 0 included, end up as misses.
        if (CommonUtil.isEmpty(catname)) category = 0;

        // While bypassed the list was not asked, so nothing is cached.
        BitSet categories = null;
        if (category > 0) {
            categories = new BitSet();
            categories.set(category);
            if (!bypassFlag) cacheCategory(domain, category);
        } else if (!bypassFlag) {
            cacheMiss(domain);
        }

        // null means no category; otherwise exactly one bit is set.
        return categories;
    }

    public void checkLicense()
    {
        if (!licenseManager.isActive()) {
            log.info("Jahaslistdic.chkLicense, No Jahaslist license!");
            bypassFlag = true;
        } else {
            this.bypassFlag = false;
        }
    }

    @Override
    public void run()
    {
        // With a 60-second sleep, the license is checked every minute. LocalDic is rebuilt about
        // once an hour, every 60th pass, by swapping in a whole new instance.
        int loop = 0;
        while (true) {
            checkLicense();
            loop++;
            if (loop % 60 == 0) {
                localDic = new LocalDic();
            }
            CommonUtil.sleep(60000);
        }
    }
}
