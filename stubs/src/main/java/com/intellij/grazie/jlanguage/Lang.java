// Stand-in for the bundled grammar plug-in's com.intellij.grazie.jlanguage.Lang: the languages text is checked in,
// each with its LanguageTool language.
package com.intellij.grazie.jlanguage;

import org.languagetool.Language;
import org.languagetool.Languages;

public enum Lang {
  AMERICAN_ENGLISH("en-US"),
  BRITISH_ENGLISH("en-GB"),
  GERMANY_GERMAN("de-DE"),
  RUSSIAN("ru-RU"),
  UKRAINIAN("uk-UA");

  private final String code;

  Lang(String code) {
    this.code = code;
  }

  public boolean isEnglish() {
    return code.startsWith("en");
  }

  public Language getJLanguage() {
    return Languages.getLanguageForShortCode(code);
  }
}
