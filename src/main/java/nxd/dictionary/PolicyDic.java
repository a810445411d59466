/*
 * Holds policies by id for the process. getById falls back to the entry with id 1 when the
 * requested id is absent, and returns null only if that one is absent too. sync passes the current
 * HHmm time to each policy's checkTimeWindow.
 */
package nxd.dictionary;

import java.util.HashMap;
import java.util.Map;

import nxd.policy.Policy;
import nxd.util.DateUtil;

public class PolicyDic {
	private static PolicyDic instance = null;
	private Map<Integer, Policy> entries = null;
	
	private PolicyDic() {
		entries = new HashMap<>();
	}
	
	public static PolicyDic getInstance() {
		if (instance == null) {
			instance = new PolicyDic();
		}
		return instance;
	}
	
	public void addEntry(Policy policy) {
		entries.put(policy.id, policy);
	}
	
	public void clear() {
		entries.clear();
	}
	
	public synchronized Policy getById(int policyId) {
		Policy policy = entries.get(policyId);
		if (policy == null) {
			policy = entries.get(1);	// use default policy
		}
		return policy;
	}
	
	public synchronized void sync() {
		// For example, 14:05 local time gives "1405".
		String localTime = DateUtil.formatNow("HHmm");
		for (Policy entry : entries.values()) {
			entry.checkTimeWindow(localTime);
		}
	}
	
	public synchronized void printAll() {
		System.out.println("[PolicyDic]");
		for (Policy entry : entries.values()) {
			System.out.println(entry);
		}
		System.out.println("");
	}

}
