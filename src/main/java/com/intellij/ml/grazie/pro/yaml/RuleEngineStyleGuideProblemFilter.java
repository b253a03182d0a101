/*
 * Ignores problems from the assorted style-guide rule set when the flagged text is the word
 * "application" directly followed by a slash and lowercase letters, as in a MIME type.
 */
package com.intellij.ml.grazie.pro.yaml;

import com.intellij.grazie.text.ProblemFilter;
import com.intellij.grazie.text.TextProblem;
import com.intellij.ml.grazie.pro.utils.GrazieUtilsKt;
import com.intellij.openapi.util.TextRange;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class RuleEngineStyleGuideProblemFilter extends ProblemFilter {
  /**
   * Built from the assorted category's yaml name, so the global ids of rules from that set start
   * with this prefix.
   */
  private static final String ASSORTED_RULE_ID_PREFIX = YamlRuleWrapper.toGlobalId(RuleEngineYamlChecker.ASSORTED_CATEGORY + ".yaml");

  @Override
  public boolean shouldIgnore(@NotNull TextProblem problem) {
    if (GrazieUtilsKt.isFunctionallyDisabled()) return false;

    List<TextRange> ranges = problem.getHighlightRanges();
    // Only yaml problems with exactly one highlight range are examined; any other problem is never
    // ignored.
    if (problem instanceof YamlRuleWrapper.YamlProblem && ranges.size() == 1) {
      TextRange range = ranges.get(0);
      String problemText = range.subSequence(problem.getText()).toString();
      String id = problem.getRule().getGlobalId();
      if (id.startsWith(ASSORTED_RULE_ID_PREFIX)) {
        // For "send application/json", the rest after the range is "/json", which matches;
        // "application form" does not.
        return "application".equals(problemText) &&
               problem.getText().toString().substring(range.getEndOffset()).matches("(?s)/[a-z]+.*"); // "application" as part of a MIME type like "application/json"
      }
    }
    return false;
  }
}
