/*
 * Indexes ClientConfig entries by operator id and, for configs with useAutoSwitch set, also by
 * their auto-switch domain. containsName tests exact domain keys, so a lookup must use the same
 * spelling as autoSwitchDomain.
 */
package nxd.dictionary;

import java.util.HashMap;
import java.util.Map;

import nxd.policy.ClientConfig;

public class PolicyCxblockNameDic {
	private static PolicyCxblockNameDic instance = null;

	// key: opId
	private Map<Integer, ClientConfig> idEntries = null;
	// key: auto-switch domain
	private Map<String, ClientConfig> nameEntries = null;
	
	public PolicyCxblockNameDic() {
		idEntries = new HashMap<>();
		nameEntries = new HashMap<>();
	}
	
	public static PolicyCxblockNameDic getInstance() {
		if (instance == null) {
			instance = new PolicyCxblockNameDic();
		}
		return instance;
	}
	
	public void addEntry(ClientConfig ccfg) {
		idEntries.put(ccfg.opId, ccfg);
		// Configs without auto-switch are reachable by id only, and clear is the only call that
		// removes domain keys.
		if (ccfg.useAutoSwitch) {
			nameEntries.put(ccfg.autoSwitchDomain, ccfg);
		}
	}
	
	public void clear() {
		idEntries.clear();
		nameEntries.clear();
	}
	
	public synchronized ClientConfig getById(int opId) {
		return idEntries.get(opId);
	}
	
	// true: contains, false: not contains
	public synchronized boolean containsName(String domain) {
		return nameEntries.containsKey(domain);
	}
	
	public synchronized void printAll() {
		System.out.println("[PolicyCxblockDic]");
		for (int opId : idEntries.keySet()) {
			ClientConfig ccfg = idEntries.get(opId);
			System.out.println("opId = " + opId + ": " + ccfg.toConfigJson());
		}
		System.out.println("");
	}

}
