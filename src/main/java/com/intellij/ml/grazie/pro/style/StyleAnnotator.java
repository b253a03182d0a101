/*
 * Runs the English style rules that are enabled by default over a text and maps their problems to
 * file ranges. It also builds quick fixes that write a suggestion into the document. analyze
 * groups highlight ranges by rule. getReplacementFixes turns each suggestion into a fix holding
 * its file range and replacement text.
 */
package com.intellij.ml.grazie.pro.style;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.grazie.detection.LangDetector;
import com.intellij.grazie.jlanguage.Lang;
import com.intellij.grazie.text.ProblemFilter;
import com.intellij.grazie.text.Rule;
import com.intellij.grazie.text.TextContent;
import com.intellij.grazie.text.TextProblem;
import com.intellij.ml.grazie.pro.yaml.RuleEngineYamlChecker;
import com.intellij.ml.grazie.pro.yaml.YamlRuleWrapper;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Checks a text with the rule engine's style rules enabled in the chosen text style.
 */
public final class StyleAnnotator {
  private StyleAnnotator() {
  }

  /**
   * The problems of each rule, in rule order, each with its highlighted range in the file, but for those a problem
   * filter drops. Only English texts are checked.
   */
  public static Map<Rule, List<Pair<TextRange, TextProblem>>> analyze(TextContent content) {
    // The language is detected from the text itself. A text not detected as English gets an empty,
    // immutable map.
    Lang lang = LangDetector.INSTANCE.getLang(content.toString());
    if (lang == null || !lang.isEnglish()) return Map.of();

    List<YamlRuleWrapper> rules = ContainerUtil.filter(RuleEngineYamlChecker.enRules(), Rule::isEnabledByDefault);
    Map<Rule, List<Pair<TextRange, TextProblem>>> result = new LinkedHashMap<>();
    for (YamlRuleWrapper.YamlProblem problem : YamlRuleWrapper.checkRules(content, lang, rules, false)) {
      // A problem that any ignoring filter claims is dropped with all its ranges.
      if (ProblemFilter.allIgnoringFilters(problem).findAny().isPresent()) continue;
      // A problem with several highlight ranges adds one pair per range, all pointing to the same
      // problem. Rules come in the order of their first kept problem, and a rule with no kept
      // problem gets no key.
      for (TextRange range : problem.getHighlightRanges()) {
        result.computeIfAbsent(problem.getRule(), __ -> new ArrayList<>()).add(Pair.create(content.textRangeToFile(range), problem));
      }
    }
    return result;
  }

  /**
   * One fix per suggestion of the problem, replacing its range in the file.
   */
  public static List<LocalQuickFix> getReplacementFixes(TextProblem problem) {
    TextContent text = problem.getText();
    // Suggestion ranges become file offsets here, when the fixes are built, not when one is
    // applied.
    return ContainerUtil.map(problem.getSuggestions(), s -> new ReplacementFix(text.textRangeToFile(s.range()), s.getPresentableText()));
  }

  private record ReplacementFix(TextRange fileRange, String replacement) implements LocalQuickFix {
    @Override
    public @NotNull String getName() {
      // An empty replacement deletes the range, so the fix is named Remove.
      return replacement.isEmpty() ? "Remove" : "Replace with '" + replacement + "'";
    }

    @Override
    public @NotNull String getFamilyName() {
      return "Replace with suggestion";
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // If the file has no document, the fix does nothing.
      PsiFile file = descriptor.getPsiElement().getContainingFile();
      Document document = file.getViewProvider().getDocument();
      if (document != null) {
        document.replaceString(fileRange.getStartOffset(), fileRange.getEndOffset(), replacement);
      }
    }
  }
}
