package nxd.data;

import nxd.util.CommonUtil;

/**
 * An address, range or domain that identifies a user.
 */
public class UserIpData {
	public int id = 0;
	public int userId = 0;
	public String startIp = "";
	public String endIp = "";

	public void sanitize() {
		startIp = CommonUtil.toStr(startIp).trim();
		// Only trimmed, so a domain entry passes through unchanged.
		endIp = CommonUtil.toStr(endIp).trim();
	}
}
