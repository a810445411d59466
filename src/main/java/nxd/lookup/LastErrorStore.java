/*
 * Keeps the most recent block error for each client address and domain in a concurrent map, under
 * the "ip,domain" key that NxError builds. Errors recorded from requests are also sent out through
 * UdpClient when the config marks this node as a slave, and on a slave a local miss asks UdpClient
 * for the error and stores any reply. getInstance creates the instance on its first call and
 * returns that same one afterwards.
 */
package nxd.lookup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.AppConfig;
import nxd.listener.UdpClient;
import nxd.util.CommonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LastErrorStore
{
	private static LastErrorStore instance = null;
	
	private Logger log = null;
	private AppConfig config = null;
	
	private Map<String, NxError> errors = null;
	
	private LastErrorStore()
	{
		this.log = LoggerFactory.getLogger(this.getClass());
		this.config = AppConfig.getInstance();
		
		this.errors = new ConcurrentHashMap<String, NxError>();
	}
	
	public static LastErrorStore getInstance()
	{
		if (instance == null) {
			instance = new LastErrorStore();
		}
		
		return instance;
	}
	
	/**
	 * Stores one entry under the client address and, when relayIp is set, a second under relayIp,
	 * so a lookup by either address finds it. When relayIp equals clientAddress, as
	 * setClientAddress leaves it, the second put overwrites the first under the same key. A later
	 * error for the same address and domain replaces the earlier one.
	 */
	public void recordRequestError(Request req)
	{
		NxError nxerr = new NxError(req);
		this.errors.put(nxerr.key, nxerr);
		
		if (this.config.slaveFlag) {			
			UdpClient.getInstance().sendError(nxerr);
		}
		
		log.debug("LastError.add, Adding error from request, {}", nxerr.toString());
		
		// also keep the error under the relay client's address
		if (CommonUtil.isNotEmpty(req.relayIp)) {
			NxError nxerr2 = new NxError(req, req.relayIp);
			this.errors.put(nxerr2.key, nxerr2);
			
			if (this.config.slaveFlag) {
				UdpClient.getInstance().sendError(nxerr2);
			}
			
			log.debug("LastError.add, Adding one more error for NxRelay, {}", nxerr2.toString());
		}
	}
	
	/**
	 * Only stores the error: unlike recordRequestError it does not forward it, so an error
	 * received from a node is not sent out again.
	 */
	public void addNodeError(NxError nxerr)
	{		
		this.errors.put(nxerr.key, nxerr);
		
		log.debug("LastError.add, Adding error from a node, {}", nxerr.toString());
	}
	
	public NxError getError(String cltIp, String domain)
	{
		// The key must match NxError's "clientIp,domain" format, or the lookup misses.
		String key = String.format("%s,%s", cltIp, domain);
		NxError err = this.errors.get(key);
		
		if (err == null && this.config.slaveFlag) {
			err = UdpClient.getInstance().requestError(cltIp, domain);
			if (err != null) {
				this.addNodeError(err);
			}
		}
		
		return err;
	}
	
	public void clear()
	{
		this.errors.clear();
	}
	
	public void printAll()
	{
		System.out.println("[LastError]");
		
		// Prints from a copy of the map, so entries added or removed during printing do not affect
		// this listing.
		Map<String, NxError> map = new ConcurrentHashMap<String, NxError>();
		map.putAll(this.errors);
		
		for (NxError err : map.values()) {
			if (err == null) continue;
			System.out.println(err);
		}
		
		System.out.println("");
	}
}
