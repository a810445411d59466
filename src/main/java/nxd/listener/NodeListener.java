/*
 * Runs a singleton accept loop that starts one daemon thread per slave connection. Each thread
 * reads commands line by line and sends login and logout to ListenerCommands; every other command
 * goes to handle(). It writes one reply line per command. run() must be started once. If the bind
 * fails, the thread ends and no slave can connect.
 */
package nxd.listener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.core.AppConfig;
import app.core.AppPaths;
import app.core.LicenseManager;
import nxd.dictionary.SlaveDic;
import nxd.util.FileUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Master side of the cluster TCP channel (listen_ip, node_port). Each slave keeps one connection
 * open (NodeSettings) and sends one command per line; every command gets one reply line:
 * "/HELLO" the master's licence and blacklist type, "/SERIAL" and "/RSERIAL" the stored licence
 * files, "/PING", and the web login "/L ip uname" and logout "/LO ip" of the slave's GUI, taken as
 * the master's local port takes them.
 * Open connections are counted per slave IP in SlaveDic.
 */
public class NodeListener extends Thread
{
    private static NodeListener instance = null;

    private Logger log = null;
    private AppConfig config = null;

    private NodeListener()
    {
        setName("NodeListener");

        log = LoggerFactory.getLogger(this.getClass());
        config = AppConfig.getInstance();
    }

    public static synchronized NodeListener getInstance()
    {
        if (instance == null)
        {
            instance = new NodeListener();
        }
        return instance;
    }

    private static String readStored(String path)
    {
        // A reply must fit on one line, so every run of whitespace in the stored file, line breaks
        // included, is collapsed into a single space.
        return FileUtil.read(path).trim().replaceAll("\\s+", " ");
    }

    private String handle(String in)
    {
        if (in.equals("/HELLO"))
        {
            return LicenseManager.getInstance().getFullLicense() + " " + config.blacklistType;
        }
        if (in.equals("/SERIAL"))
        {
            return readStored(AppPaths.licensePath);
        }
        if (in.equals("/RSERIAL"))
        {
            return readStored(AppPaths.zveloLicensePath);
        }
        if (in.equals("/PING"))
        {
            return "/OK";
        }
        // Any command not matched exactly, trailing spaces included, gets "/ERR".
        return "/ERR";
    }

    private void serve(Socket client)
    {
        String ip = client.getInetAddress().getHostAddress();
        // The count is raised before any reading. The finally block lowers it, so it stays
        // balanced even when the stream fails.
        SlaveDic.getInstance().incSlaveConnCnt(ip);

        try (BufferedReader br = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter pw = new PrintWriter(client.getOutputStream(), true))
        {
            String in = null;
            while ((in = br.readLine()) != null)
            {
                log.debug("NodeListener.serve, {}, {}", ip, in);
                // "/LO ip" does not start with "/L " because its third character is 'O', so the
                // two branches never overlap.
                if (in.startsWith("/L "))
                {
                    // ListenerCommands.login writes its own "/OK" or "/ERR" reply.
                    ListenerCommands.login(log, in, pw);
                }
                else if (in.startsWith("/LO "))
                {
                    ListenerCommands.logout(log, in);
                    // logout writes nothing itself, so the reply is sent here to keep one reply
                    // per command.
                    pw.println("/OK");
                }
                else
                {
                    pw.println(handle(in));
                }
            }
        }
        catch (Exception e)
        {
            // A reset or read failure ends this session only. The finally block still closes the
            // socket and lowers the count.
            log.debug("NodeListener.serve, {}, {}", ip, e.toString());
        }
        finally
        {
            try
            {
                client.close();
            }
            catch (Exception e)
            {
            }
            SlaveDic.getInstance().decSlaveConnCnt(ip);
        }
    }

    @Override
    public void run()
    {
        ServerSocket server = null;

        try
        {
            // Binds only to the listen_ip address, with up to 50 pending connections queued.
            server = new ServerSocket(config.nodePort, 50, InetAddress.getByName(config.listenIp));
        }
        catch (Exception e)
        {
            log.error("NodeListener.run, Couldn't bind to TCP {}:{}, {}", config.listenIp, config.nodePort, e.toString());
            return;
        }

        while (true)
        {
            try
            {
                final Socket client = server.accept();
                Thread t = new Thread(() -> serve(client), "NodeListener-" + client.getInetAddress().getHostAddress());
                // As daemon threads, open slave sessions do not keep the JVM running on shutdown.
                t.setDaemon(true);
                t.start();
            }
            catch (Exception e)
            {
                // A failed accept is logged and the loop keeps accepting.
                log.error("NodeListener.run, {}", e.toString());
            }
        }
    }
}
