package com.intellij.ml.grazie.pro;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.en.EnglishTreeSupport;
import ai.grazie.rules.tree.TreeSupport;

import com.intellij.grazie.jlanguage.Lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;
import org.languagetool.language.English;

public final class DependencyParser {
  /**
   * One support per language, kept for good, so whatever is cached per support lives as long as the plug-in.
   */
  private static final Map<Language, TreeSupport> supports = new ConcurrentHashMap<>();

  private DependencyParser() {
  }

  /**
   * The tree support of a language the plug-in parses; English only, and only while an English variant is checked
   * (the first call's variant gives the support its LanguageTool language). Null otherwise.
   */
  public static @Nullable TreeSupport obtainSupport(Language language) {
    if (language != Language.ENGLISH) return null;
    Lang english = HighlightingUtil.activeEnglish();
    if (english == null) return null;
    return supports.computeIfAbsent(language, __ -> new EnglishTreeSupport((English)english.getJLanguage()));
  }
}
