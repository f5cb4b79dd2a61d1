/*
 * Drives the process-wide HttpProxyHolder instances through their whole life in one test. First
 * come the default initializer's agent holders, backed by preferences. Next come holders built by
 * an IDE initializer passed to createProxies. Finally, triggerAllSave writes each holder's current
 * proxy into preferences for its destination.
 */
package com.talnolio.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.talnolio.http.proxy.HttpProxyHolder;
import com.talnolio.http.proxy.NoProxyProvider;
import com.talnolio.http.proxy.ProxySource;
import com.talnolio.http.proxy.ProxySource.Destination;

import java.net.URI;
import java.nio.file.Path;

import org.apache.hc.core5.http.HttpHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpProxyHolderTest {

  /**
   * One test, as the holders are process-wide: the default initializer must be seen before
   * createProxies replaces it.
   */
  @Test
  void holdersComeFromDefaultInitializerUntilReplacedAndSaveTheirProxies(@TempDir Path dir) {
    System.setProperty("rebel.metadata.dir", dir.toString());
    // Leaves the licensing destination without a URL; ProxySourceTest shows that it then reads as
    // null.
    System.clearProperty("rebel.license.url");
    assertEquals(ProxySource.AGENT_LICENSING, HttpProxyHolder.getLicensingInstance().getSource());
    assertEquals(ProxySource.AGENT_MIXPANEL, HttpProxyHolder.getMixpanelInstance().getSource());
    assertEquals(ProxySource.AGENT_GENERIC, HttpProxyHolder.getGenericInstance().getSource());
    // The default generic holder's provider is a PreferencesProxyProvider, as ProxyInitializerImpl
    // builds it.
    assertInstanceOf(PreferencesProxyProvider.class, HttpProxyHolder.getGenericInstance().getProxy());

    HttpHost picked = new HttpHost("127.0.0.1", 3128);
    TestProxy.Provider pickingOne = new TestProxy.Provider(picked, null);
    // Replaces every holder in the IDE context: the generic holder gets a NoProxyProvider, and the
    // other holders share pickingOne.
    HttpProxyHolder.createProxies(destination -> new HttpProxyHolder(destination,
        destination == Destination.GENERIC ? new NoProxyProvider() : pickingOne, ProxySource.Context.IDE));
    assertSame(pickingOne, HttpProxyHolder.getMixpanelInstance().getProxy());
    assertEquals(ProxySource.IDE_GENERIC, HttpProxyHolder.getGenericInstance().getSource());

    // This proxy is saved for GENERIC before triggerAllSave runs, and the last assertion shows it
    // is gone afterwards, since the generic holder now has no proxy.
    PreferencesProxyProvider.saveProxySettings(picked, Destination.GENERIC);
    HttpProxyHolder.triggerAllSave();

    URI anyUrl = URI.create("https://a.com/");
    // MIXPANEL reads back pickingOne's host. LICENSING holds the same provider but reads as no
    // proxy.
    assertEquals(picked, new PreferencesProxyProvider(Destination.MIXPANEL).getProxyFor(anyUrl));
    assertNull(new PreferencesProxyProvider(Destination.LICENSING).getProxyFor(anyUrl));
    assertNull(new PreferencesProxyProvider(Destination.GENERIC).getProxyFor(anyUrl));
  }
}
