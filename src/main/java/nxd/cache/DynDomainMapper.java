package nxd.cache;

import java.util.ArrayList;
import java.util.List;

import app.core.AppConfig;
import app.core.DbPool;
import nxd.dictionary.OperatorDic;
import nxd.dictionary.UserDictionary;
import nxd.policy.Operator;
import nxd.policy.UniqNameUtils;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Type;

/**
 * Resolves the hostname rules of the users (user_ip.start_ip holding a name) every dynMapInterval
 * seconds, binds each address to its user and lists the result in table dynamic_domain.
 */
public class DynDomainMapper extends Thread
{
	private static DynDomainMapper instance = null;
	
	private Logger logger = null;
	private AppConfig config = null;
	private Resolver resolver = null;
	
	private DynDomainMapper()
	{
		this.setName("DynDomainMapper");
		this.logger = LoggerFactory.getLogger(this.getClass());
		this.config = AppConfig.getInstance();
		this.reset();
	}
	
	public static synchronized DynDomainMapper getInstance()
	{
		if (instance == null) {
			instance = new DynDomainMapper();
		}
		
		return instance;
	}
	
	/**
	 * Takes the upstream servers anew, as the request handlers do after the DNS settings change.
	 */
	public synchronized void reset()
	{
		// This shares the lock with resolve(), so a reset waits for a lookup in progress and a
		// lookup never uses a half-swapped resolver.
		this.resolver = ResolverFactory.getInstance().createResolver();
	}
	
	private synchronized List<String> resolve(String hostname)
	{
		List<String> ips = new ArrayList<String>();
		try {
			Lookup lookup = new Lookup(Name.fromString(hostname, Name.root), Type.A);
			lookup.setResolver(this.resolver);
			// A null cache gives each lookup a temporary cache of its own, so every pass asks the
			// upstream servers again.
			lookup.setCache(null);
			Record[] records = lookup.run();
			if (records != null) {
				for (Record r : records) {
					ips.add(((ARecord) r).getAddress().getHostAddress());
				}
			} else {
				this.logger.info("DynDomainMapper.resolve, Couldn't resolve {}, {}.", hostname, lookup.getErrorString());
			}
		} catch (Exception e) {
			this.logger.error("DynDomainMapper.resolve, {}, {}", hostname, e.toString());
		}
		// Any failure gives an empty list, so that hostname gets no binding and no dynamic_domain
		// row in this pass.
		return ips;
	}
	
	/**
	 * One pass: every {hostname, uniqName} rule is resolved, its addresses are bound to the user
	 * and dynamic_domain is rewritten with the current addresses.
	 */
	public void mapDomains()
	{
		UserDictionary userDic = UserDictionary.getInstance();
		List<String[]> rules = userDic.getIpNameList();
		
		try (DbConnection conn = DbPool.getInstance().getConnection()) {
			// The table is emptied first, so it lists only what resolves in this pass.
			conn.executeUpdate("delete from dynamic_domain");
			for (String[] rule : rules) {
				// rule[0] is the hostname and rule[1] the user's uniqName. Rules whose user no
				// longer exists are skipped.
				UniqNameUtils user = userDic.findByName(rule[1]);
				if (user == null) {
					continue;
				}
				Operator op = OperatorDic.getInstance().findById(user.opId);
				// A missing operator is stored as an empty op_name.
				String opName = (op == null) ? "" : op.name;
				
				for (String ip : this.resolve(rule[0])) {
					userDic.bindSession(ip, rule[1]);
					conn.executeUpdate("insert into dynamic_domain(domain, op_name, ip) values(?, ?, ?)", rule[0], opName, ip);
					this.logger.debug("DynDomainMapper.mapDomains, {} = {}, {}.", rule[0], ip, rule[1]);
				}
			}
		}
	}
	
	@Override
	public void run()
	{
		while (true) {
			try {
				this.mapDomains();
			} catch (Exception e) {
				this.logger.error("DynDomainMapper.run, {}", e.toString());
			}
			// The interval counts from the end of a pass. A failed pass is logged and the loop
			// goes on.
			CommonUtil.sleep(this.config.dynMapInterval * 1000);
		}
	}
}
