/*
 * A PatternHint is a cheap prefilter for a node pattern, held as a list of alternative Disjuncts.
 * Each Disjunct lists the node forms, lemmas, head and dependent relations, sentence-wide forms
 * and lemmas, and node substrings that it requires. The with* methods wrap one set in a
 * single-disjunct hint and conjoin it through and. and takes the cross product of both disjunct
 * lists and drops the pairs that contradict each other. or concatenates the lists. orEmpty turns
 * any result that contains the unconstrained disjunct into the shared ALLOW_ANYTHING, which
 * callers recognise by identity.
 */
package ai.grazie.rules.tree;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("LombokGetterMayBeUsed")
public record PatternHint(List<Disjunct> disjuncts) {
  /**
   * Identity matters here: allowsEverything, and, and withAnotherNode all compare with ==, so
   * orEmpty maps every unconstrained result back to this one instance.
   */
  final static PatternHint ALLOW_ANYTHING = new PatternHint(List.of(Disjunct.ALLOW_ANYTHING));

  public boolean allowsEverything() {
    return this == ALLOW_ANYTHING;
  }

  /**
   * A null set leaves the hint unchanged. Forms are lowercased with Locale.ROOT, deduplicated and
   * sorted, so equal sets produce equal arrays, and distinct() can then merge the disjuncts built
   * from them.
   */
  PatternHint withNodeForms(@Nullable Set<String> possible) {
    if (possible == null) return this;

    return and(new PatternHint(List.of(new Disjunct(
      possible.stream().map(s -> s.toLowerCase(Locale.ROOT)).distinct().sorted().toArray(String[]::new),
      null, null, null, null, null, null)))
    );
  }

  /**
   * Lemmas are normalised in the same way as forms, so lemma hints match the lowercased lemma keys
   * that PatternSet builds for each sentence.
   */
  PatternHint withNodeLemmas(@Nullable Set<String> possible) {
    if (possible == null) return this;

    return and(new PatternHint(List.of(new Disjunct(
      null, null, possible.stream().map(s -> s.toLowerCase(Locale.ROOT)).distinct().sorted().toArray(String[]::new),
      null, null, null, null)))
    );
  }

  /**
   * Relations are only sorted, not lowercased; the same holds for withDependentRelations below.
   */
  PatternHint withHeadRelations(@Nullable Set<String> possible) {
    if (possible == null) return this;

    return and(new PatternHint(List.of(new Disjunct(
      null, null, null, null, possible.stream().sorted().toArray(String[]::new),
      null, null)))
    );
  }

  PatternHint withDependentRelations(@Nullable Set<String> possible) {
    if (possible == null) return this;

    return and(new PatternHint(List.of(new Disjunct(
      null, null, null, null, null, possible.stream().sorted().toArray(String[]::new),
      null)))
    );
  }

  /**
   * Unlike the other with* methods, this one rejects null and also rejects an empty array or an
   * empty entry. It does not lowercase its input, even though the nodeSubstring field is
   * documented as holding lowercased strings.
   */
  PatternHint withNodeSubstrings(String @NotNull [] possible) {
    if (possible.length == 0 || Arrays.asList(possible).contains("")) {
      throw new IllegalArgumentException("Substring hints should not be empty");
    }

    return and(new PatternHint(List.of(new Disjunct(
      null, null, null, null, null, null, Arrays.stream(possible).sorted().toArray(String[]::new))))
    );
  }

  /**
   * Only the other node's forms and lemmas survive, and they become sentence-level requirements;
   * its relations and substrings are dropped. For example, another = {nodeForm ["go"]} makes this
   * hint also require someForm ["go"].
   */
  PatternHint withAnotherNode(PatternHint another) {
    if (another == ALLOW_ANYTHING) return this;

    return and(new PatternHint(StreamEx.of(another.disjuncts).map(Disjunct::moveToAnotherNode).distinct().toList()));
  }

  /**
   * Every disjunct of this hint is paired with every disjunct of the argument. With 2 × 3
   * disjuncts there are up to 6 results, fewer after contradictory pairs (null) and duplicates are
   * removed. If every pair contradicts, the result has no disjuncts.
   */
  PatternHint and(PatternHint hint) {
    if (hint == ALLOW_ANYTHING) return this;
    return orEmpty(new PatternHint(StreamEx.of(disjuncts)
        .flatMap(d1 -> StreamEx.of(hint.disjuncts).map(d2 -> Disjunct.and(d1, d2)).nonNull())
        .distinct().toList()));
  }

  private static PatternHint orEmpty(PatternHint result) {
    return result.disjuncts.contains(Disjunct.ALLOW_ANYTHING) ? ALLOW_ANYTHING : result;
  }

  /**
   * An empty list yields ALLOW_ANYTHING; otherwise the result is the deduplicated union of all
   * disjuncts.
   */
  static PatternHint or(List<PatternHint> disjuncts) {
    if (disjuncts.isEmpty()) return ALLOW_ANYTHING;

    return orEmpty(new PatternHint(StreamEx.of(disjuncts).flatCollection(PatternHint::disjuncts).distinct().toList()));
  }

  /**
   * A null field places no constraint. Arrays are compared by content through the equals and
   * hashCode overrides, because default record equality would compare arrays by reference.
   */
  record Disjunct(
    String @Nullable [] nodeForm,
    /**
     * All forms that should exist in the sentence, but not necessarily on the same node as {@link #nodeForm}
     */
    String @Nullable [] someForm,
    String @Nullable [] nodeLemma,
    /**
     * All lemmas that should exist in the sentence, but not necessarily on the same node as {@link #nodeLemma}
     */
    String @Nullable [] someLemma,
    String @Nullable [] headRel,
    String @Nullable [] depRel,
    /**
     * An array of lowercased substrings that should be matched against {@link Tree#text}.
     */
    String @Nullable [] nodeSubstring) {

    private static final Disjunct ALLOW_ANYTHING = new Disjunct(null, null, null, null, null, null, null);

    /**
     * Uses the first non-null array in the order nodeForm, nodeLemma, headRel, depRel, tagging
     * each value with its kind's constant. Substrings and sentence-level fields are never used, so
     * a disjunct holding only those gives an empty list.
     */
    List<HintableFeature> bestOwnFeatures() {
      if (nodeForm != null) return Arrays.stream(nodeForm).map(f -> HintableFeature.create(1, f)).toList();
      if (nodeLemma != null) return Arrays.stream(nodeLemma).map(f -> HintableFeature.create(2, f)).toList();
      if (headRel != null) return Arrays.stream(headRel).map(f -> HintableFeature.create(4, f)).toList();
      if (depRel != null) return Arrays.stream(depRel).map(f -> HintableFeature.create(8, f)).toList();
      return List.of();
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Disjunct disjunct)) return false;
      return Arrays.equals(depRel, disjunct.depRel) && Arrays.equals(headRel, disjunct.headRel) && Arrays.equals(nodeForm, disjunct.nodeForm) && Arrays.equals(someForm, disjunct.someForm) && Arrays.equals(nodeLemma, disjunct.nodeLemma) && Arrays.equals(someLemma, disjunct.someLemma) && Arrays.equals(nodeSubstring, disjunct.nodeSubstring);
    }

    @Override
    public int hashCode() {
      return Objects.hash(Arrays.hashCode(nodeForm), Arrays.hashCode(someForm), Arrays.hashCode(nodeLemma), Arrays.hashCode(someLemma), Arrays.hashCode(headRel), Arrays.hashCode(depRel), Arrays.hashCode(nodeSubstring));
    }

    @Override
    public String toString() {
      // Null fields are left out of the output, as are transient and static fields.
      return ReflectionToStringBuilder.toString(this, ToStringStyle.NO_CLASS_NAME_STYLE, false, false, true, Object.class);
    }

    /**
     * Keeps only the form and lemma requirements, turned into sentence-level ones
     * that don't have to hold on the matched node itself.
     */
    Disjunct moveToAnotherNode() {
      // Both operands have null nodeForm and headRel, so and cannot return null here.
      // preferMoreRestrictive keeps only one of someForm and nodeForm. For example, someForm ["a"]
      // against nodeForm ["bb"] keeps ["bb"], because 2 > 1.
      return Objects.requireNonNull(and(new Disjunct(null, someForm, null, someLemma, null, null, null),
                                        new Disjunct(null, nodeForm, null, nodeLemma, null, null, null)));
    }

    @Nullable
    static Disjunct and(Disjunct d1, Disjunct d2) {
      // Node-level forms and head relations must both hold on the same node. An empty
      // intersection, such as ["a"] ∩ ["b"], therefore makes the pair unsatisfiable, and null
      // tells and() to drop it. ["a","b"] ∩ ["b","c"] instead gives ["b"].
      String[] nodeForm = intersect(d1.nodeForm, d2.nodeForm);
      if (nodeForm != null && nodeForm.length == 0) return null;

      String[] headRel = intersect(d1.headRel, d2.headRel);
      if (headRel != null && headRel.length == 0) return null;

      // These fields are not intersected: the result keeps one side's array unchanged.
      String[] nodeLemma = preferMoreRestrictive(d1.nodeLemma, d2.nodeLemma);
      String[] someForm = preferMoreRestrictive(d1.someForm, d2.someForm);
      String[] someLemma = preferMoreRestrictive(d1.someLemma, d2.someLemma);
      // Sentence-level values that are already required on the node add nothing. For example,
      // someForm ["a","b"] with nodeForm ["a"] becomes ["b"], and an emptied set becomes null.
      if (someForm != null && nodeForm != null) {
        someForm = setDifference(someForm, Set.of(nodeForm));
      }
      if (someLemma != null && nodeLemma != null) {
        someLemma = setDifference(someLemma, Set.of(nodeLemma));
      }

      String[] depRel = preferMoreRestrictive(d1.depRel, d2.depRel);
      String[] nodeSubstring = preferMoreRestrictive(d1.nodeSubstring, d2.nodeSubstring);

      // An all-null result is returned as the shared instance, so orEmpty's contains check and the
      // callers' identity checks both see it.
      return nodeForm == null && someForm == null && nodeLemma == null && someLemma == null && headRel == null && depRel == null && nodeSubstring == null
             ? ALLOW_ANYTHING : new Disjunct(nodeForm, someForm, nodeLemma, someLemma, headRel, depRel, nodeSubstring);
    }

    /**
     * Keeps the order of someData; returns null instead of an empty array, meaning no
     * sentence-level constraint remains.
     */
    private static String @Nullable [] setDifference(String[] someData, Set<String> nodeData) {
      LinkedHashSet<String> set = new LinkedHashSet<>(Arrays.asList(someData));
      set.removeAll(nodeData);
      return set.isEmpty() ? null : set.toArray(new String[0]);
    }

    /**
     * Null means unconstrained, so the other side is returned as is. The result keeps v1's order
     * and may be empty, which and() treats as a contradiction.
     */
    private static String @Nullable [] intersect(String @Nullable [] v1, String @Nullable [] v2) {
      if (v1 == null) return v2;
      if (v2 == null) return v1;

      LinkedHashSet<String> set = new LinkedHashSet<>(Arrays.asList(v1));
      set.retainAll(Arrays.asList(v2));
      return set.toArray(new String[0]);
    }

    /**
     * For example, ["abc"] against ["a","b"] returns ["abc"], because 3 > 1. When neither side is
     * strictly longer, the array with fewer alternatives wins, and on a tie v2 is returned.
     */
    private static String @Nullable [] preferMoreRestrictive(String @Nullable [] v1, String @Nullable [] v2) {
      if (v1 == null) return v2;
      if (v2 == null) return v1;

      if (areAllLonger(v1, v2)) return v1;
      if (areAllLonger(v2, v1)) return v2;

      return v1.length < v2.length ? v1 : v2;
    }

    /**
     * Whether {@param longer} and {@param shorter} can be considered disjoint strings.
     */
    static boolean areAllLonger(String @NotNull [] longer, String @NotNull [] shorter) {
      // True when the shortest string in longer is longer than the longest string in shorter.
      // orElseThrow throws NoSuchElementException if either array is empty.
      return StreamEx.of(longer).mapToInt(String::length).min().orElseThrow() >
             StreamEx.of(shorter).mapToInt(String::length).max().orElseThrow();
    }
  }
}
