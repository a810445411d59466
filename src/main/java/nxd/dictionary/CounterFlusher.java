/*
 * Counts queries per domain and query type, and flags a domain once one of its non-exempt types
 * reaches the configured attackDomainCount. Flagged domains go into a separate map keyed by domain
 * alone, so from then on every non-exempt type of that domain is flagged at once without further
 * counting. Both maps are concurrent and are emptied only by clearCounts and clearAttackDomains.
 */
package nxd.dictionary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.AppConfig;
import nxd.util.CommonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Type;

public class CounterFlusher {
    private static CounterFlusher instance = null;

    private Logger logger = null;
    private AppConfig settings = null;

    private Map<String, Long> counts = null;
    private Map<String, String> attackDomains = null;

    private CounterFlusher() {
        this.logger = LoggerFactory.getLogger(getClass());
        this.settings = AppConfig.getInstance();
        this.counts = new ConcurrentHashMap<String, Long>();
        this.attackDomains = new ConcurrentHashMap<String, String>();
    }

    public static CounterFlusher getInstance() {
        if (instance == null) instance = new CounterFlusher();
        return instance;
    }

    /**
     * Query types A, AAAA, PTR, MX, NS, SOA and SRV are never counted or flagged; any other type,
     * such as TXT, is.
     */
    public boolean isExemptType(int qType) {
        switch (qType) {
            case Type.A:
                return true;

            case Type.AAAA:
                return true;

            case Type.PTR:
                return true;

            case Type.MX:
                return true;

            case Type.NS:
                return true;

            case Type.SOA:
                return true;

            case Type.SRV:
                return true;

            default:
                return false;
        }
    }

    private String buildKey(String domain, int qType) {
        // The type comes first, so a TXT query for example.com becomes "16,example.com".
        return qType + "," + domain;
    }

    public void clearCounts() {
        this.counts.clear();
    }

    public void clearAttackDomains() {
        this.attackDomains.clear();
    }

    public boolean isAttackDomain(String domain, int qType) {
        // attackDomainCount == 0 means we don't do NxD attack checking
        if (this.settings.attackDomainCount == 0) return false;
        if (this.isExemptType(qType)) return false;

        // Have we detected it already?
        if (this.attackDomains.containsKey(domain)) return true;

        String key = this.buildKey(domain, qType);
        Long cnt = this.counts.get(key);
        long num = 0L;

        if (cnt == null) {
            num = 1;
        } else {
            num = cnt + 1;
        }

        this.counts.put(key, num);

        if (num >= this.settings.attackDomainCount) {
            // Logs when the threshold is hit and then at each multiple of ten; with
            // attackDomainCount 5, the fifth query logs, and if the flag map is cleared but the
            // counts are kept, queries 6 to 9 return true silently and the tenth logs again.
            if (num == this.settings.attackDomainCount || num % 10 == 0) {
                this.logger.warn("AttackerDic.isAttackDomain, Attack domain found, domain = {}, type = {}, cnt = {}.", domain, CommonUtil.typeName(qType), num);
            }

            // And we remember it to reduce countings.
            this.attackDomains.put(domain, "");

            return true;
        }

        return false;
    }
}
