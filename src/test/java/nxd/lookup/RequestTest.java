/*
 * Builds Request objects directly, without any server, and checks how the constructors set the
 * relay and client fields for a TLS connection and for a pipe-separated custom query.
 */
package nxd.lookup;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.Type;

import app.core.AppConfig;
import nxd.cache.DnsMessageUtil;

class RequestTest {

    @Test
    void tlsQueryIsNotRelayed() throws Exception {
        // A loopback server socket and a client connected to it supply a real Socket for the TLS
        // constructor.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket socket = new Socket(server.getInetAddress(), server.getLocalPort())) {
            Request req = new Request(socket, DnsMessageUtil.newQuery("upstream.test", Type.A).toWire(), true);
            assertFalse(req.isRelayed());
            assertEquals("127.0.0.1", req.relayIp);
        }
    }

    @Test
    void customQueryTakesTheClientAddressFieldOnlyFromTheListenAddress() throws Exception {
        // listenIp must be set first, because the client field is read only from packets whose
        // source matches it.
        AppConfig.getInstance().listenIp = "127.0.0.1";
        byte[] query = "HX|upstream.test|TOKALICE|alice|10.6.6.6".getBytes();
        Request other = new Request(null, new DatagramPacket(query, query.length, InetAddress.getByName("127.0.0.5"), 53), query);
        assertEquals("127.0.0.5", other.clientAddress);
        Request local = new Request(null, new DatagramPacket(query, query.length, InetAddress.getByName("127.0.0.1"), 53), query);
        assertEquals("10.6.6.6", local.clientAddress);
    }
}
