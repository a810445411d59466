/*
 * Each test runs on a FreshHome. The licence file, the install time and LicenseManager's block and
 * state are put back afterwards, because AppConfig and LicenseManager are singletons shared by
 * every test.
 */
package app.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxd.util.DateUtil;
import nxd.util.DbConnection;

/** LicenseManager's own licence sources and LicenseChecker's block when its servers stay unreachable. */
class LicenseCheckTest {
	@TempDir
	Path home;
	private final AppConfig config = AppConfig.getInstance();
	private final LicenseManager lm = LicenseManager.getInstance();
	private String installTime;

	@BeforeEach
	void create() throws Exception {
		FreshHome.create(home);
		// Saved here so that close() can restore it after the tests overwrite it.
		installTime = config.installTime;
	}

	@AfterEach
	void close() throws Exception {
		// Removes any licence file a test wrote, so the next resetState does not read it.
		Files.deleteIfExists(Paths.get(AppPaths.licensePath));
		config.installTime = installTime;
		lm.unblock();
		lm.resetState();
		FreshHome.close();
	}

	@Test
	void licenceComesFromTheFileOrTheInstallTime() throws Exception {
		config.setBlacklistType(5);
		// An install time of now, together with blacklist type 5, is expected to give a free
		// licence with 1000 users. An empty install time is expected to make the licence invalid.
		config.installTime = DateUtil.format("yyyyMMddHHmmss");
		lm.resetState();
		assertTrue(lm.isFree());
		assertFalse(lm.isInvalid());
		assertEquals(1000, lm.getMaxUser());

		config.installTime = "";
		lm.resetState();
		assertTrue(lm.isInvalid());

		// A file that holds no serial is the failure path, not a crash of the start.
		config.installTime = DateUtil.format("yyyyMMddHHmmss");
		Files.writeString(Paths.get(AppPaths.licensePath), "not-a-serial");
		lm.resetState();
		assertTrue(lm.isInvalid());
		assertFalse(lm.isFree());
	}

	@Test
	void storedConnectionFailuresBlockTheLicence() throws Exception {
		try (DbConnection conn = DbPool.getInstance().connectConfig()) {
			conn.execute("update license set conn_err_cnt = 25");
		}
		// checkConnErrBlock is private, so it is reached by reflection. A stored conn_err_cnt of
		// 25 is expected to block the licence with a reason that starts with "connErrCnt".
		Method m = LicenseChecker.class.getDeclaredMethod("checkConnErrBlock");
		m.setAccessible(true);
		m.invoke(new LicenseChecker());
		assertTrue(lm.isInvalid());
		assertTrue(lm.getBlockReason().startsWith("connErrCnt"));
	}
}
