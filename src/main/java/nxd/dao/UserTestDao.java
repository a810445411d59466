/*
 * Asks cacheManager to test a user and turns its text reply into a UserTestData.
 */
package nxd.dao;

import nxd.data.UserTestData;
import nxd.policy.UniqNameUtils;

public class UserTestDao extends FirstDao {

  public UserTestData test(String user) {

    String result = cacheManager.testUser(user);

    // An unknown user yields an empty UserTestData rather than null.
    if (result == null || result.startsWith("/NOTFOUND")) {
      logger.error("UTDt, Couldn't find the user, name = {}", user);
      return new UserTestData();
    }

    String grp = "";
    String pname = "";
    String appPname = "";
    String isFreeTime = "0";
    String name = "";

    // The reply is split on a comma plus a space, so "name : bob, pname : P1, isFreeTime : 1"
    // gives name bob, policy P1 and free time true. Any isFreeTime value other than exactly "1"
    // means false.
    String[] elem = result.split(", ");
    for (String el : elem) {
      if (el.startsWith("grp : "))
        grp = el.replaceFirst("grp : ", "").replaceAll(",", ", ");
      else if (el.startsWith("pname : "))
        pname = el.replaceFirst("pname : ", "");
      else if (el.startsWith("appPname : "))
        appPname = el.replaceFirst("appPname : ", "");
      else if (el.startsWith("isFreeTime : "))
        isFreeTime = el.replaceFirst("isFreeTime : ", "");
      else if (el.startsWith("name : "))
        name = el.replaceFirst("name : ", "");
    }

    UserTestData r = new UserTestData();
    r.name = name;
    r.policyName = pname;
    r.appliedPolicyName = appPname;
    r.isFreeTime = isFreeTime.equals("1");

    return r;
  }
  
  public UserTestData test(String user, int opId) {
    return test(UniqNameUtils.makeUniqName(user, opId));
  }

  public String findUser(String ip) {
    // Only a trailing comma and digits are removed, so "alice,12" becomes "alice" and an empty or
    // unsuffixed name is returned unchanged.
    String res = new UserLoginDao(null).findUser(ip);
    // strip the trailing operator id
    return res.replaceFirst(",[0-9]+$", "");
  }

}
