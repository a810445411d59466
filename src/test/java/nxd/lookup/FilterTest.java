package nxd.lookup;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.BitSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xbill.DNS.Type;

import app.core.FreshHome;
import app.core.LicenseManager;
import app.core.LoadedHome;
import nxd.dictionary.OperatorDic;
import nxd.dictionary.PolicyDic;
import nxd.dictionary.UserDictionary;
import nxd.dictionary.WhiteRule;
import nxd.dictionary.WhiteRuleSet;

class FilterTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void load() throws Exception {
        LoadedHome.load(home,
                "insert into operator(id, name) values(2, 'acme')",
                "insert into user(id, op_id, policy_id, name, token) values(41, 2, 1, 'u', 'TOKU0000')",
                "insert into user_ip(op_id, user_id, start_ip, end_ip) values(2, 41, '10.0.0.5', '')",
                "insert into whitelist(op_id, domain, admin_block) values(0, 'bad.test', 'TRUE')");
    }

    @AfterAll
    static void close() throws Exception {
        FreshHome.close();
    }

    /** Without a licence the first check refuses (123), before the admin block, and hasRouting lets the answer through. */
    @Test
    void withoutALicenceAllowQueryRefusesBeforeAnyRule() throws Exception {
        // categoryBits is an empty BitSet, so no category matches.
        Request req = new Request();
        req.domain = "bad.test";
        req.queryType = Type.A;
        req.clientAddress = "10.0.0.5";
        req.categoryBits = new BitSet();
        req.user = UserDictionary.getInstance().findByIp(req.clientAddress);
        req.category = OperatorDic.getInstance().findById(req.user.opId);
        // The policy id depends on the freeTimeFlag of the object stored in req.category.
        req.policy = PolicyDic.getInstance().getById(req.user.getPolicyId(req.category.freeTimeFlag));
        // adminBlock being true proves the whitelist row was found, so a refusal without code 123
        // would have come from the rule.
        WhiteRule rule = WhiteRuleSet.getInstance().findRule(req.domain, 0);
        assertTrue(rule.adminBlock);

        // the state the licence checker leaves here, where the licence server can't be reached
        LicenseManager licence = LicenseManager.getInstance();
        // Records whether a block reason was already set, so finally only unblocks a block this
        // test added.
        boolean wasBlocked = !licence.getBlockReason().isEmpty();
        licence.block("connErrCnt");
        try {
            // allowQuery is private and is reached through reflection with the exact parameter
            // types.
            Method allowQuery = RequestHandler.class.getDeclaredMethod("allowQuery", Request.class, WhiteRule.class);
            allowQuery.setAccessible(true);
            // The handler gets id 0 and null resolver and queue; it exists only to call the
            // method.
            assertFalse((Boolean) allowQuery.invoke(new RequestHandler(0, null, null), req, rule));
            // Code 123 and hasRouting are set even though allowQuery returns false.
            assertEquals(123, req.counter);
            assertTrue(req.hasRouting);
        } finally {
            if (!wasBlocked) licence.unblock();
        }
    }
}
