/*
 * Runs a line-based command server on the local port. run binds the socket, accepts one client at
 * a time and drops any that is neither loopback nor the bound address. handleClient then reads
 * lines and sends each one, by its prefix, to a deal handler that writes its reply to the same
 * socket. Most handlers strip the prefix to get their argument and pass it to shared singletons
 * such as the user dictionary, rate limiter, license manager and connection cache. Clients are
 * served one after another on this single thread, so an idle client holds it until the 2-second
 * read timeout ends that connection.
 */
package nxd.listener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.BitSet;

import app.core.AppConfig;
import app.core.LicenseManager;
import app.core.RateLimiter;
import nxd.cache.ConnectionCache;
import nxd.dictionary.JahasDic;
import nxd.dictionary.DomainChecker;
import nxd.dictionary.SearchFormatter;
import nxd.dictionary.UserDictionary;
import nxd.policy.PolicyAgent;
import nxd.policy.UniqNameUtils;
import nxd.stats.StatsContext;
import nxd.util.CommonUtil;
import nxd.util.DomainValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalListener extends Thread
{
    private Logger log = null;
    private AppConfig serverConfig = null;
    private UserDictionary tokenSessions = null;
    private PolicyAgent dataStore = null;

    /**
     * Once RateLimiter reports this many counted /D replies, dealDisplay sends the configured busy
     * response instead of doing a lookup.
     */
    private final int busyLimit = 3000;
    /**
     * Once RateLimiter reports this many counted lock checks, dealLockCheck answers /FALSE without
     * looking at the serial.
     */
    private final int loginLimit = 60;

    public LocalListener()
    {
        setName("LocalListener");
        
        log = LoggerFactory.getLogger(this.getClass());
        serverConfig = AppConfig.getInstance();
        tokenSessions = UserDictionary.getInstance();
        dataStore = PolicyAgent.getInstance();
    }

    /**
     * Each sub-command is tested with its own prefix check rather than else-if, and a sub-command
     * that matches none of them gets no reply at all.
     */
    private void dealAdminCommand(String adcmd, PrintWriter pw)
    {
        if (adcmd.startsWith("/A shutdown"))
        {
            log.info("LLdAC, Preparing for shutting down.");
            
            // The flag is set, and the thread then sleeps two seconds before System.exit, so code
            // that polls the flag has that long to see it; the client gets no reply.
            StatsContext.getInstance().shuttingDown = true;
            CommonUtil.sleep(2000);
            
            log.info("LLdAC, Shutting down system.");
            
            System.exit(-1);
        }
        
        if (adcmd.startsWith("/A ping"))
        {
            pw.println("/OK");
        }
        
        if (adcmd.startsWith("/A reset_pw"))
        {
            serverConfig.resetAdminCredentials();
            pw.println("/OK");
        }

        if (adcmd.startsWith("/A reset_acl"))
        {
            serverConfig.clearAllowedGuiIps();
            pw.println("/OK");
        }
        
        if (adcmd.startsWith("/A cachecon_m"))
        {
            // The expected form is "/A cachecon_m <ip> <count>", which splits on whitespace into
            // exactly four columns with the ip at index 2 and the count at index 3; any other
            // column count calls decrease with an empty ip and zero.
            String[] cols = adcmd.split("\\s+");

            if (cols.length == 4)
            {
                String ip = cols[2];
                int count = CommonUtil.toInt(cols[3]);

                if (!ConnectionCache.getInstance().decrease(ip, count))
                {
                    pw.println("/ERR");
                    return;
                }
            }
            else
            {
                if (!ConnectionCache.getInstance().decrease("", 0))
                {
                    pw.println("/ERR");
                    return;
                }
            }

            pw.println("/OK");
        }

        if (adcmd.startsWith("/A cachecon_p"))
        {
            String[] cols = adcmd.split("\\s+");

            if (cols.length == 4)
            {
                String ip = cols[2];
                int count = CommonUtil.toInt(cols[3]);

                if (!ConnectionCache.getInstance().increase(ip, count))
                {
                    pw.println("/ERR");
                    return;
                }
            }
            else
            {
                if (!ConnectionCache.getInstance().increase("", 0))
                {
                    pw.println("/ERR");
                    return;
                }
            }

            pw.println("/OK");
        }

        // Unlike the _m and _p forms, set needs at least four columns, and it prints whatever set
        // returns instead of /OK.
        if (adcmd.startsWith("/A cachecon_s"))
        {
            String[] cols = adcmd.split("\\s+");

            if (cols.length < 4)
            {
                pw.println("/ERR");
                return;
            }

            String ip = cols[2];
            int count = CommonUtil.toInt(cols[3]);

            pw.println(ConnectionCache.getInstance().set(ip, count));
        }
        
        // Loading the new/updated license data:
        if (adcmd.startsWith("/A licload"))
        {
            LicenseManager lm = LicenseManager.getInstance();
            lm.reload();
            
            log.debug(lm.getFullLicense());
            
            pw.println("/OK");
        }
    }

    private void dealLogin(String cmd, PrintWriter pw)
    {
        ListenerCommands.login(log, cmd, pw);
    }
    
    private void dealLogout(String cmd)
    {
        ListenerCommands.logout(log, cmd);
    }
    
    private void dealExport(String cmd, PrintWriter pw)
    {
        ListenerCommands.export(cmd, pw);
    }
    
    private void dealFindUser(String cmd, PrintWriter pw)
    {
        ListenerCommands.findUser(cmd, pw);
    }
    
    private void dealTokenLookup(String cmd, PrintWriter pw)
    {
        // The dispatcher has already matched "/T " at the start, so removing its first occurrence
        // leaves only the token.
        String token = cmd.replaceFirst("/T ", "").trim();
        
        UniqNameUtils session = UserDictionary.getInstance().findByName(token);
        
        if (session == null)
        {
            pw.println("/NOTFOUND");
        }
        else
        {
            pw.println(session.getInfo());
        }
    }
    
    private void dealDisplay(String cmd, PrintWriter pw)
    {
        // The busy check comes before the lookup, and countDisplay is called only after a reply
        // has been written, so requests turned away as busy are not counted.
        if (RateLimiter.getInstance().displayCount() >= busyLimit)
        {
            pw.println(serverConfig.getBusyResponse());
            return;
        }
        
        String domain = cmd.replaceFirst("/D ", "").trim();
        BitSet result = DomainChecker.getInstance().check(domain, 1);
        
        String out = SearchFormatter.getInstance().format(result);
        
        pw.println(out);
        RateLimiter.getInstance().countDisplay();
    }
    
    private void dealDisplayCount(String cmd, PrintWriter pw)
    {
    	String domain = cmd.replaceFirst("/DC ", "").trim();
        BitSet result = DomainChecker.getInstance().check(domain, 1);
        
        if (result.isEmpty())
        {
            pw.println("/NOTFOUND");
        }
        else
        {
            // BitSet.toString gives the set bit indexes in braces, for example "{1, 5, 9}", and
            // stripping the braces sends "1, 5, 9".
            String count = result.toString().replaceAll("[{}]", "");
            
            pw.println(count);
        }
    }
    
    private void dealRefreshUp(String cmd, PrintWriter pw)
    {
        String uniq = cmd.replaceFirst("/RUP ", "").trim();
        UniqNameUtils owner = null;
        
        if (DomainValidator.isValid(uniq))
        {
            owner = tokenSessions.findByName(uniq);
        }
        else
        {
            owner = tokenSessions.findByName(uniq);
        }

        pw.println(dataStore.buildArgs(owner, 1));
    }
    
    /**
     * Clears both the logged-user entry in the license manager and the rate-limiter counter for
     * the same unique name, then always answers /OK.
     */
    private void dealResetOrc(String cmd, PrintWriter pw)
    {
        String uniq = cmd.replaceFirst("/RORC ", "").trim();
        
        LicenseManager.getInstance().removeLoggedUser(uniq);
        RateLimiter.getInstance().resetCounter(uniq);
        
        pw.println("/OK");
    }
    
    private void dealGetOrc(String cmd, PrintWriter pw)
    {
        String uniq = cmd.replaceFirst("/GORC ", "").trim();
        
        pw.println(RateLimiter.getInstance().getCounter(uniq));
    }

    private void dealSocketList(PrintWriter pw)
    {
        pw.println(ConnectionCache.getInstance().list());
    }

    private void dealClearCaches()
    {
        JahasDic.getInstance().clearCache();
    }

    /**
     * Takes "/LT <token> <ip>" and needs exactly two columns after the prefix, while any other
     * count falls through to /ERR. On success it answers /OK even when slave mode forwards the ip
     * and the session's unique name, because the forward call's result is not checked.
     */
    public void dealLoginToken(String cmd, PrintWriter pw)
    {
        cmd = cmd.replaceFirst("/LT ", "").trim();

        String[] cols = cmd.split("\\s+");
        
        if (cols.length == 2)
        {
            String token = cols[0];
            String ip = cols[1];
            
            UniqNameUtils session = UserDictionary.getInstance().createIpSessionByToken(ip, token, true);

            if (session != null)
            {
                log.debug("LocalListener.dealLoginToken, Login session refreshed for {}, {}", token, session.uniqName);
                
                if (serverConfig.slaveFlag)
                {
                	LoginForwarder.getInstance().forward(ip, session.uniqName);
                }
                
                pw.println("/OK");
                return;
            }
            else
            {
                log.error("LocalListener.dealLoginToken, Couldn't find the user by token - {}, {}", token, ip);
            }
        }
        
        pw.println("/ERR");
    }

    private void dealLockCheck(String cmd, PrintWriter pw)
    {
        // After 60 counted checks every serial gets /FALSE, valid or not; each answered check adds
        // one through countLockCheck.
        if (RateLimiter.getInstance().lockCheckCount() >= loginLimit)
        {
            pw.println("/FALSE");
            return;
        }
        
        String serial = cmd.replaceFirst("/IVLK ", "").trim();

        if (LicenseManager.isSerialFormatValid(serial))
        {
            pw.println("/TRUE");
        }
        else
        {
            pw.println("/FALSE");
        }
        RateLimiter.getInstance().countLockCheck();
    }

    private void dealLockRelease(String cmd, PrintWriter pw)
    {
        String serial = cmd.replaceFirst("/IELK ", "").trim();

        // /TRUE here means the serial is reported expired, and /FALSE means it is not.
        if (LicenseManager.isSerialExpired(serial))
        {
            pw.println("/TRUE");
        }
        else
        {
            pw.println("/FALSE");
        }
    }
    
    private void handleClient(Socket client)
    {
        BufferedReader br = null;
        PrintWriter pw = null;
        
        try
        {
            br = new BufferedReader(new InputStreamReader(client.getInputStream()));
            // Autoflush is on, so each println reaches the client at once without an explicit
            // flush.
            pw = new PrintWriter(client.getOutputStream(), true);

            String in = null;
                    
            // The loop ends at end of stream or on any exception, including the read timeout, and
            // the finally block then closes the reader, the writer and the socket.
            while ((in = br.readLine()) != null)
            {
                log.debug("LocalListener.dealCltSock, {}", in);
                
                // The trailing space in prefixes such as "/L " and "/D " keeps "/LO ", "/LT " and
                // "/DC " lines from matching the shorter prefix. "/GCSL" and "/CJDC" have no
                // space, so any line starting with those letters matches them. Lines with no known
                // prefix get no reply.
                if (in.startsWith("/A "))
                {
                    dealAdminCommand(in, pw);
                }
                else if (in.startsWith("/L "))
                {
                    dealLogin(in, pw);
                }
                else if (in.startsWith("/LO "))
                {
                    dealLogout(in);
                }
                else if (in.startsWith("/E "))
                {
                    dealExport(in, pw);
                }
                else if (in.startsWith("/D "))
                {
                    dealDisplay(in, pw);
                }
                else if (in.startsWith("/DC "))
                {
                    dealDisplayCount(in, pw);
                }
                else if (in.startsWith("/T "))
                {
                    dealTokenLookup(in, pw);
                }
                else if (in.startsWith("/FU "))
                {
                    dealFindUser(in, pw);
                }
                else if (in.startsWith("/RUP "))
                {
                    // /RUP requests are ignored on the local port.
                }
                else if (in.startsWith("/RORC "))
                {
                    dealResetOrc(in, pw);
                }
                else if (in.startsWith("/GORC "))
                {
                    dealGetOrc(in, pw);
                }
                else if (in.startsWith("/GCSL"))
                {
                    dealSocketList(pw);
                }
                else if (in.startsWith("/CJDC"))
                {
                    dealClearCaches();
                }
                else if (in.startsWith("/LT "))
                {
                    dealLoginToken(in, pw);
                }
                else if (in.startsWith("/IVLK "))
                {
                    dealLockCheck(in, pw);
                }
                else if (in.startsWith("/IELK "))
                {
                    dealLockRelease(in, pw);
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("LLdCS, " + e.toString());
        }
        finally
        {
            try
            {
                if (br != null) br.close();
                if (pw != null) pw.close();
                
                client.close();
            }
            catch (Exception e)
            {
            }
        }
    }
    
    @Override
    public void run()
    {
        ServerSocket server = null;
        String serverBind = "127.0.0.1";
        
        if (!serverConfig.listenIp.equals("0.0.0.0"))
        {
            serverBind = serverConfig.listenIp;
        }

        try
        {
            // The backlog of 5 limits how many connections can queue while the single thread is
            // busy with a client.
            server = new ServerSocket(serverConfig.localPort, 5, InetAddress.getByName(serverBind));
        }
        catch (Exception e)
        {
            log.error("LocalLister.run, " + e);
            log.error("LocalLister.run, Couldn't bind to {}!", serverBind);
            // If the port can't be bound, the whole process exits.
            System.exit(-1);
            return;
        }

        while (true)
        {
            try
            {
                Socket client = server.accept();
                // The commands take no password, so only this host may send them: a loopback
                // address or the address listened on.
                if (!client.getInetAddress().isLoopbackAddress() && !client.getInetAddress().equals(server.getInetAddress()))
                {
                    client.close();
                    continue;
                }
                // Each accepted client gets a 2-second read timeout, which is the only thing that
                // frees the thread from a connected client that stops sending.
                client.setSoTimeout(2000);

                handleClient(client);
            }
            catch (Exception e)
            {
                // Accept or handling errors are printed and the loop goes on to the next client.
                System.out.println("LLr, " + e);
            }
        }
    }
}
