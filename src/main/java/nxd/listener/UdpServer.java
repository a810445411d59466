/*
 * Binds the DNS UDP port in the constructor and, on its own thread, copies each received datagram
 * into a Request for the shared QueryQueue. The Request keeps the socket and packet so the answer
 * can go back to the sender.
 */
package nxd.listener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

import app.core.AppConfig;
import nxd.lookup.QueryQueue;
import nxd.lookup.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives DNS (and text protocol) queries on listen_ip:dns_port and puts them on the query queue.
 */
public class UdpServer extends Thread
{
	private Logger logger = null;
	private QueryQueue queue = null;
	private DatagramSocket socket = null;
	
	public UdpServer(QueryQueue queue)
	{
		this.setName("UdpServer");
		this.logger = LoggerFactory.getLogger(this.getClass());
		this.queue = queue;
		
		AppConfig config = AppConfig.getInstance();
		try {
			this.socket = new DatagramSocket(new InetSocketAddress(config.listenIp, config.dnsPort));
		} catch (Exception e) {
			this.logger.error("UdpServer, Couldn't bind {}:{}, {}", config.listenIp, config.dnsPort, e.toString());
		}
	}
	
	@Override
	public void run()
	{
		while (this.socket != null) {
			try {
				// Uses a new 4096-byte packet for each receive. A longer datagram is cut to 4096
				// bytes, and copyOf then trims the buffer to the received length.
				DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
				this.socket.receive(packet);
				
				byte[] buffer = Arrays.copyOf(packet.getData(), packet.getLength());
				// A request that add refuses is dropped here with no answer.
				this.queue.add(new Request(this.socket, packet, buffer));
			} catch (Exception e) {
				this.logger.debug("UdpServer, {}", e.toString());
			}
		}
	}
}
