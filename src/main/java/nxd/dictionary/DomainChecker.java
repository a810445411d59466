package nxd.dictionary;

import java.net.IDN;
import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.AppConfig;
import app.core.DbPool;
import app.core.LicenseManager;
import nxd.cache.ConnectionCache;
import nxd.cache.DnsMessageUtil;
import nxd.cache.ResolverFactory;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.util.DomainValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Finds categories for a domain. It checks custom entries first, then the in-memory cache, then
 * the provider set by blacklistType (3 to 6). Some providers get a DNS existence check first.
 */
public class DomainChecker {
    private static DomainChecker instance = null;

    private Logger logger = null;
    private AppConfig settings = null;
    private DbPool db = null;
    private LicenseManager license = null;

    private ZveloDic zveloDic = null;
    private KomodiaDic komodiaDic = null;
    private JahasDic jahaslistDic = null;
    private NetSweeperCategoryLookup netsweeperDic = null;

    private ConnectionCache dnsRecordCache = null;
    private Resolver resolver = null;

    private Map<String, BitSet> pendingCustom = null;
    private volatile Map<String, BitSet> customDomains = null;       //** Custom domain categories
    private Map<String, DomainCacheEntry> domainCache = null;        //** Categories found for domains
    private Map<String, DomainCacheEntry> unclassifiedCache = null;  //** Domains with no categories
    private Map<String, Integer> missCounts = null;                  //** Only counted for Jahaslist; we don't cache results for this type.

    private final int maxDomainCache = 200000;
    private final int komodiaLoadLimit = 150000;
    private final int maxUnclassified = 50000;
    private final int maxMisses = 10000;
    private final int domainCacheTtl = 86400;                        //** Cached calculated domains expire after 1 day
    private final int unclassifiedTtl = 3600;                        //** Cached result-less domains expire after 1 hour

    private final int resolverTimeout = 1;                           //** Seconds the existence check waits for an answer

    private int noCheckUntil = 0;                                    //** Unix time when we stopped existence checking for a minute.

    // blacklistType: 3 = Zvelo, 4 = Komodia, 5 = Jahaslist, 6 = NetSweeper
    private String categoryTable = "komodia";

    private DomainChecker() {
        this.logger = LoggerFactory.getLogger(getClass());
        this.settings = AppConfig.getInstance();
        this.db = DbPool.getInstance();
        this.license = LicenseManager.getInstance();

        this.zveloDic = ZveloDic.getInstance();
        this.komodiaDic = KomodiaDic.getInstance();
        this.jahaslistDic = JahasDic.getInstance();
        this.netsweeperDic = NetSweeperCategoryLookup.getInstance();

        this.dnsRecordCache = ConnectionCache.getInstance();

        this.pendingCustom = new ConcurrentHashMap<String, BitSet>();
        this.customDomains = new ConcurrentHashMap<String, BitSet>();
        this.domainCache = new ConcurrentHashMap<String, DomainCacheEntry>();
        this.unclassifiedCache = new ConcurrentHashMap<String, DomainCacheEntry>();
        this.missCounts = new ConcurrentHashMap<String, Integer>();

        // NetSweeper stores and reads categories in its own table. All other types use "komodia".
        if (this.settings.blacklistType == 6) {
            this.categoryTable = "netsweeper";
        }

        // We load some of Komodia domains into RAM for quick answers.
        if (this.settings.blacklistType == 4) {
            this.logger.info("DDDD, Loading Komodia cache.");

            // Newest rows come first, so the limit keeps the 150000 most recently modified
            // domains. Loaded entries get the current time, so they count as fresh for a day after
            // startup.
            String sql = "select * from komodia order by mtime desc limit " + this.komodiaLoadLimit;
            DbConnection conn = this.db.connectKomcache();
            DbResultSet rs = conn.query(sql);

            while (rs.next()) {
                String domain = rs.getString("domain");
                String category = rs.getString("category");

                this.domainCache.put(domain, new DomainCacheEntry(domain, CommonUtil.stringToBitSet(category)));
            }

            rs.close();
            conn.close();

            this.logger.info("DDDD, domainCache.size() = {}", this.domainCache.size());
        }

        this.initResolver();
    }

    public static DomainChecker getInstance() {
        if (instance == null) instance = new DomainChecker();
        return instance;
    }

    public final void initResolver() {
        this.logger.debug("DomainDic.setResolver, We create resolvers here.");

        ResolverFactory factory = ResolverFactory.getInstance();

        this.resolver = factory.create(this.resolverTimeout);

        return;
    }

    /**
     * Changes go to pendingCustom and take effect only at finish. Adding a domain several
     * times sets all of its categories.
     */
    public void addDomain(String domain, int category) {
        BitSet categories = this.pendingCustom.get(domain);

        if (categories == null) {
            categories = new BitSet();
        }

        categories.set(category);

        this.pendingCustom.put(domain, categories);
    }

    /**
     * Replaces the live custom map with the pending one and starts an empty pending set.
     */
    public void finish() {
        this.customDomains = this.pendingCustom;
        this.pendingCustom = new ConcurrentHashMap<String, BitSet>();
    }

    // Counts how often a domain could not be categorized.
    private void countMiss(String domain) {
        if (this.settings.blacklistType != 5) return;
        // At maxMisses entries, counting stops for every domain, including ones already present,
        // until clearMisses runs.
        if (this.missCounts.size() >= this.maxMisses) return;

        Integer count = this.missCounts.get(domain);

        if (count == null) {
            this.missCounts.put(domain, 1);
        } else {
            count = count + 1;
            this.missCounts.put(domain, count);
        }
    }

    public void clearMisses() {
        this.missCounts.clear();
    }

    /**
     * Caches an empty category set for the domain. An expired entry is refreshed in place.
     */
    private void addUnclassified(String domain) {
        if (this.settings.blacklistType == 5) return;

        // We have some situations where we should not cache blank domains:
        // Komodia - If the cloud does not respond at the beginning seconds.
        // Zvelo - If we don't have the dia_key yet.
        if (this.settings.blacklistType == 3 && !this.zveloDic.hasDiaKey()) {
            this.logger.debug("DDaUC, Bypassing, we don't have dia_key yet.");
            return;
        }

        if (this.settings.blacklistType == 4 && !this.komodiaDic.cloudHit) {
            this.logger.debug("DDaUC, Bypassing, KomodiaDic not started yet.");
            return;
        }

        DomainCacheEntry cacheEntry = this.getUnclassified(domain);

        // If we have a zero timestamp for the entry in the cache
        // That means, it was requested to be refreshed automatically.
        // In that case, we reuse it.
        // Else, it does not exist there, and we have to add a new object.
        if (cacheEntry != null && cacheEntry.timestamp == 0) {
            this.logger.debug("DDaUC, Refresh unclassified cache - {}", domain);
            cacheEntry.setCategories(null);
            return;
        }

        if (this.unclassifiedCache.size() >= this.maxUnclassified) {
            this.logger.info("DDaUC, Maximum unclassified cache size reached. We clear out the cache!");

            // Simply clear the cache. Don't take care if overlapping clear attempts happen.
            this.unclassifiedCache.clear();
        }

        this.logger.debug("DDaUC, Add new - {}", domain);
        this.logger.debug("DDaUC, unclassCache.size() = {}", this.unclassifiedCache.size());

        this.unclassifiedCache.put(domain, new DomainCacheEntry(domain, new BitSet()));
    }

    /**
     * Returns the entry only if it is younger than unclassifiedTtl. An older entry is marked with
     * timestamp 0, and null is returned.
     */
    private DomainCacheEntry getUnclassified(String domain) {
        if (this.settings.blacklistType == 5) return null;

        DomainCacheEntry cachedEntry = this.unclassifiedCache.get(domain);

        if (cachedEntry == null) return null;

        // Is is recent enough? If so,
        // It can be reused, and its timestamp does not change
        if (cachedEntry.timestamp >= DateUtil.unixTime() - this.unclassifiedTtl) {
            return cachedEntry;
        }

        // Otherwise, we set its timestamp to indicate it was an old one.
        cachedEntry.timestamp = 0;

        return null;
    }

    private void cacheDomain(String domain, BitSet categories) {
        if (this.settings.blacklistType == 5) return;

        // If we have a zero timestamp for the entry in the cache
        // That means, it was requested to be refreshed automatically.
        // In that case, we reuse it.
        // Else, it does not exist there, and we have to add a new object.
        DomainCacheEntry cacheEntry = this.getDomainCache(domain);

        if (cacheEntry != null && cacheEntry.timestamp == 0) {
            this.logger.debug("DDaDC, Refresh domain cache - {}", domain);
            cacheEntry.setCategories(categories);
            return;
        }

        if (this.domainCache.size() >= this.maxDomainCache) {
            this.logger.info("DDaDC, Maximum domain cache size reached. We clear out the cache!");

            // Simply clear the cache. Don't take care if overlapping clear attempts happen.
            this.domainCache.clear();
        }

        this.logger.debug("DDaDC, Add domain cache - {}", domain);
        this.logger.debug("domainCache.size() = {}", this.domainCache.size());

        // The new entry replaces any existing one. For types 4 and 6 the result is also written to
        // the table, so loadFromDb can serve it while checks are paused.
        this.domainCache.put(domain, new DomainCacheEntry(domain, categories));

        if (this.settings.blacklistType == 4 || this.settings.blacklistType == 6) {
            DbConnection conn = this.db.connectKomcache();

            // Insert or update the stored categories of the domain.
            String sql = "merge into " + this.categoryTable + "(domain, category, mtime) key(domain) values(?, ?, formatdatetime(now(), 'yyyyMMddHHmm'))";
            conn.update(sql, new Object[]{domain, CommonUtil.bitSetToString(categories)});
            conn.close();
        }
    }

    // Here we return a non-null entry EVEN IF it's expired.
    private DomainCacheEntry getDomainCache(String domain) {
        if (this.settings.blacklistType == 5) return null;

        DomainCacheEntry cachedEntry = this.domainCache.get(domain);

        if (cachedEntry == null) return null;

        // Is it recent enough? If not,
        // Its timestamp is set to zero. That makes it expired and waiting to be refreshed.
        if (cachedEntry.timestamp < DateUtil.unixTime() - this.domainCacheTtl)
            cachedEntry.timestamp = 0;

        return cachedEntry;
    }

    /**
     * Returns null if the table has no row. A found entry gets the current time, so it counts as
     * fresh.
     */
    private DomainCacheEntry loadFromDb(String domain) {
        DomainCacheEntry entry = null;
        DbConnection conn = this.db.connectKomcache();
        DbResultSet rs = conn.queryOne("select category from " + this.categoryTable + " where domain = ?", new Object[]{domain});

        if (rs != null) {
            String category = rs.getString("category");
            entry = new DomainCacheEntry(domain, CommonUtil.stringToBitSet(category));
            rs.close();
        }

        conn.close();

        return entry;
    }

    /**
     * Only the exact name and wildcard keys for parents are tried. For "a.b.c" the keys are
     * "a.b.c", then "*." plus each parent. A plain parent key does not cover subdomains.
     */
    private BitSet findCustom(String domain) {
        BitSet categories = null;
        String candidate = domain;

        // First find it directly
        categories = this.customDomains.get(candidate);
        if (categories != null) return categories;

        // Then cut each label from beginning to find parent any
        while (candidate.indexOf('.') > -1) {
            candidate = DomainValidator.parentDomain(candidate);
            categories = this.customDomains.get("*." + candidate);

            if (categories != null) return categories;
        }

        return null;
    }

    /**
     * Starts a 60-second pause in DNS existence checks. Calls during an active pause do not extend
     * it. noCheckUntil holds the start of the pause, not its end.
     */
    public void skipExistenceChecks() {
        if (this.noCheckUntil < DateUtil.unixTime() - 60) {
            this.logger.info("DDsQFT, We don't do domain existence checking for 1 minute!");

            // We will not do domain existence checking for 1 minute
            this.noCheckUntil = DateUtil.unixTime();
        }
    }

    private boolean isCheckSkipped() {
        if (this.noCheckUntil >= DateUtil.unixTime() - 60) return true;
        else return false;
    }

    /**
     * Rejects invalid names, names without a dot, reverse-lookup names under .arpa, and excluded
     * domains.
     */
    private boolean isCheckableDomain(String domain) {
        if (DomainValidator.isInvalidDomain(domain)) return false;
        if (domain.indexOf('.') == -1) return false;
        if (domain.endsWith(".arpa")) return false; // We don't resolve reverse DNS queries!
        if (DomainValidator.isExcludedDomain(domain)) return false;

        return true;
    }

    /**
     * existenceCheck only turns on the name validation up front. Returns false for NXDOMAIN,
     * errors, names that fail IDN conversion, and during a pause. Any other reply, including a
     * null or empty one, gives true.
     */
    public boolean domainExists(String domain, int type, boolean existenceCheck) {
        if (existenceCheck && !this.isCheckableDomain(domain)) {
            return false;
        }

        try {
            // If it contains a character which is not ASCII, we need to convert it
            if (!CommonUtil.isAscii(domain)) {
                domain = IDN.toASCII(domain);
            }
        }

        catch (Exception ex) {
            this.logger.error("DDdDE, {}, {}", domain, ex.toString());
            return false;
        }

        // Only a cached A record counts here, whatever type was asked for.
        if (this.dnsRecordCache.hasRecord(domain, Type.A))
            return true;

        if (this.isCheckSkipped()) {
            this.logger.debug("DDdDE, DNS checking bypass for queue full error. - {}", domain);
            return false;
        }

        try {
            this.logger.debug("DDdDE, DNS checking for {}", domain);

            Message response = this.resolver.send(DnsMessageUtil.newQuery(domain, type));

            // resolver.send does not guarantee a valid message object!
            if (response == null) {
                this.logger.debug("DDdDE, Empty msg. - {}", domain);
                return true;
            }

            if (response.getRcode() == Rcode.NXDOMAIN) {
                this.dnsRecordCache.cacheNxDomain(domain, response);
                return false;
            }

            Record[] rArr = response.getSectionArray(Section.ANSWER);

            if (rArr == null || rArr.length == 0) {
                this.logger.debug("DDdDE, Empty rArr. - {}", domain);
            } else {
                this.dnsRecordCache.cacheAnswer(domain, response);
            }
        }

        catch (Exception ex) {
            // May throw NXDOMAIN, so it's okay.
            this.logger.debug("DDdDE: {}", ex.toString());
            this.logger.debug("DDdDE: {}", domain);
            return false;
        }

        return true;
    }

    /**
     * Provider bypass flags are checked before custom entries, so a bypass also hides custom
     * categories. The license check comes after, so custom entries still work with an invalid
     * license.
     */
    private BitSet findCategories(String domain, int qType) {
        if (CommonUtil.isEmpty(domain)) {
            this.logger.error("DD_f, Empty domain. - {}", domain);
            return null;
        }

        if (this.settings.blacklistType == 3 && this.zveloDic.bypassFlag) {
            this.logger.info("DD_f, Zvelo bypass. - {}", domain);
            return null;
        }

        if (this.settings.blacklistType == 4 && this.komodiaDic.bypassFlag) {
            this.logger.info("DD_f, Komodia bypass. - {}", domain);
            return null;
        }

        if (this.settings.blacklistType == 5 && this.jahaslistDic.bypassFlag) {
            this.logger.info("DD_f, Jahaslist bypass. - {}", domain);
            return null;
        }

        if (this.settings.blacklistType == 6 && this.netsweeperDic.bypassFlag) {
            this.logger.info("DD_f, NetSweeper bypass. - {}", domain);
            return null;
        }

        BitSet custom = this.findCustom(domain);
        if (custom != null) {
            this.logger.debug("DD_f, Found from custom domain map. - {}", domain);
            return custom;
        }

        if (this.license.isInvalid()) {
            this.logger.debug("DD_f, Invalid license bypass. - {}", domain);
            return null;
        }

        // We should not have cache for invalid domains.
        if (!this.isCheckableDomain(domain)) {
            this.logger.debug("DD_f, Invalid domain bypass. - {}", domain);
            return null;
        }

        // May be an expired entry with timestamp 0.
        DomainCacheEntry cacheEntry = this.getDomainCache(domain);

        // If we do not do domain existence checks at this moment, we still need to calculate domain categories.
        // So, we don't return here.
        // Instead, we get the categories from DB, if any.
        if (this.isCheckSkipped()) {
            if (cacheEntry != null) {
                // Yes, we still have old cache in memory and we can use them, although they're expired!
                this.logger.debug("DD_f, We use an old cache in memory. - {}", domain);
                // The new timestamp makes the entry fresh for another day, so it is returned
                // below.
                cacheEntry.timestamp = DateUtil.unixTime();
            } else {
                if (this.settings.blacklistType == 4 || this.settings.blacklistType == 6) {
                    // A DB entry has a current timestamp and is returned below without a provider
                    // lookup. It is not put into the memory cache.
                    cacheEntry = this.loadFromDb(domain);
                }

                // Yes, we still have old cache in DB and we can use it.
                if (cacheEntry != null) {
                    this.logger.debug("DD_f, We use an old cache from DB. - {}", domain);
                }
            }
        }

        // Return the cached result if it's not expired.
        if (cacheEntry != null && cacheEntry.timestamp > 0) {
            this.logger.debug("DD_f, Found from domain cache. - {}", domain);
            return cacheEntry.categories;
        }

        BitSet categories = null;
        DynamicResult result = new DynamicResult();

        if (this.settings.blacklistType == 3) {
            categories = this.zveloDic.queryCategory(domain);
        }

        else if (this.settings.blacklistType == 4) {
            // Komodia and NetSweeper are asked only about names that resolve. A name that does not
            // exist leaves categories null.
            if (this.domainExists(domain, qType, false)) {
                categories = this.komodiaDic.lookup(domain, result);
            } else {
                this.logger.debug("DomainDic._find, It does not exist! - {}", domain);
            }
        }

        else if (this.settings.blacklistType == 5) {
            categories = this.jahaslistDic.lookup(domain, qType);
        }
        
        else if (this.settings.blacklistType == 6) {
            if (this.domainExists(domain, qType, false)) {
                categories = this.netsweeperDic.lookupDomain(domain);
            } else {
                this.logger.debug("DomainDic._find, It does not exist! - {}", domain);
            }
        }

        else {
            return null;  // If blacklists are disabled, we should not look for any domain!
        }

        // If the lookup gave no result, we pick the last result we have for this domain
        // (even if it's expired) and return it.
        if (categories == null && cacheEntry != null) {
            this.logger.debug("DomainDic._find, Can't get a result from DB but we have an old cache. - {}", domain);
            return cacheEntry.categories;
        }

        // Remember the categories we found for this domain.
        // Komodia starts with an empty category Set. So, we check emptiness
        if (categories != null && !categories.isEmpty())
            this.cacheDomain(domain, categories);

        // Empty results are not cached, so the next call looks the domain up again.
        return categories;
    }

    /**
     * Never returns null. A domain without categories gets an empty set, and for Jahaslist its
     * miss is counted.
     */
    public BitSet getCategories(String domain, int type) {
        BitSet categories = this.findCategories(domain, type);

        // We count domains we could not categorize.
        if (categories == null) {
            this.countMiss(domain);
            categories = new BitSet();
        }

        return categories;
    }

    public BitSet check(String domain, int type) { return this.getCategories(domain, type); }
}
