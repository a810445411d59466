package nxd.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.core.DbPool;
import app.core.LicenseManager;
import nxd.data.OperatorData;
import nxd.dictionary.JahasDic;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

public class DaoUtil {
	/* Database Connection */
	static public DbConnection getDbConfig() {
		DbConnection dc = DbPool.getInstance().connectConfig();
		// Timeout
		dc.timeout = 120;
		return dc;
	}

	static public DbConnection getDbTraffic() {
		DbConnection dc = DbPool.getInstance().connectTraffic();
		// Timeout
		dc.timeout = 120;
		return dc;
	}

	static public DbConnection getDbBlacklist() {
		DbConnection dc = DbPool.getInstance().connectBlacklist();
		// Timeout
		dc.timeout = 120;
		return dc;
	}

	static public DbConnection getDbLocal() {
		DbConnection dc = DbPool.getInstance().connectLocal();
		// Timeout
		dc.timeout = 120;
		return dc;
	}

	static public DbConnection getDbJahaslistMaster() {
		DbConnection dc = DbPool.getInstance().connectJahaslist();
		// Timeout
		dc.timeout = 120;
		return dc;
	}

	static public DbConnection getDbJahaslistLocal() {
		DbConnection dc = DbPool.getInstance().connectJahaslistBackup();
		// Timeout
		dc.timeout = 120;
		return dc;
	}

	static public DbConnection getDbOpStats() {
		DbConnection dc = DbPool.getInstance().connectOpstats();
		// Timeout
		dc.timeout = 120;
		return dc;
	}

	/**
	 * Delete rows that point to removed users, whitelists or policies
	 */
	static public boolean deleteOrphan() {
		try (DbConnection dc = DaoUtil.getDbConfig()) {
			// Delete
			String sql = "";

			// User - User IP
			sql = "delete from user_ip"
					+ " where user_id not in (select id from user)";
			dc.execute(sql);

			// Whitelist - Policy
			sql = "delete from wh_policy"
					+ " where wh_id not in (select id from whitelist)"
					+ " or policy_id not in (select id from policy)";
			dc.execute(sql);

			// Whitelist keyword - Policy
			sql = "delete from whkw_policy"
					+ " where whkw_id not in (select id from whitelist_kw)"
					+ " or policy_id not in (select id from policy)";
			dc.execute(sql);
			return true;
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * get Operator list (log_operator)
	 */
	static public List<String> getLogOperatorList() {
		List<String> nameLst = new ArrayList<String>();
		List<String> ipLst = new ArrayList<String>();
		
		DbConnection dt = DaoUtil.getDbTraffic();

		// Sorted case-insensitively; names starting with digits and a dot are then moved after all
		// other names, keeping their order.
		String sql = "select operator from log_operator order by lower(operator)";

		DbResultSet rs = dt.query(sql);

		while (rs.next()) {
			String operator = rs.getString("operator");

			// Operators starting like an IP address are listed last
			if (!operator.matches("^\\d+\\..+")) {
				nameLst.add(operator);
			} else {
				ipLst.add(operator);
			}
		}
		rs.close();
		dt.close();
		
		// merge nameLst and ipLst
		nameLst.addAll(ipLst);
		return CommonUtil.toStringList(nameLst);
	}

	/**
	 * get the log_operator id of an operator
	 */
	static public int selectLogOperatorById(String operator) {
		DbConnection dt = DaoUtil.getDbTraffic();

		String sql = "";
		// With duplicate names the newest id wins.
		sql = "select id from log_operator where operator = ? order by id desc limit 1";
		int i = dt.queryInt(sql, new Object[] { operator });

		dt.close();
		return i;
	}

	/**
	 * policy list (policy)
	 */
	static public Map<Integer, String> getPolicyIdNameMap() {
		// TreeMap orders by id, so the SQL ordering by system_flag and name does not survive into
		// the map.
		Map<Integer, String> map = new TreeMap<Integer, String>();

		DbConnection dc = getDbConfig();

		String sql = "select * from policy";
		sql += " order by system_flag desc, lower(name)";
		DbResultSet rs = dc.query(sql);
		while (rs.next()) {
			int id = rs.getInt("id");
			String name = rs.getString("name");
			map.put(id, name);
		}
		rs.close();
		dc.close();
		return map;
	}

	/**
	 * operator id name map
	 */
	static public Map<Integer, String> getOpIdNameMap() {
		Map<Integer, String> name_map = new TreeMap<Integer, String>();
		DbConnection dc = DaoUtil.getDbConfig();
		String sql = "select * from operator";
		DbResultSet rs = dc.query(sql);
		while (rs.next()) {
			int id = rs.getInt("id");
			String name = rs.getString("name");
			name_map.put(id, name);
		}
		rs.close();
		dc.close();
		return name_map;
	}

	/**
	 * get Default Policy Id
	 */
	static public int getDefaultPolicyIdForOperator(int id) {
		DbConnection dc = DaoUtil.getDbConfig();

		String sql = String.format(
				"select id from policy where op_id = %s order by id asc limit 1",
				id);
		int policy_id = dc.queryInt(sql);

		dc.close();
		return policy_id;
	}

	/**
	 * check operator id
	 */
	static public boolean isOperatorId(int id) {
		DbConnection dc = DaoUtil.getDbConfig();

		// Check business ID
		String sql = String.format(
				"select count(*) from operator where id = %s", id);
		int count = dc.queryInt(sql);
		dc.close();
		// Only exactly one match counts as a valid operator.
		return count == 1;
	}

	/**
	 * Whether the number of users of the active, non-trial operators plus the
	 * given number of new users exceeds the number of users allowed by the
	 * license
	 * 
	 * @param newUsers
	 *            number of users to be added, not counted when the trial
	 *            period is in use
	 */
	static public boolean checkMaxUserForLicense(int newUsers) {
		LicenseManager lm = LicenseManager.getInstance();
		if (lm.isUnlimitedUsers()) {
			return false;
		}

		/* Number of users is greater than the number of users specified by the license? */
		int tmp_sum = 0;
		DbConnection dc = getDbConfig();
		// select number
		String sql = "select sum(max_user) from operator"
				+ " where stop_flag = 'FALSE' and trial_flag = 'FALSE'";

		tmp_sum = dc.queryInt(sql);
		dc.close();

		LicensePolicyDao lpDao = new LicensePolicyDao();
		if (lpDao.selectOne().useTrialPeriod) {
			newUsers = 0;
		}

		return tmp_sum + newUsers > lm.getMaxUser();
	}

	static public boolean hasMaxUserForLicense() {
		return checkMaxUserForLicense(0);
	}

	static public Map<Integer, String> getJahasCategoryMap() {
		return JahasDic.getCategoryNames();
	}

	static public String getJahasCategoryName(int id) {
		// getCategoryNames loads the names that getCategoryName reads.
		JahasDic.getCategoryNames();
		return JahasDic.getCategoryName(id);
	}

	/**
	 * Is the operator trial license has expired, return true , expired.
	 * return false unexpired.
	 */
	static public boolean isOpTrialLicenseExpired(int opId) {
		String sql = "select ctime from operator";
		sql += String.format(" where id = %s", opId);

		DbConnection dc = getDbConfig();
		String ctime = dc.queryString(sql);
		dc.close();

		// Only exactly zero days left counts as expired.
		int leftDays = OperatorData.calcTrialDaysLeft(ctime);

		return leftDays == 0;
	}
}
