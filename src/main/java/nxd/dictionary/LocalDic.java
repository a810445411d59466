/*
 * Assigns a category ID to a domain by testing regex rules read from a text file, one "pattern ->
 * category" rule per line. categorize strips common host prefixes and rejects names without a dot
 * or longer than thirty characters. It then returns the category of the first rule that matches,
 * or 0 when none does. Results are memoized in a bounded map that clearCache empties.
 */
package nxd.dictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import app.core.AppPaths;
import nxd.util.CommonUtil;
import nxd.util.FileUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalDic {
    private Logger logger = null;

    private final int maxDomainLength = 30;
    public static final int UNKNOWN_CATEGORY = 0;

    // We must remove some of the prefixes from domains before trying to match them.
    private final String stripRegex = "^(www?[0-9]*\\.|images?\\.|api\\.|js\\.|static\\.)|\\b(the|this)-?";

    private Pattern stripPattern = null;
    private List<PatternRule> rules = null;

    private final int maxCache = 10000;
    private Map<String, Integer> cache = null;

    public LocalDic(String path) {
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.cache = new ConcurrentHashMap<String, Integer>();
        this.stripPattern = Pattern.compile(this.stripRegex);
        this.rules = new ArrayList<PatternRule>();

        String[] lines = FileUtil.readLines(path);

        for(String line : lines) {
            line = line.trim();

            if (line.startsWith("#")) continue;
            if (CommonUtil.isEmpty(line)) continue;

            // A line like "shop -> 7" splits into the regex "shop" and category 7; a bad regex, a
            // missing "->" part or category 0 makes the catch below log the error and skip that
            // line, so later rules still load.
            String[] fields = CommonUtil.trimAll(line.split("->"));
            Pattern pattern = null;
            int category = 0;

            try {
                pattern = Pattern.compile(fields[0]);

                category = CommonUtil.toInt(fields[1]);

                //** Category 0 is not valid

                if (category == 0) throw new Exception("Not a valid category ID!");

                // Rules keep file order, which sets their priority because categorize takes the
                // first match.
                this.rules.add(new PatternRule(pattern, category));
            }

            catch (Exception ex) {
                this.logger.error("DKD, {}", ex.toString());
            }
        }
    }

    public LocalDic() {
        this(AppPaths.domainPatternPath);
    }

    public void clearCache() {
        this.cache.clear();
    }

    public int categorize(String domain) {
        // For now, we require min 1 dot in domain
        if (!domain.contains(".")) return this.UNKNOWN_CATEGORY;

        // We remove some predetermined prefixes before matching
        domain = this.stripPattern.matcher(domain).replaceAll("");

        if (domain.length() > this.maxDomainLength) return this.UNKNOWN_CATEGORY;

        // We check the cache beforehand
        Integer result = this.cache.get(domain);
        if (result != null) return result;

        int category = this.UNKNOWN_CATEGORY;

        // And we find the first matched category and assign that to the domain
        for (PatternRule rule : this.rules) {
            if (rule.pattern.matcher(domain).find()) {
                category = rule.category;
                break;
            }
        }

        // Once 10000 entries are held, new results are still returned but no longer stored;
        // unmatched domains are cached as 0 too.
        if (this.cache.size() < this.maxCache)
            this.cache.put(domain, category);

        return category;
    }

    public static void printSamples(String[] args) {
        LocalDic dic = new LocalDic("c:/imsi/domain-pattern.txt");
        System.out.println(dic.categorize("234.cdn.com.goo.com"));
        System.out.println(dic.categorize("234.cdn.xyz"));
        System.out.println(dic.categorize("www.234.cdn.xyz"));
        System.out.println(dic.categorize("api.porn.com"));
    }
}
