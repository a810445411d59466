package nxd.dictionary;

import nxd.util.DateUtil;

/**
 * Entry of unique IP object used as dictionary value 
 */
class UniqIp {
	
	/* member variables */
	public String ip = null;
	/**
	 * ip and uname are the entry's identity; timestamp is in seconds and refreshed on reuse.
	 */
	public String uname = null;
	public int timestamp = 0;
	/**
	 * Once true, lookups treat the entry as absent until addOrRefresh replaces it.
	 */
	public boolean expired = false; 
		
	
	/* constructor */
	public UniqIp(String ip, String uname){
		this.ip = ip;
		this.uname = uname;
		this.timestamp = DateUtil.nowSeconds();		
	}/////////// 	

	
	
	/**
	 * print for console test 
	 */
	public void print() {
		 System.out.printf("%s, %s, %s, %s\n", ip, uname, timestamp, expired);
	}/////////////////
	
	
	
	@Override
	public String toString() {
	    return "UniqIp{" +
	            "ip=" + ip +
	            ", uname=" + uname +
	            ", timestamp=" + timestamp +
	            ", isExpired=" + expired +
	            '}';
	}////////////////////

	
}
