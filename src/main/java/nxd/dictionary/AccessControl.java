/*
 * Decides which client IPs may use DNS by keeping an allow set and a block set of IP ranges. Each
 * set has a live tree read by the checks and a pending tree filled by addDnsAllowed and
 * addDnsBlocked. commit first adds the entries read from the allow and block files to the pending
 * trees, then replaces the live trees with them and empties the pending ones, so entries added
 * before a commit are published together with the file entries. An empty allow set admits every
 * IP, while the block set is checked on its own.
 */
package nxd.dictionary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.core.AppPaths;
import nxd.net.CidrBlock;
import nxd.net.IpRangeTree;
import nxd.util.DomainValidator;
import nxd.util.FileUtil;

public class AccessControl {

    private static AccessControl instance = null;
    private Logger logger = null;

    /**
     * Live sets queried by isDnsAllowed and isDnsBlocked; they change only inside commit.
     */
    private IpRangeTree dnsAllowedRanges = null;
    private IpRangeTree dnsBlockedRanges = null;

    /**
     * Staging sets; nothing in them is seen by the checks until commit copies them over.
     */
    private IpRangeTree pendingAllowedRanges = null;
    private IpRangeTree pendingBlockedRanges = null;

    private AccessControl() {
        logger = LoggerFactory.getLogger(getClass());
        dnsAllowedRanges = new IpRangeTree();
        dnsBlockedRanges = new IpRangeTree();
        pendingAllowedRanges = new IpRangeTree();
        pendingBlockedRanges = new IpRangeTree();
    }

    public static AccessControl getInstance() {
        if(instance == null) {
            instance = new AccessControl();
        }
        return instance;
    }

    public synchronized void commit() {

        loadDnsLists();

        // The live tree is rebuilt from scratch, so an entry missing from this batch is dropped;
        // clearing the pending tree afterwards keeps the next commit from carrying it over twice.
        dnsAllowedRanges.clear();
        dnsAllowedRanges.addAll(pendingAllowedRanges);
        pendingAllowedRanges.clear();

        dnsBlockedRanges.clear();
        dnsBlockedRanges.addAll(pendingBlockedRanges);
        pendingBlockedRanges.clear();
    }

    private void loadDnsLists() {
        String[] arr = null;
        arr = FileUtil.readLines(AppPaths.dnsAllowIpPath);
        for(String ip : arr) addDnsAllowed(ip);

        arr = FileUtil.readLines(AppPaths.dnsBlockIpPath);
        for(String ip : arr) addDnsBlocked(ip);

    }

    public synchronized void addDnsAllowed(String addr) {
        if(addr.contains("/")) {
            CidrBlock cb = null;
            try {
                cb = new CidrBlock(addr);
                pendingAllowedRanges.addRange(cb.getStartIp(), cb.getEndIp());
            } catch(Exception e) {
                logger.error("AccessControl.addDnsAllowed, Invalid CIDR = {}, {}", addr, e.toString());
            }
        }

        if(addr.contains("-")) {
            String[] arr = addr.split("-");
            if(arr.length == 2) {
                String start = arr[0];
                String end = arr[1];
                if(DomainValidator.isIp(start) && DomainValidator.isIp(end)) {
                    pendingAllowedRanges.addRange(start, end);
                }
            } else {
                logger.error("AccessControl.addDnsAllowed, Invalid IP range = {}", addr);
            }
        }

        if(DomainValidator.isIp(addr)) {
            pendingAllowedRanges.addRange(addr, addr);
        }
    }

    /**
     * Same parsing as addDnsAllowed, but the ranges go into the pending block set.
     */
    public synchronized void addDnsBlocked(String addr) {
        if(addr.contains("/")) {
            CidrBlock cb = null;
            try {
                cb = new CidrBlock(addr);
                pendingBlockedRanges.addRange(cb.getStartIp(), cb.getEndIp());
            } catch(Exception e) {
                logger.error("AccessControl.addDnsBlocked, Invalid CIDR = {}, {}", addr, e.toString());
            }
        }

        if(addr.contains("-")) {
            String[] arr = addr.split("-");
            if(arr.length == 2) {
                String start = arr[0];
                String end = arr[1];
                if(DomainValidator.isIp(start) && DomainValidator.isIp(end)) {
                    pendingBlockedRanges.addRange(start, end);
                }
            } else {
                logger.error("AccessControl.addDnsBlocked, Invalid IP = {}", addr);
            }
        }

        if(DomainValidator.isIp(addr)) {
            pendingBlockedRanges.addRange(addr, addr);
        }
    }

    /**
     * With no allow ranges committed every IP is allowed; otherwise only an IP inside some allow
     * range is.
     */
    public synchronized boolean isDnsAllowed(String ip) {
        if(dnsAllowedRanges.isEmpty()) {
            return true;
        }
        Object val = dnsAllowedRanges.find(ip);
        if(val == null) {
            return false;
        } else {
            logger.debug("AccessControl.isDnsAllowed, IP found in {}.", val);
            return true;
        }
    }

    /**
     * Returns true only when find reports a range holding the IP.
     */
    public synchronized boolean isDnsBlocked(String ip) {
        Object val = dnsBlockedRanges.find(ip);
        if(val == null) {
            return false;
        } else {
            logger.debug("AccessControl.isDnsBlocked, IP found in {}.", val);
            return true;
        }
    }

    public synchronized void dump() {
        System.out.println(this);
    }

    @Override
    public String toString() {
        return "AccessControl{" +
                "dnsAllowedRangeMap=" + dnsAllowedRanges.toString() +
                ", dnsBlockedRangeMap=" + dnsBlockedRanges.toString() +
                '}';
    }
}
