package nxd.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class CounterMap
{
    final StatsContext stats;
    
    private Map<Integer, Counter> counters;
    
    public CounterMap(final StatsContext stats_)
    {
        stats = stats_;
        
        counters = null;
        
        counters = new ConcurrentHashMap<Integer, Counter>();
    }
    
    public void countHit(int userid)
    {
        Counter item = counters.get(userid);
        
        if (item != null)
        {
            item.hits += 1;
        }
        else
        {
            item = new Counter(stats, userid);
            item.hits += 1;
            
            counters.put(userid, item);
        }
    }

    public void addBytes(int userid, int bytes)
    {
        Counter item = counters.get(userid);
        
        if (item != null)
        {
            item.bytes += bytes;
        }
        else
        {
            item = new Counter(stats, userid);
            item.bytes += bytes;
            
            counters.put(userid, item);
        }
    }

    public void countError(int userid)
    {
        Counter item = counters.get(userid);
        
        if (item != null)
        {
            item.errors += 1;
        }
        else
        {
            item = new Counter(stats, userid);
            item.errors += 1;
            
            counters.put(userid, item);
        }
    }

    public void addErrorBytes(int userid, int bytes)
    {
        Counter item = counters.get(userid);
        
        if (item != null)
        {
            item.extraBytes += bytes;
        }
        else
        {
            item = new Counter(stats, userid);
            item.extraBytes += bytes;
            
            counters.put(userid, item);
        }
    }

    public void resetAll()
    {
        List<Counter> values = new ArrayList(counters.values());
        
        for (Counter item : values)
        {
            item.reset();
        }
    }
    
    public List<Counter> snapshot()
    {
        List<Counter> values = new ArrayList(counters.values());
        
        return values;
    }
}
