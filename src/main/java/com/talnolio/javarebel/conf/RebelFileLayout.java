/*
 * Locates the folder that holds the preferences: rebel.metadata.dir when it is set, else .rebel in
 * the user's home.
 */
package com.talnolio.javarebel.conf;

import java.io.File;

public final class RebelFileLayout {

  private RebelFileLayout() {}

  public static File getPreferredMetaDataDir() {
    String dir = RebelConf.getProperty("rebel.metadata.dir");
    return dir != null ? new File(dir) : new File(System.getProperty("user.home"), ".rebel");
  }
}
