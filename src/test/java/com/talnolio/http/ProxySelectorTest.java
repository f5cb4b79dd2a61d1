package com.talnolio.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talnolio.http.proxy.ProxyInitializerImpl;
import com.talnolio.http.proxy.ProxySource.Destination;
import com.talnolio.javarebel.conf.RebelFileLayout;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

import org.apache.hc.core5.http.HttpHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

class ProxySelectorTest {

  private final URI url = URI.create("http://127.0.0.1:1/check");

  @BeforeEach
  void usePreferencesIn(@TempDir Path dir) {
    System.setProperty("rebel.metadata.dir", dir.toString());
  }

  @AfterEach
  void clearJvmProxy() {
    // These tests set only the http properties, so only those are cleared.
    for (String name : new String[] {"proxyHost", "proxyPort", "proxyUser", "proxyPassword"}) {
      System.clearProperty("http." + name);
    }
  }

  private static ProxySelector selector() {
    return new ProxySelector(new ProxyInitializerImpl().create(Destination.GENERIC));
  }

  /**
   * Reads a raw value from the same preferences folder the selector writes to.
   */
  private static String saved(String key) {
    return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir()).get(key);
  }

  private static void useJvmProxy(TestProxy proxy, String user, String password) {
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(proxy.port()));
    System.setProperty("http.proxyUser", user);
    System.setProperty("http.proxyPassword", password);
  }

  @Test
  void noProxyConfiguredPicksNoProxy() {
    assertNull(selector().getProxyFor(url));
    // With neither a saved proxy nor a JVM proxy, the result is null and NO_PROXY is recorded.
    assertEquals("NO_PROXY", saved("proxy.agent-generic"));
  }

  @Test
  void validatesJvmProxyAndSavesTheChoiceAndPasswordFlag() throws IOException {
    try (TestProxy proxy = new TestProxy(200, "alice:secret")) {
      useJvmProxy(proxy, "alice", "secret");
      ProxySelector selector = selector();

      assertEquals(proxy.host(), selector.getProxyFor(url));
      // The selector's check request went through the proxy to the given URL.
      assertEquals("GET " + url, proxy.requests.get(0));
      assertEquals("alice", selector.getAuthenticationFor(proxy.host()).getUserName());
      assertEquals("SYSTEM_PROXY", saved("proxy.agent-generic"));
      // The accepted JVM proxy came with a password, so the password flag is true.
      assertEquals("true", saved("proxy.agent-generic.has-password"));
    }
  }

  @Test
  void picksProxySavedForTheDestination() throws IOException {
    try (TestProxy proxy = new TestProxy(200, null)) {
      PreferencesProxyProvider.saveProxySettings(proxy.host(), Destination.GENERIC);

      assertEquals(proxy.host(), selector().getProxyFor(url));
      // A proxy saved in preferences is recorded as IDE_PROXY, and the password flag is false
      // because this proxy asks for no credentials.
      assertEquals("IDE_PROXY", saved("proxy.agent-generic"));
      assertEquals("false", saved("proxy.agent-generic.has-password"));
    }
  }

  @Test
  void fallsBackToNoProxyWhenTheProxyRefusesOrIsDown() throws IOException {
    try (TestProxy proxy = new TestProxy(200, "alice:secret")) {
      useJvmProxy(proxy, "alice", "wrong");
      // The wrong password makes the proxy answer 407, which fails the check, so the selector
      // falls back to no proxy.
      assertNull(selector().getProxyFor(url));
      assertEquals("NO_PROXY", saved("proxy.agent-generic"));
    }
    // A closed TestProxy leaves a port where nothing listens, so the saved proxy is down.
    TestProxy down = new TestProxy(200, null);
    down.close();
    PreferencesProxyProvider.saveProxySettings(down.host(), Destination.GENERIC);
    assertNull(selector().getProxyFor(url));
  }

  @Test
  void triesTheTypeSavedEarlierFirst() throws IOException {
    try (TestProxy ide = new TestProxy(200, null); TestProxy jvm = new TestProxy(200, null)) {
      PreferencesProxyProvider.saveProxySettings(ide.host(), Destination.GENERIC);
      useJvmProxy(jvm, "alice", "secret");
      // Both proxies would pass, and the saved IDE proxy is chosen first.
      assertEquals(ide.host(), selector().getProxyFor(url));

      // Recording SYSTEM_PROXY as the earlier choice makes the next selector try the JVM proxy
      // first, so the IDE proxy gets no second request.
      PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir()).put("proxy.agent-generic", "SYSTEM_PROXY");
      assertEquals(jvm.host(), selector().getProxyFor(url));
      assertEquals(1, ide.requests.size(), "the IDE proxy is not asked again");
    }
  }
}
