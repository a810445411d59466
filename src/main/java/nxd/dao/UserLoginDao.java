/*
 * Authenticates users against the user table and records IP-to-user sessions in a SessionStore:
 * the local cacheManager, or the master node's store when ClusterDao reports this node as a slave.
 * Logins compare the lower-cased name and the SHA-1 hex of the password, the form UserDao stores.
 */
package nxd.dao;

import javax.servlet.http.HttpServletRequest;

import app.core.AppConfig;
import nxd.dictionary.UserDictionary;
import nxd.listener.NodeSettings;
import nxd.listener.SessionStore;
import nxd.policy.UniqNameUtils;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;

import org.apache.commons.codec.digest.DigestUtils;

public class UserLoginDao extends FirstDao {

  private HttpServletRequest request = null;
  private boolean clusterSlave = false;
  private String remoteAddr = null;
  
  public UserLoginDao(HttpServletRequest r) {
    // The slave flag and the client address are read only once, here; with a null request,
    // remoteAddr stays null.
    clusterSlave = new ClusterDao().isSlave();
    if (r != null) {
      request = r;
      remoteAddr = request.getRemoteAddr();
    }
  }

  private boolean checkCredentials(String u, String p, int opId) {
    String myId = u.toLowerCase();
    String passwd = DigestUtils.shaHex(p);
    int count = 0;
		try (DbConnection df = DaoUtil.getDbConfig()) {
			// An opId of 0 matches the name in any operator, while a positive one restricts the
			// match to that operator.
			if (opId > 0) {
		      count = df.selectInt("select count(*) from user where lower(name) = ? and passwd = ? and op_id = ?",
		    		   new Object[]{myId, passwd, opId});
		    } else {
		      count = df.selectInt("select count(*) from user where lower(name) = ? and passwd = ?",
		    		   new Object[]{myId, passwd});
		    }
		}
    return (count > 0);
  }

  public boolean login(String u, String p) {
    if (CommonUtil.isEmpty(u) || CommonUtil.isEmpty(p))
      return false;

    if (!checkCredentials(u, p, 0))
      return false;

    // Plain logins store the name as typed. The optional "/L ip user" command always goes to the
    // local cacheManager, even on a slave.
    boolean result = (clusterSlave ? NodeSettings.getMasterStore() : cacheManager).insertIp(remoteAddr, u);

    if (!result)
      logger.error("UserLoginDao.login, Login failed with localTalkie.");
    else if (AppConfig.getInstance().enableLoginRedirection)
      cacheManager.sendCommand(String.format("/L %s %s", remoteAddr, u));

    return result;
  }

  public boolean login(String u, String p, String operator) {
    
    if (CommonUtil.isEmpty(u) || CommonUtil.isEmpty(p) || CommonUtil.isEmpty(operator))
      return false;

    int opId = 0;
    if (CommonUtil.isNotEmpty(operator)) {
			try (DbConnection df = DaoUtil.getDbConfig()) {
				opId = df.selectInt("select id from operator where lower(name) = ?",
				        new Object[]{operator.toLowerCase()});
			}
    }

    // An opId of 0 fails the login before any password check.
    if (opId == 0 || !checkCredentials(u, p, opId))
      return false;

    // The stored session name is derived from both the user and opId through UniqNameUtils, rather
    // than being the plain name.
    u = UniqNameUtils.makeUniqName(u, opId);
    boolean result = (clusterSlave ? NodeSettings.getMasterStore() : cacheManager).insertIp(remoteAddr, u);

    if (!result)
      logger.error("UserLoginDao.login, Login failed with localTalkie.");
    else if (AppConfig.getInstance().enableLoginRedirection)
      cacheManager.sendCommand(String.format("/L %s %s", remoteAddr, u));

    return result;
  }

  public void logout() {

    SessionStore userStore = cacheManager;

    if (clusterSlave)
      userStore = NodeSettings.getMasterStore();

    userStore.deleteIp(remoteAddr);

  }

  /**
   * Creates a session without any credential check, using the same operator lookup and the same
   * choice of store as login.
   */
  public boolean createIpSession(String ip, String user, String operator) {
    if (CommonUtil.isEmpty(ip) || CommonUtil.isEmpty(user) || CommonUtil.isEmpty(operator)) return false;

    int opId = 0;
    if (CommonUtil.isNotEmpty(operator)) {
			try (DbConnection df = DaoUtil.getDbConfig()) {
				opId = df.selectInt("select id from operator where lower(name) = ?", new Object[]{operator.toLowerCase()});
			}
    }

    SessionStore userStore = cacheManager;

    if (clusterSlave)
      userStore = NodeSettings.getMasterStore();

    return userStore.insertIp(ip, UniqNameUtils.makeUniqName(user, opId));
  }

  public boolean createIpSessionByToken(String ip, String token) {
    if (CommonUtil.isEmpty(ip) || CommonUtil.isEmpty(token)) return false;

    // Token sessions always use the local cacheManager, whatever the cluster role.
    return cacheManager.insertIpByToken(ip, token);
  }

  public boolean deleteIpSession(String ip) {
    if (CommonUtil.isEmpty(ip))
      return false;

    SessionStore userStore = cacheManager;

    if (clusterSlave)
      userStore = NodeSettings.getMasterStore();

    return userStore.deleteIp(ip);
  }

  public String findUser(String ip) {
    if (CommonUtil.isEmpty(ip))
      return "";

    String findResult = cacheManager.findUser(ip);
    // Both null and the "/NOTFOUND" reply map to an empty string.
    if (findResult == null || findResult.equals("/NOTFOUND"))
      return "";

    return findResult;
  }

  /**
   * Requires a non-null ip. Because the test is a prefix match, loopback forms with a suffix, such
   * as a zone id, are also mapped.
   */
  public static boolean isAuthedIp(String ip) {
    // IPv6 loopback is treated as the IPv4 loopback
    if (ip.startsWith("0:0:0:0:0:0:0:1")) {
      ip = "127.0.0.1";
    }
    return UserDictionary.getInstance().findByIp(ip) != null;
  }

}
