/*
 * Checks UserDictionary's lookups by IP, relay operator, token and unique name, and its IP
 * sessions, against users, ranges and one stored session loaded into a fresh home. The session
 * test creates and expires a session and reads the ip_session table through sessionRows. The last
 * test answers as the cluster master over UDP so that SignalFlusher learns a session's user.
 */
package nxd.dictionary;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.core.AppConfig;
import app.core.DbPool;
import app.core.FreshHome;
import app.core.LoadedHome;
import nxd.util.DbConnection;

class UserLookupTest {

    @TempDir
    static Path home;
    static UserDictionary users;

    @BeforeAll
    static void load() throws Exception {
        LoadedHome.load(home,
                "insert into operator(id, name) values(2, 'acme')",
                "insert into user(id, op_id, policy_id, name, token) values(11, 2, 1, 'Range', 'TOKRANGE'),"
                        + " (12, 2, 1, 'single', 'TOKSINGL'), (13, 2, 1, 'reversed', 'TOKREVER')",
                "insert into user_ip(op_id, user_id, start_ip, end_ip) values(2, 11, '10.0.0.2', '10.0.0.100'),"
                        + " (2, 12, '10.0.1.7', ''), (2, 13, '10.0.2.9', '10.0.2.1')",
                "insert into ip_session(ip, uname) values('10.8.0.1', 'single')");
        users = UserDictionary.getInstance();
    }

    @AfterAll
    static void close() throws Exception {
        FreshHome.close();
    }

    @Test
    void findsUsersByIpRangeTokenNameAndStoredSession() {
        // as text "10.0.0.9" sorts after "10.0.0.100": the range must compare fixed-width keys
        assertEquals("Range", users.findByIp("10.0.0.9").name);
        assertNull(users.findByIp("10.0.0.101"));
        assertEquals("single", users.findByIp("10.0.1.7").name);
        assertEquals("single", users.findByIp("10.8.0.1").name);
        // The relay lookup by operator name returns the very same object as the plain IP lookup;
        // another operator name finds nothing.
        assertSame(users.findByIp("10.0.0.50"), users.findByRelayIp("acme", "10.0.0.50"));
        assertNull(users.findByRelayIp("other", "10.0.0.50"));
        assertEquals("Range", users.findByToken("TOKRANGE").name);
        // The unique name is the user name, a comma and the operator id, matched here regardless
        // of case.
        assertEquals("Range", users.findByUniqName("range,2").name);
        assertNull(users.findByIp("10.0.2.5"), "a reversed range is dropped");
    }

    @Test
    void loginsMakeAnIpSessionUntilLogout() {
        String ip = "10.9.0.1";
        assertNull(users.findByIp(ip));
        assertEquals("single", users.createIpSessionByToken(ip, "TOKSINGL", false).name);
        assertEquals("single", users.findByIp(ip).name);
        assertEquals(1, sessionRows(ip));
        // An IP already in a session refuses a second token; an unknown token gives null.
        assertNull(users.createIpSessionByToken(ip, "TOKRANGE", false), "another token from the same IP");
        assertNull(users.createIpSessionByToken("10.9.0.2", "NOSUCHTK", false));

        // Expiring returns the user name and removes both the session and its row.
        assertEquals("single", users.expireSession(ip));
        assertNull(users.findByIp(ip));
        assertEquals(0, sessionRows(ip));

        // the web login (/L ip uniqName)
        assertEquals("Range", users.findBySessionIp(ip, "range,2").name);
        assertEquals("Range", users.findByIp(ip).name);
    }

    @Test
    void aSlaveTakesTheUserOfTheMastersSession() throws Exception {
        AppConfig config = AppConfig.getInstance();
        try (DatagramSocket master = new DatagramSocket(20120, InetAddress.getByName("127.0.0.1"))) {
            // Every datagram gets the 8-byte answer single,2; the loop ends when closing the
            // socket makes receive throw.
            Thread answers = new Thread(() -> { // the master's UdpListener: "/FU ip" -> the session's user
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(new byte[512], 512);
                        master.receive(p);
                        master.send(new DatagramPacket("single,2".getBytes(), 8, p.getSocketAddress()));
                    }
                } catch (Exception closed) {
                }
            });
            answers.start();
            config.masterIp = "127.0.0.1";
            config.nodePort = 20120;
            // These flags, with masterIp and nodePort, send session checks to the socket above.
            config.tmOff = true;
            config.remoteSessionCheck = true;
            SignalFlusher.getInstance().start();
            for (int i = 0; i < 50 && SignalFlusher.getInstance().findUname("10.6.0.1").isEmpty(); i++) Thread.sleep(100);
            assertEquals("single", users.findByIp("10.6.0.1").name);
        } finally {
            config.tmOff = false;
            config.remoteSessionCheck = false;
        }
    }

    /**
     * Counts ip_session rows for the IP through the pool's main connection.
     */
    private static int sessionRows(String ip) {
        try (DbConnection conn = DbPool.getInstance().getConnection()) {
            return conn.queryInt("select count(*) from ip_session where ip = ?", ip);
        }
    }
}
