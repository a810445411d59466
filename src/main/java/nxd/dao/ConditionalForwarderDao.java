/*
 * Manages the conditional_forwarder table, where each row pairs a domain with an ip. The count and
 * domain-ordered list only query. insert and delete write through executeAndClose and call
 * CommandSender.notifyChange("conditional_forwarder") only when the write succeeds. insert
 * sanitizes first and then requires a non-empty domain through checkParam; the ip gets no check
 * here.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.ConditionalForwarderData;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

public class ConditionalForwarderDao extends FirstDao {
	
	/**
	 * Only the domain is required; a false result makes insert stop before it touches the
	 * database.
	 */
	private boolean checkParam(ConditionalForwarderData data) {
		if( CommonUtil.isEmpty(data.domain) ) {
			AppLogger.error("ConditionalForwarderDao.checkParam, Domain missing!");
			return false;
		}
		
		return true;
	}

	public int selectCount() {
		DbConnection db = DaoUtil.getDbConfig();
		
		String sql = "select count(*) from conditional_forwarder";
		// queryInt returns the single count value; the connection is closed right after.
		int count = db.queryInt(sql);
		
		db.close();
		
		return count;
	}
	
	public List<ConditionalForwarderData> selectList() {
		DbConnection db = DaoUtil.getDbConfig();
		List<ConditionalForwarderData> list = new ArrayList<>();
		
		String sql = "select * from conditional_forwarder order by domain";
		DbResultSet rs = db.queryList(sql);
		
		while(rs.next()) {
			ConditionalForwarderData cfd = new ConditionalForwarderData();
			
			cfd.id = rs.getInt("id");
			cfd.domain = rs.getString("domain");
			cfd.ip = rs.getString("ip");
			
			list.add(cfd);
		}
		
		rs.close();
		db.close();
		return list;
	}
	
	public boolean delete(int id) {
		String sql = "delete from conditional_forwarder where id = ?";
		
		if( !DaoUtil.getDbConfig().executeAndClose(sql, new Object[] { id })) {
			AppLogger.error("DB error!");
			return false;
		}
		CommandSender.notifyChange("conditional_forwarder");
		
		return true;
	}
	
	public boolean insert(ConditionalForwarderData data) {
		data.sanitize();
		
		// checkParam sees the values as they are after sanitize.
		if( !checkParam(data) ) {
			return false;
		}
		// Add the entry to the list
		String sql = "insert into conditional_forwarder(domain, ip) values(?, ?)";
		if( !DaoUtil.getDbConfig().executeAndClose(sql, new Object[] { data.domain, data.ip })) {
			AppLogger.error("DB error!");
			return false;
		}
		// A failed insert has already returned false, so the notification follows only a stored
		// row.
		CommandSender.notifyChange("conditional_forwarder");
		return true;
	}

}
