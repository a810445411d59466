/*
 * Keeps sub-admin accounts and their per-area permission flags in the sub_admin table. insert
 * validates a new name and stores the account with a random hashed password and no explicit
 * permissions. update rewrites the description and every permission flag, and changes the password
 * only when one is given. Passwords are kept as SHA-1 hex digests; updateAdminPw writes them and
 * isAdminPw compares against them.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.SubAdminData;
import nxd.util.DbConnection;
import nxd.util.CommonUtil;
import nxd.util.DbResultSet;
import nxd.util.RandomUtil;

import org.apache.commons.codec.digest.DigestUtils;

public class SubAdminDao extends FirstDao {
	private SubAdminData toData(DbResultSet rs) {
		SubAdminData data = new SubAdminData();
		data.id = rs.getInt("id");
		
		data.name = rs.getString("name");
		data.passwd = rs.getString("passwd");
		data.description = rs.getString("description");
		data.permDns = rs.getBoolean("perm_dns");
		data.permOperator = rs.getBoolean("perm_operator");	
		data.permCategory = rs.getBoolean("perm_category");
		data.permClassifier = rs.getBoolean("perm_classifier");
		data.permWhitelist = rs.getBoolean("perm_whitelist");
		data.permLogging = rs.getBoolean("perm_logging");		
		data.permReport = rs.getBoolean("perm_report");
		data.permDashboard = rs.getBoolean("perm_dashboard");
		data.permSystem = rs.getBoolean("perm_system");		
			
		return data;
	}
	
	public List<SubAdminData> selectList() {
		List<SubAdminData> list = new ArrayList<>();
		
		// lower(name) sorts names without regard to case.
		String sql = "select * from sub_admin order by lower(name)";
		
		DbConnection db = DaoUtil.getDbConfig();
		DbResultSet rs = db.query(sql);
		while (rs.next()) {
			list.add(toData(rs));
		}
		rs.close();
		db.close();
		
		return list;
	}
	
	public boolean delete(int id) {
		// try-with-resources closes the connection whether or not executeStrict throws; any
		// exception becomes false.
		try (DbConnection db = DaoUtil.getDbConfig()) {
			db.executeStrict("delete from sub_admin where id = ?",
					new Object[]{id});
		}
		catch (Exception e) {
			AppLogger.error("DB error!");
			return false;
		}
		return true;
	}
	
	/**
	 * Check params.
	 */
	private boolean checkParam(SubAdminData data) {
		// A password is optional here: an empty or isNull value skips both checks and passes.
		if ( ! CommonUtil.isEmpty(data.passwd) 
				&& ! CommonUtil.isNull(data.passwd)) { // Password
			if ( ! ParamTest.isValidPasswdLen(data.passwd)) {
				AppLogger.error("SubAdminDao.checkParam, {}", 
						ParamTest.ERR_PASSWD_LEN);
				return false;
			}

			if ( ! ParamTest.isValidPasswdChar(data.passwd)) {
				AppLogger.error("SubAdminDao.checkParam, {}", 
						ParamTest.ERR_PASSWD_CHAR);
				return false;
			}		
		}

		return true;
	}
	
	/**
	 * Name rules are applied only on insert, because update never writes the name: first length,
	 * then allowed characters, then uniqueness among sub-admins.
	 */
	private boolean checkParamInsert(SubAdminData data) {
		checkParam(data);
		
		if ( ! ParamTest.isValidNameLen(data.name)) {
			AppLogger.error("SubAdminDao.checkParamInsert, {}", 
					ParamTest.ERR_NAME_LEN);
			return false;
		}

		if ( ! ParamTest.isValidUsernameChar(data.name)) {
			AppLogger.error("SubAdminDao.checkParamInsert, {}", 
					ParamTest.ERR_NAME_CHAR);
			return false;
		}
		
		if (ParamTest.isDupSubAdmin(data.name)) {
			AppLogger.error("SubAdminDao.checkParamInsert, " +
					"admin already exists!");
			return false;
		}
		
		return true;
	}
	
	private boolean checkParamUpdate(SubAdminData data) {
		return checkParam(data);
	}
	
	public boolean insert(SubAdminData data) {
		data.sanitize();
		
		if ( ! checkParamInsert(data)) return false;
		
		// Whatever password came in is replaced by a random 16-character string, and only its
		// SHA-1 hex digest is stored. The permission columns are left to the table defaults.
		data.passwd = RandomUtil.randomString(16);
		data.passwd = DigestUtils.shaHex(data.passwd);
		
		DbConnection db = DaoUtil.getDbConfig();
		if ( ! db.executeAndClose("insert into sub_admin(" +
					"name, passwd, description)" +
					" values(?, ?, ?)",
				new Object[]{data.name, data.passwd, data.description}) ) {
			AppLogger.error("DB error!");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns null when no row matches, closing the connection on both paths.
	 */
	private SubAdminData queryOne(String query, Object[] params) {
		DbConnection db = DaoUtil.getDbConfig();
		DbResultSet rs = db.queryOne(query, params);
		if (rs == null) {
			db.close();
			return null;
		}
		SubAdminData data = toData(rs);
		rs.close();
		db.close();
		return data;
	}
	
	public SubAdminData selectOne(int id) {
		return queryOne("select * from sub_admin where id = ?",
				new Object[]{id});
	}
	
	public SubAdminData selectOneByName(String name) {
		return queryOne("select * from sub_admin where name = ?",
				new Object[]{name});
	}
	
	/**
	 * The description and every permission flag are written on each call, so the caller must pass
	 * the full current set. A flag left false in data clears it in the table.
	 */
	public boolean update(SubAdminData data) {
		data.sanitize();
		
		if ( ! checkParamUpdate(data)) return false;
		
		if ( ! CommonUtil.isEmpty(data.passwd) 
				&& ! CommonUtil.isNull(data.passwd)) { // Password
			data.passwd = DigestUtils.shaHex(data.passwd);
		}
		else { // No password given: the stored one stays.
			data.passwd = null;
		}
		
		DbConnection db = DaoUtil.getDbConfig();
		
		// coalesce(?, passwd) keeps the current column value whenever the first parameter is null.
		String sql = "update sub_admin set passwd = coalesce(?, passwd), description = ?";
		sql += ", perm_dns = ?, perm_operator = ?, perm_category = ?";
		sql += ", perm_classifier = ?, perm_whitelist = ?, perm_logging = ?, perm_report = ?";
		sql += ", perm_dashboard = ?, perm_system = ?";
		sql += " where id = ?";
		
		
		try {
			db.executeStrict(sql,	new Object[]{
					data.passwd, data.description,
					data.permDns, data.permOperator, data.permCategory,
					data.permClassifier, data.permWhitelist, data.permLogging, data.permReport,
					data.permDashboard, data.permSystem,
					data.id
				} );
		} catch (Exception e) {
			AppLogger.error("DB error! - " + e.toString());
			return false;
		}
		finally {
			db.close();
		}
		
		return true;
	}
	
	/**
	 * Unlike checkParam, this does not skip an empty password; it must pass the length and
	 * character tests.
	 */
	private boolean checkPasswd(String passwd) {
		if ( ! ParamTest.isValidPasswdLen(passwd)) {
			AppLogger.error("SubAdmin.checkPasswd, {}", 
					ParamTest.ERR_PASSWD_LEN);
			return false;
		}

		if ( ! ParamTest.isValidPasswdChar(passwd)) {
			AppLogger.error("SubAdmin.checkPasswd, {}", 
					ParamTest.ERR_PASSWD_CHAR);
			return false;
		}
		
		return true;
	}
	
	/**
	 * The plain password is validated first, then stored as its SHA-1 hex digest. The 'admin'
	 * change notification is sent only after the write succeeds.
	 */
	public boolean updateAdminPw(String passwd, int adminId) {
		if ( ! checkPasswd(passwd)) return false;
		
		DbConnection db = DaoUtil.getDbConfig();
		
		String sql = "update sub_admin set passwd = ? where id = ?";
		if ( ! db.executeAndClose(sql,
				new Object[]{DigestUtils.shaHex(passwd), adminId})) {
			AppLogger.error("DB error!");
			return false;
		}
		
		CommandSender.notifyChange("admin");
		return true;
	}
	
	/**
	 * Hashes the candidate with SHA-1 and compares the hex string with the stored digest; equal
	 * strings mean a match.
	 */
	public boolean isAdminPw(String passwd, int adminId) {
		SubAdminData subAdminData = selectOne(adminId);
		return DigestUtils.shaHex(passwd).equals(subAdminData.passwd) ? true : false;
	}
}
