/*
 * Reads and stores proxy credentials in the preferences kept under the preferred metadata
 * directory, keyed by proxy host and port. Success writes user and password in one transaction,
 * failure removes both, and lookups read a snapshot.
 */
package com.talnolio.http.proxy;

import com.talnolio.javarebel.conf.RebelFileLayout;

import java.net.PasswordAuthentication;

import org.apache.hc.core5.http.HttpHost;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

public class PreferencesAuthProvider implements ProxyAuthProvider, ProxyAuthStorage {

  @Override
  public PasswordAuthentication getAuthenticationFor(HttpHost proxy) {
    PreferencesSnapshot prefs = preferences().snapshot();
    String user = prefs.get(this.getKeyUser(proxy), "");
    // An empty or absent user means no stored credentials; the password is read only once a user
    // exists and defaults to empty.
    if (user.isEmpty()) return null;

    String password = prefs.get(this.getKeyPassword(proxy), "");
    return new PasswordAuthentication(user, password.toCharArray());
  }

  @Override
  public void authSucceeded(HttpHost proxy, PasswordAuthentication auth) {
    preferences().run(new PreferencesTransaction()
      .put(this.getKeyUser(proxy), auth.getUserName())
      .put(this.getKeyPassword(proxy), new String(auth.getPassword()))
    );
  }

  @Override
  public void authFailed(HttpHost proxy) {
    preferences().run(new PreferencesTransaction()
      .remove(this.getKeyUser(proxy))
      .remove(this.getKeyPassword(proxy))
    );
  }

  private String getKeyUser(HttpHost proxy) {
    return this.getKeyBase(proxy) + "_u";
  }

  private String getKeyPassword(HttpHost proxy) {
    return this.getKeyBase(proxy) + "_p";
  }

  private String getKeyBase(HttpHost proxy) {
    // Example: host proxy.local on port 8080 gives auth_proxy.local:8080, so the keys are
    // auth_proxy.local:8080_u and auth_proxy.local:8080_p.
    return String.format("auth_%s:%d", proxy.getHostName(), proxy.getPort());
  }

  private static Preferences preferences() {
    return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
  }

}
