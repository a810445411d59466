package nxd.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import org.xbill.DNS.Address;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

/**
 * Checks on IP addresses, domain names and e-mail addresses, port checks, and the HTTP, DNS and
 * NTP fetches the program makes. A fetch returns the body, or null when it fails.
 */
public class DomainValidator {
	private static final String NTP_SERVER = "pool.ntp.org";
	private static final String IP_PATTERN = "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
	/**
	 * A label has 1 to 63 characters, may contain underscores, and has no hyphen at either end.
	 * Only lower case matches, so callers lowercase first.
	 */
	private static final String LABEL = "[a-z0-9_]([a-z0-9_-]{0,61}[a-z0-9_])?";

	private static String userAgent = "Mozilla/5.0";

	public static boolean isValidIp(String ip) {
		return ip != null && ip.matches(IP_PATTERN);
	}

	public static boolean isIp(String ip) { return isValidIp(ip); }
	public static boolean isIpAddress(String ip) { return isValidIp(ip); }

	/** A literal IPv6 address; no name is looked up. */
	public static boolean isValidIpv6(String ip) {
		// Address.toByteArray only parses the literal and sends no DNS query.
		return ip != null && ip.contains(":") && Address.toByteArray(ip, Address.IPv6) != null;
	}

	public static long ipToLong(String ip) {
		if (!isValidIp(ip)) return 0;
		long n = 0;
		for (String part : ip.split("\\.")) n = n * 256 + Integer.parseInt(part);
		return n;
	}

	public static long ipToNumber(String ip) { return ipToLong(ip); }

	/** The dotted address of the number given as text ("3232235521" gives "192.168.0.1"); "" if it is none. */
	public static String toIpAddress(String number) {
		try {
			long n = Long.parseLong(number);
			// Only 0 to 0xFFFFFFFF is an IPv4 address.
			if (n < 0 || n > 0xFFFFFFFFL) return "";
			return (n >> 24) + "." + ((n >> 16) & 255) + "." + ((n >> 8) & 255) + "." + (n & 255);
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/** Fixed-width text ("10.0.0.1" gives "010.000.000.001"), so that addresses compare as strings. */
	public static String normalizeIp(String ip) {
		if (!isValidIp(ip)) return CommonUtil.toStr(ip);
		String[] p = ip.split("\\.");
		// This zero-padded form fails isValidIp, so it is for comparing and sorting, not for
		// feeding back.
		return String.format("%03d.%03d.%03d.%03d", Integer.parseInt(p[0]), Integer.parseInt(p[1]),
				Integer.parseInt(p[2]), Integer.parseInt(p[3]));
	}

	/** 10/8, 172.16/12, 192.168/16, 127/8 and 169.254/16. */
	public static boolean isPrivateIp(String ip) {
		if (!isValidIp(ip)) return false;
		long n = ipToLong(ip);
		// The shifts keep the network bits: 0xAC1 is the top 12 bits of 172.16, 0xC0A8 is 192.168
		// and 0xA9FE is 169.254.
		return (n >> 24) == 10 || (n >> 20) == 0xAC1 || (n >> 16) == 0xC0A8 || (n >> 24) == 127 || (n >> 16) == 0xA9FE;
	}

	/** A reverse-lookup name (d.c.b.a.in-addr.arpa) of a private address. */
	public static boolean isPrivatePtr(String name) {
		String suffix = ".in-addr.arpa";
		if (name == null || !name.toLowerCase().endsWith(suffix)) return false;
		String[] p = name.substring(0, name.length() - suffix.length()).split("\\.");
		if (p.length != 4) return false;
		// The labels are reversed, so 1.0.168.192.in-addr.arpa is checked as 192.168.0.1.
		return isPrivateIp(p[3] + "." + p[2] + "." + p[1] + "." + p[0]);
	}

	/** Addresses that stand for no single client: empty, 0.0.0.0, broadcast and loopback. */
	public static boolean isIgnoredIp(String ip) {
		// Loopback is matched by the "127." prefix, which covers the whole 127/8 block.
		return CommonUtil.isEmpty(ip) || ip.equals("0.0.0.0") || ip.equals("255.255.255.255") || ip.startsWith("127.");
	}

	/** A host or domain name of one or more labels, such as "localhost" or "www.example.com". */
	public static boolean isValid(String domain) {
		if (CommonUtil.isEmpty(domain) || domain.length() > 253) return false;
		// A limit of -1 keeps empty labels, so "a..b", ".a" and a trailing dot all fail.
		for (String label : domain.toLowerCase().split("\\.", -1)) {
			if (!label.matches(LABEL)) return false;
		}
		return true;
	}

	public static boolean isInvalidDomain(String domain) { return !isValid(domain); }

	/** A name with at least two labels that is not an IP address. */
	public static boolean isValidDomain(String domain) {
		// indexOf > 0 requires a dot that is not the first character.
		return isValid(domain) && domain.indexOf('.') > 0 && !isValidIp(domain);
	}

	public static boolean isDomain(String domain) { return isValidDomain(domain); }

	/** A name that is not an IP address. */
	public static boolean isHostname(String name) {
		return isValid(name) && !isValidIp(name);
	}

	/** Names that are never looked up: local and reverse zones. */
	public static boolean isExcludedDomain(String domain) {
		String d = CommonUtil.toStr(domain).toLowerCase();
		// Each suffix includes its dot, so a bare "local" is not excluded.
		return d.endsWith(".local") || d.endsWith(".localdomain") || d.endsWith(".localhost") || d.endsWith(".arpa");
	}

	/** The name without its first label ("a.b.c" gives "b.c"). */
	public static String parentDomain(String domain) {
		int dot = domain.indexOf('.');
		// A name without a dot gives "".
		return dot < 0 ? "" : domain.substring(dot + 1);
	}

	public static boolean isValidEmail(String email) {
		if (CommonUtil.isEmpty(email)) return false;
		int at = email.indexOf('@');
		// Requires exactly one @, not at the start. The local part is otherwise unchecked.
		return at > 0 && at == email.lastIndexOf('@') && !email.contains(" ") && isValidDomain(email.substring(at + 1));
	}

	/** The first IPv4 address of this host that is not loopback; 127.0.0.1 if there is none. */
	public static String getLocalIp() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Which address comes first depends on the order the system lists its interfaces.
				if (!nif.isUp() || nif.isLoopback()) continue;
				for (InetAddress a : Collections.list(nif.getInetAddresses())) {
					if (a instanceof Inet4Address) return a.getHostAddress();
				}
			}
		} catch (Exception ignore) {
		}
		return "127.0.0.1";
	}

	/** True when nothing else may listen on the port. */
	public static boolean isPortInUse(int port) {
		// Binds on all interfaces. Any failure, including a missing permission, counts as in use.
		try (ServerSocket s = new ServerSocket(port)) {
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	/** True when something answers on ip:port within the milliseconds. */
	public static boolean isAddressPortInUse(String ip, int port, int timeoutMs) {
		return isPortOpen(ip, port, timeoutMs);
	}

	public static boolean isPortOpen(String host, int port, int timeoutMs) {
		try (Socket s = new Socket()) {
			// A timeout of 0 waits without limit.
			s.connect(new InetSocketAddress(host, port), timeoutMs);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The time of an NTP server, or null when UDP/123 does not answer within the milliseconds. */
	public static Date checkUdpNtp(int timeoutMs) {
		byte[] buf = new byte[48];
		buf[0] = 0x1B; // version 3, client mode
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(timeoutMs);
			InetAddress server = InetAddress.getByName(NTP_SERVER);
			socket.send(new DatagramPacket(buf, buf.length, server, 123));
			DatagramPacket reply = new DatagramPacket(new byte[48], 48);
			socket.receive(reply);
			long seconds = 0;
			// Bytes 40 to 43 hold the transmit time's whole seconds as an unsigned big-endian
			// number. The fraction is ignored.
			for (int i = 40; i < 44; i++) seconds = (seconds << 8) | (reply.getData()[i] & 0xFF);
			// 2208988800 is the number of seconds between the NTP epoch and the Unix epoch.
			return new Date((seconds - 2208988800L) * 1000L);
		} catch (Exception e) {
			return null;
		}
	}

	public static void applyUserAgent(String agent) {
		// An empty agent keeps the current one. The value is static, so it applies to every later
		// fetch on any thread.
		if (CommonUtil.isNotEmpty(agent)) userAgent = agent;
	}

	/** HTTP GET; the body (at most maxBytes) or null. */
	private static String get(String url, int connectMs, int readMs, String charset, int maxBytes) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(connectMs);
			con.setReadTimeout(readMs);
			con.setRequestProperty("User-Agent", userAgent);
			if (con.getResponseCode() / 100 != 2) return null;
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int n;
				while (out.size() < maxBytes && (n = in.read(b)) > 0) out.write(b, 0, Math.min(n, maxBytes - out.size()));
				return out.toString(charset);
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static String fetchUrl(String url, int connectSec, int readSec, String charset, int maxBytes) {
		return get(url, connectSec * 1000, readSec * 1000, charset, maxBytes);
	}

	public static String fetchUrl(String url, int timeoutSec) {
		// 1 << 20 caps the body at 1 MiB.
		return fetchUrl(url, timeoutSec, timeoutSec, "UTF-8", 1 << 20);
	}

	public static String httpGet(String url, int timeoutSec) { return fetchUrl(url, timeoutSec); }

	public static String fetch(String url, int timeoutMs) {
		return get(url, timeoutMs, timeoutMs, "UTF-8", 1 << 20);
	}

	public static String fetchText(String url, int timeoutMs) { return fetch(url, timeoutMs); }

	/** The lookup key for the auth token: the TXT record of <token>.key.url.zvelo.com; null if none. */
	public static String requestKey(String token, int timeoutSec) {
		try {
			// The token becomes the first label of a fixed name. Only the first TXT record is
			// used, with its strings joined.
			Lookup lookup = new Lookup(token + ".key.url.zvelo.com", Type.TXT);
			SimpleResolver resolver = new SimpleResolver();
			resolver.setTimeout(Duration.ofSeconds(timeoutSec));
			lookup.setResolver(resolver);
			Record[] recs = lookup.run();
			// run() gives null when the lookup finds nothing.
			if (recs == null || recs.length == 0) return null;
			return String.join("", ((TXTRecord) recs[0]).getStrings());
		} catch (Exception e) {
			return null;
		}
	}

	/** A random token of the length, for trials by hand. */
	public static String generate(int length) {
		return RandomUtil.randomAlnum(length);
	}
}
