/*
 * Supplies the proxy host for a target URI, plus inherited proxy credential lookup.
 */
package com.talnolio.http;

import com.talnolio.http.proxy.ProxyAuthProvider;

import java.net.URI;

import org.apache.hc.core5.http.HttpHost;

public interface ProxyProvider extends ProxyAuthProvider {

  public HttpHost getProxyFor(URI url);

}
