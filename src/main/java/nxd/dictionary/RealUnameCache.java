package nxd.dictionary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.DbPool;
import nxd.policy.UniqNameUtils;
import nxd.util.DbConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for storing real user names.
 * Entry key is "user name + operator id".
 * To avoid inserting the same name into DB repeatedly, we use this cache.
 */
public class RealUnameCache {
	/* members */
	private static RealUnameCache instance = null;
	/**
	 * Keys are built from name and operator id; values are always empty, only key presence
	 * matters.
	 */
	private Logger log = null;	
	/* variables */
	private Map<String, String> cache = null;
	

	
	/* constructor */
	public RealUnameCache() {
		log = LoggerFactory.getLogger(getClass());
		cache = new ConcurrentHashMap<>();
	}/////////////


	/* singleton */
	public static RealUnameCache getInstance() {		
		if (instance == null) {
			instance = new RealUnameCache();
		}		
		return instance;
	}//////////////////
	
	
	public void clear() {
		cache.clear();
	}/////////////////////
	
	
	/**
	 * If the name is not in cache, insert it. 
	 * This is only for SQL insertion.
	 * @param realUname
	 * @param opId
	 */
	public void addUnameCache(String realUname, int opId) {
		String ukey = UniqNameUtils.makeUniqName(realUname, opId);
		// containsKey and the later put are separate steps, so two concurrent callers can both
		// insert the same row.
		if (cache.containsKey(ukey)) return;		
		
		// The key is cached before the insert, so a failed insert is not retried for this name
		// until clear is called.
		putEmptyEntry(realUname, opId);		
		try(DbConnection dbc = DbPool.getInstance().getConnection()){
			dbc.update("insert into real_uname_cache(op_id, real_uname) values(?, ?)", new Object[] {opId, realUname});
			log.info("RealUnameCache.addUnameCache, New data, realUname = {}, opId = {}.", realUname, opId);
		}catch (Exception e) {
			log.error("RealUnameCache.addUnameCache, " + e.toString());
		}
	}/////////////////////
	
	
	public void putEmptyEntry(String realUname, int opId) {
		String ukey = UniqNameUtils.makeUniqName(realUname, opId);
		cache.put(ukey, "");		
	}////////////////////
	
}
