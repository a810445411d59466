/*
 * Runs the master's end of the node channel on this one thread. Each datagram is read as UTF-8
 * text and dispatched by its first word, and any reply goes back to the sender's address and port.
 * The sender's address is the node identity stored for monitoring. Every command runs here in
 * turn, so a slow database write for /STAT delays the datagrams behind it.
 */
package nxd.listener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import app.core.AppConfig;
import app.core.DbPool;
import app.core.RateLimiter;
import nxd.lookup.LastErrorStore;
import nxd.lookup.NxError;
import nxd.stats.StatsContext;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;
import nxd.util.DbConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Master side of the cluster UDP channel (listen_ip, node_port); see UdpClient for the commands.
 */
public class UdpListener extends Thread
{
    private static UdpListener instance = null;

    private Logger log = null;
    private AppConfig config = null;
    private DatagramSocket socket = null;

    private UdpListener()
    {
        setName("UdpListener");

        log = LoggerFactory.getLogger(this.getClass());
        config = AppConfig.getInstance();
    }

    public static synchronized UdpListener getInstance()
    {
        if (instance == null)
        {
            instance = new UdpListener();
        }
        return instance;
    }

    /**
     * Keeps the last report of a node: its counters and the minute it was heard from.
     */
    private void updateMonitor(String nodeIp, String counts)
    {
        // Expects four whitespace-separated counters in UdpClient.poll's order: requests, blocks,
        // users and client IPs. Fewer are ignored, and extra ones go unused.
        String[] cols = counts.split("\\s+");
        if (cols.length < 4) return;

        try (DbConnection dbc = DbPool.getInstance().connectConfig())
        {
            // The merge with key(node_ip) keeps one row per node, and each report overwrites the
            // last; atime is 12 digits, to the minute.
            dbc.update("merge into cluster_monitor(node_ip, atime, req_cnt, block_cnt, user_cnt, clt_ip_cnt) key(node_ip) values(?, ?, ?, ?, ?, ?)",
                    nodeIp, DateUtil.formatNow("yyyyMMddHHmm"), CommonUtil.toInt(cols[0]), CommonUtil.toInt(cols[1]),
                    CommonUtil.toInt(cols[2]), CommonUtil.toInt(cols[3]));
        }
    }

    /**
     * Handles one command and returns the reply, or null when the command has none.
     */
    private String handle(String msg, String nodeIp)
    {
        String cmd = msg;
        String arg = "";
        int sp = msg.indexOf(' ');
        if (sp > 0)
        {
            cmd = msg.substring(0, sp);
            arg = msg.substring(sp + 1);
        }

        switch (cmd)
        {
            case "/LOG":
                StatsContext.getInstance().addLogLine(arg);
                return null;
            case "/SIG":
                StatsContext.getInstance().addSignalLine(arg);
                return null;
            case "/ERR":
                NxError nxerr = NxError.parse(arg);
                if (nxerr != null)
                {
                    LastErrorStore.getInstance().addNodeError(nxerr);
                }
                return null;
            case "/SWG":
                RateLimiter.getInstance().recordDomainTest(arg);
                return null;
            case "/STAT":
                updateMonitor(nodeIp, arg);
                return null;
            case "/PING":
                return "/OK";
            case "/FU":
                StringWriter user = new StringWriter();
                // findUser gets the whole message and writes its answer to the writer; trim drops
                // surrounding whitespace such as a line end.
                ListenerCommands.findUser(msg, new PrintWriter(user, true));
                return user.toString().trim();
            case "/GE":
                String[] cols = arg.trim().split("\\s+");
                // Needs exactly an ip and a domain; any other token count answers /NOTFOUND, as
                // does having no stored error.
                NxError err = (cols.length == 2) ? LastErrorStore.getInstance().getError(cols[0], cols[1]) : null;
                return (err == null) ? "/NOTFOUND" : err.serialize();
            default:
                log.debug("UdpListener.handle, Unknown command from {}, {}", nodeIp, msg);
                return null;
        }
    }

    @Override
    public void run()
    {
        try
        {
            // Bound here rather than in the constructor, so a bind failure ends only this thread.
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(config.listenIp), config.nodePort));
        }
        catch (Exception e)
        {
            log.error("UdpListener.run, Couldn't bind to UDP {}:{}, {}", config.listenIp, config.nodePort, e.toString());
            return;
        }

        // One buffer can serve every receive because msg is copied out first, and a new
        // DatagramPacket each time resets the receivable length to 65535.
        byte[] buf = new byte[65535];
        while (true)
        {
            try
            {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);

                String msg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String reply = handle(msg, packet.getAddress().getHostAddress());
                if (reply != null)
                {
                    byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                    // That address is UdpClient.ask's own socket, so the reply reaches the caller
                    // waiting on it.
                    socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                }
            }
            catch (Exception e)
            {
                log.error("UdpListener.run, {}", e.toString());
            }
        }
    }
}
