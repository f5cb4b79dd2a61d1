/*
 * Supplies a fixed proxy host and port stored in the preferences under keys built from a
 * destination, whatever URL is asked about, and never supplies credentials. Settings are re-read
 * from a fresh snapshot on every lookup, so saveProxySettings takes effect for later calls.
 */
package com.talnolio.http;

import com.talnolio.http.proxy.ProxySource;
import com.talnolio.javarebel.conf.RebelFileLayout;

import java.net.PasswordAuthentication;
import java.net.URI;

import org.apache.hc.core5.http.HttpHost;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

public class PreferencesProxyProvider implements ProxyProvider {

  private final ProxySource.Destination destination;

  private enum Proxy {
    /**
     * Each template is filled with the destination's metricsName, as in "http.%s.proxyPort".
     */
    HOST("http.%s.proxyHost"), PORT("http.%s.proxyPort");
    private String template;

    Proxy(String template) {
      this.template = template;
    }

    String key(ProxySource.Destination destination) {
      return String.format(template, destination.metricsName);
    }


  }


  public PreferencesProxyProvider(ProxySource.Destination destination) {
    this.destination = destination;
  }

  @Override
  public HttpHost getProxyFor(URI url) {
    // The URL is ignored, so every target gets the same proxy.
    return readProxySettings(destination);
  }

  @Override
  public PasswordAuthentication getAuthenticationFor(HttpHost host) {
    return null;
  }

  private static HttpHost readProxySettings(ProxySource.Destination destination) {
    PreferencesSnapshot snapshot = prefs().snapshot();
    String proxyHost = snapshot.get(Proxy.HOST.key(destination));
    // A missing port reads as -1, and a missing host or port means no proxy.
    int proxyPort = (int) snapshot.getLong(Proxy.PORT.key(destination), -1L);
    if (proxyHost == null || proxyPort == -1L) return null;
    return new HttpHost(proxyHost, proxyPort);
  }

  public static void saveProxySettings(HttpHost proxySettings, ProxySource.Destination destination) {
    PreferencesTransaction tx = new PreferencesTransaction();
    // Null removes both keys. The user and password keys are removed in every case, and all
    // changes run in one transaction at the end.
    if (proxySettings != null) {
      tx.put(Proxy.HOST.key(destination), proxySettings.getHostName());
      tx.putLong(Proxy.PORT.key(destination), proxySettings.getPort());
    } else {
      tx.remove(Proxy.HOST.key(destination));
      tx.remove(Proxy.PORT.key(destination));
    }
    tx.remove(String.format("http.%s.proxyUser", destination.metricsName));
    tx.remove(String.format("http.%s.proxyPassword", destination.metricsName));
    prefs().run(tx);
  }

  private static Preferences prefs() {
    return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
  }

  @Override
  public String toString() {
    return "PreferencesProxyProvider - " + destination + " : " + readProxySettings(destination);
  }
}
