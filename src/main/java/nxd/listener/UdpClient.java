package nxd.listener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import app.core.AppConfig;
import app.core.RateLimiter;
import nxd.lookup.NxError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Slave side of the cluster UDP channel; UdpListener on the master (master_ip, node_port) is the
 * other end. One text command per datagram: "/LOG line", "/SIG line", "/ERR error", "/SWG key" and
 * "/STAT counts" get no reply; "/FU ip", "/GE ip domain" and "/PING" are answered in one datagram.
 */
public class UdpClient
{
    private static UdpClient instance = null;

    private Logger log = null;
    private AppConfig config = null;
    private DatagramSocket sendSocket = null;

    /**
     * How long ask() waits for a reply, in milliseconds.
     */
    private final int replyTimeout = 2000;

    public boolean masterDown = false;

    private UdpClient()
    {
        log = LoggerFactory.getLogger(this.getClass());
        config = AppConfig.getInstance();
    }

    public static synchronized UdpClient getInstance()
    {
        if (instance == null)
        {
            instance = new UdpClient();
        }
        return instance;
    }

    private InetSocketAddress master()
    {
        // Builds a new address on every call, which also resolves master_ip again.
        return new InetSocketAddress(config.masterIp, config.nodePort);
    }

    /**
     * Sends one command and does not wait. Failures are logged only.
     */
    private void post(String msg)
    {
        try
        {
            // Only the creation of the socket is locked; once created, it is shared by every post.
            synchronized (this)
            {
                if (sendSocket == null)
                {
                    sendSocket = new DatagramSocket();
                }
            }
            byte[] data = msg.getBytes(StandardCharsets.UTF_8);
            // Nothing waits for an answer and nothing retries, so a lost datagram stays lost.
            sendSocket.send(new DatagramPacket(data, data.length, master()));
        }
        catch (Exception e)
        {
            log.debug("UdpClient.post, {}", e.toString());
        }
    }

    /**
     * Sends one command and waits for the reply on a socket of its own, so concurrent callers
     * never read each other's replies. Returns "" when no reply comes.
     */
    private String ask(String msg)
    {
        try (DatagramSocket sock = new DatagramSocket())
        {
            sock.setSoTimeout(replyTimeout);
            byte[] data = msg.getBytes(StandardCharsets.UTF_8);
            sock.send(new DatagramPacket(data, data.length, master()));

            // 65535 bytes holds any UDP datagram, so a reply is never cut short.
            byte[] buf = new byte[65535];
            DatagramPacket reply = new DatagramPacket(buf, buf.length);
            sock.receive(reply);
            // Decodes only the received length, not the whole buffer.
            return new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            log.debug("UdpClient.ask, {}, {}", msg, e.toString());
            // A timeout and an error both give "", the same result callers get for an unknown
            // answer.
            return "";
        }
    }

    public void send(String logLine)
    {
        post("/LOG " + logLine);
    }

    public void sendSignal(String signalLine)
    {
        post("/SIG " + signalLine);
    }

    public void sendError(NxError nxerr)
    {
        post("/ERR " + nxerr.serialize());
    }

    public void updateSwgDaily(String key)
    {
        post("/SWG " + key);
    }

    /**
     * Called every 5 seconds by StatsContext on a slave: reports this node's counters, which the
     * master keeps in cluster_monitor as the sign that the node is alive.
     */
    public void poll()
    {
        RateLimiter counters = RateLimiter.getInstance();
        // Sends the four counters space-separated, in a fixed order.
        post(String.format("/STAT %d %d %d %d", counters.getRequestCount(), counters.getBlockCount(),
                counters.getUserCount(), counters.getClientIpCount()));
    }

    public boolean ping()
    {
        // A timeout gives "" and so false.
        return ask("/PING").equals("/OK");
    }

    /**
     * The master's user name for a client IP; "" or "/NOTFOUND" when unknown.
     */
    public String findUser(String ip)
    {
        return ask("/FU " + ip);
    }

    /**
     * The master's last error for a client and domain; null when it has none or does not answer.
     * While the master is marked down the error says so.
     */
    public NxError requestError(String ip, String domain)
    {
        // While the master is marked down, no query is sent and the error is built here.
        if (masterDown)
        {
            return NxError.createFor(ip, domain);
        }
        // When no reply comes, ask() gives "", which stands for "no error" here.
        return NxError.parse(ask("/GE " + ip + " " + domain));
    }
}
