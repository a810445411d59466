/*
 * Holds a domain's category bits with the Unix time they were set; the constructor and
 * setCategories both stamp the current time.
 */
package nxd.dictionary;

import java.util.BitSet;

import nxd.util.DateUtil;

class DomainCacheEntry {
    public String domain = null;
    public BitSet categories = null;
    public int timestamp = 0;

    public DomainCacheEntry(String domain, BitSet categories) {
        this.domain = domain;
        this.categories = categories;
        this.timestamp = DateUtil.unixTime();
    }

    public void setCategories(BitSet categories) {
        this.categories = categories;
        this.timestamp = DateUtil.unixTime();
    }
}
