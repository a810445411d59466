package nxd.dao;

import nxd.data.OperatorData;
import nxd.data.PolicyData;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

/**
 * Operators (tenants): one operator with what it uses of its limits, new operators, and the user
 * limits summed over all of them.
 */
public class OperatorDao extends FirstDao {

	/** null when there is no operator with the id. */
	public OperatorData selectOne(int id) {
		try (DbConnection db = DaoUtil.getDbConfig()) {
			// This row is not in the try, so it is closed by hand below. The null path has nothing
			// to close.
			DbResultSet rs = db.queryRow("select * from operator where id = ?", id);
			if (rs == null) {
				return null;
			}
			OperatorData data = new OperatorData();
			data.name = rs.getString("name");
			data.passwd = rs.getString("passwd");
			data.email = rs.getString("email");
			data.type = rs.getInt("type");
			data.maxUser = rs.getInt("max_user");
			data.maxUserIp = rs.getInt("max_user_ip");
			data.maxPolicy = rs.getInt("max_policy");
			data.maxWhitelist = rs.getInt("max_whitelist");
			data.maxFreeTime = rs.getInt("max_free_time");
			// Closed before the same connection runs the counts.
			rs.close();

			// How much of each limit the operator uses, counted by op_id.
			data.userCnt = db.queryInt("select count(*) from user where op_id = ?", id);
			data.userIpCnt = db.queryInt("select count(*) from user_ip where op_id = ?", id);
			data.policyCnt = db.queryInt("select count(*) from policy where op_id = ?", id);
			data.whitelistCnt = db.queryInt("select count(*) from whitelist where op_id = ?", id);
			data.freeTimeCnt = db.queryInt("select count(*) from free_time where op_id = ?", id);
			return data;
		}
	}

	/**
	 * Adds the operator and its default policy. passwd is stored as given (SHA-1 hex). While the
	 * licence policy uses the trial period, a new operator starts as a trial.
	 */
	public boolean insert(OperatorData data) {
		// The licence policy is read on its own connection before the insert.
		boolean trial = new LicensePolicyDao().selectOne().useTrialPeriod;
		int id;
		try (DbConnection db = DaoUtil.getDbConfig()) {
			if (!db.execute("insert into operator(name, passwd, email, type, max_user, max_user_ip, max_policy"
					+ ", max_whitelist, max_free_time, trial_flag) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					data.name, data.passwd, data.email, data.type, data.maxUser, data.maxUserIp, data.maxPolicy,
					data.maxWhitelist, data.maxFreeTime, CommonUtil.toFlag(trial))) {
				logger.error("OperatorDao.insert, DB error!");
				return false;
			}
			// The new id is found by name, so it is only right while operator names are unique.
			id = db.queryInt("select id from operator where name = ?", data.name);
		}
		// The result is ignored, and the default policy is added either way.
		CommandSender.notifyChange("operator");

		PolicyData policy = new PolicyData();
		policy.name = "Default";
		policy.description = "Default policy";
		// systemFlag marks this as the operator's built-in default policy.
		policy.systemFlag = true;
		// Only the policy insert decides the result; if it fails, the operator row stays.
		return new PolicyDao(id).insert(policy);
	}

	/**
	 * userCnt: all users; maxUser: the user limits of all operators; maxUserActive: those of the
	 * running operators out of trial; maxUserTrial: those of the operators in trial.
	 */
	public OperatorData selectSum() {
		OperatorData data = new OperatorData();
		try (DbConnection db = DaoUtil.getDbConfig()) {
			data.userCnt = db.queryInt("select count(*) from user");
			data.maxUser = db.queryInt("select sum(max_user) from operator");
			// Flags are stored as the text 'TRUE' or 'FALSE'.
			data.maxUserActive = db.queryInt("select sum(max_user) from operator"
					+ " where stop_flag = 'FALSE' and trial_flag = 'FALSE'");
			// Counts trial operators whether or not they are stopped.
			data.maxUserTrial = db.queryInt("select sum(max_user) from operator where trial_flag = 'TRUE'");
		}
		return data;
	}
}
