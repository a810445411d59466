/*
 * Reads and upserts one operator's DNS settings in op_dns, keyed by op_id, on the config database.
 * selectOne always returns an object, and when no row matches its fields keep OpDnsData's
 * defaults. update sanitizes the data, writes it, and invalidates the "op_dns" cache only after
 * the write succeeds.
 */
package nxd.dao;

import nxd.data.OpDnsData;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

public class OpDnsDao extends FirstDao {

    private int operatorId = 0;

    // Constructor
    public OpDnsDao(int pOperatorId) {
        this.operatorId = pOperatorId;
    }

    public OpDnsData selectOne() {

        OpDnsData opDns = new OpDnsData();
        DbConnection dbcConfig = DaoUtil.getDbConfig();
        DbResultSet dbrs = dbcConfig.queryPrepared("select * from op_dns where op_id = ?", new Object[]{this.operatorId});
        // Only the first row is read; update's merge on op_id keeps one row per operator.
        if (dbrs.next()) {
            opDns.localDns = dbrs.getString("local_dns");
            opDns.localDomain = dbrs.getString("local_domain");
            opDns.useLocalDns = dbrs.getBoolean("use_local_dns");
        }
        dbrs.close();
        dbcConfig.close();

        return opDns;
    }

    public boolean update(OpDnsData opDns) {

        opDns.sanitize();

        DbConnection dbcConfig = DaoUtil.getDbConfig();
        // MERGE with KEY(op_id) updates the existing row or inserts one, so a first save for a new
        // operator also works.
        String updateSql = "merge into op_dns(op_id, local_dns, local_domain, use_local_dns)" +
            " key(op_id)";

        if(!dbcConfig.executeAndClose(updateSql + " values(?, ?, ?, ?)",
            new Object[]{this.operatorId, opDns.localDns, opDns.localDomain, CommonUtil.toDbValue(opDns.useLocalDns)})) {
            logger.error("DB error!");
            return false;
        }

        // invalidate the cached DNS settings
        cacheManager.invalidate("op_dns");

        return true;
    }

}
