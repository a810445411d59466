package nxd.data;

import nxd.util.CommonUtil;

/**
 * One admin_activity row: who did what on which admin page.
 */
public class AdminActivityData {
	public String ctime = "";
	public String uname = "";
	public String cltIp = "";
	public String upage = "";
	public String action = "";
	public int type = 0;

	/**
	 * Only the texts are trimmed; ctime and type are kept as set.
	 */
	public void sanitize() {
		uname = CommonUtil.toStr(uname).trim();
		cltIp = CommonUtil.toStr(cltIp).trim();
		upage = CommonUtil.toStr(upage).trim();
		action = CommonUtil.toStr(action).trim();
	}
}
