/*
 * Accepts TLS connections and turns each length-prefixed DNS message on them into a Request on the
 * shared QueryQueue. The constructor binds the socket, run accepts on this thread and gives each
 * connection to the worker pool, and serve reads messages until the client leaves or goes idle.
 */
package nxd.listener;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import app.core.AppConfig;
import nxd.lookup.QueryQueue;
import nxd.lookup.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DNS over TLS on listen_ip:tls_port with the keystore Main sets in the javax.net.ssl properties.
 * Each connection carries 2-byte length-prefixed queries; at most tls_max_thread connections are
 * served at a time, and one idle for tls_max_idle seconds is closed.
 */
public class TlsServer extends Thread
{
	private Logger logger = null;
	private QueryQueue queue = null;
	private ServerSocket serverSocket = null;
	private ExecutorService workers = null;
	private int maxIdle = 0;
	
	public TlsServer(QueryQueue queue)
	{
		this.setName("TlsServer");
		this.logger = LoggerFactory.getLogger(this.getClass());
		this.queue = queue;
		
		AppConfig config = AppConfig.getInstance();
		this.workers = Executors.newFixedThreadPool(config.tlsMaxThread);
		this.maxIdle = config.tlsMaxIdle;
		// Any failure here, such as an unset keyStore property or a wrong password, leaves
		// serverSocket null, so run returns at once.
		try {
			char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.keyStore")), password), password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			this.serverSocket = context.getServerSocketFactory().createServerSocket(config.tlsPort, 50, 
					InetAddress.getByName(config.listenIp));
		} catch (Exception e) {
			this.logger.error("TlsServer, Couldn't bind {}:{}, {}", config.listenIp, config.tlsPort, e.toString());
		}
	}
	
	@Override
	public void run()
	{
		while (this.serverSocket != null) {
			try {
				Socket socket = this.serverSocket.accept();
				// A connection past the pool size waits in the pool's queue, and its idle timer
				// starts only when serve runs.
				this.workers.execute(() -> this.serve(socket));
			} catch (Exception e) {
				this.logger.error("TlsServer, {}", e.toString());
			}
		}
	}
	
	private void serve(Socket socket)
	{
		try (Socket s = socket) {
			// Converts seconds to milliseconds, e.g. 30 gives 30000; 0 means no timeout.
			s.setSoTimeout(this.maxIdle * 1000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				// The length is an unsigned 2-byte big-endian value from 0 to 65535. The loop ends
				// only by an exception, EOFException when the client closes or
				// SocketTimeoutException when it is idle, and the try then closes the socket.
				byte[] buffer = new byte[in.readUnsignedShort()];
				in.readFully(buffer);
				this.queue.add(new Request(s, buffer, true));
			}
		} catch (Exception e) {
			this.logger.debug("TlsServer, {}, {}", socket.getInetAddress(), e.toString());
		}
	}
}
