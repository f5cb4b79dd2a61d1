/*
 * Contract for recording whether authenticating to a given proxy succeeded or failed.
 */
package com.talnolio.http.proxy;

import java.net.PasswordAuthentication;

import org.apache.hc.core5.http.HttpHost;

public interface ProxyAuthStorage {
  void authSucceeded(HttpHost proxy, PasswordAuthentication auth);
  void authFailed(HttpHost proxy);
}
