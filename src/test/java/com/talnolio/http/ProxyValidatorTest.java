/*
 * Checks ProxyValidator, which sends a request for its check URL through a provider's proxy and
 * reports whether that proxy is usable. It also checks the User-Agent the validator sends. All
 * tests share one validator, and each TestProxy supplies a provider for its own port.
 */
package com.talnolio.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.http.proxy.ProxyValidator;
import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyValidatorTest {

  private final ProxyValidator validator = new ProxyValidator(URI.create("http://127.0.0.1:1/check"), 2000);

  @BeforeEach
  void usePreferencesIn(@TempDir Path dir) {
    System.setProperty("rebel.metadata.dir", dir.toString());
  }

  @AfterEach
  void clearSettings() {
    System.clearProperty("rebel.http.suppress-user-agent-version");
  }

  @Test
  void onlyProxyAuthenticationRequiredOrFailureIsInvalid() throws IOException {
    // Any status from the target, even 500, counts as valid, because the proxy itself passed the
    // request on.
    for (int status : new int[] {200, 500}) {
      try (TestProxy proxy = new TestProxy(status, null)) {
        assertTrue(validator.validateSettings(proxy.provider(null, null)), "status " + status);
      }
    }
    try (TestProxy proxy = new TestProxy(200, "alice:secret")) {
      // This proxy asks for credentials the provider lacks and answers 407, which counts as
      // invalid.
      assertFalse(validator.validateSettings(proxy.provider(null, null)));
    }
    TestProxy down = new TestProxy(200, null);
    down.close();
    // A closed proxy refuses the connection, which also counts as invalid.
    assertFalse(validator.validateSettings(down.provider(null, null)));
  }

  @Test
  void userAgentCarriesVersionUnlessSuppressed() throws IOException {
    try (TestProxy proxy = new TestProxy(200, null)) {
      validator.validateSettings(proxy.provider(null, null));
      // The version from version.properties must start with a digit, so the suffix check below
      // tests a real version number.
      assertTrue(RebelConf.getRebelVersion().matches("\\d.*"), RebelConf.getRebelVersion());
      assertTrue(proxy.userAgent.endsWith("/" + RebelConf.getRebelVersion()), proxy.userAgent);

      System.setProperty("rebel.http.suppress-user-agent-version", "true");
      validator.validateSettings(proxy.provider(null, null));
      // With suppress-user-agent-version set to true, the version in the User-Agent is replaced by
      // unknown.
      assertTrue(proxy.userAgent.endsWith("/unknown"), proxy.userAgent);
    }
  }
}
