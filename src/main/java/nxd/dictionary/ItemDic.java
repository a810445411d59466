/*
 * Process-wide map of LicenseInfo keyed by operator id; addEntry replaces any earlier entry for
 * the same opId, and getEntry returns null for an unknown id.
 */
package nxd.dictionary;

import java.util.HashMap;
import java.util.Map;

import nxd.policy.LicenseInfo;

public class ItemDic {
	private static ItemDic instance = null;
	private Map<Integer, LicenseInfo> entries = null;
	
	public ItemDic() {
		entries = new HashMap<>();
	}
	
	public static ItemDic getInstance() {
		if (instance == null) {
			instance = new ItemDic();
		}
		return instance;
	}
	
	public void addEntry(LicenseInfo lic) {
		entries.put(lic.opId, lic);
	}
	
	public void clear() {
		entries.clear();
	}
	
	public synchronized LicenseInfo getEntry(int opId) {
		return entries.get(opId);
	}

}
