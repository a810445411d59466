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
		// Minutes to seconds, e.g. 30 gives 1800; until set, ttlSeconds is 0 and any entry older
		// than the current second expires.
		ttlSeconds = ttlMinutes * 60;
	}//////////////////
	
	
	private void put(String ip, String uname) {
		entries.put(ip, new UniqIp(ip, uname));
	}//////////////
	
	
	public int addOrRefresh(String src, String uname) {
		UniqIp ip0 = entries.get(src);
		// A changed user name on the same IP creates a new entry and counts as new, not a refresh.
		if (ip0 == null || ip0.expired ||  !ip0.uname.equals(uname)) {
			put(src, uname);
			return RESULT_NEW;
		}else {
			ip0.uname = uname;
			ip0.timestamp = DateUtil.nowSeconds();
		}		
		return RESULT_EXISTING;
	}/////////////////////
	
	
	public void clear() {
		entries.clear();
	}/////////////////////
	
	
	public String getUname(String src, boolean refresh) {
		UniqIp ip0 = entries.get(src);
		if (ip0 == null || ip0.expired ) {
			return null;
		}else {
			if (refresh) {
				ip0.timestamp = DateUtil.nowSeconds();
			}
			return ip0.uname;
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
		for(UniqIp ip0 : entries.values()) {
			if (ip0 == null) continue;
			ip0.print();
		}
	}///////////////////////
	
	
	/**
	 * expire an entry
	 * @param src
	 */
	public String expireEntry(String src) {
		UniqIp ip0 = entries.get(src);
		if ( ip0 == null || ip0.expired ) {
			return null;
		}else {
			ip0.expired = true;
			return ip0.uname;
		}
	}////////////////////////
	

	/**
	 * if entries have expired target, expire their names in UserDic 
	 * @param userDic
	 */
	public void expireOld(UserDictionary userDic) {
		AppConfig config = AppConfig.getInstance();
		for (UniqIp ip0 : entries.values()) {
			if (ip0 == null || ip0.expired ) continue; // continue if already expired 
			// Expired when last seen more than ttlSeconds ago, e.g. ttl 1800 and timestamp 1000
			// expires once now exceeds 2800.
			if (ip0.timestamp < DateUtil.nowSeconds() - ttlSeconds) {
				ip0.expired = true;
				
				/* if not in preservation mode, delete names in SQL table  */
				if (!config.preservationMode) {
					userDic.deleteIpSessionFromDb(ip0.ip);
				}
			}
		}		
	}/////////////////////		
	
}
