/*
 * Keeps the set of addresses treated as this server's own: every address of every local interface,
 * plus the configured slave and master IPs. The constructor fills the set once, the thread
 * rebuilds it every minute, and contains() answers from the latest set.
 */
package nxd.cache;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.core.AppConfig;
import nxd.util.CommonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The addresses of this server and of the cluster nodes, refreshed every minute. Queries from
 * them count as local clients.
 */
public class LocalNetworks extends Thread
{
	private static LocalNetworks instance = null;
	
	private Logger logger = null;
	private AppConfig config = null;
	private Set<String> addresses = null;
	
	private LocalNetworks()
	{
		this.setName("BlockDomainResolver");
		this.setDaemon(true);
		this.logger = LoggerFactory.getLogger(this.getClass());
		this.config = AppConfig.getInstance();
		this.addresses = ConcurrentHashMap.newKeySet();
		// The set is filled at creation, so contains() works before the thread starts.
		this.refresh();
	}
	
	public static synchronized LocalNetworks getInstance()
	{
		if (instance == null) {
			instance = new LocalNetworks();
		}
		
		return instance;
	}
	
	public boolean contains(String ip)
	{
		return this.addresses.contains(ip);
	}
	
	private void refresh()
	{
		Set<String> set = ConcurrentHashMap.newKeySet();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					// Strips the %-scope suffix of IPv6 link-local addresses, so they compare
					// equal to their plain form.
					set.add(addr.getHostAddress().replaceFirst("%.*$", ""));
				}
			}
		} catch (Exception e) {
			// If listing the interfaces fails, the cluster addresses below are still added.
			this.logger.error("BlockDomainResolver.refresh, {}", e.toString());
		}
		for (String ip : this.config.slaveIpArray) {
			set.add(ip.trim());
		}
		if (CommonUtil.isNotEmpty(this.config.masterIp)) {
			set.add(this.config.masterIp);
		}
		// The set is built aside and swapped in whole, so a lookup never sees it half-filled.
		this.addresses = set;
	}
	
	@Override
	public void run()
	{
		while (true) {
			CommonUtil.sleep(60 * 1000);
			this.refresh();
		}
	}
}
