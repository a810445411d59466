package nxd.listener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.core.AppConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Slave side of the cluster TCP channel: one connection to NodeListener on master_ip:node_port,
 * opened by connectMaster and reopened by the next request after it breaks.
 */
public class NodeSettings
{
    private static NodeSettings instance = null;

    private Logger log = null;
    private AppConfig config = null;

    private Socket socket = null;
    private BufferedReader reader = null;
    private PrintWriter writer = null;

    /**
     * The connect waits up to 2 s and each reply up to 5 s; a reply timeout throws in readLine,
     * and request() then reconnects.
     */
    private final int connectTimeout = 2000;
    private final int replyTimeout = 5000;

    public boolean masterDown = false;

    private NodeSettings()
    {
        log = LoggerFactory.getLogger(this.getClass());
        config = AppConfig.getInstance();
    }

    public static synchronized NodeSettings getInstance()
    {
        if (instance == null)
        {
            instance = new NodeSettings();
        }
        return instance;
    }

    public synchronized boolean connectMaster()
    {
        // Drops any old connection first, so at most one socket is ever open.
        reset();
        try
        {
            socket = new Socket();
            socket.connect(new InetSocketAddress(config.masterIp, config.nodePort), connectTimeout);
            socket.setSoTimeout(replyTimeout);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new PrintWriter(socket.getOutputStream(), true);
            log.info("NodeSettings.connectMaster, Connected to {}:{}.", config.masterIp, config.nodePort);
            return true;
        }
        catch (Exception e)
        {
            log.error("NodeSettings.connectMaster, {}:{}, {}", config.masterIp, config.nodePort, e.toString());
            // Leaves socket null, so that the next request tries to connect again.
            reset();
            return false;
        }
    }

    /**
     * Closes the connection; the next request opens a new one.
     */
    public synchronized void reset()
    {
        try
        {
            if (socket != null) socket.close();
        }
        catch (Exception e)
        {
        }
        // A null socket is the sign request() uses to reconnect.
        socket = null;
        reader = null;
        writer = null;
    }

    /**
     * Sends one command line and returns the reply line. A broken connection is reopened and the
     * command sent once more. Returns "" when the master does not answer.
     */
    private synchronized String request(String cmd)
    {
        // Two tries: the first may hit a connection the master has closed, and the second runs on
        // a new one. A command whose reply was lost may reach the master twice.
        for (int i = 0; i < 2; i++)
        {
            // connectMaster is also synchronized on this; the lock is reentrant, so this call does
            // not block.
            if (socket == null && !connectMaster())
            {
                return "";
            }
            try
            {
                writer.println(cmd);
                String reply = reader.readLine();
                // A null reply means the master closed the connection.
                if (reply != null)
                {
                    return reply;
                }
            }
            catch (Exception e)
            {
                log.debug("NodeSettings.request, {}", e.toString());
            }
            reset();
        }
        return "";
    }

    /**
     * "<licence> <blacklist type>" of the master.
     */
    public String getHelloMessage()
    {
        return request("/HELLO");
    }

    public String getMasterBlacklistType()
    {
        String[] tokens = getHelloMessage().split("\\s+");
        // Fewer than two tokens, such as the "" of an unreachable master, give "".
        return (tokens.length < 2) ? "" : tokens[1];
    }

    /**
     * The master's stored licence file.
     */
    public String getSerial()
    {
        return request("/SERIAL");
    }

    public String getRemoteSerial()
    {
        return request("/RSERIAL");
    }

    public boolean isConnected()
    {
        // Any reply other than /OK, including "" when the master is unreachable, counts as not
        // connected.
        return request("/PING").equals("/OK");
    }

    /**
     * The IP sessions of a slave's GUI are kept by the master.
     */
    public static SessionStore getMasterStore()
    {
        // Each call makes a new wrapper, but every wrapper goes through the one shared connection.
        return new SessionStore()
        {
            public boolean insertIp(String ip, String uname)
            {
                return getInstance().request("/L " + ip + " " + uname).equals("/OK");
            }

            public boolean deleteIp(String ip)
            {
                return getInstance().request("/LO " + ip).equals("/OK");
            }
        };
    }
}
