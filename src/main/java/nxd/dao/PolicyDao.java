/*
 * Stores filtering policies in the policy table, the policy template in g_policy, and user-name
 * links in policy_user. When operatorId is positive, the work is limited to that operator's rows.
 * Methods get a connection from DaoUtil.getDbConfig for each call and close it before returning.
 * Successful policy and link writes tell cacheManager which key changed. insert builds the new row
 * from an owned policy it copies or from the g_policy template. delete moves users onto the
 * operator's default policy before it removes the policy row and its wh_policy and whkw_policy
 * rows.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import nxd.data.CategoryData;
import nxd.data.PolicyData;
import nxd.data.PolicyUserData;
import nxd.util.DbConnection;
import nxd.util.CommonUtil;
import nxd.util.DbResultSet;

public class PolicyDao extends FirstDao {
	/**
	 * The default constructor leaves this at 0, which means no operator scope. selectCount,
	 * selectList, unlinkUser and unlinkAll then drop their op_id filter, and delete and update
	 * skip the ownership check.
	 */
	private int operatorId = 0;

  public PolicyDao() {
  }

	public PolicyDao(int opId) {
    this.operatorId = opId;
	} 

	/**
	 * Flags are stored as the text 'TRUE' or 'FALSE', so the match is against the string literal.
	 */
	private boolean isSystemPolicy(int policyId) {
    DbConnection dbconn = DaoUtil.getDbConfig();
  	int count = dbconn.queryInt(
  		"select count(*) from policy where id = ? and system_flag = 'TRUE'", new Object[]{policyId});
  	dbconn.close();
  	return (count > 0);
	} 
	
  /**
   * The op_id filter is added only for a positive operatorId; with 0 every policy row is counted.
   */
  public int selectCount() {
  	DbConnection dbconn = DaoUtil.getDbConfig();
  	String sql = "select count(*) from policy";
    if (operatorId > 0) {
    	sql += " where op_id = " + operatorId;
	  }
  	int count = dbconn.queryInt(sql);
  	dbconn.close();
  	return count;
	} 

  /**
   * Reads one policy from the current row of rset without advancing it; the caller owns and closes
   * rset.
   */
  private PolicyData mapRow(DbResultSet rset) {
		PolicyData pdata = new PolicyData();
		pdata.id = rset.getInt("id");
		pdata.name = rset.getString("name");
		pdata.points = rset.getInt("points");
		pdata.description = rset.getString("description");
	  pdata.enableFilter = rset.getBoolean("enable_filter");
		pdata.blockAll = rset.getBoolean("block_all");
  	pdata.blockUnclass = rset.getBoolean("block_unclass");
    pdata.logOnly = rset.getBoolean("log_only");
  	pdata.maxDomainLen = rset.getInt("max_domain_len");
  	pdata.blockCovertChan = rset.getBoolean("block_covert_chan");
    pdata.blockMailerWorm = rset.getBoolean("block_mailer_worm");
    pdata.blockDnsRebinding = rset.getBoolean("block_dns_rebinding");
  	pdata.aRecordOnly = rset.getBoolean("a_record_only");
  	pdata.blockCNameCloaking = rset.getBoolean("block_cname_cloaking");
    
  	pdata.adRemove = rset.getBoolean("ad_remove");

  	pdata.systemFlag = rset.getBoolean("system_flag");

    pdata.disableApplicationControl = rset.getBoolean("disable_application_control");
    pdata.disableProxy = rset.getBoolean("disable_proxy");
    pdata.safeMode = rset.getInt("safe_mode");
    pdata.safeModeWithoutYoutube = rset.getBoolean("safe_mode_without_youtube");

    pdata.btStime = rset.getString("bt_stime");
    pdata.btEtime = rset.getString("bt_etime");

		pdata.blockCategory = rset.getString("block_category");
  	// A category is marked checked only when the bit at its id is set in block_category. For
  	// example, a category with id 7 is checked only if bit 7 is on.
  	BitSet bitSet = CommonUtil.toBitSet(pdata.blockCategory);
    // Each call builds fresh system and custom category DAOs and queries them. Each mapped policy
    // therefore gets its own list of CategoryData objects, system categories first.
    pdata.blockCategoryList = (new CategorySystemDao()).selectList();
    pdata.blockCategoryList.addAll((new CategoryCustomDao()).selectList());
		for (CategoryData cdata: pdata.blockCategoryList) {
			if (bitSet.get(cdata.id))
  			cdata.checkFlag = true;
		} 

		return pdata;
	} 

  /**
   * g_policy holds only the template columns read here. id, name, points, description,
   * enableFilter, systemFlag, blockCNameCloaking, disableApplicationControl and disableProxy keep
   * their PolicyData defaults. insert then fills in name, description, systemFlag and
   * enableFilter.
   */
  private PolicyData mapGlobalRow(DbResultSet rset) {
		PolicyData pdata = new PolicyData();
		pdata.blockAll = rset.getBoolean("block_all");
  	pdata.blockUnclass = rset.getBoolean("block_unclass");
    pdata.logOnly = rset.getBoolean("log_only");
  	pdata.maxDomainLen = rset.getInt("max_domain_len");
  	pdata.blockCovertChan = rset.getBoolean("block_covert_chan");
    pdata.blockMailerWorm = rset.getBoolean("block_mailer_worm");
    pdata.blockDnsRebinding = rset.getBoolean("block_dns_rebinding");
  	pdata.aRecordOnly = rset.getBoolean("a_record_only");

  	pdata.adRemove = rset.getBoolean("ad_remove");

    pdata.safeMode = rset.getInt("safe_mode");
    pdata.safeModeWithoutYoutube = rset.getBoolean("safe_mode_without_youtube");

    pdata.btStime = rset.getString("bt_stime");
    pdata.btEtime = rset.getString("bt_etime");

		pdata.blockCategory = rset.getString("block_category");
  	BitSet bitSet = CommonUtil.toBitSet(pdata.blockCategory);
    pdata.blockCategoryList = (new CategorySystemDao()).selectList();
    pdata.blockCategoryList.addAll((new CategoryCustomDao()).selectList());
		for (CategoryData cdata: pdata.blockCategoryList) {
			if (bitSet.get(cdata.id))
  			cdata.checkFlag = true;
		} 

		return pdata;
	} 

  public List<PolicyData> selectList() {
  	List<PolicyData> olist = new ArrayList<PolicyData>();
  	DbConnection dbconn = DaoUtil.getDbConfig();
    String sql = "select * from policy";
    if (operatorId > 0) {
    	sql += " where op_id = " + operatorId;
	  }
  	// System policies come first because 'TRUE' sorts above 'FALSE' in descending order. Within
  	// each group, names are sorted case-insensitively.
  	sql += " order by system_flag desc, lower(name)";
    DbResultSet rset = dbconn.query(sql);
    while (rset.next()) {
			olist.add(mapRow(rset));
    }
    rset.close();
    dbconn.close();
    return olist;

	} 

  /**
   * This matches op_id exactly against this.operatorId. delete and update call it only when
   * operatorId is positive.
   */
  public boolean isValidOwner(int policyId) {
  	DbConnection dbconn = DaoUtil.getDbConfig();
  	int count = dbconn.queryInt(
  		"select count(*) from policy where id = ? and op_id = ?", 
  		new Object[]{policyId, this.operatorId}
  	);
  	dbconn.close();
    return (count > 0);
	} 

  /**
   * The ownership and system-policy checks run before any write, so a refused delete changes
   * nothing.
   */
  public boolean delete(int policyId) {
		if (operatorId > 0) {
	  	if (!isValidOwner(policyId)) {
	  		logger.error("PDd, Not a valid owner!");
	  		return false;
  		}
  	}

  	if (isSystemPolicy(policyId)) {
			logger.error("PDd, You can't delete your default policy!");
			return false;
		}

  	// This is looked up before any rows change; users of the deleted policy are moved onto it.
  	int defaultPolicyId = DaoUtil.getDefaultPolicyIdForOperator(operatorId);

    DbConnection dbconn = DaoUtil.getDbConfig();
    try {
    	// Users are repointed on both policy_id and ft_policy_id before the policy row goes, so no
    	// user is left pointing at a missing policy.
    	dbconn.executeStrict(
    		"update user set policy_id = ? where policy_id = ?", 
    		new Object[]{defaultPolicyId, policyId}
    	);

    	dbconn.executeStrict(
    		"update user set ft_policy_id = ? where ft_policy_id = ?", 
    		new Object[]{defaultPolicyId, policyId}
    	);

    	// The system_flag guard is repeated in SQL, so a system policy row is not deleted even if
    	// this statement is reached.
    	dbconn.executeStrict("delete from policy where id = ? and system_flag = 'FALSE'", new Object[]{policyId});

			dbconn.executeStrict("delete from wh_policy where policy_id = ?", new Object[]{policyId});

			dbconn.executeStrict("delete from whkw_policy where policy_id = ?", new Object[]{policyId});
  	} catch (Exception ex) {
  		logger.error("DB error!");
  		return false;
  	} finally {
    	dbconn.close();
  	}
    cacheManager.notifyChange("policy");
    return true;
	} 

  /**
   * The checks run in order, and the first one that fails logs its message and stops the rest.
   */
  private boolean validate(PolicyData pdata) {
  	if (!DaoUtil.isOperatorId(operatorId)) {
  		logger.error("PDcP, No operator found!");
  		return false;
  	}
  	if (!ParamTest.isValidNameLen(pdata.name)) {
  		logger.error("PDcP, " + ParamTest.ERR_NAME_LEN);
  		return false;
  	}
  	if (!ParamTest.isValidUsernameChar(pdata.name)) {
  		logger.error("PDcP, " + ParamTest.ERR_USERNAME_CHAR);
  		return false;
    }
    return true;
	} 

  /**
   * The steps run in order: sanitize, then validate, then the per-operator limit. A failure at any
   * step returns false before a connection is opened.
   */
  public boolean insert(PolicyData pdata) {
  	pdata.sanitize();
  	if (!validate(pdata))
  		return false;

  	if (ParamTest.hasMaxPolicyForOperator(operatorId)) {
      logger.error("PDi, Can't add more policy!");
  		return false;
  	}

		boolean systemFlag = pdata.systemFlag; // Keep user supplied value.

	  PolicyData newPolicy;
  	// In the copy branch, the source must belong to this operator, and the copy is never a system
  	// policy. In the template branch, the caller's systemFlag is kept.
  	if (pdata.copyId > 0) {
  		if (!isValidOwner(pdata.copyId)) {
  			logger.error("PDi, Not a valid owner!");
  			return false;
  		}
  		newPolicy = selectOne(pdata.copyId);
  		newPolicy.name = pdata.name;
  		newPolicy.description = pdata.description;
  		newPolicy.systemFlag = false;
  	} else {
  		newPolicy = selectGlobal();
  		newPolicy.name = pdata.name;
  		newPolicy.description = pdata.description;
  		newPolicy.systemFlag = systemFlag;
  	}
    // enableFilter is forced on whichever source was used.
    newPolicy.enableFilter = true;

  	DbConnection dbconn = DaoUtil.getDbConfig();

  	// The column list and the placeholder list each hold 23 entries (6+4+4+3+2+4). They must stay
  	// in the same order as the argument array below.
  	String sql = 
			"insert into policy(op_id, name, description, points, enable_filter, block_all";
    sql += ", block_unclass, ad_remove, max_domain_len, block_covert_chan";
    sql += ", block_mailer_worm, block_dns_rebinding, block_cname_cloaking, a_record_only";
    sql += ", log_only, block_category, system_flag";
    sql += ", disable_application_control, disable_proxy";
    sql += ", safe_mode, safe_mode_without_youtube, bt_stime, bt_etime";
    sql += ")";

    sql += " values(";
    sql += "?, ?, ?, ?, ?, ?";
    sql += ", ?, ?, ?, ?";
    sql += ", ?, ?, ?, ?";
    sql += ", ?, ?, ?";
    sql += ", ?, ?";
    sql += ", ?, ?, ?, ?";
    sql += ")";

  	// Boolean fields go through CommonUtil.toFlag to match the 'TRUE'/'FALSE' text columns; the
  	// integer and string fields are bound directly.
  	boolean b = dbconn.executeAndClose(
  		sql,
  		new Object[]{
  			operatorId, newPolicy.name, newPolicy.description, newPolicy.points, CommonUtil.toFlag(newPolicy.enableFilter), CommonUtil.toFlag(newPolicy.blockAll)
  			, CommonUtil.toFlag(newPolicy.blockUnclass), CommonUtil.toFlag(newPolicy.adRemove), newPolicy.maxDomainLen, CommonUtil.toFlag(newPolicy.blockCovertChan)
  			, CommonUtil.toFlag(newPolicy.blockMailerWorm), CommonUtil.toFlag(newPolicy.blockDnsRebinding), CommonUtil.toFlag(newPolicy.blockCNameCloaking), CommonUtil.toFlag(newPolicy.aRecordOnly)
  			, CommonUtil.toFlag(newPolicy.logOnly), newPolicy.blockCategory, CommonUtil.toFlag(newPolicy.systemFlag)
  			, CommonUtil.toFlag(newPolicy.disableApplicationControl), CommonUtil.toFlag(newPolicy.disableProxy)
  			, newPolicy.safeMode, newPolicy.safeModeWithoutYoutube, newPolicy.btStime, newPolicy.btEtime
  		}
  	);
    if (!b) {
  		logger.error("DB error!");
  		return false;
  	}
    cacheManager.notifyChange("policy");
    return true;
	} 

  /**
   * Returns null when no row matches. Otherwise it maps the row returned by queryRow and closes
   * both the result set and the connection.
   */
  private PolicyData queryOne(String sql, Object[] args) {
		DbConnection dbconn = DaoUtil.getDbConfig();
    DbResultSet rset = dbconn.queryRow(sql, args);
		if (rset == null) {
	  	dbconn.close();
	  	return null;
		}

		PolicyData data = mapRow(rset);
		rset.close();

  	dbconn.close();
		return data;
	} 

  public PolicyData selectOne(int policyId) {
    return queryOne("select * from policy where id = ?", new Object[]{policyId});
	} 
  /**
   * This matches on name alone, with no op_id condition.
   */
  public PolicyData selectOneByName(String name) {
    return queryOne("select * from policy where name = ?", new Object[]{name});
	} 
  /**
   * Reads the first g_policy row. Any exception is swallowed, and the method then returns null.
   */
  public PolicyData selectGlobal() {
    String sql = "select * from g_policy limit 1";
    try (DbConnection dbconn = DaoUtil.getDbConfig()) {
  		try (DbResultSet rset = dbconn.queryRow(sql)) {
  			return mapGlobalRow(rset);
			} 
		} catch (Exception ex) {}
    return null;
	} 

  /**
   * The update leaves name and system_flag unchanged. When operatorId is 0, any policy id can be
   * updated.
   */
  public boolean update(PolicyData pdata) {
  	pdata.sanitize();

  	if (operatorId > 0) {
	  	if (!isValidOwner(pdata.id)) {
        logger.error("PDu, Not a valid owner!");
	  		return false;
  		}
  	}

    // A null blockCategoryArr writes an empty string, which clears every blocked category. An
    // array of "3" and "7" is stored as "3,7".
    String blockCategory = "";
    if (pdata.blockCategoryArr != null) {
    	blockCategory = CommonUtil.join(pdata.blockCategoryArr, ",");
	  }

    boolean b = DaoUtil.getDbConfig().executeAndClose(
    	"update policy set points = ?, description = ?, enable_filter = ?, block_all = ?, block_unclass = ?, ad_remove = ?"
    	+ ", max_domain_len = ?, block_covert_chan = ?, block_mailer_worm = ?, block_dns_rebinding = ?, block_cname_cloaking = ?, a_record_only = ?, log_only = ?"
      + ", disable_application_control = ?, disable_proxy = ?"
      + ", safe_mode = ?, safe_mode_without_youtube = ?"
    	+ ", block_category = ?"
      + ", bt_stime = ?, bt_etime = ?"
    	+ " where id = ?", 
    	new Object[]{
    		  pdata.points, pdata.description, CommonUtil.toFlag(pdata.enableFilter), CommonUtil.toFlag(pdata.blockAll), CommonUtil.toFlag(pdata.blockUnclass), CommonUtil.toFlag(pdata.adRemove)
        , pdata.maxDomainLen, CommonUtil.toFlag(pdata.blockCovertChan), CommonUtil.toFlag(pdata.blockMailerWorm), CommonUtil.toFlag(pdata.blockDnsRebinding), CommonUtil.toFlag(pdata.blockCNameCloaking), CommonUtil.toFlag(pdata.aRecordOnly), CommonUtil.toFlag(pdata.logOnly)
        , CommonUtil.toFlag(pdata.disableApplicationControl), CommonUtil.toFlag(pdata.disableProxy)
        , pdata.safeMode, pdata.safeModeWithoutYoutube
        , blockCategory
        , pdata.btStime, pdata.btEtime
        , pdata.id
    	});
    if (!b) {
  		logger.error("DB error!");
  		return false;
  	}
    cacheManager.notifyChange("policy");
    return true;
	} 

  /**
   * The UPDATE has no WHERE clause, so it rewrites every g_policy row, while selectGlobal reads
   * only the first. It takes the same comma-joined block_category as update.
   */
  public boolean updatePolicyTemplate(PolicyData pdata) {
  	pdata.sanitize();

    String blockCategory = "";
    if (pdata.blockCategoryArr != null) {
    	blockCategory = CommonUtil.join(pdata.blockCategoryArr, ",");
	  }

    boolean b = DaoUtil.getDbConfig().executeAndClose(
    	"update g_policy set block_all = ?, block_unclass = ?, ad_remove = ?"
    	+ ", max_domain_len = ?"
      + ", block_covert_chan = ?, block_mailer_worm = ?, block_dns_rebinding = ?, a_record_only = ?, log_only = ?"
      + ", safe_mode = ?, safe_mode_without_youtube = ?"
    	+ ", block_category = ?"
      + ", bt_stime = ?, bt_etime = ?", 
    	new Object[]{
    		  CommonUtil.toFlag(pdata.blockAll), CommonUtil.toFlag(pdata.blockUnclass), CommonUtil.toFlag(pdata.adRemove)
        , pdata.maxDomainLen
        , CommonUtil.toFlag(pdata.blockCovertChan), CommonUtil.toFlag(pdata.blockMailerWorm), CommonUtil.toFlag(pdata.blockDnsRebinding), CommonUtil.toFlag(pdata.aRecordOnly), CommonUtil.toFlag(pdata.logOnly)
        , pdata.safeMode, pdata.safeModeWithoutYoutube
        , blockCategory
        , pdata.btStime, pdata.btEtime
    	});
    if (!b) {
  		logger.error("DB error!");
  		return false;
  	}
    return true;
	} 

	/* PolicyUser */
  public List<String> getAvailUsers() {
  	// Lists cached user names for this operator that have no policy_user link under the same
  	// operator, sorted by name.
  	List<String> userList = new ArrayList<String>();
  	String sql = "select * from real_uname_cache where op_id = ?";
   	sql += " and real_uname not in(select real_uname from policy_user where op_id = ?)" ;
  	sql += " order by real_uname";
	  try (DbConnection dbconn = DaoUtil.getDbConfig()) {
	  	try (DbResultSet rset = dbconn.query(sql, new Object[]{operatorId, operatorId})) {
				while (rset.next()) {
			    userList.add(rset.getString("real_uname"));
				} 
			}
	  }
    return userList;
	} 

  /**
   * Filters by policy id only, not by operator.
   */
  public List<PolicyUserData> getLinkedUsers(int policyId) {
  	List<PolicyUserData> linkedUserList = new ArrayList<PolicyUserData>();
  	String sql = "select * from policy_user where policy_id = ?";
	  try (DbConnection dbconn = DaoUtil.getDbConfig()) {
	  	try (DbResultSet rset = dbconn.query(sql, new Object[]{policyId})) {
				while (rset.next()) {
					PolicyUserData pudata = new PolicyUserData();
					pudata.id = rset.getInt("id");
					pudata.realUname = rset.getString("real_uname");
			    linkedUserList.add(pudata);
				} 
			}
	  }
    return linkedUserList;
	} 

  /**
   * The delete-then-insert pair keeps at most one link per user name and operator, moving a user
   * who is already linked elsewhere. A null array returns false. Otherwise the results of execute
   * are ignored and the method returns true, even for an empty array.
   */
  public boolean linkUser(int policyId, String[] userArr) {
    if (userArr == null) return false;
	  try (DbConnection dbconn = DaoUtil.getDbConfig()) {
		  for (String user: userArr) {
		    dbconn.execute("delete from policy_user where real_uname = ?"
		    	+ " and op_id = ?", new Object[]{user, operatorId});
		    dbconn.execute("insert into policy_user(op_id, policy_id, real_uname)"
		    	+ " values(?, ?, ?)", new Object[]{operatorId, policyId, user});
		  }
		}
	  cacheManager.notifyChange("policy_user");
    return true;
	} 

  /**
   * The row is read before the delete so the cache key can be built from its real_uname and op_id.
   * For example, user u1 under operator 3 sends "/PUDEL u1 3".
   */
  public boolean unlinkUser(int id) {
    String key = "";
    String where = " where id = ?";
    Object[] args = new Object[]{id};
    if (operatorId > 0) {
    	where += " and op_id = ?";
    	args = new Object[]{id, operatorId};
    }
	  try (DbConnection dbconn = DaoUtil.getDbConfig()) {
			// queryRow returns null when nothing matches. The key then stays empty, the DELETE
			// still runs, and the method returns false without notifying.
			DbResultSet rset = dbconn.queryRow("select * from policy_user" + where, args);
			if (rset != null) {
				String realUname = rset.getString("real_uname");
				int opId = rset.getInt("op_id");
		    key = String.format("%s %s", realUname, opId);
				rset.close();
	    }

    	dbconn.execute("delete from policy_user" + where, 
    		args);
		}
    if (CommonUtil.isNotEmpty(key)) {
	    cacheManager.notifyChange("/PUDEL " + key);
    	return true;
	  }
    return false;
	} 

  public boolean unlinkAll(int id) {
    String sql = "delete from policy_user where policy_id = ?";
    Object[] args = new Object[]{id};
    // Adding the op_id condition stops a scoped operator from clearing another operator's links on
    // the same policy id.
    if (operatorId > 0) {
    	sql += " and op_id = ?";
    	args = new Object[]{id, operatorId};
    }
	  try (DbConnection dbconn = DaoUtil.getDbConfig()) {
    	dbconn.execute(sql, 
    		args);
		}
	  cacheManager.notifyChange("policy_user");
    return true;
	} 

  /**
   * Counts links across all operators for the policy.
   */
  public int getLinkedUserCount(int policyId) {
  	int count = 0;
  	String sql = "select count(*) from policy_user where policy_id = ?";
	  try (DbConnection dbconn = DaoUtil.getDbConfig()) {
  		count = dbconn.queryInt(sql, new Object[]{policyId});
	  }
    return count;
	} 

}
