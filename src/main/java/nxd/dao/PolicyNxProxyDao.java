/*
 * Keeps one policy_nxproxy settings row per operator, creating it the first time it is read. The
 * new row gets a generated auto_switch_domain host name and, if the template file has content, the
 * bypassed_packages list from that file. update and newAutoSwitchDomain write to the row matching
 * op_id, and a successful write notifies cacheManager with "policy_nxproxy".
 */
package nxd.dao;

import nxd.data.PolicyNxProxyData;
import nxd.util.DbConnection;
import nxd.util.CommonUtil;
import nxd.util.FileUtil;
import nxd.util.DbResultSet;
import nxd.policy.ClientConfig;
import app.core.AppPaths;

public class PolicyNxProxyDao extends FirstDao {

  private int operatorId = 0;

  public PolicyNxProxyDao(int operatorId) {
    this.operatorId = operatorId;
	} 

	public PolicyNxProxyData selectOne() {
    DbConnection dbconn = DaoUtil.getDbConfig();

  	int count = dbconn.queryInt(
		"select count(*) from policy_nxproxy where op_id = ?", 
		new Object[]{operatorId}
    );
  	// createNew opens its own connection, and its insert happens before this connection runs the
  	// select below.
  	if (count == 0)
  		createNew(operatorId);

		DbResultSet rset = dbconn.queryRow(
  		"select * from policy_nxproxy where op_id = ?", new Object[]{operatorId}
  	);

    PolicyNxProxyData ndata = new PolicyNxProxyData();

    ndata.enableFilter = rset.getBoolean("enable_filter");

    ndata.localDns = rset.getString("local_dns");
    ndata.localDomain = rset.getString("local_domain");

    ndata.autoSwitchDomain = rset.getString("auto_switch_domain");
    ndata.useAutoSwitch = rset.getBoolean("use_auto_switch");

    ndata.enableAndroid = rset.getBoolean("enable_android");

    ndata.bypassedPackages = rset.getString("bypassed_packages");

  	rset.close();
    dbconn.close();
    return ndata;
	}

  /**
   * This uses its parameter rather than the field; selectOne passes the field. The insert sets
   * only op_id and auto_switch_domain, so the other columns take their table defaults.
   */
  public boolean createNew(int operatorId) {
    boolean b;
    try (DbConnection dbconn = DaoUtil.getDbConfig()) {
    	b = dbconn.execute(
    		"insert into policy_nxproxy(op_id, auto_switch_domain)"
    		+ " values(?, ?)", 
    		new Object[]{
    			operatorId, ClientConfig.generateDefaultHostName()
    		}
    	);
      if (!b) {
    		logger.error("DB error!");
    		return false;
    	}

      // If the template file yields empty content, bypassed_packages keeps its table default.
      String fpath = AppPaths.tplPath + "/bypassed-packages.txt";
      String bypassedPackages = FileUtil.readFile(fpath);
      if (CommonUtil.isNotEmpty(bypassedPackages)) {
    		b = dbconn.execute(
    			"update policy_nxproxy set bypassed_packages = ? where op_id = ?", 
    			new Object[]{bypassedPackages, operatorId}
    		);
        if (!b) {
    			logger.error("DB error!");
    			return false;
    		}
    	}
		}
    cacheManager.notifyChange("policy_nxproxy");
    return true;
	} 

  /**
   * Every editable column is overwritten from ndata after sanitize. The row is chosen by this
   * DAO's operatorId, not by any field of ndata.
   */
  public boolean update(PolicyNxProxyData ndata) {
  	ndata.sanitize();

    DbConnection dbconn = DaoUtil.getDbConfig();

    String sql = "update policy_nxproxy set enable_filter = ?";
    sql += ", local_dns = ?, local_domain = ?, auto_switch_domain = ?, use_auto_switch = ?";
    sql += ", enable_android = ?, bypassed_packages = ? where op_id = ?";

    boolean b = dbconn.executeAndClose(
    	sql, 
    	new Object[]{
    		  CommonUtil.toFlag(ndata.enableFilter)
        , ndata.localDns, ndata.localDomain, ndata.autoSwitchDomain, CommonUtil.toFlag(ndata.useAutoSwitch)
        , CommonUtil.toFlag(ndata.enableAndroid)
        , ndata.bypassedPackages
    		, operatorId
    	}
    );
    if (!b) {
  		logger.error("DB error!");
  		return false;
  	}
    cacheManager.notifyChange("policy_nxproxy");
    return true;
	} 

  /**
   * Replaces the operator's auto-switch host name with a freshly generated one, leaving the other
   * settings unchanged.
   */
  public boolean newAutoSwitchDomain() {
    DbConnection dbconn = DaoUtil.getDbConfig();
    boolean b = dbconn.executeAndClose(
    	"update policy_nxproxy set auto_switch_domain = ? where op_id = ?", 
    	new Object[]{ClientConfig.generateDefaultHostName(), operatorId}
    );
    if (!b) {
  		logger.error("DB error!");
  		return false;
  	}
    cacheManager.notifyChange("policy_nxproxy");
    return true;
	}

}
