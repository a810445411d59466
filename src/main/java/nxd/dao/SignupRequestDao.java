/*
 * Stores signup requests in the signup_request table and can turn them into operators. insert
 * cleans and validates a request, stores it with a SHA-1 hex password and emails a notice. When
 * the license policy's onSignupRequest equals 4, it then approves the request at once through
 * createOperator, the same path approve takes for a stored request picked by id. Listing and
 * counting share the keyword filter built by addKw, and each method opens its own DaoUtil
 * connection and closes it before returning.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import fenvira.alert.EmailSender;
import nxd.data.LicensePolicyData;
import nxd.data.OperatorData;
import nxd.data.SignupRequestData;
import nxd.dictionary.LangDic;
import nxd.util.DbConnection;
import nxd.util.CommonUtil;
import nxd.util.DomainValidator;
import nxd.util.DbResultSet;

import org.apache.commons.codec.digest.DigestUtils;

public class SignupRequestDao extends FirstDao {

	/**
	 * Keywords are added only while searchOption is empty, so a second call is ignored. The one
	 * keyword is matched as a substring of both username and email.
	 */
	public void addKw(String kw) {
		if (searchOption.size() > 0) {
			return;
		}
		searchOption.addKw("username", kw, SearchOption.CONTAINS);
		searchOption.addKw("email", kw, SearchOption.CONTAINS);
	}
	
	/**
	 * The keyword conditions are joined with OR, so a row matches if either column contains the
	 * keyword. With no keywords the query gets no where clause at all.
	 */
	private String whereClause() {
		String where = searchOption.toSql(SearchOption.OR);
		if (CommonUtil.isEmpty(where)) return "";
		return " where " + where;
	}
	
	public int selectCount() {
		String where = whereClause();
		DbConnection db = DaoUtil.getDbConfig();
		int cnt = db.queryCount("select count(*) from signup_request" + where);
		db.close();
		
		return cnt;
	}

	private SignupRequestData toData(DbResultSet rs) {
		SignupRequestData data = new SignupRequestData();
		
		data.id = rs.getInt("id");
		data.ctime = rs.getString("ctime");
		data.username = rs.getString("username");
		data.passwd = rs.getString("passwd");
		data.email = rs.getString("email");
		data.userNum = rs.getInt("user_num");
		data.type = rs.getInt("type");
		data.usr1 = rs.getString("usr1");
		data.usr2 = rs.getString("usr2");
		data.usr3 = rs.getString("usr3");
		data.usr4 = rs.getString("usr4");
		data.approvedFlag = rs.getBoolean("approved_flag");
		
		return data;
	}
	
	/**
	 * Rows come newest id first. With limit above zero only one page is read, using the 'limit
	 * offset, count' form; with limit zero or below every matching row is returned.
	 */
	public List<SignupRequestData> selectList() {
		String where = whereClause();
		int offset = CommonUtil.pageOffset(limit, page);
		List<SignupRequestData> list = new ArrayList<>();
		String sql = "select * from signup_request" + where;
		
		sql += " order by id desc";
		if (limit > 0) {
			sql += String.format(" limit %s, %s", offset, limit);
		}
				
		DbConnection db = DaoUtil.getDbConfig();
		DbResultSet rs = db.query(sql);
		while (rs.next()) {
			list.add(toData(rs));
		}
		rs.close();
		db.close();
		
		return list;
	}
	
	/**
	 * Returns false only when executeStrict throws; the finally block closes the connection on
	 * both paths.
	 */
	public boolean delete(int id) {
		DbConnection db = DaoUtil.getDbConfig();
		try {
			db.executeStrict("delete from signup_request where id = ?",
					new Object[]{id});
		}
		catch (Exception e) {
			AppLogger.error("DB error!");
			return false;
		}
		finally {
			db.close();
		}

		return true;
	}

	/**
	 * Check params.
	 */
	private boolean checkParam(SignupRequestData data) {
		if ( ! ParamTest.isValidNameLen(data.username)) {
			AppLogger.error("SignupRequestDao.checkParam, {}", 
					ParamTest.ERR_NAME_LEN);
			return false;
		}

		if ( ! ParamTest.isValidUsernameChar(data.username)) {
			AppLogger.error("SignupRequestDao.checkParam, {}", 
					ParamTest.ERR_USERNAME_CHAR);
			return false;
		}
		
		if (ParamTest.isDupSignupUsername(data.username)) {
			AppLogger.error("SignupRequestDao.checkParam, " +
					"Signup username already exists!");
			return false;
		}
		
		if ( ! CommonUtil.isEmpty(data.passwd) 
				&& ! CommonUtil.isNull(data.passwd)) { // Password
			if ( ! ParamTest.isValidPasswdLen(data.passwd)) {
				AppLogger.error("SignupRequestDao.checkParam, {}", 
						ParamTest.ERR_PASSWD_LEN);
				return false;
			}

			if ( ! ParamTest.isValidPasswdChar(data.passwd)) {
				AppLogger.error("SignupRequestDao.checkParam, {}", 
						ParamTest.ERR_PASSWD_CHAR);
				return false;
			}		
		}
		
		// The email is checked only when notEmpty reports it present, so a request without an
		// email passes this step.
		if ( ! CommonUtil.notEmpty(data.email) == false) {
			if ( ! DomainValidator.isValidEmail(data.email)) {
			AppLogger.error("SignupRequestDao.checkParam, " +
					"Invalid email!");
			return false;
			}
		}
		
		return true;
	}
	
	public boolean insert(SignupRequestData data) {
		data.sanitize();
				
		if ( ! checkParam(data)) {
			return false;
		}
		
		// Hashing uses the same empty and isNull tests as checkParam. Only such a password is
		// replaced by its SHA-1 hex digest; anything else is stored as given.
		if ( ! CommonUtil.isEmpty(data.passwd) 
				&& ( ! CommonUtil.isNull(data.passwd))) {
			data.passwd = DigestUtils.shaHex(data.passwd);
		}
		
		DbConnection db = DaoUtil.getDbConfig();
		// id, ctime and approved_flag are not listed, so they take the table defaults.
		if ( ! db.executeAndClose("insert into signup_request(" +
					"username, passwd, email, user_num, type, " +
					"usr1, usr2, usr3, usr4)" +
					" values(?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[]{
					data.username, data.passwd, data.email, 
					data.userNum, data.type, data.usr1, data.usr2, 
					data.usr3, data.usr4
				}) ) {
			AppLogger.error("DB error!");
			return false;
		}
		
		String subject = String.format("New signup request from %s.", data.username);
		EmailSender.getInstance().send(subject, data.toEmailText(), "");
		
		// Auto-approval reads the row back by username because createOperator needs the generated
		// id to set approved_flag. If approval fails, only a failure email goes out; insert still
		// returns true because the request itself was saved.
		LicensePolicyData policy = new LicensePolicyDao().selectOne();
		if (policy.onSignupRequest == 4) {
			SignupRequestData signupData = selectOneByName(data.username);
			if (!createOperator(policy, signupData)) {
				subject = String.format("Signup request approval for %s has been failed!", data.username);
				EmailSender.getInstance().send(subject, "It's failed!", "");
			}
		}
		
		return true;
	}
	
	/**
	 * Returns null when no row matches. The connection is closed on both paths, the result set
	 * only when a row was read.
	 */
	private SignupRequestData queryOne(String sql, Object[] param) {
		DbConnection db = DaoUtil.getDbConfig();
		DbResultSet rs = db.queryOne(sql, param);
		if (rs == null) {
			db.close();
			return null;
		}
		SignupRequestData data = toData(rs);
		rs.close();
		db.close();
		return data;
	}
	
	
	public SignupRequestData selectOne(int id) {
		return queryOne("select * from signup_request where id = ?",
				new Object[]{id});
	}
	
	public SignupRequestData selectOneByName(String username) {
		return queryOne("select * from signup_request where username = ?",
				new Object[]{username});
	}

	
	/**
	 * Copies the request into a new operator. userNum and type are used when above zero, otherwise
	 * the policy's maxUser and type 1; e.g. userNum 0 with policy maxUser 50 gives maxUser 50. The
	 * password passed on is the value already stored on the request row, and the other limits come
	 * from the policy.
	 */
	private boolean createOperator(LicensePolicyData policy, SignupRequestData signupData) {
		OperatorData data = new OperatorData();
		data.name = signupData.username;
		data.passwd = signupData.passwd;
		data.email = signupData.email;
		
		if (signupData.userNum > 0) {
			data.maxUser = signupData.userNum;
		}
		else {
			data.maxUser = policy.maxUser;
		}
		
		
		if (signupData.type > 0) {
			data.type = signupData.type;
		}
		else {
			data.type = 1;
		}
		
		data.maxUserIp = policy.maxUserIp;
		data.maxPolicy = policy.maxPolicy;
		data.maxWhitelist = policy.maxWhitelist;
		data.maxFreeTime = policy.maxFreeTime;
		
		// The operator is inserted before the request is flagged, so a failed flag update leaves
		// the operator in place while this method returns false.
		if (!new OperatorDao().insert(data)) {
			AppLogger.error("SignupRequestDao.approve, Couldn't create an operator! - {}.", 
					data.name);
			return false;
		}
		
		// Set signup_request.approved_flag as true.
		String sql = "update signup_request set approved_flag = true where id = ?";
		try (DbConnection db = DaoUtil.getDbConfig()) {
			db.executeStrict(sql, new Object[]{signupData.id});
		}
		catch (Exception e) {
			AppLogger.error("SignupRequestDao.approve, " + e.toString());
			return false;
		}
		
		// Send email to the new operator.
		if (policy.onSignupApproval == 1) {
			LangDic langDic = LangDic.getInstance();
			String subject = String.format(
					langDic.translate("Signup request has been approved for %s."),
					signupData.username);
			
			String message = langDic.translate("Your signup request has been approved.");
			EmailSender.getInstance().send(subject, message, signupData.email);
		}
		
		return true;
	}
	
	/**
	 * Returns false for an unknown id; otherwise it returns whatever createOperator returns under
	 * the current license policy.
	 */
	public boolean approve(int signupId) {
		// Get a signup request data.
		SignupRequestData signupData = selectOne(signupId);
		if (signupData == null) {
			AppLogger.error("SignupRequestDao.approve, No signup request by id = {}!", 
					signupId);
			return false;	
		}
		
		// create and add an operator to DB
		LicensePolicyData policy = new LicensePolicyDao().selectOne();
		return createOperator(policy, signupData);
	}
}
