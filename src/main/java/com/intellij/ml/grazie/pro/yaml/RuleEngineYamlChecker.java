/*
 * Publishes the English yaml style-guide rule sets as Grazie rules, each wrapped with the
 * categories "Style" and the assorted style guides category, and with default enablement read from
 * the text style config. check returns no problems, so this checker only supplies rules. The
 * wrapped lists are cached per dependency-parser TreeSupport in a concurrent weak map. Other
 * locales get no rules.
 */
package com.intellij.ml.grazie.pro.yaml;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.en.EnglishToolkit;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.rules.vale.YamlRuleSet;

import com.intellij.grazie.jlanguage.Lang;
import com.intellij.grazie.jlanguage.LangTool;
import com.intellij.grazie.text.Rule;
import com.intellij.grazie.text.TextChecker;
import com.intellij.grazie.text.TextContent;
import com.intellij.grazie.text.TextProblem;
import com.intellij.ml.grazie.pro.DependencyParser;
import com.intellij.ml.grazie.pro.GrazieProConfig;
import com.intellij.ml.grazie.pro.HighlightingUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.languagetool.JLanguageTool;

public class RuleEngineYamlChecker extends TextChecker {
  public static final String ASSORTED_CATEGORY = "Assorted Style Guides";
  /**
   * Weak keys let a cached list be dropped once its TreeSupport is no longer reachable.
   */
  private static final Map<TreeSupport, List<YamlRuleWrapper>> rules = ContainerUtil.createConcurrentWeakMap();

  public static List<YamlRuleWrapper> enRules() {
    TreeSupport support = DependencyParser.obtainSupport(Language.ENGLISH);
    Lang lang = HighlightingUtil.activeEnglish();
    // Without parser support or an active English language there are no rules, and nothing is
    // cached.
    if (support == null || lang == null) return List.of();
    JLanguageTool tool = LangTool.INSTANCE.getTool(lang);
    // The list is built once per TreeSupport, using the language tool that is current at that
    // first call.
    return rules.computeIfAbsent(support, __ ->
      EnglishToolkit.INSTANCE.publishedYamlRules(tool).stream().map(RuleEngineYamlChecker::wrap).toList());
  }

  @Override
  public @NotNull Collection<? extends Rule> getRules(@NotNull Locale locale) {
    return locale.getLanguage().equals("en") ? enRules() : Collections.emptyList();
  }

  @Override
  public @NotNull Collection<? extends TextProblem> check(@NotNull TextContent content) {
    return Collections.emptyList();
  }

  private static YamlRuleWrapper wrap(YamlRuleSet set) {
    var categories = List.of("Style", ASSORTED_CATEGORY);
    // The first category, "Style", goes to the constructor, while getCategories below reports
    // both.
    return new YamlRuleWrapper(set.globalId(), set.displayName(), categories.get(0), set.rules(), set.messageSuffix()) {
      @Override
      public List<String> getCategories() {
        return categories;
      }

      @Override
      public boolean isBundled() {
        return true;
      }

      @Override
      public @NotNull String getDescription() {
        return set.description();
      }

      @Override
      public boolean isEnabledByDefault() {
        // Uses the stored style setting for this rule id, and falls back to disabled when none is
        // stored.
        return GrazieProConfig.get().getTextStyle().isRuleEnabled(getGlobalId(), () -> false);
      }
    };
  }
}
