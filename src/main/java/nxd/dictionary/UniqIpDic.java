/*
 * Maps each source IP to the user name last seen on it, with a last-seen time in seconds and an
 * expired flag. addOrRefresh replaces the entry when it is missing, expired or holds a different
 * name, and otherwise only refreshes its time. Lookups and expireEntry ignore expired entries,
 * which stay in the map until clear. expireOld marks stale entries expired and, outside
 * preservation mode, has the UserDictionary delete the IP's session rows; it reads the ttl set by
 * setTtlMinutes, which is zero until set.
 */
package nxd.dictionary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.AppConfig;
import nxd.util.DateUtil;

/**
 * Unique IP container 
 * 
 */
class UniqIpDic {
	
	/* members */
	private Map<String, UniqIp> entries = null;
	
	/* variables */ 
	private int ttlSeconds = 0;
	
	
	public static final int RESULT_NEW = 1;
	public static final int RESULT_EXISTING = 2;

	
	public UniqIpDic() {
		entries = new ConcurrentHashMap<>();
	}/////////////
	
	
	public void setTtlMinutes(int ttlMinutes) {
		ttlSeconds = ttlMinutes * 60;
	}//////////////////
	
	
	private void put(String ip, String uname) {
		entries.put(ip, new UniqIp(ip, uname));
	}//////////////
	
	
	public int addOrRefresh(String src, String uname) {
		UniqIp entry = entries.get(src);
		// A name change counts as a new login: the entry is rebuilt and RESULT_NEW is returned
		// instead of refreshing.
		if (entry == null || entry.expired ||  !entry.uname.equals(uname)) {
			put(src, uname);
			return RESULT_NEW;
		}else {
			entry.uname = uname;
			entry.timestamp = DateUtil.nowSeconds();
		}		
		return RESULT_EXISTING;
	}/////////////////////
	
	
	public void clear() {
		entries.clear();
	}/////////////////////
	
	
	public String getUname(String src, boolean refresh) {
		UniqIp entry = entries.get(src);
		if (entry == null || entry.expired ) {
			return null;
		}else {
			if (refresh) {
				entry.timestamp = DateUtil.nowSeconds();
			}
			return entry.uname;
		}
	}/////////////////
	
	
	public String getUnameAndRefresh(String src) {
		return getUname(src, true);
	}/////////////////
	
	
	/**
	 * print for console test 
	 */
	public void print() {
		System.out.println("[UniqIpDic]");
		for(UniqIp entry : entries.values()) {
			if (entry == null) continue;
			entry.print();
		}
	}///////////////////////
	
	
	/**
	 * expire an entry
	 * @param src
	 */
	public String expireEntry(String src) {
		UniqIp entry = entries.get(src);
		if ( entry == null || entry.expired ) {
			return null;
		}else {
			entry.expired = true;
			return entry.uname;
		}
	}////////////////////////
	

	/**
	 * if entries have expired target, expire their names in UserDic 
	 * @param userDic
	 */
	public void expireOld(UserDictionary userDic) {
		AppConfig config = AppConfig.getInstance();
		for (UniqIp entry : entries.values()) {
			if (entry == null || entry.expired ) continue; // continue if already expired 
			// With a 30-minute ttl (1800 s), an entry stamped at 1000 is expired at now 2900,
			// because 1000 < 2900 - 1800 = 1100.
			if (entry.timestamp < DateUtil.nowSeconds() - ttlSeconds) {
				entry.expired = true;
				
				/* if not in preservation mode, delete names in SQL table  */
				if (!config.preservationMode) {
					userDic.deleteIpSessionFromDb(entry.ip);
				}
			}
		}		
	}/////////////////////		
	
}
