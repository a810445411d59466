/*
 * Holds operators in two maps, by id and by name, each with an active and a standby copy. Loaders
 * fill the standby maps with addEntry, then commit copies them into the active maps under the lock
 * and empties standby. Every lookup and per-operator action reads only the active maps, so new
 * entries stay invisible until commit runs.
 */
package nxd.dictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nxd.policy.Operator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperatorDic {

	private static OperatorDic instance = null;
	private Logger logger = null;
	
	// active
	private Map<Integer, Operator> idMap = null;
	// standby
	private Map<Integer, Operator> pendingIdMap = null;
	
	// active
	private Map<String, Operator> nameMap = null;
	// standby
	private Map<String, Operator> pendingNameMap = null;
	
	/*====================================================
	 * Constructor
	 */
	private OperatorDic() {
		logger = LoggerFactory.getLogger(getClass());
		
		// active
		idMap = new HashMap<>();
		// standby
		pendingIdMap = new HashMap<>();
		
		// active
		nameMap = new HashMap<>();
		// standby
		pendingNameMap = new HashMap<>();
	}
	
	public static OperatorDic getInstance() {
		if (instance == null) {
			instance = new OperatorDic();
		}
		return instance;
	}
	
	/*====================================================
	 * Controller
	 */
	
	// caution -- standby only
	public void addEntry(Operator operator) {
		// Not synchronized, so all addEntry calls have to finish before commit; a repeated id or
		// name replaces the earlier pending entry.
		pendingIdMap.put(operator.id, operator);
		pendingNameMap.put(operator.name, operator);
	}
	
	/**
	 * Readers take the same lock, so a lookup sees either the old set or the new one, never a
	 * half-cleared map.
	 */
	public synchronized void commit() {
		// active updated atomically
		idMap.clear();
		idMap.putAll(pendingIdMap);
		pendingIdMap.clear();
		
		nameMap.clear();
		nameMap.putAll(pendingNameMap);
		pendingNameMap.clear();
	}
	
	public synchronized Operator findById(int id) {
		return idMap.get(id);
	}

	public synchronized Operator getByName(String name) {
		return nameMap.get(name);
	}
	
	public synchronized void setEntryFlag(int id, boolean flag) {
		Operator operator = idMap.get(id);
		// Unknown ids are ignored without logging.
		if (operator == null) {
			return;
		}
		operator.freeTimeFlag = flag;
	}
	
	public synchronized void resetCounters() {
		// resetCounters clears each active operator's domains while saveCounters clears its
		// categories; standby entries are untouched by both.
		for (Operator o : idMap.values()) {
			o.clearDomains();
		}
	}
	
	public synchronized void saveCounters() {
		for (Operator o : idMap.values()) {
			o.clearCategories();
		}
	}
	
	public synchronized void reload() {
		for (Operator o : idMap.values()) {
			o.checkExpiration();
		}
	}
	
	public synchronized List<String> listNames() {
		List<String> list = new ArrayList<>();
		for (Operator operator : idMap.values()) {
			list.add(operator.name);
		}
		return list;
	}
	
	public synchronized void markPending(int id) {
		Operator targetOperator = idMap.get(id);
		targetOperator.stopFlag = true;
	}
	
	public synchronized void printIdMap() {
		System.out.println("[OperatorDic]");
		System.out.println("-- idMap");
		for (Operator operator : idMap.values()) {
			System.out.println(operator);
		}
	}
	
	public synchronized void logUserStats() {
		for (Operator operator : idMap.values()) {
			// 한명이라도 정보가 있다면 로그에 출력 
			if (operator.domainCount() != 0 || operator.categoryCount() != 0) {
				logger.info("NxStats.printLocalUsers, name = {}, localIpCount = {}, realUnameCount = {}.",
					operator.name, operator.domainCount(), operator.categoryCount());
			}
		}
	}

}
