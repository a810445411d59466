/*
 * Holds the DNS server settings as public fields. sanitize() trims the three upstream server
 * addresses and the allowed and blocked request type lists before a write, and leaves every flag
 * and number as it was given.
 */
package nxd.data;

import nxd.util.CommonUtil;

/**
 * The dns_setup row, plus the cache sizes the running server reports.
 */
public class DnsSetupData {
	public String upstreamDns1 = "";
	public String upstreamDns2 = "";
	public String upstreamDns3 = "";
	public String allowedRequestType = "";
	public String blockedRequestType = "";

	public int upstreamTimeout = 0;
	public int respCacheSize = 0;
	public int minCacheTtl = 0;
	public int blockCacheTtl = 0;
	public int inMemoryCacheSize = 0;
	public int persistentCacheSize = 0;
	public int negativeCacheSize = 0;

	public boolean usePersistentCache = false;
	public boolean useNegativeCache = false;
	public boolean minimalResponses = false;
	public boolean dropAttackRequestByDomain = false;
	public boolean dropAttackRequestByIp = false;
	public boolean dropHostnameWithoutDomain = false;
	public boolean dropPtrForPrivateIp = false;
	public boolean dropLocalDomain = false;

	/**
	 * Only trimming happens here. No address, request type or number is checked, so an empty
	 * upstream entry stays "" and a timeout or cache size keeps whatever value the caller set,
	 * zero included.
	 */
	public void sanitize() {
		upstreamDns1 = CommonUtil.toStr(upstreamDns1).trim();
		upstreamDns2 = CommonUtil.toStr(upstreamDns2).trim();
		upstreamDns3 = CommonUtil.toStr(upstreamDns3).trim();
		allowedRequestType = CommonUtil.toStr(allowedRequestType).trim();
		blockedRequestType = CommonUtil.toStr(blockedRequestType).trim();
	}
}
