/*
 * Caches upstream DNS answers per name and query type, with a separate store for NXDOMAIN and
 * SERVFAIL answers, and replays them as replies built on the asking query. Positive entries enter
 * through add(), which also marks them for the persistent table; the thread's load() fills memory
 * from that table once and save() writes the marked keys back every minute. expire() ages live
 * entries and queues a re-resolution, on the queue given by setQueue(), for each one that was read
 * and has just expired; cleanup() later drops whatever stayed expired.
 */
package nxd.cache;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.core.DbPool;
import app.core.RateLimiter;
import nxd.dictionary.RedirectionDic;
import nxd.lookup.QueryQueue;
import nxd.lookup.Request;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * The response cache: upstream answers in memory (kept in pstcache.persistent_cache when
 * use_persistent_cache is set) and NXDOMAIN/SERVFAIL answers in the negative cache. TTLs are aged
 * by expire() every minute; an expired entry that was asked for is refreshed by an internal
 * request on the query queue. The thread loads the persistent cache and writes changes every
 * minute.
 */
public class ConnectionCache extends Thread
{
	private static ConnectionCache instance = null;
	
	private Logger logger = null;
	private DnsSetup setup = null;
	private QueryQueue queue = null;
	
	/**
	 * Keyed by CachedResponse.buildKey(name, type); add() limits it to resp_cache_size entries.
	 */
	private Map<String, CachedResponse> responses = new ConcurrentHashMap<String, CachedResponse>();
	private Map<String, CachedResponse> negatives = new ConcurrentHashMap<String, CachedResponse>();
	/**
	 * Holds the keys added or updated since the last save(); it is filled only when the persistent
	 * cache is on.
	 */
	private Set<String> unsaved = ConcurrentHashMap.newKeySet();
	private Map<String, Integer> ipCounts = new ConcurrentHashMap<String, Integer>();
	
	private ConnectionCache()
	{
		this.setName("ConnectionCache");
		// As a daemon, the endless save loop does not keep the JVM from exiting.
		this.setDaemon(true);
		this.logger = LoggerFactory.getLogger(this.getClass());
		this.setup = DnsSetup.getInstance();
	}
	
	public static synchronized ConnectionCache getInstance()
	{
		if (instance == null) {
			instance = new ConnectionCache();
		}
		
		return instance;
	}
	
	public void setQueue(QueryQueue queue)
	{
		this.queue = queue;
	}
	
	public static boolean isCacheable(int qtype)
	{
		// Only these eight record types count as cacheable; every other type, such as SOA or ANY,
		// gives false.
		switch (qtype) {
			case Type.A: case Type.AAAA: case Type.CNAME: case Type.MX:
			case Type.NS: case Type.PTR: case Type.SRV: case Type.TXT:
				return true;
			default:
				return false;
		}
	}
	
	private static Record[] records(Message msg, int section)
	{
		List<Record> list = new ArrayList<Record>();
		for (Record r : msg.getSection(section)) {
			// OPT is the EDNS pseudo-record of a single exchange, so it is left out of what is
			// stored and replayed.
			if (r.getType() != Type.OPT) list.add(r);
		}
		return list.toArray(new Record[0]);
	}
	
	public void add(String qname, Message msg)
	{
		int qtype = msg.getQuestion().getType();
		String key = CachedResponse.buildKey(qname, qtype);
		boolean aa = msg.getHeader().getFlag(Flags.AA);
		
		// An existing entry is refreshed even when the cache is full, because only a new key needs
		// room. Once the map holds resp_cache_size entries, a new answer is dropped and is never
		// marked unsaved.
		CachedResponse resp = this.responses.get(key);
		if (resp != null) {
			resp.update(records(msg, Section.ANSWER), records(msg, Section.AUTHORITY), records(msg, Section.ADDITIONAL), aa);
		} else if (this.responses.size() < this.setup.respCacheSize) {
			resp = new CachedResponse(qname, qtype, records(msg, Section.ANSWER), 
					records(msg, Section.AUTHORITY), records(msg, Section.ADDITIONAL), aa);
			this.responses.put(key, resp);
		} else {
			return;
		}
		
		// raise the TTLs below min_cache_ttl, or mark a zero TTL answer expired
		resp.decrementTtl(this.setup.minCacheTtl);
		
		if (this.setup.usePersistentCache) {
			this.unsaved.add(key);
		}
	}
	
	public void cacheAnswer(String qname, Message msg)
	{
		this.add(qname, msg);
	}
	
	public void addNegative(String qname, Message msg)
	{
		// Negative entries are capped at resp_cache_size too, but they are counted apart from
		// positive ones, so each map can reach that size. With the negative cache off, nothing is
		// stored.
		if (!this.setup.useNegativeCache || this.negatives.size() >= this.setup.respCacheSize) {
			return;
		}
		
		int qtype = msg.getQuestion().getType();
		// Only the authority records are kept, and their TTL governs expiry in
		// isNegativeExpired(); the answer and additional sections are stored empty. A later
		// negative answer for the same key replaces this entry.
		CachedResponse resp = new CachedResponse(qname, qtype, new Record[0], records(msg, Section.AUTHORITY), 
				new Record[0], msg.getHeader().getFlag(Flags.AA));
		resp.negativeRcode = msg.getRcode();
		this.negatives.put(resp.cacheKey, resp);
	}
	
	public void cacheNxDomain(String qname, Message msg)
	{
		this.addNegative(qname, msg);
	}
	
	// a negative answer lives for the SOA TTL, at least min_cache_ttl
	private boolean isNegativeExpired(CachedResponse resp)
	{
		int ttl = Math.max(ResponseUtil.getFirstTtl(resp.authorities), this.setup.minCacheTtl);
		// Example: if ResponseUtil.getFirstTtl gives 30 and min_cache_ttl is 60, the entry stays
		// usable until 60 units of DateUtil.now() have passed since createTime; a TTL of 300 keeps
		// it for 300.
		return DateUtil.now() - resp.createTime >= ttl;
	}
	
	public boolean hasRecord(String domain, int type)
	{
		CachedResponse resp = this.responses.get(CachedResponse.buildKey(domain, type));
		// An expired entry, or one with no answer records, counts as absent.
		return resp != null && !resp.isExpired() && resp.answers.length > 0;
	}
	
	public Message getCachedResponse(Request req)
	{
		Record q = req.dnsMessage.getQuestion();
		// The name is lowercased and written without its trailing dot, so queries that differ only
		// in case share one entry.
		String key = CachedResponse.buildKey(q.getName().toString(true).toLowerCase(), q.getType());
		
		CachedResponse resp = this.responses.get(key);
		// A live positive entry wins. The negative store is consulted only when the positive entry
		// is missing or expired, and null means neither store has a live answer.
		if (resp == null || resp.isExpired()) {
			resp = this.negatives.get(key);
			if (resp == null || this.isNegativeExpired(resp)) {
				return null;
			}
		}
		// Counting the read lets expire() re-resolve this entry when it runs out.
		resp.hitCount++;
		
		Message msg = DnsMessageUtil.newReply(req);
		// For a negative entry, this replays the stored NXDOMAIN or SERVFAIL code.
		msg.getHeader().setRcode(resp.negativeRcode);
		if (resp.authoritative) {
			msg.getHeader().setFlag(Flags.AA);
		}
		for (Record r : resp.answers) msg.addRecord(r, Section.ANSWER);
		for (Record r : resp.authorities) msg.addRecord(r, Section.AUTHORITY);
		for (Record r : resp.additionals) msg.addRecord(r, Section.ADDITIONAL);
		
		return msg;
	}
	
	/**
	 * A CNAME from the queried name to target, followed by target's records (from the cache or the
	 * upstream servers). Null when target has none.
	 */
	public Message createRedirectResponse(Request req, String name, String target)
	{
		Record q = req.dnsMessage.getQuestion();
		try {
			Record[] records = null;
			// The target's records come from a live cache entry if there is one. Otherwise the
			// target is resolved upstream with the query's type, and a reply that has records is
			// cached under the target.
			CachedResponse resp = this.responses.get(CachedResponse.buildKey(target, q.getType()));
			if (resp != null && !resp.isExpired()) {
				records = resp.answers;
			} else {
				Message res = ResolverFactory.getInstance().createResolver().send(DnsMessageUtil.newQuery(target, q.getType()));
				if (ResponseUtil.hasRecords(res)) {
					this.add(target, res);
					records = records(res, Section.ANSWER);
				}
			}
			if (records == null || records.length == 0) {
				return null;
			}
			
			Message msg = DnsMessageUtil.newReply(req);
			// The synthesized CNAME has a fixed TTL of 60 seconds; Name.root makes a target
			// written without a trailing dot absolute.
			msg.addRecord(new CNAMERecord(q.getName(), DClass.IN, 60, Name.fromString(target, Name.root)), Section.ANSWER);
			for (Record r : records) msg.addRecord(r, Section.ANSWER);
			return msg;
		} catch (Exception e) {
			this.logger.error("ConnectionCache.createRedirectResponse, {} -> {}, {}", name, target, e.toString());
			return null;
		}
	}
	
	private void refresh(String domain, int qtype)
	{
		try {
			// Until setQueue() is called, refreshes are skipped without notice.
			if (this.queue != null) {
				this.queue.add(new Request(domain, qtype));
			}
		} catch (Exception e) {
			this.logger.error("ConnectionCache.refresh, {}, {}", domain, e.toString());
		}
	}
	
	// re-resolves the redirection targets
	public void refresh()
	{
		for (String target : RedirectionDic.getInstance().getAllTargets()) {
			// Only the A records of the redirection targets are re-resolved.
			this.refresh(target, Type.A);
		}
	}
	
	// every minute
	public void expire()
	{
		for (CachedResponse resp : this.responses.values()) {
			// Entries that are already expired are skipped, so the refresh below fires once, on
			// the pass where an entry runs out.
			if (resp.isExpired()) continue;
			
			resp.decrementTtl(0);
			// Only entries read since their last refresh are re-resolved. Resetting hitCount means
			// an entry nobody asks for again is left to cleanup(). Example: an entry that expires
			// on this pass with hitCount 3 is queued and its count is set to 0.
			if (resp.isExpired() && resp.hitCount > 0) {
				resp.hitCount = 0;
				this.refresh(resp.domain, resp.queryType);
			}
		}
	}
	
	// every 15 minutes
	public void cleanup()
	{
		this.responses.values().removeIf(resp -> resp.isExpired());
		// Negative entries are judged by their age against the authority TTL, not by isExpired().
		this.negatives.values().removeIf(resp -> this.isNegativeExpired(resp));
	}
	
	public int size()
	{
		return this.responses.size();
	}
	
	public void clear()
	{
		this.responses.clear();
		this.negatives.clear();
	}
	
	public String list()
	{
		int persistent = 0;
		try (DbConnection conn = DbPool.getInstance().connectPstcache()) {
			persistent = conn.queryInt("select count(*) from persistent_cache");
		}
		// The result has the form "memory|table rows|negative": for example, "120|80|5" means 120
		// cached answers, 80 persisted rows and 5 negative entries.
		return this.responses.size() + "|" + persistent + "|" + this.negatives.size();
	}
	
	public void onSuccess()
	{
		RateLimiter.getInstance().resetFwdError();
	}
	
	public void onFailure()
	{
		RateLimiter.getInstance().recordFwdError();
	}
	
	public boolean decrease(String ip, int count)
	{
		return this.increase(ip, -count);
	}
	
	public boolean increase(String ip, int count)
	{
		if (CommonUtil.isEmpty(ip)) return false;
		// merge adds count to the current value, or starts at count for a new address. decrease()
		// passes the count negated, so decrease(ip, 2) on a value of 5 leaves 3. An empty address
		// is refused with false.
		this.ipCounts.merge(ip, count, Integer::sum);
		return true;
	}
	
	public Object set(String ip, int count)
	{
		// Unlike increase(), this overwrites the value with no check on the address.
		this.ipCounts.put(ip, count);
		return count;
	}
	
	private static String encode(Record[] records)
	{
		List<String> list = new ArrayList<String>();
		// Each record becomes the Base64 of its wire form. Base64 output contains no comma, so the
		// joined string splits back exactly, and an empty array gives "".
		for (Record r : records) list.add(Base64.getEncoder().encodeToString(r.toWire(Section.ANSWER)));
		return String.join(",", list);
	}
	
	private static Record[] decode(String s) throws Exception
	{
		List<Record> list = new ArrayList<Record>();
		for (String part : s.split(",")) {
			// Skipping empty parts makes "" decode to an empty array, since "".split(",") yields
			// one empty string.
			if (!part.isEmpty()) list.add(Record.fromWire(Base64.getDecoder().decode(part), Section.ANSWER));
		}
		return list.toArray(new Record[0]);
	}
	
	void load()
	{
		try (DbConnection conn = DbPool.getInstance().connectPstcache();
				DbResultSet rs = conn.query("select * from persistent_cache where negative_rcode = 0 limit ?", this.setup.respCacheSize)) {
			while (rs.next()) {
				CachedResponse resp = new CachedResponse(rs.getString("domain"), rs.getInt("query_type"), 
						decode(rs.getString("answer_arr")), decode(rs.getString("authority_arr")), 
						decode(rs.getString("additional_arr")), rs.getBoolean("auth_data_flag"));
				// Creation time, refresh time and hit count come from the row instead of starting
				// fresh.
				resp.createTime = rs.getInt("ctime");
				resp.lastUpdate = rs.getInt("rtime");
				resp.hitCount = rs.getInt("hit_cnt");
				this.responses.put(resp.cacheKey, resp);
			}
			this.logger.info("ConnectionCache.load, {} responses loaded.", this.responses.size());
		} catch (Exception e) {
			this.logger.error("ConnectionCache.load, {}", e.toString());
		}
	}
	
	void save()
	{
		if (this.unsaved.isEmpty()) return;
		
		try (DbConnection conn = DbPool.getInstance().connectPstcache()) {
			// The loop works on a copy, so keys added during the save stay in unsaved for the next
			// pass.
			for (String key : new ArrayList<String>(this.unsaved)) {
				this.unsaved.remove(key);
				CachedResponse resp = this.responses.get(key);
				// A key whose entry was cleared or cleaned up in the meantime is dropped without
				// touching the table.
				if (resp == null) continue;
				
				// Deleting and then inserting replaces the row for this name and type; mtime
				// records the time of the save.
				conn.execute("delete from persistent_cache where domain = ? and query_type = ?", resp.domain, resp.queryType);
				conn.execute("insert into persistent_cache(domain, query_type, auth_data_flag, ctime, mtime, rtime, "
						+ "answer_arr, additional_arr, authority_arr, hit_cnt) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						resp.domain, resp.queryType, resp.authoritative, resp.createTime, DateUtil.now(), resp.lastUpdate,
						encode(resp.answers), encode(resp.additionals), encode(resp.authorities), resp.hitCount);
			}
		}
	}
	
	@Override
	public void run()
	{
		if (this.setup.usePersistentCache) {
			// The table is read once, before the first save. Loaded entries are not in unsaved, so
			// they are written back only after they change.
			this.load();
		}
		
		while (true) {
			CommonUtil.sleep(60 * 1000);
			this.save();
		}
	}
}
