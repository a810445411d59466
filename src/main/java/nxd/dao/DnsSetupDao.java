/*
 * Reads and writes the DNS settings table and keeps the running DNS service in step through
 * CommandSender. selectOne maps the first row to DnsSetupData and then adds the live cache sizes
 * from the service. update sanitizes and validates the upstream servers first, then writes every
 * column. It notifies the service with "dns_setup" only after the write succeeds.
 */
package nxd.dao;

import nxd.data.DnsSetupData;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DbResultSet;

public class DnsSetupDao extends FirstDao {
	/**
	 * Upstream server 1 must always be valid, while servers 2 and 3 are checked only when
	 * non-empty. The first failure is logged and stops the check.
	 */
	private boolean validateUpstreams(DnsSetupData d) {
		if (!ParamTest.isValidUpstreamDnsServer(d.upstreamDns1)) {
			AppLogger.error("DSDcP, Invalid IP address for Upstream DNS server #1!");
			return false;
		}

		if (CommonUtil.isNotEmpty(d.upstreamDns2)
				&& (!ParamTest.isValidUpstreamDnsServer(d.upstreamDns2))) {
			AppLogger.error("DSDcP, Invalid IP address for Upstream DNS server #2!");
			return false;
		}

		if (CommonUtil.isNotEmpty(d.upstreamDns3)
				&& (!ParamTest.isValidUpstreamDnsServer(d.upstreamDns3))) {
			AppLogger.error("DSDcP, Invalid IP address for Upstream DNS server #3!");
			return false;
		}
		return true;
	}

	public DnsSetupData selectOne() {
		DnsSetupData d = new DnsSetupData();
		DbConnection dc = DaoUtil.getDbConfig();

		String sql = "select * from dns_setup";
		DbResultSet rs = dc.queryRow(sql);

		d.upstreamDns1 = rs.getString("upstream_dns1");
		d.upstreamDns2 = rs.getString("upstream_dns2");
		d.upstreamDns3 = rs.getString("upstream_dns3");
		d.upstreamTimeout = rs.getInt("upstream_timeout");
		d.respCacheSize = rs.getInt("resp_cache_size");
		d.usePersistentCache = rs.getBoolean("use_persistent_cache");
		d.useNegativeCache = rs.getBoolean("use_negative_cache");

		d.minimalResponses = rs.getBoolean("minimal_responses");
		d.minCacheTtl = rs.getInt("min_cache_ttl");
		d.blockCacheTtl = rs.getInt("block_cache_ttl");

		d.dropAttackRequestByDomain = rs.getBoolean("drop_attack_request_by_domain");
		d.dropAttackRequestByIp = rs.getBoolean("drop_attack_request_by_ip");
		d.dropHostnameWithoutDomain = rs.getBoolean("drop_hostname_without_domain");
		d.dropPtrForPrivateIp = rs.getBoolean("drop_ptr_for_private_ip");
		d.dropLocalDomain = rs.getBoolean("drop_local_domain");

		d.allowedRequestType = rs.getString("allowed_request_type");
		d.blockedRequestType = rs.getString("blocked_request_type");

		rs.close();
		dc.close();

		// "inMemory|persistent|negative" cache sizes
		String cacheSizes = CommandSender.getCacheSize();
		// When the service cannot be reached, the settings read from the database are still
		// returned, with the three cache sizes left at their defaults.
		if (cacheSizes == null) {
			AppLogger.error("DnsSetup.selectOne, Local TCP connection failed!");
			return d;
		}

		// The reply is split on "|", so "100|20|5" gives in-memory 100, persistent 20 and negative
		// 5. With fewer than three parts, the sizes keep their defaults, and any extra parts are
		// ignored.
		String[] parts = cacheSizes.split("\\|");
		if (parts.length >= 3) {
			d.inMemoryCacheSize = CommonUtil.toInt(parts[0]);
			d.persistentCacheSize = CommonUtil.toInt(parts[1]);
			d.negativeCacheSize = CommonUtil.toInt(parts[2]);
		}
		return d;
	}

	public boolean update(DnsSetupData d) {
		// Sanitizing runs before validation, so the upstream checks see the cleaned values.
		d.sanitize();

		// Validate
		if (!this.validateUpstreams(d)) {
			return false;
		}

		DbConnection dc = DaoUtil.getDbConfig();

		String sql = "";
		// The update has no where clause, so it changes every row of dns_setup. Its seventeen
		// placeholders must stay in the same order as the value array below. The four drop flags
		// are passed through toBoolString, and the other booleans are passed as they are.
		sql += "update dns_setup set";
		sql += " upstream_dns1 = ?, upstream_dns2 = ?, upstream_dns3 = ?, upstream_timeout = ?";
		sql += ", resp_cache_size = ?, use_persistent_cache = ?, use_negative_cache = ?, minimal_responses = ?";

		sql += ", drop_attack_request_by_domain = ?, drop_attack_request_by_ip = ?";
		sql += ", drop_hostname_without_domain = ?, drop_ptr_for_private_ip = ?, drop_local_domain = ?";

		sql += ", min_cache_ttl = ?, block_cache_ttl = ?, allowed_request_type = ?, blocked_request_type = ?";

		boolean b = dc.executeAndClose(
				sql,
				new Object[] { d.upstreamDns1, d.upstreamDns2,
						d.upstreamDns3, d.upstreamTimeout,
						d.respCacheSize, d.usePersistentCache,
						d.useNegativeCache, d.minimalResponses,

						CommonUtil.toBoolString(d.dropAttackRequestByDomain),
						CommonUtil.toBoolString(d.dropAttackRequestByIp),

						CommonUtil.toBoolString(d.dropHostnameWithoutDomain),
						CommonUtil.toBoolString(d.dropPtrForPrivateIp),
						CommonUtil.toBoolString(d.dropLocalDomain),

						d.minCacheTtl, d.blockCacheTtl,
						d.allowedRequestType, d.blockedRequestType });
		// On a failed write the service is not notified, so it keeps its current settings.
		if (!b) {
			AppLogger.error("DB error!");
			return false;
		}

		CommandSender.notifyUpdate("dns_setup");
		return true;
	}
}
