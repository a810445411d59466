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
    public Map<String, StatRecord> signalRecords;

    public List<StatRecord> blockRecords;
    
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
    
    public int logCount;
    public int signalCount;
    
    public int evictCount;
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
        
        seenNames = null;
        seenPaths = null;
        seenHosts = null;
        seenUsers = null;
        
        recordCount = 0;
        recordWeight = 0;
        hitCount = 0;
        hitWeight = 0;
        
        logCount = 0;
        signalCount = 0;
        
        evictCount = 0;
        missCount = 0;
        
        logRecords = new HashMap<String, StatRecord>();
        signalRecords = new HashMap<String, StatRecord>();
        
        blockRecords = new ArrayList<StatRecord>();
        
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
        
        logCount = 0;
        signalCount = 0;
        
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
    
    public synchronized List<StatRecord> drainLogs()
    {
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
    	        
    	        // Also add it to the block records, if it is a blocked request:
    	        blockRecords.add(rec);
    	        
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
    
    public synchronized void addSignal(StatRecord rec)
    {
        signalRecords.put(rec.key, rec);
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
