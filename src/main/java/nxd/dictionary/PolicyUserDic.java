package nxd.dictionary;

import java.util.HashMap;
import java.util.Map;

import nxd.policy.UniqNameUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves policy limit user counts 
 *
 */
public class PolicyUserDic {
	/* members */
	private static PolicyUserDic instance = null;
	/**
	 * Singleton map of user counts keyed by flag plus rule id; get is synchronized but add, delete
	 * and clear are not.
	 */
	private Logger log = null;	
	
	/* variables :: key = unique name of flag and rule id, val = hit user count */
	private Map<String, Integer> counts = null;
	
	
	/* constructor */
	public PolicyUserDic() {
		log = LoggerFactory.getLogger(getClass());
		counts = new HashMap<>();
	}/////////////


	/* singleton */
	public static PolicyUserDic getInstance() {		
		if (instance == null) {
			instance = new PolicyUserDic();
		}		
		return instance;
	}//////////////////

	
	public void clear() {
		counts.clear();
	}/////////////////////
	
	
	/**
	 * Sets the user count for the given flag and rule id.
	 * @param uFlag
	 * @param rid
	 * @param cnt
	 */
	public void add(String uFlag, int rid, int cnt) {
		String ukey = UniqNameUtils.makeUniqName(uFlag, rid);
		// Overwrites any earlier count for the key instead of adding to it.
		counts.put(ukey, cnt);
		log.debug("PolicyUserDic.add, uniqName = {}.", ukey);
	}/////////////
	
	
	/**
	 * 
	 * @param uFlag
	 * @param rid
	 * @return current count
	 */
	synchronized public int get(String uFlag, int rid){
		String ukey = UniqNameUtils.makeUniqName(uFlag, rid);
		Integer cnt = counts.get(ukey);
		// Unknown keys read as zero, matching what delete leaves behind.
		if (cnt == null) return 0;
		return cnt;
	}
	
	
	/**
	 * Deletion
	 * @param uFlag
	 * @param rid
	 */
	public void delete(String uFlag, int rid) {
		String ukey = UniqNameUtils.makeUniqName(uFlag, rid);
		// Deleted keys stay in the map with 0, so get returns the same result as for a missing
		// key.
		counts.put(ukey, 0);  // put 0 instead deletion.
		log.debug("PolicyUserDic.delete, uniqName = {}.", ukey);
	}/////////////
	
}
