// Stand-in for the bundled grammar plug-in's com.intellij.grazie.GrazieConfig: the languages the host checks.
package com.intellij.grazie;

import com.intellij.grazie.jlanguage.Lang;

import java.util.EnumSet;
import java.util.Set;

public final class GrazieConfig {
  private static final GrazieConfig INSTANCE = new GrazieConfig();

  private final Set<Lang> availableLanguages = EnumSet.of(Lang.AMERICAN_ENGLISH);

  private GrazieConfig() {
  }

  public static GrazieConfig get() {
    return INSTANCE;
  }

  public Set<Lang> getAvailableLanguages() {
    return availableLanguages;
  }
}
