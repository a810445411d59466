/*
 * Runs each admin settings DAO through select, update and validation against the fresh databases
 * from DaoTestHome. Successful saves must announce the changed table through assertNotice, and
 * invalid input must make update or insert return false. Some tests queue replies for the local
 * listener in replies and check the command strings that arrive in received.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;

import app.core.AppPaths;
import nxd.dictionary.LangDic;
import nxd.data.*;
import nxd.util.FileUtil;

/**
 * The admin pages' settings jobs, each through its DAO against fresh databases.
 */
class DaoSettingsTest extends DaoTestHome {

	@Test
	void adminAccount() {
		// Clears earlier notices so that assertNotice sees only this update.
		clearNotices();
		AdminDao dao = new AdminDao();
		AdminData d = dao.selectOne();
		assertEquals("admin", d.name);
		d.name = "root";
		assertTrue(dao.update(d));
		assertNotice("admin");
		assertEquals("root", dao.selectOne().name);
		assertTrue(dao.updateAdminPw("s3cret"));
		assertTrue(dao.isAdminPw("s3cret"));
		// After the change, the old password no longer matches.
		assertFalse(dao.isAdminPw("admin"));
		assertTrue(dao.updateMagicPw("magic"));
		assertTrue(dao.isMagicPw("magic"));
		d.name = "bad name";
		// A name containing a space is refused.
		assertFalse(dao.update(d));
	}

	@Test
	void subAdmins() {
		SubAdminDao dao = new SubAdminDao();
		SubAdminData d = new SubAdminData();
		d.name = "helper";
		assertTrue(dao.insert(d));
		// A second sub-admin with the same name is refused.
		assertFalse(dao.insert(d));
		SubAdminData s = dao.selectOneByName("helper");
		s.permDns = true;
		s.passwd = "pw1";
		assertTrue(dao.update(s));
		s = dao.selectOne(s.id);
		assertTrue(s.permDns);
		// A permission not set on save stays false.
		assertFalse(s.permSystem);
		assertTrue(dao.isAdminPw("pw1", s.id));
		clearNotices();
		assertTrue(dao.updateAdminPw("pw2", s.id));
		assertNotice("admin");
		assertTrue(dao.isAdminPw("pw2", s.id));
		s.passwd = "";
		assertTrue(dao.update(s));
		// An empty passwd on update keeps the stored password.
		assertTrue(dao.isAdminPw("pw2", s.id));
		assertEquals(1, dao.selectList().size());
		assertTrue(dao.delete(s.id));
		assertNull(dao.selectOne(s.id));
	}

	@Test
	void adminActivityLog() {
		AdminActivityDao dao = new AdminActivityDao();
		for (String u : new String[] { "alice", "bob", "alice" }) {
			AdminActivityData d = new AdminActivityData();
			d.uname = u;
			d.cltIp = "10.0.0.1";
			d.upage = "user.jsp";
			d.action = "save";
			assertTrue(dao.insert(d));
		}
		AdminActivityData missing = new AdminActivityData();
		missing.uname = "carol";
		// An entry with only a user name, lacking client IP, page and action, is refused.
		assertFalse(dao.insert(missing));

		AdminActivityDao search = new AdminActivityDao();
		search.uname = "ali";
		// The uname search matches a part of the name: two of the three entries.
		assertEquals(2, search.selectCount());
		search.limit = 1;
		search.page = 2;
		// With a limit of 1, page 2 is the second match.
		assertEquals(1, search.selectList().size());
		assertEquals("alice", search.selectList().get(0).uname);
		// ctime has 12 characters, the length of yyyyMMddHHmm.
		assertEquals(12, search.selectList().get(0).ctime.length());
	}

	@Test
	void globalSettingsAndBackup() {
		clearNotices();
		ConfigDao dao = new ConfigDao();
		ConfigData d = dao.selectOne();
		d.blockRediIp = "192.168.0.100";
		d.syslogPort = 514;
		d.sslOnly = true;
		d.guiDateFormat = "d/m/y";
		assertTrue(dao.update(d));
		assertNotice("config");
		ConfigData back = dao.selectOne();
		assertEquals("192.168.0.100", back.blockRediIp);
		assertEquals(514, back.syslogPort);
		assertTrue(back.sslOnly);
		assertEquals("d/m/y", back.guiDateFormat);
		assertEquals("login.example.com", dao.selectOneLocal().loginDomain);

		// a dictionary line with nothing after the arrow, in the default and in the language file
		FileUtil.write(AppPaths.langPath + "/dict.txt", "WELCOME ->\n+ Hello.\n");
		new File(AppPaths.langPath + "/de").mkdir();
		FileUtil.write(AppPaths.langPath + "/de/dict.txt", "GOODBYE ->\n");
		d.guiLang = "de";
		assertTrue(dao.update(d));
		assertEquals("Hello.", LangDic.getInstance().translate("WELCOME"));

		d.remoteLogging = true;
		// Turning on remote logging with the other fields as they are is refused.
		assertFalse(dao.update(d));
		d.remoteLogging = false;
		// An address with three octets is refused.
		d.blockRediIp = "192.168.0";
		assertFalse(dao.update(d));

		// backup returns a file name under backupPath, and that file must not be empty.
		assertTrue(new File(AppPaths.backupPath, dao.backup()).length() > 0);
		// The uptime reads like "1 day 03:05" or "2 days 10:00".
		assertTrue(dao.getUptimeInfo().matches("\\d+ days? \\d\\d:\\d\\d"));
	}

	@Test
	void dnsSetup() {
		clearNotices();
		// The listener's reply to /GCSL carries three sizes, and the third becomes
		// negativeCacheSize.
		replies.put("/GCSL", "100|200|300");
		DnsSetupDao dao = new DnsSetupDao();
		DnsSetupData d = dao.selectOne();
		assertEquals(300, d.negativeCacheSize);
		d.upstreamDns1 = "127.0.0.2";
		d.upstreamDns2 = "127.0.0.3:5353";
		d.minimalResponses = true;
		assertTrue(dao.update(d));
		assertNotice("dns_setup");
		assertEquals("127.0.0.3:5353", dao.selectOne().upstreamDns2);
		assertTrue(dao.selectOne().minimalResponses);
		// Port 70000 is above 65535, so the save is refused.
		d.upstreamDns3 = "127.0.0.4:70000";
		assertFalse(dao.update(d));

		ConditionalForwarderDao cf = new ConditionalForwarderDao();
		ConditionalForwarderData f = new ConditionalForwarderData();
		f.domain = "Corp.Example";
		f.ip = "10.0.0.53";
		assertTrue(cf.insert(f));
		assertNotice("conditional_forwarder");
		// The forwarder domain is stored in lower case.
		assertEquals("corp.example", cf.selectList().get(0).domain);
		assertTrue(cf.delete(cf.selectList().get(0).id));
		assertEquals(0, cf.selectCount());

		AccessControlDao ac = new AccessControlDao();
		AccessControlData a = new AccessControlData();
		a.dnsAllowed = "10.0.0.0/8,192.168.0.1";
		assertTrue(ac.update(a));
		assertNotice("access_control");
		// The comma-separated list is stored separated by spaces.
		assertEquals("10.0.0.0/8 192.168.0.1", ac.selectOne().dnsAllowed);
		// More saves than the pool has connections: each save hands its connection back.
		for (int i = 0; i < 300; i++) {
			assertTrue(ac.update(a), "save " + i);
		}

		CommonBypassDao cb = new CommonBypassDao();
		CommonBypassData c = new CommonBypassData();
		c.bypassFilter = true;
		c.domain = "example.org";
		assertTrue(cb.update(c));
		assertNotice("common_bypass");
		assertTrue(cb.selectOne().bypassFilter);
		assertEquals("example.org", cb.selectOne().domain);

		sql("insert into dynamic_domain(domain, op_name, ip) values('home.example', 'acme', '203.0.113.5')");
		DynamicDomainDao dd = new DynamicDomainDao();
		dd.addKw("acme");
		assertEquals(1, dd.selectCount());
		assertEquals("203.0.113.5", dd.selectList().get(0).ip);
	}

	@Test
	void clusterNodes() {
		ClusterDao dao = new ClusterDao();
		ClusterData d = new ClusterData();
		d.clusterMode = 1;
		// Surrounding spaces in the master address are trimmed on save.
		d.masterIp = " 10.0.0.1 ";
		assertTrue(dao.update(d));
		assertTrue(dao.isMaster());
		assertFalse(dao.isSlave());
		assertEquals("10.0.0.1", dao.selectOne().masterIp);
		// Saving in mode 1 also writes local_port into the cfg properties file.
		assertTrue(FileUtil.readText(AppPaths.cfgPropertiesPath).contains("local_port"));
		d.clusterMode = 0;
		dao.update(d);

		sql("insert into cluster_monitor(node_ip, atime, req_cnt) values('10.0.0.2', '202401010000', 7)");
		assertEquals(7, dao.selectList().get(0).reqCnt);
		assertTrue(dao.delete(dao.selectList().get(0).id));
		assertEquals(0, dao.selectCount());
	}

	@Test
	void operatorSettings() {
		sql("insert into operator(name, max_free_time) values('acme', 1)");
		int op = count("select id from operator where name = 'acme'");
		clearNotices();
		OpBlockPageDao bp = new OpBlockPageDao(op);
		BlockPageData page = new BlockPageData();
		// The non-ASCII character must round-trip unchanged through save and select.
		page.blockPage = "<h1>Blocked \u00e9</h1>";
		assertTrue(bp.update(page));
		assertNotice("op_block_page");
		assertEquals("<h1>Blocked \u00e9</h1>", bp.selectOne().blockPage);

		OpDnsDao dns = new OpDnsDao(op);
		OpDnsData o = dns.selectOne();
		o.localDns = "10.0.0.53";
		o.useLocalDns = true;
		assertTrue(dns.update(o));
		assertNotice("op_dns");
		assertTrue(dns.selectOne().useLocalDns);

		PolicyCxBlockDao cx = new PolicyCxBlockDao(op);
		PolicyCxBlockData c = cx.selectOne();
		c.blockedKeyword = "casino";
		assertTrue(cx.update(c));
		assertNotice("policy_cxblock");
		assertEquals("casino", cx.selectOne().blockedKeyword);

		PolicyNxProxyDao nx = new PolicyNxProxyDao(op);
		PolicyNxProxyData n = nx.selectOne();
		assertFalse(n.autoSwitchDomain.isEmpty());
		n.enableAndroid = true;
		assertTrue(nx.update(n));
		assertNotice("policy_nxproxy");
		assertTrue(nx.selectOne().enableAndroid);

		FreeTimeDao ft = new FreeTimeDao(op);
		FreeTimeData f = new FreeTimeData();
		f.stime = "12:00";
		f.etime = "13:00";
		f.wdayArr = new String[] { "1", "5" };
		assertTrue(ft.insert(f));
		assertNotice("free_time");
		FreeTimeData saved = ft.selectList().get(0);
		// "12:00" is stored as "1200", and the weekdays are joined as "1,5".
		assertEquals("1200", saved.stime);
		assertEquals("1,5", saved.wday);
		// The same time window is refused a second time.
		assertFalse(ft.insert(f));
		// The DAO of another operator cannot delete this entry.
		assertFalse(new FreeTimeDao(op + 1).delete(saved.id));
		assertTrue(ft.delete(saved.id));
		assertEquals(0, ft.selectCount());
	}

	@Test
	void licenceAndLicencePolicy() {
		clearNotices();
		LicensePolicyDao dao = new LicensePolicyDao();
		LicensePolicyData p = dao.selectOne();
		// The fresh licence policy allows 3 users.
		assertEquals(3, p.maxUser);
		p.useTrialPeriod = true;
		p.maxWhitelist = 7;
		assertTrue(dao.update(p));
		assertNotice("license_policy");
		assertTrue(dao.selectOne().useTrialPeriod);
		assertEquals(7, dao.selectOne().maxWhitelist);

		// LocalListener refuses a key that is no serial: nothing is stored or announced.
		replies.put("/IVLK", "/FALSE");
		assertFalse(new LicenseDao().updateLicenseKey("NOT-A-KEY"));
		// The key is still sent to the listener, but no licence-load entry is recorded in
		// update_time.
		assertTrue(received.contains("/IVLK NOT-A-KEY"));
		assertEquals(0, count("select count(*) from update_time where tname like '/LICLOAD%'"));
	}

	@Test
	void mobileConfig() {
		MobileConfigDao dao = new MobileConfigDao();
		assertTrue(dao.restoreDefault());
		// restoreDefault copies the shipped template file as it is.
		assertEquals(FileUtil.readText(AppPaths.tplPath + "/mobile-config.tpl"), dao.selectOne().template);
		MobileConfigData d = new MobileConfigData();
		d.template = "<plist>#{uname}</plist>";
		assertTrue(dao.update(d));
		assertEquals("<plist>#{uname}</plist>", dao.selectOne().template);
		// The template is stored Base64-encoded, so the count matches the encoded form.
		assertEquals(1, count("select count(*) from mobile_config where template = ?",
				Base64.encodeBase64String("<plist>#{uname}</plist>".getBytes())));
	}
}
