/*
 * Exercises the operator, user, login, policy and sign-up DAOs against the config database of a
 * fresh home and the socket listener inherited from DaoTestHome. The helpers operator and user
 * create rows through the DAOs and read back their id or data, so each test works on its own
 * operator name. Tests check update_time notices after clearNotices and the command lines the
 * listener records, and the login test fills replies before any command is sent. Tests in the
 * class share one database and the AppConfig singleton, so values set in one test stay for later
 * ones.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.core.AppConfig;
import app.core.AppPaths;
import app.core.LicenseManager;
import nxd.data.*;
import nxd.util.FileUtil;

/**
 * Operators, their users, sessions and policies, and sign-ups, through the DAOs.
 */
class DaoUsersTest extends DaoTestHome {

	/** The free trial counts from the install time the schema stamped, as after a start. */
	@BeforeAll
	static void startTrial() {
		// The trial clock comes from config.install_time, which the schema sets; it is copied into
		// AppConfig before the licence reload so the reload counts from it.
		try (nxd.util.DbConnection db = DaoUtil.getDbConfig()) {
			AppConfig.getInstance().installTime = db.queryString("select install_time from config");
		}
		LicenseManager.getInstance().reload();
	}

	/** A new operator with room for 2 users, 1 user IP and 3 policies. */
	static int operator(String name) {
		OperatorData d = new OperatorData();
		d.name = name;
		d.passwd = DigestUtils.shaHex("pw");
		d.type = 2;
		d.maxUser = 2;
		d.maxUserIp = 1;
		d.maxPolicy = 3;
		assertTrue(new OperatorDao().insert(d));
		// Returns the new id by reading it back by name. The limits set above drive later checks:
		// one user IP range and three policies.
		return count("select id from operator where name = ?", name);
	}

	static UserData user(int op, String name) {
		UserData u = new UserData();
		u.name = name;
		u.passwd = "pw";
		// The plain password is given; the stored value, read back here, is its SHA-1 hex, as
		// usersAndIps checks.
		assertTrue(new UserDao(op).insert(u));
		return new UserDao(op).selectOneByName(name);
	}

	@Test
	void operators() {
		clearNotices();
		int op = operator("acme");
		assertNotice("operator");
		// Inserting an operator also makes its first policy, which is why a policy notice appears
		// and policyCnt is 1.
		assertNotice("policy");
		OperatorData o = new OperatorDao().selectOne(op);
		assertEquals(DigestUtils.shaHex("pw"), o.passwd);
		assertEquals(1, o.policyCnt);
		assertEquals(0, o.userCnt);
		// One policy of the three allowed, so the limit is not reached.
		assertFalse(ParamTest.hasMaxPolicyForOperator(op));
		assertNull(new OperatorDao().selectOne(op + 100));
		assertFalse(new OperatorDao().insert(o));
		// At least 2, this operator's maxUser; other operators made in the class may add to the
		// sum.
		assertTrue(new OperatorDao().selectSum().maxUserActive >= 2);

		assertFalse(DaoUtil.isOpTrialLicenseExpired(op));
		// An old creation stamp puts the operator's trial past its end.
		sql("update operator set ctime = '201001010000' where id = ?", op);
		assertTrue(DaoUtil.isOpTrialLicenseExpired(op));
	}

	@Test
	void usersAndIps() throws Exception {
		int op = operator("beta");
		clearNotices();
		UserData u = user(op, "john");
		assertNotice("user");
		UserDao dao = new UserDao(op);
		assertEquals(DigestUtils.shaHex("pw"), u.passwd);
		assertEquals("Default", u.policyName);
		assertTrue(ParamTest.isValidToken(u.token));
		assertTrue(dao.newToken(u.id));
		assertNotEquals(u.token, dao.selectOne(u.id).token);
		u.description = "desk";
		assertTrue(dao.update(u));
		// A 101-character description is refused, while the short one above passes.
		u.description = "d".repeat(101);
		assertFalse(dao.update(u));
		// Updates leave the stored password hash as it was.
		assertEquals(DigestUtils.shaHex("pw"), dao.selectOne(u.id).passwd);
		// Inserting the same name again for this operator fails.
		assertFalse(dao.insert(u));

		UserIpData ip = new UserIpData();
		ip.userId = u.id;
		ip.startIp = "192.168.1.10";
		ip.endIp = "192.168.1.20";
		assertTrue(dao.addIp(ip));
		ip.startIp = "192.168.2.10";
		// A second range is refused because operator() allows only one user IP.
		assertFalse(dao.addIp(ip));
		int ipId = dao.selectOne(u.id).ipList.get(0).id;
		// A DAO for another operator id can't delete this operator's range.
		assertFalse(new UserDao(op + 1).deleteIp(ipId));
		assertTrue(dao.deleteIp(ipId));

		new MobileConfigDao().restoreDefault();
		String text = FileUtil.readText(dao.writeMobileConfigFile(u.id));
		// The written file must carry the current token and no leftover #{ placeholder.
		assertTrue(text.contains(dao.selectOne(u.id).token) && !text.contains("#{"));

		assertTrue(dao.delete(u.id));
		assertEquals(0, dao.selectCount());
	}

	@Test
	void userLoginSessionsAndUserTest() throws Exception {
		int op = operator("gamma");
		String token = user(op, "kim").token;
		String kim = "kim," + op;
		// Keys end with a space so prefixes don't overlap: a line starting /LT does not start with
		// "/L ", and /LO lines match no key, so they get no answer.
		replies.put("/L ", "/OK");
		replies.put("/LT ", "/OK");
		replies.put("/FU ", kim);
		replies.put("/T ", "name : kim, grp : a,b, pname : Default, appPname : Night, isFreeTime : 1");
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> "10.0.0.5");
		UserLoginDao dao = new UserLoginDao(req);
		assertFalse(dao.login("kim", "wrong", "gamma"));
		assertFalse(dao.login("kim", "pw", "nowhere"));
		AppConfig.getInstance().enableLoginRedirection = true;
		clearNotices();
		// The name is matched without regard to case, and the command line keeps it as typed, Kim.
		assertTrue(dao.login("Kim", "pw", "gamma"));
		assertTrue(received.contains("/L 10.0.0.5 Kim," + op));
		// The login also records a notice whose tname is that same command line.
		assertNotice("/L 10.0.0.5 Kim," + op);
		assertTrue(dao.createIpSessionByToken("10.0.0.6", token));
		assertTrue(received.contains("/LT " + token + " 10.0.0.6"));
		assertTrue(dao.deleteIpSession("10.0.0.6"));
		// Logout lines get no reply, so the test polls until the listener has logged them.
		awaitReceived("/LO 10.0.0.6");
		dao.logout();
		awaitReceived("/LO 10.0.0.5");

		UserTestDao test = new UserTestDao();
		assertEquals("kim", test.findUser("10.0.0.5"));
		UserTestData t = test.test("kim", op);
		// The /T answer is split into fields: appPname gives appliedPolicyName and isFreeTime 1
		// gives true.
		assertTrue(received.contains("/T " + kim));
		assertEquals("kim", t.name);
		assertEquals("Night", t.appliedPolicyName);
		assertTrue(t.isFreeTime);

		// A cluster slave's login goes to the master (NodeListener), where its logout goes.
		AppConfig cfg = AppConfig.getInstance();
		// cluster_mode is 2 only while the slave DAO is built and is back to 0 right after, so
		// only that instance acts as a slave.
		FileUtil.writeValue(AppPaths.cfgPropertiesPath, "cluster_mode", "2");
		cfg.masterIp = "127.0.0.1";
		cfg.nodePort = cfg.localPort;
		// With localPort set to 1 and nodePort pointing at the test listener, the login reaches
		// the listener through the master path; localPort is restored before the assert so a
		// failure does not leave it changed.
		cfg.localPort = 1;
		UserLoginDao slave = new UserLoginDao(req);
		FileUtil.writeValue(AppPaths.cfgPropertiesPath, "cluster_mode", "0");
		boolean loggedIn = slave.login("kim", "pw", "gamma");
		cfg.localPort = cfg.nodePort;
		assertTrue(loggedIn);
	}

	@Test
	void policiesAndLinks() {
		int op = operator("delta");
		clearNotices();
		PolicyDao dao = new PolicyDao(op);
		PolicyData p = new PolicyData();
		p.name = "Kids";
		assertTrue(dao.insert(p));
		assertNotice("policy");
		PolicyData k = dao.selectOneByName("Kids");
		k.blockCategoryArr = new String[] { "3", "7" };
		k.btStime = "08:00";
		k.blockAll = true;
		assertTrue(dao.update(k));
		k = dao.selectOne(k.id);
		// The category array is saved joined with commas, and the time loses its colon, 08:00
		// becoming 0800.
		assertEquals("3,7", k.blockCategory);
		assertEquals("0800", k.btStime);
		assertTrue(k.blockAll);
		assertEquals(2, k.blockCategoryList.stream().filter(c -> c.checkFlag).count());
		PolicyData copy = new PolicyData();
		copy.name = "Kids2";
		copy.copyId = k.id;
		// copyId takes the settings of the Kids policy, as the copied blockCategory shows.
		assertTrue(dao.insert(copy));
		assertEquals("3,7", dao.selectOneByName("Kids2").blockCategory);
		copy.name = "Kids3";
		// The operator now holds Default, Kids and Kids2, three policies, its maximum, so a fourth
		// is refused.
		assertFalse(dao.insert(copy));
		// The new operator has only its default policy of three, so the refusal is not its policy
		// limit.
		assertFalse(new PolicyDao(operator("omega")).insert(copy));

		PolicyData g = dao.selectGlobal();
		g.blockUnclass = true;
		assertTrue(dao.updatePolicyTemplate(g));
		assertTrue(dao.selectGlobal().blockUnclass);

		sql("insert into real_uname_cache(op_id, real_uname) values(?, 'ann'), (?, 'bob')", op, op);
		// The two cached real user names inserted for this operator, ann and bob, are its
		// available users.
		assertEquals(2, dao.getAvailUsers().size());
		assertTrue(dao.linkUser(k.id, new String[] { "ann" }));
		assertNotice("policy_user");
		assertEquals(1, dao.getLinkedUserCount(k.id));
		assertTrue(dao.unlinkUser(dao.getLinkedUsers(k.id).get(0).id));
		// Unlinking records a notice named by the removal command with the user name and operator
		// id.
		assertNotice("/PUDEL ann " + op);

		UserData u = user(op, "lee");
		u.policyId = k.id;
		new UserDao(op).update(u);
		int def = DaoUtil.getDefaultPolicyIdForOperator(op);
		// The default policy can't be deleted; deleting Kids moves its user lee back to the
		// default.
		assertFalse(dao.delete(def));
		assertTrue(dao.delete(k.id));
		assertEquals(def, new UserDao(op).selectOne(u.id).policyId);
	}

	@Test
	void signupRequests() {
		SignupRequestDao dao = new SignupRequestDao();
		SignupRequestData s = new SignupRequestData();
		s.username = "newco";
		s.passwd = "pw";
		s.email = "boss@newco.example";
		s.userNum = 10;
		s.type = 3;
		assertTrue(dao.insert(s));
		// A second request with the same username is refused.
		assertFalse(dao.insert(s));
		dao.addKw("newco");
		assertEquals(1, dao.selectCount());
		SignupRequestData r = dao.selectOneByName("newco");
		assertFalse(r.approvedFlag);
		clearNotices();
		// Approval creates an operator from the request: userNum becomes maxUser, type is kept,
		// and the password is stored hashed.
		assertTrue(dao.approve(r.id));
		assertNotice("operator");
		OperatorData o = new OperatorDao().selectOne(count("select id from operator where name = 'newco'"));
		assertEquals(10, o.maxUser);
		assertEquals(3, o.type);
		assertEquals(DigestUtils.shaHex("pw"), o.passwd);
		assertTrue(dao.selectOne(r.id).approvedFlag);
		assertTrue(dao.delete(r.id));
		assertEquals(0, dao.selectCount());
	}
}
