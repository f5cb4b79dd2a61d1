/*
 * Checks two socket helpers: the TLS socket factory from HttpsSocketFactoryLock, and the
 * keep-alive options of JRExtendedSocketOptions.
 */
package com.talnolio.http.apache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.junit.jupiter.api.Test;

class SocketsTest {

  @Test
  void socketFactoryOffersTlsProtocolsOnly() throws Exception {
    SSLConnectionSocketFactory factory = HttpsSocketFactoryLock.getFactory(null, NoopHostnameVerifier.INSTANCE, null);

    // The factory keeps its protocol list private, so reflection reads the supportedProtocols
    // field of SSLConnectionSocketFactory.
    Field field = SSLConnectionSocketFactory.class.getDeclaredField("supportedProtocols");
    field.setAccessible(true);
    String[] protocols = (String[]) field.get(factory);
    assertTrue(protocols.length > 0);
    // The list must be non-empty, and every protocol name in it must start with TLSv.
    assertTrue(Arrays.stream(protocols).allMatch(protocol -> protocol.startsWith("TLSv")), Arrays.toString(protocols));
  }

  @Test
  void setsKeepAliveOptions() throws Exception {
    assertTrue(JRExtendedSocketOptions.supportedOptions(Socket.class).contains(JRExtendedSocketOptions.TCP_KEEPIDLE));
    // A loopback server with backlog 1 lets the client socket connect without an accept call, and
    // the client socket is enough to set options on.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
         Socket socket = new Socket(server.getInetAddress(), server.getLocalPort())) {
      JRExtendedSocketOptions.setOption(socket, JRExtendedSocketOptions.TCP_KEEPIDLE, 42);
      // The value read back from the socket equals the one set, so the option reached the socket
      // itself.
      assertEquals(42, socket.getOption(JRExtendedSocketOptions.TCP_KEEPIDLE));
    }
  }
}
