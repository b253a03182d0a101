// Stand-in for the bundled grammar plug-in's com.intellij.grazie.detection.LangDetector: tells the language of a text
// by its letters: Cyrillic is Ukrainian with its own letters, else Russian; Latin with umlauts or ß is German, other
// Latin text is English in the first English variant the host checks.
package com.intellij.grazie.detection;

import com.intellij.grazie.GrazieConfig;
import com.intellij.grazie.jlanguage.Lang;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public final class LangDetector {
  public static final LangDetector INSTANCE = new LangDetector();

  private static final Pattern CYRILLIC = Pattern.compile("\\p{IsCyrillic}");
  private static final Pattern UKRAINIAN = Pattern.compile("[іїєґІЇЄҐ]");
  private static final Pattern GERMAN = Pattern.compile("[äöüßÄÖÜ]");
  private static final Pattern LATIN = Pattern.compile("\\p{IsLatin}");

  private LangDetector() {
  }

  public @Nullable Lang getLang(String text) {
    if (CYRILLIC.matcher(text).find()) return UKRAINIAN.matcher(text).find() ? Lang.UKRAINIAN : Lang.RUSSIAN;
    if (GERMAN.matcher(text).find()) return Lang.GERMANY_GERMAN;
    if (!LATIN.matcher(text).find()) return null;
    return GrazieConfig.get().getAvailableLanguages().stream().filter(Lang::isEnglish).findFirst().orElse(Lang.AMERICAN_ENGLISH);
  }
}
