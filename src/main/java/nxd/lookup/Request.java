/*
 * Represents one incoming DNS lookup as it moves through the server, and receives the upstream
 * reply as a dnsjava ResolverListener. Three constructors cover UDP packets, TCP messages and
 * queries made inside the server. The UDP one also recognizes a pipe-delimited text query, an
 * HTTPS-forwarded query tagged by a TXT additional record, and signal names under a fixed suffix,
 * and from these sets flags, user tag, signal type and the client or relay address. Later stages
 * fill in user, policy, category and block fields, which toLogLine and NxError read.
 * receiveMessage caches negative and successful replies through ConnectionCache and sends the
 * response through ResponseUtil unless the request is internal.
 */
package nxd.lookup;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.IDN;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.BitSet;

import app.core.AppConfig;
import app.core.RateLimiter;
import nxd.cache.CacheFlusher;
import nxd.cache.ConnectionCache;
import nxd.cache.ResponseUtil;
import nxd.policy.Operator;
import nxd.policy.Policy;
import nxd.policy.UniqNameUtils;
import nxd.util.CommonUtil;
import nxd.util.DomainValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class Request
implements ResolverListener
{	
	private Logger logger = null;
	private AppConfig config = null;
	private CacheFlusher counters = null;
	private RateLimiter monitor = null;
	
	public DatagramSocket udpSocket = null;
	public Socket tcpSocket = null;
	public DatagramPacket packet = null;
	public byte[] rawQuery = null;
	/**
	 * Lower-cased and without the trailing dot, but still in ASCII form; it is the name used for
	 * cache keys, while domain may be Unicode and may be cut down by signal parsing.
	 */
	private String queryName = null;
	public String clientAddress = null;
	
	public Message dnsMessage = null;
	public int counter = 0;	
	public BitSet categoryBits = null;
	public BitSet blockedCategoryBits = null;
	
	public UniqNameUtils user = null;
	
	public boolean blocked = false;	
	public boolean pending = false;
	public Policy policy = null;	
	public String categoryNames = null;
	
	public String domain = null;
	public String reasonDetail = null;	
	
	public boolean hasRouting = false;
	public boolean parsed = false;
	public boolean signalParsed = false;
	public String signalType = null;
	public int queryType = 0;
	
	public boolean hasVersion = false;
	
	public String categoryIds = null;
	public boolean noLog = false;
	public boolean bypassCache = false;
	public boolean isInternal = false;
	
	public Operator category = null;
	
	public String sourceTag = null;
	
	public boolean bypassFilter = false;
	public boolean isCustom = false;
	public boolean isSecure = false;
	public boolean isQuerySignal = false;
	public boolean isHx = false;
	public boolean invalidRelay = false;
	
	public boolean isRelay = false;
	/**
	 * Moves together with clientAddress in setClientAddress; the two differ only after relay
	 * signal parsing, which is what isRelayed tests.
	 */
	public String relayIp = "";
	public String relayUser = "";
	
	public boolean isHttps = false;
	public boolean isProxy = false;
	
	public boolean isTcp = false;
	
	public boolean isKx = false;
	
	public boolean isNxSelf = false;
	
	private String userTag = "";
	
	/**
	 * -1 until randomizeId runs; receiveMessage writes it back into the reply header.
	 */
	private int savedId = -1;
	
	public Request()
	{
		this.logger = LoggerFactory.getLogger(this.getClass());
		this.config = AppConfig.getInstance();
		this.counters = CacheFlusher.getInstance();
		this.monitor = RateLimiter.getInstance();
	}
	
	// for normal request from UDP
	public Request(DatagramSocket udpSocket, DatagramPacket packet, byte[] buffer)
			throws Exception
	{
		// The chained constructor must run first so that the logger, config and counters exist
		// before parsing uses them.
		this();
		
		this.udpSocket = udpSocket;
		this.packet = packet;
		this.rawQuery = buffer;
		this.categoryBits = new BitSet();	
		
		try {
			this.setClientAddress(this.packet.getAddress().getHostAddress());
			
			// A text query builds its own dnsMessage; only otherwise is the buffer parsed as a
			// wire-format DNS message.
			if (this.parseCustomQuery(buffer)) {
				this.logger.debug("RR, Custom query found!");
				this.counters.countCustomQuery();
			} else {
				this.dnsMessage = new Message(buffer);
				this.queryName = this.dnsMessage.getQuestion().getName()
						.toString().replaceFirst("\\.$", "");
				
				this.counters.countQuery();
			}
			
			this.domain = this.queryName;
			
			// Only names with an ACE label are decoded to Unicode, and only into domain.
			if (this.domain.contains("xn--")) {
				this.domain = IDN.toUnicode(this.domain);
			}
			
			this.queryName = this.queryName.toLowerCase();
			this.domain = this.domain.toLowerCase();
			
			// For text queries this is always Type.A, because parseCustomQuery builds an A
			// question.
			this.queryType = this.dnsMessage.getQuestion().getType();
			
			// Text queries skip HTTPS and signal parsing.
			if (this.isCustom) return;
			
			// Only a packet whose source is the configured listen address is checked for the HTTPS
			// TXT tag; the block is empty because only the call's side effects matter.
			if (this.clientAddress.equals(this.config.getListenAddress()) && 
												this.parseHttpsQuery()) {}
						
			// A signal name is counted as a custom query only if parseRfSignal returns true.
			if (this.queryName.endsWith(".signal.dnsvendor.example") && this.parseRfSignal()) {			
				this.counters.countCustomQuery();
			}
		} catch (Exception e) {
			this.logger.error("RR, " + e.toString());
			
			if (this.isCustom) {
				this.logger.info("RR, It's a custom query from {}.", this.clientAddress);
			}
			if (this.dnsMessage != null) {
				this.logger.info("RR, " + this.dnsMessage.toString());
			}
			// Rethrown after logging, so a malformed packet produces no Request object.
			throw e;
		}
	}
	
	// for TCP
	public Request(Socket tcpSocket, byte[] buffer, boolean isTcp)
			throws Exception
	{
		// TCP messages go through none of the text, HTTPS or signal parsing.
		this();
		
		this.tcpSocket = tcpSocket;
		this.rawQuery = buffer;
		this.isTcp = isTcp;
		this.categoryBits = new BitSet();
						
		try {			
			this.setClientAddress(this.tcpSocket.getInetAddress().getHostAddress());
			
			this.dnsMessage = new Message(buffer);
			this.queryName = this.dnsMessage.getQuestion().getName()
						.toString().replaceFirst("\\.$", "");
				
			this.counters.countQuery();
			
			this.domain = this.queryName;
			
			if (this.domain.contains("xn--")) {
				this.domain = IDN.toUnicode(this.domain);
			}
			
			this.queryName = this.queryName.toLowerCase();
			this.domain = this.domain.toLowerCase();
			
			this.queryType = this.dnsMessage.getQuestion().getType();

		} catch (Exception e) {
			this.logger.error("RR, TCP, " + e.toString());
			if (this.dnsMessage != null) {
				this.logger.info("RR, TCP, " + this.dnsMessage.toString());
			}
			throw e;
		} 
	}
	
	// for internal request
	public Request(String domain, int qtype)
			throws Exception
	{
		// The name is used as given, with no lower-casing or IDN decoding; a dot is appended to
		// make it absolute, and receiveMessage caches the reply without sending it.
		this();
		
		this.queryName = domain;
		this.queryType = qtype;
		this.domain = this.queryName;
		this.isInternal = true;
		
		try {		
			Name name = new Name(this.queryName + '.');
			Record rec = Record.newRecord(name, this.queryType, DClass.IN);
			
			this.dnsMessage = Message.newQuery(rec);
			
			this.counters.countInternalQuery();
		} catch (Exception e) {
			System.out.println("RR, " + e.toString());
			throw e;
		}
	}
	
	private void setClientAddress(String clientAddr)
	{		
		// Both fields always move together. parseHttpsQuery runs before parseRfSignal in the UDP
		// constructor, so a relay address set by the signal is not overwritten.
		this.clientAddress = clientAddr;
		this.relayIp = clientAddr;
	}
	
	/**
	 * Looks only at the first additional record. When it is a TXT record starting with DX, PX or
	 * KX, that record is removed, and its second comma field must be a valid IP, which becomes the
	 * client address. Example "PX,<ip>,tag,TYPE": both addresses become <ip>, userTag is "tag",
	 * signalType "TYPE", and isHttps and isProxy are set. If the IP is invalid, false is returned,
	 * but the TXT record has already been removed.
	 */
	private boolean parseHttpsQuery()
	{
		Record[] recs = this.dnsMessage.getSectionArray(Section.ADDITIONAL);
		if (recs != null && recs.length > 0) {
			if (recs[0].getType() == Type.TXT) {
				TXTRecord txt = (TXTRecord) recs[0];
				// The TXT text comes back quoted, so quotes are stripped before the prefixes are
				// matched.
				String data = txt.rdataToString().replace("\"", "");
				
				if (data.startsWith("DX,") || data.startsWith("PX,") || data.startsWith("KX,")) {
					this.logger.debug("Request.parseHttpsQuery, HTTPS query found, domain = {}, rdata = {}.",
										this.queryName, data);
					this.dnsMessage.removeAllRecords(Section.ADDITIONAL);
					
					String[] parts = data.split(",");
					if (parts.length >= 2 && DomainValidator.isValidIp(parts[1])) {
						this.setClientAddress(parts[1]);						
						
						// DX request
						if (data.startsWith("DX,") && parts.length >= 3) {
							// For a DX tag on a relay signal name, the third field is put back as
							// a TXT record at the root name, where parseRfSignal later reads the
							// relay user.
							if (this.queryName.endsWith("relay.signal.dnsvendor.example")) {
								try {
									Name name = new Name(".");
									TXTRecord rec = new TXTRecord(name, DClass.IN, 0, parts[2]);					
							
									this.dnsMessage.addRecord(rec, Section.ADDITIONAL);
								} catch (Exception e) {
									System.out.println("Request.parseHttpsQuery, " + e.toString());
								}
							}
						}
						
						// A user tag and a signal type are taken only when there are at least four
						// fields.
						if ((data.startsWith("PX,") || data.startsWith("KX,")) && parts.length >= 4) {
							this.userTag = parts[2];
							this.signalType = parts[3];
							
							this.parsed = true;
						}						
						
						this.isHttps = true;
						
						if (data.startsWith("PX,")) {
							this.isProxy = true;
						}	
						
						if (data.startsWith("KX,")) {
							this.isKx = true;
							
							this.monitor.countKxQuery();							
						}
						
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Splits off the first label: it holds the signal type, optionally followed by '-' and a user
	 * tag, and the rest becomes domain. Example "px-abc.foo.com.query.<suffix>" gives signalType
	 * "PX", userTag "abc", domain "foo.com" and isQuerySignal. A version name returns true at once
	 * and sets nothing.
	 */
	private boolean parseRfSignal()
	{
		if (this.queryName.endsWith("version.signal.dnsvendor.example")) {
			return true;
		}
		
		try {			
			this.logger.debug("Request.parseRfSignal, Parsing, {}", this.queryName);
			
			int dot = queryName.indexOf('.');
			String v = queryName.substring(0, dot);
			String right = queryName.substring(v.length() + 1);	// +1 for removing the '.'
			
			if (!right.endsWith(".signal.dnsvendor.example")) {
				return false;
			}			
			
			// Names that are neither query nor relay signals keep the suffix in domain.
			this.domain = right;
			
			int hyphenIndex = v.indexOf('-');
			
			if (hyphenIndex == -1) {
				this.signalType = v;
			} else {
				this.signalType = v.substring(0, hyphenIndex);
			
				this.userTag = v.substring(hyphenIndex + 1);				
			}
			
			this.signalType = this.signalType.toUpperCase();
			
			if (queryName.endsWith("query.signal.dnsvendor.example")) {
				int index = this.domain.indexOf("query.signal.dnsvendor.example");	// index cannot be -1
				// Example: domain "foo.com.query.<suffix>" has the marker at index 8, so
				// substring(0, 7) gives "foo.com".
				this.domain = this.domain.substring(0, index - 1);  // it is inclusive, so we do -1 for removing the dot in front.
				
				this.isQuerySignal = true;
			}
			
			if (queryName.endsWith("relay.signal.dnsvendor.example")) {
				int index = this.domain.indexOf("relay.signal.dnsvendor.example");	// index cannot be -1
				this.domain = this.domain.substring(0, index - 1);  // it is inclusive, so we do -1 for removing the dot in front.
				
				// the first label carries the query type
				dot = this.domain.indexOf('.');
				v = this.domain.substring(0, dot);
				
				this.domain = this.domain.substring(v.length() + 1);
				
				// Example: a remainder of "28.foo.com" gives queryType 28 and domain "foo.com".
				this.queryType = CommonUtil.parseInt(v);
				
				// The user tag is decoded into relayIp. An invalid address sets invalidRelay and
				// returns false, leaving parsed and signalParsed unset.
				this.relayIp = DomainValidator.toIpAddress(CommonUtil.decode(this.userTag));				
				
				if (!DomainValidator.isValidIp(this.relayIp)) {
					this.logger.info("Request.parseRfSignal, Not a valid relay client IP, - " + this.relayIp);
					
					this.invalidRelay = true;
					
					return false;
				} else {		
					// The tag held the encoded address rather than a user, so it is cleared.
					this.userTag = "";
					
					// user name from the TXT record in the additional section
					Record[] recs = this.dnsMessage.getSectionArray(Section.ADDITIONAL);
					if (recs != null && recs.length > 0) {
						if (recs[0].getType() == Type.TXT) {
							TXTRecord recin = (TXTRecord) recs[0];
							// Without a TXT record relayUser stays an empty string.
							this.relayUser = recin.rdataToString();
							
							if (CommonUtil.isNotEmpty(this.relayUser)) {
								this.relayUser = this.relayUser.replace("\"", "");
								this.logger.debug("Request.parseRfSignal, Found relayUname from NxRelay signal, {}.", this.relayUser);
							}							
						}
					}
					
					// The additional section is emptied whether or not a TXT record was found.
					this.dnsMessage.removeAllRecords(Section.ADDITIONAL);
					
					this.isRelay = true;
					
					// A "__nx__" user name becomes the user tag, and relayIp falls back to
					// clientAddress, so isRelayed reports false for such a request.
					if (this.relayUser.startsWith("__nx__")) {
						this.userTag = this.relayUser.replaceFirst("__nx__", "");
						this.relayIp = this.clientAddress;
						this.isNxSelf = true;
					}	
				}
			}
			
			this.signalParsed = true;
			this.parsed = true;
			
			return true;	
		} catch (Exception e) {
			// Any exception ends parsing with false; fields set before it keep their values.
			System.out.println("RpRS, " + e.toString());
		}
		
		return false;
	}
	
	/**
	 * A text query is recognized when bytes 1 and 2 are 'X' and '|'; the text must then start with
	 * NX|, ZX| or HX| and have at least a name and a signal type. Example
	 * "ZX|foo.com|T|user|addr": queryName "foo.com", signalType "T", userTag "user", isSecure, and
	 * addr becomes the client address only for packets from the listen address. For NX the fourth
	 * field is the user tag unless the signal type equals one fixed value.
	 */
	private boolean parseCustomQuery(byte[] buffer)
	{
		if (buffer == null || buffer.length < 4) {
			return false;
		}
		
		if (!(buffer[1] == 'X' && buffer[2] == '|')) {
			return false;
		}
		
		try {
			// trim also strips NUL bytes, which matters when the buffer is longer than the text it
			// holds.
			String s = new String(buffer, "UTF-8").trim();
			
			this.logger.debug("RpcQ, Parsing custom query, {}", s);
			
			if (!s.startsWith("NX|") && !s.startsWith("ZX|") && !s.startsWith("HX|")) {
				this.logger.error("RpcQ, Invalid protocol, {}", s);
				return false;
			}
			
			String[] parts = s.split("\\|");
			
			if (parts.length < 3) {
				this.logger.error("RpcQ, Invalid protocol, {}", s);
				return false;
			}
			
			this.queryName = parts[1];			
			this.signalType = parts[2];
			
			if (s.startsWith("NX|")) {
				if (!this.signalType.equals("192.168.0.100") && parts.length >= 4) {
					this.userTag = parts[3].toLowerCase();
				}
			}
			
			if (parts.length >= 5 && (s.startsWith("HX|") || s.startsWith("ZX|"))) {
				this.userTag = parts[3].toLowerCase();
				// only a query from this server's own address carries the client's address
				if (this.clientAddress.equals(this.config.getListenAddress())) {
					this.setClientAddress(parts[4].toLowerCase());
				}
			}
			
			// An A question is always built, whatever the text asks for.
			Name name = new Name(this.queryName + '.');
			Record rec = Record.newRecord(name, Type.A, DClass.IN);
			
			this.dnsMessage = Message.newQuery(rec);
			
			this.parsed = true;
			this.isCustom = true;
			
			if (s.startsWith("ZX|")) {
				this.isSecure = true;
			}
			
			if (s.startsWith("HX|")) {
				this.isHx = true;
				this.isSecure = true;
			}
			
			return true;
		} catch (Exception e) {
			System.out.println("RpcQ, " + e.toString());
			
			return false;
		}
	}
	
	public boolean hasDomain()
	{
		return CommonUtil.isNotEmpty(this.domain);
	}
	
	/**
	 * Restores the client's original id first, so every path, the cache bypass included, answers
	 * with it. NXDOMAIN and SERVFAIL are stored as negative before the empty check, so they are
	 * cached even when the reply is then dropped or sent empty. Only replies with records count as
	 * upstream success and go into the cache for cacheable types; internal requests stop there
	 * without sending.
	 */
	@Override
	public void receiveMessage(Object id, Message message)
	{
		if (message == null) {
			this.logger.debug("RrM, It's a null message!");
			return;
		}
		
		if (this.savedId >= 0) {
			message.getHeader().setID(this.savedId);
		}
		
		if (this.bypassCache) {
			ResponseUtil.sendResponse(this, message);
			
			return;
		}		
		
		RateLimiter.getInstance().countResponse();
		
		int rcode = message.getRcode();		
		
		if (rcode == Rcode.NXDOMAIN || rcode == Rcode.SERVFAIL) {
			ConnectionCache.getInstance().addNegative(this.queryName, message);
		}
		
		boolean goodResponse = ResponseUtil.hasRecords(message);
		if (!goodResponse) {
			this.logger.debug("RrM, An empty message found!");
			this.logger.debug("RrM, {}", message);
			
			// With dropEmptyResponse set, the client gets no reply at all.
			if (this.config.dropEmptyResponse) {				
				return;
			}
			
			ResponseUtil.sendResponse(this, message);
			
			return;
		}

		ConnectionCache.getInstance().onSuccess();
		
		if (ConnectionCache.isCacheable(this.queryType)) {
			ConnectionCache.getInstance().add(this.queryName, message);
		}		
		
		if (this.isInternal) {
			return;
		}	
		
		ResponseUtil.sendResponse(this, message);
	}

	/**
	 * Counts the error and records an upstream failure; nothing is sent to the client on this
	 * path.
	 */
	@Override
	public void handleException(Object id, Exception e)
	{
		RateLimiter.getInstance().countError();
		ConnectionCache.getInstance().onFailure();
		
		System.out.println("Request.handleException, " + e.toString());
		
        // A timeout is recognized by matching the exception's text rather than its type.
        if ((e.toString().contains("SocketTimeoutException"))) {          
        	logger.error("Request.handleException, Socket timeout from an upstream DNS server! - {}, Type = {}.",
                      this.domain, this.queryType);
        }
	}
	
	public void setAnonymousUser()
	{
		UniqNameUtils u = new UniqNameUtils();
		u.anonymous = true;
		u.name = "anon-user";
		
		this.user = u;
	}	
	
	/**
	 * True only when relay signal parsing left relayIp different from the client address.
	 */
	public boolean isRelayed()
	{
		return !this.relayIp.equals(this.clientAddress);
	}
	
	public boolean hasUserTag()
	{
		return CommonUtil.isNotEmpty(this.userTag);
	}
	
	public String getUserTag()
	{
		return CommonUtil.toStr(this.userTag);
	}
	
	public void setUserTag(String tag) {
		this.userTag = tag;
	}
	
	/**
	 * Returns "" without a user, the user name alone when there is no tag or the tag equals the
	 * name, and otherwise name and tag joined by '_', e.g. "u1" with tag "t2" gives "u1_t2".
	 */
	public String getUserKey()
	{
		if (this.user == null) return "";
		if (!this.hasUserTag() || this.user.name.equals(this.userTag)) {
			return this.user.name;
		}
		return this.user.name + "_" + this.userTag;
	}
	
	/**
	 * Needs both parts, e.g. signal type "PX" and tag "abc" give "PX_abc"; if either is missing
	 * the result is "".
	 */
	public String getSignalKey()
	{
		if (CommonUtil.isEmpty(this.signalType) || CommonUtil.isEmpty(this.userTag)) {
			return "";
		}
		
		return "" + this.signalType + '_' + this.userTag;
	}
	
	/**
	 * Twelve pipe-separated fields in a fixed order. Null policy, category names, ids and reason
	 * become empty text, but category is read directly and must be set.
	 */
	public String toLogLine()
	{
		int blockFlag = CommonUtil.toInt(this.blocked);
		String username = this.getUserKey();
		String policyName = (this.policy == null) ? "" : this.policy.name;
		String categoryNames = (this.categoryNames == null) ? "" : this.categoryNames;
		String opName = this.category.name;
		String categoryIds = (this.categoryIds == null) ? "" : this.categoryIds;
		String reason = CommonUtil.toStr(this.reasonDetail);
		
		StringBuilder sb = new StringBuilder();
		sb.append(blockFlag);
		sb.append('|').append(this.domain);
		sb.append('|').append(this.clientAddress);
		sb.append('|').append(username);
		sb.append('|').append(policyName);
		sb.append('|').append(categoryNames);
		sb.append('|').append(opName);
		sb.append('|').append(this.counter);
		sb.append('|').append(this.queryType);
		sb.append('|').append(categoryIds);
		sb.append('|').append(reason);
		sb.append('|').append(this.relayIp);
		
		return sb.toString();
	}
		
	
	/**
	 * Saves the client's id and puts a random 16-bit id (0 to 65535) in the header; receiveMessage
	 * writes the saved id back into the reply.
	 */
	public void randomizeId()
	{
		Header h = this.dnsMessage.getHeader();
		this.savedId = h.getID();
		
		SecureRandom random = new SecureRandom();
		h.setID(random.nextInt(65536));
	}	
}
