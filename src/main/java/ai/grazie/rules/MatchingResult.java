/*
 * Splits rule matches into plain matches, consistency matches (those carrying consistency options)
 * and overridden ones. Within each kept list, a match overlapping an earlier kept match is moved
 * to overridden. from classifies one rule's raw matches, and concat merges several results in
 * stream order. The constructor then sorts each kept list by the start of its first reported
 * range. Overridden entries pair the match with the id of the rule, or the reason, that prevented
 * it.
 */
package ai.grazie.rules;

import ai.grazie.gec.model.problem.ExclusionFilter;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

public class MatchingResult {
  /**
   * Requires every sorted match to have at least one reported range, since get(0) is taken.
   */
  private static final Comparator<RuleMatch> COMPARING_BY_REPORTED_RANGE = Comparator.comparing(rm -> rm.reportedRanges().get(0).start());

  public static final MatchingResult EMPTY = new MatchingResult(List.of(), List.of(), List.of());

  public final List<RuleMatch> matches;
  public final List<RuleMatch> consistencyMatches;
  public final List<OverriddenMatch> overridden;

  public static MatchingResult from(List<RuleMatch> rawMatches) {
    if (rawMatches.isEmpty()) return EMPTY;

    List<RuleMatch> matches = new ArrayList<>();
    List<RuleMatch> consistencyMatches = new ArrayList<>();
    List<OverriddenMatch> overridden = new ArrayList<>();

    for (RuleMatch match : rawMatches) {
      // The exclusion check runs first, so a match it prevents goes straight to overridden and
      // never blocks a later overlapping match.
      match = preventIfOnlyExclusionsCaused(match);
      if (match.result().preventedBy != null) {
        overridden.add(new OverriddenMatch(match, match.result().preventedBy));
      } else {
        // Overlap is checked only within the chosen list, so a plain match and a consistency match
        // may overlap each other.
        addNonConflictingMatch(match.result().consistencyOptions.isEmpty() ? matches : consistencyMatches, match, overridden);
      }
    }
    return new MatchingResult(matches, consistencyMatches, overridden);
  }

  /**
   * Prevents a match at an exclusion of unknown kind when the rule gives no match with the same changes at the same
   * place on the tree of the sentence with its exclusions stubbed: only the taking-out caused it.
   */
  private static RuleMatch preventIfOnlyExclusionsCaused(RuleMatch match) {
    Tree tree = match.result().anchor().tree();
    Tree.StubbedSentence stubbed = tree.stubbed;
    if (stubbed == null || match.result().preventedBy != null) return match;
    // The sentence starts with the whitespace before the tree's text.
    int sentenceStart = tree.startOffset() - stubbed.sentence().getSentence().indexOf(tree.text());
    List<ai.grazie.text.TextRange> ranges = textRanges(match);
    // sentenceStart turns sentence positions into text offsets: tree text at offset 50 found at
    // index 2 of the sentence gives 48. If no reported range or fix touches an exclusion, the
    // match stands unchanged.
    if (!ExclusionFilter.touches(stubbed.sentence(), ranges, match.problemFixes(), sentenceStart)) return match;
    // The original match's signature; each match on the stubbed tree computes its own from the
    // stubbed tree's text and start, with the last flag set, and the match is kept only if some
    // signature is equal.
    Object signature = ExclusionFilter.signature(stubbed.sentence(), match.rule().id, ranges, match.problemFixes(),
                                                 tree.fullText(), sentenceStart, false);
    Tree stubbedTree = stubbed.tree();
    // The stubbed tree's text is the stubbed sentence without the whitespace around it.
    int stubbedStart = stubbedTree.startOffset() - Objects.requireNonNull(stubbed.sentence().stubExclusions()).indexOf(stubbedTree.text());
    // The whole rule runs again on the stubbed tree alone, and both its plain and consistency
    // matches are searched.
    MatchingResult onStubbed = match.rule().match(List.of(stubbedTree));
    boolean found = StreamEx.of(onStubbed.matches).append(onStubbed.consistencyMatches)
      .anyMatch(m -> ExclusionFilter.signature(stubbed.sentence(), m.rule().id, textRanges(m), m.problemFixes(),
                                               stubbedTree.fullText(), stubbedStart, true).equals(signature));
    return found ? match : new RuleMatch(match.rule(), match.result().preventedBy("No equivalent in the stubbed tree"));
  }

  private static List<ai.grazie.text.TextRange> textRanges(RuleMatch match) {
    return StreamEx.of(match.reportedRanges()).map(r -> new ai.grazie.text.TextRange(r.start(), r.end())).toList();
  }

  /**
   * Inputs are merged in stream order, so a match from an earlier result wins over a later
   * overlapping one; each input's own overridden entries are appended after those this merge
   * creates for it.
   */
  public static MatchingResult concat(Stream<MatchingResult> stream) {
    List<RuleMatch> matches = new ArrayList<>();
    List<RuleMatch> consistencyMatches = new ArrayList<>();
    List<OverriddenMatch> overridden = new ArrayList<>();
    stream.forEach(each -> {
      for (RuleMatch match : each.matches) {
        addNonConflictingMatch(matches, match, overridden);
      }
      for (RuleMatch match : each.consistencyMatches) {
        addNonConflictingMatch(consistencyMatches, match, overridden);
      }
      overridden.addAll(each.overridden);
    });
    return new MatchingResult(matches, consistencyMatches, overridden);
  }

  /**
   * The incoming match is credited to the first kept match whose reported ranges overlap any of
   * its own, then dropped into overridden; otherwise it is kept.
   */
  private static void addNonConflictingMatch(List<RuleMatch> matches, RuleMatch match, List<OverriddenMatch> overridden) {
    if (!matches.isEmpty()) {
      List<TextRange> ranges = match.reportedRanges();
      for (RuleMatch prev : matches) {
        if (overlaps(prev.result().reportedRanges(), ranges)) {
          overridden.add(new OverriddenMatch(match, prev.rule().id));
          return;
        }
      }
    }
    matches.add(match);
  }

  private static boolean overlaps(List<TextRange> ranges1, List<TextRange> ranges2) {
    return ranges1.stream().anyMatch(r1 -> ranges2.stream().anyMatch(r2 -> r1.overlaps(r2)));
  }

  private MatchingResult(List<RuleMatch> matches, List<RuleMatch> consistencyMatches, List<OverriddenMatch> overridden) {
    this.matches = sort(matches);
    this.consistencyMatches = sort(consistencyMatches);
    this.overridden = overridden;
  }

  /**
   * Lists of zero or one element are only wrapped as unmodifiable, not copied; longer ones are
   * sorted into a new unmodifiable list.
   */
  private static List<RuleMatch> sort(List<RuleMatch> matches) {
    return matches.size() <= 1 ? Collections.unmodifiableList(matches) :
      matches.stream().sorted(COMPARING_BY_REPORTED_RANGE).toList();
  }

  /**
   * Drops the matches that carry metadata: they only feed their rule's document pass. Overridden
   * entries stay.
   */
  public MatchingResult withoutMetadata() {
    // When no match carries metadata, the same instance is returned.
    if (matches.stream().allMatch(m -> m.result().metadata.isEmpty()) &&
        consistencyMatches.stream().allMatch(m -> m.result().metadata.isEmpty())) {
      return this;
    }
    return new MatchingResult(
      matches.stream().filter(m -> m.result().metadata.isEmpty()).toList(),
      consistencyMatches.stream().filter(m -> m.result().metadata.isEmpty()).toList(),
      overridden);
  }

  public boolean isEmpty() {
    // Overridden entries alone make the result non-empty.
    return matches.isEmpty() && consistencyMatches.isEmpty() && overridden.isEmpty();
  }

  @Override
  public String toString() {
    return "MatchingResult{" +
           "matches=" + matches +
           ", consistencyMatches=" + consistencyMatches +
           ", overridden=" + overridden +
           '}';
  }

  public record OverriddenMatch(RuleMatch match, String overriddenBy) {
    @Override
    public String toString() {
      return match.rule().id + "(" + match.message() + ") by " + overriddenBy;
    }
  }
}
