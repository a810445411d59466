/*
 * Reads and writes user rows and their IP range rows on behalf of one operator id. Reads go
 * through mapUser, which fills a UserData with the user's IP rows and with policy and operator
 * names taken from lookup maps loaded once per instance. Each write checks that the target user
 * belongs to the operator through isValidOwner, then validates, writes, and finally sends the
 * "user" command to cacheManager. Passwords are stored as SHA-1 hex, and a value that already has
 * that form is kept as is.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nxd.data.UserData;
import nxd.data.UserIpData;
import nxd.util.RandomUtil;
import app.core.AppPaths;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;
import nxd.util.DomainValidator;
import nxd.util.FileUtil;

import org.apache.commons.codec.digest.DigestUtils;

public class UserDao extends FirstDao {

	private Map<Integer, String> policyNames = null;
	private Map<Integer, String> opNames = null;

	/**
	 * Zero, as set by the no-argument constructor, lists users of every operator, while ownership
	 * checks then match only users whose op_id is 0.
	 */
	private int operatorId = 0;

	public UserDao() {
	
	}
	
	public UserDao(int opId) {
		operatorId = opId;
	}

	private boolean isSystemUser(int id) {
		DbConnection df = DaoUtil.getDbConfig();
		// Users marked with system_flag = 'TRUE' are the ones delete refuses to remove.
		int r = df.selectInt("select count(*) from user where id = ? and system_flag = 'TRUE'", new Object[]{id});
		df.close();
		return r > 0;
	}

	/**
	 * Opens its own connection and is called by mapUser for each row, so a list of n users costs n
	 * extra queries; the IP rows come back in id order.
	 */
	private List<UserIpData> loadUserIps(int id) {
		List<UserIpData> ips = new ArrayList<>();

		DbConnection df = DaoUtil.getDbConfig();

		DbResultSet drs = df.query(
				"select * from user_ip where user_id = ? order by id", new Object[]{id});
		while (drs.next()) {
			UserIpData e = new UserIpData();
			e.id = drs.getInt("id");
			e.userId = drs.getInt("user_id");
			e.startIp = drs.getString("start_ip");
			e.endIp = drs.getString("end_ip");
			ips.add(e);
		}
		drs.close();

		df.close();

		return ips;
	}

	private String buildWhereClause() {
		String op = "op_id >= 0"; // by default all users
		if (operatorId > 0)
			op = "op_id = " + operatorId;

		// The search terms are wrapped in parentheses so their OR clauses cannot loosen the
		// operator filter; with operatorId 3 the result is " where op_id = 3 and (...)".
		String search = searchOption.toSql(SearchOption.OR);
		if (CommonUtil.isEmpty(search))
			return " where " + op;
		
		return String.format(" where %s and (%s)", op, search);
	}

	public int selectCount() {
		String wc = buildWhereClause();

		DbConnection df = DaoUtil.getDbConfig();
		int r = df.selectInt("select count(*) from user" + wc);
		df.close();
		return r;
	}

	private UserData mapUser(DbResultSet drs) {
		// The name maps are fetched on first use and then reused, so policies or operators added
		// later are not seen by this instance.
		if (policyNames == null)
			policyNames = DaoUtil.getPolicyIdNameMap();
		if (opNames == null)
			opNames = DaoUtil.getOpIdNameMap();

		UserData e = new UserData();
		e.id = drs.getInt("id");
		e.name = drs.getString("name");
		e.passwd = drs.getString("passwd");
		e.description = drs.getString("description");
		e.token = drs.getString("token");
		e.expDate = drs.getString("exp_date");

		e.policyId = drs.getInt("policy_id");
		e.ftPolicyId = drs.getInt("ft_policy_id");
		e.policyName = CommonUtil.toStr(policyNames.get(e.policyId));
		e.ftPolicyName = CommonUtil.toStr(policyNames.get(e.ftPolicyId));

		e.ipList = loadUserIps(e.id);

		e.opId = drs.getInt("op_id");
		e.opName = CommonUtil.toStr(opNames.get(e.opId));

		e.systemFlag = drs.getBoolean("system_flag");

		return e;
	}

	public List<UserData> selectList() {
		String wc = buildWhereClause();
		
		// Paging applies only when limit is positive, and the offset from CommonUtil.getOffset
		// goes first in the limit clause.
		int skip = CommonUtil.getOffset(limit, page);

		List<UserData> rl = new ArrayList<UserData>();

		String sql = "select * from user" + wc;

		sql = sql + " order by system_flag desc, lower(name)";
		
		if (limit > 0)
			sql = sql + String.format(" limit %s, %s", skip, limit);

		DbConnection df = DaoUtil.getDbConfig();

		DbResultSet drs = df.query(sql);
		while (drs.next())
			rl.add(mapUser(drs));
		drs.close();

		df.close();

		return rl;
	}

	public List<UserData> selectListAll() {
		List<UserData> rl = new ArrayList<UserData>();

		String sql = "select * from user";

		sql = sql + " order by op_id, lower(name)";

		DbConnection df = DaoUtil.getDbConfig();

		DbResultSet drs = df.query(sql);
		while (drs.next())
			rl.add(mapUser(drs));
		drs.close();

		df.close();

		return rl;
	}
	
	public boolean isValidOwner(int id) {
		DbConnection df = DaoUtil.getDbConfig();
		// Ownership means the user's op_id equals this DAO's operatorId exactly, and a missing
		// user counts as not owned.
		int r = df.selectInt("select count(*) from user where id = ? and op_id = ?",
				new Object[]{id, operatorId});
		df.close();
		return r > 0;
	}
	
	public boolean delete(int id) {
		if (!isValidOwner(id)) {
			logger.error("UDcP, Not a valid owner!");
			return false;
		}
		if (isSystemUser(id)) {
			logger.error("UDcP, You can't delete your default user!");
			return false;
		}
		DbConnection df = DaoUtil.getDbConfig();
		try {
			// IP rows are removed before the user row they reference, and a failure of either
			// statement returns false.
			df.executeStrict("delete from user_ip where user_id = ?", new Object[]{id});
			df.executeStrict("delete from user where id = ?", new Object[]{id});
		} catch (Exception e) {
			logger.error("DB error!");
			return false;
		} finally {
			df.close();
		}
		// DaoUtil.deleteOrphan runs only after the rows are gone, and the "user" command is sent
		// only if it succeeds.
		if (!DaoUtil.deleteOrphan()) {
			logger.error("DB error!");
			return false;
		}
		cacheManager.sendCommand("user");
		return true;
	}

	/**
	 * Checks shared by insert and update, each returning false on its first failure. The operator
	 * must exist, a password not already in SHA-1 form must pass the length and character rules,
	 * and a non-empty token must be well formed and pass ParamTest.isDupToken with the user's id.
	 * Empty fields skip their checks.
	 */
	private boolean validateUser(UserData e) {

		if (!DaoUtil.isOperatorId(operatorId)) {
			logger.error("UDcP, No operator found!");
			return false;
		}

		if (!CommonUtil.isEmpty(e.passwd)) {
			
			if (!CommonUtil.isSha1(e.passwd)) { // not sha1

				if (!ParamTest.isValidPasswdLen(e.passwd)) {
					logger.error("UDcP, {}", ParamTest.ERR_PASSWD_LEN);
					return false;
				}

				if (!ParamTest.isValidPasswdChar(e.passwd)) {
					logger.error("UDcP, {}", ParamTest.ERR_PASSWD_CHAR);
					return false;
				}
			}
		}

		if (!CommonUtil.isEmpty(e.token)) {

			if (!ParamTest.isValidToken(e.token)) {
				logger.error("UDcP, {}", ParamTest.ERR_TOKEN_INVALID);
				return false;
			}

			if (ParamTest.isDupToken(e.id, e.token)) {
				logger.error("UDcP, Token already exist!");
				return false;
			}
		}

		return true;
	}
	
	/**
	 * New users also need a name of valid length and characters that is not already taken within
	 * this operator.
	 */
	private boolean validateNewUser(UserData e) {

		if (!validateUser(e))
			return false;
		
		if (!ParamTest.isValidNameLen(e.name)) {
			logger.error("UDcPI, {}", ParamTest.ERR_NAME_LEN);
			return false;
		}

		if (!ParamTest.isValidUsernameChar(e.name)) {
			logger.error("UDcPI, {}", ParamTest.ERR_USERNAME_CHAR);
			return false;
		}

		if (ParamTest.isDupUser(e.name, operatorId)) {
			logger.error("UDcPI, User already exists!");
			return false;
		}

		return true;
	}
	
	/**
	 * The name is not checked again because update never writes the name column.
	 */
	private boolean validateUpdate(UserData e) {

		return validateUser(e);
	
	}
	
	public boolean insert(UserData e) {

		e.sanitize();

		if (!validateNewUser(e))
			return false;
		
		// The license-wide user limit is checked before the per-operator limit, and both run after
		// validation.
		if (DaoUtil.hasMaxUserForLicense()) {
			logger.error("UDi, Too many users license violation!");
			return false;
		}

		if (ParamTest.hasMaxUserForOperator(operatorId)) {
			logger.error("UDi, Too many users for an operator!");
			return false;
		}
		
		// Hashing happens only after validation, so the length and character rules apply to the
		// plain password.
		if (!CommonUtil.isEmpty(e.passwd) && !CommonUtil.isSha1(e.passwd))
			e.passwd = DigestUtils.shaHex(e.passwd);
		
		// Any policy sent by the caller is replaced with the operator's default, which is then
		// written to both policy_id and ft_policy_id.
		e.policyId = DaoUtil.getDefaultPolicyIdForOperator(operatorId);

		DbConnection df = DaoUtil.getDbConfig();
		
		// An empty token is replaced by one from RandomUtil.generateToken, called with the
		// connection used for the insert and the argument 8.
		if (CommonUtil.isEmpty(e.token))
			e.token = RandomUtil.generateToken(df, 8);

		// executeAndClose also closes df, so no close follows on either path.
		if (!df.executeAndClose(
				"insert into user(name, passwd, description, policy_id, ft_policy_id, exp_date, token, system_flag, op_id)"
						+ " values(?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{e.name, e.passwd, e.description,
								e.policyId, e.policyId, e.expDate, e.token, CommonUtil.toBoolStr(e.systemFlag), operatorId})) {
			logger.error("DB error!");
			return false;
		}

		cacheManager.sendCommand("user");
		
		return true;
	}

	private UserData selectOneBy(String sql, Object[] binds) {
		DbConnection df = DaoUtil.getDbConfig();
		DbResultSet drs = df.queryOne(sql, binds);
		// queryOne yields null when no row matches; the connection is still closed and null is
		// passed back to the caller.
		if (drs == null) {
			df.close();
			return null;
		}
		UserData e = mapUser(drs);
		drs.close();

		df.close();

		return e;
	}

	public UserData selectOne(int id) {
		return selectOneBy("select * from user where id = ?", new Object[]{id});
	}
	
	public UserData selectOneByName(String name) {
		return selectOneBy("select * from user where name = ?", new Object[]{name});
	}

	public boolean update(UserData e) {

		e.sanitize();

		if (!isValidOwner(e.id)) {
			logger.error("UDu, Not a valid owner!");
			return false;
		}
		if (!validateUpdate(e))
			return false;

		if (!CommonUtil.isEmpty(e.passwd) && !CommonUtil.isSha1(e.passwd))
			e.passwd = DigestUtils.shaHex(e.passwd);

		try (DbConnection df = DaoUtil.getDbConfig()) {
			// Name, op_id and system_flag are left untouched, and every other column takes its
			// value from e, so the passwd column is overwritten even when e.passwd is empty.
			df.executeStrict(
					"update user set passwd = ?, description = ?"
							+ ", policy_id = ?, ft_policy_id = ?, exp_date = ?, token = ? where id = ?",
							new Object[]{e.passwd, e.description, e.policyId, e.ftPolicyId, e.expDate, e.token, e.id});

		} catch (Exception e1) {
			logger.error("DB error!");
			e1.printStackTrace();
			return false;
		}
		
		cacheManager.sendCommand("user");
		
		return true;
	}
	
	public boolean newToken(int userId) {

		if (!isValidOwner(userId)) {
			logger.error("UDnT, Not a valid owner!");
			return false;
		}
		
		// Loading the full row means update rewrites the stored values unchanged; the stored
		// password is already SHA-1 hex and is not hashed again.
		UserData user = selectOne(userId);
		
		DbConnection df = DaoUtil.getDbConfig();
		user.token = RandomUtil.generateToken(df, 8);
		df.close();
		
		return update(user);
	}
	
	private boolean validateUserIp(UserIpData e) {

		if (!DomainValidator.isIp(e.startIp) && !DomainValidator.isDomain(e.startIp)) {
			logger.error("UDcPIp, Invalid IP or domain!");
			return false;
		}

		if (DomainValidator.isIp(e.endIp)) {
			if (!DomainValidator.isPrivateIp(e.startIp) || !DomainValidator.isPrivateIp(e.endIp)) {
				logger.error("UDcPIp, Only private IP range allowed!");
				return false;
			}

			if (DomainValidator.ipToNumber(e.startIp) > DomainValidator.ipToNumber(e.endIp)) {
				logger.error("UDcPIp, Start IP = {} bigger than End IP = {}.", e.startIp, e.endIp);
				return false;
			}
		}

		// The operator's IP quota is checked before duplicates of the start address. On a
		// duplicate, the operator and user names are looked up only to go into the log message.
		if (ParamTest.hasMaxUserIpForOperator(operatorId)) {
			logger.error("UDcPIp, Can't add more IP!");
			return false;
		}

		if (ParamTest.isDupUserIp(e.startIp)) {
			
			String op = "";
			String user = "";
			
			try (DbConnection df = DaoUtil.getDbConfig()) {
				op = df.selectString("select name from operator where id = " + operatorId);
				user = df.selectString("select name from user where id = " + e.userId);
			}
			
			logger.error("UDcPIp, IP already exists! - Already taken by operator = {}, user = {}.", op, user);
			return false;
		}

		return true;
	}
	
	public boolean addIp(UserIpData e) {

		e.sanitize();

		if (!isValidOwner(e.userId)) {
			logger.error("UDaI, Not a valid owner!");
			return false;
		}

		if (!validateUserIp(e))
			return false;

		DbConnection df = DaoUtil.getDbConfig();

		if (!df.executeAndClose(
				"insert into user_ip(user_id, start_ip, end_ip, op_id) values(?, ?, ?, ?)",
				new Object[]{e.userId, e.startIp, e.endIp, operatorId})) {
			logger.error("DB error!");
			return false;
		}
		
		cacheManager.sendCommand("user");

		return true;
	}

	public boolean deleteIp(int id) {

		DbConnection df = DaoUtil.getDbConfig();

		// The lookup and the delete share one connection: it is closed explicitly when ownership
		// fails and by executeAndClose otherwise.
		if (!isValidOwner(df.selectInt("select user_id from user_ip where id = ?", new Object[]{id}))) {
			logger.error("UDdI, Not a valid owner!");
			df.close();
			return false;
		}

		if (!df.executeAndClose("delete from user_ip where id = ?", new Object[]{id})) {
			logger.error("DB error!");
			return false;
		}
		
		cacheManager.sendCommand("user");
		
		return true;
		
	}
	
	public String writeMobileConfigFile(int userId) {
		
		String path = "";
		
		UserData ud = selectOne(userId);
		
		String template = new MobileConfigDao().selectOne().template;
		// String.replace swaps every occurrence, so each #{uuidN} placeholder, numbered 1 to 4,
		// gets one fresh upper-case UUID that is used wherever it appears.
		template = template.replace("#{uname}", ud.name);
		template = template.replace("#{token}", ud.token);
		
		for (int i = 1; i <= 4; i++)
			template = template.replace("#{uuid" + i + "}", UUID.randomUUID().toString().toUpperCase());
		
		// The file is named after the user and written as UTF-8 under the web temp path, and that
		// full path is returned.
		path = AppPaths.wwwTmpPath + "/" + ud.name + ".mobileconfig";
		FileUtil.writeString(path, template, "UTF-8");
		
		return path;
	}

}
