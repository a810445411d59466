/*
 * Gathers records between flushes. addRecord merges records with equal keys into one pending log
 * entry with a summed count, updates the table totals and the per-operator totals in CounterMap,
 * and notes each domain, user, client IP and operator seen. The drain methods return and empty the
 * pending logs, signals or blocks. resetCounters and clearSeen zero the totals and the seen sets
 * separately. Every method after the constructor is synchronized on the table.
 */
package nxd.stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class StatsTable
{
    final StatsContext context;
    
    /////////////////////////////////////////
    // Collections:

    public Map<String, StatRecord> logRecords;
    /**
     * Signals are keyed like logs, but a later signal with the same key replaces the earlier one,
     * and counts are not added.
     */
    public Map<String, StatRecord> signalRecords;

    /**
     * Gets a blocked record only when its key is new, so bundled repeats add to blockSum but never
     * to this list.
     */
    public List<StatRecord> blockRecords;
    
    public Map<String, RecordGroup> itemsByKey;
    /**
     * The seen maps work as sets with null values, and their sizes give the number of distinct
     * values since the last clearSeen.
     */
    public Map<String, String> seenDomains;
    public Map<String, String> seenUserNames;
    public Map<String, String> seenClientIps;
    public Map<String, String> seenOperators;
    
    /////////////////////////////////////////
    // Counters:
    
    public int requestCount;
    public int requestSum;
    public int blockCount;
    public int blockSum;
    
    public int logCount;
    public int signalCount;
    
    public int evictCount;
    /**
     * Counts new-key records whose status is 1.
     */
    public int missCount;
    
    /////////////////////////////////////////
    // Defaults:
    
    public StatsTable(StatsContext context_)
    {
        context = context_;
        
        logRecords = null;
        signalRecords = null;
        
        blockRecords = null;
        itemsByKey = null;
        
        seenDomains = null;
        seenUserNames = null;
        seenClientIps = null;
        seenOperators = null;
        
        requestCount = 0;
        requestSum = 0;
        blockCount = 0;
        blockSum = 0;
        
        logCount = 0;
        signalCount = 0;
        
        evictCount = 0;
        missCount = 0;
        
        logRecords = new HashMap<String, StatRecord>();
        signalRecords = new HashMap<String, StatRecord>();
        
        blockRecords = new ArrayList<StatRecord>();
        
        itemsByKey = new HashMap<String, RecordGroup>();
        
        seenDomains = new HashMap<String, String>();
        seenUserNames = new HashMap<String, String>();
        seenClientIps = new HashMap<String, String>();
        seenOperators = new HashMap<String, String>();
    }
    
    public synchronized void resetCounters()
    {
        requestCount = 0;
        requestSum = 0;
        blockCount = 0;
        blockSum = 0;
        
        logCount = 0;
        signalCount = 0;
        
        evictCount = 0;
        missCount = 0;
    }
    
    public synchronized void clearSeen()
    {
        seenDomains.clear();
        seenUserNames.clear();
        seenClientIps.clear();
        seenOperators.clear();
    }
    
    public synchronized List<StatRecord> drainLogs()
    {
        // The copy is taken and the map cleared under the same lock, so a record added later
        // appears only in the next drain.
        List<StatRecord> pending = new ArrayList(logRecords.values());
        logRecords.clear();

        return pending;
    }
    
    public synchronized List<StatRecord> drainSignals()
    {
        List<StatRecord> pending = new ArrayList(signalRecords.values());
        signalRecords.clear();

        return pending;
    }

    public synchronized List<StatRecord> drainBlocks()
    {
        List<StatRecord> hits = new ArrayList(blockRecords);
        blockRecords.clear();
        
        return hits;
    }

    // Adds the record into the pending records map, but if a bundled record already exists
    // for this key, adds the count, to make it a bundled record.
    // Also adds the name, path, host and user into the seen maps:
    public synchronized void addRecord(StatRecord rec)
    {
        // For example, a record with key K and count 1 is stored, giving requestCount 1 and
        // requestSum 1. A second K record with count 1 raises the stored count to 2 and requestSum
        // to 2, while requestCount stays 1. So requestCount counts distinct keys and requestSum
        // counts requests.
        StatRecord bundled = logRecords.get(rec.key);
        
        // If the item/key/record wasn't found in the records:
        if (bundled == null)
        {
    	    // Do not exceed the max-pending records:
    	    if (logRecords.size() < context.config.logFlushLimit)
    	    {
    	        logRecords.put(rec.key, rec);
    	    }

    	    // Increase the counters:
    	    ++requestCount;
    	    requestSum += rec.count;
    	    
    	    context.counterMap.countRequest(rec.opId);
    	    context.counterMap.addRequestSum(rec.opId, rec.count);
    	    
    	    // Only new keys feed missCount and the rate limiter's per-operator count; bundled
    	    // repeats with status 1 add nothing to either.
    	    if (rec.status == 1)
    	    {
    	        ++missCount;
    	        
    	        context.rateLimiter.countOperatorRequest(rec.operator);
    	    }
    	    
    	    if (rec.blocked)
    	    {
    	        ++blockCount;
    	        blockSum += rec.count;
    	        
    	        // Also add it to the block records, if it is a blocked request:
    	        blockRecords.add(rec);
    	        
    	        // Increase the counter values:
    	        context.counterMap.countBlock(rec.opId);
    	        context.counterMap.addBlockSum(rec.opId, rec.count);
    	    }
        }
        // if the item/key/record already exists:
        else
        {
            // Increase the bundled record count:
            bundled.count += rec.count;

            // Increase the counters:
            requestSum += rec.count;
            
            context.counterMap.addRequestSum(rec.opId, rec.count);
            
            // A bundled blocked record adds only to the sums: blockCount, the per-operator block
            // count and blockRecords stay unchanged.
            if (rec.blocked)
            {
                blockSum += rec.count;
                
                context.counterMap.addBlockSum(rec.opId, rec.count);
            }
        }

        // Add the metadata items to the related seen maps:
        seenDomains.put(rec.domain, null);
        seenUserNames.put(rec.user, null);
        seenClientIps.put(rec.clientIp, null);
        seenOperators.put(rec.operator, null);
    }
    
    public synchronized void addSignal(StatRecord rec)
    {
        signalRecords.put(rec.key, rec);
    }
    
    public synchronized int seenDomainCount()
    {
        return seenDomains.size();
    }
    
    public synchronized int seenUserNameCount()
    {
        return seenUserNames.size();
    }
    
    public synchronized int seenClientIpCount()
    {
        return seenClientIps.size();
    }
    
    public synchronized int seenOperatorCount()
    {
        return seenOperators.size();
    }
}
