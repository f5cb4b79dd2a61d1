/*
 * Implements ProxyProvider as the no-proxy case: every URI maps to a null proxy host, every proxy
 * to null credentials, and toString names it for logs.
 */
package com.talnolio.http.proxy;

import com.talnolio.http.ProxyProvider;

import java.net.PasswordAuthentication;
import java.net.URI;

import org.apache.hc.core5.http.HttpHost;

public class NoProxyProvider implements ProxyProvider {

  @Override
  public HttpHost getProxyFor(URI uri) {
    return null;
  }

  @Override
  public PasswordAuthentication getAuthenticationFor(HttpHost proxy) {
    return null;
  }

  @Override
  public String toString() {
    return "NoProxyProvider - null";
  }

}
