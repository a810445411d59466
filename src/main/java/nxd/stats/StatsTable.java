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

    public Map<String, StatRecord> pendingRecords;
    public Map<String, StatRecord> retryRecords;

    public List<StatRecord> hitRecords;
    
    public Map<String, RecordGroup> itemsByKey;
    public Map<String, String> seenNames;
    public Map<String, String> seenPaths;
    public Map<String, String> seenHosts;
    public Map<String, String> seenUsers;
    
    /////////////////////////////////////////
    // Counters:
    
    public int recordCount;
    public int recordWeight;
    public int hitCount;
    public int hitWeight;
    
    public int cachedCount;
    public int pendingCount;
    
    public int evictCount;
    public int missCount;
    
    /////////////////////////////////////////
    // Defaults:
    
    public StatsTable(StatsContext context_)
    {
        context = context_;
        
        pendingRecords = null;
        retryRecords = null;
        
        hitRecords = null;
        itemsByKey = null;
        
        seenNames = null;
        seenPaths = null;
        seenHosts = null;
        seenUsers = null;
        
        recordCount = 0;
        recordWeight = 0;
        hitCount = 0;
        hitWeight = 0;
        
        cachedCount = 0;
        pendingCount = 0;
        
        evictCount = 0;
        missCount = 0;
        
        pendingRecords = new HashMap<String, StatRecord>();
        retryRecords = new HashMap<String, StatRecord>();
        
        hitRecords = new ArrayList<StatRecord>();
        
        itemsByKey = new HashMap<String, RecordGroup>();
        
        seenNames = new HashMap<String, String>();
        seenPaths = new HashMap<String, String>();
        seenHosts = new HashMap<String, String>();
        seenUsers = new HashMap<String, String>();
    }
    
    public synchronized void resetCounters()
    {
        recordCount = 0;
        recordWeight = 0;
        hitCount = 0;
        hitWeight = 0;
        
        cachedCount = 0;
        pendingCount = 0;
        
        evictCount = 0;
        missCount = 0;
    }
    
    public synchronized void clearSeen()
    {
        seenNames.clear();
        seenPaths.clear();
        seenHosts.clear();
        seenUsers.clear();
    }
    
    public synchronized List<StatRecord> drainPending()
    {
        List<StatRecord> pending = new ArrayList(pendingRecords.values());
        pendingRecords.clear();

        return pending;
    }
    
    public synchronized List<StatRecord> drainRetry()
    {
        List<StatRecord> pending = new ArrayList(retryRecords.values());
        retryRecords.clear();

        return pending;
    }

    public synchronized List<StatRecord> drainHits()
    {
        List<StatRecord> hits = new ArrayList(hitRecords);
        hitRecords.clear();
        
        return hits;
    }

    // Adds the record into the pending records map, but if a bundled record already exists
    // for this key, adds the count, to make it a bundled record.
    // Also adds the name, path, host and user into the seen maps:
    public synchronized void addRecord(StatRecord rec)
    {
        StatRecord bundled = pendingRecords.get(rec.key);
        
        // If the item/key/record wasn't found in the records:
        if (bundled == null)
        {
    	    // Do not exceed the max-pending records:
    	    if (pendingRecords.size() < context.config.logFlushLimit)
    	    {
    	        pendingRecords.put(rec.key, rec);
    	    }

    	    // Increase the counters:
    	    ++recordCount;
    	    recordWeight += rec.count;
    	    
    	    context.counterMap.countHit(rec.opId);
    	    context.counterMap.addBytes(rec.opId, rec.count);
    	    
    	    if (rec.status == 1)
    	    {
    	        ++missCount;
    	        
    	        context.rateLimiter.countOperatorRequest(rec.operator);
    	    }
    	    
    	    if (rec.blocked)
    	    {
    	        ++hitCount;
    	        hitWeight += rec.count;
    	        
    	        // Also add it to the hit records, if it is cacheable request:
    	        hitRecords.add(rec);
    	        
    	        // Increase the counter values:
    	        context.counterMap.countError(rec.opId);
    	        context.counterMap.addErrorBytes(rec.opId, rec.count);
    	    }
        }
        // if the item/key/record already exists:
        else
        {
            // Increase the bundled record count:
            bundled.count += rec.count;

            // Increase the counters:
            recordWeight += rec.count;
            
            context.counterMap.addBytes(rec.opId, rec.count);
            
            if (rec.blocked)
            {
                hitWeight += rec.count;
                
                context.counterMap.addErrorBytes(rec.opId, rec.count);
            }
        }

        // Add the metadata items to the related seen maps:
        seenNames.put(rec.domain, null);
        seenPaths.put(rec.user, null);
        seenHosts.put(rec.clientIp, null);
        seenUsers.put(rec.operator, null);
    }
    
    public synchronized void addRetry(StatRecord rec)
    {
        retryRecords.put(rec.key, rec);
    }
    
    public synchronized int seenNameCount()
    {
        return seenNames.size();
    }
    
    public synchronized int seenPathCount()
    {
        return seenPaths.size();
    }
    
    public synchronized int seenHostCount()
    {
        return seenHosts.size();
    }
    
    public synchronized int seenUserCount()
    {
        return seenUsers.size();
    }
}
