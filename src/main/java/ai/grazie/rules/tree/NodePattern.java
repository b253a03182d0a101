package ai.grazie.rules.tree;

import ai.grazie.rules.util.regex.Regex;
import ai.grazie.rules.util.regex.RegexMatcher;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An immutable pattern over dependency-tree nodes, built by chained calls starting from {@link #N}:
 * each call returns a new pattern adding a condition on the node (or on its head, dependents, neighbors…),
 * or an effect on the match (marks, reported ranges, message, corrections).
 * <p>
 * Matching a node gives a {@link NodeMatch} or null. A match may be prevented (see {@link NodeMatch#preventedBy}):
 * when a negated condition fails only because of a {@link #trace traced} sub-pattern, or when it touches a crazy parse
 * ({@link #nonCrazy()}); such matches are reported as overridden, not shown.
 * <p>
 * {@link #hint} is a cheap necessary condition used by {@link PatternSet} to skip nodes.
 */
public final class NodePattern {
  /**
   * Any node.
   */
  public static final NodePattern N = new NodePattern((node, m) -> m.withTouchedNode(node).withAnchor(node), PatternHint.ALLOW_ANYTHING, null);
  /**
   * A node without a head.
   */
  public static final NodePattern ROOT = N.and(node -> node.head() == null);
  /**
   * A node without letters and digits.
   */
  public static final NodePattern PUNCT = N.and(node -> (node.flags() & NodeFlags.PUNCTUATION) != 0);

  /**
   * Alternatives in an {@link #or} from this many on are chosen by an index of their hints.
   */
  private static final int MIN_INDEXED_ALTERNATIVES = 8;

  /**
   * Gives the (possibly prevented) match of the node, or null.
   */
  private final NodeMatcher matcher;
  public final PatternHint hint;
  private final @Nullable String formRegex;

  private NodePattern(NodeMatcher matcher, PatternHint hint, @Nullable String formRegex) {
    this.matcher = matcher;
    this.hint = hint;
    this.formRegex = formRegex;
  }

  // ---------------------------------------------------------------- matching

  /**
   * @return whether the node is non-null and matches
   */
  public boolean matches(@Nullable Node node) {
    return node != null && NodeMatch.isVisible(matcher.match(node, NodeMatch.EMPTY_NO_TOUCHING));
  }

  public @Nullable NodeMatch match(@NotNull Node node) {
    return match(node, NodeMatch.EMPTY);
  }

  /**
   * @return the match extending the given one, or null if the node doesn't match or the match is prevented
   */
  public @Nullable NodeMatch match(@NotNull Node node, @NotNull NodeMatch match) {
    NodeMatch result = matcher.match(node, match);
    return NodeMatch.isVisible(result) ? result : null;
  }

  /**
   * @return the match extending the given one, possibly prevented, or null if the node doesn't match
   */
  public @Nullable NodeMatch matchWithPrevention(@NotNull Node node, @NotNull NodeMatch match) {
    return matcher.match(node, match);
  }

  public @Nullable String getFormRegex() {
    return formRegex;
  }

  // ---------------------------------------------------------------- building blocks

  private NodePattern then(PatternHint hint, NodeMatcher step) {
    NodeMatcher before = matcher;
    return new NodePattern((node, m) -> {
      NodeMatch r = before.match(node, m);
      return r == null ? null : step.match(node, r);
    }, hint, formRegex);
  }

  private NodePattern then(NodeMatcher step) {
    return then(hint, step);
  }

  private NodePattern filter(Predicate<Node> condition) {
    return then((node, m) -> condition.test(node) ? m : null);
  }

  private NodePattern filter(PatternHint hint, Predicate<Node> condition) {
    return then(hint, (node, m) -> condition.test(node) ? m : null);
  }

  /**
   * Matches the pattern on another node, keeping this node the anchor.
   */
  private static @Nullable NodeMatch sub(NodePattern pattern, @Nullable Node other, NodeMatch m, Node anchor) {
    if (other == null) return null;
    NodeMatch r = pattern.matcher.match(other, m);
    return r == null ? null : r.withAnchor(anchor);
  }

  private static boolean addsNoPrevention(NodeMatch result, NodeMatch base) {
    return Objects.equals(result.preventedBy, base.preventedBy);
  }

  /**
   * @return the first match of the pattern among the candidates, preferring one that adds no prevention
   */
  private static @Nullable NodeMatch firstMatch(Iterable<Node> candidates, NodePattern pattern, NodeMatch m, Node anchor) {
    NodeMatch prevented = null;
    for (Node candidate : candidates) {
      NodeMatch r = pattern.matcher.match(candidate, m);
      if (r != null) {
        if (addsNoPrevention(r, m)) return r.withAnchor(anchor);
        if (prevented == null) prevented = r.withAnchor(anchor);
      }
    }
    return prevented;
  }

  /**
   * The negation of a sub-match {@code q} computed from {@code base}: no (clean) match lets {@code current} through;
   * a match that went through a traced pattern prevents {@code current} by that trace; any other match fails.
   */
  private static @Nullable NodeMatch negate(NodeMatch current, NodeMatch base, @Nullable NodeMatch q) {
    if (q == null || !addsNoPrevention(q, base)) return current;
    if (q.traceLog.length() > base.traceLog.length()) {
      String added = q.traceLog.substring(base.traceLog.isEmpty() ? 0 : base.traceLog.length() + 2);
      return current.preventedBy(NodeMatch.appendPrevention(current.preventedBy, q.preventedBy("trace " + added)));
    }
    return null;
  }

  private static @Nullable NodeMatch negateAll(Iterable<Node> candidates, NodePattern pattern, NodeMatch m) {
    NodeMatch result = m;
    for (Node candidate : candidates) {
      result = negate(result, m, pattern.matcher.match(candidate, m));
      if (result == null) return null;
    }
    return result;
  }

  // ---------------------------------------------------------------- static factories

  /**
   * @return a pattern matching where the first matching alternative does; {@code or()} matches nothing
   */
  public static NodePattern or(NodePattern... alternatives) {
    return or(List.of(alternatives));
  }

  public static NodePattern or(Stream<NodePattern> alternatives) {
    return or(alternatives.toList());
  }

  private static NodePattern or(List<NodePattern> alternatives) {
    if (alternatives.size() == 1) return alternatives.get(0);
    PatternHint hint = alternatives.isEmpty() ? PatternHint.ALLOW_ANYTHING : PatternHint.or(StreamEx.of(alternatives).map(p -> p.hint).toList());
    NodePattern[] array = alternatives.toArray(new NodePattern[0]);
    AlternativeIndex index = array.length >= MIN_INDEXED_ALTERNATIVES ? AlternativeIndex.create(array) : null;
    return new NodePattern((node, m) -> {
      NodeMatch prevented = null;
      String prevention = null;
      BitSet candidates = index == null ? null : index.candidates(node);
      for (int i = candidates == null ? 0 : candidates.nextSetBit(0);
           i >= 0 && i < array.length;
           i = candidates == null ? i + 1 : candidates.nextSetBit(i + 1)) {
        NodeMatch r = array[i].matcher.match(node, m);
        if (r != null) {
          if (addsNoPrevention(r, m)) return r;
          if (prevented == null) prevented = r;
          prevention = NodeMatch.appendPrevention(prevention, r);
        }
      }
      return prevented == null ? null : prevented.preventedBy(prevention);
    }, hint, null);
  }

  /**
   * @return a pattern matching the nodes the given one doesn't match
   */
  public static NodePattern not(NodePattern pattern) {
    return N.andNot(pattern);
  }

  public static NodePattern custom(NodeMatcher matcher) {
    return N.and(matcher);
  }

  public static NodePattern custom(Predicate<Node> condition) {
    return N.and(condition);
  }

  /**
   * @return a pattern matching any node when the node marked so far by the given mark matches the given pattern; none
   * when nothing is marked so
   */
  public static NodePattern markedNodeMatches(String mark, NodePattern pattern) {
    return new NodePattern((node, m) -> {
      NodeMatch base = m.withTouchedNode(node).withAnchor(node);
      Node marked = base.findMarkedNode(mark);
      return marked == null ? null : sub(pattern, marked, base, node);
    }, PatternHint.ALLOW_ANYTHING.withAnotherNode(pattern.hint), null);
  }

  // ---------------------------------------------------------------- combining

  public NodePattern and(NodePattern another) {
    return then(hint.and(another.hint), (node, m) -> sub(another, node, m, node));
  }

  public NodePattern and(NodeMatcher custom) {
    return then((node, m) -> {
      NodeMatch r = custom.match(node, m);
      return r == null ? null : r.withAnchor(node);
    });
  }

  public NodePattern and(Predicate<Node> condition) {
    return filter(condition);
  }

  /**
   * Same as {@code and(or(alternatives))}
   */
  public NodePattern andOr(NodePattern... alternatives) {
    return and(or(alternatives));
  }

  public NodePattern andNot(NodePattern another) {
    return then((node, m) -> negate(m, m, another.matcher.match(node, m)));
  }

  public NodePattern andNot(Predicate<Node> condition) {
    return filter(condition.negate());
  }

  /**
   * Extends the match by the given pattern where it matches, keeps it otherwise.
   */
  public NodePattern andOptionally(NodePattern another) {
    return then((node, m) -> {
      NodeMatch r = sub(another, node, m, node);
      return r != null && addsNoPrevention(r, m) ? r : m;
    });
  }

  // ---------------------------------------------------------------- form, lemma, POS, NER

  /**
   * @param regex matched against the whole form, ignoring case
   */
  public NodePattern form(@Language("RegExp") String regex) {
    Predicate<String> test = formTest(regex);
    NodePattern result = filter(hint.withNodeForms(Regex.parse(regex).possibleValues()), node -> test.test(node.form()));
    return new NodePattern(result.matcher, result.hint, regex);
  }

  /**
   * @param forms compared to the form ignoring case
   */
  public NodePattern form(Set<String> forms) {
    Set<String> lower = StreamEx.of(forms).map(s -> s.toLowerCase(Locale.ROOT)).toSet();
    return filter(hint.withNodeForms(forms), node -> lower.contains(node.lowForm()));
  }

  public NodePattern noForm(@Language("RegExp") String regex) {
    Predicate<String> test = formTest(regex);
    return filter(node -> !test.test(node.form()));
  }

  public NodePattern formCaseSensitive(@Language("RegExp") String regex) {
    Pattern pattern = Pattern.compile(regex);
    return filter(hint.withNodeForms(Regex.parse(regex).possibleValues()), node -> pattern.matcher(node.form()).matches());
  }

  public NodePattern noFormCaseSensitive(@Language("RegExp") String regex) {
    Pattern pattern = Pattern.compile(regex);
    return filter(node -> !pattern.matcher(node.form()).matches());
  }

  /**
   * @param regex matched against the end of the form, ignoring case
   */
  public NodePattern formSuffix(@Language("RegExp") String regex) {
    Pattern pattern = Node.compileFormRegexp(".*(?:" + regex + ")");
    return filter(node -> pattern.matcher(node.form()).matches());
  }

  /**
   * @param forms regexes for the forms of the consecutive nodes of a sequence, this node being at {@code indexOfThisNode}.
   *              The nodes of the matched sequence are touched (as {@link #reportEverythingTouched()} and
   *              {@link #nonCrazy()} read them); the anchor stays where it was.
   */
  public NodePattern inFormSequence(int indexOfThisNode, String... forms) {
    return inFormSequence(indexOfThisNode, indexOfThisNode, forms).withHint(hint.withNodeForms(Regex.parse(forms[indexOfThisNode]).possibleValues()));
  }

  /**
   * Like {@link #inFormSequence(int, String...)}, with this node at any index from {@code minIndex} to {@code maxIndex};
   * the first index (from {@code minIndex} on) where the sequence matches gives the touched nodes
   */
  public NodePattern inFormSequence(int minIndex, int maxIndex, String... forms) {
    List<Predicate<String>> tests = StreamEx.of(forms).map(NodePattern::formTest).toList();
    return then((node, m) -> {
      List<Node> nodes = node.tree().nodes();
      for (int index = minIndex; index <= maxIndex; index++) {
        int start = node.index - index;
        if (start >= 0 && start + tests.size() <= nodes.size() && sequenceMatches(nodes, start, tests)) {
          // touching moves the anchor to the touched node, so it is put back
          Node anchor = m.anchor();
          return m.withTouchedNodes(nodes.subList(start, start + tests.size())).withAnchor(anchor == null ? node : anchor);
        }
      }
      return null;
    });
  }

  private static boolean sequenceMatches(List<Node> nodes, int start, List<Predicate<String>> tests) {
    for (int i = 0; i < tests.size(); i++) {
      if (!tests.get(i).test(nodes.get(start + i).form())) return false;
    }
    return true;
  }

  private NodePattern withHint(PatternHint hint) {
    return new NodePattern(matcher, hint, formRegex);
  }

  private static Predicate<String> formTest(@Language("RegExp") String regex) {
    if (Regex.parse(regex).possibleValues() instanceof Set<String> values && values.size() == 1) {
      String literal = values.iterator().next();
      return form -> form.equalsIgnoreCase(literal);
    }
    Pattern pattern = Node.compileFormRegexp(regex);
    return form -> pattern.matcher(form).matches();
  }

  /**
   * @param regex matched against the whole of any lemma, ignoring case
   */
  public NodePattern lemma(@Language("RegExp") String regex) {
    Pattern pattern = Node.compileFormRegexp(regex);
    return filter(hint.withNodeLemmas(Regex.parse(regex).possibleValues()), node -> anyMatches(node.lemmaReadings(), pattern));
  }

  public NodePattern lemma(Set<String> lemmas) {
    Set<String> lower = StreamEx.of(lemmas).map(s -> s.toLowerCase(Locale.ROOT)).toSet();
    return filter(hint.withNodeLemmas(lemmas), node -> node.lemmaReadings().stream().anyMatch(l -> lower.contains(l.toLowerCase(Locale.ROOT))));
  }

  public NodePattern noLemma(@Language("RegExp") String regex) {
    Pattern pattern = Node.compileFormRegexp(regex);
    return filter(node -> !anyMatches(node.lemmaReadings(), pattern));
  }

  public NodePattern lemmaCaseSensitive(@Language("RegExp") String regex) {
    Pattern pattern = Pattern.compile(regex);
    return filter(hint.withNodeLemmas(Regex.parse(regex).possibleValues()), node -> anyMatches(node.lemmaReadings(), pattern));
  }

  public NodePattern noLemmaCaseSensitive(@Language("RegExp") String regex) {
    Pattern pattern = Pattern.compile(regex);
    return filter(node -> !anyMatches(node.lemmaReadings(), pattern));
  }

  /**
   * A lemma of the token tagged alone, out of context
   */
  public NodePattern potentialLemma(@Language("RegExp") String regex) {
    Pattern pattern = Node.compileFormRegexp(regex);
    return filter(node -> anyMatches(node.tagIndependently().lemmaReadings(), pattern));
  }

  private static boolean anyMatches(List<String> values, Pattern pattern) {
    for (String value : values) {
      if (pattern.matcher(value).matches()) return true;
    }
    return false;
  }

  public NodePattern pos(@Language("RegExp") String regex) {
    PosTest test = new PosTest(regex);
    return filter(test::matches);
  }

  /**
   * @param regex no POS reading matches it
   */
  public NodePattern noPos(@Language("RegExp") String regex) {
    PosTest test = new PosTest(regex);
    return filter(node -> !test.matches(node));
  }

  /**
   * No readings at all
   */
  public NodePattern noPos() {
    return filter(node -> node.posReadings().isEmpty());
  }

  public NodePattern anyPos() {
    return filter(node -> !node.posReadings().isEmpty());
  }

  /**
   * All POS readings (at least one) match
   */
  public NodePattern onlyPos(@Language("RegExp") String regex) {
    Pattern pattern = Pattern.compile(regex);
    return filter(node -> !node.posReadings().isEmpty() && node.posReadings().stream().allMatch(p -> pattern.matcher(p).matches()));
  }

  /**
   * A POS of the token tagged alone, out of context
   */
  public NodePattern potentialPos(@Language("RegExp") String regex) {
    Pattern pattern = Pattern.compile(regex);
    return filter(node -> anyMatches(node.tagIndependently().posReadings(), pattern));
  }

  public NodePattern noPotentialPos(@Language("RegExp") String regex) {
    Pattern pattern = Pattern.compile(regex);
    return filter(node -> !anyMatches(node.tagIndependently().posReadings(), pattern));
  }

  /**
   * @param regex a named-entity label of the node
   */
  public NodePattern label(@Language("RegExp") String regex) {
    Pattern pattern = Pattern.compile(regex);
    return filter(node -> node.nerLabels().anyMatch(l -> pattern.matcher(String.valueOf(l)).matches()));
  }

  public NodePattern noLabel(@Language("RegExp") String regex) {
    Pattern pattern = Pattern.compile(regex);
    return filter(node -> node.nerLabels().noneMatch(l -> pattern.matcher(String.valueOf(l)).matches()));
  }

  public NodePattern capitalized() {
    return filter(node -> (node.flags() & NodeFlags.CAPITALIZED) != 0);
  }

  public NodePattern letterWord() {
    return filter(node -> (node.flags() & NodeFlags.LETTER_WORD) != 0);
  }

  /**
   * Tests POS readings through the ids of {@link PosEnumerator}: the tags matching the regex are remembered as bits,
   * tested again only for the tags added since.
   */
  private static final class PosTest {
    private final RegexMatcher regex;
    private volatile PosEnumerator.MatchedBitSet matched;

    PosTest(String regex) {
      Pattern pattern = Pattern.compile(regex);
      this.regex = s -> pattern.matcher(s).matches();
    }

    boolean matches(Node node) {
      TreeSupport support = node.tree().treeSupport();
      short[] ids = node.sortedPosIds(support);
      if (ids.length == 0) return false;
      PosEnumerator.MatchedBitSet bits = matched;
      if (bits == null || bits.needsUpdate()) {
        matched = bits = PosEnumerator.forLanguage(support.getGrazieLanguage()).growMatchedSet(regex, bits);
      }
      return bits.matchIds(ids);
    }
  }

  // ---------------------------------------------------------------- spacing

  public NodePattern spaceBefore() {
    return filter(node -> (node.flags() & NodeFlags.SPACE_BEFORE) != 0);
  }

  public NodePattern noSpaceBefore() {
    return filter(node -> (node.flags() & NodeFlags.SPACE_BEFORE) == 0);
  }

  public NodePattern spaceAfter() {
    return filter(node -> (node.flags() & NodeFlags.SPACE_AFTER) != 0);
  }

  public NodePattern noSpaceAfter() {
    return filter(node -> (node.flags() & NodeFlags.SPACE_AFTER) == 0);
  }

  public NodePattern spaceAround() {
    return spaceBefore().spaceAfter();
  }

  public NodePattern noSpaceAround() {
    return noSpaceBefore().noSpaceAfter();
  }

  public NodePattern lineBreakAfter() {
    return filter(node -> (node.flags() & NodeFlags.LINE_BREAK_AFTER) != 0);
  }

  // ---------------------------------------------------------------- head and dependents

  /**
   * @param relations a regex for this node's relation to its head
   */
  public NodePattern withHeadRelation(@Language("RegExp") String relations) {
    HeadRelations.Matcher relMatcher = HeadRelations.matcher(relations);
    return filter(hint.withHeadRelations(relMatcher.possibleRelations), relMatcher::matches);
  }

  public NodePattern noHeadRelation(@Language("RegExp") String relations) {
    HeadRelations.Matcher relMatcher = HeadRelations.matcher(relations);
    return filter(node -> !relMatcher.matches(node));
  }

  public NodePattern withHead(NodePattern head) {
    return then((node, m) -> sub(head, node.head(), m, node));
  }

  public NodePattern withHead(@Language("RegExp") String relations, NodePattern head) {
    return withHeadRelation(relations).withHead(head);
  }

  public NodePattern beforeHead() {
    return filter(node -> node.head() != null && node.isBefore(node.head()));
  }

  public NodePattern afterHead() {
    return filter(node -> node.head() != null && node.isAfter(node.head()));
  }

  public NodePattern directlyBeforeHead() {
    return filter(node -> node.head() != null && node.nextNode() == node.head());
  }

  public NodePattern directlyAfterHead() {
    return filter(node -> node.head() != null && node.prevNode() == node.head());
  }

  public NodePattern withDependent(@Language("RegExp") String relations) {
    return withDependent(relations, N);
  }

  public NodePattern withDependent(@Language("RegExp") String relations, NodePattern dependent) {
    HeadRelations.Matcher relMatcher = HeadRelations.matcher(relations);
    return then(hint.withDependentRelations(relMatcher.possibleRelations),
                (node, m) -> firstMatch(dependents(node, relMatcher), dependent, m, node));
  }

  /**
   * Extends the match by a dependent matching the pattern, if there is one
   */
  public NodePattern withOptionalDependent(@Language("RegExp") String relations, NodePattern dependent) {
    HeadRelations.Matcher relMatcher = HeadRelations.matcher(relations);
    return then((node, m) -> {
      NodeMatch r = firstMatch(dependents(node, relMatcher), dependent, m, node);
      return r != null && addsNoPrevention(r, m) ? r : m;
    });
  }

  public NodePattern noDependents() {
    return filter(node -> node.allDependents().isEmpty());
  }

  public NodePattern noDependents(@Language("RegExp") String relations) {
    HeadRelations.Matcher relMatcher = HeadRelations.matcher(relations);
    return filter(node -> dependents(node, relMatcher).isEmpty());
  }

  public NodePattern noDependents(@Language("RegExp") String relations, NodePattern dependent) {
    HeadRelations.Matcher relMatcher = HeadRelations.matcher(relations);
    return then((node, m) -> negateAll(dependents(node, relMatcher), dependent, m));
  }

  public NodePattern noDependents(NodePattern dependent) {
    return then((node, m) -> negateAll(node.allDependents(), dependent, m));
  }

  /**
   * All dependents (if any) match the pattern
   */
  public NodePattern withOnlyDependents(NodePattern dependent) {
    return then((node, m) -> {
      NodeMatch r = m;
      for (Node each : node.allDependents()) {
        r = sub(dependent, each, r, node);
        if (r == null) return null;
      }
      return r;
    });
  }

  private static List<Node> dependents(Node node, HeadRelations.Matcher relMatcher) {
    List<Node> all = node.allDependents();
    if (all.isEmpty()) return all;
    List<Node> result = new ArrayList<>(all.size());
    for (Node each : all) {
      if (relMatcher.matches(each)) result.add(each);
    }
    return result;
  }

  public NodePattern withPrevSibling(NodePattern sibling) {
    return then((node, m) -> sub(sibling, node.prevSibling(), m, node));
  }

  public NodePattern withNextSibling(NodePattern sibling) {
    return then((node, m) -> sub(sibling, node.nextSibling(), m, node));
  }

  public NodePattern withPrevSiblingIncludingOtherSide(NodePattern sibling) {
    return then((node, m) -> sub(sibling, node.prevSiblingIncludingOtherSide(), m, node));
  }

  public NodePattern withNextSiblingIncludingOtherSide(NodePattern sibling) {
    return then((node, m) -> sub(sibling, node.nextSiblingIncludingOtherSide(), m, node));
  }

  /**
   * This node or one of its ancestors matches the pattern
   */
  public NodePattern inPhrase(NodePattern phraseHead) {
    return then((node, m) -> firstMatch(node.hierarchy(), phraseHead, m, node));
  }

  public NodePattern withPhraseStart(NodePattern start) {
    return then((node, m) -> sub(start, node.phraseStart(), m, node));
  }

  public NodePattern withPhraseEnd(NodePattern end) {
    return then((node, m) -> sub(end, node.phraseEnd(), m, node));
  }

  // ---------------------------------------------------------------- word order

  public NodePattern directlyBefore(NodePattern next) {
    return then((node, m) -> sub(next, node.nextNode(), m, node));
  }

  public NodePattern directlyBefore(String mark) {
    return then((node, m) -> node.nextNode() == m.getMarkedNode(mark) ? m : null);
  }

  public NodePattern directlyAfter(NodePattern prev) {
    return then((node, m) -> sub(prev, node.prevNode(), m, node));
  }

  public NodePattern directlyAfter(String mark) {
    return then((node, m) -> node.prevNode() == m.getMarkedNode(mark) ? m : null);
  }

  public NodePattern before(String mark) {
    return then((node, m) -> node.isBefore(m.getMarkedNode(mark)) ? m : null);
  }

  public NodePattern after(String mark) {
    return then((node, m) -> node.isAfter(m.getMarkedNode(mark)) ? m : null);
  }

  /**
   * Some node later in the sentence matches the pattern
   */
  public NodePattern before(NodePattern later) {
    return then((node, m) -> firstMatch(node.forward().skip(1), later, m, node));
  }

  /**
   * Some node earlier in the sentence matches the pattern
   */
  public NodePattern after(NodePattern earlier) {
    return then((node, m) -> firstMatch(node.back().skip(1), earlier, m, node));
  }

  /**
   * This node lies between the two marked nodes, in either order
   */
  public NodePattern between(String mark1, String mark2) {
    return then((node, m) -> {
      Node n1 = m.getMarkedNode(mark1);
      Node n2 = m.getMarkedNode(mark2);
      return node.isAfter(n1) && node.isBefore(n2) || node.isAfter(n2) && node.isBefore(n1) ? m : null;
    });
  }

  public NodePattern withNeighbor(int delta, NodePattern neighbor) {
    return then((node, m) -> {
      int index = node.index + delta;
      return index >= 0 && index < node.tree().nodes().size() ? sub(neighbor, node.tree().nodes().get(index), m, node) : null;
    });
  }

  /**
   * The same word (ignoring case) as the marked node
   */
  public NodePattern sameWordAs(String mark) {
    return then((node, m) -> node.lowForm().equals(m.getMarkedNode(mark).lowForm()) ? m : null);
  }

  /**
   * The same word (ignoring case) as the node at the given distance
   */
  public NodePattern sameWordAs(int delta) {
    return filter(node -> {
      int index = node.index + delta;
      return index >= 0 && index < node.tree().nodes().size() && node.lowForm().equals(node.tree().nodes().get(index).lowForm());
    });
  }

  /**
   * No node strictly between this one and the marked one matches the pattern
   */
  public NodePattern noMatchUntil(String mark, NodePattern pattern) {
    return then((node, m) -> negateAll(nodesUntil(node, m.getMarkedNode(mark)), pattern, m));
  }

  /**
   * Some node strictly between this one and the marked one matches the pattern
   */
  public NodePattern anyMatchUntil(String mark, NodePattern pattern) {
    return then((node, m) -> firstMatch(nodesUntil(node, m.getMarkedNode(mark)), pattern, m, node));
  }

  private static List<Node> nodesUntil(Node node, Node other) {
    return node.isBefore(other) ? node.nextUntil(other).toList() : other.nextUntil(node).toList();
  }

  /**
   * Another node of the sentence matches the pattern
   */
  public NodePattern inSentenceWith(NodePattern another) {
    return then(hint.withAnotherNode(another.hint),
                (node, m) -> firstMatch(StreamEx.of(node.tree().nodes()).remove(n -> n == node), another, m, node));
  }

  // ---------------------------------------------------------------- the tree

  public NodePattern inLocalTree() {
    return filter(node -> node.tree().isLocal());
  }

  /**
   * A tree from the cloud parser: neither local nor flat
   */
  public NodePattern inCloudTree() {
    return filter(node -> !node.tree().isLocal() && !node.tree().isFlat());
  }

  public NodePattern inFlatTree() {
    return filter(node -> node.tree().isFlat());
  }

  /**
   * Excludes the matches touching a node whose parse looks wrong (see {@link CrazyParseDetector}): they are prevented.
   */
  public NodePattern nonCrazy() {
    return then((node, m) -> {
      CrazyParseDetector.CrazyParses crazy = node.tree().crazyParseNodes();
      String message = crazy.getCrazyMessage(node);
      for (Node touched : m.touchedNodes()) {
        if (message == null) message = crazy.getCrazyMessage(touched);
      }
      return message == null ? m : m.preventedBy(NodeMatch.appendPrevention(m.preventedBy, m.preventedBy("crazy-parse " + message)));
    });
  }

  /**
   * Names the rule the matching time of this pattern goes to.
   */
  public NodePattern costCenter(String ruleId) {
    return new NodePattern((node, m) -> {
      try {
        return matcher.match(node, m);
      }
      catch (RuntimeException | AssertionError e) {
        throw new IllegalStateException("In pattern of " + ruleId + " at " + node, e);
      }
    }, hint, formRegex);
  }

  // ---------------------------------------------------------------- marks

  public NodePattern markAs(String mark) {
    return then((node, m) -> m.withMarkedNode(mark, node));
  }

  /**
   * The very node marked so far
   */
  public NodePattern alreadyMarkedAs(String mark) {
    return then((node, m) -> m.findMarkedNode(mark) == node ? m : null);
  }

  public NodePattern unmark(String mark) {
    return then((node, m) -> m.withMarkedNode(mark, null));
  }

  // ---------------------------------------------------------------- reporting

  /**
   * Names the pattern for debugging: its matches log the name, and a negated condition (as in {@link #andNot})
   * failing only because this pattern matched doesn't drop the match but prevents it "by trace name".
   */
  public NodePattern trace(String debugName) {
    return then((node, m) -> m.trace(debugName));
  }

  /**
   * @param message shown to the user; {@code $_} stands for this node's text, {@code $Mark} for the node marked so
   */
  public NodePattern message(String message) {
    return then((node, m) -> m.withoutMessage().withMessage(renderMessage(message, node, m)));
  }

  private static final Pattern placeholder = Pattern.compile("\\$(_|[\\p{L}][\\p{L}\\d]*)");

  private static String renderMessage(String template, Node node, NodeMatch m) {
    if (template.indexOf('$') < 0) return template;
    Matcher matcher = placeholder.matcher(template);
    StringBuilder sb = new StringBuilder();
    while (matcher.find()) {
      String name = matcher.group(1);
      Node target = name.equals("_") ? node : m.findMarkedNode(name);
      matcher.appendReplacement(sb, Matcher.quoteReplacement(target == null ? matcher.group() : target.rawForm()));
    }
    matcher.appendTail(sb);
    return sb.toString();
  }

  public NodePattern correct(NodeCorrector.Relative corrector) {
    return then((node, m) -> m.withCorrector(corrector.eval(m)));
  }

  /**
   * Keeps only the matches having some correction
   */
  public NodePattern onlyWithSuggestions() {
    return then((node, m) -> m.calcCorrectionChanges().isEmpty() ? null : m);
  }

  public NodePattern suggestActions(ActionSuggestion... actions) {
    return then((node, m) -> m.withActions(actions));
  }

  public NodePattern includeIntoReport() {
    return includeIntoReport(ReportingKind.Always);
  }

  public NodePattern includeIntoReport(ReportingKind kind) {
    return then((node, m) -> m.withReportedNode(node, kind).withAnchor(node));
  }

  /**
   * Reports the range from this node to the marked one
   */
  public NodePattern reportRangeTo(String mark) {
    return reportRangeTo(mark, ReportingKind.Always);
  }

  public NodePattern reportRangeTo(String mark, ReportingKind kind) {
    return then((node, m) -> m.withReportedRange(TextRange.span(node.textRange(), m.getMarkedNode(mark).textRange()), node.tree(), kind));
  }

  /**
   * Reports all nodes the match went through
   */
  public NodePattern reportEverythingTouched() {
    return reportEverythingTouched(ReportingKind.Always);
  }

  public NodePattern reportEverythingTouched(ReportingKind kind) {
    return then((node, m) -> m.withReportedNodes(StreamEx.of(m.touchedNodes()).append(node).distinct().sortedByInt(n -> n.index), kind)
      .withAnchor(node));
  }

  /**
   * A hint for {@link PatternSet}: the sentence text contains a string the regex enumerates (lowercased)
   */
  public NodePattern withSubstringHint(@Language("RegExp") String regex) {
    Set<String> values = Regex.parse(regex).possibleValues();
    if (values == null) throw new IllegalArgumentException("Substring hint should be enumerable: " + regex);
    return withHint(hint.withNodeSubstrings(StreamEx.of(values).map(s -> s.toLowerCase(Locale.ROOT)).distinct().toArray(String[]::new)));
  }

  @Override
  public String toString() {
    return "NodePattern" + (formRegex == null ? "" : "(form=" + formRegex + ")") + (hint.allowsEverything() ? "" : hint);
  }

  /**
   * Picks the alternatives of a big {@link #or} that may match a node, by the features their hints require.
   */
  private record AlternativeIndex(Map<HintableFeature, BitSet> byFeature, BitSet always) {
    static AlternativeIndex create(NodePattern[] alternatives) {
      Map<HintableFeature, BitSet> byFeature = new HashMap<>();
      BitSet always = new BitSet();
      for (int i = 0; i < alternatives.length; i++) {
        PatternHint hint = alternatives[i].hint;
        List<List<HintableFeature>> features = hint.allowsEverything() ? List.of() :
                                               StreamEx.of(hint.disjuncts()).map(PatternHint.Disjunct::bestOwnFeatures).toList();
        if (features.isEmpty() || features.stream().anyMatch(List::isEmpty)) {
          always.set(i);
        } else {
          for (List<HintableFeature> list : features) {
            for (HintableFeature feature : list) {
              byFeature.computeIfAbsent(feature, __ -> new BitSet()).set(i);
            }
          }
        }
      }
      return new AlternativeIndex(byFeature, always);
    }

    BitSet candidates(Node node) {
      BitSet result = (BitSet) always.clone();
      for (HintableFeature feature : node.hintableFeatures()) {
        BitSet bits = byFeature.get(feature);
        if (bits != null) result.or(bits);
      }
      return result;
    }
  }
}
