/*
 * Classifies a domain through a remote HTTP URL-classification service and reduces the returned
 * codes to local categories. lookup converts non-ASCII names with IDN and short-circuits edu, gov
 * and military suffixes by regex. It then calls queryUrlCategory on one host after another,
 * advancing hostIndex after each empty reply, until a host answers. An "F" reply carries
 * comma-separated codes after its last '~'; resolveCategory maps them through the cloudlist map
 * file and picks by fixed priority. A "CL" reply only marks dynamicResult. A thread loop rechecks
 * the standard license every minute to set bypassFlag.
 */
package nxd.dictionary;

import java.net.IDN;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import app.core.AppConfig;
import app.core.AppPaths;
import app.core.LicenseManager;
import nxd.util.CommonUtil;
import nxd.util.DomainValidator;
import nxd.util.FileUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KomodiaDic extends Thread {
    private static KomodiaDic instance = null;
    private Logger log = null;
    private AppConfig appConfig = null;
    private LicenseManager licenseManager = null;

    public boolean bypassFlag = false;

    public static final String[] queryHosts = {
        "thor.komodia.com",
        "optimus.komodia.com",
        "rodimus.komodia.com",
        "julius.komodia.com"
    };

    /**
     * The backup list is indexed by the same hostIndex as queryHosts, so it needs at least as many
     * entries.
     */
    public static final String[] backupQueryHosts = {
        "thor.url-classification.io",
        "optimus.url-classification.io",
        "rodimus.url-classification.io",
        "julius.url-classification.io"
    };

    /**
     * Persists between lookups, so the next lookup starts at the host that last answered. After a
     * full round of failures it has advanced back to where it started.
     */
    private int hostIndex = 0;

    private final String salt1 = "YOUR_SALT_1";
    private final String salt2 = "YOUR_SALT_2";

    /**
     * Maps each service code to a local category, filled from cloudlist rows (column 0 is the
     * category, column 1 a comma list of codes). A code listed in two rows keeps the later row's
     * category.
     */
    private Map<Integer, Integer> categoryByCode = null;

    private final int protocolVersion = 2;

    /**
     * Set true on a mapped cloud result; nothing in this class resets it.
     */
    public boolean cloudHit = false;

    /**
     * These sets drive resolveCategory: a gov-type category wins outright, a misc one only when no
     * other kind was found, and an "other" one by a fixed rank.
     */
    private BitSet govCategories = null;
    private BitSet miscCategories = null;
    private BitSet otherCategories = null;

    private final int eduCategory = 18;
    private final int govCategory = 26;
    private final int militaryCategory = 38;

    private final int category2 = 2;
    private final int category7 = 7;
    private final int category8 = 8;
    private final int category9 = 9;
    private final int category39 = 39;

    // category ordering for other result
    private final int category30 = 30;
    private final int category47 = 47;
    private final int category42 = 42;
    private final int category56 = 56;
    private final int category10 = 10;
    private final int category19 = 19;
    private final int category20 = 20;
    private final int category40 = 40;
    private final int category22 = 22;
    private final int category11 = 11;
    private final int category16 = 16;
    private final int category21 = 21;
    private final int category3 = 3;
    private final int category46 = 46;
    private final int category73 = 73;
    private final int category72 = 72;
    private final int category74 = 74;
    private final int category77 = 77;
    private final int category78 = 78;

    // gov/edu establishments
    private final String govRegex = "\\.gov$|\\.(f?govt?|go?uv|gc|gob)\\.|\\.state\\.[a-z]*\\.us$|\\.gov\\.[a-z]*\\.ca$|\\.gc\\.ca$|\\.g[ov]\\.[a-z]{2}$";
    /**
     * lookup tests the edu pattern before gov and military, so a name matching several patterns
     * gets the edu category.
     */
    private final String eduRegex = "\\.edu$|\\.edu\\.[a-z]{2}$|\\.ac\\.[a-z]{2}$|\\.k12\\.[a-z]{2}|\\.ed\\.[a-z]{2}$|\\.education$|\\.sch\\.[a-z]{2}$|\\.g12\\.br$|\\.lib\\.[a-z]{2}\\.us";
    private final String militaryRegex = "\\.mil$|\\.mil\\.[a-z]{2}$";

    private Pattern govPattern = null;
    private Pattern eduPattern = null;
    private Pattern militaryPattern = null;

    private KomodiaDic()
    {
        this.setName("KomodiaDic");
        log = LoggerFactory.getLogger(this.getClass());

        appConfig = AppConfig.getInstance();
        licenseManager = LicenseManager.getInstance();

        categoryByCode = new HashMap<>();
        loadCategoryMap();

        govCategories = new BitSet();
        govCategories.set(eduCategory);
        govCategories.set(govCategory);
        govCategories.set(militaryCategory);

        miscCategories = new BitSet();
        miscCategories.set(category2);
        miscCategories.set(category7);
        miscCategories.set(category8);
        miscCategories.set(category9);
        miscCategories.set(category39);

        // Only membership is set here; the rank among these categories is the if-chain in
        // resolveCategory, not this order.
        otherCategories = new BitSet();
        otherCategories.set(category30);
        otherCategories.set(category47);
        otherCategories.set(category42);
        otherCategories.set(category56);
        otherCategories.set(category10);
        otherCategories.set(category19);
        otherCategories.set(category20);
        otherCategories.set(category40);
        otherCategories.set(category22);
        otherCategories.set(category11);
        otherCategories.set(category16);
        otherCategories.set(category21);
        otherCategories.set(category3);
        otherCategories.set(category46);
        otherCategories.set(category73);
        otherCategories.set(category72);
        otherCategories.set(category74);
        otherCategories.set(category77);
        otherCategories.set(category78);

        govPattern = Pattern.compile(govRegex);
        eduPattern = Pattern.compile(eduRegex);
        militaryPattern = Pattern.compile(militaryRegex);
    }

    public static KomodiaDic getInstance()
    {
        if (instance == null) instance = new KomodiaDic();
        return instance;
    }

    /**
     * Rows need at least four fields, split on '|' or else ';'. A language-specific cloudlist.map
     * replaces the default only if it exists. Fields are not trimmed here; loadCategoryMap trims
     * the ones it uses.
     */
    public static List<String[]> loadCloudList()
    {
        AppConfig appConfig = AppConfig.getInstance();
        List<String[]> rows = new ArrayList<>();
        String[] lines;

        String path = AppPaths.cloudlistMapPath;
        if (CommonUtil.isNotEmpty(appConfig.guiLang)) {
            String p = AppPaths.langPath + "/" + appConfig.guiLang + "/cloudlist.map";
            if (FileUtil.exists(p)) path = p;
        }

        lines = FileUtil.readLines(path, "UTF-8");
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#")) continue;

            String[] s = line.split("\\|");
            if (s.length < 4) {
                s = line.split("\\s*;\\s*");
            }
            if (s.length >= 4) {
                rows.add(s);
            }
        }

        return rows;
    }

    private void loadCategoryMap()
    {
        int category;
        String[] codes;

        List<String[]> rows = loadCloudList();
        for (String[] row : rows) {
            category = CommonUtil.toInt(row[0].trim());
            codes = row[1].trim().split(",");
            for (String code : codes) {
                categoryByCode.put(
                        CommonUtil.toInt(code.trim()), category);
            }
        }
    }

    private String newGuid()
    {
        return UUID.randomUUID().toString();
    }

    private String hashWithSalt1(String s)
    {
        // The id sent with a request is the lower-case MD5 hex of the upper-cased GUID with the
        // salt on both sides. The first query uses salt1 and the backup query salt2.
        return DigestUtils.md5Hex(salt1 + s.toUpperCase() + salt1).toLowerCase();
    }

    private String hashWithSalt2(String s)
    {
        return DigestUtils.md5Hex(salt2 + s.toUpperCase() + salt2).toLowerCase();
    }

    private boolean needsSecondQuery(String s)
    {
        // True when 23 or 49 directly follows a '~' or ','. For example, "F1~5,23" triggers the
        // backup query, while "F1~523" does not.
        return s.matches(".*[~,](23|49).*");
    }

    private void advanceHost()
    {
        int i = hostIndex + 1;
        // Wraps round modulo queryHosts.length.
        if (i >= queryHosts.length) i = 0;
        hostIndex = i;
    }

    /**
     * Example with codes mapping to categories 2, 46 and 50: 2 goes to miscFound, and 46 and 50 go
     * into sb as ",46,50", with 46 also in otherFound. There is no gov category, and misc is
     * skipped because sb is not empty, so the result is "46". Codes mapping only to 2 and 8 give
     * "2". Categories outside all three sets are returned as a list, e.g. "50,60".
     */
    private String resolveCategory(String codeList)
    {
        String[] codes;
        StringBuilder sb = new StringBuilder();
        BitSet govFound = new BitSet();   // gov related cats
        BitSet miscFound = new BitSet();   // misc cats
        BitSet otherFound = new BitSet();   // others
        Integer cat;

        codes = codeList.split(",");
        for (String code : codes) {
            // Codes missing from categoryByCode are skipped. If none map, the result is "".
            cat = categoryByCode.get(CommonUtil.toInt(code));
            if (cat != null) {
                if (govCategories.get(cat)) {
                    govFound.set(cat);
                } else if (miscCategories.get(cat)) {
                    miscFound.set(cat);
                } else {
                    // Every non-gov, non-misc category goes into the list even if it is also
                    // ranked in otherFound.
                    if(otherCategories.get(cat)) otherFound.set(cat);
                    // normal path
                    sb.append(',').append(cat);
                }
            }
        }

        // decision
        if (!govFound.isEmpty()) {
            // Priority is edu, then gov, then military.
            if (govFound.get(eduCategory)) return "" + eduCategory;
            if (govFound.get(govCategory)) return "" + govCategory;
            if (govFound.get(militaryCategory)) return "" + militaryCategory;
        }

        // A misc category is chosen only if no non-gov, non-misc category was found, in the order
        // 2, 8, 9, 7, 39.
        if (sb.length() == 0 && !miscFound.isEmpty()) {
            if (miscFound.get(category2)) return "" + category2;
            if (miscFound.get(category8)) return "" + category8;
            if (miscFound.get(category9)) return "" + category9;
            if (miscFound.get(category7)) return "" + category7;
            if (miscFound.get(category39)) return "" + category39;
        }

        if (!otherFound.isEmpty()) {
            // other category ordering
            if (otherFound.get(category46)) return "" + category46;
            if (otherFound.get(category3)) return "" + category3;
            if (otherFound.get(category73)) return "" + category73;
            if (otherFound.get(category77)) return "" + category77;
            if (otherFound.get(category78)) return "" + category78;
            if (otherFound.get(category56)) return "" + category56;
            if (otherFound.get(category47)) return "" + category47;
            if (otherFound.get(category10)) return "" + category10;
            if (otherFound.get(category42)) return "" + category42;
            if (otherFound.get(category19)) return "" + category19;
            if (otherFound.get(category20)) return "" + category20;
            if (otherFound.get(category30)) return "" + category30;
            if (otherFound.get(category74)) return "" + category74;
            if (otherFound.get(category40)) return "" + category40;
            if (otherFound.get(category72)) return "" + category72;
            if (otherFound.get(category22)) return "" + category22;
            if (otherFound.get(category11)) return "" + category11;
            if (otherFound.get(category16)) return "" + category16;
            if (otherFound.get(category21)) return "" + category21;
        }

        // Reached when no ranked category applies: the comma list of the remaining categories with
        // its leading comma removed.
        return sb.toString().replaceFirst("^,", "");
    }

    public String queryUrlCategory(String domain)
    {
        String url;
        String guid;
        String id;
        String result;

        domain = domain.replaceFirst("www\\.", "");

        // first query
        guid = newGuid();
        id = hashWithSalt1(guid);

        // Each request carries a fresh random GUID and its salted hash as id. The version
        // parameter is 'w' plus protocolVersion, i.e. w2.
        url = String.format(
                "http://%s/url.php?version=w%d&guid=%s&id=%s&url=%s",
                queryHosts[hostIndex],
                protocolVersion,
                guid,
                id,
                domain);

        log.debug("KDdKQ, First query, url = {}", url);
        result = DomainValidator.fetch(url, 2000);

        log.debug("KDdKQ, First query, text = {}", result);

        // An empty first reply is returned as is, and lookup then moves on to the next host.
        if (CommonUtil.isNotEmpty(result)) {
            if (needsSecondQuery(result)) {
                // second query against the backup hosts
                guid = newGuid();
                id = hashWithSalt2(guid);

                url = String.format(
                        "http://%s/url.php?version=w%d&guid=%s&id=%s&url=%s",
                        backupQueryHosts[hostIndex],
                        protocolVersion,
                        guid,
                        id,
                        domain);

                log.debug("KDdKQ, Second query, url = {}", url);
                String backupResult = DomainValidator.fetch(url, 2000);

                log.debug("KDdKQ, Second query, text = {}", backupResult);

                // An empty backup reply leaves the first result in place.
                if (CommonUtil.isNotEmpty(backupResult)) result = backupResult;
            }
        }

        return result;
    }

    public BitSet lookup(String domain, DynamicResult dynamicResult)
    {
        if (bypassFlag) {
            log.error("KDf, bypassFlag == true!");
            return null;
        }
        log.debug("KDf, domain = {}", domain);

        try {
            // Non-ASCII names are converted with IDN.toASCII; if the conversion throws, the lookup
            // returns null.
            if (!CommonUtil.isAscii(domain)) domain = IDN.toASCII(domain);
        } catch (Exception e) {
            log.error("KDf, {}, {}", domain, e.toString());
            return null;
        }

        // shortcircuit for edu/gov/mil domains
        if (eduPattern.matcher(domain).find()) {
            return CommonUtil.toBitSet(eduCategory + "");
        }
        if (govPattern.matcher(domain).find()) {
            return CommonUtil.toBitSet(govCategory + "");
        }
        if (militaryPattern.matcher(domain).find()) {
            return CommonUtil.toBitSet(militaryCategory + "");
        }

        String rslt = "";
        String code = "";

        // rslt: "CL" (dynamic classification) or "F..." (category codes after the last '~')
        for (int i = 0; i < queryHosts.length; i++) {
            // At most queryHosts.length attempts, each starting at the current hostIndex.
            rslt = queryUrlCategory(domain);
            if (CommonUtil.isNotEmpty(rslt)) break;
            advanceHost();
        }

        if (CommonUtil.isNotEmpty(rslt)) {
            // A "CL" reply sets found on the given DynamicResult and yields no categories.
            if (rslt.equals("CL")) {
                log.debug("KDf, Dynamic classification for {}", domain);
                dynamicResult.found = true;
                return null;
            } else if (rslt.startsWith("F")) {
                // "F.+~" is greedy, so everything up to the last '~' is removed. For example,
                // "Fx~1~5,23" leaves "5,23".
                code = rslt.replaceFirst("F.+~", "");
                // check mapping first
                String categories = resolveCategory(code);
                if (CommonUtil.isEmpty(categories)) {
                    // not mapped to any known category
                    return null;
                } else {
                    cloudHit = true;    // cloudlist hit
                    return CommonUtil.toBitSet(categories);
                }
            }
        }
        // Any other non-empty reply, or empty replies from every host, gives null.
        return null;
    }

    public void checkLicense()
    {
        // Requires isStandard, while JahasDic checks isActive; run repeats this check every
        // minute.
        if (!licenseManager.isStandard()) {
            log.error("KDcL, No Cloudlist license!");
            bypassFlag = true;
        } else {
            bypassFlag = false;
        }
    }

    @Override
    public void run()
    {
        while (true) {
            checkLicense();
            CommonUtil.sleep(60000);
        }
    }
}
