package ai.grazie.rules;

import ai.grazie.rules.tree.NodeMatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * Consistency (a.k.a. ambiguity) problem is found when:
 * <ol>
 * <li>Two or more consistency matches of the same rule across different segments {@code m_i} provide batch identifiers among {@code b_0, ..., b_n}</li>
 * <li>There's at least two distinct batch identifiers among all matches</li>
 * <li>There's at least two distinct batch identifiers {@code b_i1, ..., b_ik}, such that for each of them there's at least one match {@code m_j} of the rule, that would fix the problem not providing any conflicting alternatives {@code b_i}</li>
 * <li>{@code b_i} are mutually conflicting ambiguous alternatives</li>
 * </ol>
 *
 * Example:
 * <pre>
 * Segment AB: A-vs-B Ambi[A, X] Ambi[B, Y]
 * Segment BC: A-vs-B Ambi[B, Z] Ambi[C, T]
 * Segment CD: A-vs-C Ambi[C, Y] Ambi[D, M]
 * Segment DA: A-vs-C Ambi[D, Z] Ambi[A, T] -- no problem in DA (only conflicts with corresponding alternatives in other segments, but the text can unambiguously be fixed consistently with A)
 * </pre>
 *
 * Note: this method doesn't attempt to detect problems with 3+ alternatives inside a single problem fix.
 * Instead, each of {@code A, B, C} will be considered for detecting ambiguity problems independently of the other ones.
 */
public record ConsistencyProblem(
  @NotNull Rule rule,
  @NotNull Map<String, StyleGroup> groups
) {
  /**
   * One alternative of a consistency problem: the matches that are compatible only with {@link #batchId}
   * and the matches whose fixes suggest it.
   */
  public record StyleGroup(
    @NotNull String batchId,
    @NotNull List<RuleMatch> representatives,
    @NotNull List<RuleMatch> conflicting
  ) {
    /**
     * Both lists must be non-empty. This is checked only when assertions are enabled.
     */
    public StyleGroup {
      assert !representatives.isEmpty();
      assert !conflicting.isEmpty();
    }

    @NotNull
    @Override
    public String batchId() {
      return batchId;
    }

    @NotNull
    @Override
    public List<RuleMatch> representatives() {
      return representatives;
    }

    @NotNull
    @Override
    public List<RuleMatch> conflicting() {
      return conflicting;
    }
  }

  public static List<ConsistencyProblem> checkConsistency(List<RuleMatch> consistencyMatches) {
    // Fewer than two matches cannot disagree on a style, so there is nothing to check.
    if (consistencyMatches.size() < 2) return List.of();

    Map<Rule, List<RuleMatch>> byRule = StreamEx.of(consistencyMatches).groupingBy(m -> m.rule());
    List<ConsistencyProblem> result = new ArrayList<>();
    for (Map.Entry<Rule, List<RuleMatch>> entry : byRule.entrySet()) {
      List<RuleMatch> matches = entry.getValue();
      // A rule with a single match cannot be inconsistent with itself.
      if (matches.size() < 2) continue;

      List<String> allConsistencyIds = StreamEx.of(matches).flatCollection(m -> m.result().consistencyOptions)
        .map(o -> o.batchId()).distinct().toList();
      // With only one batch id among all options there is no competing alternative.
      if (allConsistencyIds.size() < 2) continue;

      Map<String, List<RuleMatch>> representatives = new HashMap<>();
      Map<String, List<RuleMatch>> conflicting = new HashMap<>();

      for (RuleMatch match : matches) {
        // Batch ids this match's fixes would move the text towards. Null ids from fixes without a
        // batch are dropped.
        Set<String> suggestedIds = StreamEx.of(match.result().rawFixes()).map(NodeMatch.RawFix::batchId).nonNull().toSet();
        // An id the match does not suggest is a style it already agrees with. For example, ids [A,
        // B] and a fix suggesting B leave [A].
        List<String> compatibleStyles = allConsistencyIds.stream().filter(id -> !suggestedIds.contains(id)).distinct().toList();
        // Only a match agreeing with exactly one id represents that style unambiguously. Matches
        // compatible with several ids are not representatives.
        if (compatibleStyles.size() == 1) {
          representatives.computeIfAbsent(compatibleStyles.get(0), __ -> new ArrayList<>()).add(match);
        }
        // A match conflicts with every style its fixes suggest, whether or not it is also a
        // representative.
        for (String id : suggestedIds) {
          conflicting.computeIfAbsent(id, __ -> new ArrayList<>()).add(match);
        }
      }

      // At least two styles each have unambiguous evidence in the text, so neither can be chosen
      // silently.
      if (representatives.size() > 1) { // legit ambiguity problem
        // Iterating allConsistencyIds keeps the groups in first-seen id order, which the
        // LinkedHashMap preserves.
        Map<String, StyleGroup> groups = StreamEx.of(allConsistencyIds)
          .map(id -> {
            List<RuleMatch> repr = representatives.get(id);
            // Ids with no representative produce no group.
            return repr == null ? null : new StyleGroup(id, repr, conflicting.get(id));
          }).nonNull()
            .mapToEntry(g -> g.batchId, Function.identity())
          .toCustomMap(LinkedHashMap::new);

        result.add(new ConsistencyProblem(entry.getKey(), groups));
      }
    }
    return result;
  }

  @NotNull
  public Rule rule() {
    return rule;
  }

  @NotNull
  public Map<String, StyleGroup> groups() {
    return groups;
  }

}
