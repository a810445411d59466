/*
 * Sits between the listener threads, which call add, and the handler threads, which call
 * nextRequest. add runs the admission checks only on requests not marked internal, then offers
 * without blocking, so a full queue makes the listener drop the request rather than stall.
 */
package nxd.lookup;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import nxd.cache.DnsSetup;
import nxd.dictionary.AccessControl;
import nxd.dictionary.AllowedIpList;
import nxd.dictionary.BlockedIpList;
import nxd.dictionary.CounterFlusher;
import nxd.dictionary.DomainChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bounded queue between the listeners and the request handlers. Client requests are checked
 * against the access lists, the allowed/blocked request types and the attack domains on the way
 * in.
 */
public class QueryQueue
{
	private Logger logger = null;
	private BlockingQueue<Request> queue = null;
	private int capacity = 0;
	
	public QueryQueue(int capacity)
	{
		this.logger = LoggerFactory.getLogger(this.getClass());
		this.capacity = capacity;
		// ArrayBlockingQueue needs a capacity of at least 1, and the same capacity bounds
		// isAlmostFull.
		this.queue = new ArrayBlockingQueue<Request>(capacity);
	}
	
	public boolean add(Request req)
	{
		if (!req.isInternal && !this.isAdmitted(req)) {
			return false;
		}
		
		if (!this.queue.offer(req)) {
			this.logger.warn("QueryQueue.add, Queue full, dropping {} from {}.", req.domain, req.clientAddress);
			DomainChecker.getInstance().skipExistenceChecks();
			return false;
		}
		
		return true;
	}
	
	private boolean isAdmitted(Request req)
	{
		String ip = req.clientAddress;
		AccessControl acl = AccessControl.getInstance();
		
		// A client is refused when its address is outside either allow list or on either block
		// list. The type and attack-domain checks below run only for clients that pass this.
		if (!acl.isDnsAllowed(ip) || acl.isDnsBlocked(ip) 
				|| !AllowedIpList.getInstance().isAllowed(ip) || BlockedIpList.getInstance().isBlocked(ip)) {
			this.logger.debug("QueryQueue.add, Client not allowed, {}.", ip);
			return false;
		}
		
		DnsSetup setup = DnsSetup.getInstance();
		if (!setup.isRequestTypeAllowed(req.queryType)) {
			this.logger.debug("QueryQueue.add, Request type not allowed, {}, {}.", req.domain, req.queryType);
			return false;
		}
		
		if (setup.dropAttackRequestByDomain && CounterFlusher.getInstance().isAttackDomain(req.domain, req.queryType)) {
			this.logger.debug("QueryQueue.add, Attack domain dropped, {}, {}.", req.domain, req.queryType);
			return false;
		}
		
		return true;
	}
	
	public Request nextRequest()
	{
		try {
			// Waits at most one second and returns null on that timeout or on interrupt, so
			// callers must handle null.
			return this.queue.poll(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}
	
	public int size()
	{
		return this.queue.size();
	}
	
	// more than 90% full
	public boolean isAlmostFull()
	{
		// Integer form of size/capacity > 0.9: with capacity 1000, size 901 gives 9010 > 9000,
		// which is true, while size 900 gives 9000, which is false.
		return this.queue.size() * 10 > this.capacity * 9;
	}
}
