/*
 * Holds a list of well-known domains read from a file once, when the single instance is built,
 * each ranked by its order in the file starting at 1. Callers ask whether a domain or one of its
 * parent domains is listed, or whether it ranks within a limit, and addDomain appends more entries
 * after the loaded ones.
 */
package nxd.dictionary;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.AppPaths;

import org.apache.log4j.Logger;

public class WellKnownDomains {

    private static WellKnownDomains instance = null;

    private Logger logger = null;
    private Map<String, Integer> domains = null;
    private int nextRank = 1;

    private WellKnownDomains() {
        logger = Logger.getLogger(getClass());
        domains = new ConcurrentHashMap<String, Integer>();
        load();
    }

    public static WellKnownDomains getInstance() {
        if(instance == null) {
            instance = new WellKnownDomains();
        }
        return instance;
    }

    /**
     * Tests the name, then each parent after dropping the leftmost label, while a dot remains and
     * for at most 10 steps. For a.b.example.com it tries a.b.example.com, b.example.com and
     * example.com, then stops at com, so a bare top-level label is never matched.
     */
    public boolean isWellKnown(String domain) {
        String dom = domain;
        int cnt = 0;
        while(dom.indexOf('.') > -1 && cnt++ < 10) {
            if(domains.containsKey(dom)) {
                return true;
            }
            dom = dom.replaceFirst("^[^\\.]+\\.", "");
        }
        return false;
    }

    public boolean containsDomain(String domain) {
        return (domains.containsKey(domain));
    }

    /**
     * Smaller ranks come earlier in the file, so a maxRank of 1000 accepts only the first 1000
     * listed domains.
     */
    public boolean isRankedWithin(String domain, int maxRank) {
        Integer rank = domains.get(domain);
        if(rank == null) {
            return false;
        } else {
            return (rank.intValue() <= maxRank);
        }
    }

    private void load() {
        logger.info("WknownDic.load, Loading wknown domains.");
        FileReader in = null;
        BufferedReader br = null;
        try {
            in = new FileReader(AppPaths.wknownPath);
            br = new BufferedReader(in);
            String domain = null;
            while((domain = br.readLine()) != null) {
                domain = domain.trim();
                // Comment lines take no rank, so ranks count only listed domains.
                if(domain.startsWith("#")) continue; // skip comment line
                domains.put(domain, nextRank++);
            }
        } catch(Exception e) {
            logger.error("WknownDic.load, " + e.toString());
        } finally {
            try {
                if(br != null) br.close();
                if(in != null) in.close();
            } catch(Exception e) {
                // ignore
            }
        }
    }

    /**
     * A leading *. is removed before storing; adding a domain already present replaces its rank
     * with the next, larger one.
     */
    public void addDomain(String domain) {
        String uri = domain.replaceFirst("^\\*\\.", "");
        domains.put(uri, nextRank++);
    }

    public int size() {
        return domains.size();
    }
}
