/*
 * Loads one home database for the whole class and checks what it yields: policies, free-time and
 * block-time windows, a custom category, an operator's client quota and the policy-agent
 * arguments. The inserted rows are the fixture. Operator 2 has a free-time window covering the
 * whole day on every weekday, operator 3 has a zero-length window, and operator 4 has a window on
 * yesterday only. The tests share the singletons that the load fills, so state changed in one
 * test, such as quota counts, stays visible to the others.
 */
package nxd.policy;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;
import java.util.BitSet;
import java.util.Calendar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xbill.DNS.Type;

import app.core.FreshHome;
import app.core.LoadedHome;
import nxd.dictionary.DomainChecker;
import nxd.dictionary.FreeTimeDic;
import nxd.dictionary.OperatorDic;
import nxd.dictionary.PolicyDic;
import nxd.dictionary.UserDictionary;
import nxd.util.DateUtil;

class PolicyRulesTest {

    @TempDir
    static Path home;
    /**
     * Calendar numbers the days 1 (Sunday) to 7, so adding 5, taking mod 7 and adding 1 steps back
     * one day with wraparound: Monday 2 gives 1, and Sunday 1 gives 7.
     */
    static final int YESTERDAY = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;

    @BeforeAll
    static void load() throws Exception {
        // Policy 7 blocks categories 3 and 100 from 2000 to 0200, which crosses midnight. Users
        // are looked up as "name,op_id". Operator 4's only window runs from 2359 until 2358 and is
        // set on yesterday's weekday.
        LoadedHome.load(home,
                "insert into operator(id, name, passwd, max_user) values(2, 'acme', 'secret', 2), (3, 'other', 'x', 1), (4, 'late', 'x', 1)",
                "insert into policy(id, op_id, name, block_category, bt_stime, bt_etime) values(7, 2, 'night', '3,100', '2000', '0200'),"
                        + " (8, 2, 'free', '', '0000', '0000')",
                "insert into user(id, op_id, policy_id, ft_policy_id, name, token) values(31, 2, 7, 8, 'kid', 'TOKKID00'),"
                        + " (32, 3, 7, 0, 'adult', 'TOKADULT')",
                "insert into free_time(op_id, stime, etime, wday) values(2, '0000', '2400', '1,2,3,4,5,6,7'),"
                        + " (3, '1000', '1000', '1,2,3,4,5,6,7'), (4, '2359', '2358', '" + YESTERDAY + "')",
                "insert into category_custom(id, name) values(100, 'custom')",
                "insert into category_domain(domain, category_id) values('*.custom.test', 100)",
                "insert into policy_proxy(op_id) values(2)");
    }

    @AfterAll
    static void close() throws Exception {
        FreshHome.close();
    }

    @Test
    void freeTimeSwitchesTheOperatorsUsersToTheirFreeTimePolicy() {
        PolicyDic policies = PolicyDic.getInstance();
        UniqNameUtils kid = UserDictionary.getInstance().findByName("kid,2");
        Operator acme = OperatorDic.getInstance().findById(2);
        assertTrue(acme.freeTimeFlag);
        // Because the operator's free-time flag is set, getPolicyId returns the user's free-time
        // policy 8 instead of the regular policy 7.
        assertEquals("free", policies.getById(kid.getPolicyId(acme.freeTimeFlag)).name);
        assertTrue(kid.getInfo().contains("pname : night, appPname : free, isFreeTime : 1, name : kid"));

        UniqNameUtils adult = UserDictionary.getInstance().findByName("adult,3");
        // Operator 3's window starts and ends at 1000, so it has no length and must not set the
        // flag.
        assertFalse(OperatorDic.getInstance().findById(3).freeTimeFlag, "an empty window is dropped");
        // User 32 has ft_policy_id 0, so passing true still returns its regular policy 7.
        assertEquals(7, adult.getPolicyId(true), "no free-time policy: the regular one");
        // No policy 99 was inserted; the lookup is expected to return an entry named Default.
        assertEquals("Default", policies.getById(99).name);
    }

    @Test
    void freeTimeWindowPastMidnightEndsOnTheNextDay() {
        // HHmm strings have a fixed width, so comparing them as text orders them by time. From
        // 23:58 onward, yesterday's window has ended, so the test is skipped then.
        assumeTrue(DateUtil.format("HHmm").compareTo("2358") < 0);
        // refresh recomputes the flags at the current time, not at the time of the load.
        FreeTimeDic.getInstance().refresh();
        assertTrue(OperatorDic.getInstance().findById(4).freeTimeFlag, "set for yesterday from 23:59 until 23:58");
    }

    @Test
    void blockTimeWindowWrapsPastMidnight() {
        Policy night = PolicyDic.getInstance().getById(7);
        // For the wrapping window 2000 to 0200, the start counts as inside and the end does not,
        // so 2000 and 0159 are active while 0200 and 1959 are not.
        for (String t : new String[] { "2000", "0159" }) {
            night.checkTimeWindow(t);
            assertTrue(night.timeActive, t);
        }
        for (String t : new String[] { "0200", "1959" }) {
            night.checkTimeWindow(t);
            assertFalse(night.timeActive, t);
        }
        Policy free = PolicyDic.getInstance().getById(8);
        // Policy 8 starts and ends at 0000, so no time lies inside it, not even 0000.
        free.checkTimeWindow("0000");
        assertFalse(free.timeActive);
    }

    @Test
    void customCategoryMeetsTheBlockedCategories() {
        // The only category row is the wildcard *.custom.test mapped to 100. A subdomain must
        // match it, and so must the bare custom.test.
        BitSet bits = DomainChecker.getInstance().getCategories("www.custom.test", Type.A);
        assertEquals(100, bits.nextSetBit(0));
        // Policy 7's block list 3,100 contains 100, while policy 8's empty list shares no bit with
        // it.
        assertTrue(bits.intersects(PolicyDic.getInstance().getById(7).blockCategory));
        assertFalse(bits.intersects(PolicyDic.getInstance().getById(8).blockCategory));
        assertTrue(DomainChecker.getInstance().getCategories("custom.test", Type.A).get(100));
    }

    @Test
    void operatorQuotaAdmitsTheFirstClientsOnly() {
        // With max_user 2, the first two distinct clients get false and the third gets true. The
        // count is 3 because it includes the refused client. After resetCounters the third client
        // is admitted.
        Operator acme = OperatorDic.getInstance().findById(2);
        assertFalse(acme.checkDomain("10.0.0.1"));
        assertFalse(acme.checkDomain("10.0.0.2"));
        assertTrue(acme.checkDomain("10.0.0.3"));
        assertFalse(acme.checkDomain("10.0.0.1"), "admitted clients stay admitted");
        assertEquals(3, acme.domainCount());
        OperatorDic.getInstance().resetCounters();
        assertFalse(acme.checkDomain("10.0.0.3"));
    }

    @Test
    void agentArgumentsForAUser() {
        UniqNameUtils kid = UserDictionary.getInstance().findByName("kid,2");
        // The password comes from acme's operator row.
        String args = PolicyAgent.getInstance().buildArgs(kid, PolicyAgent.MODE_AUTO_SWITCH);
        assertTrue(args.contains("pw:secret"), args);
        assertNotNull(nxd.dictionary.PolicyProxyDic.getInstance().getById(2));
    }
}
