/*
 * Exercises ConnectionCache on the query path that DnsTestSetup.load starts once for the class,
 * with the negative cache switched on in dns_setup. Tests put A answers straight into the cache
 * with add, then read them back through getCachedResponse or by resolving through the local server
 * with address. The cache and DnsSetup are singletons shared by all tests, so the AfterEach hook
 * resets minCacheTtl to 60 after a test lowers it.
 */
package nxd.cache;

import static nxd.lookup.DnsTestSetup.address;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import app.core.FreshHome;
import nxd.lookup.DnsTestSetup;
import nxd.lookup.Request;

/** The response cache on the running query path (DnsTestSetup). */
class DnsCacheTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void load() throws Exception {
        DnsTestSetup.load(home, "update dns_setup set use_negative_cache = 'TRUE'");
    }

    @AfterEach
    void restore() {
        // ttlsBelowTheMinimumAreRaised relies on this minimum of 60.
        DnsSetup.getInstance().minCacheTtl = 60;
    }

    @AfterAll
    static void close() throws Exception {
        FreshHome.close();
    }

    private static Message answer(String name, String ip, int ttl) throws Exception {
        Message msg = DnsMessageUtil.newQuery(name, Type.A);
        msg.addRecord(new ARecord(Name.fromString(name + "."), DClass.IN, ttl, Address.getByAddress(ip)), Section.ANSWER);
        return msg;
    }

    private static String cached(String name) throws Exception {
        return DnsMessageUtil.firstAddress(ConnectionCache.getInstance().getCachedResponse(new Request(name, Type.A)));
    }

    @Test
    void expiredAnswerThatWasAskedForIsRefreshedThroughTheQueue() throws Exception {
        ConnectionCache cache = ConnectionCache.getInstance();
        // A minimum of 0 keeps the one-second TTL below, so the entry can really expire.
        DnsSetup.getInstance().minCacheTtl = 0;
        cache.add("short.upstream.test", answer("short.upstream.test", "10.0.0.1", 1));
        assertEquals("10.0.0.1", address("127.0.0.1", "short.upstream.test"), "served from the cache");

        // Sleeps past the one-second TTL before expire runs.
        Thread.sleep(1100);
        cache.expire();
        // Polls up to 30 times at 100 ms, about 3 seconds, until the refreshed record is back in
        // the cache.
        for (int i = 0; i < 30 && !cache.hasRecord("short.upstream.test", Type.A); i++) Thread.sleep(100);
        // The upstream answers with an address other than the one added, so this value proves the
        // refresh came through the queue.
        assertEquals("10.1.1.1", cached("short.upstream.test"), "refreshed from the upstream");
    }

    @Test
    void ttlsBelowTheMinimumAreRaised() throws Exception {
        ConnectionCache.getInstance().add("min.upstream.test", answer("min.upstream.test", "10.0.0.2", 5));
        Message msg = ConnectionCache.getInstance().getCachedResponse(new Request("min.upstream.test", Type.A));
        // The added TTL of 5 is raised to the minimum of 60.
        assertEquals(60, msg.getSection(Section.ANSWER).get(0).getTTL());
    }

    @Test
    void negativeAnswersAreCached() throws Exception {
        // An empty result means no address came back for the missing name.
        assertEquals("", address("127.0.0.1", "missing.test"));
        assertEquals(Rcode.NXDOMAIN, ConnectionCache.getInstance().getCachedResponse(new Request("missing.test", Type.A)).getRcode());
    }

    @Test
    void persistentCacheIsLoadedBack() throws Exception {
        ConnectionCache cache = ConnectionCache.getInstance();
        cache.add("kept.upstream.test", answer("kept.upstream.test", "10.0.0.3", 300));
        // save writes the cache out, clear empties memory, and the null check proves that only
        // load brings the entry back.
        cache.save();
        cache.clear();
        assertNull(cache.getCachedResponse(new Request("kept.upstream.test", Type.A)));
        cache.load();
        assertEquals("10.0.0.3", cached("kept.upstream.test"));
    }
}
