/*
 * Turns consistency problems into ordinary matches. mergeConsistencyMatches asks
 * ConsistencyProblem.checkConsistency for problems and, for each style group, appends one merged
 * RuleMatch to the plain matches. The merged match's suggestions rewrite the group's conflicting
 * matches toward that group's batch id.
 */
package ai.grazie.rules;

import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.TextChange;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

public class MatchUtil {
  public static List<RuleMatch> mergeConsistencyMatches(MatchingResult mr) {
    // Fewer than two consistency matches cannot form a problem, so the plain matches are returned
    // as they are and the consistency matches are dropped.
    if (mr.consistencyMatches.size() < 2) return mr.matches;

    List<RuleMatch> result = new ArrayList<>(mr.matches);

    List<ConsistencyProblem> problems = ConsistencyProblem.checkConsistency(mr.consistencyMatches);
    for (ConsistencyProblem problem : problems) {
      for (ConsistencyProblem.StyleGroup group : problem.groups().values()) {
        result.add(new RuleMatch(problem.rule(), mergeBatchMatches(group)));
      }
    }

    return result;
  }

  /**
   * Message and consistency options come from the first conflicting match. Each match adds only
   * its correctors whose batch id is the group's, with offsets moved onto the first match's tree,
   * plus its reported ranges shifted left by its own tree's start.
   */
  private static NodeMatch mergeBatchMatches(ConsistencyProblem.StyleGroup group) {
    List<NodeMatch> matches = group.conflicting().stream().map(RuleMatch::result).toList();
    NodeMatch first = matches.get(0);
    NodeMatch merged = NodeMatch.EMPTY
      .withMessage(Objects.requireNonNull(first.message()))
      .withConsistencyOptions(first.anchor(), first.consistencyOptions.toArray(NodeMatch.ConsistencyOption[]::new));
    List<TextChange> changes = null;
    for (NodeMatch each : matches) {
      Tree tree = each.anchor().tree();
      List<TextChange> eachChanges =
        StreamEx.of(each.correctors())
          .filter(c -> group.batchId().equals(c.getBatchId(tree)))
          .flatCollection(c -> c.calcSuggestions(tree.text())).map(c -> c.formatChange(tree))
          .map(c -> c.mapOffsets(o -> o + tree.startOffset() - first.anchor().tree().startOffset()))
          .toList();
      // The first match's changes seed the list; each later match's changes are joined into the
      // accumulated list over that match's tree text.
      changes = changes == null ? eachChanges : TextChange.join(tree.text(), changes, eachChanges);
      for (NodeMatch.ReportedRange range : each._reportedRanges) {
        merged = merged.withReportedRange(range.range().shiftLeft(range.tree().startOffset()), range.tree(), range.kind());
      }
    }
    if (changes != null) {
      merged = merged.withCorrector(NodeCorrector.fromChanges(changes));
    }
    return merged;
  }
}
