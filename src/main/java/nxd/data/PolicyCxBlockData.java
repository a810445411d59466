package nxd.data;

import nxd.util.CommonUtil;

/**
 * An operator's policy_cxblock row: keywords blocked and how long results are cached.
 */
public class PolicyCxBlockData {
	public boolean enableFilter = false;
	public int cacheTtl = 0;
	public String blockedKeyword = "";

	public void sanitize() {
		// Keywords keep their case; only surrounding whitespace is removed.
		blockedKeyword = CommonUtil.toStr(blockedKeyword).trim();
	}
}
