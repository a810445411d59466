package nxd.cache;

import java.net.Inet4Address;
import java.net.InetAddress;

import app.core.AppConfig;
import app.core.Urls;
import nxd.lookup.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

/**
 * Builds the answers the server gives itself. Each reply carries the query's ID and question and
 * goes out through ResponseUtil.sendResponse.
 */
public class DnsMessageUtil
{
	private static Logger logger = LoggerFactory.getLogger(DnsMessageUtil.class);
	
	public static Message newQuery(String name, int type) throws Exception
	{
		// Name.fromString against the root makes a name without a trailing dot absolute, so
		// "example.com" and "example.com." build the same question.
		return Message.newQuery(Record.newRecord(Name.fromString(name, Name.root), type, DClass.IN));
	}
	
	// the first A or AAAA address of the answer, or ""
	public static String firstAddress(Message msg)
	{
		if (msg != null) {
			for (Record r : msg.getSection(Section.ANSWER)) {
				// The first A or AAAA record in answer order wins, and other record types before
				// it are skipped. A null message or one without an address gives "".
				if (r instanceof ARecord) return ((ARecord) r).getAddress().getHostAddress();
				if (r instanceof AAAARecord) return ((AAAARecord) r).getAddress().getHostAddress();
			}
		}
		return "";
	}
	
	public static Message newReply(Request req)
	{
		Message query = req.dnsMessage;
		// The reply carries the query's ID so the client can match it. RA is always set, while RD
		// is set only when the query asked for it.
		Message reply = new Message(query.getHeader().getID());
		reply.getHeader().setFlag(Flags.QR);
		reply.getHeader().setFlag(Flags.RA);
		if (query.getHeader().getFlag(Flags.RD)) {
			reply.getHeader().setFlag(Flags.RD);
		}
		reply.addRecord(query.getQuestion(), Section.QUESTION);
		return reply;
	}
	
	private static void respondRcode(Request req, int rcode)
	{
		Message reply = newReply(req);
		reply.getHeader().setRcode(rcode);
		ResponseUtil.sendResponse(req, reply);
	}
	
	/**
	 * An A record for an A query (AAAA for AAAA and an IPv6 address), one for each address of a
	 * list such as block_redi_ip ("a,b" or "a, b"); other query types get an empty answer.
	 */
	public static void respondIp(Request req, String ip, int ttl)
	{
		Message reply = newReply(req);
		try {
			Record q = req.dnsMessage.getQuestion();
			for (String one : ip.trim().split("\\s*,\\s*|\\s+")) {
				// A value that is not an address literal throws. Records added before it stay,
				// later entries are lost, and the reply is still sent.
				InetAddress addr = Address.getByAddress(one);
				if (q.getType() == Type.A && addr instanceof Inet4Address) {
					reply.addRecord(new ARecord(q.getName(), DClass.IN, ttl, addr), Section.ANSWER);
				} else if (q.getType() == Type.AAAA && !(addr instanceof Inet4Address)) {
					reply.addRecord(new AAAARecord(q.getName(), DClass.IN, ttl, addr), Section.ANSWER);
				}
			}
		} catch (Exception e) {
			logger.error("DnsMessageUtil.respondIp, {}, {}", ip, e.toString());
		}
		ResponseUtil.sendResponse(req, reply);
	}
	
	public static void respondSignal(Request req, String ip)
	{
		// TTL 0 keeps clients from caching the signal answer.
		respondIp(req, ip, 0);
	}
	
	/**
	 * The block redirect IP: for login, home and block-domain queries (login == true), and for
	 * blocked queries, which get 0.0.0.0 instead with silent_block.
	 */
	public static void respondRedirect(Request req, boolean login)
	{
		String ip = (!login && AppConfig.getInstance().silentBlock) ? "0.0.0.0" : RedirectCache.getInstance().getBlockRedirectIp();
		respondIp(req, ip, DnsSetup.getInstance().blockCacheTtl);
	}
	
	// the admin pages are served on the block redirect IP
	public static void respondAdmin(Request req)
	{
		respondRedirect(req, true);
	}
	
	public static void respondRelayRedirect(Request req, String ip)
	{
		// Relay redirects use a fixed TTL of 60 seconds.
		respondIp(req, ip, 60);
	}
	
	public static void respondText(Request req, byte[] text)
	{
		ResponseUtil.sendText(req, text);
	}
	
	public static void respondNx(Request req)
	{
		respondRcode(req, Rcode.NXDOMAIN);
	}
	
	public static void respondRefused(Request req)
	{
		respondRcode(req, Rcode.REFUSED);
	}
	
	public static void respondMessage(Request req, Message msg)
	{
		// The message keeps its own contents but gets the query's ID, so the client accepts it as
		// the reply.
		msg.getHeader().setID(req.dnsMessage.getHeader().getID());
		ResponseUtil.sendResponse(req, msg);
	}
	
	public static void respondVersion(Request req)
	{
		Message reply = newReply(req);
		try {
			// The version TXT record has TTL 0, and the reply goes out empty if the record cannot
			// be built.
			reply.addRecord(new TXTRecord(req.dnsMessage.getQuestion().getName(), DClass.IN, 0, Urls.productVersion), Section.ANSWER);
		} catch (Exception e) {
			logger.error("DnsMessageUtil.respondVersion, {}", e.toString());
		}
		ResponseUtil.sendResponse(req, reply);
	}
}
