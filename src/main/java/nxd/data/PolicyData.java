/*
 * Holds one policy as public fields for the policy pages. The blocked categories appear in three
 * forms: the stored id string, the posted id array and the checked category list. sanitize()
 * cleans only the form input before a write.
 */
package nxd.data;

import java.util.List;

import nxd.util.CommonUtil;

/**
 * A filtering policy. blockCategory holds the blocked category ids as "1,2,3"; the page sends
 * them back in blockCategoryArr, and blockCategoryList carries every category with the blocked
 * ones checked.
 */
public class PolicyData {
	public int id = 0;
	public int points = 0;
	public int maxDomainLen = 0;
	public int safeMode = 0;
	public int copyId = 0;

	public String name = "";
	public String description = "";
	public String blockCategory = "";
	public String btStime = "";
	public String btEtime = "";

	public boolean enableFilter = false;
	public boolean blockAll = false;
	public boolean blockUnclass = false;
	public boolean logOnly = false;
	public boolean blockCovertChan = false;
	public boolean blockMailerWorm = false;
	public boolean blockDnsRebinding = false;
	public boolean aRecordOnly = false;
	public boolean blockCNameCloaking = false;
	public boolean adRemove = false;
	public boolean systemFlag = false;
	public boolean disableApplicationControl = false;
	public boolean disableProxy = false;
	public boolean safeModeWithoutYoutube = false;

	public List<CategoryData> blockCategoryList = null;
	public String[] blockCategoryArr = null;

	/**
	 * Name and description are trimmed.
	 */
	public void sanitize() {
		name = CommonUtil.toStr(name).trim();
		description = CommonUtil.toStr(description).trim();
		// Every non-digit is stripped from the block-time bounds, so "08:30" becomes "0830" and a
		// blank field becomes "".
		btStime = CommonUtil.toStr(btStime).replaceAll("\\D", "");
		btEtime = CommonUtil.toStr(btEtime).replaceAll("\\D", "");
		// Each posted category id is trimmed. blockCategory and blockCategoryList are not rebuilt
		// here.
		CommonUtil.trimAll(blockCategoryArr);
	}
}
