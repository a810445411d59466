/*
 * Checks ParamTest's format and duplicate rules directly, the duplicate ones against rows inserted
 * by raw SQL into the home's config database.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * ParamTest's input rules, which every DAO save runs before it writes.
 */
class ParamTestRulesTest extends DaoTestHome {

	@Test
	void namesPasswordsAndTokens() {
		// Names take 1 to 64 characters; name characters allow hyphen and underscore but not a
		// dot, while usernames also allow dot and at sign, but not a space.
		assertFalse(ParamTest.isValidNameLen(""));
		assertTrue(ParamTest.isValidNameLen("x".repeat(64)));
		assertFalse(ParamTest.isValidNameLen("x".repeat(65)));
		assertTrue(ParamTest.isValidNameChar("team-a_1"));
		assertFalse(ParamTest.isValidNameChar("team.a"));
		assertTrue(ParamTest.isValidUsernameChar("j.doe@corp-1"));
		assertFalse(ParamTest.isValidUsernameChar("j doe"));
		// Passwords over 128 characters or with a non-ASCII letter fail; tokens take letters and
		// digits only.
		assertFalse(ParamTest.isValidPasswdLen("x".repeat(129)));
		assertFalse(ParamTest.isValidPasswdChar("p\u00e4ss"));
		assertTrue(ParamTest.isValidToken("AB12cd34"));
		assertFalse(ParamTest.isValidToken("AB12-d34"));
	}

	@Test
	void addressesAndRules() {
		// Addresses may be split by commas, spaces or both; a host name fails. An upstream port of
		// 0 or a second colon fails.
		assertTrue(ParamTest.isValidBlockIp("10.0.0.1,10.0.0.2  10.0.0.3"));
		assertFalse(ParamTest.isValidBlockIp("10.0.0.1,host"));
		assertTrue(ParamTest.isValidBlockIp("10.0.0.1, 10.0.0.2"));
		assertTrue(ParamTest.isValidUpstreamDnsServer("127.0.0.2:5353"));
		assertFalse(ParamTest.isValidUpstreamDnsServer("127.0.0.2:0"));
		assertFalse(ParamTest.isValidUpstreamDnsServer("127.0.0.2:53:1"));
		// Returns the first bad item, or empty when all pass: single addresses, ranges in order,
		// CIDR blocks and px1 pass; a reversed range or a /40 prefix is returned.
		assertEquals("", ParamTest.findInvalidAllowedIp("10.0.0.1 10.0.0.5-10.0.0.9 10.0.0.0/8 px1"));
		assertEquals("10.0.0.9-10.0.0.5", ParamTest.findInvalidAllowedIp("10.0.0.1 10.0.0.9-10.0.0.5"));
		assertEquals("10.0.0.0/40", ParamTest.findInvalidAllowedIp("10.0.0.0/40"));
		assertEquals("host", ParamTest.findInvalidAllowedIp("\n10.0.0.1 host"));
		// An empty alternative, a lone star, an escaped dot or an unclosed group each fails.
		assertTrue(ParamTest.isValidClassificationRule("casino|poker"));
		assertFalse(ParamTest.isValidClassificationRule("casino||poker"));
		assertFalse(ParamTest.isValidClassificationRule("a*"));
		assertFalse(ParamTest.isValidClassificationRule("\\."));
		assertFalse(ParamTest.isValidClassificationRule("(abc"));
	}

	@Test
	void duplicates() {
		sql("insert into operator(name) values('Acme')");
		int op = count("select id from operator where name = 'Acme'");
		sql("insert into user(name, token, op_id) values('joe', 'TOKEN123', ?)", op);
		int joe = count("select id from user where name = 'joe'");
		sql("insert into user_ip(user_id, start_ip) values(?, '10.1.1.1')", joe);
		sql("insert into whitelist(domain, op_id) values('w.example', ?)", op);

		// Checks ignore case: ACME clashes with operator Acme, and admin is taken for sub-admins
		// and sign-ups.
		assertTrue(ParamTest.isDupSubAdmin("admin"));
		assertTrue(ParamTest.isDupSubAdmin("ACME"));
		assertTrue(ParamTest.isDupOperator("acme"));
		assertTrue(ParamTest.isDupSignupUsername("admin"));
		// Acme was inserted without a policy, so the per-operator check finds no Default, while
		// the one-argument form does match one.
		assertTrue(ParamTest.isDupPolicy("DEFAULT"));
		assertFalse(ParamTest.isDupPolicy("default", op));
		assertTrue(ParamTest.isDupUser("JOE", op));
		assertFalse(ParamTest.isDupUser("joe", op + 1));
		// Token clashes ignore case and skip the user's own id.
		assertTrue(ParamTest.isDupToken(joe + 1, "token123"));
		assertFalse(ParamTest.isDupToken(joe, "TOKEN123"));
		assertTrue(ParamTest.isDupUserIp("10.1.1.1"));
		assertFalse(ParamTest.isDupUserIp("127.0.0.1"));
		// Whitelist domains clash only within the same operator.
		assertTrue(ParamTest.isDupWhitelistDomain("w.example", op));
		assertFalse(ParamTest.isDupWhitelistDomain("w.example", op + 1));
	}
}
