/*
 * Stand-in for the outside preferences library, which no registry serves: gives the preferences
 * kept in a folder.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.File;

public final class PreferencesFactory {

  private PreferencesFactory() {}

  public static Preferences getInstance(File dir) {
    return new Preferences(new File(dir, "preferences.properties"));
  }
}
