/*
 * Reads and writes free_time rows on the config database, scoped to the operator id given at
 * construction. insert sanitizes and validates the data, enforces the per-operator limit through
 * ParamTest, fills wday from the selected weekdays and stores the row; delete checks ownership
 * first. After a successful statement, each write invalidates the "free_time" cache entry so that
 * cached readers pick up the change.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.FreeTimeData;
import nxd.util.DbConnection;
import nxd.util.CommonUtil;
import nxd.util.DbResultSet;

public class FreeTimeDao extends FirstDao {
	/**
	 * An id of 0 turns off the ownership check in delete, while selectCount and selectList filter
	 * by this id either way.
	 */
	int opId = 0;
	
	public FreeTimeDao(int operatorId) {
		opId = operatorId;
	}
	
	public int selectCount() {
		DbConnection dbo = DaoUtil.getDbConfig();		
		String selectSql = String.format(
				"select count(*) from free_time where op_id = %d",
				opId);
		int count = dbo.selectInt(selectSql);
		dbo.close();
		return count;
	}
	
	public List<FreeTimeData> selectList() {
		List<FreeTimeData> list = new ArrayList<>();
		DbConnection dbo = DaoUtil.getDbConfig();
		String selectSql = String.format(
				"select * from free_time where op_id = %d order by stime",
				opId);
		DbResultSet rs = dbo.selectRows(selectSql);
		// Rows come back ordered by start time.
		while (rs.next()) {
			FreeTimeData data = new FreeTimeData();
			data.id = rs.getInt("id");
			data.stime = rs.getString("stime");
			data.etime = rs.getString("etime");
			data.wday = rs.getString("wday");
			data.description = rs.getString("description");
			list.add(data);
		}
		rs.close();
		dbo.close();
		return list;
	}
	
	public boolean isValidOwner(int id) {
		DbConnection dbo = DaoUtil.getDbConfig();
		String selectSql = "select count(*) from free_time where id = ? and op_id = ?";
		int count = dbo.selectIntWithParams(selectSql, new Object[]{id, opId});
		dbo.close();
		return count > 0;
	}
	
	public boolean delete(int id) {
		// With a positive operator id, a row that belongs to another operator is refused before
		// anything is deleted.
		if (opId > 0) {
			if (!isValidOwner(id)) {
				logger.error("FreeTimeDao.delete, Not a valid owner!");
				return false;
			}
		}
		DbConnection dbo = DaoUtil.getDbConfig();
		String deleteSql = "delete from free_time where id = ?";
		boolean result = dbo.executeAndClose(
			deleteSql, 
			new Object[]{id});
		if (!result) {
			logger.error("DB error!");
			return false;
		}
		cacheManager.invalidate("free_time");
		return true;
	}
	
	private boolean validateData(FreeTimeData ftData) {
		if (!DaoUtil.isOperatorId(opId)) {
			logger.error("FTDcP, No operator found!");
			return false;
		}
		// At least one weekday is required, and each must convert to a number from 1 to 7, so
		// {"1","8"} fails on its second entry.
		if (ftData.wdayArr == null || ftData.wdayArr.length == 0) {
			logger.error("FTDcP, No weekday selected!");
			return false;
		}
		for (String day : ftData.wdayArr) {
			int wDay = CommonUtil.toInt(day);
			if (wDay < 1 || wDay > 7) {
				logger.error("FTDcP, Invalid day found!");
				return false;
			}
		}
		return true;
	}
	
	public boolean insert(FreeTimeData ftData) {
		ftData.sanitize();
		if (!validateData(ftData)) return false;
		if (ParamTest.hasMaxFreeTimeForOperator(opId)) {
			logger.error("FreeTimeDao.insert, Can't add more free-time!");
			return false;
		}
		// A wday that is already set is kept; otherwise the weekdays are joined, so {"1","3","5"}
		// is stored as "1,3,5".
		if (CommonUtil.isEmpty(ftData.wday)) {
			ftData.wday = CommonUtil.join(ftData.wdayArr, ",");
		}
		DbConnection dbo = DaoUtil.getDbConfig();
		String insertSql = "insert into free_time("
				+ "stime, etime, wday, description, op_id"
				+ ") values(?, ?, ?, ?, ?)";
		boolean result = dbo.executeAndClose(
			insertSql,
			new Object[]{
				ftData.stime, ftData.etime, ftData.wday,
				ftData.description, opId
		});
		if (!result) {
			logger.error("DB error!");
			return false;
		}
		cacheManager.invalidate("free_time");
		return true;
	}
}
