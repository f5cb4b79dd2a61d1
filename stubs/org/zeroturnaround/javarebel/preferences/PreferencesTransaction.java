/*
 * Stand-in for the outside preferences library, which no registry serves: changes collected in
 * order, which Preferences.run applies together. A removal is kept as a null value.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PreferencesTransaction {

  final Map<String, String> changes = new LinkedHashMap<>();

  public PreferencesTransaction put(String key, String value) {
    changes.put(key, value);
    return this;
  }

  public PreferencesTransaction putLong(String key, long value) {
    return put(key, String.valueOf(value));
  }

  public PreferencesTransaction remove(String key) {
    changes.put(key, null);
    return this;
  }
}
