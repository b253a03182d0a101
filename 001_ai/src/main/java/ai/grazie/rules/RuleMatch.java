package ai.grazie.rules;

import ai.grazie.gec.model.problem.ProblemFix;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.TextRange;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Pairs a rule with its node match. The accessors below read straight from the node match.
 */
public record RuleMatch(Rule rule, NodeMatch result) {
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
    // Matches from "Style." rules, matches with no fixes, and matches flagged on the result all
    // yield to other grammar checkers. A "Typography." prefix alone does not.
    return rule.id.startsWith("Style.") || problemFixes().isEmpty() || result.concedeToOtherGrammarCheckers;
  }
}
