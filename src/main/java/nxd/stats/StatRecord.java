/*
 * Builds one statistics record, either from a live Request or from a pipe-separated line.
 * normalize then cuts text fields to 100 characters, builds the key that StatsTable uses to merge
 * equal records, and, when the context's columns are ready and database logging is on, looks up a
 * numeric id for each text column.
 */
package nxd.stats;

import nxd.lookup.Request;
import nxd.util.CommonUtil;

class StatRecord
{
    public String key;

    public String domain;
    public String user;
    public String clientIp;
    public String policy;
    public String category;
    public String operator;
    
    public boolean blocked;
    
    public int domainId;
    public int clientIpId;
    public int userId;
    
    public int reasonId;
    
    public int policyId;
    public int categoryId;
    public int opId;
    
    public int count;
    public int status;
    
    public String categoryIds;
    public int firstCategoryId;
    public String detail;
    
    public int detailId;
    public String localIp;
    public int localIpId;

    final StatsContext context;
    
    /**
     * count starts at 1, so each record stands for one request until StatsTable adds the counts of
     * later records that share its key.
     */
    public StatRecord(final StatsContext context_, Request req)
    {
        context = context_;
        
        key = "";
        
        domain = "";
        user = "";
        clientIp = "";
        policy = "";
        category = "";
        operator = "";
        
        blocked = false;
    
        domainId = 0;
        clientIpId = 0;
        userId = 0;
        
        reasonId = 0;
        
        policyId = 0;
        categoryId = 0;
        opId = 0;
        
        count = 1;
        status = 0;
        
        categoryIds = "";
        firstCategoryId = 0;
        detail = "";
        detailId = 0;
        localIp = "";
        localIpId = 0;
    
        blocked = req.blocked;
    
        domain = req.domain;
        clientIp = req.clientAddress;
        user = req.getUserKey();
        policy = req.policy.name;
        category = req.categoryNames;
        operator = req.category.name;

        reasonId = req.counter;
        status = req.queryType;
        categoryIds = req.categoryIds;
        detail = CommonUtil.asString(req.reasonDetail);
        localIp = req.relayIp;
        
        // Fix and trim the name:
        this.normalize();
    }

    public StatRecord(final StatsContext context_, String line)
    {
        context = context_;
        
        key = "";
        
        domain = "";
        user = "";
        clientIp = "";
        policy = "";
        category = "";
        operator = "";
        
        blocked = false;
    
        domainId = 0;
        clientIpId = 0;
        userId = 0;
        
        reasonId = 0;
        
        policyId = 0;
        categoryId = 0;
        opId = 0;
        
        count = 1;
        status = 0;
        
        categoryIds = "";
        firstCategoryId = 0;
        detail = "";
        detailId = 0;
        localIp = "";
        localIpId = 0;
    
        // The expected form is
        // blocked|domain|clientIp|user|policy|category|operator|reasonId|status, optionally
        // followed by categoryIds|detail|localIp. At least nine fields must survive the split,
        // because String.split drops trailing empty fields. For example, "true|a|b|c|d|e|f|1|"
        // yields eight columns and cols[8] throws. Missing optional fields keep their empty
        // defaults.
        String cols[] = line.split("\\|");
        
        blocked = CommonUtil.toBoolean(cols[0]);
    
        domain = cols[1];
        clientIp = cols[2];
        user = cols[3];
        policy = cols[4];
        category = cols[5];
        operator = cols[6];
    
        reasonId = CommonUtil.toInt(cols[7]);
        status = CommonUtil.toInt(cols[8]);

        if (cols.length > 9)
        {
            categoryIds = cols[9];
        }

        if (cols.length > 10)
        {
            detail = cols[10];
        }

        if (cols.length > 11)
        {
            localIp = cols[11];
        }
    
        // Fix and trim the name:
        this.normalize();
    }

    
    /**
     * Only domain, clientIp, user, policy, category, operator and localIp are cut to 100
     * characters; detail and categoryIds keep their full length.
     */
    private void normalize()
    {
        if (domain.length() > 100)
        {
            domain = domain.substring(0, 100);
        }
        
        if (clientIp.length() > 100)
        {
            clientIp = clientIp.substring(0, 100);
        }
        
        if (user.length() > 100)
        {
            user = user.substring(0, 100);
        }
    
        if (policy.length() > 100)
        {
            policy = policy.substring(0, 100);
        }
        
        if (category.length() > 100)
        {
            category = category.substring(0, 100);
        }
    
        if (operator.length() > 100)
        {
            operator = operator.substring(0, 100);
        }
    
        if (localIp.length() > 100)
        {
            localIp = localIp.substring(0, 100);
        }
    
        StringBuilder builder = new StringBuilder();
        
        // Blocked keys also carry policy, reasonId and detail, and unblocked keys do not. So
        // unblocked requests that differ only in policy or reason share a key and are bundled
        // together, while blocked ones stay apart. For example, an unblocked key reads
        // domain,clientIp,user,operator,status,localIp.
        if (blocked)
        {
            builder.append(domain);
            builder.append("," + clientIp);
            builder.append("," + user);
            builder.append("," + operator);
            builder.append("," + status);
            builder.append("," + policy);
            builder.append("," + reasonId);
            builder.append("," + detail);
            builder.append("," + localIp);
        }
        else
        {
            builder.append(domain);
            builder.append("," + clientIp);
            builder.append("," + user);
            builder.append("," + operator);
            builder.append("," + status);
            builder.append("," + localIp);
        }
    
        key = builder.toString();
    
        // Look up the index ids:
        if (context.columnsReady && (!context.config.isDatabaseLogDisabled()))
        {
            domainId = context.domainColumn.getId(domain);
            clientIpId = context.cltIpColumn.getId(clientIp);
            userId = context.userColumn.getId(user);
            
            policyId = context.policyColumn.getId(policy);
            categoryId = context.categoryColumn.getId(category);
            opId = context.operatorColumn.getId(operator);

            detailId = context.detailColumn.getId(detail);
            
            // The local IP is looked up in the same client IP column, so both kinds of address
            // share one id space.
            localIpId = context.cltIpColumn.getId(localIp);

            // The first category id uses the category names only up to the first comma:
            int commaPos = category.indexOf(',');
            
            // No comma:
            if (commaPos == -1)
            {
            	firstCategoryId = categoryId;
            }
            // Get it up to the first comma:
            else
            {
                // The first name comes from the category text after its 100-character cut, so for
                // "a,b" firstCategoryId is the id of "a".
                String firstCategory = category.substring(0, commaPos);
                firstCategoryId = context.categoryColumn.getId(firstCategory);
            }
        }
    }
}
