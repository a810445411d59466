package nxd.stats;

import java.util.ArrayList;
import java.util.List;

class RecordGroup
{
    final StatsContext context;
    
    public String name;
    public List<StatRecord> records;
    public List<StatRecord> cacheableRecords;
    
    public RecordGroup(final StatsContext context_, String name_)
    {
        context = context_;
        
        name = "";
        
        records = null;
        cacheableRecords = null;
        
        name = name_;
        
        records = new ArrayList<StatRecord>();
        cacheableRecords = new ArrayList<StatRecord>();
    }

    public void addRecord(StatRecord rec)
    {
        records.add(rec);
        
        if (rec.blocked)
        {
            cacheableRecords.add(rec);
        }
    }

    public void clear()
    {
        records.clear();
        cacheableRecords.clear();
    }
}
