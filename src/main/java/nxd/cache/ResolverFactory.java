/*
 * Builds one dnsjava ExtendedResolver over a list of upstream servers, with an optional timeout in
 * seconds. The entry points without a server list take AppConfig.upstreamDnsList. When that list
 * is empty they take the non-empty, trimmed entries of DnsSetup.upstreamDns instead. The private
 * builder then gets that list. The public method that takes a list uses DnsSetup's
 * upstreamTimeout. A failure while building is logged and yields null, so callers must check the
 * result.
 */
package nxd.cache;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.core.AppConfig;
import nxd.util.CommonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

/**
 * Builds the upstream resolvers. The servers are upstream_dns from the config file when it is
 * set, otherwise the ones in dns_setup (ip or ip:port).
 */
public class ResolverFactory
{
	private static ResolverFactory instance = null;
	
	private Logger logger = null;
	
	private ResolverFactory()
	{
		this.logger = LoggerFactory.getLogger(this.getClass());
	}
	
	public static synchronized ResolverFactory getInstance()
	{
		if (instance == null) {
			instance = new ResolverFactory();
		}
		
		return instance;
	}
	
	public Resolver createResolver()
	{
		return this.createResolver(DnsSetup.getInstance().upstreamTimeout);
	}
	
	public Resolver create(int timeout)
	{
		return this.createResolver(timeout);
	}
	
	// timeout in seconds
	public Resolver createResolver(int timeout)
	{
		// The config list is used as it stands; only the dns_setup fallback below is trimmed and
		// filtered.
		List<String> servers = AppConfig.getInstance().upstreamDnsList;
		if (servers.isEmpty()) {
			servers = new ArrayList<String>();
			for (String ip : DnsSetup.getInstance().upstreamDns) {
				if (CommonUtil.isNotEmpty(ip)) servers.add(ip.trim());
			}
		}
		
		return this.getResolver(servers, timeout);
	}
	
	public Resolver getResolver(List<String> servers)
	{
		return this.getResolver(servers, DnsSetup.getInstance().upstreamTimeout);
	}
	
	private Resolver getResolver(List<String> servers, int timeout)
	{
		try {
			List<Resolver> resolvers = new ArrayList<Resolver>();
			for (String server : servers) {
				// A server written ip:port is asked on that port, a plain ip on 53.
				String[] hostPort = server.split(":");
				SimpleResolver simple = new SimpleResolver(hostPort.length == 2 ? hostPort[0] : server);
				if (hostPort.length == 2) simple.setPort(CommonUtil.parseInt(hostPort[1]));
				resolvers.add(simple);
			}
			Resolver resolver = new ExtendedResolver(resolvers);
			// A timeout of zero or less keeps the ExtendedResolver's own default.
			if (timeout > 0) {
				resolver.setTimeout(Duration.ofSeconds(timeout));
			}
			
			this.logger.debug("ResolverFactory.getResolver, servers = {}, timeout = {}.", servers, timeout);
			return resolver;
		} catch (Exception e) {
			this.logger.error("ResolverFactory.getResolver, {}", e.toString());
			// SimpleResolver's constructor throws for a host name it cannot resolve, and that case
			// also ends here as null.
			return null;
		}
	}
}
