/*
 * Names the kind of proxy in use and maps each kind to metrics keys; the short name feeds only the
 * password key.
 */
package com.talnolio.http.proxy;

public enum ProxyType {

  NO_PROXY("no-proxy", "no-proxy"),
  IDE_PROXY("ide-proxy", "ide"),
  SYSTEM_PROXY("system-proxy", "system");

  private final String metricsName;
  private final String metricsShortName;

  ProxyType(String metricsName, String metricsShortName) {
    this.metricsName = metricsName;
    this.metricsShortName = metricsShortName;
  }

  public String getMetricsName() {
    return metricsName;
  }

  public static ProxyType getProxyType(String name) {
    try {
      // Null or an unknown name yields null, not an exception; matching is by exact constant name,
      // so NO_PROXY works but no-proxy does not.
      return name == null ? null : valueOf(name);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public String getMetricsPasswordName() {
    // Example: IDE_PROXY gives proxy.ide.has-password.
    return String.format("proxy.%s.has-password", metricsShortName);
  }

}
