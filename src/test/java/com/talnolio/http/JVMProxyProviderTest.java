/*
 * Specifies how JVMProxyProvider turns the standard http.* and https.* proxy system properties
 * into a proxy host and credentials for a URL. It covers the fallbacks for a missing port, the
 * fallbacks for missing https settings, and the nonProxyHosts patterns. An AfterEach clears every
 * one of these properties, so each test starts with no JVM proxy.
 */
package com.talnolio.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.PasswordAuthentication;
import java.net.URI;

import org.apache.hc.core5.http.HttpHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JVMProxyProviderTest {

  @AfterEach
  void clearProxyProperties() {
    for (String scheme : new String[] {"http", "https"}) {
      for (String name : new String[] {"proxyHost", "proxyPort", "proxyUser", "proxyPassword", "nonProxyHosts"}) {
        System.clearProperty(scheme + "." + name);
      }
    }
  }

  private static HttpHost proxyFor(String url) {
    return new JVMProxyProvider().getProxyFor(URI.create(url));
  }

  @Test
  void httpsFallsBackToHttpProxyUntilItHasItsOwn() {
    // With no properties set, there is no proxy.
    assertNull(proxyFor("http://a.com/"));
    System.setProperty("http.proxyHost", "proxy.lan");
    System.setProperty("http.proxyPort", "8080");
    assertEquals(new HttpHost("proxy.lan", 8080), proxyFor("http://a.com/"));
    // With only http settings, an https URL falls back to the http proxy and its port.
    assertEquals(new HttpHost("proxy.lan", 8080), proxyFor("https://a.com/"));

    System.setProperty("https.proxyHost", "secure.lan");
    // Once https.proxyHost is set, https uses it with port 443 rather than the http port 8080;
    // http is unaffected.
    assertEquals(new HttpHost("secure.lan", 443), proxyFor("https://a.com/"));
    assertEquals(new HttpHost("proxy.lan", 8080), proxyFor("http://a.com/"));

    System.clearProperty("http.proxyPort");
    // Without http.proxyPort, the http proxy defaults to port 80, and an unparsable port such as
    // abc also gives 80.
    assertEquals(new HttpHost("proxy.lan", 80), proxyFor("http://a.com/"));
    System.setProperty("http.proxyPort", "abc");
    assertEquals(new HttpHost("proxy.lan", 80), proxyFor("http://a.com/"));
  }

  @Test
  void nonProxyHostsBypassTheProxy() {
    System.setProperty("http.proxyHost", "proxy.lan");
    // Patterns are separated by a vertical bar, and a star at either end matches any prefix or
    // suffix. A bare name must match the whole host, so exact.com bypasses the proxy but
    // exact.com.au does not, and *.lan catches db.lan but not lan.com.
    System.setProperty("http.nonProxyHosts", "*mid*|*.lan|build*|exact.com");
    for (String direct : new String[] {"amidst.com", "db.lan", "buildbox", "exact.com"}) {
      assertNull(proxyFor("http://" + direct + "/"), direct);
    }
    for (String proxied : new String[] {"other.com", "exact.com.au", "lan.com"}) {
      assertEquals(new HttpHost("proxy.lan", 80), proxyFor("http://" + proxied + "/"), proxied);
    }

    System.setProperty("https.nonProxyHosts", "secure.com");
    // Once https has its own nonProxyHosts list, the http list no longer applies to https URLs, so
    // db.lan is proxied again through the http proxy.
    assertEquals(new HttpHost("proxy.lan", 80), proxyFor("https://db.lan/"));
    assertNull(proxyFor("https://secure.com/"));

    // A lone star bypasses the proxy for every host.
    System.setProperty("http.nonProxyHosts", "*");
    assertNull(proxyFor("http://other.com/"));
  }

  @Test
  void credentialsOnlyForTheProxyTheyBelongTo() {
    // The host is set in mixed case, yet credentials asked for in lower case are found, so the
    // host match ignores case.
    System.setProperty("http.proxyHost", "Proxy.Lan");
    System.setProperty("http.proxyPort", "8080");
    System.setProperty("http.proxyUser", "alice");
    System.setProperty("http.proxyPassword", "secret");
    System.setProperty("https.proxyHost", "secure.lan");
    System.setProperty("https.proxyUser", "bob");
    JVMProxyProvider provider = new JVMProxyProvider();

    PasswordAuthentication http = provider.getAuthenticationFor(new HttpHost("proxy.lan", 8080));
    assertEquals("alice", http.getUserName());
    assertEquals("secret", new String(http.getPassword()));
    PasswordAuthentication https = provider.getAuthenticationFor(new HttpHost("secure.lan", 443));
    assertEquals("bob", https.getUserName());
    // A user with no password set gets an empty password.
    assertEquals("", new String(https.getPassword()));
    // The http proxy's host on the https port matches neither proxy, so no credentials are given.
    assertNull(provider.getAuthenticationFor(new HttpHost("proxy.lan", 443)));

    // When both schemes name the same proxy and port, the http user wins; with http.proxyUser
    // cleared, the https user is used instead.
    System.setProperty("https.proxyHost", "proxy.lan");
    System.setProperty("https.proxyPort", "8080");
    assertEquals("alice", new JVMProxyProvider().getAuthenticationFor(new HttpHost("proxy.lan", 8080)).getUserName());
    System.clearProperty("http.proxyUser");
    assertEquals("bob", new JVMProxyProvider().getAuthenticationFor(new HttpHost("proxy.lan", 8080)).getUserName());
  }
}
