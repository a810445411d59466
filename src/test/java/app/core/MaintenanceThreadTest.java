/*
 * A Main is allocated through Unsafe without running its constructor, and only its log and config
 * fields are set, so that a MaintenanceThread can be built without starting the program. The
 * private task methods are then called by reflection. The tests cover three things: rotation of
 * auto backups, the retention purge of log and config rows, and expiration e-mails delivered to a
 * local GreenMail SMTP server. The config values changed by the tests are saved first and restored
 * in close().
 */
package app.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import fenvira.alert.EmailConfig;
import fenvira.alert.EmailSender;
import nxd.policy.LicensePolicy;
import nxd.task.CleanupWorker;
import nxd.util.DateUtil;
import nxd.util.DbConnection;

/** The daily tasks of MaintenanceThread, run on a fresh home the way its loop calls them. */
class MaintenanceThreadTest {
	@TempDir
	Path home;
	private MaintenanceThread handyMan;
	private AppConfig config;
	private int backupDays, retentionDays;

	@BeforeEach
	void create() throws Exception {
		FreshHome.create(home);
		Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		// allocateInstance skips every constructor, so each Main field not set below stays null or
		// zero.
		Main main = (Main) ((sun.misc.Unsafe) f.get(null)).allocateInstance(Main.class);
		main.log = LoggerFactory.getLogger(Main.class);
		main.config = config = AppConfig.getInstance();
		// Saved because the tests change these fields on the shared AppConfig singleton.
		backupDays = config.autoBackupDays;
		retentionDays = config.logRetentionDays;
		handyMan = new MaintenanceThread(main);
	}

	@AfterEach
	void close() throws Exception {
		config.autoBackupDays = backupDays;
		config.logRetentionDays = retentionDays;
		FreshHome.close();
	}

	/**
	 * With no arguments this looks up a method without parameters. With any arguments it looks up
	 * one taking a single boolean, so only those two shapes can be called. invoke unboxes the
	 * Boolean.
	 */
	private void run(String name, Object... args) throws Exception {
		Method m = args.length == 0 ? MaintenanceThread.class.getDeclaredMethod(name)
				: MaintenanceThread.class.getDeclaredMethod(name, boolean.class);
		m.setAccessible(true);
		m.invoke(handyMan, args);
	}

	private static int count(DbConnection conn, String sql) {
		return conn.queryInt(sql);
	}

	@Test
	void backupKeepsOnlyTheLastDays() throws Exception {
		config.autoBackupDays = 3;
		// Both files are dated in 2000, far outside the 3-day window. Only the auto- file is
		// expected to go; the manual- one must stay.
		Path old = Files.write(home.resolve("backup/auto-2000010100.zip"), new byte[1]);
		Path manual = Files.write(home.resolve("backup/manual-2000010100.zip"), new byte[1]);
		run("backupDatabase");
		assertTrue(Files.size(home.resolve("backup/auto-" + DateUtil.format("yyyyMMddHH") + ".zip")) > 0);
		assertFalse(Files.exists(old));
		assertTrue(Files.exists(manual));
	}

	@Test
	void nightlyPurgeKeepsTheRetentionDays() throws Exception {
		config.logRetentionDays = 7;
		String now = DateUtil.format("yyyyMMddHHmm");
		try (DbConnection t = DbPool.getInstance().connectTraffic(); DbConnection c = DbPool.getInstance().connectConfig()) {
			// Each table gets one row from 2000 and one from now. With 7 days of retention, only
			// the now row should survive.
			for (String ctime : new String[] { "200001010000", now }) {
				t.execute("insert into log(op_id, ctime, domain_id, clt_ip_id, user_id, reason_id, policy_id, category_id,"
						+ " first_catid, detail_id, local_ip_id) values(0, ?, 1, 1, 1, 0, 1, 0, 0, 0, 0)", ctime);
				t.execute("insert into request_count_1m(ctime) values(?)", ctime);
			}
			// The asserts below expect update_time names that start with '/' to be purged, while
			// 'policy' stays.
			c.execute("insert into update_time(tname, mtime) values('/L 10.0.0.1 alice', '20000101000000')");
			c.execute("insert into update_time(tname, mtime) values('policy', '20000101000000')");
			// A trial operator created in 2000 is expected to have trial_flag set to FALSE by
			// checkExpiredTrials.
			c.execute("insert into operator(id, name, trial_flag, ctime) values(3, 'trial', 'TRUE', '200001010000')");

			run("deleteOldData", false);
			new CleanupWorker().execute();
			run("checkExpiredTrials");

			assertEquals(1, count(t, "select count(*) from log"));
			assertEquals(1, count(t, "select count(*) from request_count_1m where ctime = '" + now + "'"));
			assertEquals(1, count(t, "select count(*) from request_count_1m"));
			assertEquals(0, count(c, "select count(*) from update_time where tname like '/%'"));
			assertEquals(1, count(c, "select count(*) from update_time where tname = 'policy'"));
			assertEquals("FALSE", c.queryString("select trial_flag from operator where id = 3"));
		}
	}

	@Test
	void operatorExpiringInSixDaysIsWarnedAndAnExpiredOneIsNot() throws Exception {
		// A local SMTP server on loopback port 20226. The alert row below points at it with
		// smtp_enc_type 0.
		GreenMail smtp = new GreenMail(new ServerSetup(20226, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try (DbConnection c = DbPool.getInstance().connectConfig()) {
			c.execute("update alert set smtp_host = '127.0.0.1', smtp_port = 20226, smtp_enc_type = 0, admin_email = 'admin@mail.test'");
			// formatOffset takes seconds, so 6 * 86400 is six days: one operator expired six days
			// ago, the other expires in six days.
			c.execute("insert into operator(name, email, exp_date) values('gone', 'gone@mail.test', ?), ('soon', 'soon@mail.test', ?)",
					DateUtil.formatOffset("yyyyMMdd", -6 * 86400), DateUtil.formatOffset("yyyyMMdd", 6 * 86400));
			// Reloaded so that the sender uses the alert row just updated.
			EmailConfig.getInstance().load();
			// With a 15-day warning window, an expiry six days ahead falls inside it, and one six
			// days past should get no warning.
			LicensePolicy.getInstance().beforeLicenseExpiration = 15;
			EmailSender postBox = EmailSender.getInstance();
			postBox.setDaemon(true);
			// A daemon thread cannot keep the test JVM alive after the test ends.
			postBox.start();

			handyMan.writeOperatorExpirationEmails();

			// Waits up to 10 seconds for two messages, one to the operator and one to the admin.
			assertTrue(smtp.waitForIncomingEmail(10000, 2), "the operator and the admin are warned");
			// The extra two seconds let any further message, such as one about the expired
			// operator, arrive before its absence is asserted.
			Thread.sleep(2000);
			String sent = "";
			for (MimeMessage m : smtp.getReceivedMessages())
				sent += m.getSubject() + " to " + Arrays.toString(m.getAllRecipients()) + "\n";
			assertTrue(sent.contains(", Account expiration warning! to [soon@mail.test"), sent);
			assertTrue(sent.contains(", Operator account, soon expiration warning! to [admin@mail.test"), sent);
			assertFalse(sent.contains("gone"), sent);
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			smtp.stop();
		}
	}
}
