/*
 * Pairs a rule with the NodeMatch it produced and exposes the match's data through delegating
 * accessors. Equality and hashing use both parts. singleRangeReplacements turns the correction
 * changes into replacement strings for one reported range.
 */
package ai.grazie.rules;

import ai.grazie.gec.model.problem.ProblemFix;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.TextRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.Pair;

import org.jetbrains.annotations.Nullable;

public class RuleMatch {
  private final Rule rule;
  private final NodeMatch result;

  public RuleMatch(Rule rule, NodeMatch result) {
    this.rule = rule;
    this.result = result;
  }

  public Rule rule() { return rule; }

  public NodeMatch result() { return result; }

  public String message() { return result.message(); }

  public List<ProblemFix> problemFixes() { return result.problemFixes(); }

  public List<TextRange> reportedRanges() { return result.reportedRanges(); }

  public List<TextRange> hoverReportedRanges() { return result.hoverReportedRanges(); }

  public List<ActionSuggestion> actions() { return result.actions; }

  @Nullable
  public NodeMatch.SuppressableKind suppressableKind() { return result.suppressableKind; }

  public boolean autoFixCapable() { return result.autoFixCapable; }

  public boolean hasLowConfidence() { return result.hasLowConfidence; }

  public TextRange touchedRange() { return result.touchedRange(); }

  public boolean concedeToOtherGrammarCheckers() {
    // Concedes for Style. rules, for matches without fixes, or when the NodeMatch asks to.
    return rule.id.startsWith("Style.") || problemFixes().isEmpty() || result.concedeToOtherGrammarCheckers;
  }

  /**
   * The replacements of a match with one reported range, all applied to that one range of the
   * text; none (with the span of the reported ranges) when the fixes change other places too.
   */
  public Pair<TextRange, List<String>> singleRangeReplacements(String text) {
    List<TextRange> ranges = reportedRanges();
    // With no range or several, the span of the ranges is returned with no replacements.
    if (ranges.size() != 1) return new Pair<>(TextRange.spanRanges(ranges.stream()), List.of());
    TextRange range = ranges.get(0);
    List<String> replacements = new ArrayList<>();
    for (TextChange change : result.calcCorrectionChanges()) {
      for (TextChange.Replacement r : change.changes()) {
        // Any replacement outside the range (ends included) abandons every replacement.
        if (!range.containsInclusive(r.range())) return new Pair<>(range, List.of());
      }
      String fixed = change.perform(text);
      replacements.add(fixed.substring(range.start(), fixed.length() - (text.length() - range.end())));
    }
    return new Pair<>(range, replacements);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RuleMatch that && rule.equals(that.rule) && result.equals(that.result);
  }

  @Override
  public int hashCode() {
    return Objects.hash(rule, result);
  }

  @Override
  public String toString() {
    return "RuleMatch[rule=" + rule + ", result=" + result + "]";
  }
}
