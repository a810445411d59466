package app.core;

import java.lang.reflect.Field;
import java.nio.file.Path;

import nxd.util.DbConnection;

/**
 * Test fixture: a FreshHome whose config DB gets the given SQL, then filled into the dictionaries
 * by ConfigLoader as at start. Its Main is allocated without running the constructor, so it has
 * no request handlers and a DNS setup change restarts nothing. The loader is returned unstarted.
 * Call FreshHome.close() after.
 */
public final class LoadedHome {

	private LoadedHome() {
	}

	public static ConfigLoader load(Path home, String... sql) throws Exception {
		FreshHome.create(home);
		try (DbConnection conn = DbPool.getInstance().getConnection()) {
			for (String s : sql) {
				// A statement that returns false stops the setup and names that statement.
				if (!conn.execute(s)) throw new IllegalStateException("LoadedHome, failed: " + s);
			}
		}
		// allocateInstance builds a Main without running any constructor, so all its fields keep
		// their default values.
		Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return new ConfigLoader((Main) ((sun.misc.Unsafe) f.get(null)).allocateInstance(Main.class));
	}
}
