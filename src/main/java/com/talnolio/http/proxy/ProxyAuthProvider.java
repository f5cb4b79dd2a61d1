/*
 * Contract for looking up the credentials to use with a given proxy host.
 */
package com.talnolio.http.proxy;

import java.net.PasswordAuthentication;

import org.apache.hc.core5.http.HttpHost;

public interface ProxyAuthProvider {
  PasswordAuthentication getAuthenticationFor(HttpHost proxy);
}
