/*
 * Checks that DynDomainMapper resolves the hostnames stored as start_ip in user_ip and binds the
 * resulting addresses to that user. LoadedHome.load seeds one operator, one user and two hostname
 * rows, one of which does not resolve. The test resets the mapper, runs mapDomains, and reads both
 * UserDictionary and the dynamic_domain table.
 */
package nxd.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.core.DbPool;
import app.core.FreshHome;
import app.core.LoadedHome;
import nxd.dictionary.UserDictionary;
import nxd.util.DbConnection;

/** Resolves through the upstream stand-in, dnsmasq on 127.0.0.2:53 (src/test/resources/dnsmasq.conf). */
class DynDomainUserTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void load() throws Exception {
        LoadedHome.load(home,
                "insert into operator(id, name) values(2, 'acme')",
                "insert into user(id, op_id, policy_id, name, token) values(51, 2, 1, 'dyn', 'TOKDYN00')",
                "insert into user_ip(op_id, user_id, start_ip, end_ip) values(2, 51, 'upstream.test', ''),"
                        + " (2, 51, 'missing.test', '')");
    }

    @AfterAll
    static void close() throws Exception {
        FreshHome.close();
    }

    @Test
    void hostnameRulesBindTheirAddressesToTheUser() {
        UserDictionary users = UserDictionary.getInstance();
        // The address is unknown before mapping, so the later lookup shows that mapDomains added
        // it.
        assertNull(users.findByIp("10.1.1.1"));
        DynDomainMapper mapper = DynDomainMapper.getInstance();
        // reset runs before mapDomains so that earlier state of the singleton cannot affect the
        // result.
        mapper.reset();
        mapper.mapDomains();

        assertEquals("dyn", users.findByIp("10.1.1.1").name);
        try (DbConnection conn = DbPool.getInstance().getConnection()) {
            assertEquals("acme", conn.queryString("select op_name from dynamic_domain where domain = 'upstream.test' and ip = '10.1.1.1'"));
            assertEquals(1, conn.queryInt("select count(*) from dynamic_domain"), "the name that doesn't resolve is left out");
        }
    }
}
