/*
 * Supplies a proxy from the standard JVM http.* and https.* system properties. Host, port, user
 * and password are read once when the instance is made, while the non-proxy host lists are read on
 * every call. HTTPS targets use the HTTPS proxy when one is set and fall back to the HTTP proxy
 * otherwise.
 */
package com.talnolio.http;

import java.net.PasswordAuthentication;
import java.net.URI;

import org.apache.hc.core5.http.HttpHost;

public class JVMProxyProvider implements ProxyProvider {

  private static final String PROXY_HOST = "http.proxyHost";
  private static final String PROXY_PORT = "http.proxyPort";
  private static final String PROXY_USER = "http.proxyUser";
  private static final String PROXY_PASSWORD = "http.proxyPassword";
  private static final String NON_PROXY_HOSTS = "http.nonProxyHosts";

  private static final String HTTPS_PROXY_HOST = "https.proxyHost";
  private static final String HTTPS_PROXY_PORT = "https.proxyPort";
  private static final String HTTPS_PROXY_USER = "https.proxyUser";
  private static final String HTTPS_PROXY_PASSWORD = "https.proxyPassword";
  private static final String HTTPS_NON_PROXY_HOSTS = "https.nonProxyHosts";

  /**
   * Null when the proxy host property is unset or empty.
   */
  private final ProxySettings httpSettings = readHttpSettings();
  private final ProxySettings httpsSettings = readHttpsSettings();

  @Override
  public HttpHost getProxyFor(URI url) {
    boolean isHttps = "https".equals(url.getScheme());
    // An HTTPS URL with no https.proxyHost uses the HTTP proxy settings.
    boolean useHttps = isHttps && httpsSettings != null;
    String nonProxyHosts = System.getProperty(NON_PROXY_HOSTS, "");
    // For HTTPS, https.nonProxyHosts replaces the HTTP list when it is present; otherwise the HTTP
    // list applies.
    if (isHttps) nonProxyHosts = System.getProperty(HTTPS_NON_PROXY_HOSTS, nonProxyHosts);
    ProxySettings settingsToUse = useHttps ? httpsSettings : httpSettings;
    if (settingsToUse == null) return null;
    if (!shouldProxy(url.getHost(), nonProxyHosts)) return null;
    return new HttpHost(settingsToUse.proxyHost, settingsToUse.proxyPort);
  }

  @Override
  public PasswordAuthentication getAuthenticationFor(HttpHost host) {
    PasswordAuthentication auth = getMatchingAuth(httpSettings, host);
    // HTTP settings are checked before HTTPS, so a host that matches both gets the HTTP
    // credentials.
    if (auth == null) auth = getMatchingAuth(httpsSettings, host);
    return auth;
  }

  private PasswordAuthentication getMatchingAuth(ProxySettings settings, HttpHost host) {
    if (settings == null || !settings.matches(host))
      return null;
    return settings.getAuthentication();
    }

  private static boolean shouldProxy(String host, String nonProxyHostsString) {
    // An empty list means every host goes through the proxy.
    if (nonProxyHostsString.isEmpty()) return true;
    // The list is pipe-separated, and the pipe is escaped because split takes a regex.
    String[] excludedHosts = nonProxyHostsString.split("\\|");
    return !arrayContains(excludedHosts, host);
  }

  static boolean arrayContains(String[] array, String value) {
    if (array == null || value == null) return false;
    for (String excluded : array) {
      // The lone "*" test comes first, so "*" never reaches the substring calls. "*mid*" matches
      // by containment, "*.lan" matches as a suffix (so "db.lan" matches), "build*" matches as a
      // prefix, and anything else needs exact, case-sensitive equality.
      if (excluded.equals("*") ||
          (excluded.startsWith("*") && excluded.endsWith("*") && value.contains(excluded.substring(1, excluded.length() - 1))) ||
          (excluded.startsWith("*") && value.endsWith(excluded.substring(1))) ||
          (excluded.endsWith("*") && value.startsWith(excluded.substring(0, excluded.length() - 1))) ||
          (excluded.equals(value)))
        return true;
    }
    return false;
  }

  private ProxySettings readHttpsSettings() {
    String proxyHost = System.getProperty(HTTPS_PROXY_HOST);
    if (proxyHost == null || proxyHost.isEmpty()) return null;
    // A missing port property falls back to 443, and parsePort also gives 443 for an unparsable
    // value.
    String proxyPort = System.getProperty(HTTPS_PROXY_PORT, String.valueOf(443));
    String proxyUser = System.getProperty(HTTPS_PROXY_USER);
    String proxyPassword = System.getProperty(HTTPS_PROXY_PASSWORD, "");
    return new ProxySettings(proxyHost, parsePort(proxyPort, 443), proxyUser, proxyPassword);
  }

  private ProxySettings readHttpSettings() {
    String proxyHost = System.getProperty(PROXY_HOST);
    if (proxyHost == null || proxyHost.isEmpty()) return null;
    String proxyPort = System.getProperty(PROXY_PORT, String.valueOf(80));
    String proxyUser = System.getProperty(PROXY_USER);
    String proxyPassword = System.getProperty(PROXY_PASSWORD, "");
    return new ProxySettings(proxyHost, parsePort(proxyPort, 80), proxyUser, proxyPassword);
  }

  private int parsePort(String port, int defaultPort) {
    try {
      // Surrounding spaces are allowed, so " 8080 " gives 8080, while "abc" gives the default.
      return Integer.parseInt(port.trim());
    } catch (NumberFormatException e) {
      return defaultPort;
    }
  }

  @Override
  public String toString() {
    return "JVMProxyProvider - HTTP:" + httpSettings + ", HTTPS:" + httpsSettings;
  }

  private static final class ProxySettings {
    final String proxyHost;
    final int proxyPort;
    private final String proxyUser;
    private final String proxyPassword;

    ProxySettings(String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
      this.proxyHost = proxyHost;
      this.proxyPort = proxyPort;
      this.proxyUser = proxyUser;
      this.proxyPassword = proxyPassword;
    }

    boolean matches(HttpHost host) {
      // HttpClient reports a challenging proxy's name in lower case.
      return proxyPort == host.getPort() && proxyHost.equalsIgnoreCase(host.getHostName());
    }

    PasswordAuthentication getAuthentication() {
      return proxyUser == null ? null : new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
    }

    @Override
    public String toString() {
      return proxyHost + ":" + proxyPort + (proxyUser == null ? "" : " (user " + proxyUser + ")");
    }
  }
}
