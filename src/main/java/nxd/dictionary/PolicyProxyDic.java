/*
 * Maps an id to its PolicyProxyEntry for the process; addEntry replaces by entry.id, getById
 * returns null for an unknown id, and printAll writes each entry's getLine(id, 0) to standard
 * output.
 */
package nxd.dictionary;

import java.util.HashMap;
import java.util.Map;

import nxd.policy.PolicyProxyEntry;

public class PolicyProxyDic {

	private static PolicyProxyDic instance = null;
	private Map<Integer, PolicyProxyEntry> entries = null;
	
	public PolicyProxyDic() {
		entries = new HashMap<>();
	}
	
	public static PolicyProxyDic getInstance() {
		if (instance == null) {
			instance = new PolicyProxyDic();
		}
		return instance;
	}
	
	public void addEntry(PolicyProxyEntry entry) {
		entries.put(entry.id, entry);
	}
	
	public void clear() {
		entries.clear();
	}
	
	public synchronized PolicyProxyEntry getById(int id) {
		return entries.get(id);
	}
	
	public synchronized void printAll() {
		System.out.println("[PolicyProxyDic]");
		for (int id : entries.keySet()) {
			PolicyProxyEntry entry = entries.get(id);
			System.out.println("opId = " + id + ": " + entry.getLine(id, 0));
		}
		System.out.println("");
	}

}
