package fenvira.alert;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.nio.file.Path;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import app.core.AppConfig;
import app.core.DbPool;
import app.core.FreshHome;
import app.core.LicenseManager;
import nxd.config.AppBranding;
import nxd.util.DateUtil;
import nxd.util.DbConnection;

class AlertMailTest {
	/**
	 * Must match the smtp_port written into the alert row in setUp, and must be free on the
	 * machine running the tests.
	 */
	static final int SMTP_PORT = 20225;

	GreenMail smtp;
	EmailTemplate alertMan;

	@BeforeEach
	void setUp(@TempDir Path home) throws Exception {
		FreshHome.create(home);
		smtp = new GreenMail(new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// The SMTP host, port, encryption type 0 and admin address are written before
		// EmailConfig.load, so the loaded settings point at the local GreenMail server.
		try (DbConnection conn = DbPool.getInstance().connectConfig()) {
			conn.execute("update alert set smtp_host = ?, smtp_port = ?, smtp_enc_type = 0, admin_email = ?",
					"127.0.0.1", SMTP_PORT, "admin@mail.test");
		}
		EmailConfig.getInstance().load();
		AppConfig.getInstance().slaveFlag = false;
		EmailSender postBox = EmailSender.getInstance();
		// A Java thread can be started only once, and this singleton outlives each test. Later
		// tests find it already running and leave it as it is. The daemon flag keeps it from
		// holding the JVM open.
		if (postBox.getState() == Thread.State.NEW) {
			postBox.setDaemon(true);
			postBox.start();
		}
		alertMan = new EmailTemplate();
	}

	@AfterEach
	void tearDown() throws Exception {
		smtp.stop();
		FreshHome.close();
	}

	/**
	 * Invokes every declared method with this name, overloads included, with the given arguments.
	 * If no method matches, nothing is sent and receive later fails on its timeout.
	 */
	private void call(String method, Object... args) throws Exception {
		for (Method m : EmailTemplate.class.getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(alertMan, args);
			}
		}
	}

	private MimeMessage receive() throws Exception {
		// Waits up to 10 seconds for at least one message and fails with "no mail arrived"
		// otherwise.
		assertTrue(smtp.waitForIncomingEmail(10000, 1), "no mail arrived");
		return smtp.getReceivedMessages()[0];
	}

	@Test
	void accessViolationMailListsTheOperatorsBlockedQueries() throws Exception {
		try (DbConnection conn = DbPool.getInstance().connectConfig()) {
			conn.execute("insert into operator(name, email, alert_period, alert_category, recv_alert_admin_block)"
					+ " values('op1', 'op1@mail.test', 5, 'ALL', 'FALSE')");
		}
		// One hour before now, in the minute-resolution format that the block table's ctime column
		// holds.
		String ctime = DateUtil.formatNowOffset("yyyyMMddHHmm", -60);
		try (DbConnection conn = DbPool.getInstance().connectTraffic()) {
			// Creates the operator's own traffic tables, including the block table named by
			// localBlockTableName.
			conn.execute(DbPool.createTablesSql("op1"));
			conn.execute("insert into log_domain(id, domain) values(1, 'bad.example'), (2, 'admin-blocked.example')");
			conn.execute("insert into log_clt_ip(id, clt_ip) values(1, '10.0.0.9')");
			conn.execute("insert into log_user(id, user) values(1, 'alice')");
			conn.execute("insert into log_policy(id, policy) values(1, 'Default')");
			conn.execute("insert into log_category(id, category) values(1, 'Gambling')");
			conn.execute("insert into log_detail(id, detail) values(1, '')");
			String insert = "insert into " + DbPool.localBlockTableName("op1") + "(ctime, block_flag, domain_id, clt_ip_id,"
					+ " user_id, reason_id, policy_id, category_id, cnt, type, first_catid, detail_id, local_ip_id)"
					+ " values(?, 1, ?, 1, 1, ?, 1, 1, 2, 1, 1, 1, 1)";
			// This row uses reason 3 for bad.example and must appear in the mail.
			conn.execute(insert, ctime, 1, 3);
			// reason 1 (admin block) is one the operator does not want to hear of
			conn.execute(insert, ctime, 2, 1);
		}

		call("writeAccessViolationEmails", 0);

		MimeMessage mail = receive();
		assertEquals(AppBranding.getInstance().getAppName() + ", Access Violation.", mail.getSubject());
		assertEquals("op1@mail.test", mail.getRecipients(Message.RecipientType.TO)[0].toString());
		// The admin address is copied on operator mails.
		assertEquals("admin@mail.test", mail.getRecipients(Message.RecipientType.CC)[0].toString());
		String body = GreenMailUtil.getBody(mail);
		assertTrue(mail.getContentType().startsWith("text/html"), mail.getContentType());
		assertTrue(body.contains("<td>bad.example</td><td>10.0.0.9</td><td>alice</td><td>Default</td><td>Gambling</td>"), body);
		assertFalse(body.contains("admin-blocked.example"), body);
		// No template placeholder may be left unreplaced in the body.
		assertFalse(body.contains("${"), body);
	}

	@Test
	void licenceViolationMailGoesToTheAdmin() throws Exception {
		// Puts the licence into the over-limit state the writer reports. The finally block clears
		// the counters so later tests do not inherit that state.
		LicenseManager.getInstance().markOverLimit();
		try {
			call("writeLicenseViolationEmail");
		} finally {
			LicenseManager.getInstance().clearCounters();
		}

		MimeMessage mail = receive();
		assertEquals(AppBranding.getInstance().getAppName() + ", License violation!", mail.getSubject());
		assertEquals("admin@mail.test", mail.getRecipients(Message.RecipientType.TO)[0].toString());
		assertTrue(GreenMailUtil.getBody(mail).contains("<p>License violation, too many users!</p>"));
	}
}
