/*
 * Keeps the single admin row: name, admin password hash and magic password hash. On a cluster
 * slave reads go to the local database, otherwise to the config database, and only the config path
 * reads magic_pw. Password updates store the hex SHA-1 digest of the plain text; isAdminPw and
 * isMagicPw hash the candidate the same way and compare it with a fresh selectOne. Name and admin
 * password changes send an "admin" change notice, magic password changes do not.
 */
package nxd.dao;

import nxd.data.AdminData;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

import org.apache.commons.codec.digest.DigestUtils;

public class AdminDao extends FirstDao {
	
	/*----------------------------------------------------------------
	 * Select
	 */
	public AdminData selectOne() {
		AdminData data = new AdminData();
		String query = "select * from admin";
		
		ClusterDao clusterDao = new ClusterDao();
		// On a slave magicPw is left unset here, so isMagicPw compares against whatever AdminData
		// starts with.
		if (clusterDao.isSlave()) {
			try (
				DbConnection db = DaoUtil.getDbLocal();
				DbResultSet rs = db.query(query);
			) {
				data.name = rs.getString("name");
				data.adminPw = rs.getString("admin_pw");
				
			} catch (Exception e) {
				logger.error("AdminDao.selectOne, " + e.toString());
			}
		} else {
			try (
				DbConnection db = DaoUtil.getDbConfig();
				DbResultSet rs = db.query(query);
			) {
				data.name = rs.getString("name");
				data.adminPw = rs.getString("admin_pw");
				data.magicPw = rs.getString("magic_pw");
			} catch (Exception e) {
				logger.error("AdminDao.selectOne, " + e.toString());
			}
		}
		return data;
	}
	
	/*----------------------------------------------------------------
	 * Update
	 */
	private boolean checkParams(AdminData data) {
		// The name must pass the length and character checks and must not equal an operator name;
		// each failure logs its own message.
		if (!ParamTest.isValidNameLen(data.name)) {
			logger.error("ADcP {}", ParamTest.ERR_NAME_LEN);
			return false;
		}
		if (!ParamTest.isValidNameChar(data.name)) {
			logger.error("ADcP {}", ParamTest.ERR_NAME_CHAR);
			return false;
		}
		if (ParamTest.isDupOperator(data.name)) {
			logger.error("ADcP, Admin name can't be same as opertor!");
			return false;
		}
		return true;
	}
	
	public boolean update(AdminData data) {
		data.sanitize();
		
		if (!checkParams(data)) {
			return false;
		}
		
		String query = "update admin set name = ?";
		if (!DaoUtil.getDbConfig().executeAndClose(query, new Object[] {data.name})) {
			logger.error("DB error!");
			return false;
		}
		// config change
		commandSender.notifyChange("admin");
		return true;
	}
	
	public boolean updateAdminPw(String passwd) {
		if (!ParamTest.isValidPasswdLen(passwd)) {
			logger.error("ADuP {}", ParamTest.ERR_PASSWD_LEN);
			return false;
		}
		if (!ParamTest.isValidPasswdChar(passwd)) {
			logger.error("ADuP {}", ParamTest.ERR_PASSWD_CHAR);
			return false;
		}
		
		String query = "update admin set admin_pw = ?";
		// shaHex yields the digest as 40 hex characters; isAdminPw must use the same call for the
		// stored value to match.
		String hexPw = DigestUtils.shaHex(passwd);
		if (!DaoUtil.getDbConfig().executeAndClose(query, new Object[] {hexPw})) {
			logger.error("DB error!");
			return false;
		}
		// config change
		commandSender.notifyChange("admin");
		return true;
	}
	
	public boolean isAdminPw(String passwd) {
		AdminData data = selectOne();
		String hexPw = DigestUtils.shaHex(passwd);
		// Calling equals on the computed hash means a null stored value gives false rather than an
		// exception.
		return hexPw.equals(data.adminPw);
	}
	
	public boolean updateMagicPw(String passwd) {
		if (!ParamTest.isValidPasswdLen(passwd)) {
			logger.error("ADuPw {}", ParamTest.ERR_PASSWD_LEN);
			return false;
		}
		if (!ParamTest.isValidPasswdChar(passwd)) {
			logger.error("ADuPw {}", ParamTest.ERR_PASSWD_CHAR);
			return false;
		}
		
		String query = "update admin set magic_pw = ?";
		String hexPw = DigestUtils.shaHex(passwd);
		if (!DaoUtil.getDbConfig().executeAndClose(query, new Object[] {hexPw})) {
			logger.error("DB error!");
			return false;
		}
		return true;
	}
	
	public boolean isMagicPw(String passwd) {
		AdminData data = selectOne();
		String hexPw = DigestUtils.shaHex(passwd);
		return hexPw.equals(data.magicPw);
	}
	
}
