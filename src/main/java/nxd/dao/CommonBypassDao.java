/*
 * Reads and writes the common_bypass table, which holds two bypass flags and a domain. The update
 * has no where clause, so it rewrites every row, and only on success does it call
 * CommandSender.notifyChange with the table name.
 */
package nxd.dao;

import nxd.data.CommonBypassData;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

public class CommonBypassDao extends FirstDao {

	public CommonBypassData selectOne() {
		DbConnection db = DaoUtil.getDbConfig();
		
		String sql = "select * from common_bypass";
		DbResultSet rs = db.queryRow(sql);
		
		CommonBypassData data = new CommonBypassData();
		
		data.bypassAuth = rs.getBoolean("bypass_auth");
		data.bypassFilter = rs.getBoolean("bypass_filter");
		data.domain = rs.getString("domain");
		
		rs.close();
		db.close();
		
		return data;
	}
	
	public boolean update(CommonBypassData data) {
		data.sanitize();
		
		String sql = "update common_bypass set bypass_auth = ?, bypass_filter = ?, domain = ?";
		
		// The flags are stored as integers through boolToInt and are read back by selectOne with
		// getBoolean.
		if( !DaoUtil.getDbConfig().executeAndClose(sql, new Object[] {
				CommonUtil.boolToInt(data.bypassAuth),
				CommonUtil.boolToInt(data.bypassFilter),
				data.domain
		})) {
			AppLogger.error("DB error!");
			return false;
		}
		
		CommandSender.notifyChange("common_bypass");
		
		return true;
	}

}
