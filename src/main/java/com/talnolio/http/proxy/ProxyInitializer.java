/*
 * Builds the holder for one destination; HttpProxyHolder calls it once per destination.
 */
package com.talnolio.http.proxy;

public interface ProxyInitializer {

  HttpProxyHolder create(ProxySource.Destination destination);

}
