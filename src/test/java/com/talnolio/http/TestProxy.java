package com.talnolio.http;

import com.talnolio.http.proxy.ProxyAuthStorage;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.hc.core5.http.HttpHost;

/**
 * A proxy of the test's own on 127.0.0.1 that answers every request itself with a set status. When
 * it holds credentials, it asks for them with a Basic challenge and answers 407 until they come.
 */
final class TestProxy implements AutoCloseable {

  final List<String> requests = new CopyOnWriteArrayList<>();
  volatile String userAgent;
  private final HttpServer server;

  TestProxy(int status, String userAndPassword) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String expected = userAndPassword == null ? null : "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes());
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
      userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
      int code = status;
      if (expected != null && !expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
        exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"test\"");
        code = 407;
      }
      exchange.sendResponseHeaders(code, -1);
      exchange.close();
    });
    server.start();
  }

  int port() {
    return server.getAddress().getPort();
  }

  HttpHost host() {
    return new HttpHost("127.0.0.1", port());
  }

  /**
   * A provider that routes every target through this proxy, gives these credentials (none for a
   * null user) and hears the outcomes.
   */
  Provider provider(String user, String password) {
    return new Provider(host(), user == null ? null : new PasswordAuthentication(user, password.toCharArray()));
  }

  static final class Provider implements ProxyProvider, ProxyAuthStorage {
    final List<String> heard = new CopyOnWriteArrayList<>();
    private final HttpHost proxy;
    private final PasswordAuthentication auth;

    Provider(HttpHost proxy, PasswordAuthentication auth) {
      this.proxy = proxy;
      this.auth = auth;
    }

    @Override
    public HttpHost getProxyFor(URI url) {
      return proxy;
    }

    @Override
    public PasswordAuthentication getAuthenticationFor(HttpHost host) {
      return auth;
    }

    @Override
    public void authSucceeded(HttpHost host, PasswordAuthentication auth) {
      heard.add("succeeded " + host + " " + auth.getUserName());
    }

    @Override
    public void authFailed(HttpHost host) {
      heard.add("failed " + host);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
