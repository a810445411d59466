package nxd.listener;

import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.time.Duration;

import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import app.core.AppPaths;
import app.core.DbPool;
import app.core.FreshHome;
import nxd.cache.DnsMessageUtil;
import nxd.util.DbConnection;

/**
 * Helper of src/test/cluster/two-nodes.sh, not a test. "prepare HOME [SQL...]" makes a fresh
 * NX_HOME with its databases (FreshHome) and runs the SQL on its config database; "query HOME DB
 * SQL" prints the first column of the first row from a database of a stopped node; "dig FROM
 * SERVER NAME" prints the first address of the answer to an A query sent from the address FROM.
 */
public class TwoNodeRun {
	public static void main(String[] args) throws Exception {
		if (args[0].equals("prepare")) {
			FreshHome.create(Paths.get(args[1]));
			try (DbConnection conn = DbPool.getInstance().connectConfig()) {
				for (int i = 2; i < args.length; i++) conn.executeStrict(args[i]);
			}
			FreshHome.close();
		} else if (args[0].equals("dig")) {
			SimpleResolver resolver = new SimpleResolver(args[2]);
			// Port 0 takes any free port; binding to FROM makes the server see the query as coming
			// from that client address.
			resolver.setLocalAddress(new InetSocketAddress(args[1], 0));
			resolver.setTimeout(Duration.ofSeconds(3));
			try {
				System.out.println(DnsMessageUtil.firstAddress(resolver.send(DnsMessageUtil.newQuery(args[3], Type.A))));
			} catch (Exception e) {
				System.out.println();
			}
		} else {
			// Set before openDirect, which is given only the database name.
			AppPaths.dbPath = args[1] + "/db";
			try (DbConnection conn = DbPool.openDirect(args[2])) {
				System.out.println(conn.queryString(args[3]));
			}
		}
		// Ends the JVM even if the calls above left threads running.
		System.exit(0);
	}
}
