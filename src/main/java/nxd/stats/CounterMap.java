/*
 * Keeps one Counter per operator id in a concurrent map, created on first use by any of the four
 * update methods. resetAll zeroes every counter in place, and snapshot returns a new list holding
 * the same Counter objects, so later updates show through a snapshot.
 */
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
    
    public void countRequest(int opId)
    {
        // A missing id gets a new Counter that already carries this first increment when it is
        // stored, so the first call leaves requestCount at 1.
        Counter item = counters.get(opId);
        
        if (item != null)
        {
            item.requestCount += 1;
        }
        else
        {
            item = new Counter(stats, opId);
            item.requestCount += 1;
            
            counters.put(opId, item);
        }
    }

    public void addRequestSum(int opId, int count)
    {
        Counter item = counters.get(opId);
        
        if (item != null)
        {
            item.requestSum += count;
        }
        else
        {
            // For example, addRequestSum(7, 4) on an empty map stores a Counter for id 7 with
            // requestSum 4 and all other values 0.
            item = new Counter(stats, opId);
            item.requestSum += count;
            
            counters.put(opId, item);
        }
    }

    public void countBlock(int opId)
    {
        Counter item = counters.get(opId);
        
        if (item != null)
        {
            item.blockCount += 1;
        }
        else
        {
            item = new Counter(stats, opId);
            item.blockCount += 1;
            
            counters.put(opId, item);
        }
    }

    public void addBlockSum(int opId, int count)
    {
        Counter item = counters.get(opId);
        
        if (item != null)
        {
            item.blockSum += count;
        }
        else
        {
            item = new Counter(stats, opId);
            item.blockSum += count;
            
            counters.put(opId, item);
        }
    }

    public void resetAll()
    {
        // Values are copied into a list before resetting, and counters stay in the map with zero
        // values, so their ids remain listed.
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
