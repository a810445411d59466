/*
 * Maps an operator id to its CommandLineBuilder for the process; addEntry replaces by opId and
 * getById returns null for an unknown id. printAll writes each builder's command line for its
 * opId, with 0 as the second argument, to standard output.
 */
package nxd.dictionary;

import java.util.HashMap;
import java.util.Map;

import nxd.policy.CommandLineBuilder;

public class PolicyCxblockDic {
	private static PolicyCxblockDic instance = null;
	private Map<Integer, CommandLineBuilder> entries = null;
	
	public PolicyCxblockDic() {
		entries = new HashMap<>();
	}
	
	public static PolicyCxblockDic getInstance() {
		if (instance == null) {
			instance = new PolicyCxblockDic();
		}
		return instance;
	}
	
	public void addEntry(CommandLineBuilder cmdb) {
		entries.put(cmdb.opId, cmdb);
	}
	
	public void clear() {
		entries.clear();
	}
	
	// opId
	public synchronized CommandLineBuilder getById(int id) {
		return entries.get(id);
	}
	
	public synchronized void printAll() {
		System.out.println("[PolicyCxblockDic]");
		for (int opId : entries.keySet()) {
			CommandLineBuilder cmdb = entries.get(opId);
			System.out.println("opId = " + opId + ": " + cmdb.getCommandLine(opId, 0));
		}
		System.out.println("");
	}

}
