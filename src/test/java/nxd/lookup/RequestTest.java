package nxd.lookup;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.Type;

import nxd.cache.DnsMessageUtil;

class RequestTest {

    @Test
    void tlsQueryIsNotRelayed() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket socket = new Socket(server.getInetAddress(), server.getLocalPort())) {
            Request req = new Request(socket, DnsMessageUtil.newQuery("upstream.test", Type.A).toWire(), true);
            assertFalse(req.isRelayed());
            assertEquals("127.0.0.1", req.relayIp);
        }
    }
}
