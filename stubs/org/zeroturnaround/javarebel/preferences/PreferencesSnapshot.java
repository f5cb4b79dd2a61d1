/*
 * Stand-in for the outside preferences library, which no registry serves: the values as they were
 * when the snapshot was taken.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.Properties;

public final class PreferencesSnapshot {

  private final Properties values;

  PreferencesSnapshot(Properties values) {
    this.values = values;
  }

  public String get(String key) {
    return values.getProperty(key);
  }

  public String get(String key, String defaultValue) {
    return values.getProperty(key, defaultValue);
  }

  public long getLong(String key, long defaultValue) {
    String value = get(key);
    return value == null ? defaultValue : Long.parseLong(value);
  }
}
