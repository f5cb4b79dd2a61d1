/*
 * Checks how ProxySource and ProxyType name their preference keys and look each other up, and
 * where the destinations get their URLs. The URL properties a test sets are cleared afterwards, so
 * they never reach other tests.
 */
package com.talnolio.http.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProxySourceTest {

  @AfterEach
  void clearUrls() {
    System.clearProperty("rebel.license.url");
    System.clearProperty("rebel.mixpanel.url");
  }

  @Test
  void metricsKeys() {
    // A key is proxy. followed by the context and destination in lower case, joined by a hyphen;
    // the password key adds .has-password.
    assertEquals("proxy.agent-mixpanel", ProxySource.AGENT_MIXPANEL.getMetricsName());
    assertEquals("proxy.ide-generic.has-password", ProxySource.IDE_GENERIC.getMetricsPasswordName());
    assertEquals(ProxySource.IDE_LICENSING,
        ProxySource.getByContextAndDestination(ProxySource.Context.IDE, ProxySource.Destination.LICENSING));
    // A null context is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> ProxySource.getByContextAndDestination(null, ProxySource.Destination.LICENSING));

    assertEquals(ProxyType.SYSTEM_PROXY, ProxyType.getProxyType("SYSTEM_PROXY"));
    // Only the constant's own name matches: the hyphenated lower-case form gives null, and so does
    // null.
    assertNull(ProxyType.getProxyType("no-proxy"));
    assertNull(ProxyType.getProxyType(null));
    assertEquals("ide-proxy", ProxyType.IDE_PROXY.getMetricsName());
    // ProxyType's password key uses the word system, not its metrics name.
    assertEquals("proxy.system.has-password", ProxyType.SYSTEM_PROXY.getMetricsPasswordName());
  }

  @Test
  void destinationUrlsComeFromSettings() {
    // Without rebel.license.url, licensing has no URL, while MIXPANEL has a built-in default.
    assertNull(ProxySource.Destination.LICENSING.getUrl());
    assertEquals("https://api.segment.io/v1/", ProxySource.Destination.MIXPANEL.getUrl());

    System.setProperty("rebel.license.url", "http://127.0.0.1:1/license");
    System.setProperty("rebel.mixpanel.url", "http://127.0.0.1:1/track");
    // Each property overrides its own destination's URL.
    assertEquals("http://127.0.0.1:1/license", ProxySource.Destination.LICENSING.getUrl());
    assertEquals("http://127.0.0.1:1/track", ProxySource.Destination.MIXPANEL.getUrl());
  }
}
