/*
 * Holds the request and block counts and sums for one operator id; CounterMap creates and updates
 * it, and reset zeroes the numbers but keeps the id.
 */
package nxd.stats;

class Counter
{
    final StatsContext stats;
    
    public int id;
    
    public int requestSum;
    public int requestCount;
    
    public int blockSum;
    public int blockCount;
    
    public Counter(final StatsContext stats_, int id_)
    {
        stats = stats_;
        id = 0;
        
        requestSum = 0;
        requestCount = 0;
        blockSum = 0;
        blockCount = 0;
        
        id = id_;
    }
    
    public void reset()
    {
        requestSum = 0;
        requestCount = 0;
        
        blockSum = 0;
        blockCount = 0;
    }
}
