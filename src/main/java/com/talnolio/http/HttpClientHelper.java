/*
 * Builds an Apache HttpClient builder whose proxy route, proxy credentials and proxy
 * authentication results all come from one ProxyProvider. The route planner asks the provider for
 * a proxy for each target. When the proxy sends a challenge, the credentials provider looks up a
 * PasswordAuthentication and stores it in a shared map keyed by proxy host. Once a request has run,
 * an exec interceptor reads the proxy's authentication state from the request's context, and reads
 * that map to report a success to the auth storage, or reports a failure.
 * Both sides must build the map key the same way, as host name plus port with the default scheme.
 */
package com.talnolio.http;

import com.talnolio.http.proxy.PreferencesAuthProvider;
import com.talnolio.http.proxy.ProxyAuthStorage;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.hc.client5.http.auth.AuthExchange;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.auth.CredentialsProvider;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.ExecChain;
import org.apache.hc.client5.http.classic.ExecChainHandler;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultSchemePortResolver;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.impl.routing.DefaultRoutePlanner;
import org.apache.hc.client5.http.routing.HttpRoutePlanner;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HttpClientHelper {
  private static final Logger log = LoggerFactory.getLogger(HttpClientHelper.class);

  public static HttpClientBuilder defaultClient(int timeout, @Nonnull ProxyProvider proxyProvider) {
    assert proxyProvider != null;
    // CredentialsProvider saves entered passwords, we need to cache them for the proxy authentication report
    Map<HttpHost, PasswordAuthentication> cache = new ConcurrentHashMap<>();
    PreferencesAuthProvider authProvider = new PreferencesAuthProvider();
    // When the provider can also store auth results, they are reported to both it and the
    // preferences provider; otherwise only the preferences provider receives them.
    ProxyAuthStorage authStorage = createAuthStorage(proxyProvider, authProvider);
    // The same timeout value is used for connecting and for waiting on response data, both in
    // milliseconds.
    return HttpClientBuilder.create()
                            .setDefaultRequestConfig(
                                RequestConfig.custom().setConnectTimeout(timeout, TimeUnit.MILLISECONDS).setResponseTimeout(timeout, TimeUnit.MILLISECONDS).build())
                            .setConnectionManager(
                                PoolingHttpClientConnectionManagerBuilder.create().setSSLSocketFactory(createSslSocketFactory()).build())
                            .setRoutePlanner(getProxyRoutePlanner(proxyProvider))
                            .setDefaultCredentialsProvider(proxyCredentialsProvider(proxyProvider, authProvider, cache))
                            .addExecInterceptorFirst("proxy-auth-report", proxyAuthReport(authStorage, cache));
  }

  private static ProxyAuthStorage createAuthStorage(ProxyProvider proxyProvider, PreferencesAuthProvider authProvider) {
    // A provider without its own storage gets the preferences provider alone.
    if (!(proxyProvider instanceof ProxyAuthStorage)) return authProvider;
    final ProxyAuthStorage ideAuth = (ProxyAuthStorage) proxyProvider;
    return new ProxyAuthStorage() {
      @Override
      public void authSucceeded(HttpHost proxy, PasswordAuthentication authentication) {
        // Preferences are updated before the provider's own storage, for both outcomes.
        authProvider.authSucceeded(proxy, authentication);
        ideAuth.authSucceeded(proxy, authentication);
      }

      @Override
      public void authFailed(HttpHost proxy) {
        authProvider.authFailed(proxy);
        ideAuth.authFailed(proxy);
      }
    };

  }


  private static SSLConnectionSocketFactory createSslSocketFactory() {
    try {
      // A failure is logged and null is returned, so defaultClient still returns a builder instead
      // of throwing, and the connection manager takes its default factory.
      return SSLConnectionSocketFactory.getSystemSocketFactory();
    } catch (Exception e) {
      log.warn("SocketFactory creation failed", e);
      return null;
    }
  }

  private static HttpRoutePlanner getProxyRoutePlanner(final ProxyProvider proxyProvider) {
    return new DefaultRoutePlanner(DefaultSchemePortResolver.INSTANCE) {
      @Override
      protected HttpHost determineProxy(HttpHost target, HttpContext context) {
        URI uri = URI.create(target.toURI());
        return proxyProvider.getProxyFor(uri);
      }
    };
  }

  private static CredentialsProvider proxyCredentialsProvider(final ProxyProvider proxyProvider, final PreferencesAuthProvider authProvider, final Map<HttpHost, PasswordAuthentication> cache) {
    return new CredentialsProvider() {
      @Override
      public Credentials getCredentials(AuthScope authscope, HttpContext context) {
        log.debug("ProxyProvider {} for authScope {}", proxyProvider, authscope);
        // The key is built with the default scheme so it equals the one cachedHost rebuilds in the
        // report; HttpHost equality includes the scheme.
        HttpHost host = new HttpHost(authscope.getHost(), authscope.getPort());
        PasswordAuthentication auth = getAuth(host);
        // Null tells the client that no credentials exist, and nothing is cached.
        if (auth == null) return null;
        // The entry is cached before conversion so the report can give this exact
        // PasswordAuthentication once the proxy accepts it.
        cache.put(host, auth);
        // Only whether a password is present is logged, never its value.
        log.debug("CredentialsProvider with PasswordAuthentication: {}:{}", auth.getUserName(), auth.getPassword().length > 0);
        // Any other scheme, such as Basic or Digest, gets plain username and password credentials.
        if ("NTLM".equals(authscope.getSchemeName())) return toNtlmCredentials(auth);
        return new UsernamePasswordCredentials(auth.getUserName(), auth.getPassword());
      }

      private Credentials toNtlmCredentials(PasswordAuthentication auth) {
        // A null part is logged and yields null credentials, so the client treats the challenge as
        // having none.
        if (auth.getUserName() == null || auth.getPassword() == null) {
          log.error("ntlm auth error", new IllegalArgumentException("username or password is null"));
          return null;
        }
        String user = auth.getUserName();
        char[] password = auth.getPassword();
        int slash = user.indexOf('\\');
        if (slash != -1) {
          String domain = user.substring(0, slash);
          String userWithoutDomain = user.substring(slash + 1);
          return new NTCredentials(userWithoutDomain, password, null, domain);
        }
        // Without a backslash, the user and password go in with no domain.
        return new NTCredentials(user, password, null, null);
      }

      private PasswordAuthentication getAuth(HttpHost host) {
        // Credentials stored in preferences take priority over the provider's own.
        PasswordAuthentication auth = authProvider.getAuthenticationFor(host);
        if (auth != null) return auth;
        return proxyProvider.getAuthenticationFor(host);
      }
    };
  }

  private static ExecChainHandler proxyAuthReport(final ProxyAuthStorage authStorage, final Map<HttpHost, PasswordAuthentication> cache) {
    return new ExecChainHandler() {
      @Override
      public ClassicHttpResponse execute(ClassicHttpRequest request, ExecChain.Scope scope, ExecChain chain) throws IOException, HttpException {
        try {
          return chain.proceed(request, scope);
        } finally {
          // Reported also when the chain throws, as when the proxy refuses a CONNECT.
          HttpHost proxy = scope.route.getProxyHost();
          if (proxy != null) report(proxy, scope.clientContext.getAuthExchange(proxy));
        }
      }

      private void report(HttpHost host, AuthExchange exchange) {
        if (exchange.getState() == AuthExchange.State.SUCCESS) {
          log.debug("Proxy auth succeeded: {}, scheme: {}", host, exchange.getAuthScheme());
          // The client has updated its auth state, and then the credentials captured for this
          // proxy are reported to storage.
          saveAuth(cachedHost(host));
        } else if (exchange.getState() == AuthExchange.State.FAILURE) {
          log.debug("Proxy auth failed: {}", host);
          // Storage is told to forget this proxy, and the cache entry stays in place.
          clearAuth(cachedHost(host));
        }
      }

      private void saveAuth(HttpHost host) {
        PasswordAuthentication auth = cache.get(host);
        // A success can only follow a getCredentials call that filled the cache for this key.
        assert auth != null;
        authStorage.authSucceeded(host, auth);
      }

      private void clearAuth(HttpHost host) {
        authStorage.authFailed(host);
      }

      private HttpHost cachedHost(HttpHost host) {
        // The scheme is dropped so the key matches the one getCredentials built from the
        // AuthScope; for example, an "https" proxy host at port 8080 maps to the default-scheme
        // host at port 8080.
        return new HttpHost(host.getHostName(), host.getPort());
      }
    };
  }
}
