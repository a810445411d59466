/*
 * Holds one cached DNS answer for a domain and query type, keyed by buildKey, with its answer,
 * authority and additional record arrays and timestamps taken from DateUtil.now(). The constructor
 * and update both reset the timestamps and firstTtl from the answers. decrementTtl ages every
 * record by the time since lastUpdate, replacing each with a copy that carries the lower TTL, and
 * sets the expired flag when an answer or additional record has run out. update clears that flag
 * again, so a refreshed entry stays live until a later ageing pass finds a spent record.
 */
package nxd.cache;

import java.io.Serializable;

import nxd.util.DateUtil;

import org.xbill.DNS.Record;

public class CachedResponse
implements Serializable
{
	private static final long serialVersionUID = 1688338366825769719L;
	
	public String domain = "";
	public int queryType = 0;
	public boolean authoritative = false;
	/**
	 * createTime is set once; lastUpdate moves on every update and every decrementTtl call;
	 * startTime moves only in the constructor and update, so it marks when the records were last
	 * fresh.
	 */
	public int createTime = 0;
	public int lastUpdate = 0;
	public int startTime = 0;
	public Record[] answers = null;
	public Record[] authorities = null;
	public Record[] additionals = null;
	
	public String cacheKey = "";
	/**
	 * Private so that it changes only through markExpired, clearExpired and decrementTtl.
	 */
	private boolean expired = false;
	public int hitCount = 0;
	public int negativeRcode = 0;
	public int firstTtl = 0;
	
	public CachedResponse(String domain, int queryType, Record[] answers, Record[] authorities, Record[] additionals, boolean authoritative)
	{
		this.domain = domain;
		this.queryType = queryType;
		this.authoritative = authoritative;
		this.answers = answers;
		this.authorities = authorities;
		this.additionals = additionals;
		
		this.cacheKey = CachedResponse.buildKey(this.domain, this.queryType);
		this.createTime = DateUtil.now();
		this.lastUpdate = this.createTime;
		this.startTime = this.createTime;
		this.firstTtl = ResponseUtil.getFirstTtl(this.answers);
	}
	
	/**
	 * Joins domain and type with an underscore, so ("example.com", 28) gives "example.com_28"; the
	 * same pair always yields the same key.
	 */
	public static String buildKey(String domain, int queryType)
	{
		return domain + "_" + queryType;
	}
	
	/**
	 * Replaces all three record arrays, while createTime keeps its first value; lastUpdate and
	 * startTime both move to now, so the next decrementTtl counts elapsed time from this refresh.
	 */
	public void update(Record[] answers, Record[] authorities, Record[] additionals, boolean authoritative)
	{
		this.authoritative = authoritative;
		this.answers = answers;
		this.authorities = authorities;
		this.additionals = additionals;
		this.lastUpdate = DateUtil.now();
		this.startTime = this.lastUpdate;
		
		this.firstTtl = ResponseUtil.getFirstTtl(this.answers);
		// The new records have not been aged yet, so a flag left over from the old records is
		// cleared.
		this.clearExpired();
	}
	
	public void markExpired()
	{
		this.expired = true;
	}
	
	public void clearExpired()
	{
		this.expired = false;
	}
	
	public boolean isExpired()
	{
		return this.expired;
	}
	
	/**
	 * Ages each record by now minus lastUpdate. Example: lastUpdate 100, now 130, an answer with
	 * TTL 20 has 20 <= 30, so it counts as spent and becomes TTL 0; one with TTL 300 becomes 270.
	 * With minTtl > 0 no time is subtracted: records below minTtl are only raised to it, and none
	 * count as spent.
	 */
	public void decrementTtl(int minTtl)
	{
		int cnt = 0;
		int now = DateUtil.now();
				
		if (this.answers != null) {
			for (int i = 0; i < this.answers.length; i++) {
				if (minTtl > 0) {
					this.answers[i] = withMinTtl(this.answers[i], minTtl);
				} else {
					// The test is <=, so a record whose TTL exactly equals the elapsed time
					// already counts as spent.
					if (this.answers[i].getTTL() <= now - this.lastUpdate) {
						cnt++;
					}
					this.answers[i] = withTtl(this.answers[i], this.answers[i].getTTL() - (now - this.lastUpdate));
				}
			}
		}
		
		// authority records are aged too but do not mark the response as expired
		if (this.authorities != null) {
			for (int i = 0; i < this.authorities.length; i++) {
				if (minTtl > 0) {
					this.authorities[i] = withMinTtl(this.authorities[i], minTtl);
				} else {
					this.authorities[i] = withTtl(this.authorities[i], this.authorities[i].getTTL() - (now - this.lastUpdate));
				}
			}
		}
		
		if (this.additionals != null) {
			for (int i = 0; i < this.additionals.length; i++) {
				if (minTtl > 0) {
					this.additionals[i] = withMinTtl(this.additionals[i], minTtl);
				} else {
					if (this.additionals[i].getTTL() <= now - this.lastUpdate) {
						cnt++;
					}
					this.additionals[i] = withTtl(this.additionals[i], this.additionals[i].getTTL() - (now - this.lastUpdate));
				}	
			}
		}
		
		// Moving lastUpdate to now makes the next call subtract only the time since this call, so
		// elapsed time is never subtracted twice.
		this.lastUpdate = now;
		
		// A single spent answer or additional record is enough to flag the whole response.
		if (cnt > 0) {
			this.markExpired();
		}
	}
	
	// dnsjava records are immutable here: a copy with the new TTL (never below 0)
	private static Record withTtl(Record r, long ttl)
	{
		// Rebuilds the record from name, type, class and canonical wire-format rdata, so the copy
		// differs from r only in its TTL.
		return Record.newRecord(r.getName(), r.getType(), r.getDClass(), Math.max(ttl, 0), r.rdataToWireCanonical());
	}
	
	private static Record withMinTtl(Record r, int minTtl)
	{
		// Returns r itself when its TTL is already at least minTtl, so only short-lived records
		// are copied; with minTtl 60, TTL 30 becomes 60 and TTL 120 is kept as is.
		return (r.getTTL() < minTtl) ? withTtl(r, minTtl) : r;
	}
	
	@Override
	public String toString()
	{
		// elapsedTime is counted from startTime, that is from the constructor or the last update,
		// and not from the last ageing pass.
		return String.format("Response : domain = %s, queryType = %s, ctime = %s, mtime = %s, "
				+ "isExpired = %s, elapsedTime = %s, hitCnt = %s, negativeRcode = %s, firstTtl = %s", 
				this.domain, this.queryType, this.createTime, this.lastUpdate, this.expired, 
				DateUtil.now() - this.startTime, this.hitCount, this.negativeRcode, this.firstTtl);
	}
	
	public String describe()
	{
		// Formats both times as yyyyMMddHHmmss text and, unlike toString, leaves out the expired
		// flag.
		String ctime = DateUtil.format("yyyyMMddHHmmss", DateUtil.toDate(this.createTime));
		String mtime = DateUtil.format("yyyyMMddHHmmss", DateUtil.toDate(this.lastUpdate));
		
		return String.format("domain = %s, queryType = %s, ctime = %s, "
				+ "mtime = %s, elapsedTime = %s, hitCnt = %s, negativeRcode = %s, firstTtl = %s", 
				this.domain, this.queryType, ctime, mtime, DateUtil.now() - this.startTime, this.hitCount, this.negativeRcode, this.firstTtl);
	}
}
