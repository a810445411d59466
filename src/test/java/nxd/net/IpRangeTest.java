/*
 * Checks that the access-control singleton reads allow and block entries written as CIDR blocks,
 * dash ranges and single addresses, and that it compares addresses as numbers rather than as text.
 * Entries are staged with the add calls and take effect at commit.
 */
package nxd.net;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import nxd.dictionary.AccessControl;

class IpRangeTest {

    @Test
    void accessControlMatchesCidrRangesAndAddressesNumerically() {
        AccessControl access = AccessControl.getInstance();
        access.addDnsAllowed("192.168.0.77/24");
        access.addDnsAllowed("10.0.0.2-10.0.0.100");
        access.addDnsAllowed("172.16.0.1");
        access.addDnsBlocked("10.0.0.9");
        // A prefix over 32 and a range with two dashes are malformed, and the asserts below expect
        // each of them to add no address.
        access.addDnsAllowed("10.1.0.0/40");
        access.addDnsAllowed("10.2.0.1-10.2.0.2-10.2.0.3");
        access.commit();

        assertTrue(access.isDnsAllowed("192.168.0.0"));
        assertTrue(access.isDnsAllowed("192.168.0.255"));
        assertFalse(access.isDnsAllowed("192.168.1.0"));
        assertTrue(access.isDnsAllowed("10.0.0.9"), "9 lies between 2 and 100 as a number");
        assertFalse(access.isDnsAllowed("10.0.0.101"));
        assertTrue(access.isDnsAllowed("172.16.0.1"));
        assertFalse(access.isDnsAllowed("10.1.0.1"), "a bad CIDR adds nothing");
        assertFalse(access.isDnsAllowed("10.2.0.2"), "a bad range adds nothing");
        assertTrue(access.isDnsBlocked("10.0.0.9"));
        assertFalse(access.isDnsBlocked("10.0.0.10"));

        // Nothing was staged since the last commit, and the asserts expect both lists to be empty
        // after this commit.
        access.commit();
        assertTrue(access.isDnsAllowed("192.0.2.1"), "an empty allow list allows all");
        assertFalse(access.isDnsBlocked("10.0.0.9"));
    }
}
