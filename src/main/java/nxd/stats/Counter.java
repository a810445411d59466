package nxd.stats;

class Counter
{
    final StatsContext stats;
    
    public int id;
    
    public int bytes;
    public int hits;
    
    public int extraBytes;
    public int errors;
    
    public Counter(final StatsContext stats_, int id_)
    {
        stats = stats_;
        id = 0;
        
        bytes = 0;
        hits = 0;
        extraBytes = 0;
        errors = 0;
        
        id = id_;
    }
    
    public void reset()
    {
        bytes = 0;
        hits = 0;
        
        extraBytes = 0;
        errors = 0;
    }
}
