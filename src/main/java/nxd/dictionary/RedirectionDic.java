package nxd.dictionary;

import java.util.HashMap;
import java.util.Map;

import nxd.util.CommonUtil;
import nxd.util.DomainValidator;

import org.apache.commons.lang3.ArrayUtils;

/**
 * There are two data arrays.
 * One is domain:ip pair array. The other is domain:domain pair.
 * 
 * If match found, return corresponding target.
 * add(String domain, String target)
 * get(String target)
 */
public class RedirectionDic {
	/* members */
	private static RedirectionDic instance = null;
	
	/* variables */
	private Map<String, String> domainIpMap = null;
	/**
	 * Exact domains map here when the target is not an IP address.
	 */
	private Map<String, String> domainDomainMap = null;  // domain name <=> domain name
	private Map<String, String> wildcardIpMap = null;
	/**
	 * Wildcard keys are stored without the leading "*.", e.g. "*.ex.com" is kept as "ex.com".
	 */
	private Map<String, String> wildcardDomainMap = null;  // domain name <=> domain name
	
	
	/* constructor */
	private RedirectionDic() {
		domainIpMap = new HashMap<>();
		domainDomainMap = new HashMap<>();
		wildcardIpMap = new HashMap<>();
		wildcardDomainMap = new HashMap<>();
	}/////////////


	/* singleton */
	public static RedirectionDic getInstance() {		
		if (instance == null) {
			instance = new RedirectionDic();
		}		
		return instance;
	}//////////////////
	
	
	/**
	 * 	
	 * @param domain
	 * @param target
	 */
	public void add(String domain, String target) {
		// Targets that are IP addresses go to the IP maps, all others to the domain maps.
		if (domain.startsWith("*.")) {
			String d0 = domain.substring(2);
			/* put domain:ip pair if it is a IP address */
			if (DomainValidator.isIpAddress(target)) {
				wildcardIpMap.put(d0, target);
			/* put domain:domain pair if it is not a IP address */	
			}else {
				wildcardDomainMap.put(d0, target);
			}			
		}else {
			/* put domain:ip pair if it is a IP address */
			if (DomainValidator.isIpAddress(target)) {
				domainIpMap.put(domain, target);
			/* put domain:domain pair if it is not a IP address */	
			}else {
				domainDomainMap.put(domain, target);
			}	
		}
	}///////////////////
	
	
	public void clear() {
		domainIpMap.clear();
		domainDomainMap.clear();
		wildcardIpMap.clear();
		wildcardDomainMap.clear();
	}/////////////////////
	
	
	/**
	 * get target domain IP
	 * @param target0
	 * @return
	 */
	synchronized public String getIp(String target0){		
		/* normal domain */
		String ip = domainIpMap.get(target0);	
		// Exact matches win over wildcards; an empty stored value counts as no match.
		if (CommonUtil.isNotEmpty(ip)) return ip;
		/* wildcard domain */
		if (wildcardIpMap.size() > 0) {
			// A wildcard on the name itself also matches, e.g. "*.ex.com" matches "ex.com".
			ip = wildcardIpMap.get(target0);	
			if (CommonUtil.isNotEmpty(ip)) return ip;
			
			String target = target0;
			// Walks up parent domains, e.g. "a.b.ex.com" tries "b.ex.com", "ex.com", then "com";
			// the nearest wildcard wins.
			while (target.indexOf('.') > -1){
				target = DomainValidator.parentDomain(target);
				ip = wildcardIpMap.get(target);	
				if (CommonUtil.isNotEmpty(ip)) return ip;
			}
		}
		return null;
	}/////////////////////
	


	/**
	 * get domain 
	 * @param target0
	 * @return
	 */
	synchronized public String getDomain(String target0){
		/* normal domain */
		String domain = domainDomainMap.get(target0);	
		if (CommonUtil.isNotEmpty(domain)) return domain;		
		/* wildcard domain */
		if (wildcardDomainMap.size() > 0) {
			domain = wildcardDomainMap.get(target0);	
			if (CommonUtil.isNotEmpty(domain)) return domain;
			
			String target = target0;
			// Same parent walk as getIp, over the domain-to-domain wildcard map.
			while (target.indexOf('.') > -1){
				target = DomainValidator.parentDomain(target);
				domain = wildcardDomainMap.get(target);	
				if (CommonUtil.isNotEmpty(domain)) return domain;
			}
		}				
		return null;
	}/////////////////////
	

	synchronized public String[] getAllTargets() {
		// Returns only domain targets, exact first then wildcard; IP targets are left out and
		// duplicates are kept.
		return ArrayUtils.addAll(
				domainDomainMap.values().toArray(new String[0]), 
				wildcardDomainMap.values().toArray(new String[0]));		
	}/////////////////////


	
	/**
	 * print for console test 
	 */
	synchronized public void print() {
		System.out.println("[RedirectionDic]");
		for (Map.Entry<String, String> entry : domainIpMap.entrySet()) {
			System.out.printf("domainIpMap, %s = %s\n", entry.getKey(), entry.getValue());
		}
		for (Map.Entry<String, String> entry : domainDomainMap.entrySet()) {
			System.out.printf("domainDomainMap, %s = %s\n", entry.getKey(), entry.getValue());
		}	
		for (Map.Entry<String, String> entry : wildcardIpMap.entrySet()) {
			System.out.printf("wDomainIpMap, %s = %s\n", entry.getKey(), entry.getValue());
		}
		for (Map.Entry<String, String> entry : wildcardDomainMap.entrySet()) {
			System.out.printf("wDomainDomainMap, %s = %s\n", entry.getKey(), entry.getValue());
		}		
		System.out.println("");
	}//////////////////
		
	
}
