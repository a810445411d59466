/*
 * Represents an operator account and enforces its limit on distinct domains and categories.
 * checkDomain and checkCategory follow one scheme: a seen map counts every distinct key, and a
 * passed map remembers the keys admitted while the count was within the limit. Those admitted keys
 * stay allowed even after the limit is exceeded. checkExpiration compares the expiry date with
 * today and marks the operator stopped in the database once that date is reached.
 */
package nxd.policy;

import java.util.HashMap;
import java.util.Map;

import app.core.DbPool;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;

public class Operator {

    public int id = 0;
    public String name = "";
    public boolean freeTimeFlag = false;
    public boolean stopFlag = false;
    public int limit = 0;
    public String password = "";

    /**
     * Only the keys matter and the values are always null, so these maps act as sets.
     */
    private Map<String, String> seenDomains = null;
    private Map<String, String> seenCategories = null;
    private Map<String, String> passedDomains = null;
    private Map<String, String> passedCategories = null;

    public String expDate = "";
    public boolean expired = false;
    public boolean disabled = false;

    public Operator() {
        this.seenDomains = new HashMap<>();
        this.seenCategories = new HashMap<>();
        this.passedDomains = new HashMap<>();
        this.passedCategories = new HashMap<>();
    }

    /**
     * Returns true when the domain is over the limit. With limit 2, "a" and "b" are admitted and
     * return false. "c" raises the count to 3 and returns true. Asking for "a" again still returns
     * false because it was admitted. With limit 0, every new domain returns true.
     */
    public synchronized boolean checkDomain(String domain) {
        // check if this is first time
        if (!this.seenDomains.containsKey(domain)) {
            this.seenDomains.put(domain, null);
            if (this.seenDomains.size() <= this.limit) {
                this.passedDomains.put(domain, null);
                return false;
            }
        }
        if (this.passedDomains.containsKey(domain)) {
            return false;
        }
        return this.seenDomains.size() > this.limit;
    }

    public synchronized boolean isDomainLimitExceeded() {
        return this.seenDomains.size() > this.limit;
    }

    /**
     * Only the seen map is cleared; admitted keys stay in the passed map and keep returning false.
     */
    public synchronized void clearDomains() {
        this.seenDomains.clear();
    }

    public synchronized int domainCount() {
        return this.seenDomains.size();
    }

    public synchronized boolean isCategoryLimitExceeded() {
        return this.seenCategories.size() > this.limit;
    }

    public synchronized boolean checkCategory(String category) {
        // check if this is first time
        if (!this.seenCategories.containsKey(category)) {
            this.seenCategories.put(category, null);
            if (this.seenCategories.size() <= this.limit) {
                this.passedCategories.put(category, null);
                return false;
            }
        }
        if (this.passedCategories.containsKey(category)) {
            return false;
        }
        return this.seenCategories.size() > this.limit;
    }

    public synchronized void clearCategories() {
        this.seenCategories.clear();
    }

    public synchronized int categoryCount() {
        return this.seenCategories.size();
    }

    /**
     * Dates compare as yyyyMMdd strings, which orders correctly only when expDate uses the same
     * eight-digit form; the operator expires on the expiry day itself. When today is earlier,
     * expired keeps its previous value.
     */
    public void checkExpiration() {
        if (CommonUtil.isEmpty(this.expDate)) {
            this.expired = false;
            return;
        }

        String today = DateUtil.format("yyyyMMdd");
        if (today.compareTo(this.expDate) >= 0) {
            this.expired = true;

            try (DbConnection conn = DbPool.getInstance().getMainConnection()) {
                conn.execute("update operator set stop_flag = 'TRUE' where id = " + this.id);
            }
        }
    }

    @Override
    public String toString() {
        return "Operator{" + "id=" + id + ", name=" + name + ", freeTimeFlag=" + freeTimeFlag + ", stopFlag=" + stopFlag + ", expDate=" + expDate + '}';
    }
}
