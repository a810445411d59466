package nxd.data;

import java.util.LinkedHashMap;
import java.util.Map;

import nxd.util.CommonUtil;

/**
 * A whitelist entry, by domain (whitelist) or by keyword (whitelist_kw). appliedPolicyMap holds
 * the linked policies by id; the page sends the ids back in appliedPolicyArr.
 */
public class WhitelistData {
	public int id = 0;
	public String domain = "";
	public String keyword = "";
	public String description = "";
	public boolean bypassAuth = false;
	public boolean bypassFilter = false;
	public boolean bypassLog = false;
	public boolean adminBlock = false;
	public boolean dropPacket = false;
	/**
	 * LinkedHashMap keeps the policies in the order they were added.
	 */
	public Map<Integer, PolicyData> appliedPolicyMap = new LinkedHashMap<>();
	public String[] appliedPolicyArr = null;

	public void sanitize() {
		// Domains are lower-cased to match DNS names, while keywords keep their case.
		domain = CommonUtil.toStr(domain).trim().toLowerCase();
		keyword = CommonUtil.toStr(keyword).trim();
		description = CommonUtil.toStr(description).trim();
		CommonUtil.trimAll(appliedPolicyArr);
	}
}
