/*
 * Checks the two preference-backed stores against a fresh temporary rebel.metadata.dir.
 * PreferencesAuthProvider keeps credentials per proxy host and port. PreferencesProxyProvider
 * gives back the proxy saved for its own destination. Most steps use new instances, so the values
 * must come from the saved preferences and not from an instance.
 */
package com.talnolio.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talnolio.http.proxy.PreferencesAuthProvider;
import com.talnolio.http.proxy.ProxySource.Destination;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.nio.file.Path;

import org.apache.hc.core5.http.HttpHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreferencesTest {

  private final HttpHost proxy = new HttpHost("proxy.lan", 3128);

  @BeforeEach
  void usePreferencesIn(@TempDir Path dir) {
    System.setProperty("rebel.metadata.dir", dir.toString());
  }

  @Test
  void authProviderStoresReadsAndRemovesCredentials() {
    assertNull(new PreferencesAuthProvider().getAuthenticationFor(proxy));

    new PreferencesAuthProvider().authSucceeded(proxy, new PasswordAuthentication("alice", "secret".toCharArray()));
    PasswordAuthentication auth = new PreferencesAuthProvider().getAuthenticationFor(proxy);
    assertEquals("alice", auth.getUserName());
    assertEquals("secret", new String(auth.getPassword()));
    // Credentials are tied to the port as well: the same host on 8080 has none.
    assertNull(new PreferencesAuthProvider().getAuthenticationFor(new HttpHost("proxy.lan", 8080)));

    // authFailed removes the stored entry.
    new PreferencesAuthProvider().authFailed(proxy);
    assertNull(new PreferencesAuthProvider().getAuthenticationFor(proxy));
  }

  @Test
  void proxyProviderGivesTheProxySavedForItsDestination() {
    PreferencesProxyProvider provider = new PreferencesProxyProvider(Destination.MIXPANEL);
    URI anyUrl = URI.create("https://a.com/");
    assertNull(provider.getProxyFor(anyUrl));

    PreferencesProxyProvider.saveProxySettings(proxy, Destination.MIXPANEL);
    // The provider was created before the save and still sees the new value, so it reads
    // preferences on each call.
    assertEquals(proxy, provider.getProxyFor(anyUrl));
    // Saving for MIXPANEL leaves GENERIC unset.
    assertNull(new PreferencesProxyProvider(Destination.GENERIC).getProxyFor(anyUrl));

    // Saving null clears the destination's proxy.
    PreferencesProxyProvider.saveProxySettings(null, Destination.MIXPANEL);
    assertNull(provider.getProxyFor(anyUrl));
  }
}
