/*
 * Resolves client addresses to user names through a master node without blocking the caller.
 * findUser answers from a 60-second session map or a not-found map; otherwise it queues the
 * address and returns an empty string. run, on this thread, takes queued addresses, asks the
 * master node, and stores each answer in one of the two maps for later calls. Nothing drains the
 * queue unless this thread has been started.
 */
package nxd.dictionary;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import nxd.listener.UdpClient;
import nxd.util.CommonUtil;
import nxd.util.DateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignalFlusher extends Thread {
    private static SignalFlusher instance = null;

    private Logger logger = null;

    private Map<String, UniqIp> sessions = null;                  //** We cache user names for source IP addresses for 1 minute.
    private final int sessionTtlSeconds = 60;
    private final int maxSessions = 100000;

    private Map<String, String> notFound = null;                  //** IPs the master node does not know.
    private final int maxNotFound = 10000;

    private ArrayBlockingQueue<String> pendingQueue = null;       //** findUser requests queue here.
    private final int queueCapacity = 1000;

    private UdpClient masterNode = null;

    private SignalFlusher() {
        this.logger = LoggerFactory.getLogger(this.getClass());

        this.sessions = new ConcurrentHashMap<String, UniqIp>();
        this.notFound = new ConcurrentHashMap<String, String>();

        this.pendingQueue = new ArrayBlockingQueue<String>(this.queueCapacity);
        this.masterNode = UdpClient.getInstance();
    }

    public static SignalFlusher getInstance() {
        if (instance == null)
            instance = new SignalFlusher();

        return instance;
    }

    public void clearSessions() {
        this.sessions.clear();
    }

    public void clearNotFound() {
        this.notFound.clear();
    }

    public String findUser(String clientHost) {
        this.logger.debug("ClusterSessionDic.findUser, Trying to find a user from master node, ip = {}.", clientHost);

        // Yes, we know it from NotFound Map
        if (this.notFound.containsKey(clientHost)) {
            this.logger.debug("ClusterSessionDic.findUser, It's in Not Found Map, ip = {}.", clientHost);

            return "";
        }

        // Yes, we know it's user name
        UniqIp uniqIp = this.sessions.get(clientHost);

        // Entries older than sessionTtlSeconds stay in the map but are ignored here, so the
        // address is queued again and its stored name is replaced when run gets a new answer.
        if (uniqIp != null && DateUtil.unixTime() - uniqIp.timestamp <= this.sessionTtlSeconds) {
            this.logger.debug("ClusterSessionDic.findUser, Found it, " + uniqIp.toString());

            return uniqIp.uname;
        }

        // We pass this job to the cluster flusher thread.
        if (this.pendingQueue.size() >= this.queueCapacity)
            this.pendingQueue.clear();  // Don't let it overload when it does not find queued items from top.

        // The queue is cleared when it reaches capacity so that add has room; pending addresses
        // are dropped and get queued again on their next lookup. The same address can be queued
        // several times before run answers it.
        this.pendingQueue.add(clientHost);

        return "";
    }

    // The name UserDictionary calls it by.
    public String findUname(String clientHost) { return findUser(clientHost); }

    private void addUser(String clientHost, String uname) {
        // Both maps are bounded by wiping them completely once they pass their limit, not by
        // evicting single entries.
        if (this.sessions.size() > this.maxSessions) this.sessions.clear();
        this.sessions.put(clientHost, new UniqIp(clientHost, uname));

        this.logger.info("ClusterSessionDic.addUser, ip = {}, uname = {}.", clientHost, uname);
    }

    private void addNotFound(String ip) {
        // Not-found addresses never expire on their own; they stay until this wipe or until
        // clearNotFound is called.
        if (this.notFound.size() > this.maxNotFound) this.notFound.clear();
        this.notFound.put(ip, "");

        this.logger.debug("ClusterSessionDic.addNotFound, ip = {}.", ip);
    }

    public void run() {
        String ip = "";
        String uname = "";

        while(true) {
            try {
                ip = this.pendingQueue.take();
                uname = this.masterNode.findUser(ip);

                // An empty reply or "/NOTFOUND" marks the address as unknown; any exception,
                // including an interrupt while waiting in take, is only logged and the loop goes
                // on.
                if (CommonUtil.isNotEmpty(uname) && !uname.equals("/NOTFOUND")) {
                    this.addUser(ip, uname);
                } else {
                    // The master node does not know this IP
                    this.addNotFound(ip);
                }
            }

            catch (Exception ex) {
                this.logger.error("ClusterSessionDic.run, {}", ex.toString());
            }
        }
    }
}
