/*
 * Maps clients to users: users are indexed by id, lowercased name, uniqName and token, and IPs are
 * tied to users by exact address, by address range or by hostname. Loaders call addUser and then
 * addIpUser to fill pending maps, and commit swaps every pending map into its live map in one
 * locked step. An IP can also be bound to a user through a session store with a time limit;
 * outside TMoff new sessions are written to the ip_session table and removed from it when they
 * end. findByIp combines these sources, and getUserInfo turns a user name into its policy.
 */
package nxd.dictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.core.AppConfig;
import app.core.DbPool;
import nxd.policy.Policy;
import nxd.policy.UniqNameUtils;
import nxd.net.IpRangeMap;
import nxd.util.CommonUtil;
import nxd.util.DbConnection;
import nxd.util.DomainValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDictionary {

    private static UserDictionary instance = null;
    private Logger logger = null;
    private AppConfig appConfig = null;

    /**
     * Live indexes read by the find methods; they are only replaced inside commit.
     */
    private Map<Integer, UniqNameUtils> idUsers = null;
    private Map<String, UniqNameUtils> nameUsers = null;
    private Map<String, UniqNameUtils> uniqNameUsers = null;
    private Map<String, UniqNameUtils> tokenUsers = null;
    private Map<String, UniqNameUtils> ipUsers = null;

    // {hostname, uniqName} pairs
    private List<String[]> ipNameList = null;

    /**
     * Staging indexes filled by addUser and addIpUser; addIpUser reads pendingIdUsers, so a user
     * must be added in the same batch before its IP rules.
     */
    private Map<Integer, UniqNameUtils> pendingIdUsers = null;
    private Map<String, UniqNameUtils> pendingNameUsers = null;
    private Map<String, UniqNameUtils> pendingUniqNameUsers = null;
    private Map<String, UniqNameUtils> pendingTokenUsers = null;
    private Map<String, UniqNameUtils> pendingIpUsers = null;

    private List<String[]> pendingIpNameList = null;

    /**
     * Sessions binding an IP to a user name, each ending after the store's TTL.
     */
    private UniqIpDic sessionStore = null;
    /**
     * Consulted by createIpSessionByToken when there is no license, to compare tokens seen from
     * the same IP.
     */
    private IpTokenDic tokenSessions = null;

    // IP range dictionaries
    private IpRangeMap ipRanges = null;
    private IpRangeMap pendingIpRanges = null;

    private UserDictionary() {
        logger = LoggerFactory.getLogger(getClass());
        appConfig = AppConfig.getInstance();
        idUsers = new HashMap<Integer, UniqNameUtils>();
        nameUsers = new HashMap<String, UniqNameUtils>();
        uniqNameUsers = new HashMap<String, UniqNameUtils>();
        tokenUsers = new HashMap<String, UniqNameUtils>();
        ipUsers = new HashMap<String, UniqNameUtils>();
        ipRanges = new IpRangeMap();
        ipNameList = new ArrayList<String[]>();
        pendingIdUsers = new HashMap<Integer, UniqNameUtils>();
        pendingNameUsers = new HashMap<String, UniqNameUtils>();
        pendingUniqNameUsers = new HashMap<String, UniqNameUtils>();
        pendingTokenUsers = new HashMap<String, UniqNameUtils>();
        pendingIpUsers = new HashMap<String, UniqNameUtils>();
        pendingIpRanges = new IpRangeMap();
        pendingIpNameList = new ArrayList<String[]>();
        sessionStore = new UniqIpDic();

        // 4320 minutes is 72 hours; in TMoff the limit drops to 5 minutes.
        sessionStore.setTtlMinutes(4320); // 3 day

        if(appConfig.tmOff) { // TMoff
            sessionStore.setTtlMinutes(5);
        }

        tokenSessions = new IpTokenDic();

    }

    public static UserDictionary getInstance() {
        if(instance == null) {
            instance = new UserDictionary();
        }
        return instance;
    }

    /**
     * A missing uniqName is only logged; the user is still indexed under that empty key. Names are
     * lowercased so findByName is case-insensitive, and a later user with the same id, name,
     * uniqName or token replaces the earlier entry in that index.
     */
    public void addUser(final UniqNameUtils one) {
        if(CommonUtil.isEmpty(one.uniqName)) {
            logger.error("UserDic.add, uniqName missing, username = {}.", one.name);
        }
        pendingIdUsers.put(one.id, one);
        pendingNameUsers.put(one.name.toLowerCase(), one);
        pendingUniqNameUsers.put(one.uniqName, one);
        pendingTokenUsers.put(one.token, one);
    }

    public void addIpUser(int id, String startIp, String endIp, String uniqNamePrefix, boolean bypassFlag) {
        UniqNameUtils one = pendingIdUsers.get(id);
        if(one == null) {
            return;
        }
        if(DomainValidator.isIp(startIp)) {

            if(DomainValidator.isIp(endIp)) {
                if(DomainValidator.ipToLong(startIp) > DomainValidator.ipToLong(endIp)) {
                    logger.error("UserDic.addIp, startIp = {} is bigger than endIp = {}", startIp, endIp);
                    return;
                }
            }

            if(DomainValidator.isIp(endIp)) {
                String start = DomainValidator.normalizeIp(startIp);
                String end = DomainValidator.normalizeIp(endIp);

                pendingIpRanges.addRange(start, end, one);
                pendingIpRanges.addRange(uniqNamePrefix + start, uniqNamePrefix + end, one);

            } else {
                pendingIpUsers.put(startIp, one);
                pendingIpUsers.put(uniqNamePrefix + startIp, one);

            }
        } else {
            // NOT IP
            if(!bypassFlag) {
                // HOSTNAME
                if(DomainValidator.isHostname(startIp)) {
                    pendingIpNameList.add(new String[]{startIp, one.uniqName});
                }
            }
        }
    }

    /**
     * Each live index is cleared and refilled from its pending twin, which is then emptied, so the
     * whole batch replaces the previous one; holding the lock keeps the synchronized find methods
     * from seeing a half-swapped state.
     */
    public synchronized void commit() {
        idUsers.clear();
        idUsers.putAll(pendingIdUsers);
        pendingIdUsers.clear();

        nameUsers.clear();
        nameUsers.putAll(pendingNameUsers);
        pendingNameUsers.clear();

        uniqNameUsers.clear();
        uniqNameUsers.putAll(pendingUniqNameUsers);
        pendingUniqNameUsers.clear();

        tokenUsers.clear();
        tokenUsers.putAll(pendingTokenUsers);
        pendingTokenUsers.clear();

        ipUsers.clear();
        ipUsers.putAll(pendingIpUsers);
        pendingIpUsers.clear();

        ipRanges.clear();
        ipRanges.addAll(pendingIpRanges);
        pendingIpRanges.clear();

        ipNameList.clear();
        ipNameList.addAll(pendingIpNameList);
        pendingIpNameList.clear();
    }

    /**
     * Returns a new list so callers can iterate while a commit runs; the String arrays inside are
     * the same objects.
     */
    public synchronized List<String[]> getIpNameList() {
        List<String[]> list = new ArrayList<String[]>();
        list.addAll(ipNameList);
        return list;
    }

    /**
     * The uniqName lookup uses the lowercased text while addUser keys uniqName as given, so only a
     * uniqName stored in lower case matches.
     */
    public synchronized UniqNameUtils findByName(String username) {
        String un = username.toLowerCase();
        UniqNameUtils one = null;
        if(un.indexOf(',') != -1) { // names with a comma are looked up by uniqName
            one = uniqNameUsers.get(un);
        } else {
            one = nameUsers.get(un);
        }
        return one;
    }

    public UniqNameUtils findByUniqName(String uniqName) { return findByName(uniqName); }

    public synchronized UniqNameUtils findByToken(String token) {
        return tokenUsers.get(token);
    }

    /**
     * Exact IP keys are compared as given and only the range check normalizes the address first,
     * matching how addIpUser stores each kind.
     */
    public synchronized boolean hasIpRule(String ip) {
        boolean hasIt = false;
        if(ipUsers.containsKey(ip)) {
            hasIt = true;
        } else {
            hasIt = ipRanges.contains(DomainValidator.normalizeIp(ip));
        }
        return hasIt;
    }

    // Looks up the exact IP, then the session store, then the IP ranges
    public synchronized UniqNameUtils findByIp(String ip) {

        UniqNameUtils one = null;

        one = ipUsers.get(ip);
        if(one != null) {
            return one;
        }

        String uname = "";
        if(appConfig.tmOff) {
            uname = sessionStore.getUname(ip, false);
        } else {
            uname = sessionStore.getUname(ip, true);
        }

        // A session whose name no longer matches a user falls through to the next source.
        if(CommonUtil.isNotEmpty(uname)) {
            one = findByName(uname);
            if(one != null) {
                return one;
            }
        }

        // TMoff only
        if(CommonUtil.isEmpty(uname)
                && appConfig.tmOff
                && appConfig.remoteSessionCheck) {

            uname = SignalFlusher.getInstance().findUname(ip);
            if(CommonUtil.isNotEmpty(uname)) {
                // Registers the remote session in the session store and returns its user, as a
                // local session does above.
                one = findBySessionIp(ip, uname);
                if(one != null) {
                    return one;
                }
            }
        }
        // Special ranged IP users
        Object obj = ipRanges.find(DomainValidator.normalizeIp(ip));
        // Ranges are checked last, so an exact IP or a live session wins over a covering range;
        // null is returned when nothing matches.
        if(obj != null) {
            one = (UniqNameUtils)obj;
            logger.debug("UserDic.findByIp, Found user from IP range, " + one.name);
        }

        return one;
    }

    public synchronized UniqNameUtils findByRelayIp(String relayIp, String cltIp) {
        UniqNameUtils one = null;
        one = ipUsers.get(relayIp+cltIp);
        if(one != null) {
            return one;
        }
        // Special ranged IP users
        Object obj = ipRanges.find(relayIp + DomainValidator.normalizeIp(cltIp));
        if(obj != null) {
            one = (UniqNameUtils)obj;
            logger.debug("UserDic.findByRelayCltIp, Found user from IP range, " + one.name);
        }
        return one;
    }

    public synchronized void purgeExpired() {
        sessionStore.expireOld(this);
    }

    /**
     * merge with key(ip) inserts a row or replaces the user name of an existing row for that IP; a
     * failure is only logged, and the in-memory session stays in place.
     */
    private void addIpSessionToDb(String ip, String uname) {
        try(DbConnection conn = DbPool.getInstance().getConnection()) {
            conn.executeUpdate("merge into ip_session(ip, uname) key(ip) values(?, ?)", ip, uname);
        } catch (Exception e) {
            logger.error("UserDic.addIpSessionIntoDb, " + e.toString());
        }
    }

    public void deleteIpSessionFromDb(String ip) {
        try(DbConnection conn = DbPool.getInstance().getConnection()) {
            conn.executeUpdate("delete from ip_session where ip = ?", ip);
        } catch (Exception e) {
            logger.error("UserDic.deleteIpSessionFromDb, " + e.toString());
        }
    }

    /**
     * Empties the table and restarts its id column at 1 in one script; errors are logged, not
     * thrown.
     */
    public void clearIpSessionsInDb() {
        try(DbConnection conn = DbPool.getInstance().getConnection()) {
            String query = "truncate table ip_session;" +
                    "alter table ip_session alter column id restart with 1;";
            conn.executeScript(query);

        } catch (Exception e) {
            logger.error("UserDic.deleteIpSessionFromDb, " + e.toString());
        }
    }

    /**
     * Adds or refreshes the session in memory only; unlike findBySessionIp it never writes to the
     * database and does not check that the name is a known user.
     */
    public synchronized void bindSession(String ip, String uname) {
        sessionStore.addOrRefresh(ip, uname);
    }

    /**
     * Binds ip under the user's own stored name rather than the text passed in; an unknown name
     * returns null and binds nothing.
     */
    public synchronized UniqNameUtils findBySessionIp(String ip, String uname) {
        UniqNameUtils one = findByName(uname);
        if(one != null) {
            // A RESULT_NEW return gates the DB write. Only then is the session persisted, and only
            // outside TMoff.
            int okn = sessionStore.addOrRefresh(ip, one.name);
            if(okn == UniqIpDic.RESULT_NEW && !appConfig.tmOff) {
                addIpSessionToDb(ip, one.name);
            }
        }
        return one;
    }

    /**
     * Without a license an IP may hold only one token: if checkToken returns a token other than
     * the one given, the request is refused with null. Otherwise the user is found by token and
     * the session is bound and persisted as in findBySessionIp.
     */
    public synchronized UniqNameUtils createIpSessionByToken(String ip, String token, boolean hasLicense) {
        if(!hasLicense) {
            String t1 = tokenSessions.checkToken(ip, token);
            if(t1 != null) {
                if(!t1.equals(token)) {
                    logger.error("UserDic.createIpSessionByToken, " +
                            "Another token found from the same network! - ip = {}, token = {}", ip, token);
                    return null;
                }
            }
        }
        UniqNameUtils one = findByToken(token);
        if(one != null) {
            int okn = sessionStore.addOrRefresh(ip, one.name);
            if(okn == UniqIpDic.RESULT_NEW && !appConfig.tmOff) {
                addIpSessionToDb(ip, one.name);
            }
        }
        return one;
    }

    public synchronized String expireSession(String ip) {
        // Ends the IP's session and returns its user name, or the asString form of null if there
        // was none.
        String t = sessionStore.expireEntry(ip);
        // The database row is deleted outside TMoff even when no session was in memory.
        if(!appConfig.tmOff) {
            deleteIpSessionFromDb(ip);
        }
        return CommonUtil.asString(t);
    }

    /**
     * Returns null for an unknown user; freeTimeFlag picks which of the user's policy ids is
     * looked up in PolicyDic.
     */
    public synchronized Policy getUserInfo(String uname) {
        UniqNameUtils one = findByName(uname);
        if(one == null) {
            return null;
        } else {
            return PolicyDic.getInstance().getById(one.getPolicyId(appConfig.freeTimeFlag));
        }
    }

    public synchronized void dump() {
        System.out.println("[UserDic]");

        System.out.println("-- id_map");
        for(UniqNameUtils one : idUsers.values()) {
            System.out.println(one);
        }

        System.out.println("-- ip_map");
        String ip = null;
        UniqNameUtils one = null;
        for(Iterator<String> it = ipUsers.keySet().iterator(); it.hasNext();) {
            ip = it.next();
            one = ipUsers.get(ip);
            System.out.printf("ip = %s, name = %s\n", ip, one.name);
        }

        System.out.println("-- ip_range");
        System.out.println(ipRanges);
    }

    /**
     * Only prints the session store; no index or session is changed.
     */
    public synchronized void reset() {
        sessionStore.print();
    }

}
