/*
 * Reads and updates the single content-block policy row of one operator, whose id is fixed at
 * construction. Reading creates a default row first when none exists, filled with keywords from
 * the cxblock-keywords.txt template. Successful writes invalidate the "policy_cxblock" cache entry
 * so cached readers reload.
 */
package nxd.dao;

import app.core.AppPaths;
import nxd.data.PolicyCxBlockData;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.util.FileUtil;

public class PolicyCxBlockDao extends FirstDao
{
	private int operatorId=0;
	public PolicyCxBlockDao(int operatorId)
	{
		this.operatorId=operatorId;
	}
	// ============== RUD
	public PolicyCxBlockData selectOne()
	{
		DbConnection dbLocal=DaoUtil.getDbConfig();
		int num=dbLocal.queryInt("select count(*) from policy_cxblock where op_id = ?", new Object[] {operatorId});
		// When no row exists yet, createNew inserts one on its own connection first, so the
		// queryFirst below always has a row to read.
		if(num==0) createNew(operatorId);
		DbResultSet rs=dbLocal.queryFirst("select * from policy_cxblock where op_id = ?", new Object[] {operatorId});
		PolicyCxBlockData data=new PolicyCxBlockData();
		data.enableFilter=rs.getBoolean("enable_filter");
		data.cacheTtl=rs.getInt("cache_ttl");
		data.blockedKeyword=rs.getString("blocked_keyword");
		rs.close();
		dbLocal.close();
		return data;
	}
	/**
	为指定operator插入默认记录, 并载入默认关键词
	@return true: success; false: failure
	*/
	public boolean createNew(int newId)
	{
		try
		{
			DbConnection dbLocal=DaoUtil.getDbConfig();
			try
			{
				// The insert and keyword update run in order. If either throws, the error is
				// logged and false is returned, and the cache is invalidated only on success.
				dbLocal.execute("insert into policy_cxblock(op_id) values(?)", new Object[] {newId});
				String keywords=FileUtil.readFile(AppPaths.tplPath+"/cxblock-keywords.txt");
				dbLocal.execute("update policy_cxblock set blocked_keyword = ? where op_id = ?", new Object[] {keywords, newId});
			}
			finally
			{
				if(dbLocal!=null) dbLocal.close();
			}
		}
		catch(Exception e)
		{
			logger.error("PolicyCxBlockDao.createNew, DB error!");
			return false;
		}
		cacheManager.invalidate("policy_cxblock");
		return true;
	}
	public boolean update(PolicyCxBlockData data)
	{
		// The data is sanitized before writing, and executeAndClose also closes the connection.
		data.sanitize();
		DbConnection dbLocal=DaoUtil.getDbConfig();
		boolean success=dbLocal.executeAndClose("update policy_cxblock set enable_filter = ?, cache_ttl = ?, blocked_keyword = ? where op_id = ?", new Object[] {
		CommonUtil.toDbValue(data.enableFilter), data.cacheTtl, data.blockedKeyword, operatorId
		});
		if(!success)
		{
			logger.error("DB error!");
			return false;
		}
		cacheManager.invalidate("policy_cxblock");
		return true;
	}
}
