package nxd.lookup;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.xbill.DNS.Message;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

import app.core.AppConfig;
import app.core.LoadedHome;
import nxd.cache.ConnectionCache;
import nxd.cache.DnsMessageUtil;
import nxd.cache.ResolverFactory;
import nxd.listener.TlsServer;
import nxd.listener.UdpServer;

/**
 * Shared DNS test setup. load() makes a LoadedHome with operator 'acme' (id 2) and its user 'alice'
 * (id 51, token TOKALICE, default policy) mapped to the client 127.0.0.1, plus the caller's SQL.
 * The first call also starts the query path as Main does: QueryQueue, ConnectionCache, two
 * RequestHandlers on the upstream dnsmasq 127.0.0.2:53 (src/test/resources/dnsmasq.conf),
 * UdpServer on 127.0.0.1:20100 and TlsServer on 20101; names under "lan" go to the local DNS
 * (the same dnsmasq). Other loopback addresses (127.0.0.3...) are clients with no user.
 * Call FreshHome.close() after the test class.
 */
public final class DnsTestSetup {
    public static final int UDP_PORT = 20100;
    public static final int TLS_PORT = 20101;
    private static QueryQueue queue = null;

    private DnsTestSetup() {
    }

    /**
     * Every test class calls this; the lock and the queue check make sure the listeners start only
     * once per JVM.
     */
    public static synchronized void load(Path home, String... sql) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList(
                "insert into operator(id, name) values(2, 'acme')",
                "insert into user(id, op_id, policy_id, name, token) values(51, 2, 1, 'alice', 'TOKALICE')",
                "insert into user_ip(op_id, user_id, start_ip, end_ip) values(2, 51, '127.0.0.1', '')"));
        all.addAll(Arrays.asList(sql));
        LoadedHome.load(home, all.toArray(new String[0]));
        // Drops answers cached under a home loaded earlier.
        ConnectionCache.getInstance().clear();
        // Later calls only reload the home; the listeners from the first call keep their queue and
        // ports.
        if (queue != null) return;

        // These values must be set before the resolver and the servers below are created.
        AppConfig config = AppConfig.getInstance();
        config.upstreamDnsList = new ArrayList<>(List.of("127.0.0.2"));
        config.listenIp = "127.0.0.1";
        config.dnsPort = UDP_PORT;
        config.tlsPort = TLS_PORT;
        config.localDns = "127.0.0.2";
        config.localDomainList = new ArrayList<>(List.of("lan"));
        config.useLocalDns = true;

        queue = new QueryQueue(config.rqSize);
        ConnectionCache cc = ConnectionCache.getInstance();
        cc.setQueue(queue);
        cc.start();
        // Both handlers share this one resolver.
        Resolver resolver = ResolverFactory.getInstance().createResolver();
        for (int i = 1; i <= 2; i++) {
            new RequestHandler(i, resolver, queue).start();
        }
        new UdpServer(queue).start();

        // The keystore is made only once; -dname keeps keytool from prompting, and waitFor makes
        // sure the file exists before TlsServer starts.
        if (!new File(config.getKeystorePath()).exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "dot",
                    "-keyalg", "EC", "-dname", "CN=localhost", "-keystore", config.getKeystorePath(),
                    "-storepass", config.getKeystorePassword()).inheritIO().start().waitFor();
        }
        // Set before the TLS listener is created.
        System.setProperty("javax.net.ssl.keyStore", config.getKeystorePath());
        System.setProperty("javax.net.ssl.keyStorePassword", config.getKeystorePassword());
        new TlsServer(queue).start();
    }

    /** The reply to a query from the given loopback address over UDP, or null when none comes. */
    public static Message udp(String from, Message query) throws Exception {
        SimpleResolver r = new SimpleResolver("127.0.0.1");
        r.setPort(UDP_PORT);
        // Port 0 takes any free port; binding to `from` makes the server see the query from that
        // loopback client.
        r.setLocalAddress(new InetSocketAddress(from, 0));
        r.setTimeout(Duration.ofSeconds(2));
        try {
            return r.send(query);
        } catch (IOException e) {
            return null;
        }
    }

    public static Message udp(String from, String name, int type) throws Exception {
        return udp(from, DnsMessageUtil.newQuery(name, type));
    }

    /** The first address of the answer to an A query from the client, "" for an empty answer. */
    public static String address(String from, String name) throws Exception {
        // Type 1 is A.
        return DnsMessageUtil.firstAddress(udp(from, name, 1));
    }

    /** A query over DNS over TLS from 127.0.0.1 (the server's certificate is not checked). */
    public static Message tls(String name, int type) throws Exception {
        // The certificate comes from the self-signed keytool keystore, so no chain is checked.
        TrustManager any = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { any }, null);
        try (Socket s = context.getSocketFactory().createSocket("127.0.0.1", TLS_PORT)) {
            // Without this limit a missing reply would hang the test instead of failing it.
            s.setSoTimeout(3000);
            byte[] query = DnsMessageUtil.newQuery(name, type).toWire();
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // DNS over TLS prefixes each message with its length as two big-endian bytes, which
            // writeShort writes; the reply is read back the same way.
            out.writeShort(query.length);
            out.write(query);
            out.flush();
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] reply = new byte[in.readUnsignedShort()];
            in.readFully(reply);
            return new Message(reply);
        }
    }
}
