/*
 * Reads and writes the single access_control row that holds the allowed and blocked DNS lists.
 * selectOne turns the stored comma-separated lists into space-separated text. update sanitizes the
 * data, writes both columns to the config database and, only after the write succeeds, sends an
 * "access_control" change notice.
 */
package nxd.dao;

import nxd.data.AccessControlData;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

public class AccessControlDao extends FirstDao {

	/*----------------------------------------------------------------
	 * Select
	 */
	public AccessControlData selectOne() {
		String query = "select * from access_control";
		AccessControlData data = new AccessControlData();
		try (
			DbConnection db = DaoUtil.getDbConfig();
			DbResultSet rs = db.query(query);
		) {
			// Any failure, including a missing row or a null column, is swallowed, so the caller
			// gets whatever fields were set before it.
			data.dnsAllowed = rs.getString("dns_allowed").replaceAll(",", " ");
			data.dnsBlocked = rs.getString("dns_blocked").replaceAll(",", " ");
		} catch (Exception e) {
		}
		return data;
	}
	
	public boolean update(AccessControlData data) {
		data.sanitize();
		
		String query = "update access_control set dns_allowed = ?, dns_blocked = ?";
		if (!DaoUtil.getDbConfig().executeAndClose(query, new Object[] {data.dnsAllowed, data.dnsBlocked})) {
			logger.error("DB error!");
			return false;
		}
		// config change
		commandSender.notifyChange("access_control");
		return true;
	}
	
}
