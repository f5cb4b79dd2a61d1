/*
 * Checks whether a ProxyProvider can reach a fixed URL by sending one GET through a client built
 * with that provider and timeout. Only a 407 response or an I/O failure counts as invalid; any
 * other status, server errors included, counts as valid.
 */
package com.talnolio.http.proxy;

import com.talnolio.http.HttpClientHelper;
import com.talnolio.http.ProxyProvider;
import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.net.URI;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyValidator {

  private static final Logger log = LoggerFactory.getLogger(ProxyValidator.class);

  private final URI url;
  private final int timeout;

  public ProxyValidator(URI url, int timeout) {
    this.url = url;
    this.timeout = timeout;
  }

  public boolean validateSettings(ProxyProvider settings) {
    try {
      // The user agent carries the real version unless rebel.http.suppress-user-agent-version is
      // true, in which case it reports unknown.
      String version = !RebelConf.getBooleanOrDefault("rebel.http.suppress-user-agent-version", false)
                               ? RebelConf.getRebelVersion()
                               : "unknown";

      log.info("Validating proxy settings: {}", settings);
      CloseableHttpClient http = HttpClientHelper
        .defaultClient(timeout, settings)
        .disableAutomaticRetries()
        .setUserAgent(String.format("JRebel-Proxy/%s", version))
        .build();

      try {
        int statusCode = http.execute(new HttpGet(url), new HttpClientResponseHandler<Integer>() {
          @Override
          public Integer handleResponse(ClassicHttpResponse response) throws IOException {
            // The body is drained before returning the code so the connection can be released back
            // to the client.
            EntityUtils.consumeQuietly(response.getEntity());
            return response.getCode();
          }
        });

        log.info("Validation request to {} - response: {}", url, statusCode);
        // Example: 200 or 500 returns true, 407 returns false.
        return HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED != statusCode;
      }
      finally {
        // Closed in finally so the client is released even when execute throws.
        http.close();
      }
    }
    catch (IOException e) {
      // The exception fills the second placeholder, so it is logged by its toString rather than
      // with a stack trace.
      log.info("Validation request to {} failed: {}", url, e);
      return false;
    }
  }

}
