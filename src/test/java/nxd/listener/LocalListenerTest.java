/*
 * Runs a LocalListener thread over a seeded home, opens one loopback socket to it and checks its
 * line-based command protocol. start must finish before any test runs, because it sets the static
 * socket, reader and writer that both tests share. Each check writes one command through ask and
 * reads back one reply line. stop closes that socket and then the home.
 */
package nxd.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.core.AppConfig;
import app.core.FreshHome;
import app.core.LoadedHome;

/**
 * LocalListener on 127.0.0.1 (a free port from 20601 on) over a home with operator acme (id 2), its user alice (token
 * TOKALICE) and the custom category "games" for games.test. All commands go over one connection,
 * so a command that answers with two lines shifts every later answer.
 */
class LocalListenerTest {
	@TempDir
	static Path home;
	private static Socket sock;
	private static BufferedReader in;
	private static PrintWriter out;

	@BeforeAll
	static void start() throws Exception {
		LoadedHome.load(home, "insert into operator(id, name) values(2, 'acme')",
				"insert into user(id, op_id, policy_id, name, token) values(51, 2, 1, 'alice', 'TOKALICE')",
				"insert into category_custom(id, name) values(120, 'games')",
				"insert into category_domain(domain, category_id) values('games.test', 120)");
		// Ports are probed upward from 20601 until one binds. If 20601 and 20602 are both taken,
		// the listener gets 20603.
		int port = 20601;
		while (!isFree(port)) port++; // a bind failure ends the JVM (LocalListener's own rule)
		// The address and port go into the shared config before the listener thread is created and
		// started.
		AppConfig.getInstance().listenIp = "127.0.0.1";
		AppConfig.getInstance().localPort = port;
		LocalListener listener = new LocalListener();
		// As a daemon thread, the listener cannot keep the JVM alive once the tests end, even
		// though nothing stops it.
		listener.setDaemon(true);
		listener.start();
		// The loop retries until the listener accepts. Attempts 0 to 50 each fail, sleep 100 ms
		// and retry, and a failure at i = 51 rethrows, so the wait lasts about five seconds over
		// 52 attempts.
		for (int i = 0; sock == null; i++) {
			try {
				sock = new Socket("127.0.0.1", port);
			} catch (IOException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
		in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		// Autoflush makes each println leave the socket at once. Without it, readLine in ask would
		// wait for a reply to a command that was never sent.
		out = new PrintWriter(sock.getOutputStream(), true);
	}

	@AfterAll
	static void stop() throws Exception {
		sock.close();
		FreshHome.close();
	}

	private static boolean isFree(int port) {
		// The port counts as free only if a ServerSocket can bind it on 127.0.0.1. The probe
		// socket is closed at once by try-with-resources.
		try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes one line and blocks on one reply line, with no socket timeout, so a command that
	 * answers nothing hangs here.
	 */
	private static String ask(String cmd) throws IOException {
		out.println(cmd);
		return in.readLine();
	}

	@Test
	void eachCommandAnswersOnce() throws Exception {
		assertEquals("/OK", ask("/A ping"));
		assertEquals("/OK", ask("/A reset_pw"));
		assertEquals("/OK", ask("/A reset_acl"));
		assertEquals("/OK", ask("/A licload"));
		// Either reply passes here; the check only makes sure that exactly one line comes back.
		assertTrue(ask("/A cachecon_m").matches("/OK|/ERR"));
		assertTrue(ask("/A cachecon_p 10.0.0.9 2").matches("/OK|/ERR"));
		assertEquals("/ERR", ask("/A cachecon_s 10.0.0.9"));
		assertEquals("/FALSE", ask("/IVLK not-a-serial"));
		assertEquals("/TRUE", ask("/IELK not-a-serial"));
		assertEquals("games", ask("/D games.test"));
		assertEquals("120", ask("/DC games.test"));
		assertEquals("/NOTFOUND", ask("/T nobody"));
		assertTrue(ask("/T alice").contains("alice"));
		assertEquals("0", ask("/GORC acme"));
		assertEquals("/OK", ask("/RORC acme"));
		assertTrue(ask("/GCSL").matches("\\d+\\|\\d+\\|\\d+"));
		assertTrue(ask("/E TOKALICE").startsWith("-cl "));
		// /CJDC is sent without reading anything back. The ping that follows must then read /OK as
		// its own answer.
		out.println("/CJDC");
		assertEquals("/OK", ask("/A ping"));
	}

	@Test
	void loginsBindTheClientIp() throws Exception {
		assertEquals("/OK", ask("/LT TOKALICE 10.0.0.5"));
		assertEquals("alice,2", ask("/FU 10.0.0.5"));
		out.println("/LO 10.0.0.5");
		assertEquals("/NOTFOUND", ask("/FU 10.0.0.5"));
		// /L binds by user name: an unknown name gets /ERR. After alice logs in, /FU answers with
		// the name and her operator id 2 from the seed.
		assertEquals("/ERR", ask("/L 10.0.0.6 nobody"));
		assertEquals("/OK", ask("/L 10.0.0.6 alice"));
		assertEquals("alice,2", ask("/FU 10.0.0.6"));
	}
}
