/*
 * Builds a WhiteRuleSet from built-in list files and whitelist rows in a fresh home, then checks
 * what findRule returns for global, keyword, operator and policy rules.
 */
package nxd.dictionary;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.core.FreshHome;
import app.core.LoadedHome;

class WhiteRuleSetTest {

    @TempDir
    static Path home;
    static WhiteRuleSet rules;

    @BeforeAll
    static void load() throws Exception {
        // the built-in lists are read once, when the set is made
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("conf/system-block.txt"), "sysblock.test\n");
        Files.writeString(home.resolve("conf/system-bypass.txt"), "cdnbypass\n\n");
        // The singleton is cleared by reflection so getInstance builds a new set that reads the
        // files just written.
        Field f = WhiteRuleSet.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // Rows with operator 0 are global; rows 24 and 25 belong to operator 2, and 25 is tied to
        // policy 7 through wh_policy.
        LoadedHome.load(home,
                "insert into whitelist(id, op_id, domain, admin_block) values(21, 0, 'bad.test', 'TRUE'),"
                        + " (22, 0, '*.ads.test', 'TRUE')",
                "insert into whitelist(id, op_id, domain, bypass_filter, bypass_log) values(23, 0, 'quiet.test', 'TRUE', 'TRUE'),"
                        + " (24, 2, 'op.test', 'TRUE', 'FALSE'), (25, 2, 'pol.test', 'TRUE', 'FALSE')",
                "insert into wh_policy(wh_id, policy_id) values(25, 7)",
                "insert into whitelist_kw(keyword, drop_packet) values('tracker', 'TRUE')");
        rules = WhiteRuleSet.getInstance();
    }

    @AfterAll
    static void close() throws Exception {
        FreshHome.close();
    }

    @Test
    void globalRulesAsTheRequestHandlerReadsThem() {
        WhiteRule admin = rules.findRule("bad.test", 0);
        assertTrue(admin.isGlobal() && admin.adminBlock);
        // The wildcard rule covers subdomains and the bare domain alike.
        assertTrue(rules.findRule("x.ads.test", 0).adminBlock);
        assertTrue(rules.findRule("ads.test", 0).adminBlock);
        assertTrue(rules.findRule("quiet.test", 0).isTotalBypass());
        // A keyword matches inside a longer name, as tracker does in a.tracker.test.
        assertTrue(rules.findRule("a.tracker.test", 0).dropPacket);
        assertTrue(rules.findRule("sysblock.test", 0).systemBlock);
        // cdnbypass matches inside the name, while the file's blank line matches nothing, as
        // other.test below stays unmatched.
        assertTrue(rules.findRule("img.cdnbypass.test", 0).isTotalBypass(), "built-in bypass keyword");

        WhiteRule none = rules.findRule("other.test", 0);
        // A domain in no rule still yields a WhiteRule, not null, with every flag false.
        assertFalse(none.isMatched() || none.adminBlock || none.bypassFilter || none.dropPacket);
    }

    @Test
    void operatorAndPolicyRules() {
        WhiteRule op = rules.findRule("op.test", 2);
        // op.test applies to operator 2 and not to operator 3.
        assertTrue(op.appliesToOperator(2) && op.bypassFilter);
        assertFalse(rules.findRule("op.test", 3).appliesToOperator(3));

        WhiteRule pol = rules.findRule("pol.test", 2);
        // A rule tied to a policy applies by policy rather than to the whole operator: 7 matches,
        // 8 does not.
        assertFalse(pol.appliesToOperator(2));
        assertTrue(pol.appliesToPolicy(7));
        assertFalse(pol.appliesToPolicy(8));
    }
}
