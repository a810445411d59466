package app.core;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import nxd.util.DbConnection;

/**
 * Shared test fixture: a fresh NX_HOME in the given folder. It points every AppPaths location at
 * that folder (as NX_HOME would), copies the folders the repository ships for NX_HOME (conf,
 * jahaslist, lang) into it, makes the folders the program writes, drops the pools of an earlier
 * home, and creates the databases with the SchemaMigrations calls Main makes, in Main's order.
 * Tests run from the repository root (Maven and build.sh both do). With a @TempDir home, call
 * close() after the test.
 */
public final class FreshHome {
	private static final Logger logger = LoggerFactory.getLogger(FreshHome.class);

	private FreshHome() {
	}

	public static Path create(Path home) throws Exception {
		// DbPool builds its pools from AppPaths.dbPath once; a new home needs new pools.
		close();
		// Backslashes become forward slashes so the "/" prefix test below also matches Windows
		// paths.
		String base = home.toAbsolutePath().toString().replace('\\', '/');
		String old = AppPaths.basePath;
		// This rebases every public static String field that equals the old base or lies under it.
		// With base "/opt/nx", the field "/opt/nx/db" becomes home + "/db". The "/" check keeps
		// "/opt/nx2" unchanged.
		for (Field f : AppPaths.class.getFields()) {
			if (f.getType() != String.class || !Modifier.isStatic(f.getModifiers())) continue;
			String v = (String) f.get(null);
			if (v != null && (v.equals(old) || v.startsWith(old + "/")))
				f.set(null, base + v.substring(old.length()));
		}
		// The repository root is the working directory.
		Path repo = Paths.get("").toAbsolutePath();
		for (String dir : new String[] { "conf", "jahaslist", "lang" })
			copyTree(repo.resolve(dir), home.resolve(dir));
		// These folders are created after the rebase so they land in the new home.
		for (String dir : new String[] { AppPaths.dbPath, AppPaths.tmpPath, AppPaths.cachePath, AppPaths.blocklistPath,
				AppPaths.logPath, AppPaths.backupPath, AppPaths.wwwTmpPath })
			Files.createDirectories(Paths.get(dir));
		AppPaths.ensureDefaultConfigs();

		// The && stops at the first failed step, so the later databases are not created.
		boolean ok = SchemaMigrations.createConfigDb(logger) && SchemaMigrations.createTrafficDb(logger)
				&& SchemaMigrations.createLocalDb(logger) && SchemaMigrations.createOpstatsDb(logger)
				&& SchemaMigrations.createPstcacheDb(logger) && SchemaMigrations.createKomcacheDb(logger)
				&& SchemaMigrations.createJahaslistDb(logger) && SchemaMigrations.upgradeToLatest(logger);
		if (!ok)
			throw new IllegalStateException("FreshHome, couldn't create the databases in " + base);
		return home;
	}

	/**
	 * Closes the databases of the current home. H2 keeps rewriting the lock file of an open
	 * database, so a @TempDir home can only be deleted after this: call it in @AfterEach (or
	 * @AfterAll).
	 */
	public static void close() throws Exception {
		// The singleton is reached by reflection. Setting it to null makes the next getInstance
		// build pools from the current dbPath.
		Field pool = DbPool.class.getDeclaredField("singleInstance");
		pool.setAccessible(true);
		if (pool.get(null) != null) {
			((DbPool) pool.get(null)).closeAll();
			pool.set(null, null);
		}
		// A pooled connection that some code never closed keeps its database open; SHUTDOWN
		// closes it anyway.
		File[] locks = new File(AppPaths.dbPath).listFiles((dir, name) -> name.endsWith(".lock.db"));
		for (File lock : locks == null ? new File[0] : locks) {
			try (DbConnection conn = DbPool.openDirect(lock.getName().replace(".lock.db", ""))) {
				if (conn != null) conn.execute("shutdown");
			}
		}
	}

	private static void copyTree(Path from, Path to) throws Exception {
		// A missing source folder is skipped.
		if (!Files.isDirectory(from)) return;
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				// Files.walk yields a folder before its contents, so the parent exists before each
				// copy.
				Path target = to.resolve(from.relativize(p).toString());
				// A file already in the home is kept, not overwritten.
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else if (!Files.exists(target)) Files.copy(p, target);
			}
		}
	}
}
