/*
 * Collects StatRecords under one name: every record goes into records, and blocked ones also go
 * into blockRecords, so a blocked record sits in both lists; clear empties both.
 */
package nxd.stats;

import java.util.ArrayList;
import java.util.List;

class RecordGroup
{
    final StatsContext context;
    
    public String name;
    public List<StatRecord> records;
    public List<StatRecord> blockRecords;
    
    public RecordGroup(final StatsContext context_, String name_)
    {
        context = context_;
        
        name = "";
        
        records = null;
        blockRecords = null;
        
        name = name_;
        
        records = new ArrayList<StatRecord>();
        blockRecords = new ArrayList<StatRecord>();
    }

    public void addRecord(StatRecord rec)
    {
        records.add(rec);
        
        if (rec.blocked)
        {
            blockRecords.add(rec);
        }
    }

    public void clear()
    {
        records.clear();
        blockRecords.clear();
    }
}
