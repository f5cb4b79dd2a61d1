/*
 * The default initializer that HttpProxyHolder loads by name: each destination gets the proxy
 * saved for it in preferences (by triggerSave on the IDE side), in the agent context. An IDE side
 * hands in its own initializer through createProxies.
 */
package com.talnolio.http.proxy;

import com.talnolio.http.PreferencesProxyProvider;

public class ProxyInitializerImpl implements ProxyInitializer {

  @Override
  public HttpProxyHolder create(ProxySource.Destination destination) {
    return new HttpProxyHolder(destination, new PreferencesProxyProvider(destination), ProxySource.Context.AGENT);
  }
}
