/*
 * Tests the English rule list of RuleEngineYamlChecker and the problem filters the plug-in
 * registers for YAML rule problems. The English rules come in a fixed number, are off by default
 * and belong to the Style and assorted categories; German gets none. problem builds a YamlProblem
 * by hand at the first occurrence of a word, so a filter can be tried on a chosen range without
 * running a rule, and ignored asks every registered filter about it. The last test overrides
 * isBundled on a copy of the same rules to show the MIME-type filter acts on bundled wrappers
 * only.
 */
package com.intellij.ml.grazie.pro.yaml;

import ai.grazie.rules.vale.YamlBasedRule;
import ai.grazie.rules.vale.YamlRuleSet;

import com.intellij.grazie.jlanguage.Lang;
import com.intellij.grazie.text.ProblemFilter;
import com.intellij.grazie.text.Rule;
import com.intellij.grazie.text.TextContent;
import com.intellij.grazie.text.TextExtractor;
import com.intellij.grazie.text.TextProblem;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RuleEngineYamlCheckerTest {
  @Test
  void checkerOffersTheBundledStyleRulesForEnglish() {
    RuleEngineYamlChecker checker = new RuleEngineYamlChecker();
    List<? extends Rule> rules = List.copyOf(checker.getRules(Locale.ENGLISH));
    // The count is pinned, so adding or removing any English rule changes it.
    assertEquals(57, rules.size());
    Rule wordiness = rules.stream().filter(r -> r.getGlobalId().equals("Bundled.Yaml.En.Assorted_Style_Guides.Wordiness")).findFirst().orElseThrow();
    assertEquals(List.of("Style", RuleEngineYamlChecker.ASSORTED_CATEGORY), wordiness.getCategories());
    // Off unless a style enables it.
    assertFalse(wordiness.isEnabledByDefault());
    assertEquals(List.of(), List.copyOf(checker.getRules(Locale.GERMAN)));
  }

  private static TextContent content(String text) {
    PsiFile file = PsiFileFactory.getInstance(new Project("test")).createFileFromText("notes.txt", text);
    return TextExtractor.findUniqueTextsAt(file.getChildren()[0], EnumSet.of(TextContent.TextDomain.PLAIN_TEXT)).get(0);
  }

  private static YamlRuleWrapper.YamlProblem problem(YamlRuleWrapper wrapper, String text, String word) {
    TextContent content = content(text);
    // indexOf takes the first occurrence, so the word must occur in the text. The same offsets
    // serve as both the match and the highlight range, which assumes content offsets equal text
    // offsets.
    int start = text.indexOf(word);
    // The problem is tied to the wrapper's first rule whatever word is given, with message 'm' and
    // no suggestions.
    YamlBasedRule rule = wrapper.rules.get(0);
    return new YamlRuleWrapper.YamlProblem(wrapper, rule, content, new YamlBasedRule.RuleMatch(start, start + word.length(), "m", List.of()),
                                           new TextRange(start, start + word.length()));
  }

  /** Whether a filter the plug-in registers drops the problem. */
  private static boolean ignored(TextProblem problem) {
    // findAny stops at the first filter that ignores the problem.
    return ProblemFilter.allIgnoringFilters(problem).findAny().isPresent();
  }

  @Test
  void styleGuideFilterIgnoresApplicationInMimeTypesOfBundledRulesOnly() {
    // The bundled ids start with YamlRuleSet.globalIdPrefix("en") + "Assorted_Style_Guides", as toGlobalId gives it.
    YamlRuleWrapper bundled = RuleEngineYamlChecker.enRules().get(0);
    assertTrue(bundled.getGlobalId().startsWith(YamlRuleSet.globalIdPrefix("en") + "Assorted_Style_Guides."));
    // The Google word list reports the word; the filter drops it where it is part of a MIME type.
    YamlRuleWrapper wordList = RuleEngineYamlChecker.enRules().stream().filter(r -> r.getGlobalId().endsWith(".WordList")).findFirst().orElseThrow();
    TextContent content = content("Fill in the application; it sends application/json back.");
    // Two problems for 'application' come in text order: the plain word is kept, and the one
    // inside 'application/json' is dropped.
    assertEquals(List.of(false, true), YamlRuleWrapper.checkRules(content, Lang.AMERICAN_ENGLISH, List.of(wordList), false).stream()
      .map(RuleEngineYamlCheckerTest::ignored).toList());
    // Also where the line breaks after the MIME type.
    assertTrue(ignored(problem(wordList, "It sends application/json\nback.", "application")));

    // Uses the same rules as the bundled wrapper but an id built from a user file name and an
    // isBundled of false, so only bundledness differs in the check below.
    YamlRuleWrapper other = new YamlRuleWrapper(YamlRuleWrapper.toGlobalId("Custom.yml"), "Custom", "Style", bundled.rules, "") {
      @Override
      public boolean isBundled() {
        return false;
      }

      @Override
      public String getDescription() {
        return "";
      }
    };
    assertFalse(ignored(problem(other, "It sends application/json back.", "application")));
  }
}
