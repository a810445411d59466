package nxd.data;

import java.util.List;

import nxd.util.CommonUtil;

/**
 * A user of an operator, with its policies (by id and name), token and IP ranges. passwd is
 * plain text as entered or the stored SHA-1 hex.
 */
public class UserData {
	public int id = 0;
	public int policyId = 0;
	public int ftPolicyId = 0;
	public int opId = 0;
	public String name = "";
	public String passwd = "";
	public String description = "";
	public String token = "";
	public String expDate = "";
	public String policyName = "";
	public String ftPolicyName = "";
	public String opName = "";
	public boolean systemFlag = false;
	public List<UserIpData> ipList = null;

	/** Tokens are kept in upper case, the form they are generated and looked up in. */
	public void sanitize() {
		name = CommonUtil.toStr(name).trim();
		description = CommonUtil.toStr(description).trim();
		// Upper-casing lets a token typed in lower case match the stored one.
		token = CommonUtil.toStr(token).trim().toUpperCase();
		// expDate is only trimmed here; its format is not checked.
		expDate = CommonUtil.toStr(expDate).trim();
	}
}
