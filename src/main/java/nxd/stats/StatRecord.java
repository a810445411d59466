package nxd.stats;

import nxd.lookup.Request;
import nxd.util.CommonUtil;

class StatRecord
{
    public String key;

    public String name;
    public String path;
    public String host;
    public String agent;
    public String referer;
    public String user;
    
    public boolean cacheable;
    
    public int nameId;
    public int hostId;
    public int pathId;
    
    public int size;
    
    public int agentId;
    public int refererId;
    public int userId;
    
    public int count;
    public int status;
    
    public String hostname;
    public int refererSearchId;
    public String query;
    
    public int ipId;
    public String extra;
    public int urlId;

    final StatsContext context;
    
    public StatRecord(final StatsContext context_, Request req)
    {
        context = context_;
        
        key = "";
        
        name = "";
        path = "";
        host = "";
        agent = "";
        referer = "";
        user = "";
        
        cacheable = false;
    
        nameId = 0;
        hostId = 0;
        pathId = 0;
        
        size = 0;
        
        agentId = 0;
        refererId = 0;
        userId = 0;
        
        count = 1;
        status = 0;
        
        hostname = "";
        refererSearchId = 0;
        query = "";
        ipId = 0;
        extra = "";
        urlId = 0;
    
        cacheable = req.blocked;
    
        name = req.domain;
        host = req.clientAddress;
        path = req.getUserKey();
        agent = req.policy.name;
        referer = req.group;
        user = req.category.name;

        size = req.counter;
        status = req.queryType;
        hostname = req.clientTag;
        query = CommonUtil.asString((Object) req.reasonDetail);
        extra = req.relayIp;
        
        // Fix and trim the name:
        this.normalize();
    }

    public StatRecord(final StatsContext context_, String line)
    {
        context = context_;
        
        key = "";
        
        name = "";
        path = "";
        host = "";
        agent = "";
        referer = "";
        user = "";
        
        cacheable = false;
    
        nameId = 0;
        hostId = 0;
        pathId = 0;
        
        size = 0;
        
        agentId = 0;
        refererId = 0;
        userId = 0;
        
        count = 1;
        status = 0;
        
        hostname = "";
        refererSearchId = 0;
        query = "";
        ipId = 0;
        extra = "";
        urlId = 0;
    
        String cols[] = line.split("\\|");
        
        cacheable = CommonUtil.toBoolean((Object) cols[0]);
    
        name = cols[1];
        host = cols[2];
        path = cols[3];
        agent = cols[4];
        referer = cols[5];
        user = cols[6];
    
        size = CommonUtil.toInt(cols[7]);
        status = CommonUtil.toInt(cols[8]);

        if (cols.length > 9)
        {
            hostname = cols[9];
        }

        if (cols.length > 10)
        {
            query = cols[10];
        }

        if (cols.length > 11)
        {
            extra = cols[11];
        }
    
        // Fix and trim the name:
        this.normalize();
    }

    
    private void normalize()
    {
        if (name.length() > 100)
        {
            name = name.substring(0, 100);
        }
        
        if (host.length() > 100)
        {
            host = host.substring(0, 100);
        }
        
        if (path.length() > 100)
        {
            path = path.substring(0, 100);
        }
    
        if (agent.length() > 100)
        {
            agent = agent.substring(0, 100);
        }
        
        if (referer.length() > 100)
        {
            referer = referer.substring(0, 100);
        }
    
        if (user.length() > 100)
        {
            user = user.substring(0, 100);
        }
    
        if (extra.length() > 100)
        {
            extra = extra.substring(0, 100);
        }
    
        StringBuilder builder = new StringBuilder();
        
        if (cacheable)
        {
            builder.append(name);
            builder.append("," + host);
            builder.append("," + path);
            builder.append("," + user);
            builder.append("," + status);
            builder.append("," + agent);
            builder.append("," + size);
            builder.append("," + query);
            builder.append("," + extra);
        }
        else
        {
            builder.append(name);
            builder.append("," + host);
            builder.append("," + path);
            builder.append("," + user);
            builder.append("," + status);
            builder.append("," + extra);
        }
    
        key = builder.toString();
    
        // Look up the index ids:
        if (context.columnsReady && (!context.config.isDatabaseLogDisabled()))
        {
            nameId = context.domainColumn.getId(name);
            hostId = context.cltIpColumn.getId(host);
            pathId = context.userColumn.getId(path);
            
            agentId = context.policyColumn.getId(agent);
            refererId = context.categoryColumn.getId(referer);
            userId = context.operatorColumn.getId(user);

            ipId = context.detailColumn.getId(query);
            
            urlId = context.cltIpColumn.getId(extra);

            // The search id uses the referer only up to its first comma:
            int commaPos = referer.indexOf(',');
            
            // No comma:
            if (commaPos == -1)
            {
            	refererSearchId = refererId;
            }
            // Get it up to the first comma:
            else
            {
                String refUrl = referer.substring(0, commaPos);
                refererSearchId = context.categoryColumn.getId(refUrl);
            }
        }
    }
}
