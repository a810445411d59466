/*
 * Tracks, for each slave IP, how many connections are open and when the slave was last seen going
 * down, for the master node's slave management. The constructor seeds a down time for every
 * configured slave IP, so each one starts as down until it connects. Connection counts rise and
 * fall through incSlaveConnCnt and decSlaveConnCnt, and a new down time is recorded when a count
 * falls to zero. isSlaveOn trusts a non-zero count and clears the down time; at zero it falls back
 * to the cluster_monitor table. Every method except the constructor and getInstance locks the
 * instance.
 */
package nxd.dictionary;

import java.util.HashMap;
import java.util.Map;

import app.core.AppConfig;
import app.core.DbPool;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Slave node connection dictionary.
 * This dictionary class belongs to master node.
 * It has functions of slave node management.
 *
 */
public class SlaveDic {
	
	/* members */
	private static SlaveDic instance = null;
	private Logger log = null;
	private AppConfig config = null;
	
	/* 
	 * variables 
	 * number of connections from slave node 
	 */
	private Map<String, Integer> connCnt = null;
	
	// down time per slave ip
	private Map<String, String> downTimes = null;

	
	/* constructor */
	private SlaveDic() {
		log = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
		connCnt = new HashMap<>();
		downTimes = new HashMap<>();
		// make 'down' state after initialization
		for (String ip : config.slaveIpArray) {
			// Runs inside the constructor, before any connection is counted, so getDownTime has a
			// value for each configured IP from the start.
			refreshDownTime(ip);
		}
	}/////////////


	/* singleton */
	public static SlaveDic getInstance() {		
		if (instance == null) {
			instance = new SlaveDic();
		}		
		return instance;
	}//////////////////	
	
	
	synchronized public String getDownTime(String slaveIp) {
		return CommonUtil.toStr(downTimes.get(slaveIp));
	}///////////////////
	
	synchronized private String refreshDownTime(String slaveIp) {
		// Only month, day, hour and minute are stored, so down times taken in the same minute are
		// equal.
		String downTime = DateUtil.formatNow("MM-dd HH:mm");
		downTimes.put(slaveIp, downTime);
		return downTime;
	}///////////////////
	
	
	/**
	 * increase connection count
	 * @param ip
	 */
	synchronized public void incSlaveConnCnt(String ip) {
		Integer cnt = connCnt.get(ip);
		if (cnt == null) {
			cnt = 1;
		}else {
			cnt += 1;
		}
		log.info("SlaveDic.incSlaveConnCnt, ip = {}, cnt = {}", ip, cnt);
		connCnt.put(ip, cnt);
	}/////////////////////
	
	
	/**
	 * 
	 * @param ip
	 */
	synchronized public void decSlaveConnCnt(String ip) {
		Integer cnt = connCnt.get(ip);
		// An IP never counted is treated as zero, and a count already at zero stays there, so an
		// unmatched decrement never goes negative.
		if (cnt == null) cnt = 0;
		/* don't let less than 0 */ 
		if (cnt > 0) cnt -= 1;
		
		log.info("SlaveDic.decSlaveConnCnt, ip = {}, cnt = {}", ip, cnt);
		connCnt.put(ip, cnt);
		/* reset uptime */		
		if (cnt == 0 && CommonUtil.isEmpty(getDownTime(ip))) {
			// A new down time is set only when the count is zero and no down time is currently
			// held, so repeated decrements at zero keep the first time.
			String downTime = refreshDownTime(ip);
			log.info("SlaveDic.decSlaveConnCnt, New downTime for {},, dtime = {}.", ip, downTime);		
		}		
	}//////////////////
	
	
	/**
	 * 
	 * @param ip
	 */
	private boolean isSlaveOnByDb(String ip) {
		String sql = "select count(*) from cluster_monitor where node_ip = ? and atime >= ?"; 
		try(DbConnection dbc = DbPool.getInstance().connectConfig()){
			int recCnt = dbc.queryIntParams(sql, new Object[]{
					ip, DateUtil.formatNowOffset("yyyyMMddHHmm",  -60)	// last 60 secs
			});
			if (recCnt > 0) return true;
		}
		log.info("SlaveDic.isSlaveOnByDb, No contact from {} within the last 60 seconds", ip);
		return false;
	}/////////////
	
	

	/**
	 * 
	 * @param ip
	 * @return
	 */
	synchronized public boolean isSlaveOn(String ip) {
		int cnt = CommonUtil.toInt(connCnt.get(ip));
		log.info("SlaveDic.isSlaveOn, ip = {}, cnt = {}", ip, cnt);
		if (cnt == 0) {
			// With no open connections, the slave still counts as on if it wrote a cluster_monitor
			// row recently.
			return isSlaveOnByDb(ip);
		}else {
			// A live connection clears the down time, so the next drop to zero records a new one
			// in decSlaveConnCnt.
			downTimes.put(ip, null);
			return true;
		}		
	}////////////////////
	
	
	
	/**
	 * print for console test 
	 */
	synchronized public void printConnCntMap() {
		this.log.info("SlaveDic.printConnCntMap, connCntMap.size() = " + connCnt.size());
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Integer> entry : connCnt.entrySet()) {
			String key = entry.getKey();
			Integer cnt = entry.getValue();
			sb.append(String.format("\n\t\t\t\tkey = ;%s;, val = ;%s;", key, cnt));
		}		
		this.log.info("SlaveDic.printConnCntMap, entries :" + sb.toString());
	}////////////////
	
	
}
