/*
 * Returns one lazily built resolver for the local DNS server to names that match local_domain, and
 * null for all other names.
 */
package nxd.cache;

import app.core.AppConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

/**
 * The LAN DNS server (local_dns, local_resolver_port) for the names under local_domain.
 */
public class LocalResolvers
{
	private static LocalResolvers instance = null;
	
	private Logger logger = null;
	private AppConfig config = null;
	private Resolver resolver = null;
	
	private LocalResolvers()
	{
		this.logger = LoggerFactory.getLogger(this.getClass());
		this.config = AppConfig.getInstance();
	}
	
	public static synchronized LocalResolvers getInstance()
	{
		if (instance == null) {
			instance = new LocalResolvers();
		}
		
		return instance;
	}
	
	public Resolver findResolver(String domain)
	{
		if (!this.config.matchesLocalDomain(domain)) {
			return null;
		}
		
		// The resolver is built on first use and kept, so a later change of local_dns or the port
		// is not picked up. If construction fails, the field stays null, null is returned and the
		// next call tries again.
		if (this.resolver == null) {
			try {
				SimpleResolver r = new SimpleResolver(this.config.localDns);
				// With no port above 0, SimpleResolver keeps its default port, 53.
				if (this.config.localResolverPort > 0) {
					r.setPort(this.config.localResolverPort);
				}
				this.resolver = r;
			} catch (Exception e) {
				this.logger.error("LocalResolver, {}, {}", this.config.localDns, e.toString());
			}
		}
		
		return this.resolver;
	}
}
