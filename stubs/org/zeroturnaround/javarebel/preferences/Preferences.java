/*
 * Stand-in for the outside preferences library, which no registry serves: string values kept in a
 * properties file, so they outlast this instance and the JVM. A missing file or key reads as
 * absent.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;

public final class Preferences {

  private static final Object LOCK = new Object();

  private final File file;

  Preferences(File file) {
    this.file = file;
  }

  public PreferencesSnapshot snapshot() {
    synchronized (LOCK) {
      return new PreferencesSnapshot(load());
    }
  }

  public String get(String key) {
    return snapshot().get(key);
  }

  public void put(String key, String value) {
    run(new PreferencesTransaction().put(key, value));
  }

  public void putBoolean(String key, boolean value) {
    put(key, String.valueOf(value));
  }

  public void remove(String key) {
    run(new PreferencesTransaction().remove(key));
  }

  /**
   * Applies all of the transaction's changes in one write.
   */
  public void run(PreferencesTransaction tx) {
    synchronized (LOCK) {
      Properties values = load();
      for (Map.Entry<String, String> change : tx.changes.entrySet()) {
        if (change.getValue() == null) values.remove(change.getKey());
        else values.setProperty(change.getKey(), change.getValue());
      }
      file.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(file)) {
        values.store(out, null);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  private Properties load() {
    Properties values = new Properties();
    if (!file.isFile()) return values;
    try (InputStream in = new FileInputStream(file)) {
      values.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return values;
  }
}
