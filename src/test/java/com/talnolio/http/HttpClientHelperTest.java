/*
 * Checks how proxy credentials are chosen and recorded, using a real client from
 * HttpClientHelper.defaultClient and a local TestProxy. Credentials from the provider answer a 407
 * challenge and are then written to preferences. Credentials already in preferences are tried
 * first and are dropped once the proxy refuses them. Each test points rebel.metadata.dir at a
 * fresh temporary folder, so saved credentials never carry over from one test to the next.
 */
package com.talnolio.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talnolio.http.proxy.PreferencesAuthProvider;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.nio.file.Path;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpClientHelperTest {

  @BeforeEach
  void usePreferencesIn(@TempDir Path dir) {
    System.setProperty("rebel.metadata.dir", dir.toString());
  }

  /**
   * Builds a client with a 2000 timeout and returns only the final status code. The provider
   * routes every URL through the test proxy, which answers in the target's place.
   */
  static int get(ProxyProvider provider, String url) throws IOException {
    try (CloseableHttpClient client = HttpClientHelper.defaultClient(2000, provider).build()) {
      return client.execute(new HttpGet(url), response -> response.getCode());
    }
  }

  @Test
  void answersProxyChallengeWithProviderCredentialsAndStoresThemOnceAccepted() throws IOException {
    try (TestProxy proxy = new TestProxy(200, "alice:secret")) {
      TestProxy.Provider provider = proxy.provider("alice", "secret");

      assertEquals(200, get(provider, "http://127.0.0.1:1/target"));

      // Two requests: the first has no credentials and gets the 407 challenge, and the second
      // carries the provider's Basic credentials and gets 200.
      assertEquals(List.of("GET http://127.0.0.1:1/target", "GET http://127.0.0.1:1/target"), proxy.requests);
      PasswordAuthentication stored = new PreferencesAuthProvider().getAuthenticationFor(proxy.host());
      assertEquals("alice", stored.getUserName());
      assertEquals("secret", new String(stored.getPassword()));
      // The provider hears exactly one success and no failure.
      assertEquals(List.of("succeeded " + proxy.host() + " alice"), provider.heard);
    }
  }

  @Test
  void triesCredentialsFromPreferencesFirstAndRemovesThemOnceRefused() throws IOException {
    try (TestProxy proxy = new TestProxy(200, "alice:secret")) {
      TestProxy.Provider provider = proxy.provider("alice", "secret");
      // Seeds preferences with a wrong password for this proxy, so the stored entry is tried
      // before the provider's correct one.
      new PreferencesAuthProvider().authSucceeded(proxy.host(), new PasswordAuthentication("alice", "wrong".toCharArray()));

      // The test expects 407, so the provider's correct credentials are not used as a second try
      // within the same request.
      assertEquals(407, get(provider, "http://127.0.0.1:1/target"));

      assertNull(new PreferencesAuthProvider().getAuthenticationFor(proxy.host()));
      // The refusal is also reported to the provider, together with the proxy host.
      assertEquals(List.of("failed " + proxy.host()), provider.heard);
    }
  }
}
