/*
 * Sends a finished DNS message back over the transport the request came in on. Internal requests
 * are dropped. Text-protocol requests get the message's first address as a datagram through
 * sendText. Other replies are trimmed first and then written. TCP replies carry a two-byte length
 * prefix, and UDP replies are cut to the size the client advertised.
 */
package nxd.cache;

import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.util.ArrayList;

import app.core.AppConfig;
import nxd.lookup.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Sends replies back to the client: a datagram (truncated to what the client takes), a
 * length-prefixed message over TCP/TLS, or the first address as text for the text protocol.
 * Internal requests get nothing.
 */
public class ResponseUtil
{
	private static Logger logger = LoggerFactory.getLogger(ResponseUtil.class);
	
	public static void sendResponse(Request req, Message msg)
	{
		if (req.isInternal) {
			return;
		}
		
		if (req.isCustom) {
			sendText(req, DnsMessageUtil.firstAddress(msg).getBytes());
			return;
		}
		
		// 512 bytes is the plain DNS UDP limit. An EDNS OPT record can raise it, for example to
		// 1232, but never lower it.
		int maxLength = 512;
		OPTRecord opt = req.dnsMessage.getOPT();
		if (opt != null) {
			maxLength = Math.max(maxLength, opt.getPayloadSize());
		}
		
		if (DnsSetup.getInstance().minimalResponses) {
			msg.removeAllRecords(Section.AUTHORITY);
		}
		// The loop walks a copy because removeRecord changes the section being iterated. The OPT
		// record is governed by removePseudoSection and every other additional record by
		// minimalResponses.
		for (Record r : new ArrayList<Record>(msg.getSection(Section.ADDITIONAL))) {
			if (r.getType() == Type.OPT ? AppConfig.getInstance().removePseudoSection : DnsSetup.getInstance().minimalResponses) {
				msg.removeRecord(r, Section.ADDITIONAL);
			}
		}
		
		try {
			if (req.tcpSocket != null) {
				byte[] wire = msg.toWire();
				// Locking the socket keeps the prefix and body of concurrent replies on one
				// connection from interleaving.
				synchronized (req.tcpSocket) {
					DataOutputStream out = new DataOutputStream(req.tcpSocket.getOutputStream());
					out.writeShort(wire.length);
					out.write(wire);
					out.flush();
				}
			} else {
				// toWire(maxLength) leaves out the records that do not fit and sets the TC flag,
				// so the client can retry over TCP.
				byte[] wire = msg.toWire(maxLength);
				req.udpSocket.send(new DatagramPacket(wire, wire.length, req.packet.getSocketAddress()));
			}
		} catch (Exception e) {
			logger.error("ResponseUtil.sendResponse, {}, {}", req.domain, e.toString());
		}
	}
	
	public static void sendText(Request req, byte[] text)
	{
		try {
			req.udpSocket.send(new DatagramPacket(text, text.length, req.packet.getSocketAddress()));
		} catch (Exception e) {
			logger.error("ResponseUtil.sendText, {}, {}", req.domain, e.toString());
		}
	}
	
	public static boolean hasRecords(Message msg)
	{
		return !msg.getSection(Section.ANSWER).isEmpty();
	}
	
	public static int getFirstTtl(Record[] records)
	{
		if (records == null || records.length == 0) {
			return 0;
		}
		
		// The TTL is cast from long to int.
		return (int) records[0].getTTL();
	}
}
