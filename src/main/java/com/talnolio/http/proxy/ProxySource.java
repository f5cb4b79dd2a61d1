/*
 * Lists every pairing of where proxy settings come from, IDE or agent, with the endpoint they
 * serve, and derives metrics keys from the pair. Destination also supplies each endpoint's test
 * URL, read from RebelConf for licensing and mixpanel.
 */
package com.talnolio.http.proxy;

import com.talnolio.javarebel.conf.RebelConf;

public enum ProxySource {

  AGENT_LICENSING(Context.AGENT, Destination.LICENSING),
  IDE_LICENSING(Context.IDE, Destination.LICENSING),
  AGENT_MIXPANEL(Context.AGENT, Destination.MIXPANEL),
  IDE_MIXPANEL(Context.IDE, Destination.MIXPANEL),
  AGENT_GENERIC(Context.AGENT, Destination.GENERIC),
  IDE_GENERIC(Context.IDE, Destination.GENERIC);

  private final Context context;
  private final Destination destination;

  ProxySource(Context context, Destination destination) {
    this.context = context;
    this.destination = destination;
  }

  public String getMetricsName() {
    // Example: AGENT_MIXPANEL gives proxy.agent-mixpanel, and its password name is
    // proxy.agent-mixpanel.has-password.
    return "proxy." + context.metricsName + "-" + destination.metricsName;
  }

  public String getMetricsPasswordName() {
    return getMetricsName() + ".has-password";
  }

  /**
   * Linear scan over the six constants; a null context or destination matches nothing and throws.
   */
  public static ProxySource getByContextAndDestination(Context context, Destination destination) {
    for (ProxySource source : values()) {
      if (source.context == context && source.destination == destination) return source;
    }

    throw new IllegalArgumentException("Unknown context and destination combination");
  }

  public enum Context {
    IDE("ide"),
    AGENT("agent");

    public final String metricsName;

    Context(String metricsName) {
      this.metricsName = metricsName;
    }
  }

  public enum Destination {
    LICENSING("licensing") {
      @Override
      String getUrl() {
        // No default is given, so this can return null, and triggerSave then skips licensing.
        return RebelConf.getProperty("rebel.license.url");
      }
    },
    MIXPANEL("mixpanel") {
      @Override
      String getUrl() {
        return RebelConf.getString("rebel.mixpanel.url", "https://api.segment.io/v1/");
      }
    },
    GENERIC("generic") {
      @Override
      String getUrl() {
        return "https://update.product.example/";
      }
    };

    public final String metricsName;

    Destination(String metricsName) {
      this.metricsName = metricsName;
    }

    /**
     * @return test url or null if not to be tested
     */
    abstract String getUrl();
  }

}
