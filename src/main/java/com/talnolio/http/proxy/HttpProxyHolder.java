/*
 * Keeps one process-wide holder per destination, each pairing a ProxyProvider with the context it
 * came from. The three statics are filled on first use of any getter or triggerAllSave, through a
 * ProxyInitializer loaded by reflection, or earlier if createProxies is called directly.
 * triggerSave asks the provider which proxy it would pick for the destination's URL and writes
 * that choice to preferences.
 */
package com.talnolio.http.proxy;

import com.talnolio.http.PreferencesProxyProvider;
import com.talnolio.http.ProxyProvider;

import java.net.ProxySelector;
import java.net.URI;
import java.util.Arrays;

import org.apache.hc.core5.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpProxyHolder {

  private static final Logger log = LoggerFactory.getLogger(HttpProxyHolder.class);

  private final ProxySource.Destination destination;
  private final ProxyProvider proxy;
  private final ProxySource.Context context;

  private static volatile HttpProxyHolder licensing = null;
  private static volatile HttpProxyHolder mixpanel = null;
  private static volatile HttpProxyHolder generic = null;
  
  public HttpProxyHolder(ProxySource.Destination destination, ProxyProvider proxy, ProxySource.Context context) {
    this.destination = destination;
    this.proxy = proxy;
    this.context = context;
  }

  /**
   * Only licensing is checked as the sign that setup is done; synchronized so concurrent first
   * callers build the holders once.
   */
  private static synchronized void init() {
    if (licensing == null) {
      ProxyInitializer initializer = createProxyInitializer();
      createProxies(initializer);
    }
  }

  /**
   * Public and unsynchronized: a direct call replaces all three holders, and once licensing is
   * set, init never runs the reflective initializer.
   */
  public static void createProxies(ProxyInitializer initializer) {
    // Initialize the default ProxySelector used by java.net.HttpURLConnection.
    ProxySelector.getDefault();

    log.info("Using initializer for proxy creations: {}", initializer);

    licensing = initializer.create(ProxySource.Destination.LICENSING);
    mixpanel = initializer.create(ProxySource.Destination.MIXPANEL);
    generic = initializer.create(ProxySource.Destination.GENERIC);
  }

  private static ProxyInitializer createProxyInitializer() {
    try {
      // Looked up by name at run time; any failure, whether a missing class, missing constructor
      // or constructor error, becomes an IllegalStateException.
      Class<?> clazz = Class.forName("com.talnolio.http.proxy.ProxyInitializerImpl");
      return (ProxyInitializer) clazz.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new IllegalStateException("ProxyInitializerImpl not found", e);
    }
  }

  public static HttpProxyHolder getLicensingInstance() {
    init();
    return licensing;
  }

  public static HttpProxyHolder getMixpanelInstance() {
    init();
    return mixpanel;
  }

  public static HttpProxyHolder getGenericInstance() {
    init();
    return generic;
  }

  public ProxyProvider getProxy() {
    return proxy;
  }

  public ProxySource getSource() {
    return ProxySource.getByContextAndDestination(context, destination);
  }

  public static void triggerAllSave() {
    init();
    // Saves in fixed order; triggerSave catches its own save errors, so one failing destination
    // does not stop the rest.
    for (HttpProxyHolder holder : Arrays.asList(licensing, mixpanel, generic)) {
      holder.triggerSave();
    }
  }

  public void triggerSave() {
    String urlStr = destination.getUrl();
    log.debug("Trigger save proxy settings for {}", urlStr);
    // A null or empty URL, as for licensing when rebel.license.url is unset, skips saving
    // entirely.
    if (urlStr == null || urlStr.isEmpty()) {
      log.debug("No {} URL - Disabled forwarding proxy properties!", destination.metricsName);
    }
    else {
      try {
        // The returned host may be null, as from NoProxyProvider, and is passed on unchanged.
        HttpHost server = proxy.getProxyFor(URI.create(urlStr));

        log.info("Save {} proxy settings from {} to preferences: {}", destination.metricsName, proxy.getClass(), server);
        PreferencesProxyProvider.saveProxySettings(server, destination);
      }
      catch (Exception e) {
        log.error("Error saving proxy settings to preferences", e);
      }
    }
  }

}
