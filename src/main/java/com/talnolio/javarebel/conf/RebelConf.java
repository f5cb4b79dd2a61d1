/*
 * Reads the rebel.* settings from the JVM's system properties, and the project's own version from
 * version.properties, which the build fills in.
 */
package com.talnolio.javarebel.conf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class RebelConf {

  private RebelConf() {}

  /**
   * @return the value, or null when the key is unset
   */
  public static String getProperty(String key) {
    return System.getProperty(key);
  }

  public static String getString(String key, String defaultValue) {
    return System.getProperty(key, defaultValue);
  }

  public static boolean getBooleanOrDefault(String key, boolean defaultValue) {
    String value = getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public static String getRebelVersion() {
    Properties version = new Properties();
    try (InputStream in = RebelConf.class.getResourceAsStream("version.properties")) {
      version.load(in);
    } catch (IOException e) {
      return null;
    }
    return version.getProperty("version");
  }
}
