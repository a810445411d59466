package nxd.cache;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of the query path: DNS queries, custom (text protocol and signal) queries, internal
 * cache refreshes, login redirections and queries from clients with no user.
 */
public class CacheFlusher
{
	/**
	 * Each counter is an AtomicLong, so threads can count without a lock.
	 */
	private static CacheFlusher instance = null;
	
	private AtomicLong queries = new AtomicLong();
	private AtomicLong customQueries = new AtomicLong();
	private AtomicLong internalQueries = new AtomicLong();
	private AtomicLong loginRedirects = new AtomicLong();
	private AtomicLong noUsers = new AtomicLong();
	
	private CacheFlusher()
	{
	}
	
	/**
	 * synchronized, so concurrent first calls still share one instance.
	 */
	public static synchronized CacheFlusher getInstance()
	{
		if (instance == null) {
			instance = new CacheFlusher();
		}
		
		return instance;
	}
	
	public void countQuery()
	{
		this.queries.incrementAndGet();
	}
	
	public void countCustomQuery()
	{
		this.customQueries.incrementAndGet();
	}
	
	public void countInternalQuery()
	{
		this.internalQueries.incrementAndGet();
	}
	
	public void countLoginRedirect()
	{
		this.loginRedirects.incrementAndGet();
	}
	
	public void countNoUser()
	{
		this.noUsers.incrementAndGet();
	}
}
