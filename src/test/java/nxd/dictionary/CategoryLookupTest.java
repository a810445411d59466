/*
 * Loads a home with a custom category, a wildcard domain for it, classifier rules and two built-in
 * list entries, then checks category lookups end to end. The first test covers licence bypass and
 * DomainChecker results named by SearchFormatter. The second serves a page from a local HTTP
 * server and waits, through classified, for the background classifier to store its verdict. The
 * third switches AppConfig.blacklistType between engines, reloading the licence each time, and
 * restores type 5 at the end because the singletons are shared.
 */
package nxd.dictionary;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import app.core.AppConfig;
import app.core.DbPool;
import app.core.FreshHome;
import app.core.LicenseManager;
import app.core.LoadedHome;
import nxd.classifier.DomainListManager;
import nxd.util.DbConnection;

class CategoryLookupTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void load() throws Exception {
        LoadedHome.load(home,
                "insert into category_custom(id, name) values(100, 'Intranet')",
                "insert into category_domain(domain, category_id) values('*.intranet.test', 100)",
                "insert into classifier_ruleset(target, keyword, points, category_id) values('T', 'casino', 5, 16),"
                        + " ('B', 'poker|slots', 3, 16), ('M', 'news', 4, 25)");
        // Built-in list entries live in their own database, reached through connectJahaslist.
        try (DbConnection db = DbPool.getInstance().connectJahaslist()) {
            db.execute("insert into domain_jahas(domain, category) values('portal-site.test', '24'), ('videos.test', '33')");
        }
        // as /A licload: the licence from the install time the schema stamped (the code's own trial)
        LicenseManager.getInstance().reload();
        // as ConfigLoader on a classifier_setup/classifier_ruleset change
        DomainListManager.getInstance().reload();
    }

    @AfterAll
    static void close() throws Exception {
        FreshHome.close();
    }

    @Test
    void builtInListPatternsCustomCategoriesAndUnknownDomains() throws Exception {
        // While bypassFlag is set the lookup returns null; once checkLicense clears it the same
        // domain must resolve, so the null was not cached.
        JahasDic.getInstance().bypassFlag = true; // as checkLicense while the licence is inactive
        assertNull(JahasDic.getInstance().lookup("videos.test", 0));
        JahasDic.getInstance().checkLicense();
        assertFalse(JahasDic.getInstance().bypassFlag, "a fresh install runs the free trial");
        assertEquals("{33}", JahasDic.getInstance().lookup("videos.test", 0).toString(), "not kept as a miss");

        // LocalListener's /D and /DC: check(domain, 1), named by SearchFormatter
        DomainChecker dc = DomainChecker.getInstance();
        SearchFormatter names = SearchFormatter.getInstance();
        assertEquals("Portals", names.format(dc.check("portal-site.test", 1)), "listed as 24, read as 53");
        // A subdomain with no entry of its own takes its parent's category.
        assertEquals("{33}", dc.check("cdn.videos.test", 1).toString(), "the parent's entry");
        assertEquals("{37}", dc.check("thismail.host.test", 1).toString(), "mail. pattern once 'this' is cut");
        assertEquals("Intranet", names.format(dc.check("wiki.intranet.test", 1)));
        // A domain in no list is named Unclassified and queued for the classifier, which marks
        // err_flag TRUE when no page can be fetched.
        assertEquals("Unclassified", names.format(dc.check("unknown-site.test", 1)));

        // the unknown domain went to the classifier; no page can be fetched here
        assertEquals("TRUE", classified("unknown-site.test", "err_flag"));
    }

    @Test
    void classifierScoresAFetchedPageAndStoresItsCategory() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 20400), 0);
        server.createContext("/", ex -> {
            byte[] page = ("<html><head><title>Lucky Casino</title><meta name=\"description\" content=\"casino news\">"
                    + "</head><body><p>Poker and slots</p></body></html>").getBytes(StandardCharsets.UTF_8);
            // The path / answers 302 to /home, so the classifier has to follow the redirect;
            // last_url then records the /home URL.
            if (ex.getRequestURI().getPath().equals("/")) {
                ex.getResponseHeaders().set("Location", "/home");
                ex.sendResponseHeaders(302, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
            }
            ex.close();
        });
        server.start();
        try {
            // requestLookup only queues the domain; the verdict appears later, so every read goes
            // through the polling helper. Category 16 scores 8 in all against 4.
            DomainListManager.getInstance().requestLookup("127.0.0.1:20400");

            // title 5 + body 3 for category 16 beat meta 4 for 25
            assertEquals("16", classified("127.0.0.1:20400", "category_id"));
            // err_flag FALSE marks a successful fetch; title, description and body text are stored
            // in their own columns with the category name.
            assertEquals("http://127.0.0.1:20400/home|Lucky Casino|casino news|Poker and slots|Gambling|FALSE",
                    classified("127.0.0.1:20400", "last_url || '|' || title || '|' || description || '|' || body_text || '|' || category_name || '|' || err_flag"));
            // Once classified, the domain is answered by the built-in lookup too.
            assertEquals("{16}", JahasDic.getInstance().lookup("127.0.0.1:20400", 0).toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void outsideEnginesFollowTheirLicenceEdition() throws Exception {
        AppConfig config = AppConfig.getInstance();
        DomainChecker dc = DomainChecker.getInstance();
        // blacklistType goes back to 5 and the licence is reloaded in finally, since later tests
        // share these singletons.
        try {
            // no licence of edition 6 here: NetSweeperCategoryLookup bypasses itself, custom entries included
            config.blacklistType = 6;
            LicenseManager.getInstance().reload();
            NetSweeperCategoryLookup ns = NetSweeperCategoryLookup.getInstance();
            // The lookup is a singleton thread; it is started only if nothing started it yet,
            // since starting a thread twice throws.
            if (ns.getState() == Thread.State.NEW) ns.start();
            // Waits up to five seconds, 50 tries of 100 ms, for it to bypass itself.
            for (int i = 0; i < 50 && !ns.bypassFlag; i++) Thread.sleep(100);
            assertTrue(ns.bypassFlag);
            // Even the custom Intranet entry yields an empty set while that engine bypasses.
            assertEquals("{}", dc.check("wiki.intranet.test", 1).toString());

            // the free trial is of edition 4, so KomodiaDic stays on
            config.blacklistType = 4;
            LicenseManager.getInstance().reload();
            assertFalse(KomodiaDic.getInstance().bypassFlag);
            // With edition 4 active, the custom category 100 comes back.
            assertEquals("{100}", dc.check("wiki.intranet.test", 1).toString());

            // ZveloDic asks nothing before it has a key
            config.blacklistType = 3;
            assertNull(ZveloDic.getInstance().queryCategory("news.test"));
        } finally {
            config.blacklistType = 5;
            LicenseManager.getInstance().reload();
        }
    }

    /**
     * Polls domain_classified every 100 ms, up to 100 times, returning the first non-empty value
     * of column, which may be any SQL expression over the row, or empty if none appears.
     */
    private static String classified(String domain, String column) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (DbConnection db = DbPool.getInstance().connectJahaslist()) {
                String value = db.queryString("select " + column + " from domain_classified where domain = ?", domain);
                if (!value.isEmpty()) return value;
            }
            Thread.sleep(100);
        }
        return "";
    }
}
