// Stand-in for the bundled grammar plug-in's com.intellij.grazie.jlanguage.LangTool: one LanguageTool per language.
package com.intellij.grazie.jlanguage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.languagetool.JLanguageTool;

public final class LangTool {
  public static final LangTool INSTANCE = new LangTool();

  private final Map<Lang, JLanguageTool> tools = new ConcurrentHashMap<>();

  private LangTool() {
  }

  public JLanguageTool getTool(Lang lang) {
    return tools.computeIfAbsent(lang, l -> new JLanguageTool(l.getJLanguage()));
  }
}
