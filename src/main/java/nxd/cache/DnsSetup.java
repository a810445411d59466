/*
 * Holds the DNS settings as one shared instance: the upstream servers and timeout, the cache sizes
 * and TTLs, the drop switches, and the allowed and blocked query types. hasChanged() compares only
 * the upstream servers and the timeout against the snapshot that apply() took, so changes to the
 * other fields never make it true.
 */
package nxd.cache;

import java.util.Arrays;
import java.util.BitSet;

import nxd.util.CommonUtil;

import org.xbill.DNS.Type;

/**
 * The dns_setup row. ConfigLoader fills the fields; apply() makes them the applied values that
 * hasChanged() compares against.
 */
public class DnsSetup
{
	private static DnsSetup instance = null;
	
	/**
	 * Provides three upstream slots; unused slots stay null and appear as "null" in resolverKey().
	 */
	public String[] upstreamDns = new String[3];
	public int upstreamTimeout = 0;
	public int respCacheSize = 0;
	public int minCacheTtl = 0;
	public int blockCacheTtl = 0;
	public boolean minimalResponses = false;
	public boolean usePersistentCache = false;
	public boolean useNegativeCache = false;
	public boolean dropAttackRequestByDomain = false;
	public boolean dropAttackRequestByIp = false;
	public boolean dropHostnameWithoutDomain = false;
	public boolean dropPtrForPrivateIp = false;
	public boolean dropLocalDomain = false;
	
	public BitSet allowedTypes = new BitSet();
	public BitSet blockedTypes = new BitSet();
	
	/**
	 * Stays null until the first apply(), so hasChanged() is true before then; clear() does not
	 * reset it.
	 */
	private String applied = null;
	
	private DnsSetup()
	{
	}
	
	public static synchronized DnsSetup getInstance()
	{
		if (instance == null) {
			instance = new DnsSetup();
		}
		
		return instance;
	}
	
	public synchronized void clear()
	{
		this.upstreamDns = new String[3];
		this.upstreamTimeout = 0;
		this.respCacheSize = 0;
		this.minCacheTtl = 0;
		this.blockCacheTtl = 0;
		this.minimalResponses = false;
		this.usePersistentCache = false;
		this.useNegativeCache = false;
		this.dropAttackRequestByDomain = false;
		this.dropAttackRequestByIp = false;
		this.dropHostnameWithoutDomain = false;
		this.dropPtrForPrivateIp = false;
		this.dropLocalDomain = false;
		this.allowedTypes = new BitSet();
		this.blockedTypes = new BitSet();
	}
	
	/**
	 * Both lists are type numbers or names, separated by commas or spaces.
	 */
	public void setRequestTypes(String allowed, String blocked)
	{
		this.allowedTypes = toTypes(allowed);
		this.blockedTypes = toTypes(blocked);
	}
	
	private static BitSet toTypes(String list)
	{
		BitSet bits = new BitSet();
		// Example: "A, AAAA 16" sets bits 1, 28 and 16. Names go through Type.value, which returns
		// -1 for an unknown name; the check below skips that value, an empty list and a 0.
		for (String s : CommonUtil.toStr(list).trim().split("[,\\s]+")) {
			int type = s.matches("\\d+") ? CommonUtil.parseInt(s) : Type.value(s);
			if (type > 0) bits.set(type);
		}
		return bits;
	}
	
	public boolean isRequestTypeAllowed(int type)
	{
		// An empty allowed set admits every type, and a blocked type is refused even when it is
		// also listed as allowed.
		return (this.allowedTypes.isEmpty() || this.allowedTypes.get(type)) && !this.blockedTypes.get(type);
	}
	
	// the values the request handlers' upstream resolver is built from
	private String resolverKey()
	{
		// Example: two servers and a timeout of 5 give "[x, y, null],5".
		return Arrays.toString(this.upstreamDns) + "," + this.upstreamTimeout;
	}
	
	public boolean hasChanged()
	{
		return !this.resolverKey().equals(this.applied);
	}
	
	public void apply()
	{
		this.applied = this.resolverKey();
	}
	
	@Override
	public String toString()
	{
		return "DnsSetup{upstreamDns=" + Arrays.toString(this.upstreamDns) + ", upstreamTimeout=" + this.upstreamTimeout
				+ ", respCacheSize=" + this.respCacheSize + ", minCacheTtl=" + this.minCacheTtl
				+ ", blockCacheTtl=" + this.blockCacheTtl + ", minimalResponses=" + this.minimalResponses
				+ ", usePersistentCache=" + this.usePersistentCache + ", useNegativeCache=" + this.useNegativeCache
				+ ", dropAttackRequestByDomain=" + this.dropAttackRequestByDomain
				+ ", dropAttackRequestByIp=" + this.dropAttackRequestByIp
				+ ", dropHostnameWithoutDomain=" + this.dropHostnameWithoutDomain
				+ ", dropPtrForPrivateIp=" + this.dropPtrForPrivateIp + ", dropLocalDomain=" + this.dropLocalDomain
				+ ", allowedTypes=" + this.allowedTypes + ", blockedTypes=" + this.blockedTypes + "}";
	}
}
