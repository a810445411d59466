/*
 * Keeps process-wide traffic counters and sets of distinct values for status reporting, through
 * one lazily created instance. recordRequest is the main feed: per request it updates the request
 * and block totals and adds keys to several HashMaps that serve as sets, whose sizes become the
 * distinct counts. Other record and count methods bump single counters, and many one-line methods
 * just delegate under a second name. reset clears most counters and sets, but leaves startTime,
 * the forward-error count and the last-load value alone. Almost every method synchronizes on the
 * instance, so counters and maps are only touched under its monitor.
 */
package app.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nxd.listener.UdpClient;
import nxd.lookup.Request;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RateLimiter {
	private static RateLimiter instance = null;
	private Logger logger = null;
	
	/**
	 * Set once in the constructor and never cleared by reset, so getUptime measures from when the
	 * instance was created.
	 */
	private int startTime  = 0;
	private int requestCount   = 0;	
	private int blockCount   = 0;	
	private int malwareCount = 0;
	/**
	 * Capped at 1000 by recordFwdError; reset leaves it alone, so only resetFwdError brings it
	 * back to zero.
	 */
	private int fwdErrCount  = 0;
	private int errorCount   = 0;
	private int bypassCount  = 0;
	private int reloadCount  = 0;

    /**
     * The Object-valued maps act as sets: every value put is null, only the keys count, and size()
     * gives the number of distinct entries.
     */
    private Map<String, Object> userMap = null;
    private Map<String, Object> clientIpMap = null;
    private Map<String, Object> relayedClientMap = null;
    private Map<String, Object> domainMap = null;
	/**
	 * Unlike the set-style maps, this one stores a real request count for each operator name.
	 */
	private Map<String, Integer> opReqCounts = null;
	
	private Map<String, Object> tokenNameMap = null;

	private Map<String, Object> relayAgentMap = null;
	
	private Map<String, Object> opMap = null;
	private int domainTestCount = 0;
	private int opTestCount = 0;
	
	/**
	 * Holds whatever setLastLoad last received; reset does not clear it.
	 */
	private int lastLoadCount = 0;

	private int appLogCount = 0;
	private int proxyLogCount = 0;
	private int kxQueryCount = 0;
	
	private RateLimiter() {
		logger     = LoggerFactory.getLogger(getClass());
		startTime  = DateUtil.currentTime();	
		userMap    = new HashMap<String, Object>();
		clientIpMap    = new HashMap<String, Object>();
		relayedClientMap    = new HashMap<String, Object>();
		domainMap  = new HashMap<String, Object>();
		opReqCounts  = new HashMap<String, Integer>();
		opMap  = new HashMap<String, Object>();
		tokenNameMap  = new HashMap<String, Object>();
		relayAgentMap  = new HashMap<String, Object>();
	}
	
	/**
	 * Creates the single instance on its first call; every later call returns that same object.
	 */
	public static RateLimiter getInstance() {
		if (instance == null)
			instance = new RateLimiter();
		
		return instance;
	}
	
	/**
	 * Zeroes the counters and empties every map, except startTime, fwdErrCount and lastLoadCount.
	 */
	public synchronized void reset() {
		requestCount = 0;
		blockCount = 0;
		malwareCount = 0;
		errorCount = 0;
		bypassCount = 0;
		reloadCount = 0;
		userMap.clear();
		clientIpMap.clear();
		relayedClientMap.clear();
		domainMap.clear();
		opReqCounts.clear();
		opMap.clear();
		tokenNameMap.clear();
		relayAgentMap.clear();
		domainTestCount = 0;
		opTestCount = 0;
		appLogCount = 0;
		proxyLogCount = 0;
		kxQueryCount = 0;
	}
	
	/**
	 * Every call adds one to requestCount, and a blocked request also adds one to blockCount.
	 * Domains and client addresses are map keys, so a domain seen twice still counts once.
	 */
	public synchronized void recordRequest(Request request) {
		++requestCount;
				
        if (request.blocked)
        	++blockCount;
        
        domainMap.put(request.domain, null);
        
        String userKey = request.getUserKey();
        if (userKey.equals(request.clientAddress) == false)
        	userMap.put(userKey, null);
        
        clientIpMap.put(request.clientAddress, null);
        
        // The key joins the category name and the relay IP, so one relay IP seen under two
        // categories counts twice.
        if (request.isRelayed()) {
        	relayedClientMap.put(request.category.name + "_" + request.relayIp, null);
        }
        
        if (request.category != null && CommonUtil.isNotEmpty(request.category.name))
        	opMap.put(request.category.name, null);
        
        String tokenName = request.getSignalKey();
        if (CommonUtil.isNotEmpty(tokenName))
        	tokenNameMap.put(tokenName, null);
        
        // Relay requests also pass the client address to recordDomainTest. Java monitors are
        // reentrant, so calling this synchronized method from inside one is allowed.
        if (request.isRelay)
        	recordDomainTest(request.clientAddress);
	}
	
	public void record(Request request) { recordRequest(request); }

	/**
	 * Each address is stored once; repeat calls return early. So on a slave node the UdpClient
	 * update happens at most once per address until reset clears the map.
	 */
	public synchronized void recordDomainTest(String address) {
		if (relayAgentMap.containsKey(address) == true)
			return;
		
		relayAgentMap.put(address, null);
		
		if (AppConfig.getInstance().slaveFlag == true)
			UdpClient.getInstance().updateSwgDaily(address);
	}
	
	/**
	 * Malware, error and bypass records each add to blockCount as well. Since the last reset,
	 * blockCount therefore equals the blocked requests plus these three counts.
	 */
	public synchronized void recordMalware() {
		++blockCount;
		++malwareCount;
	}
	
	public synchronized void recordError() {
		++blockCount;
		++errorCount;
	}
	
	public synchronized void recordBypass() {
		++blockCount;
		++bypassCount;
	}
	public synchronized void recordReload() {
		++reloadCount;
	}
	
	public synchronized int getRequestCount() {
		return requestCount;
	}
	
	public synchronized int getBlockCount() {
		return blockCount;
	}
	
	public synchronized int getUserCount() {
		return userMap.size();
	}
	
	public synchronized int getClientIpCount() {
		return clientIpMap.size();
	}
	
	/**
	 * Returns the number of distinct category/relay-IP keys collected from relayed requests.
	 */
	public synchronized int getPageCount() {
		return relayedClientMap.size();
	}

	public synchronized int getDomainCount() {
		return domainMap.size();
	}

	public synchronized int getTokenNameCount() {
		return tokenNameMap.size();
	}

	/**
	 * Counts distinct addresses passed to recordDomainTest; this is separate from domainTestCount,
	 * which counts every call to recordDomainTestCount.
	 */
	public synchronized int getTestedDomainCount() {
		return relayAgentMap.size();
	}
	
	/**
	 * The result is in whatever unit DateUtil.currentTime returns, measured from construction.
	 */
	public synchronized int getUptime() {
		return DateUtil.currentTime() - startTime;
	}
	
	public synchronized int getMalwareCount() {
		return malwareCount;
	}
	
	public synchronized int getErrorCount() {
		return errorCount;
	}
	
	public synchronized int getBypassCount() {
		return bypassCount;
	}
	
	public synchronized int getReloadCount() {
		return reloadCount;
	}
	
	/**
	 * Saturates: after 1000 calls the count stays at 1000 until resetFwdError is called.
	 */
	public synchronized void recordFwdError() {
		if (fwdErrCount >= 1000)
			return;

		++fwdErrCount;
	}
	
	public synchronized void resetFwdError() {
		fwdErrCount = 0;
	}
	
	public synchronized int getFwdErrCount() {
		return fwdErrCount;
	}

	public int getForwardErrorCount() { return getFwdErrCount(); }
	public void countError() { recordError(); }
	/**
	 * A response zeroes the forward-error count, so the count shows errors since the last
	 * response.
	 */
	public void countResponse() { resetFwdError(); }
	
	/**
	 * The first call for an operator stores 1, and each later call adds 1 to the stored value.
	 */
	public synchronized void countOperatorRequest(String operator) {
		Integer cnt = opReqCounts.get(operator);
		if (cnt == null)
			opReqCounts.put(operator, 1);
		else
			opReqCounts.put(operator, cnt + 1);
	}
	
	/**
	 * Overwrites any existing count with 0.
	 */
	public synchronized void initOperatorCount(String operator) {
		opReqCounts.put(operator, 0);
	}
	
	/**
	 * An operator that was never counted reads as 0, the same as one that was just initialized.
	 */
	public synchronized int getOperatorRequestCount(String operator) {
		Integer cnt = opReqCounts.get(operator);
		if (cnt == null)
			return 0;
		
		return cnt;
	}
	
	public int getCounter(String operator) { return getOperatorRequestCount(operator); }
	public void resetCounter(String operator) { initOperatorCount(operator); }

	/**
	 * Logs one line per operator, in HashMap iteration order, which has no set sequence.
	 */
	public synchronized void printOperatorRequestCounts() {
		Iterator<Map.Entry<String, Integer>> i = opReqCounts.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, Integer> e = i.next();
			
			logger.info("NxStats.printOpReqCnt, Operator request count : {} = {}.", e.getKey(), e.getValue());
		}
	}

	public synchronized int getOpCount() {
		return opMap.size();
	}
	
	public synchronized void recordDomainTestCount() {
		++domainTestCount;
	}
	
	public synchronized int getDomainTestCount() {
		return domainTestCount;
	}

	public void countDisplay() { recordDomainTestCount(); }
	public int displayCount() { return getDomainTestCount(); }
	
	public synchronized void recordOpTest() {
		++opTestCount;
	}
	
	public synchronized int getOpTestCount() {
		return opTestCount;
	}

	public void countLockCheck() { recordOpTest(); }
	public int lockCheckCount() { return getOpTestCount(); }

	public synchronized void countAppLog() {
		++appLogCount;
	}

	public synchronized void countProxyLog() {
		++proxyLogCount;
	}

	public synchronized void countKxQuery() {
		++kxQueryCount;
	}

	/**
	 * The "KX" queries are the DoH users' queries (RequestHandler.findRemoteUser).
	 */
	public synchronized int getDhCount() {
		return kxQueryCount;
	}

	/**
	 * Nothing in this program counts logins or sets a user type, so the report sends 0 for both.
	 */
	public int getLoginCount() {
		return 0;
	}

	public int getUserType() {
		return 0;
	}
	
	public synchronized int getStartTime() {
		return startTime;
	}
	
	public synchronized void setLastLoad(int lastLoadCount) {
		this.lastLoadCount = lastLoadCount;
	}
	
	public synchronized int getLastLoad() {
		return lastLoadCount;
	}

	public void setUpdateTime(int lastLoadCount) { setLastLoad(lastLoadCount); }
	
	@Override
	public synchronized String toString() {
		// The synchronized getters called here re-enter the monitor this method already holds. Not
		// every counter appears; errorCount, bypassCount and reloadCount, for example, are left
		// out.
		return String.format("reqCnt = %s, blockCnt = %s, domainCnt = %s, userCnt = %s, tokenNameCnt = %s, cltIpCnt = %s, opCnt = %s, malwareCnt = %s, fwdErrCnt = %s, domainTestCnt = %s, appLogCnt = %s, proxyLogCnt = %s, kxCnt = %s, startTime = %s, uptime = %s, lastLoad = %s",
				requestCount,
				blockCount,
				domainMap.size(),
				userMap.size(),
				tokenNameMap.size(),
				clientIpMap.size(),
				opMap.size(),
				getMalwareCount(),
				getFwdErrCount(),
				getDomainTestCount(),
				appLogCount,
				proxyLogCount,
				kxQueryCount,
				getStartTime(),
				getUptime(),
				getLastLoad());
	}
}
