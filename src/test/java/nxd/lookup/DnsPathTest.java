package nxd.lookup;

import static nxd.lookup.DnsTestSetup.address;
import static nxd.lookup.DnsTestSetup.udp;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import app.core.AppConfig;
import app.core.FreshHome;
import nxd.cache.ConnectionCache;
import nxd.cache.DnsMessageUtil;
import nxd.cache.RedirectCache;
import nxd.cache.ResolverFactory;
import nxd.dictionary.CounterFlusher;

/**
 * The query path from the listeners to the answer. Without a licence every query of a user is
 * refused with code 123 and hasRouting, which the code answers like an allowed query.
 */
class DnsPathTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void load() throws Exception {
        // upstream_dns1 uses the ip:port form with this server's own UDP port, and upstream_dns2
        // is left empty.
        DnsTestSetup.load(home,
                "update config set enable_login_redirection = 'TRUE', block_redi_ip = '10.9.9.9'",
                "update access_control set dns_blocked = '127.0.0.9'",
                "insert into conditional_forwarder(domain, ip) values('*.cond.test', '127.0.0.2')",
                "insert into redirection(src, dst) values('redir.test', '10.7.7.7'), ('cname.test', 'redirect-target.test')",
                "update policy set safe_mode = 1 where id = 1",
                "update dns_setup set upstream_dns1 = '127.0.0.1:" + DnsTestSetup.UDP_PORT + "', upstream_dns2 = '', drop_attack_request_by_domain = 'TRUE'");
    }

    @AfterAll
    static void close() throws Exception {
        FreshHome.close();
    }

    @Test
    void userGetsTheUpstreamAnswerOverUdpAndTls() throws Exception {
        assertEquals("10.1.1.1", address("127.0.0.1", "upstream.test"));
        // The same path over TLS: the first answer record is the CNAME from alias.test to
        // upstream.test.
        Message tls = DnsTestSetup.tls("alias.test", Type.A);
        assertEquals("upstream.test.", ((CNAMERecord) tls.getSection(Section.ANSWER).get(0)).getTarget().toString());
        // An NXDOMAIN from upstream reaches the client as NXDOMAIN.
        assertEquals(Rcode.NXDOMAIN, udp("127.0.0.1", "nothere.test", Type.A).getRcode());
    }

    @Test
    void upstreamWrittenIpPortIsAskedOnThatPort() throws Exception {
        // With upstream_dns empty the resolvers use dns_setup, here this server's own UDP port.
        AppConfig config = AppConfig.getInstance();
        // The list read from the file is kept and put back in finally, so the tests that follow
        // see it unchanged.
        List<String> fromFile = config.upstreamDnsList;
        config.upstreamDnsList = new ArrayList<>();
        try {
            // The resolver built now must ask port 20100 from the ip:port entry rather than the
            // default port.
            Resolver resolver = ResolverFactory.getInstance().createResolver();
            assertEquals("10.1.1.1", DnsMessageUtil.firstAddress(resolver.send(DnsMessageUtil.newQuery("upstream.test", Type.A))));
        } finally {
            config.upstreamDnsList = fromFile;
        }
    }

    @Test
    void queryWithIdZeroIsAnsweredWithIdZero() throws Exception {
        Message query = DnsMessageUtil.newQuery("id0.upstream.test", Type.A);
        // Sets ID 0 explicitly, since ID 0 is the case under test.
        query.getHeader().setID(0);
        Message reply = udp("127.0.0.1", query);
        // udp returns null when no reply arrives within its two-second timeout.
        assertNotNull(reply, "the forwarded reply must carry the query's ID");
        assertEquals(0, reply.getHeader().getID());
    }

    @Test
    void clientWithNoUserGetsTheLoginRedirectForAddressQueriesOnly() throws Exception {
        // A client with no user gets the login redirect address for an A query.
        assertEquals("10.9.9.9", address("127.0.0.3", "upstream.test"));
        // The same client gets no reply at all for an MX query.
        assertNull(udp("127.0.0.3", "upstream.test", Type.MX));
        // With two redirect addresses set, the answer holds two A records. The single address is
        // then set back.
        RedirectCache.getInstance().setBlockRedirectIp("10.9.9.9, 10.9.9.8"); // a list, as ParamTest.isValidBlockIp takes it
        assertEquals(2, udp("127.0.0.3", "upstream.test", Type.A).getSection(Section.ANSWER).size());
        RedirectCache.getInstance().setBlockRedirectIp("10.9.9.9");
    }

    @Test
    void agentSignalsAndIpSessions() throws Exception {
        assertEquals("127.100.100.100", address("127.0.0.4", "tokalice.ping.signal.dnsvendor.example"));
        assertEquals("127.100.100.1", address("127.0.0.4", "nobody00.ping.signal.dnsvendor.example"));
        assertEquals("10.9.9.9", address("127.0.0.4", "upstream.test"));

        // After the ipupdate signal, the same client gets the upstream answer.
        assertEquals("127.100.100.100", address("127.0.0.4", "tokalice.ipupdate.signal.dnsvendor.example"));
        assertEquals("10.1.1.1", address("127.0.0.4", "upstream.test"), "the IP session maps the client to alice");
        assertEquals("127.100.100.2", address("127.0.0.1", "tokalice.ipupdate.signal.dnsvendor.example"),
                "a static IP user cannot move");
    }

    @Test
    void localDomainAndConditionalForwardingAreAnsweredUncached() throws Exception {
        // The local lan name, the conditional forwarder name and a normal upstream name each
        // resolve to their own address.
        assertEquals("10.4.4.4", address("127.0.0.1", "host.local.lan"));
        assertEquals("10.5.5.5", address("127.0.0.1", "a.cond.test"));
        assertEquals("10.1.1.1", address("127.0.0.1", "www.upstream.test"));
        // Only the upstream answer is stored in ConnectionCache; the local and conditional answers
        // are not.
        ConnectionCache cache = ConnectionCache.getInstance();
        assertFalse(cache.hasRecord("host.local.lan", Type.A));
        assertFalse(cache.hasRecord("a.cond.test", Type.A));
        assertTrue(cache.hasRecord("www.upstream.test", Type.A));
    }

    @Test
    void redirectionTableAndSafeSearch() throws Exception {
        // A redirection row with an IP becomes an A answer. A row with a name becomes a CNAME
        // whose target is then resolved to 10.2.2.2.
        assertEquals("10.7.7.7", address("127.0.0.1", "redir.test"));
        Message cname = udp("127.0.0.1", "cname.test", Type.A);
        assertEquals("redirect-target.test.", ((CNAMERecord) cname.getSection(Section.ANSWER).get(0)).getTarget().toString());
        assertEquals("10.2.2.2", DnsMessageUtil.firstAddress(cname));
        Message google = udp("127.0.0.1", "www.google.com", Type.A);
        assertEquals("forcesafesearch.google.com.", ((CNAMERecord) google.getSection(Section.ANSWER).get(0)).getTarget().toString());
        assertEquals("10.3.3.3", DnsMessageUtil.firstAddress(google));
    }

    @Test
    void ingressDropsBlockedClientsAndRequestTypes() throws Exception {
        // Dropped queries get no reply, so udp returns null.
        assertNull(udp("127.0.0.9", "upstream.test", Type.A), "access_control dns_blocked");
        assertNull(udp("127.0.0.1", "upstream.test", Type.ANY), "blocked_request_type 255");

        // With the count set to 2, the first TXT query is answered and the second is dropped.
        AppConfig.getInstance().attackDomainCount = 2; // attack_domain_cnt
        assertNotNull(udp("127.0.0.1", "txt.upstream.test", Type.TXT));
        assertNull(udp("127.0.0.1", "txt.upstream.test", Type.TXT), "the second TXT query reaches the count");
        // Clearing the per-domain counts does not lift the flag; the domain's TXT queries stay
        // dropped.
        CounterFlusher.getInstance().clearCounts(); // as each minute
        assertNull(udp("127.0.0.1", "txt.upstream.test", Type.TXT), "the domain stays flagged");
    }
}
